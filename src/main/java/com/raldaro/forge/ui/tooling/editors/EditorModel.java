package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.context.ContextManager;
import com.raldaro.forge.ui.core.context.RuntimeContext;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.SimpleWritable;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.editable.Editable;
import com.raldaro.forge.ui.core.data.editable.EditableNamespace;
import com.raldaro.forge.ui.core.data.editable.ObjectState;
import com.raldaro.forge.ui.core.module.configurations.Configuration;
import com.raldaro.forge.ui.core.module.functions.CodeFunction;
import com.raldaro.forge.ui.core.serializers.CloneException;
import com.raldaro.forge.ui.core.util.TimerManager;
import com.raldaro.forge.ui.tooling.Constants;
import com.raldaro.forge.ui.tooling.undo.UndoManager;
import com.raldaro.forge.ui.tooling.validators.Message;
import com.raldaro.forge.ui.tooling.validators.MessageLevel;
import com.raldaro.forge.ui.tooling.validators.ValidationLog;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.TimerTask;

import org.apache.commons.collections.ArrayStack;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EditorModel
        extends SimpleWritable {

    /**
     * Loads the Message type once in the static block; the assertion fires only when assertions
     * are enabled.
     */
    private static final Log LOG = LogFactory.getLog(EditorModel.class);
    private static final Type EDITOR_MODEL_TYPE = (Type) Constants.NAMESPACE.getObject("EditorModel");
    private static final Type MESSAGE_LIST;

    static {
        final StandardType message = (StandardType) Constants.NAMESPACE.getObject("Message");
        assert (message != null) : "Type Message not found";
        MESSAGE_LIST = StandardType.LIST.construct(new TypeArgument[]{new TypeArgument(message)});
    }
    private SaveTask saveTask;
    /**
     * Records whether the first scheduleSave call, which is ignored, has happened yet.
     */
    private boolean firstTime = true;
    /**
     * Holds the last validator result; it is null when no validator ran or the validator returned
     * no ValidationLog.
     */
    private Collection<Message> originalMessages;
    /**
     * Replaced through the "editorMessages" property; each entry is a structure with "key", "path"
     * and "args" read by getEditorMessages.
     */
    private DataList<Writable> editorMessageList = new ArrayDataList<Writable>(StandardType.STRUCTURE_LIST);

    public EditorModel(@NotNull Writable definition)
            throws Exception {
        super(EDITOR_MODEL_TYPE);
        set("item", definition);
        set("undoManager", new UndoManager());
        set("resources", new ArrayDataList(StandardType.STRING_LIST));

        if (definition instanceof Editable) {
            Editable def = (Editable) definition;
            set("original", def.deepClone());
            Editable copy = def.deepClone();
            set("copy", copy);

            final Configuration configuration = BaseTableModel.getTypeConfiguration(def.getType());
            if (configuration != null) {
                set("configuration", configuration);
                // At construction the item itself is validated, not the copy, and that also sets
                // the item's ObjectState.
                originalMessages = validate(def, configuration, true);
                updateValidationMessages();
            }
        } else {
            // ContainerModel.getEditor catches this and reports it as its error message.
            throw new IllegalStateException("Unknown object type: " + definition.getType().getResolvablePath());
        }
    }

    @NotNull
    public DataList<?> getEditorMessageList() {
        return editorMessageList;
    }

    @Override
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
        if ("editorMessages".equals(propertyName)) {
            editorMessageList = (DataList<Writable>) value;
            // Changing the editor messages rebuilds "validationMessages" at once.
            updateValidationMessages();
        } else {
            super.setImpl(property, propertyName, value);
        }
    }

    public void revert()
            throws CloneException {
        Writable copy = (Writable) get("copy");
        assert (copy != null) : "The copy should not be null";

        Editable original = (Editable) get("original");
        assert (original != null) : "The original should not be null";

        UndoManager undoManager = (UndoManager) get("undoManager");
        assert (undoManager != null) : "The undo manager is null";

        // A fresh clone is taken on each revert, so the copy never receives values held by the
        // stored original.
        Editable clone = original.deepClone();
        for (Property property : copy.getType().getAllProperties()) {
            Object access = property.get("access");
            // Only properties with no access setting, or with READ_WRITE or PROTECTED access, are
            // restored; other properties keep their current values in the copy.
            if (access == null || access == StandardType.READ_WRITE || access == StandardType.PROTECTED) {
                copy.set(property.getName(), clone.get(property));
            }
        }
        // Undo history is discarded after reverting, so earlier edits cannot be undone onto the
        // restored copy.
        undoManager.clear();
    }

    public synchronized void save() {
        // Drops any pending scheduled save, since this call saves now.
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
        Editable copy = (Editable) get("copy");
        assert (copy != null) : "The copy should not be null";
        Configuration configuration = (Configuration) get("configuration");

        if (configuration != null) {
            // The copy is validated before it is stored, and it is stored whatever the result,
            // errors included; the stored messages then describe the copy.
            originalMessages = validate(copy, configuration, true);
            updateValidationMessages();
        }
        copy.store();
    }

    private void updateValidationMessages() {
        ArrayDataList<Message> newList = new ArrayDataList<Message>(MESSAGE_LIST);
        // Example: two validator messages and one editor message give a list of three, validator
        // messages first.
        if (originalMessages != null && !originalMessages.isEmpty()) {
            newList.addAll(originalMessages);
        }
        if (editorMessageList != null && !editorMessageList.isEmpty()) {
            newList.addAll(getEditorMessages(editorMessageList));
        }
        set("validationMessages", newList);
    }

    public synchronized void scheduleSave() {
        if (saveTask != null) {
            // Cancelling the pending task means only the last of several quick requests saves,
            // once the 500L delay after it has passed.
            saveTask.cancel();
        }

        //Skip the first save request
        if (firstTime) {
            firstTime = false;
        } else {
            // The caller's RuntimeContext is captured so the task can install it when it runs.
            saveTask = new SaveTask(this, ContextManager.getContext());
            TimerManager.schedule(saveTask, 500L, false);
        }
    }

    //Remove dangling resources
    public void cleanup() {
        Editable item = (Editable) get("item");
        assert (item != null) : "The item should not be null";
        List<String> resources = (List<String>) get("resources");
        assert (resources != null) : "The resources should not be null";

        EditableNamespace namespace = (EditableNamespace) item.getNamespace();
        // A failed delete is logged and the loop continues with the remaining names; the resources
        // list itself is not cleared.
        for (String resource : resources) {
            try {
                namespace.deleteResource(resource);
            } catch (IOException ex) {
                LOG.warn("Error deleting resource: " + namespace.getResolvablePath() + '/' + resource, ex);
            }
        }
    }

    @Nullable
    public static Collection<Message> validate(@NotNull final Editable editable, @NotNull final Configuration configuration, final Boolean showAggregatedMessage) {
        CodeFunction validatorFunc = (CodeFunction) configuration.get("validateFunction");
        if (validatorFunc != null) {
            try {
                Object result = validatorFunc.invoke(new Object[]{editable, showAggregatedMessage});
                if (result instanceof ValidationLog) {
                    final ValidationLog validatorLog = ((ValidationLog) result);

                    final ObjectState state = validatorLog.hasErrors()
                            ? ObjectState.ERROR : validatorLog.hasWarnings() ? ObjectState.WARNING : ObjectState.VALID;
                    editable.setState(state);

                    return new ArrayDataList(MESSAGE_LIST, validatorLog.getMessages());
                }
            } catch (InvocationException ex) {
                LOG.error("Error executing function \"" + validatorFunc.getResolvablePath() + "\"", ex);
            }
        }
        return null;
    }

    @NotNull
    private static DataList<Message> getEditorMessages(@NotNull DataList<Writable> newMessages) {
        ArrayDataList<Message> messages = new ArrayDataList<Message>(MESSAGE_LIST);
        for (Object obj : newMessages) {
            Writable writable = (Writable) obj;

            // Each message gets a one-element stack holding the entry's path.
            ArrayStack arrayStack = new ArrayStack();
            String key = (String) writable.get("key");
            assert (key != null) : "The key should not be null";

            String path = (String) writable.get("path");
            assert (path != null) : "The path string should not be null";

            arrayStack.push(path);

            // Editor-supplied messages are always ERROR level and are localized from their key and
            // args through Constants.I18N.
            Message message = new Message(MessageLevel.ERROR, arrayStack, key, Constants.I18N, writable.get("args"));
            messages.add(message);
        }
        return messages;
    }

    private static class SaveTask
            extends TimerTask {

        private final EditorModel model;
        private final RuntimeContext context;

        public SaveTask(@NotNull EditorModel model, @NotNull RuntimeContext context) {
            this.model = model;
            this.context = context;
        }

        @Override
        public void run() {
            try {
                // The context is installed before saving and cleared in finally, so it does not
                // stay set after the task, even when the save fails.
                ContextManager.setContext(context);
                model.save();
            } catch (Throwable throwable) {
                // Throwable is caught so that a failed save is only logged.
                LOG.warn("Error saving item", throwable);
            } finally {
                ContextManager.clearContext();
            }
        }
    }
}
