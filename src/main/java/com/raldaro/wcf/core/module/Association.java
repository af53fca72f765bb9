package com.raldaro.wcf.core.module;

import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SimpleType;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An Association is a relationship between two entities that is active within the specified <a
 * href="Module.htm">Module</a>. It is applied to the <b>Other</b> entity of the Association. Each type of Association
 * has a context that may be specified. This context determines how much the Association can change based on the
 * specifics of a particular domain.  For example, if all of the expected Alarms (the <b>Other</b> entity in this
 * Association) for an association managed Node are associated with the same system, the context for the Association
 * would be <code>system</code> and the value could be specified to be the name of the relevant system.
 */
public interface Association extends ContextManagingEntity {
    /**
     * The way in which the other item which is part of this relationship is used provides insight on how it relates to
     * the context specified in the relationship.  For example, if the Usage is <code>domain</code> it tells us that
     * whenever the <code>domain</code> context in our <code>node</code> matches this Domain, the Alarms associated to
     * this <code>domain</code> may be associated to our <code>node</code> as well.
     */
    public static enum Usage {
        /**
         * The flag is hasCanonicalName. Each constant name is also the instance key in the
         * AssociationUsage metadata type, so renaming a constant breaks getDataObject.
         */
        action(false),
        alarm(false),
        category(true),
        customizable(true),
        domain(true),
        domainActivity(true),
        edge(false),
        mapElement(true),
        mapNode(false),
        message(false),
        node(false),
        question(false),
        summary(false),
        tab(false),
        card(true),
        deck(false);

        /**
         * Resolved once, when the enum class initializes, and shared by all constants.
         */
        public static final Type USAGE_TYPE =
                Metadata2NamespaceLoader.getType("AssociationUsage");
        private final boolean hasCanonicalName;

        /**
         * Lazily looked up from the metadata namespace by {@link #getDataObject()}.
         */
        private DataObject dataObject;


        /**
         * Fixed per constant and never changed after construction.
         */
        Usage(boolean hasCanonicalName) {
            this.hasCanonicalName = hasCanonicalName;
        }

        /** Indicate whether the context with the same name (the same as is returned value of {@link Enum#name() name}
         *  can have different available values depending on the usage.  For example, a node values for the node's
         *  <code>domain</code> context could be different than for the parent's <code>domain</code> context to the
         *  <code>mapNode</code> usage.
         *
         * @return <code>true</code> if different value for this usage should be stored in different places <b>and</b>
         * displayed differently; <code>false</code> otherwise.
         */
        public boolean hasCanonicalName() {
            return hasCanonicalName;
        }

        /**
         * Used by GUI components only, this string is not guaranteed to be constant across releases and should not be stored
         * anywhere; the string can change based on version and locale.
         *
         * @param locale the locale to translate the name into.
         * @return the translated name.
         */
        @NotNull
        public String name(@NotNull Locale locale) {
            // This overloads Enum.name(). The translated label is for display only, and lookups
            // always use the constant's name().
            return getDataObject().getLabel(locale, null);
        }

        @Nullable
        public String description(@NotNull Locale locale) {
            DataObject usageObject = getDataObject();
            // Description is optional in the metadata. The property is checked first so an absent
            // description yields null. The cast assumes the usage instance has a SimpleType.
            if (TypeSupport.hasProperty((SimpleType)usageObject.getType(), "description")) {
                return (String)usageObject.getLocalizedValue("description", locale, null);
            }
            else {
                return null;
            }
        }


        @NotNull
        public DataObject getDataObject() {
            // Looks up and caches lazily, without synchronization. The @NotNull contract holds
            // only if the metadata defines this constant, and with assertions off a missing
            // instance returns null.
            if (dataObject == null) {
                dataObject = USAGE_TYPE.getInstance(this.name());
                assert dataObject != null : "Missing module item type in the metadata namespace: " + this.name();
            }

            return dataObject;
        }
    }

    /**
     * The Usage constant this association applies to its other entity.
     */
    public Usage getUsage();

    public String getGuid();

    /**
     * Since multiple Entities used for context mapping of an Association type may be used, it becomes difficult at
     * design-time to determine which Entity (if any) was chosen to be its primary context input.  It's important to
     * distinguish since that value, if one is chosen, indicates the available values for an Association usage.  To make
     * this easier, it should be possible to specify whether a particular Entity should be used as the primary context
     * input or not.  Only one Entity should claim to provide the primary context input at any one time, so in order to
     * specify that a particular Entity does provide the primary context input, this flag may be set to true.  If there
     * are more than one Entities that claim to provide the primary context input, only one will actually be stored as
     * the primary context input - either the first or the last one encountered, depending on the implementation
     * details.
     *
     * @return <code>true</code> if this entity may be used as the primary context input or <code>false</code>
     * otherwise.
     */
    public boolean supportsPrimaryContextInput();

    /**
     * Returns the primary context input to this Association instance. This is necessary since the context of an
     * association can be comprised of context inputs from multiple entities, and at design time we need to know which
     * entity it comes from, if any, to determine the possible values for an Association usage.  Only one entity
     * contributes the primary context input, but it's possible that no entities contribute their primary context inputs.
     * <p/>
     * This also indicates which of multiple context fields should be used by the actual implementation for
     * Associations.
     *
     * @return the primary context input for this Association instance or <code>null</code> if no entities contribute
     * their primary context inputs to the primary context
     */
    @Nullable
    public ContextInput getPrimaryContextInput();
}
