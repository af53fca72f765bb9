/*
 * Tree node that groups the DataObject elements of one multi-valued property under a single
 * labelled entry. Its children are one object node per DataObject element, built once by expand
 * after allowsChildren finds at least one element the model would show; that answer is also
 * computed once and cached. getProperty can also look up the schema data object that describes the
 * grouped property.
 */
package com.raldaro.wcf.components.tree;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.timerange.CalendarAlignedTimeRange;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.DataSource;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.datasource.DataSourceManager;
import com.raldaro.wcf.datasupport.datasource.InstanceHandler;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ListTreeNode extends TreeComponentNode {

    private static final Log LOG = LogFactory.getLog(ListTreeNode.class);

    private final List<?> objects;
    private final String text;
    /**
     * Cached allowsChildren answer; it is null until first computed and is kept across clear.
     */
    private Boolean allowsChildren;
    @Nullable
    private Property property;
    private boolean expanded;


    /**
     * A non-root id is the parent's id, ':' and the prefix, e.g. "t:Root:ds1:42" with prefix
     * "orders" gives "t:Root:ds1:42:orders"; unlike object nodes, no element id is added.
     */
    public ListTreeNode(@NotNull final AbstractTreeComponentModel treeModel, @Nullable final TreeComponentNode parentNode, List<?> objects, @NotNull final String uniqueIdPrefix, final String text, @Nullable Property property) {
        super(treeModel, parentNode);
        this.text = text;
        this.objects = objects;
        this.property = property;

        if (parentNode == null) {
            uniqueId = uniqueIdPrefix + ":Root";
        } else {
            uniqueId = parentNode.getUniqueId() + ':' + uniqueIdPrefix;
        }
    }


    @Nullable
    public Property getProperty() {
        return property;
    }

    /**
     * Resolves the schema data object for the grouped property through the "schema" instance
     * handler, with an id path built from the parent object's type name and the property name;
     * e.g. type Host and property disks give /types[name='Host']/properties[name='disks']. It
     * needs a property, a DataObjectTreeNode parent, a handler and a data source for the parent's
     * data source type, and returns null otherwise or when resolving fails (logged).
     */
    @Nullable
    public DataObject getProperty(@Nullable ComponentContext componentContext) {
        final Property tmpProp = property;
        if (tmpProp != null) {
            TreeComponentNode parent = getParentNode();
            if (parent instanceof DataObjectTreeNode) {
                DataObject dObj = ((DataObjectTreeNode) parent).getObject();
                final InstanceHandler instanceHandler = DataSourceManager.getInstanceHandler("schema");
                if (instanceHandler != null) {
                    String typeName = dObj.getType().getName();
                    String dsType = dObj.getDataSourceType();
                    DataSource ds = null;
                    if (dsType != null) {
                        ds = instanceHandler.getInstance(dsType);
                    }
                    if (ds != null) {
                        String id = "/types[name='" + typeName + "']/" + "properties[name='" + tmpProp.getName() + "']";
                        try {
                            SpecificTimeRange str;
                            // Without a context, today's calendar-aligned range is used.
                            if (componentContext != null) {
                                str = TimeRangeUtils.getSpecificTimeRange(componentContext);
                            } else {
                                str = CalendarAlignedTimeRange.getToday();
                            }
                            return ds.resolveUniqueId(id, str);
                        } catch (DataSourceException e) {
                            LOG.error("error resolving dataObject from schema datasource" +
                                    "with Id: " + id, e);
                            return null;
                        }
                    }
                }
            }
        }
        return null;
    }

    public String getText() {
        return text;
    }

    @Override
    @NotNull
    public List<?> getObject() {
        return objects;
    }

    /**
     * Builds children only once. When allowsChildren is false the flag stays unset, so later calls
     * check again, against the cached answer. Non-DataObject elements are skipped, and the model
     * may return null to drop an element.
     */
    @Override
    public void expand(@NotNull ComponentContext componentContext) {
        if (!expanded) {
            if (allowsChildren(componentContext)) {
                for (Object object : objects) {
                    if (object instanceof DataObject) {
                        DataObject subDataObject = (DataObject) object;
                        TreeComponentNode newNode = treeModel.createObjectTreeNode(this, subDataObject, "");
                        if (newNode != null) {
                            addChildNode(newNode);
                        }
                    }
                }
                expanded = true;
            }
        }
    }

    /**
     * True when the level limit allows expansion (e.g. a limit of 3 permits only levels below 3)
     * and at least one DataObject element passes showDataObject; an empty list gives false.
     */
    @Override
    public boolean allowsChildren(@NotNull ComponentContext componentContext) {
        if (allowsChildren != null) {
            return allowsChildren;
        }
        boolean result = false;
        Integer maximumExpandLevel = treeModel.getMaximumExpandLevel();
        if (maximumExpandLevel == null || maximumExpandLevel > getLevel()) {
            for (Object object : objects) {
                if (object instanceof DataObject) {
                    DataObject dataObject = (DataObject) object;
                    if (treeModel.showDataObject(this, dataObject)) {
                        result = true;
                        break;
                    }
                }
            }
        } else {
            result = false;
        }
        allowsChildren = result;
        return allowsChildren;
    }


    @Override
    public void clear() {
        super.clear();
        // Reset after the superclass clear, so the next expand rebuilds the children.
        expanded = false;
    }
}
