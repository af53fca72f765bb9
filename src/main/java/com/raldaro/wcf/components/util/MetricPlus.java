/*
 * Holds one chart series: the metric data object or a parent plus containment property pair, its
 * labels, units, renderer, history and style, and an ordered set of metric-value names to draw.
 * The set starts empty and is filled by the two populate helpers, which map a metric-value or
 * envelope-range choice to names. determineUnit then asks MetricUtils for the unit of each chosen
 * name and keeps it only when all agree. Identity follows one rule in createId, equals and
 * hashCode: the metric object decides when present, otherwise the parent and containment property
 * together.
 */
package com.raldaro.wcf.components.util;

import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.theme.PaletteEntry;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * MetricPlus holds a chart resource data object (also known as "metricPlus")
 * together with its labels, unit, renderer and the metric properties to draw.
 * A MetricPlus is considered unique by MetricPlus.metric.getUniqueId(), or by
 * MetricPlus.parent.getUniqueId() + "-" + MetricPlus.containmentProperty
 */
public class MetricPlus {
    /**
     * Index in this array is the draw order: MetricPropertyComparator ranks names by position, so
     * the default properties set iterates min, average, max, baselineMin, baselineMax,
     * standardDeviation, sum, and then any other name such as "count".
     */
    public static final String[] possibleMetricProperties = {"min", "average", "max", "baselineMin", "baselineMax", "standardDeviation", "sum"};

    protected DataObject metric;
    protected DataObject parent;
    protected Property containmentProperty;
    protected String id;
    protected RuntimeValue source;
    protected String label;
    /** lowest level of the label */
    protected String metricLabel;
    /** higher level of the label */
    protected String parentLabel;
    protected String unitLabel;
    /** overridden unit for the metric */
    protected DataObject unit;
    protected DataObject cvtUnit;
    protected DataRenderer renderer;
    /** set of entries from possibleMetricProperties which are to be drawn */
    protected Set<String> properties = new TreeSet<String>(
            new MetricPropertyComparator(possibleMetricProperties));
    protected List<DataObject> history;
    protected PaletteEntry style;

    public MetricPlus() {
    }

    public DataObject getMetric() {
        return metric;
    }

    public void setMetric(DataObject metric) {
        this.metric = metric;
    }

    public DataObject getParent() {
        return parent;
    }

    public void setParent(DataObject parent) {
        this.parent = parent;
    }

    public Property getContainmentProperty() {
        return containmentProperty;
    }

    public void setContainmentProperty(Property containmentProperty) {
        this.containmentProperty = containmentProperty;
    }

    /**
     * Create an Id for this metric. The id is as follows:
     * id = metric.getUniqueId() | parent.getUniqueId() + "-" + containmentProperty
     */
    public void createId() {
        // The metric's unique id is taken first, but a non-null containment property then replaces
        // it. With both set, a parent id "p7" and a property whose string form is "cpu" give
        // "p7-cpu".
        if (metric != null)
            id = metric.getUniqueId();

        // Without a parent the id starts with just "-". If both metric and containmentProperty are
        // null, the previous id is kept, and it is null until first set.
        if (containmentProperty != null) {
            if (parent != null)
                id = parent.getUniqueId();
            else
                id = "";

            id += "-";
            // String concatenation uses the Property's toString form here.
            id += containmentProperty;
        }
    }

    public String getId() {
        return id;
    }

    public RuntimeValue getSource() {
        return source;
    }

