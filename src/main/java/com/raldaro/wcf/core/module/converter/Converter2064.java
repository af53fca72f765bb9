/*
 * Converts the document in two steps. For each topology view with a dataTypeChildren
 * list-property, each list-item is split by the isList flag of its zoomsViews entries into up to
 * two new list-items, a non-list one and one carrying isList true. Each new item copies the type
 * and explicitChildren properties and holds its entries under "zoomViews", and the new items are
 * appended to dataTypeChildren. Next, date-value children are removed from filter-path elements in
 * the tree-config of filter views. The return value is true if a topology view had
 * dataTypeChildren or a date-value was removed.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class Converter2064 extends BaseConverter
{
    @Override
    public boolean convert(Element rootElement, List<String> logs)
    {
        boolean result = false;

        List<Element> treeViews = BaseConverter.getDescendantsList(rootElement, "view", "component", "wcf.topology");
        for (Element treeView : treeViews) {
            List<Element> dataTypeChildrenRoot = BaseConverter.getDescendantsList(treeView, "list-property", "name",
                    "dataTypeChildren");
            if (dataTypeChildrenRoot.isEmpty()) {
                continue;
            }

            // Set as soon as the list exists, even if it has no list-items.
            result = true;

            // Only the first dataTypeChildren list of the view is converted.
            Element dataTypeChildren = dataTypeChildrenRoot.get(0);

            // all legacy types will be duplicated
            List<Element> existedDataTypes = BaseConverter.getChildren(dataTypeChildren, "list-item");
            List<Element> convertedDataTypes = new ArrayList<Element>();

            // Items are taken from the front, so the converted items keep the original order.
            while (!existedDataTypes.isEmpty()) {
                Element dataTypeRoot = existedDataTypes.remove(0);

                Element notListDataType = new Element("list-item");
                Element isListDataType = new Element("list-item");

                // set types
                List<Element> types = BaseConverter.getChildren(dataTypeRoot, "property", "name", "type");
                // Each list-item must have a type property. Copies are cloned because a JDOM
                // element can have only one parent, and each new item needs its own copy.
                Element type = types.get(0);
                notListDataType.addContent((Element) type.clone());
                isListDataType.addContent((Element) type.clone());

                // set explicitChildren
                List<Element> explicitChildren = BaseConverter.getChildren(dataTypeRoot, "property", "name",
                        "explicitChildren");
                if (!explicitChildren.isEmpty()) {
                    Element children = explicitChildren.get(0);
                    notListDataType.addContent((Element) children.clone());
                    isListDataType.addContent((Element) children.clone());
                }

                // set isList
                Element isListProperty = new Element("property");
                isListProperty.setAttribute("name", "isList");
                Element booleanProperty = new Element("boolean");
                booleanProperty.setAttribute("value", "true");
                isListProperty.addContent(booleanProperty);
                isListDataType.addContent(isListProperty);

                // set individual types around zoomViews and isList
                Element notListViews = new Element("list-property");
                Element isListViews = new Element("list-property");
                notListViews.setAttribute("name", "zoomViews");
                isListViews.setAttribute("name", "zoomViews");
                notListDataType.addContent(notListViews);
                isListDataType.addContent(isListViews);

                List<Element> dataTypeViewsRoot = BaseConverter.getChildren(dataTypeRoot, "list-property", "name", "zoomsViews");
                // The list-item must contain a zoomsViews list-property, and only its first one is
                // read.
                List<Element> dataTypeViews = BaseConverter.getChildren(dataTypeViewsRoot.get(0), "list-item");
                boolean notListViewsEmpty = true;
                boolean isListViewsEmpty = true;
                for (Element view : dataTypeViews) {
                    List<Element> isList = BaseConverter.getChildren(view, "property", "name", "isList");
                    boolean addToIsList = false;
                    // An entry without an isList property counts as non-list.
                    if (isList.isEmpty()) {
                        addToIsList = false;
                    } else {
                        List<Element> boolList = BaseConverter.getChildren(isList.get(0), "boolean");
                        assert !boolList.isEmpty() : "isList property set but missing boolean value";
                        Element bool = boolList.get(0);
                        addToIsList = "true".equals(bool.getAttributeValue("value"));
                        // The isList property is removed before the entry is cloned, because the
                        // container chosen below now records the flag. Example: entries flagged
                        // true, false and none put one entry in the list item and two in the
                        // non-list item.
                        view.removeContent(isList.get(0));
                    }
                    if (addToIsList) {
                        isListViews.addContent((Element) view.clone());
                        isListViewsEmpty = false;
                    } else {
                        notListViews.addContent((Element) view.clone());
                        notListViewsEmpty = false;
                    }
                }

                // A variant is kept only if it received entries: a source item whose entries are
                // all lists yields one new item, and one without entries yields none.
                if (!notListViewsEmpty) {
                    convertedDataTypes.add(notListDataType);
                }
                if (!isListViewsEmpty) {
                    convertedDataTypes.add(isListDataType);
                }
            }

            // append converted elements
            for (Element element : convertedDataTypes) {
                dataTypeChildren.addContent((Element) element.clone());
            }
        }

        // Second step, for filter views.
        List<Element> views = BaseConverter.getDescendantsList(rootElement, "view", "component", "wcf.filter");
        for (Element view : views) {
            // retrieve the object containing the tree configuration
            Element treeConfig = view.getChild("tree-config");
            List<Element> filterPaths = BaseConverter.getDescendantsList(treeConfig, "filter-path");
            for (Element filterPath : filterPaths) {
                // JDOM removeChild removes only the first date-value child and returns true if one
                // was found.
                if (filterPath.removeChild("date-value")) {
                    result = true;
                }
            }
        }

        return result;
    }
}
