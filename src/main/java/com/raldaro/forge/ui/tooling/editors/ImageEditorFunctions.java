package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.ui.core.module.base.Image;
import com.raldaro.forge.ui.core.module.base.Size;
import com.raldaro.forge.ui.tooling.undo.UndoManager;
import com.raldaro.forge.ui.tooling.validators.ImageValidator;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementations supporting the Image editor
 */
public class ImageEditorFunctions {

    private ImageEditorFunctions () {
    }

    /**
     * Removes the given image sizes from the edited copy through an undoable edit
     * @param editorModel of the Image item
     * @param sizes containing sizes to be removed
     */
    public static void removeImageSizes (@NotNull EditorModel editorModel, @NotNull DataList<Size> sizes) {
        // An empty selection adds no undo entry.
        if (!sizes.isEmpty()) {
            final UndoManager undoManager = (UndoManager) editorModel.get("undoManager");
            assert undoManager != null: "The undo manager should not be null";
            // Unlike the icon editor, the removal edits the "copy" entry rather than "item".
            final Image copy = (Image)editorModel.get("copy");
            assert copy != null: "The copy should not be null";
            final List<String> resources = (List<String>)editorModel.get("resources");
            assert resources != null: "The resources should not be null";
            final RemoveImageSizes removeImageSizes = new RemoveImageSizes(copy, sizes, resources);
            undoManager.add(removeImageSizes);
        }
    }

    /**
     * Validate the given image
     * @param image to validate
     * @param showAggregatedMessage whether or not to show an aggregated message
     * @return the validation log
     */
    @Nullable
    public static Object validateImage(@NotNull Image image, @NotNull Boolean showAggregatedMessage){
        // Messages are built with Locale.ROOT, whatever the user's locale. The returned log may be
        // null.
        final ImageValidator validator = new ImageValidator(image, Locale.ROOT, showAggregatedMessage);
        validator.validate();
        return validator.getLog();
    }
}
