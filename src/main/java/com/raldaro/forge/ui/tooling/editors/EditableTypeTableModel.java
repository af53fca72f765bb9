/*
 * Base class for table models over editable types, adding validation messages and import
 * resolution to BaseTableModel. Imports come from an attached ImportsModel, otherwise from the
 * EntityInfoModel given at construction, otherwise from an empty string-to-object map. The
 * "validationMessages", "editorModel" and "importsModel" properties are served from fields through
 * getImpl and setImpl. Setting "editorModel" is passed on to the superclass instead of a field
 * here.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.HashDataMap;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.editable.EditableType;
import com.raldaro.forge.ui.tooling.undo.UndoableChange;
import com.raldaro.forge.ui.tooling.validators.Message;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class EditableTypeTableModel<T, P extends EditableType> extends BaseTableModel<T, P> {

    /**
     * Starts as an empty list of Message.LIST_TYPE and is replaced as a whole when the
     * "validationMessages" property is set.
     */
    protected DataList<Message> validationMessages = DataListUtils.empty(Message.LIST_TYPE);
    protected EntityInfoModel<?> infoModel;
    /**
     * Assigned only through setImpl; while it is null, imports come from infoModel and
     * updateImports does nothing.
     */
    protected ImportsModel<P> importsModel;

    protected EditableTypeTableModel(@NotNull Type type, @NotNull EntityInfoModel<?> infoModel, @Nullable String itemProvider) {
        // Takes the locale and editor model from the info model, with no parent object; infoModel
        // is assigned only after the delegated constructor returns, so the superclass constructor
        // runs with it still null.
        this(type, infoModel.getLocale(), infoModel.getEditorModel(), null, itemProvider);
        this.infoModel = infoModel;
    }

    protected EditableTypeTableModel(@NotNull Type type, @NotNull Locale aLocale, @Nullable EditorModel editorModel, @Nullable Writable parentObject, @Nullable String itemProvider) {
        super(type, aLocale, editorModel, parentObject, itemProvider);
    }

    //##############################################################################
    //
    // Imports
    //
    //##############################################################################

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    protected HashDataMap<String, Resolvable> getResolvedImports() {
        if (importsModel != null) {
            return importsModel.getResolvedImports();
        } else if (infoModel != null) {
            return infoModel.getResolvedImports();
        }
        // A new empty map is made on each call, so a caller that writes into it does not affect
        // later lookups.
        return new HashDataMap(StandardType.STRING_OBJECT_MAP);
    }

    /**
     * Without an attached imports model the changes are ignored.
     */
    protected void updateImports(@NotNull List<UndoableChange> changes) {
        if (importsModel != null) {
            importsModel.updateImports(changes);
        }
    }

    //##############################################################################
    //
    // Override Methods
    //
    //##############################################################################
    @Override
    protected Object getImpl(@NotNull Property property, @NotNull String pName, @Nullable Locale aLocale) {
        if ("validationMessages".equals(pName)) {
            return validationMessages;
        } else if ("editorModel".equals(pName)) {
            // Returns the editorModel field inherited from the base class, as passed to the
            // constructor.
            return editorModel;
        } else if ("importsModel".equals(pName)) {
            return importsModel;
        } else {
            return super.getImpl(property, pName, aLocale);
        }
    }

    @Override
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
        if ("validationMessages".equals(propertyName)) {
            validationMessages = (DataList<Message>) value;
        } else if ("importsModel".equals(propertyName)) {
            importsModel = (ImportsModel<P>) value;
        } else {
            super.setImpl(property, propertyName, value);
        }
    }
}
