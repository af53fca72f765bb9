/*
 * Migrates the document in two parts. First, every rich-text, rich-text-rv and string-rv
 * descendant goes through SettingsConverter2003.addXmlSpaceAttribute. Second, each topology
 * composite-view is renamed to "view", and the data of each of its window children is copied into
 * a WindowView. The windows are grouped by their "datasource-type*data-type" key, and each group
 * becomes a "zoomsViews" list-property under the matching list-item of the dataTypeChildren
 * list-property. A new list-item is appended for any key that has no list-item yet, and the
 * windows are then removed. The return value is true as soon as any targeted element is found.
 */
package com.raldaro.wcf.core.module.converter;

import com.raldaro.wcf.core.settings.converter.SettingsConverter2003;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class Converter2057 extends BaseConverter
{

    @Override
    public boolean convert(Element rootElement, List<String> logs)
    {
        // Set to true whenever a targeted element is visited, even when nothing further changes,
        // so callers learn that this step applied.
        boolean result = false;

        List<Element> richText = BaseConverter.getDescendantsList(rootElement, "rich-text");
        for (Element element : richText) {
            SettingsConverter2003.addXmlSpaceAttribute(element);
            result = true;
        }

        List<Element> richtextRv = BaseConverter.getDescendantsList(rootElement, "rich-text-rv");
        for (Element element : richtextRv) {
            SettingsConverter2003.addXmlSpaceAttribute(element);
            result = true;
        }

        List<Element> stringRv = BaseConverter.getDescendantsList(rootElement, "string-rv");
        for (Element element : stringRv) {
            SettingsConverter2003.addXmlSpaceAttribute(element);
            result = true;
        }

        // Selects the composite-view elements whose component attribute is wcf.topology, matched
        // the same way the other converters select by attribute name and value.
        List<Element> views = BaseConverter.getDescendantsList(rootElement, "composite-view", "component",
                "wcf.topology");
        for (Element view : views) {
            // Set before the window check, because renaming the view on the next line already
            // changes the document even when it has no windows.
            result = true;

            view.setName("view");

            List<Element> windowElements = BaseConverter.getChildren(view, "window");
            // A view without windows is only renamed; its tree-config is left untouched.
            if (windowElements.isEmpty()) {
                continue;
            }

            Collection<WindowView> windowViews = new ArrayList<WindowView>();
            for (Element windowElement : windowElements) {
                // Each window needs a view attribute, a tree-config child and a size child. Values
                // not found among the tree-config properties stay null and are given defaults by
                // the WindowView constructor.
                String viewId = windowElement.getAttribute("view").getValue();
                String mainType = null;
                String subType = null;
                String isList = null;
                String zoom = null;

                Element winConf = windowElement.getChild("tree-config");
                // Only the type, isList and zoomLevel properties are read and other names are
                // ignored; if a name repeats, the last value wins.
                List<Element> properties = BaseConverter.getChildren(winConf, "property");
                for (Element winProperty : properties) {
                    String name = winProperty.getAttribute("name").getValue();
                    if ("type".equals(name)) {
                        Element e = winProperty.getChild("data-object-type");
                        mainType = e.getAttribute("datasource-type").getValue();
                        subType = e.getAttribute("data-type").getValue();
                    } else if ("isList".equals(name)) {
                        Element e = winProperty.getChild("boolean");
                        isList = e.getAttribute("value").getValue();
                    } else if ("zoomLevel".equals(name)) {
                        Element e = winProperty.getChild("enum");
                        zoom = e.getAttribute("value").getValue();
                    }
                }

                // A width or height of "0" is turned into null by WindowView, so such a window
                // gets no width or height property later.
                Element size = windowElement.getChild("size");
                String width = size.getAttributeValue("width");
                String height = size.getAttributeValue("height");

                windowViews.add(new WindowView(mainType, subType, viewId, isList, zoom, width, height));
            }

            // Kept because a missing dataTypeChildren list is created under this tree-config
            // further down.
            Element treeConfig = view.getChild("tree-config");

            List<Element> listProperties = BaseConverter.getChildren(treeConfig, "list-property");

            Element explicitChildren = null;
            // Collects the type keys that already have a list-item, so that addExtraTypes only
            // creates items for the remaining window types.
            Set<String> usedTypes = new HashSet<String>();

            for (Element dataTypeElement : listProperties) {
                String name = dataTypeElement.getAttribute("name").getValue();
                if ("dataTypeChildren".equals(name)) {
                    explicitChildren = dataTypeElement;

                    List<Element> types = BaseConverter.getChildren(dataTypeElement, "list-item");
                    // The new zoomsViews elements are collected here and appended only after the
                    // walk, so the property lists being iterated do not change while they are
                    // walked. There is one entry per list-item, and a second type property on the
                    // same item replaces the first entry.
                    Map<Element, Element> addElementMap = new HashMap<Element, Element>();
                    for (Element typeView : types) {
                        List<Element> typeViewProperties = BaseConverter.getChildren(typeView, "property");
                        for (Element typeViewProperty : typeViewProperties) {
                            String pname = typeViewProperty.getAttribute("name").getValue();
                            if ("type".equals(pname)) {
                                Element e = typeViewProperty.getChild("data-object-type");
                                String mainType = e.getAttribute("datasource-type").getValue();
                                String subType = e.getAttribute("data-type").getValue();
                                // The key joins both attributes with "*": datasource-type "a" and
                                // data-type "b" give "a*b", the same form WindowView.getType
                                // returns.
                                addViewProperty(typeView, mainType + "*" + subType, windowViews, addElementMap);
                                usedTypes.add(mainType + "*" + subType);
                            }
                        }
                    }

                    for (Map.Entry<Element, Element> each : addElementMap.entrySet()) {
                        each.getKey().addContent(each.getValue());
                    }
                }
            }

            // Without an existing dataTypeChildren list, one is created so that the window types
            // still get entries; this needs the view to have a tree-config.
            if (explicitChildren == null) {
                explicitChildren = new Element("list-property");
                explicitChildren.setAttribute("name", "dataTypeChildren");
                treeConfig.addContent(explicitChildren);
            }
            addExtraTypes(explicitChildren, windowViews, usedTypes);

            // The windows are detached only now, after their data has been copied into WindowView
            // objects and written out as zoomsViews entries.
            while (!windowElements.isEmpty()) {
                view.removeContent(windowElements.remove(0));
            }
        }

        return result;
    }

    /**
     * Appends one list-item for each distinct window type key not in usedTypes, holding a type
     * property and a zoomsViews list of every window with that key. Example: windows keyed a*x,
     * a*x, b*y with usedTypes {a*x} add one item for b*y with one zoom entry. New items come in
     * HashSet order, which is unspecified.
     */
    private static void addExtraTypes(Element explicitChildrenElement, Collection<WindowView> windowViews,
            Set<String> usedTypes)
    {
        Set<String> types = new HashSet<String>();
        for (WindowView window : windowViews) {
            String type = window.getType();
            if (!usedTypes.contains(type)) {
                types.add(type);
            }
        }

        if (types.isEmpty()) {
            return;
        }

        for (String type : types) {
            List<WindowView> windows = new ArrayList<WindowView>();
            for (WindowView window : windowViews) {
                if (type.equals(window.getType())) {
                    windows.add(window);
                }
            }

            Element typePropertiesElement = new Element("list-item");

            Element typeElement = new Element("property");
            typeElement.setAttribute("name", "type");

            Element dataElement = new Element("data-object-type");
            // The group is never empty because its key was taken from one of these windows, so the
            // first window supplies both type attributes.
            dataElement.setAttribute("datasource-type", windows.get(0).mainType);
            dataElement.setAttribute("data-type", windows.get(0).subType);
            typeElement.addContent(dataElement);
            typePropertiesElement.addContent(typeElement);

            Element typeViewsElement = new Element("list-property");
            typeViewsElement.setAttribute("name", "zoomsViews");

            addZoomsViews(typeViewsElement, windows);

            typePropertiesElement.addContent(typeViewsElement);

            explicitChildrenElement.addContent(typePropertiesElement);
        }
    }

    /**
     * Builds a zoomsViews list from the windows whose key equals the given type and records it in
     * maps against the list-item. When no window matches, nothing is recorded and the list-item
     * stays unchanged.
     */
    private static void addViewProperty(Element typeElement, String type, Collection<WindowView> windowViews,
            Map<Element, Element> maps)
    {
        Element typeViewsElement = new Element("list-property");
        typeViewsElement.setAttribute("name", "zoomsViews");

        Collection<WindowView> windows = new ArrayList<WindowView>();
        for (WindowView window : windowViews) {
            if (type.equals(window.getType())) {
                windows.add(window);
            }
        }
        if (windows.isEmpty()) {
            return;
        }

        addZoomsViews(typeViewsElement, windows);
        maps.put(typeElement, typeViewsElement);
    }

    /**
     * Adds one list-item per window, in collection order, each with zoomLevel, viewRef and isList
     * properties. Width and height properties are added only when those values are set.
     */
    private static void addZoomsViews(Element typeViewsElement, Collection<WindowView> windows)
    {
        for (WindowView zoomView : windows) {
            Element zoomElement = new Element("list-item");

            Element levelElement = new Element("property");
            levelElement.setAttribute("name", "zoomLevel");

            Element enumElement = new Element("enum");
            enumElement.setAttribute("value", zoomView.zoom);
            levelElement.addContent(enumElement);

            zoomElement.addContent(levelElement);

            Element viewElement = new Element("property");
            viewElement.setAttribute("name", "viewRef");

            Element viewIdElement = new Element("view-ref");
            viewIdElement.setAttribute("value", zoomView.viewId);

            viewElement.addContent(viewIdElement);

            zoomElement.addContent(viewElement);

            Element isElement = new Element("property");
            isElement.setAttribute("name", "isList");
            Element valueElement = new Element("boolean");
            valueElement.setAttribute("value", zoomView.isList);
            isElement.addContent(valueElement);

            zoomElement.addContent(isElement);

            // Null when the size attribute was absent or "0".
            if (zoomView.width != null) {
                Element widthElement = new Element("property");
                widthElement.setAttribute("name", "width");

                Element lengthElement = new Element("integer");
                lengthElement.setAttribute("value", zoomView.width);
                widthElement.addContent(lengthElement);
                zoomElement.addContent(widthElement);
            }

            if (zoomView.height != null) {
                Element heightElement = new Element("property");
                heightElement.setAttribute("name", "height");

                Element hlengthElement = new Element("integer");
                hlengthElement.setAttribute("value", zoomView.height);
                heightElement.addContent(hlengthElement);
                zoomElement.addContent(heightElement);
            }

            typeViewsElement.addContent(zoomElement);
        }
    }

    /**
     * Holds what one window contributes, with defaults applied; getType gives the key used to
     * group windows and match list-items.
     */
    private static class WindowView
    {
        String mainType;
        String subType;
        String viewId;
        String isList;
        String zoom;
        String width;
        String height;

        WindowView(String mainType, String subType, String viewId, String isList, String zoom, String width, String height)
        {
            this.mainType = mainType;
            this.subType = subType;
            this.viewId = viewId;
            // A window with no isList or zoomLevel property becomes a non-list view at the
            // "normal" zoom level.
            this.isList = isList != null ? isList : "false";
            this.zoom = zoom != null ? zoom : "normal";
            this.width = "0".equals(width) ? null : width;
            this.height = "0".equals(height) ? null : height;
        }

        /**
         * Java string concatenation turns null parts into "null", so a window without a type
         * property gets the key "null*null".
         */
        String getType()
        {
            return mainType + "*" + subType;
        }
    }
}
