/*
 * Builds an undoable change that removes selected size rows from an icon. The constructor captures
 * the icon's current rows, the rows that remain after removal, its timestamp and state, and the
 * resource paths of the removed rows. Redo rewrites the size list of every locale/theme/state
 * combination and appends those paths to the caller's resources list. Undo restores timestamp and
 * state, re-adds each original row the icon no longer has, and takes the paths back out of that
 * list.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.editable.ObjectState;
import com.raldaro.forge.ui.core.module.icons.Icon;
import com.raldaro.forge.ui.tooling.Constants;
import com.raldaro.forge.ui.tooling.undo.UndoableChange;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class RemoveIconSizes extends UndoableChange {
    private final Icon icon;

    private final List<IconFileModel> newIconFileList;
    private final List<IconFileModel> originalIconFileList;

    private final Date originalTimestamp;
    private final ObjectState originalState;
    private final List<String> resources;
    private final DataList<String> removeResources;

    public RemoveIconSizes(@NotNull Icon icon, @NotNull List<IconFileModel> rowsToRemove, @NotNull List<String> resources) {
        this.icon = icon;
        originalIconFileList = IconEditorFunctions.getIconFileRows(icon);
        // The remaining rows are computed once here, so redo writes the same result every time it
        // is replayed.
        newIconFileList = getNewIconFileList(originalIconFileList, rowsToRemove);
        this.resources = resources;
        originalTimestamp = icon.getTimestamp();
        originalState = icon.getState();
        removeResources = getIconFilenameList(icon, rowsToRemove);
    }

    @NotNull
    private static List<IconFileModel> getNewIconFileList(@NotNull List<IconFileModel> iconFiles, @NotNull List<IconFileModel> rowsToRemove) {
        List<IconFileModel> tmpList = new ArrayList<IconFileModel>();
        tmpList.addAll(iconFiles);
        for (IconFileModel toRemove : rowsToRemove) {
            for (IconFileModel iconFileModel : iconFiles) {
                if (iconFileModel.matches(toRemove)) {
                    tmpList.remove(iconFileModel);
                }
            }
        }
        return tmpList;
    }
    
    @NotNull
    private static DataList<String> getIconFilenameList(@NotNull Icon icon, @NotNull List<IconFileModel> ifsList) {
        DataList<String> tmpList = new ArrayDataList<String>(StandardType.STRING_LIST);
        for (IconFileModel ifs : ifsList) {
            tmpList.add(ifs.getResourcePath(icon));
        }
        return tmpList;
    }
    

    @Override
    public void redoChange() {
        icon.setTimestamp(new Date());
        // The state is reset on each redo, while undo puts back the state captured at
        // construction.
        icon.setState(ObjectState.UNKNOWN);
        // Iterating the original rows makes sure combinations that lose all their sizes are still
        // written, with an empty list; for example original (en, default, normal) rows of sizes 16
        // and 32 with 32 removed give [16], and that combination is written once per original row
        // with the same value.
        for (IconFileModel iconFileModel : originalIconFileList) {
            icon.setSizes(iconFileModel.getLocale(), iconFileModel.getTheme(), iconFileModel.getState(),
                getSizes(newIconFileList, iconFileModel.getLocale(), iconFileModel.getTheme(), iconFileModel.getState()));
        }
        resources.addAll(removeResources);
    }

    @NotNull
    private static List<Integer> getSizes(@NotNull List<IconFileModel> iconFileList, @NotNull String localeName, @NotNull String themeName, @NotNull String stateName) {
        List<Integer> iconSizes = new ArrayDataList<Integer>(StandardType.INTEGER_LIST);
        for (IconFileModel iconFileModel : iconFileList) {
            if (iconFileModel.getLocale().equals(localeName) && iconFileModel.getTheme().equals(themeName) && iconFileModel.getState().equals(stateName)) {
                iconSizes.add(iconFileModel.getSize());
            }
        }
        return iconSizes;
    }

    @Override
    public void undoChange() {
        icon.setTimestamp(originalTimestamp);
        icon.setState(originalState);
        for (IconFileModel iconFileModel : originalIconFileList) {
            // Rows are restored one by one only when missing, so rows that were never removed are
            // not processed again.
            if (!iconHasResource(icon, iconFileModel)) {
                iconFileModel.processAsResource(icon);
            }
        }
        resources.removeAll(removeResources);
    }

    private static boolean iconHasResource(@NotNull Icon icon, @NotNull IconFileModel model) {
        // The icon's rows are re-read on every call, so rows restored earlier in the same undo
        // loop are seen.
        List<IconFileModel> ifsList = IconEditorFunctions.getIconFileRows(icon);
        for (IconFileModel iconFileModel : ifsList) {
            if (iconFileModel.matches(model)) {
                return true;
            }
        }
        return false;
    }

    @Override
    @NotNull
    public String getDescription(@NotNull Locale descriptionLocale) {
        return Constants.I18N.getString(descriptionLocale, "removeFiles");
    }
}
