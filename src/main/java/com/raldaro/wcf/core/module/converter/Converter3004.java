package com.raldaro.wcf.core.module.converter;

import java.util.List;

import org.jdom.Element;

/**
 * This converter adds the 'dataView' purpose tag to top-level views and composite views that have a priority
 * attribute and whose inputs indicate a primary input (see {@link #hasPrimaryInput(Element)}).
 */
public class Converter3004 extends BaseConverter {
    @Override
    public boolean convert(Element root, List<String> warnings) {
        boolean madeChanges = false;
        // Only direct children of root are examined. Views nested deeper are not.
        List<Element> views = getChildren(root, "view");
        for (Element view : views) {
            if (addDataViewPurpose(view)) {
                madeChanges = true;
            }
        }
        List<Element> compViews = getChildren(root, "composite-view");
        for (Element view : compViews) {
            if (addDataViewPurpose(view)) {
                madeChanges = true;
            }
        }
        return madeChanges;
    }

    private static boolean addDataViewPurpose(Element view) {
        // Views without a priority attribute never receive the purpose.
        if (view.getAttribute("priority") == null) {
            return false;
        }

        if (!hasPrimaryInput(view)) {
            return false;
        }

        //no conflict found, let's add the dataView purpose in
        insertDataViewPurpose(view);
        return true;
    }

    /**
     * Returns true if an input entry matches the view's primary-input-key. Otherwise, ignoring timeRange inputs,
     * returns false if there is no input or more than one required input, and true in all other cases. Entries
     * without a usage attribute count as required.
     */
    private static boolean hasPrimaryInput(Element view) {
        List<Element> inputsElem = getChildren(view, "inputs");
        if (inputsElem.isEmpty()) {
            return false;
        }

        // primary-input-key may be absent. equalsIgnoreCase(null) is false, so then only the usage
        // rules decide.
        String primaryInputKey = view.getAttributeValue("primary-input-key");
        assert inputsElem.size() == 1 : "should only be one 'inputs' tag";
        String usage0 = null;
        List<Element> inputEntries = getChildren(inputsElem.get(0), "entry");
        for (Element entry : inputEntries) {
            String key1 = entry.getAttributeValue("key");
            assert key1 != null : "Required 'key' attribute missing";
            if (key1.equalsIgnoreCase(primaryInputKey)) {
                return true;
            }

            String usage1 = entry.getAttributeValue("usage");
            if (usage1 == null) {
                usage1 = "required";
            }

            // This check comes after the primary-key match, so a timeRange key equal to
            // primary-input-key still returns true.
            if ("timeRange".equalsIgnoreCase(key1)) {
                //timeRange inputs are not considered
                continue;
            }

            // usage0 keeps the strongest usage seen so far, ranked required, then optional, then
            // internal.
            if (usage0 == null || ("required".equals(usage1) && !"required".equals(usage0)) || ("optional".equals(usage1) && "internal".equals(usage0))) {
                usage0 = usage1;
                continue;
            }

            // A second required entry rejects the view. For example, entries "a" and "b" without
            // usage are both required, giving false. One required plus one optional entry gives
            // true.
            if ("required".equals(usage1)) {
                //we found a 2nd 'required' usage
                return false;
            }
        }

        // True once any non-timeRange entry was seen. Inputs holding only timeRange entries give
        // false.
        return usage0 != null;
    }

    /**
     * This method adds the dataView purpose
     */
    private static void insertDataViewPurpose(Element view) {
        //find the last of the elements the purpose has to follow
        int purposesIndex = -1; //-1 means add in the front of the view
        // The index counts all content nodes, text included. For example, with content [uuid,
        // text, comments, inputs] the last match is 2, so the purpose goes in at 3.
        List<?> content = view.getContent();
        for (int i = 0; i < content.size(); i++) {
            Object o = content.get(i);
            if (o instanceof Element) {
                Element element = (Element) (o);
                String tag = element.getName();
                if ("uuid".equals(tag)
                        || "originating-data".equals(tag)
                        || "comments".equals(tag)
                        || "context-help".equals(tag)) {
                    purposesIndex = i;
                }
            }
        }

        Element dataViewPurpose = new Element("purpose");
        dataViewPurpose.setAttribute("name", "dataView");
        view.addContent(purposesIndex + 1, dataViewPurpose);
    }

}
