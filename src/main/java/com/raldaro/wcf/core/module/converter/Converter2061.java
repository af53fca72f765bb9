package com.raldaro.wcf.core.module.converter;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Gathers the table selection settings into a selectionConfiguration property that is appended to
 * the tree-config.
 */
public class Converter2061 extends BaseConverter
{
    @Override
    public boolean convert(Element rootElement, List<String> logs)
    {
        final List<Iterable<Element>> tableViewIterable = new ArrayList<Iterable<Element>>();
        tableViewIterable.add(BaseConverter.getDescendants(rootElement, "view", "component", "wcf.table.row-table"));
        tableViewIterable.add(BaseConverter.getDescendants(rootElement, "view", "component", "wcf.table.tree-table"));

        boolean result = false;

        for (Iterable<Element> tableIterable : tableViewIterable) {
            for (Element view : tableIterable) {
                // retrieve the object containing the tree configuration
                Element treeConfig = view.getChild("tree-config");

                // retrieve the property indicating if the multiselection is
                // allowed
                List<Element> list = BaseConverter.getDescendantsList(treeConfig, "property", "name", "multipleSelection");

                // the selection configuration
                Element selecConfigProperty = null;

                // Whatever is found, this branch always sets result, so every row or tree table
                // counts as changed.
                if (!list.isEmpty()) {
                    assert (list.size() == 1);
                    Element propMultipleSelection = list.get(0);
                    // allowEmptyMultiSelection is searched only beneath multipleSelection.
                    List<Element> list2 = BaseConverter.getDescendantsList(propMultipleSelection, "property", "name",
                            "allowEmptyMultiSelection");
                    // this property did not exist before, create
                    // the selectionConfiguration
                    if (list2.isEmpty()) {
                        selecConfigProperty = createPropertySelectionConfig(treeConfig);
                        // keep the default behavior of the original table
                        selecConfigProperty.addContent(createPropertyAllowEmptySelectionAction(true));
                        result = true;
                    } else {
                        // drop the legacy property
                        list2.get(0).detach();
                        result = true;
                    }
                } else {
                    selecConfigProperty = createPropertySelectionConfig(treeConfig);
                    // keep the default behavior of the original table
                    selecConfigProperty.addContent(createPropertyAllowEmptySelectionAction(true));
                    result = true;
                }

                // move the allowReselection into the selectionConfiguration
                // created previously
                list = BaseConverter.getDescendantsList(treeConfig, "property", "name", "allowReselection");
                if (!list.isEmpty()) {
                    assert (list.size() == 1);
                    // The configuration is created lazily, so a table whose legacy flag was
                    // dropped gets one only if it has a property to move.
                    if (selecConfigProperty == null) {
                        selecConfigProperty = createPropertySelectionConfig(treeConfig);
                    }
                    // detach the element
                    Element elem = list.get(0);
                    // JDOM refuses to add an element that still has a parent, so it must be
                    // detached before it is re-parented.
                    elem.detach();
                    // and attach it to the other element
                    selecConfigProperty.addContent(elem);
                    result = true;
                }

                // move the allowUnselection into the selectionConfiguration
                // created previously
                list = BaseConverter.getDescendantsList(treeConfig, "property", "name", "allowUnselection");
                if (!list.isEmpty()) {
                    assert (list.size() == 1);
                    if (selecConfigProperty == null) {
                        selecConfigProperty = createPropertySelectionConfig(treeConfig);
                    }
                    // detach the element
                    Element elem = list.get(0);
                    elem.detach();
                    // and attach it to the other element
                    selecConfigProperty.addContent(elem);
                    result = true;
                }

                // move the autoSelectPolicy into the selectionConfiguration
                // created previously
                list = BaseConverter.getDescendantsList(treeConfig, "property", "name", "autoSelectPolicy");
                if (!list.isEmpty()) {
                    assert (list.size() == 1);
                    if (selecConfigProperty == null) {
                        selecConfigProperty = createPropertySelectionConfig(treeConfig);
                    }
                    // detach the element
                    Element elem = list.get(0);
                    elem.detach();
                    // and attach it to the other element
                    selecConfigProperty.addContent(elem);
                    result = true;
                }
            }
        }
        return result;
    }
    /**
     * Appends the new property at the end of treeConfig and returns it so callers can fill it.
     */
    private static Element createPropertySelectionConfig(Element treeConfig)
    {
        Element propertyEl = new Element("property");
        propertyEl.setAttribute("name", "selectionConfiguration");
        treeConfig.addContent(propertyEl);
        return propertyEl;
    }

    private static Element createPropertyAllowEmptySelectionAction(boolean value)
    {
        Element propertyEl = new Element("property");
        propertyEl.setAttribute("name", "allowEmptySelectionAction");

        Element bool = new Element("boolean");
        bool.setAttribute("value", String.valueOf(value));

        propertyEl.addContent(bool);

        return propertyEl;
    }
}
