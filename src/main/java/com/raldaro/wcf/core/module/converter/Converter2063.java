/*
 * For each report composite-view, removes the generated-context children whose output-key is
 * currentTime, pageNumber or reportTitle. It then removes the entries of the view's inputs whose
 * key equals the custom-key of a removed context, and returns true if anything was removed.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class Converter2063 extends BaseConverter
{
    @Override
    public boolean convert(Element rootElement, List<String> logs)
    {
        boolean result = false;

        List<Element> views = BaseConverter.getDescendantsList(rootElement, "composite-view", "component", "wcf.report");
        for (Element view : views) {
            // Matches are collected first and removed afterwards, so the child list is not changed
            // while it is being iterated.
            List<Element> forDeletion = new ArrayList<Element>();
            List<Element> generatedContexts = BaseConverter.getChildren(view, "generated-context");

            for (Element gc : generatedContexts) {
                String key = gc.getAttribute("output-key").getValue();
                if ("currentTime".equals(key)) {
                    forDeletion.add(gc);
                } else if ("pageNumber".equals(key)) {
                    forDeletion.add(gc);
                } else if ("reportTitle".equals(key)) {
                    forDeletion.add(gc);
                }
            }

            // Collects custom-key values: a removed context with custom-key "t" causes an inputs
            // entry with key "t" to be removed too.
            List<String> entryNames = new ArrayList<String>();
            for (Element gc : forDeletion) {
                String mapped = gc.getAttribute("custom-key").getValue();
                entryNames.add(mapped);
                view.removeContent(gc);
                result = true;
            }

            // The list is cleared so it can be reused for the inputs entries to delete.
            forDeletion.clear();

            Element inputs = view.getChild("inputs");
            // The inputs element is optional; without it, only the contexts are removed.
            if (inputs != null) {
                List<Element> entries = BaseConverter.getChildren(inputs, "entry");
                for (Element entry : entries) {
                    String key = entry.getAttribute("key").getValue();
                    if (entryNames.contains(key)) {
                        forDeletion.add(entry);
                    }
                }

                for (Element entry : forDeletion) {
                    inputs.removeContent(entry);
                    result = true;
                }
            }

        }

        return result;
    }
}
