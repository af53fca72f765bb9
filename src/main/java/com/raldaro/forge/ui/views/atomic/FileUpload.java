/*
 * A file upload view that records which pieces of client state changed and sends only those on the
 * next render. Setting the message or requesting the open dialog records a change and repaints,
 * and getViewData consumes the recorded changes. Dropped uploaded-file lists are passed on as an
 * uploaded event.
 */
package com.raldaro.forge.ui.views.atomic;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.TypeUtils;
import com.raldaro.forge.ui.core.dragdrop.DropData;
import com.raldaro.forge.ui.core.dragdrop.DropTarget;
import com.raldaro.forge.ui.core.dragdrop.UploadedFile;
import com.raldaro.forge.ui.core.entities.Container;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of File Upload.
 */
public class FileUpload extends BaseAtomicView implements DropTarget {
    private enum Change {
        MESSAGE, OPEN_DIALOG }

    /**
     * Holds the changes pending since the last render. This field is assigned only after the base
     * constructor returns, so it is still null while default values are being loaded.
     */
    private final EnumSet<Change> changes = EnumSet.noneOf(Change.class);

    private String message;
    private Map<String, Object> openDialogOptions;

    public FileUpload(@NotNull Type type, @NotNull String id, @NotNull Container container) {
        super(type, id, container);
        // A default message set while the base class was constructing is sent with the first render.
        if (message != null) changes.add(Change.MESSAGE);
    }

    // Actions

    public void showOpenDialog(@Nullable String fileTypes, @NotNull Boolean multiple) {
        openDialogOptions = new HashMap<String, Object>();
        if (fileTypes != null) openDialogOptions.put("fileTypes", fileTypes);
        openDialogOptions.put("multiple", multiple);
        // The options are sent by the next render and cleared there, so the dialog request goes
        // out once.
        repaint(Change.OPEN_DIALOG);
    }

    // DropTarget interface

    public void handleDrop(@NotNull DropData data) {
        Object object = data.getObject();
        assert TypeUtils.getType(object) == UploadedFile.UPLOADED_FILE_LIST_TYPE : "The object type must be " + UploadedFile.UPLOADED_FILE_LIST_TYPE;
        emitEvent("uploaded", object);
    }

    // BaseEntity impl

    @Override
    @NotNull
    public Map<String, ?> getClientSpec() {
        return buildClientSpec("FileUpload");
    }

    // BaseView

    @Override
    public void repaint() {
        // Any general repaint resends the message, so it stays in step with full redraws.
        changes.add(Change.MESSAGE);
        super.repaint();
    }

    @SuppressWarnings({"unchecked"})
    @Override
    @Nullable
    protected Object getViewData() {
        Map<String, Object> map = new HashMap<String, Object>();
        // remove returns true only if the change was pending, so the same call both tests the
        // change and clears it.
        if (changes.remove(Change.MESSAGE))
            map.put("message", message);
        if (changes.remove(Change.OPEN_DIALOG)) {
            map.put("openDialog", openDialogOptions);
            openDialogOptions = null;
        }
        return map;
    }

    // Impl

    @Override
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
        if ("message".equals(propertyName)) {
            message = (String) value;
            repaint(Change.MESSAGE);
        } else {
            super.setImpl(property, propertyName, value);
        }
    }

    private void repaint(@NotNull Change change) {
        // Guards calls made while the base class is constructing, when the set does not exist yet;
        // the constructor then re-adds the message change.
        if (changes != null) changes.add(change);
        super.repaint();
    }
}
