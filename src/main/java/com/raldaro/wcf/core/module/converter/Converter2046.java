/*
 * Flattens grouped columns in row-table and tree-table views and in their root config overrides.
 * For a view, group-level cell properties are pushed down to columns, ids are given to groups and
 * columns, columnOrder lists are built when some group has a header, every column is moved into
 * one top-level columns list, and groups without a columnOrder are dropped. The steps depend on
 * order: ids must exist before getIdValue reads them, orders must be built while columns still sit
 * in their groups, and removeGroups runs last because it keeps only groups that got a columnOrder.
 * Overrides only lose their caption, have group properties pushed down and have their columns
 * moved.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class Converter2046 extends BaseConverter {
    @Override
    public boolean convert(final Element root, final List<String> warnings) {
        boolean changed = false;

        for (final Element view : getDescendantsList(root, "view", "component", "wcf.table.row-table")) {
            updateViewComponent(view);
            // The flag is set for every matched element, whether or not any of its content was
            // altered.
            changed = true;
        }

        for (final Element view : getDescendantsList(root, "view", "component", "wcf.table.tree-table")) {
            updateViewComponent(view);
            changed = true;
        }

        for (final Element configOverride : getDescendantsList(root, "config-override", "type", "component.wcf.table.row-table:Root")) {
            updateViewOverride(configOverride);
            changed = true;
        }

        for (final Element view : getDescendantsList(root, "config-override", "type", "component.wcf.table.tree-table:Root")) {
            updateViewOverride(view);
            changed = true;
        }

        return changed;
    }

    private static void updateViewOverride(final Element config) {
        // removing caption property
        for (final Iterator<?> it = config.getChildren("property").iterator(); it.hasNext();) {
            final Element p = (Element)it.next();
            if ("caption".equals(p.getAttributeValue("name"))) {
                it.remove();
                // Only the first caption property is removed.
                break;
            }
        }

        // Overrides get no ids or column orders, so their group items remain after the columns are
        // moved out.
        removeGroupProperties(config);

        moveColumnsToTop(config);
    }

    private static void updateViewComponent(final Element view) {
        final Element config = view.getChild("tree-config");

        removeViewConfigProperty(view, "caption");

        removeGroupProperties(config);

        assignIds(config);

        boolean hasGroupsWithHeaders = hasGroupsWithHeaders(config);
        boolean hasGroupsWithNoHeaders = hasGroupsWithNoHeaders(config);

        // When no group has a header, no columnOrder is made anywhere, so removeGroups later
        // detaches every group item and then the groups list.
        if (hasGroupsWithHeaders) {
            createTopLevelOrder(config, hasGroupsWithNoHeaders);
        }

        if (hasGroupsWithHeaders) {
            createGroupColumnOrder(config);
        }

        // Must run after the order steps, which read column ids through each group's own columns
        // list.
        moveColumnsToTop(config);

        removeGroups(config);
    }

    /**
     * Each group item loses its width property and hands cellNowrap, cellAlignment and cellFont
     * down to its columns.
     */
    private static void removeGroupProperties(final Element config) {
        List<Element> groups = (getChildren(config, "list-property", "name", "groups"));
        if (!groups.isEmpty()) {
            // The assert only checks when assertions are enabled; otherwise a second groups list
            // is ignored.
            assert (groups.size() == 1);
            final Element group = groups.get(0);
            final List<Element> groupItems = new ArrayList<Element>(getChildren(group, "list-item"));
            for (final Element groupItem : groupItems) {

                List<Element> width = getChildren(groupItem, "property", "name", "width");
                if (!width.isEmpty()) {
                    assert (width.size() == 1);
                    width.get(0).detach();
                }

                applyGroupsToColumns(groupItem, "cellNowrap");
                applyGroupsToColumns(groupItem, "cellAlignment");
                applyGroupsToColumns(groupItem, "cellFont");
            }
        }
    }

    /**
     * Copies the group's property to every column that lacks its own, then detaches it from the
     * group. Example: a group with cellFont F over columns A (no cellFont) and B (cellFont G)
     * leaves A with a clone of F, B with G, and the group without cellFont.
     */
    private static void applyGroupsToColumns(final Element groupItem, final String propertyName) {
        final List<Element> elements = getChildren(groupItem, "property", "name", propertyName);
        if (!elements.isEmpty()) {
            assert (elements.size() == 1);
            final Element element = elements.get(0);
            final List<Element> columns = getChildren(groupItem, "list-property", "name", "columns");
            if (!columns.isEmpty()) {
                assert (columns.size() == 1);
                final List<Element> columnsItems = new ArrayList<Element>(getChildren(columns.get(0), "list-item"));
                for (final Element columnItem : columnsItems) {
                    final List<Element> colCellNowrap = getChildren(columnItem, "property", "name", propertyName);
                    if (colCellNowrap.isEmpty()) {
                        // A clone is added because one element cannot have several parents.
                        columnItem.addContent((Element)element.clone());
                    }
                }
            }

            // The group's property is dropped even when the group has no columns list to receive
            // it.
            element.detach();
        }
    }

    /**
     * Keeps only group items that received a columnOrder, and removes the groups list itself once
     * it is empty.
     */
    private static void removeGroups(final Element config) {
        List<Element> groups = (getChildren(config, "list-property", "name", "groups"));

        if (!groups.isEmpty()) {
            assert (groups.size() == 1);

            List<Element> groupItems = new ArrayList<Element>(getChildren(groups.get(0), "list-item"));

            for (final Element groupItem : groupItems) {
                final List<Element> columnOrders = getChildren(groupItem, "list-property", "name", "columnOrder");
                if (columnOrders.isEmpty()) {
                    groupItem.detach();
                }
            }

            // Re-read after detaching so the emptiness check sees only the remaining items.
            groups = (getChildren(config, "list-property", "name", "groups"));
            groupItems = getChildren(groups.get(0), "list-item");

            if (groupItems.isEmpty()) {
                groups.get(0).detach();
            }
        }
    }

    /**
     * Group ids count groups (wcf_group_0, wcf_group_1, ...), while column ids count columns
     * across all groups in document order. Example: groups holding 2 and 3 columns give
     * wcf_column_0 and wcf_column_1, then wcf_column_2 to wcf_column_4. An id already present is
     * kept and not overwritten.
     */
    private static void assignIds(Element config) {
        List<Element> groups = getChildren(config, "list-property", "name", "groups");

        if (!groups.isEmpty()) {
            assert (groups.size() == 1);
            List<Element> groupItems = getChildren(groups.get(0), "list-item");

            int totalColumnIndex = 0;

            for (int groupIndex = 0; groupIndex < groupItems.size(); groupIndex++) {

                Element groupItem = groupItems.get(groupIndex);
                // add group id
                List<Element> tmpList = getChildren(groupItem, "property", "name", "id");

                if (tmpList.isEmpty()) {

                    Element property = new Element("property");
                    property.setAttribute("name", "id");

                    Element stringEl = new Element("string");
                    stringEl.setAttribute("value", "wcf_group_" + String.valueOf(groupIndex));

                    property.setContent(stringEl);

                    groupItem.addContent(property);
                }

                List<Element> columns = getChildren(groupItem, "list-property", "name", "columns");

                // add column ids
                for (Element column : columns) {

                    List<Element> columnItems = getChildren(column, "list-item");

                    for (Element columnItem : columnItems) {
                        tmpList = getChildren(columnItem, "property", "name", "id");

                        if (tmpList.isEmpty()) {

                            Element property = new Element("property");
                            property.setAttribute("name", "id");

                            Element stringEl = new Element("string");
                            stringEl.setAttribute("value", "wcf_column_" + String.valueOf(totalColumnIndex));

                            property.setContent(stringEl);

                            columnItem.addContent(property);
                        }

                        // The counter also advances for columns that already had an id, so in the
                        // example the third column is wcf_column_2 even if an earlier one had its
                        // own id.
                        totalColumnIndex++;
                    }
                }
            }
        }
    }

    /**
     * Each group with a header gets a columnOrder listing its columns' ids in order; headerless
     * groups get none and are dropped later by removeGroups.
     */
    private static void createGroupColumnOrder(Element config) {
        List<Element> groups = getChildren(config, "list-property", "name", "groups");

        if (!groups.isEmpty()) {
            assert (groups.size() == 1);
            List<Element> groupItems = getChildren(groups.get(0), "list-item");

            for (Element groupItem : groupItems) {

                List<Element> listItems = new ArrayList<Element>();
                List<Element> headers = getChildren(groupItem, "property", "name", "header");
                if (!headers.isEmpty()) {
                    List<Element> columns = getChildren(groupItem, "list-property", "name", "columns");

                    for (Element column : columns) {

                        List<Element> columnItems = getChildren(column, "list-item");

                        for (Element columnItem : columnItems) {
                            String id = getIdValue(columnItem);
                            listItems.add(createStringListItem(id));
                        }
                    }

                    Element listProperty = new Element("list-property");
                    listProperty.setAttribute("name", "columnOrder");

                    listProperty.setContent(listItems);

                    groupItem.addContent(listProperty);
                }
            }
        }
    }

    /**
     * Builds the config-level columnOrder. A headerless group contributes the ids of its columns
     * in place, and a group with a header contributes its own id, but only when headerless groups
     * also exist. Example: G0 without a header over two new columns, then G1 with a header, gives
     * [wcf_column_0, wcf_column_1, wcf_group_1].
     */
    private static void createTopLevelOrder(Element config, boolean hasGroupsWithNoHeaders) {
        List<Element> listItems = new ArrayList<Element>();
        List<Element> groups = getChildren(config, "list-property", "name", "groups");

        if (!groups.isEmpty()) {
            assert (groups.size() == 1);
            List<Element> groupItems = getChildren(groups.get(0), "list-item");

            for (Element groupItem : groupItems) {

                List<Element> header = getChildren(groupItem, "property", "name", "header");

                if (header.isEmpty()) {
                    List<Element> columns = getChildren(groupItem, "list-property", "name", "columns");

                    for (Element column : columns) {

                        List<Element> columnItems = getChildren(column, "list-item");

                        for (Element columnItem : columnItems) {

                            String id = getIdValue(columnItem);

                            listItems.add(createStringListItem(id));
                        }
                    }
                } else if (hasGroupsWithNoHeaders) {
                    String id = getIdValue(groupItem);
                    listItems.add(createStringListItem(id));
                }
            }

            // When every group has a header nothing is collected, so no empty list is added.
            if (!listItems.isEmpty()) {
                Element listProperty = new Element("list-property");
                listProperty.setAttribute("name", "columnOrder");

                listProperty.setContent(listItems);

                config.addContent(listProperty);
            }
        }
    }

    /**
     * Wraps an id as a list-item holding a string element with that value.
     */
    private static Element createStringListItem(String id) {

        Element listItemEl = new Element("list-item");

        Element stringEl = new Element("string");
        stringEl.setAttribute("value", id);

        listItemEl.setContent(stringEl);

        return listItemEl;
    }

    /**
     * Requires an id property with a string child, as assignIds supplies; without one, the get(0)
     * calls throw IndexOutOfBoundsException.
     */
    private static String getIdValue(Element columnItem) {
        List<Element> tmpList = getChildren(columnItem, "property", "name", "id");

        assert (tmpList.size() == 1);

        Element el = getChildren(tmpList.get(0), "string").get(0);

        return el.getAttributeValue("value");
    }

    /**
     * Gathers every column item from all groups, in group order, removes each group's emptied
     * columns list and appends one columns list to the config; the groups list itself stays.
     */
    private static void moveColumnsToTop(Element config) {
        List<Element> groups = getChildren(config, "list-property", "name", "groups");
        if (!groups.isEmpty()) {
            assert (groups.size() == 1);

            List<Element> columnsElements = new ArrayList<Element>();
            List<Element> groupItems = getChildren(groups.get(0), "list-item");

            for (Element groupItem : groupItems) {
                List<Element> columns = getChildren(groupItem, "list-property", "name", "columns");
                if (!columns.isEmpty()) {
                    assert (columns.size() == 1);

                    Element columnProperty = columns.get(0);
                    // Copied so that detaching items does not alter the list being walked.
                    List<Element> columnItems = new ArrayList<Element>(getChildren(columnProperty, "list-item"));
                    for (Element columnItem : columnItems) {
                        columnItem.detach();
                        columnsElements.add(columnItem);
                    }

                    columnProperty.detach();
                }
            }

            Element listProperty = new Element("list-property");
            listProperty.setAttribute("name", "columns");
            // The list is added even when no group had columns, giving an empty columns property.
            listProperty.addContent(columnsElements);

            config.addContent(listProperty);
        }
    }

    /**
     * True when at least one group item has a header property; false when there is no groups list.
     */
    private static boolean hasGroupsWithHeaders(Element config) {
        boolean hasGroupsWithHeaders = false;

        List<Element> groups = getChildren(config, "list-property", "name", "groups");

        if (!groups.isEmpty()) {
            assert (groups.size() == 1);
            List<Element> groupItems = getChildren(groups.get(0), "list-item");
            for (Element groupItem : groupItems) {
                List<Element> header = getChildren(groupItem, "property", "name", "header");
                if (!header.isEmpty()) {
                    hasGroupsWithHeaders = true;
                }
            }
        }

        return hasGroupsWithHeaders;
    }

    /**
     * The mirror check: true when at least one group item has no header.
     */
    private static boolean hasGroupsWithNoHeaders(Element config) {
        boolean hasGroupsWithNoHeaders = false;

        List<Element> groups = getChildren(config, "list-property", "name", "groups");
        if (!groups.isEmpty()) {
            assert (groups.size() == 1);
            List<Element> groupItems = getChildren(groups.get(0), "list-item");
            for (Element groupItem : groupItems) {
                List<Element> header = getChildren(groupItem, "property", "name", "header");
                if (header.isEmpty()) {
                    hasGroupsWithNoHeaders = true;
                }
            }
        }

        return hasGroupsWithNoHeaders;
    }

}
