/*
 * Tracks the editors open on definitions. It keeps one EditorModel per item in a map, and the same
 * models in a list published as "openEditors", newest first. getEditor reuses or creates an editor
 * and makes it "currentEditor". closeEditor saves and disposes one editor and falls back to the
 * head of the list, and cleanup saves and disposes all of them. copy duplicates the current
 * editor's item through ForgeIDEFunctions, choosing a function, definition or type copy by the
 * item's kind. Editor management methods are synchronized on the instance; copy is not.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.SimpleWritable;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.editable.Editable;
import com.raldaro.forge.ui.core.module.base.Definition;
import com.raldaro.forge.ui.core.module.entitydefinitions.EntityDefinition;
import com.raldaro.forge.ui.core.module.functions.CodeFunction;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContainerModel
        extends SimpleWritable {

    private static final Log LOG = LogFactory.getLog(ContainerModel.class);
    private static final Type CONTAINER_MODEL_TYPE = (Type) Constants.NAMESPACE.getObject("ContainerModel");
    private static final Type EDITOR_MODEL_TYPE = (Type) Constants.NAMESPACE.getObject("EditorModel");
    /**
     * Keyed by the edited item, so lookups use that item's equals and hashCode. It must stay in
     * step with openEditors, because a miss here makes getEditor build a new editor.
     */
    private final Map<Writable, EditorModel> editorsByDefinition = new HashMap<Writable, EditorModel>();
    private final static Type EDITOR_MODEL_LIST = StandardType.LIST.construct(new TypeArgument[]{new TypeArgument(EDITOR_MODEL_TYPE)});
    /**
     * Newest editor first, because getEditor inserts at index 0; closeEditor relies on this order
     * to pick the next current editor.
     */
    private final DataList<EditorModel> openEditors = new ArrayDataList<EditorModel>(EDITOR_MODEL_LIST);

    public ContainerModel() {
        // The list is published once; later changes mutate it in place and re-emit the property
        // change instead of setting a new list.
        super(CONTAINER_MODEL_TYPE);
        set("openEditors", openEditors);
    }

    @Nullable
    public synchronized EditorModel getEditor(@NotNull final Writable item) {
        set("errorMessage", null);
        EditorModel editorModel = editorsByDefinition.get(item);

        if (editorModel == null) {
            // Construction can throw, for example for a non-Editable item, and the map and list
            // are only touched after it succeeds, so a failure leaves them unchanged.
            try {
                editorModel = new EditorModel(item);
                editorsByDefinition.put(item, editorModel);
                openEditors.add(0, editorModel);
                emitPropertyChanged("openEditors", openEditors);
            } catch (Exception ex) {
                String errorMsg = "Failed to get editor for definition type '" + item.getType().getResolvablePath() + "'\n" + ex.getMessage();
                set("errorMessage", errorMsg);
                LOG.error(errorMsg, ex);
                // On failure "currentEditor" keeps its previous value and only "errorMessage"
                // reports the problem.
                return null;
            }
        }
        set("currentEditor", editorModel);
        emitPropertyChanged("currentEditor", editorModel);
        return editorModel;
    }

    public synchronized EditorModel closeEditor(@NotNull final EditorModel editorModel) {
        // Save and cleanup run only when the editor was in the list; for an unknown editor the
        // events and the current-editor reset still happen.
        if (openEditors.remove(editorModel)) {
            editorModel.save();
            // The stored "item" is the same object used as the map key in getEditor.
            editorsByDefinition.remove(editorModel.get("item"));
            editorModel.cleanup();
        }
        emitPropertyChanged("openEditors", openEditors);

        // Example: with [C, B, A], closing C makes B current; closing the only editor leaves null.
        final EditorModel currentEditor = openEditors.isEmpty() ? null : openEditors.get(0);
        set("currentEditor", currentEditor);
        emitPropertyChanged("currentEditor", currentEditor);

        return currentEditor;
    }

    public synchronized void cleanup() {
        // Each editor is saved before its resources are deleted by its own cleanup.
        for (EditorModel editorModel : openEditors) {
            editorModel.save();
            editorModel.cleanup();
        }
        openEditors.clear();
        editorsByDefinition.clear();
        set("currentEditor", null);
        emitPropertyChanged("currentEditor", null);
    }

    public Writable copy(@NotNull final String newName) {
        EditorModel currentEditor = (EditorModel) get("currentEditor");
        // With assertions disabled, a missing current editor fails with a NullPointerException on
        // the next line instead.
        assert (currentEditor != null) : "The current editor should not be null";

        Editable sourceDefinition = (Editable) currentEditor.get("item");
        assert (sourceDefinition != null) : "The current definition should not be null";

        Namespace elementNs = sourceDefinition.getNamespace();
        Type type = sourceDefinition.getType();

        Writable copiedDefinition = null;
        // The first matching branch chooses the copy routine, so the order of these checks decides
        // which one handles an item of several kinds.
        if (sourceDefinition instanceof CodeFunction) {
            copiedDefinition = ForgeIDEFunctions.addFunction(elementNs, newName, type, sourceDefinition);
        } else if (sourceDefinition instanceof Definition) {
            copiedDefinition = ForgeIDEFunctions.addDefinition(elementNs, newName, type, sourceDefinition);
        } else {
            // Anything else is read as an EntityDefinition or, failing that, cast to Type; an item
            // without a super type is not copied.
            Type superType = sourceDefinition instanceof EntityDefinition
                    ? ((EntityDefinition) sourceDefinition).getSuperType() : ((com.raldaro.forge.data.Type) sourceDefinition).getSuperType();
            if (superType != null) {
                copiedDefinition = ForgeIDEFunctions.addType(elementNs, newName, superType, sourceDefinition);
            }
        }

        // A failed copy is only logged and null is returned to the caller.
        if (copiedDefinition == null) {
            LOG.error("Failed copy definition '" + sourceDefinition.getResolvableName() + "'");
        }
        return copiedDefinition;
    }
}
