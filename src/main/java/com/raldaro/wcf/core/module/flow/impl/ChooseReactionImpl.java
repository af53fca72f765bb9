/*
 * Shared state and value semantics for reactions that choose among keyed reactions, with a context
 * key and a fallback default reaction. Cases live in an insertion-ordered map, so iteration
 * follows the order of addCase calls, and a value that is already present is rejected.
 */
package com.raldaro.wcf.core.module.flow.impl;

import com.raldaro.wcf.core.module.flow.ChooseReaction;
import com.raldaro.wcf.core.module.flow.Reaction;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ChooseReactionImpl extends ReactionImpl implements ChooseReaction {
    protected String contextKey;
    protected Reaction defaultReaction;
    /**
     * Subclasses assign this field directly while reading from XML.
     */
    protected Map<String, Reaction> cases;

    public ChooseReactionImpl() {
        cases = new LinkedHashMap<>();
    }

    public void setContextKey(String contextKey) {
        this.contextKey = contextKey;
    }

    public String getContextKey() {
        return contextKey;
    }

    public void setDefaultReaction(Reaction defaultReaction) {
        this.defaultReaction = defaultReaction;
    }

    public Reaction getDefaultReaction() {
        return defaultReaction;
    }

    /**
     * Uses containsKey rather than the result of put, so a value already mapped to null still
     * counts as a duplicate.
     */
    public void addCase(String value, Reaction reaction) {
        if (cases.containsKey(value)) {
            throw new IllegalArgumentException("Duplicated case value: " + value);
        }
        cases.put(value, reaction);
    }

    public Reaction getCase(String key) {
        return cases.get(key);
    }

    /**
     * Returns a read-only view, so later addCase or clearCases calls show through it.
     */
    public Map<String, Reaction> getCases() {
        return Collections.unmodifiableMap(cases);
    }

    public void clearCases() {
        cases.clear();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        ChooseReactionImpl r = (ChooseReactionImpl) o;
        // Equal only for the same concrete class, equal inherited state, context key, default
        // reaction and cases; Map.equals ignores entry order.
        return (contextKey == null ? r.contextKey == null : contextKey.equals(r.contextKey))
               && cases.equals(r.cases)
               && (defaultReaction == null ? r.defaultReaction == null : defaultReaction.equals(r.defaultReaction));
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (contextKey != null ? contextKey.hashCode() : 0);
        result = 31 * result + (defaultReaction != null ? defaultReaction.hashCode() : 0);
        result = 31 * result + cases.hashCode();
        return result;
    }
}
