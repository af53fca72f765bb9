package com.raldaro.wcf.core.module;

/**
 * Holds an entry in an Entity's context.
 */
public interface ContextEntry {

    /**
     * Returns the key for this context entry.
     *
     * @return the key for this entry.
     */
    public String getKey();

    /**
     * Returns the value of the context entry.
     *
     * @return the value of the context entry.
     */
    public Object getValue();

    /**
     * Returns the display name for this Context Entry.
     *
     * @return the display name for this entry.
     */
    public String getDisplayName();

    /**
     * Returns <code>true</code> if this context entry is evaluated only once for the Entity it is in, or
     * <code>false</code> if it is to be re-evaluated.
     *
     * @return <code>true</code> if this context entry is evaluated only once for the Entity it is in;
     *         <code>false</code> if it should be re-evaluated.
     */
    public boolean isEvaluatedOnce();
}