    public void setSource(RuntimeValue source) {
        this.source = source;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getMetricLabel() {
        return metricLabel;
    }

    public void setMetricLabel(String metricLabel) {
        this.metricLabel = metricLabel;
    }

    public String getParentLabel() {
        return parentLabel;
    }

    public void setParentLabel(String parentLabel) {
        this.parentLabel = parentLabel;
    }

    public String getUnitLabel() {
        return unitLabel;
    }

    public void setUnitLabel(String unitLabel) {
        this.unitLabel = unitLabel;
    }

    public DataObject determineUnit() {
        // Walks the chosen names in set order and resolves each one's unit through
        // MetricUtils.getMetricValueUnit with this containment property. The result also
        // overwrites the unit field, discarding any unit set earlier with setUnit.
        Iterator<String> it = properties.iterator();
        DataObject prevUnit = null;
        DataObject thisUnit;
        boolean allSame = true;

        while (it.hasNext()) {
            thisUnit = MetricUtils.getMetricValueUnit(containmentProperty, it.next());
            // Leading names whose unit is null are skipped until a unit is found; after that, a
            // differing or null unit ends the loop. Example: min and max both in milliseconds give
            // milliseconds, and adding sum in another unit gives null.
            if (prevUnit == null) {
                prevUnit = thisUnit;
            } else if (!prevUnit.equals(thisUnit)) {
                allSame = false;
                break;
            }
        }

        // An empty set, or one where every unit is null, leaves prevUnit null, so unit becomes
        // null as well.
        if (allSame)
            unit = prevUnit;
        else
            unit = null;

        return unit;
    }

    public DataObject getUnit() {
        return unit;
    }

    public void setUnit(DataObject unit) {
        this.unit = unit;
    }

    public DataObject getCvtUnit() {
        return cvtUnit;
    }

    public void setCvtUnit(DataObject cvtUnit) {
        this.cvtUnit = cvtUnit;
    }

    public DataRenderer getNumberRenderer() {
        return renderer;
    }

    public void setNumberRenderer(DataRenderer renderer) {
        this.renderer = renderer;
    }

    public Set<String> getProperties() {
        return properties;
    }

    public void setProperties(Set<String> properties) {
        this.properties = properties;
    }

    public List<DataObject> getHistory() {
        return history;
    }

    public void setHistory(List<DataObject> history) {
        this.history = history;
    }

    public PaletteEntry getStyle() {
        return style;
    }

    public void setStyle(PaletteEntry style) {
        this.style = style;
    }

    /**
     * Add the metric properties that correspond to the given metric value
     *
     * @param metricValue : "min-max", "none" or the name of a single metric property
     */
    public void addMetricPropertyFromValueEnum(String metricValue) {
        // Adds to the existing set; a name already present is not added twice because it is a Set.
        populateMetricPropertySetFromMetricValue(properties, metricValue);
    }

    public static void populateMetricPropertySetFromMetricValue(Set<String> metricPropertySet,
                                                                String metricValue) {
        // "min-max" adds three names, including average, not only the two ends of the range.
        if ("min-max".equals(metricValue)) {
            metricPropertySet.add("min");
            metricPropertySet.add("average");
            metricPropertySet.add("max");
        } else if ("none".equals(metricValue)) {
            // "none", null and any value not listed below leave the set unchanged.
            ;   // do nothing
        } else if ("average".equals(metricValue) || "min".equals(metricValue) ||
                "max".equals(metricValue) || "baselineMin".equals(metricValue) ||
                "baselineMax".equals(metricValue) || "standardDeviation".equals(metricValue) ||
                "sum".equals(metricValue) || "count".equals(metricValue)) {
            // "count" is accepted even though it is not in possibleMetricProperties, so it sorts
            // after every listed name.
            metricPropertySet.add(metricValue);
        }
    }

    public void addMetricPropertyFromEnvelopeRangeEnum(String envelopeRange) {
        populateMetricPropertySetFromEnvelopeRange(properties, envelopeRange);
    }

    public static void populateMetricPropertySetFromEnvelopeRange(Set<String> metricPropertySet,
                                                                  String envelopeRange) {
        // Maps an envelope-range choice to the lower and upper bound names of the band.
        // "standard-deviation" adds a single name, and any other value, including null, adds
        // nothing.
        if ("minimum-maximum".equals(envelopeRange)) {
            metricPropertySet.add("min");
            metricPropertySet.add("max");
        } else if ("standard-deviation".equals(envelopeRange)) {
            metricPropertySet.add("standardDeviation");
        } else if ("baseline".equals(envelopeRange)) {
            metricPropertySet.add("baselineMin");
            metricPropertySet.add("baselineMax");
        }
    }

    public boolean equals(Object o) {
        // Delegates to the typed overload for MetricPlus instances; anything else, including null,
        // is unequal.
        if (o instanceof MetricPlus)
            return equals((MetricPlus) o);

        return false;
    }

    public boolean equals(MetricPlus mp) {
        if (mp == null)
            return false;
        return equals(mp.metric, mp.parent, mp.containmentProperty);
    }

    public boolean equals(DataObject otherMetric, DataObject otherParent,
                          Property otherContainmentProperty) {
        // When both sides have a metric object, that alone decides, and parent and containment
        // property are ignored. If exactly one side has a metric, they differ.
        if ((metric != null) && (otherMetric != null))
            return (metric.equals(otherMetric));
        else if (((metric == null) && (otherMetric != null)) ||
                ((metric != null)))
            return false;
        else {
            // Both metrics are null here, so a parent or containment property present on only one
            // side makes the two differ.
            if (((parent == null) && (otherParent != null)) ||
                    ((parent != null) && (otherParent == null)))
                return false;
            else if (((containmentProperty == null) && (otherContainmentProperty != null)) ||
                    ((containmentProperty != null) && (otherContainmentProperty == null)))
                return false;
        }

        // Values present on both sides must be equal; absent on both sides counts as a match, so
        // two instances with nothing set are equal.
        if ((parent != null) && (otherParent != null)) {
            if (!parent.equals(otherParent))
                return false;
        }

        if ((containmentProperty != null) && (otherContainmentProperty != null)) {
            if (!containmentProperty.equals(otherContainmentProperty))
                return false;
        }

        return true;
    }

    public int hashCode() {
        // Mirrors equals: with a metric only its hash is used. Otherwise the hashes of parent and
        // containment property are summed, with absent ones adding zero, so equal instances always
        // hash alike.
        if (metric != null)
            return metric.hashCode();

        int hash = 0;

        if (parent != null)
            hash += parent.hashCode();

        if (containmentProperty != null)
            hash += containmentProperty.hashCode();

        return hash;
    }

    /**
     * Ranks names by their position in the array given to the constructor. Known names sort
     * before unknown ones, and two unknown names fall back to String.compareTo. Nulls sort last.
     */
    public static class MetricPropertyComparator implements Comparator<String> {
        /**
         * Maps each name to its array index; a name repeated in the array keeps its last index.
         */
        private LinkedHashMap<String, Integer> possiblesMap =
                new LinkedHashMap<String, Integer>();

        public MetricPropertyComparator(String[] possibles) {
            int position = 0;
            for (String possible : possibles)
                possiblesMap.put(possible, position++);
        }

        public int compare(String o1, String o2) {
            if ((o1 == null) && (o2 == null))
                return 0;
            if (o1 == null)
                return 1;
            else if (o2 == null)
                return -1;

            // Example with the default array: compare("max", "min") sees positions 2 and 0 and
            // returns 1, so min sorts first. compare("count", "sum") returns 1 because only sum is
            // listed.
            Integer position1 = possiblesMap.get(o1);
            Integer position2 = possiblesMap.get(o2);
            if ((position1 != null) && (position2 != null)) {
                if (position1 < position2)
                    return -1;
                else if (position1 > position2)
                    return 1;
                else
                    return 0;
            } else if (position1 != null)
                return -1;
            else if (position2 != null)
                return 1;
            else
                return o1.compareTo(o2);
        }
    }
}
