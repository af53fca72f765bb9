/*
 * Applies three upgrades to view and renderer configuration. First, each view's nested
 * width/height sizing property is replaced by a sizing property holding one component-sizing
 * element with behaviour attributes. Next, time-plot and time-bar chart configurations lose
 * honorBounds, whose value decides how their metric bindings are rewritten. Finally, the
 * tree-configs of wcf.sql handler renderers get a databaseType of mysql when it is absent, and an
 * existing sqlserver value becomes tsql.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;

public class Converter3015 extends BaseConverter {
    /**
     * Used for warnings about malformed databaseType properties; these go to the log, not to the
     * warnings list.
     */
    private static final Log LOG = LogFactory.getLog(Converter3015.class);

    @Override
    public boolean convert(Element root, List<String> warnings) {
        boolean changed = false;

        for (Element view : getDescendants(root, "view")) {
            for (Element config : getChildren(view, "tree-config")) {
                List<Element> sizingNodes = getChildren(config, "property", "name", "sizing");
                if (!sizingNodes.isEmpty()) {
                    // Only the first sizing property is converted. The assert states that exactly
                    // one is expected and is checked only when assertions are enabled.
                    assert(sizingNodes.size() == 1);

                    Element newSizingProperty = new Element("property");
                    newSizingProperty.setAttribute("name", "sizing");
                    Element componentSizing = new Element("component-sizing");
                    newSizingProperty.addContent(componentSizing);

                    // Defaults used when a dimension exists but has no preferredBehaviour.
                    String widthBehaviour = "stretchable";
                    String heightBehaviour = "stretchable";

                    Element size = sizingNodes.get(0);

                    // A width whose preferredBehaviour holds value "fixed" gives
                    // widthSizeBehaviour="fixed". A width without preferredBehaviour gives
                    // "stretchable", and no width at all writes no attribute.
                    List<Element> w = getChildren(size, "property", "name", "width");
                    if (!w.isEmpty()) {
                        assert(w.size() == 1);

                        List<Element> pb = getChildren(w.get(0), "property", "name", "preferredBehaviour");
                        if (!pb.isEmpty()) {
                            assert(pb.size() == 1);
                            // Takes the first child element of preferredBehaviour, whatever its
                            // name, and reads its value attribute.
                            Element behaviour = (Element) pb.get(0).getChildren().get(0);

                            widthBehaviour = behaviour.getAttributeValue("value");
                        }

                        componentSizing.setAttribute("widthSizeBehaviour", widthBehaviour);
                    }

                    // Height follows the same rules as width, independently, so one attribute can
                    // be written without the other.
                    List<Element> h = getChildren(size, "property", "name", "height");
                    if (!h.isEmpty()) {
                        assert(h.size() == 1);

                        List<Element> pb = getChildren(h.get(0), "property", "name", "preferredBehaviour");
                        if (!pb.isEmpty()) {
                            assert(pb.size() == 1);
                            Element behaviour = (Element) pb.get(0).getChildren().get(0);

                            heightBehaviour = behaviour.getAttributeValue("value");
                        }

                        componentSizing.setAttribute("heightSizeBehaviour", heightBehaviour);
                    }

                    // The new property is appended at the end of config rather than taking the old
                    // one's position.
                    config.removeContent(size);
                    config.addContent(newSizingProperty);
                    changed = true;
                }
            }
        }

        // Configurations from both views and overrides are processed. The |= keeps any change
        // recorded earlier.
        for (Element config : getConfigurationFromViewsAndOverrides(root, "wcf.chart.time-plot")) {
            changed |= changeBoundsProperties(config);
        }

        for (Element config : getConfigurationFromViewsAndOverrides(root, "wcf.chart.time-bar")) {
            changed |= changeBoundsProperties(config);
        }

        // Selects renderer elements by handler "wcf.sql" and adds or updates the databaseType in
        // each of their tree-configs.
        for (Element view : getDescendants(root, "renderer", "handler", "wcf.sql")) {
            for (Element config : getChildren(view, "tree-config")) {
                List<Element> databaseTypes = getChildren(config, "property", "name", "databaseType");
                // With no databaseType present, the default is an enum property with value mysql.
                if (databaseTypes.isEmpty()) {
                    Element enumValue = new Element("enum");
                    enumValue.setAttribute("value", "mysql");

                    Element databaseType= new Element("property");
                    databaseType.setAttribute("name", "databaseType");
                    databaseType.addContent(enumValue);
                    config.addContent(databaseType);
                    changed = true;
                } else {
                    // When there are several databaseType properties, all are processed and the
                    // warning is logged once per config.
                    if (databaseTypes.size() != 1) {
                        LOG.warn("more than one databaseType property found, converting them all");
                    }

                    for (Element databaseType : databaseTypes) {
                        Element enumValue = databaseType.getChild("enum");
                        // A property without an enum child, or whose enum has no value, is logged
                        // and skipped and does not count as a change.
                        if (enumValue == null) {
                            LOG.warn("databaseType property found but enum element is missing");
                            continue;
                        }
                        String value = enumValue.getAttributeValue("value");
                        if (value == null) {
                            LOG.warn("databaseType property found but enum value is missing");
                            continue;
                        }
                        // Only sqlserver is mapped; every other value is kept as it is.
                        if ("sqlserver".equals(value)) {
                            enumValue.setAttribute("value", "tsql");
                            changed = true;
                        }
                    }

                }
            }
        }

        return changed;
    }

    /**
     * honorBounds is read and removed before any binding is touched, because its value decides
     * whether upperBound is added. Bindings are searched in four places: the metricBindings and
     * metricsBindings of simpleMetricData, the metricBindings of metricData, and both spellings
     * within each list-item of combinedMetricData's simpleMetricData. Only the first match of each
     * lookup is used.
     */
    private static boolean changeBoundsProperties(Element config) {
        boolean changed = false;

        List<Element> honorBoundsList = getChildren(config, "property", "name", "honorBounds");
        // Defaults to true when the property is absent or has no boolean child, so such configs
        // gain no upperBound.
        boolean honorBounds = true;
        if  (!honorBoundsList.isEmpty()) {
            Element honorBoundsElem = honorBoundsList.get(0);
            Element booleanElem = honorBoundsElem.getChild("boolean");
            if (booleanElem != null) {
                // parseBoolean yields true only for "true", ignoring case. "TRUE" gives true,
                // while "yes" or a missing value gives false, and false causes upperBound to be
                // added.
                honorBounds = Boolean.parseBoolean(booleanElem.getAttributeValue("value"));
            }

            // The property is removed and counted as a change even when its value was true.
            config.removeContent(honorBoundsElem);
            changed = true;
        }

        List<Element> smds = getChildren(config, "property", "name", "simpleMetricData");
        if (!smds.isEmpty()) {
            Element smdConfig = smds.get(0);
            List<Element> bindingElements = getChildren(smdConfig, "property", "name", "metricBindings");
            if (!bindingElements.isEmpty()) {
                changed |= changeBoundsPropertiesOnBinding(bindingElements.get(0), honorBounds);
            }
            bindingElements = getChildren(smdConfig, "property", "name", "metricsBindings");
            if (!bindingElements.isEmpty()) {
                changed |= changeBoundsPropertiesOnBinding(bindingElements.get(0), honorBounds);
            }
        }

        List<Element> mds = getChildren(config, "property", "name", "metricData");
        if (!mds.isEmpty()) {
            Element mdConfig = mds.get(0);
            List<Element> bindingElements = getChildren(mdConfig, "property", "name", "metricBindings");
            if (!bindingElements.isEmpty()) {
                changed |= changeBoundsPropertiesOnBinding(bindingElements.get(0), honorBounds);
            }
        }

        List<Element> cmds = getChildren(config, "property", "name", "combinedMetricData");
        if (!cmds.isEmpty()) {
            Element combinedConfig = cmds.get(0);
            smds = getChildren(combinedConfig, "property", "name", "simpleMetricData");
            if (!smds.isEmpty()) {
                Element smdElement = smds.get(0);
                // Each list-item of the combined simpleMetricData carries its own bindings and is
                // converted separately.
                for (Element smdItem : getChildren(smdElement, "list-item")) {
                    List<Element> bindingElements = getChildren(smdItem, "property", "name", "metricBindings");
                    if (!bindingElements.isEmpty()) {
                        changed |= changeBoundsPropertiesOnBinding(bindingElements.get(0), honorBounds);
                    }
                    bindingElements = getChildren(smdItem, "property", "name", "metricsBindings");
                    if (!bindingElements.isEmpty()) {
                        changed |= changeBoundsPropertiesOnBinding(bindingElements.get(0), honorBounds);
                    }
                }
            }
        }
        return changed;
    }

    /**
     * For every list-item of the binding, removes all unitConversionMethod properties. When bounds
     * are not honored, it also appends an upperBound enum of "data".
     */
    private static boolean changeBoundsPropertiesOnBinding(Element bindingElement, boolean honorBounds) {
        boolean changed = false;

        for (Element bindingItemElement : getChildren(bindingElement, "list-item")) {
            List<Element> unitConversionList = getChildren(bindingItemElement, "property", "name", "unitConversionMethod");
            for (Element unitConversionElement : unitConversionList) {
                bindingItemElement.removeContent(unitConversionElement);
                changed = true;
            }
            // Adding upperBound counts as a change even for items that had no
            // unitConversionMethod.
            if (!honorBounds) {
                addProperty(bindingItemElement, "upperBound", "enum", "data");
                changed = true;
            }
        }

        return changed;
    }
}
