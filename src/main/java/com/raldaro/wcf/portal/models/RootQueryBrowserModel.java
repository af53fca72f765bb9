/*
 * Shows root queries and their data as a tree table with value and data type columns, and creates
 * a DataBrowserModel for each data browser it opens. Column 1 shows a root query's result type or
 * a browser node's type. When the node is a list, that type is wrapped in a localized list
 * template.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.QueryEntity;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class RootQueryBrowserModel extends AbstractRootQueryBrowserModel {

    public RootQueryBrowserModel() {
        super(false, null, false);
        // Sets the two columns that getValueAt serves.
        initColumns(COLUMN_NAMES);
    }

    protected DataObjectTreeModel createDataBrowserModel() {
        return new DataBrowserModel();
    }

    public String getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        SimpleTreeTableNode ttNode = (SimpleTreeTableNode)node;

    	switch(column) {
    		case 0:
    		    return ttNode.getText(componentContext.getLocale());
    		case 1:
                if(ttNode instanceof RootQueryNode) {
                    @SuppressWarnings("UnnecessaryLocalVariable")
                    QueryEntity entity = (QueryEntity)((RootQueryNode)ttNode).getEntity();
                    // A result type that cannot be read leaves the cell empty instead of failing
                    // the row.
                    try {
                        return entity.getResultsType().getName(componentContext.getLocale());
                    } catch (DataSourceException e) {
                        return "";
                    }
                } else if(ttNode instanceof DataBrowserNode) {
                    DataBrowserNode dbNode = (DataBrowserNode) node;
                        Type dataType = dbNode.getType();
                        Locale locale = componentContext.getLocale();
                        String displayName = dataType.getName(locale);
                        // Lists are labelled through the listOfSomething template, which wraps the
                        // type name.
                        if (dbNode.isList()) {
                            return Constants.I18N.getString(locale, "listOfSomething", displayName);
                        } else {
                            return displayName;
                        }
                } else {
                    return "";
                }
    		default:
    			// Only columns 0 and 1 are valid.
    			throw new IllegalArgumentException("unexpected column index");
    	}
    }

    private static final String[] COLUMN_NAMES = {
        "value", 
        "dataType",
    };

}
