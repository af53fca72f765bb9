package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.data.wcfdo.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tree of the property paths of a data type, for choosing a path to filter or order by: the root stands for the type, and
 * a node's id is its path ("/name", "/device/name").
 */
public class FilterPathPropertyTreeModel extends TypePropertyTreeModel {

    /** The type whose paths are shown, or <code>null</code> for none. */
    @Nullable
    protected Type dataType;

    /** Set to <code>true</code> to show no paths below a list. */
    private final boolean hideListChildren;

    public FilterPathPropertyTreeModel(@NotNull String[] columnNames, @Nullable I18n i18n) {
        this(columnNames, i18n, null, true);
    }

    public FilterPathPropertyTreeModel(@NotNull String[] columnNames, @Nullable I18n i18n, @Nullable Type dataType, boolean hideListChildren) {
        super(columnNames, i18n);
        this.dataType = dataType;
        this.hideListChildren = hideListChildren;
    }

    public void setDataType(@Nullable Type dataType) {
        this.dataType = dataType;
    }

    public void refresh(@NotNull ComponentContext componentContext) {
        root = new SchemaBrowserNode(null, dataType, "/", this, "/", false, false);
        root.setHideListChildren(hideListChildren);
    }

    @Override
    public boolean isSelectable(@NotNull Object node, @NotNull ComponentContext componentContext) {
        return node instanceof SchemaBrowserNode && ((SchemaBrowserNode) node).isSelectable();
    }

    public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        return ((SchemaBrowserNode) node).getText(componentContext.getLocale());
    }
}
