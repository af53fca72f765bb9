package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.module.icons.Icon;
import com.raldaro.forge.ui.core.module.icons.IconLocale;
import com.raldaro.forge.ui.core.module.icons.IconState;
import com.raldaro.forge.ui.core.module.icons.IconTheme;
import com.raldaro.forge.ui.tooling.undo.UndoManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Implementations supporting the Icon editor
 */
public class IconEditorFunctions {
    private static final Log LOG = LogFactory.getLog(IconEditorFunctions.class);

    private IconEditorFunctions () {
    }

    /**
     * Removes the given icon sizes from the edited icon through an undoable edit
     * @param editorModel containing the item and its saved resources
     * @param iconFileRows containing icons to be removed
     */
    public static void removeIconSizes (@NotNull EditorModel editorModel,
        @NotNull DataList<IconFileModel> iconFileRows) {
        // An empty selection adds no undo entry.
        if (!iconFileRows.isEmpty()) {
            // The editor model must supply undoManager, item and resources. The asserts only check
            // this when assertions are enabled.
            final UndoManager undoManager = (UndoManager)editorModel.get("undoManager");
            assert undoManager != null : "The undo manager should not be null";
            final Icon item = (Icon)editorModel.get("item");
            assert item != null : "The item should not be null";
            final List<String> resources = (List<String>)editorModel.get("resources");
            assert resources != null : "The resources should not be null";
            // The removal is recorded as an undoable edit on the item, together with the saved
            // resource list.
            final RemoveIconSizes removeIconSizes = new RemoveIconSizes(item, iconFileRows, resources);
            undoManager.add(removeIconSizes);
        }
    }

    /**
     * Render a preview of the given icon.
     * @param icon to render
     * @param size of the icon to resolve
     * @param locale of the icon to resolve
     * @param theme of the icon to resolve
     * @param state of the icon to resolve
     * @return the render data of the preview
     */
    @NotNull
    public static Object renderIconPreview (@NotNull Icon icon, @NotNull Integer size, @NotNull String locale,
        @NotNull String theme, @NotNull String state) {
        // Explicit checks, since @NotNull is not enforced at runtime. Locale and theme are not
        // checked and pass through unchanged.
        if (icon == null) {
            throw new IllegalArgumentException("The icon cannot be null");
        }
        else if (size == null) {
            throw new IllegalArgumentException("The size cannot be null");
        }
        else if (state == null) {
            throw new IllegalArgumentException("The state cannot be null");
        }
        return icon.getRenderData(size, locale, theme, state);
    }

    /**
     * Creates a model for every icon file of the specified icon, one per locale, theme, state and size
     * @param icon to create the file rows from
     * @return the list of all the rows of the icon to use in the view
     */
    @NotNull
    public static DataList<IconFileModel> getIconFileRows (@NotNull Icon icon) {
        // One row per locale × theme × state × size, in that nesting order. For example, 2
        // locales, 1 theme, 2 states and 3 sizes give 12 rows.
        final DataList<IconFileModel> iconFiles = new ArrayDataList<>(StandardType.LIST.construct(new TypeArgument(IconFileModel.TYPE)));
        final List<IconLocale> locales = getIconLocales(icon);
        for (final IconLocale iconLocale : locales) {
            for (final IconTheme iconTheme : getIconThemes(iconLocale)) {
                for (final IconState iconState : getIconStates(iconTheme)) {
                    for (final Integer size : iconState.getSizes()) {
                        iconFiles.add(new IconFileModel(
                            iconLocale.getName(),
                            iconTheme.getName(),
                            iconState.getName(),
                            size));
                    }
                }
            }
        }
        return iconFiles;
    }

    /**
     * Returns a list of IconStates from the given iconTheme.
     * @param iconTheme to get the list of states.
     * @return the list of states.
     */
    @NotNull
    public static List<IconState> getIconStates (@NotNull IconTheme iconTheme) {
        // When no states are stored, a fresh empty list is returned. It is not attached to the
        // theme, so adding to it does not change the theme.
        final List<IconState> states = (List<IconState>)iconTheme.get("states");
        return states != null ? states : new ArrayDataList<>(StandardType.LIST.construct(new TypeArgument(IconState.TYPE)));
    }

    /**
     * Returns a list of IconTheme from the given iconLocale.
     * @param iconLocale to get the list of themes.
     * @return the list of themes.
     */
    @NotNull
    public static List<IconTheme> getIconThemes (@NotNull IconLocale iconLocale) {
        // Same fallback as for states: a detached empty list when no themes are stored.
        final List<IconTheme> themes = (List<IconTheme>)iconLocale.get("themes");
        return themes != null ? themes : new ArrayDataList<>(StandardType.LIST.construct(new TypeArgument(IconTheme.TYPE)));
    }

    /**
     * Returns a list of IconLocale from the given Icon.
     * @param icon to get the list of locales.
     * @return the list of locales.
     */
    @NotNull
    public static List<IconLocale> getIconLocales (@NotNull Icon icon) {
        // Same fallback: a detached empty list when the icon has no locales.
        final List<IconLocale> locales = (List<IconLocale>)icon.get("locales");
        return locales != null ? locales : new ArrayDataList<>(StandardType.LIST.construct(new TypeArgument(IconLocale.TYPE)));
    }
}
