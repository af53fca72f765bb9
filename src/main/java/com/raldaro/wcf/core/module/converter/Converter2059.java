package com.raldaro.wcf.core.module.converter;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * In row and tree tables, a column's sortValue property becomes its value property, and the old
 * value becomes renderValue.
 */
public class Converter2059 extends BaseConverter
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

                // retrieve the list of column from this tree stored in a value
                // named columns
                List<Element> list = BaseConverter.getDescendantsList(treeConfig, "list-property", "name", "columns");
                if (list.isEmpty())
                    continue;
                // Asserts are checked only when assertions are enabled. Without them, only the
                // first match is used.
                assert list.size() == 1;

                // retrieve each column configuration entry
                List<Element> listItems = BaseConverter.getDescendantsList(list.get(0), "list-item");
                for (Element listItem : listItems) {
                    // retrieve the value element of the column configuration
                    // named sortValue
                    List<Element> sortValues = BaseConverter.getDescendantsList(listItem, "property", "name", "sortValue");
                    if (sortValues.isEmpty())
                        continue;
                    assert sortValues.size() == 1;

                    // retrieve the element managing the cell value
                    List<Element> values = BaseConverter.getDescendantsList(listItem, "property", "name", "value");
                    // A column that has sortValue must also have value. Otherwise get(0) throws
                    // when assertions are disabled.
                    assert values.size() == 1;

                    // rename to a name that prevents conflict
                    values.get(0).setAttribute("name", "renderValue");

                    // rename sortValue into value
                    sortValues.get(0).setAttribute("name", "value");
                    // After conversion no sortValue remains, so a second run finds nothing and
                    // returns false.
                    result = true;
                }
            }
        }

        return result;
    }
}
