package com.raldaro.wcf.core.module;

import com.raldaro.wcf.services.usage.Usage;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A root class in the Module Entity model.  This class represents the root of Entities that can be used independently
 * of other Module Items that are not also Entities.
 *
 */
public interface Entity extends Definition {
    /**
     * The identifier used to separate a context key name and a property for the entity which the context key refers to.
     */
    public static final char ID_SEPARATOR = '.';

    /**
     * Returns the UUID that will be used to identify this specific Entity.
     *
     * @return the UUID for this Entity.
     */
    public UUID getUuid();

    /**
     * Sets the UUID for this Entity.
     *
     * @param newValue the new UUID to set for this Entity.
     */
    public void setUuid(UUID newValue);

    /**
     * Returns the originating UUID for this Entity, that is, the UUID that this Entity was originally created with.
     *
     * @return the originating UUID for this Entity
     */
    public UUID getOriginatingUuid();

    /**
     * Sets the originating UUID for this Entity.
     *
     * @param newValue the new originating UUID for this Entity.
     */
    public void setOriginatingUuid(UUID newValue);

    /**
     * Sets the new identifier for this Entity.
     *
     * @param id the new identifier for this Definition
     */
    public void setId(@NotNull String id);

    /**
     * Returns the value of the timestamp of the originating system from which the Entity was migrated to the current
     * system via import.
     *
     * @return the timestamp of the originating system from which the Entity was migrated to the current system via
     *         import.
     */
    public long getOriginatingTimestamp();

    /** Sets the value of the timestamp of the originating system from which the Entity was migrated to the current
     * system via import.
     * @param newValue the new timestamp for the originating system.
     */
    public void setOriginatingTimestamp(long newValue);

    /**
     * Sets the Display Name for this Entity.
     *
     * @param displayName this Entity's Display Name
     */
    void setDisplayName(String displayName);

    /**
     * Returns the context help for the provided Locale.
     *
     * @param locale the Locale to return for this Definition.
     * @return the Context Help for the locale specified or <code>null</code> if no Context Help has been specified.
     */
    @Nullable
    String getContextHelp(@NotNull Locale locale);

    /**
     * Returns the context help.
     *
     * @return the Context Help or <code>null</code> if no Context Help has been specified.
     */
    @Nullable
    String getContextHelp();

    /**
     * Set the Context Help for this Entity.  This is a description that tells the user the purpose of this Entity.
     *
     * @param contextHelp this Definition's context help
     */
    void setContextHelp(@Nullable String contextHelp);

    /**
     * Returns the comments for this Entity in the provided Locale.
     *
     * @param locale the Locale to use.
     * @return the comments for this Entity in the specified Locale.
     */
    @Nullable
    String getComments(@NotNull Locale locale);

    /**
     * Returns the comments for this Entity.
     *
     * @return the comments for this Entity.
     */
    @Nullable
    String getComments();

    /**
     * Set the comments for this Entity. These comments are purely for design and debug purposes.
     *
     * @param comments the new comments for this Entity
     */
    void setComments(@Nullable String comments);

    /**
     * Returns <code>true</code> if the Entity is visible in all Modules that refer to the Module that contains it.
     * Entities that are not public can only be referred to from within the owning Module.
     *
     * @return <code>true</code> if it is viewable from any referencing Module; <code>false</code> otherwise.
     */
    boolean isPublic();


    /**
     * Sets whether the Entity is visible in all Modules that refer to the Module that contains it.  Entities that are
     * not public can only be referred to from within the owning Module.
     *
     * @param newValue if <code>true</code>, this Entity may be used by the main Module or any referencing Module;
     *                 <code>false</code> if it may not be.
     */
    void setPublic(boolean newValue);

    /**
     * Indicates whether this Entity is allowed to be referenced from the specified Module.
     *
     * @param referencingModule the Module the calling class wants to know if the Entity can be referenced from.
     * @return <code>true</code> if this Entity can be referenced from the given Module; <code>false</code> otherwise.
     */
    boolean isReferenceableFrom(@NotNull Module referencingModule);

    /**
     * This flag is independent of isPublic and isReferenceableFrom as declared in this interface.
     */
    boolean isDeprecated();

    /**
     * Only sets the flag. Nothing declared here removes existing references to the entity.
     */
    void setDeprecated(boolean deprecated);

    /**
     * Returns the Usages that this Entity contains.
     * <p/>
     * To replace these Usages, use the {@link #getAndReplaceUsages(com.raldaro.wcf.core.module.Entity)} method.
     * @return the collection of usages of other Entities by this Entity.
     */
    @NotNull
    Collection<Usage> getUsages();

    /**
     * Returns the Usages that this Entity contains, associated to the given new owner.
     *
     * @param newOwner the Entity that will be associated to the Usages that this Entity contains
     * @return the collection of usages of other Entities by this Entity.
     */
    @NotNull
    Collection<Usage> getAndReplaceUsages(@NotNull Entity newOwner);

    /** Populate the <code>usages</code> set with the results of analysis of <code>context</code>
     * entries.
     *
     * @param context             the context to check for embedded usages.
     * @param currentLocation  the location of the object for which this is being called
     * @param usageType the type of usage that the method is being called for
     * @param usages           the set of usages in which to add the usages found.
     * @return <code>true</code> if any usages were found; <code>false</code> otherwise.
     */
    boolean getUsagesFromContext(Map<String, Object> context, @Nullable Entity currentLocation, DefinitionUsage<? extends Definition> usageType, Set<Usage> usages);

    /**
     * Adds usages of Entities in the provided object.
     *
     * @param object           the object to use to find embedded usages.
     * @param currentLocation  the location of the object for which this is being called
     * @param usage the type of usage that the method is being called for
     * @param usages           the set of usages in which to add the usages found.
     * @return <code>true</code> if any usages were found; <code>false</code> otherwise.
     */
    boolean getUsagesFromObject(Object object, @Nullable Entity currentLocation, DefinitionUsage<? extends Definition> usage, Set<Usage> usages);

    /** Checks whether the {@link #getUsages()} of this Entity include usages held in runtime values.
     *
     * @return <code>true</code> if such usages are found; <code>false</code> otherwise.
     *
     * @see Entity#getUsages()
     */
    boolean hasUsagesInRuntimeValues();


    /** Update the keys for the Map[s] in this Entity to accurately reflect the UUIDs of the Entities in the Map.
     */
     void updateKeys();

    /** Converts the internationalized runtime values in this Entity to Strings using the specified module.
     *
     * @param sourceModule the Module for which RuntimeValues will be analyzed in order to convert them to Strings.
     */
    public void convertI18nRvsToString(@NotNull Module sourceModule);

    /**
     * Called when this Entity has been removed.
     */
    void removed();
}
