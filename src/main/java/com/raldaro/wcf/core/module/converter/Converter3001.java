/*
 * Runs two independent clean-ups: it drops value-type="null:null" from renderers, and it pins
 * lineThickness on time-plot and high-low views and on wcf.time-plot renderers. Views pass their
 * tree-config to keepOldAutoLineThickness, while renderers pass a timePlot property inside
 * tree-config, created when absent. keepOldAutoLineThickness adds a small lineThickness where none
 * exists and rewrites automatic to small.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.List;

import org.jdom.Element;

/**
 * Performing conversion to support change to auto line thickness for plot components.
 */
public class Converter3001
        extends BaseConverter {
    private static final String TREE_CONFIG = "tree-config";
    private static final String TIME_PLOT_CONFIG = "timePlot";
    private static final String PROPERTY = "property";
    private static final String NAME = "name";
    private static final String VALUE = "value";
    private static final String ENUM = "enum";
    private static final String LINE_THICKNESS = "lineThickness";
    private static final String LINE_THICKNESS_AUTO = "automatic";
    private static final String LINE_THICKNESS_SMALL = "small";

    @Override
    public boolean convert(Element root, List<String> warnings) {
        boolean changed = false;

        // Convert <renderer value-type="null:null"> to <renderer>
        for (Element renderer : getChildren(root, "renderer", "value-type", "null:null")) {
            // Only the attribute is removed; the renderer and its content stay.
            renderer.removeAttribute("value-type");
            changed = true;
        }

        // migrate auto mode lineThickness behavior into plots and charts that expect it
        for (Element view : getDescendants(root, "view", "component", "wcf.chart.time-plot")) {
            changed |= keepOldAutoLineThicknessForView(view);
        }

        for (Element view : getDescendants(root, "view", "component", "wcf.chart.high-low")) {
            changed |= keepOldAutoLineThicknessForView(view);
        }

        // also update renderers with the time-plot handler
        for (Element tpRenderer : getDescendants(root, "renderer", "handler", "wcf.time-plot")) {
            changed |= keepOldAutoLineThicknessForTPRenderer(tpRenderer);
        }

        return changed;
    }

    /**
     * Views without a tree-config are skipped and report no change.
     */
    private static boolean keepOldAutoLineThicknessForView(Element elem) {
        Element config = elem.getChild(TREE_CONFIG);
        if (config == null) {
            return false;
        }
        return keepOldAutoLineThickness(config);
    }

    /**
     * Renderers differ from views only in where the lineThickness lives: under a timePlot property
     * rather than directly in tree-config.
     */
    private static boolean keepOldAutoLineThicknessForTPRenderer(Element elem) {
        Element config = elem.getChild(TREE_CONFIG);
        if (config == null) {
            return false;
        }
        // Renderers keep their line thickness under a "timePlot" property; create it when missing.
        List<Element> tpConfigs = getChildren(config, PROPERTY, NAME, TIME_PLOT_CONFIG);
        Element tpConfig;
        if (tpConfigs.isEmpty()) {
            tpConfig = new Element(PROPERTY);
            tpConfig.setAttribute(NAME, TIME_PLOT_CONFIG);
            config.addContent(tpConfig);
        } else {
            tpConfig = tpConfigs.get(0);
        }
        // A newly created timePlot has no lineThickness, so the call below adds one and reports a
        // change.
        return keepOldAutoLineThickness(tpConfig);
    }

    private static boolean keepOldAutoLineThickness(Element parentElem) {
        boolean changed = false;
        // Only the first lineThickness property is examined.
        List<Element> lineThicknesses = getChildren(parentElem, PROPERTY, NAME, LINE_THICKNESS);
        if (lineThicknesses.isEmpty()) {
            // no property defined, use fixed small line thickness
            addProperty(parentElem, LINE_THICKNESS, ENUM, LINE_THICKNESS_SMALL);
            changed = true;
        } else {
            Element lineThicknessProperty = lineThicknesses.get(0);
            Element lineThicknessValue = lineThicknessProperty.getChild(ENUM);
            // A lineThickness whose value is not an enum element is left alone and does not count
            // as a change.
            if (lineThicknessValue != null) {
                // Only automatic is rewritten. Any other enum value, such as large, stays as it
                // is, yet still makes the method report a change.
                if (LINE_THICKNESS_AUTO.equals(lineThicknessValue.getAttributeValue(VALUE))) {
                    lineThicknessValue.setAttribute(VALUE, LINE_THICKNESS_SMALL);
                }
                changed = true;
            }
        }
        return changed;
    }
}
