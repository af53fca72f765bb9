/*
 * Implements an undoable removal of sizes from an image as a property change that replaces the
 * image's "sizes" list with a copy lacking the chosen sizes. It also records the image path of
 * each removed size and, on redo and undo, adds those paths to or removes them from the caller's
 * resources list after the property change runs.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.module.base.Definition;
import com.raldaro.forge.ui.core.module.base.Image;
import com.raldaro.forge.ui.core.module.base.Size;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;
import com.raldaro.forge.ui.tooling.Constants;
import com.raldaro.forge.ui.tooling.undo.UndoablePropertyChange;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class RemoveImageSizes extends UndoablePropertyChange {
    private static final Type SIZE_LIST = StandardType.LIST.construct(new TypeArgument(NamespaceLoader.getType("Size")));
    private final List<String> resources;
    private final List<String> sizeResources = new ArrayList<String>();
    
    public RemoveImageSizes(@NotNull Image image, @NotNull List<Size> sizes, @NotNull List<String> resources) {
        // The new sizes value is computed by a static helper because it must be ready before the
        // superclass constructor runs.
        super(image, image, "sizes", getValue(image, sizes));
        this.resources = resources;
        for (Size size : sizes) {
            // Paths are taken before the change applies, while the image still has these sizes.
            sizeResources.add(image.getImagePath(size));
        }
    }

    @Override
    public void redoChange() {
        super.redoChange();
        resources.addAll(sizeResources);
    }
    
    @Override
    public void undoChange() {
        super.undoChange();
        resources.removeAll(sizeResources);
    }

    @Override
    @NotNull
    public String getDescription(@NotNull Locale locale) {
        return Constants.I18N.getString(locale, "removeSizes");
    }

    @NotNull
    private static List<Object> getValue(@NotNull Definition object, @NotNull List<Size> sizes) {
        // The current sizes list is required to exist; the assertion guards that when assertions
        // are enabled.
        List<?> tmp = (List<?>)object.get("sizes");
        assert tmp != null : "The sizes property is null";
        List<Object> objects = new ArrayDataList<Object>(SIZE_LIST, tmp);
        // removeAll uses equals, so every entry equal to a chosen size is dropped, including
        // duplicates.
        objects.removeAll(sizes);
        return objects;
    }
}
