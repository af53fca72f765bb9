package com.raldaro.wcf.core.module;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Represents a named "object" in a <a href="Module.html">Module</a>. A Definition can be pointed to by name by other
 * Definitions. This is the basis for many implementation details such as queries and entities.
 * <p/>
 * Creation of new Definitions is done via {@link Definition#createCopy(Module, Locale)} method.
 *
 */
public interface Definition extends ModuleItem {

    /**
     * Returns the unique id for this Definition within the Module.
     *
     * @return the unique id for this Definition within the Module.
     */
    String getId();

    /**
     * Returns the identifier that can be used to reference this Definition.
     *
     * @param locale the Locale to use in case of an Exception being thrown.
     * @return the identifier that can be used to reference this Definition.
     */
    String getFullyQualifiedName(Locale locale);

    /**
     * Initializes this Definition for the given Module.
     *
     * @param moduleToInitializeWith the module this definition is about to be added to or is about
     *                               to have its keys updated
     */
    void initialize(Module moduleToInitializeWith);

    /** Sets the new module containing this ModuleItem.  This method should not re-initialize the ModuleItem; that is
     * what {@link #initialize(Module)} is for.
     *
     * @param newValue the new Module for this ModuleItem.
     */
    public void setModule(Module newValue);

    /**
     * Returns the Display Name for this Definition in the specified Locale.
     *
     * @param locale the Locale to display this Definition's Display Name for.
     * @return the Display Name in the specified Locale
     */
    String getDisplayName(Locale locale);

    /**
     * Returns the Display Name for this Definition.
     *
     * @return the Display Name for this Definition
     */
    String getDisplayName();

    /**
     * Creates a copy of this Definition for the provided Module and returns it.
     *
     * @param targetModule the Module the new Definition is being copied into
     * @param locale       the locale to use when an exception is thrown (which can be <code>null</code>)
     * @return a copy of this Definition.
     * @throws ModuleOperationException if the copy operation fails for some reason
     */
    Definition createCopy(@Nullable Module targetModule, @Nullable Locale locale) throws ModuleOperationException;

    /**
     * Loads the properties of the given Definition into this one. This is part of the copying of the Definition.
     * <p/>
     * Implementations can cast the parameter to their actual Definition type and load properties accordingly.  For
     * example,
     * <pre>
     *  public void loadProperties(Definition definition)
     *  {
     *     // load properties of subclass
     *     NodeView nodeView = (NodeView)definition;
     *
     *     // ...
     *     // then call the parent logic
     *     super.loadProperties(definition);
     *  }
     * </pre>
     *
     * @param definition the source definition
     */
    void loadProperties(Definition definition);

    /**
     * Returns the collection of usages of other Module Items in this Definition.
     *
     * @return the collection of usages of other Module Items in this Definition.
     */
    Collection<ModuleItemUsage> getDependencies();

    /**
     * Returns the Set of Entities in this Definition that can be removed.
     *
     * @return the Set of removable Entities in this Definition.
     */
    Set<Entity> getRemoveableEntities();
}
