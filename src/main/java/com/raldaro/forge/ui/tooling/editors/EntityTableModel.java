/*
 * Validates listener scripts for the association or custom view definition being edited. Each run
 * builds a fresh validation log, checks the imports, then checks either a listener definition
 * through a visitor matched to the definition's kind or a bare script. The resulting messages
 * replace those exposed by the model.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.module.associations.Association;
import com.raldaro.forge.ui.core.module.entitydefinitions.EntityDefinition;
import com.raldaro.forge.ui.core.module.listeners.ListenerDefinition;
import com.raldaro.forge.ui.core.module.viewdefinitions.CustomViewDefinition;
import com.raldaro.forge.ui.tooling.Constants;
import com.raldaro.forge.ui.tooling.validators.AssociationListenerDefinitionValidationVisitor;
import com.raldaro.forge.ui.tooling.validators.ListenerDefinitionValidationVisitor;
import com.raldaro.forge.ui.tooling.validators.Message;
import com.raldaro.forge.ui.tooling.validators.ValidationLog;
import com.raldaro.forge.ui.tooling.validators.ViewListenerDefinitionValidationVisitor;

import org.apache.commons.collections.ArrayStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base model for association and custom view definition tables.
 */
@SuppressWarnings("ClassReferencesSubclass")
public abstract class EntityTableModel<T> extends EditableTypeTableModel<T, EntityDefinition> {
    /**
     * Base constructor.
     *
     * @param type         The current type.
     * @param infoModel    The information model for the type.
     * @param propertyName The property name of the current sub-model.
     */
    protected EntityTableModel(@NotNull Type type, @NotNull EntityInfoModel<?> infoModel, @NotNull String propertyName) {
        super(type, infoModel, propertyName);
    }

    /**
     * Pass a listener definition to validate it with its own visitor, or null to validate only the
     * given script against the current definition. Each call discards earlier messages rather than
     * adding to them.
     */
    public void validateListener(@Nullable ListenerDefinition listenerDefinition, @Nullable String script) {
        ValidationLog validationLog = new ValidationLog(Constants.I18N);
        // Import problems are logged first, so they come before any listener messages in the list.
        importsModel.validateImports(validationLog);
        if (listenerDefinition != null) {
            listenerDefinition.accept(getVisitor(validationLog));
        } else {
            // With no listener definition, the script is checked directly against the current
            // definition and the resolved imports, starting from an empty path.
            ListenerDefinitionValidationVisitor.validateListenerScript(definition, script, null, false, importsModel.getResolvedImports(), locale, validationLog, new ArrayStack(), false);
        }
        this.validationMessages = new ArrayDataList(Message.LIST_TYPE, validationLog.getMessages());
    }

    /**
     * Picks the visitor by the definition's runtime class: an Association gets the association
     * visitor, and any other definition is cast to CustomViewDefinition, so a definition that is
     * neither throws ClassCastException.
     */
    private ListenerDefinitionValidationVisitor getVisitor(@NotNull ValidationLog log) {
        ListenerDefinitionValidationVisitor visitor;
        if (definition instanceof Association) {
            visitor = new AssociationListenerDefinitionValidationVisitor((Association) definition, locale, log, false, false, importsModel.getResolvedImports());
        } else {
            CustomViewDefinition customView = (CustomViewDefinition) definition;
            visitor = new ViewListenerDefinitionValidationVisitor(customView, locale, log, false, false, importsModel.getResolvedImports());
        }
        // The visitor is given an empty path stack, so logged paths start at the listener itself.
        visitor.setCurrentPath(new ArrayStack());
        return visitor;
    }
}
