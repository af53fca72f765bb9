/*
 * Lists the module files whose path starts with "images/", grouped under their modules and sorted
 * by file name. Each leaf's id is the image's address within the application. For example, a
 * module with fully qualified id "m" and a file "images/a/b.png" gives the id
 * "/modules/m/images/a/b.png" and the label "b.png". The base refresh drops modules that have no
 * such files.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.FileModuleItem;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;

import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The modules and the images each holds (its files under "images/"), each known by its address within the application,
 * "/modules/" with the module's fully qualified id and the file's path.
 */
public class AllImagesModel extends AllModuleItemsModel {

    private static final String[] COLUMN_NAMES = {"name"};

    private static final String IMAGES_FOLDER = "images/";

    public AllImagesModel(@NotNull String keySuffix) {
        super(keySuffix, false, null, COLUMN_NAMES);
    }

    @Override
    protected void addItems(@NotNull ComponentContext componentContext, @NotNull Module module, @NotNull SimpleTreeTableNode moduleNode) {
        Locale locale = componentContext.getLocale();
        for (FileModuleItem file : module.getFiles()) {
            String path = file.getPath();
            // The prefix test is case-sensitive, and it also takes in files in subfolders of
            // images/.
            if (path.startsWith(IMAGES_FOLDER)) {
                new SimpleTreeTableNode(moduleNode, "/modules/" + module.getFullyQualifiedId() + '/' + path, FilenameUtils.getName(path), null, true);
            }
        }
        moduleNode.sortChildren(new TreeNodeByText(locale));
    }

    public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        return ((SimpleTreeTableNode) node).getText(componentContext.getLocale());
    }
}
