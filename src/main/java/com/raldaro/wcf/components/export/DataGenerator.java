/*
 * Writes the XML data document for an export view. It first audits if enabled and refreshes the
 * table model. It then opens a data root whose schema location is named after the view's filename
 * and writes one element per row, named after the model's row type. Each row holds one child per
 * column with a non-null value. Cells are handled by column type: metrics become elements with
 * attributes taken from their period, observations become entry lists built from their history,
 * and anything else becomes escaped text. The model's metric detail export policy decides where
 * metric history samples go. They are either nested in each metric element, or collected per
 * column into a shared map during the row pass and written after the export element. Every value
 * is read through the specific time range taken from the XmlContext.
 */
package com.raldaro.wcf.components.export;

import com.raldaro.wcf.core.component.XmlContext;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.services.AuditService;
import com.raldaro.wcf.services.Registry;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.Utility;

/**
 * Generates the actual "export" of data. <br/>
 * It calculates and feeds the values that will be added to the corresponding xsd.
 */
public class DataGenerator extends BaseGenerator
{
    private static final Log LOG = LogFactory.getLog(DataGenerator.class);
    private static final AuditService AUDIT_SERVICE = Registry.getInstance(AuditService.class);

    public DataGenerator(ExportViewComponent viewComponent)
    {
        super(viewComponent);
    }

    @Override
    public void render(@NotNull XmlContext xmlContext) throws IOException
    {
        Writer out = xmlContext.getOut();
        ExportTableModel model = viewComponent.tableModel;
        // The audit happens before the refresh, so it is recorded even when the refresh fails and
        // no data is written.
        if (model.isAuditEnabled())
        {
            //Audit this view generation
            AUDIT_SERVICE.audit(xmlContext.getUser(),
                model.getAuditMessage(xmlContext),
                viewComponent.getView().getFullyQualifiedId(),
                "export");
        }

        // On a refresh failure the method returns before writing anything, so the output stays
        // empty and the error is only logged.
        try { model.refresh(xmlContext); }
        catch (TableModelException e) { LOG.error("failed to refresh tableModel", e); return; }

        final int rowCount = model.getRowCount(xmlContext);
        // The column count comes from the table state's columns, not from the model, and each
        // index is then resolved against the model.
        final int columnCount = viewComponent.tableState.getColumns().size();
        String viewName = ComponentUtils.getFilename(viewComponent);
        // Keyed by column index. It is filled by renderCell during the row pass and written out by
        // renderMetricDetails afterwards.
        Map<Integer, List<DataObject>> metrics = new HashMap<Integer, List<DataObject>>();

        // First we output the xsi namespace related attributes to the <data> tag.
        out.append("<data xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ")
                .append("xsi:noNamespaceSchemaLocation=\"").append(viewName).append(".xsd\">\n");
        renderTabs(out, 1).append("<export>\n");

        String rowType = viewComponent.tableModel.getRowsType(xmlContext).getName();

        // Now we render all the rows of the table, the column values are extracted from the table model.
        int tabLevel = 2;
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++)
        {
            renderTabs(out, tabLevel).append("<").append(rowType).append(">\n");

            for (int columnIndex = 0; columnIndex < columnCount; columnIndex++)
            {
                Type columnType = viewComponent.tableModel.getTypeForColumn(xmlContext, columnIndex);
                renderCell(xmlContext, rowIndex, columnIndex, columnType, metrics);
            }

            renderTabs(out, tabLevel).append("</").append(rowType).append(">\n");
        }

        renderTabs(out, 1).append("</export>\n");

        // Under the inline policy the samples were already nested inside each metric, and
        // renderCell never fills the map, so no separate metrics blocks are written.
        if (!shouldInlineMetricDetails())
        {
            //Now lets print the metrics detail
            renderMetricDetails(xmlContext, metrics, 1);
        }
        out.append("</data>");
    }

    /**
     * Writes one column value of one row at indentation level 3, inside the row element at level
     * 2. Metric columns may also add the value to metricsByColumn for the trailing details
     * section.
     */
    private void renderCell(@NotNull XmlContext xmlContext,
                            int rowIndex,
                            int columnIndex,
                            @NotNull Type valueType,
                            @NotNull Map<Integer, List<DataObject>> metricsByColumn) throws IOException
    {
        Writer out = xmlContext.getOut();
        // The time range is looked up again for every cell and passed to every DataObject read
        // below.
        SpecificTimeRange str = TimeRangeUtils.getSpecificTimeRange(xmlContext);
        ExportTableModel model = viewComponent.tableModel;
        // The raw column id is kept for the model's per-column metric detail check, and its
        // XML-escaped form becomes the element name.
        String trueColId = viewComponent.tableModel.getColumnId(xmlContext, columnIndex);
        String escapedColId = StringEscapeUtils.escapeXml(trueColId);
        assert escapedColId != null;
        // Values are read through the model's sorting accessor, not as display text.
        Object obj = model.getValueForSortingAt(xmlContext, rowIndex, columnIndex);

        // A null value writes no element at all, so a row can have fewer children than there are
        // columns.
        if (obj == null) { return; }

        if (obj instanceof DataObject)
        {
            final DataObject dataObject = (DataObject)obj;
            boolean inlineDetails;

            if (TypeSupport.isMetric(valueType))
            {
                // A metric is collected only when the model wants details for this column and the
                // policy is not inline. The two cases are exclusive with the inline flag computed
                // below.
                if (model.shouldExportMetricDetails(trueColId) && !shouldInlineMetricDetails())
                {
                    // The first metric for a column creates its list, and later rows append to it.
                    // For example, metrics in column 2 of rows 0 and 1 give {2=[m0, m1]}.
                    if (!metricsByColumn.containsKey(columnIndex))
                    {
                        List<DataObject> metrics = new ArrayList<DataObject>();
                        metrics.add(dataObject);
                        metricsByColumn.put(columnIndex, metrics);
                    }
                    else
                    {
                        metricsByColumn.get(columnIndex).add(dataObject);
                    }
                }

                // The unit comes from the property that contains the metric. A metric with no
                // containment property is rendered without a unit attribute.
                Property parentProperty = dataObject.getContainmentProperty();
                DataObject unit = null;
                if (parentProperty != null)
                {
                    unit = parentProperty.getUnit();
                }

                inlineDetails = model.shouldExportMetricDetails(trueColId) && shouldInlineMetricDetails();
                renderMetric(xmlContext, dataObject, escapedColId, unit, inlineDetails, 3);
            }
            else if (TypeSupport.isObservation(valueType))
            {
                generateObservationData(xmlContext, valueType, escapedColId, dataObject, 3);
            }
            else
            {
                // A DataObject that is neither a metric nor an observation renders as its enum
                // value, or as the placeholder text "[DataObject]".
                renderTabs(out, 3).append("<").append(escapedColId).append(">")
                        .append(getXMLRenderableText(dataObject, str))
                        .append("</").append(escapedColId).append(">\n");
            }
        }
        else
        {
            String rowContent = getXMLRenderableText(obj, str);
            // Only plain values with empty text are skipped. The DataObject branch above always
            // writes an element.
            if (!StringUtils.isEmpty(rowContent))
            {
                renderTabs(out, 3).append("<").append(escapedColId).append(">")
                        .append(rowContent)
                        .append("</").append(escapedColId).append(">\n");
            }
        }
    }

    /**
     * Writes the observation's element even when it has no history. Entries are added only if the
     * type's "history" path resolves to a list whose element type is assignable to the registry's
     * observation value type.
     */
    private static void generateObservationData(@NotNull XmlContext xmlContext,
                                                @NotNull Type observationType,
                                                @NotNull String escapedColId,
                                                @NotNull DataObject dataObject,
                                                int tabLevel) throws IOException
    {
        Writer out = xmlContext.getOut();
        SpecificTimeRange str = TimeRangeUtils.getSpecificTimeRange(xmlContext);
        renderTabs(out, tabLevel).append("<").append(escapedColId).append(">\n");

        TypeSupport.TypeAndIsList<Type, Property> pair =
                TypeSupport.getTypeAndIsListOfPath(observationType, "history");

        if (pair != null &&
            TypeSupport.isAssignableFrom(TypeRegistry.WCF_OBSERVATION_VALUE, pair.getType()) &&
            pair.isList())
        {
            generateDataForObservationList(out, dataObject, pair, tabLevel + 1, str);
        }

        renderTabs(out, tabLevel).append("</").append(escapedColId).append(">\n");
    }

    private static void generateDataForObservationList(@NotNull Appendable out,
                                                @NotNull DataObject dataObject,
                                                @NotNull TypeSupport.TypeAndIsList<Type, Property> pair,
                                                int tabLevel,
                                                @NotNull SpecificTimeRange str) throws IOException
    {
        // The history is read by name through the time range. A missing or empty list leaves the
        // observation element with no entries.
        List<DataObject> valueList = (List<DataObject>)dataObject.get("history", str);
        if (valueList == null || valueList.isEmpty()) { return; }

        // Entry content is driven by the public properties of the history element type, not by
        // what each value object holds.
        Collection<Property> properties = pair.getType().getPublicProperties();

        for (DataObject valueElement : valueList)
        {
            // Child elements are buffered because startTime and endTime must go into the
            // still-open <entry tag before any child is written.
            StringBuilder entries = new StringBuilder(64);
            renderTabs(out, tabLevel).append("<entry");
            for (Property obValueProp : properties)
            {
                String tagName = obValueProp.getName();

                // skip the unique id
                if ("uniqueId".equals(tagName))
                {
                    continue;
                }

                Object tagValue = valueElement.get(obValueProp, str);
                if (tagValue == null)
                {
                    continue;
                }


                if (!"startTime".equals(tagName) &&
                    !"endTime".equals(tagName))

                {
                    // Every property except startTime and endTime becomes a child element. For
                    // example, properties startTime and value give <entry startTime="...">
                    // followed by a <value> child.
                    renderTabs(entries, tabLevel + 1).append("<").append(tagName).append(">")
                            .append(getXMLRenderableText(tagValue, str))
                            .append("</").append(tagName).append(">\n");
                }

                else
                {
                    out.append(" ").append(tagName).append("=\"")
                            .append(getXMLRenderableText(tagValue, str))
                            .append("\"");
                }
            }

            // The opening tag is closed only after all properties have been visited, then the
            // buffered children are appended.
            out.append(">\n").append(entries.toString());
            renderTabs(out, tabLevel).append("</entry>\n");
        }
    }

    /**
     * Renders a metric element carrying the attributes of its period, with its history samples
     * nested inside when {@code inlineDetails} is set.
     * @param escapedColId the element name used for the metric
     */
    private static void renderMetric(@NotNull XmlContext xmlContext,
                                     @NotNull DataObject dataObject,
                                     @NotNull String escapedColId,
                                     @Nullable DataObject unit,
                                     boolean inlineDetails,
                                     int tabLevel) throws IOException
    {
        Writer out = xmlContext.getOut();
        SpecificTimeRange str = TimeRangeUtils.getSpecificTimeRange(xmlContext);
        String metricID = StringEscapeUtils.escapeXml(dataObject.getUniqueId());
        // The attributes come from the metric's "period" object, not from the metric itself.
        DataObject period = (DataObject) dataObject.get("period", str);
        String metricAttributes = getXMLLizedMetricAttributes(str, period, unit);
        // When the period is null, or has no non-null attributes and no unit, nothing at all is
        // written for this cell.
        if (!StringUtils.isEmpty(metricAttributes))
        {
            renderTabs(out, tabLevel).append("<").append(escapedColId)
                    .append(" metricID=\"").append(metricID)
                    .append("\" ").append(metricAttributes);

            if (inlineDetails)
            {
                out.append(">\n");
                renderMetricHistorySamples(str, out, dataObject, unit, tabLevel + 1);
                renderTabs(out, tabLevel).append("</").append(escapedColId).append(">\n");
            }
            else
            {
                out.append("/>\n");
            }
        }
    }

    /**
     * Writes one metrics element per collected metric, named by its column id and metric id, with
     * its history samples nested inside. Columns follow the HashMap's key iteration order, which
     * need not match column order. Within a column, metrics keep row order.
     */
    private void renderMetricDetails(@NotNull XmlContext xmlContext,
                                     @NotNull Map<Integer, List<DataObject>> metricsByColumn,
                                     int level)
            throws IOException
    {
        Writer out = xmlContext.getOut();
        SpecificTimeRange str = TimeRangeUtils.getSpecificTimeRange(xmlContext);
        for (Integer columnIndex : metricsByColumn.keySet())
        {
            for (DataObject metric : metricsByColumn.get(columnIndex))
            {
                String metricName = StringEscapeUtils.escapeXml(viewComponent.tableModel.getColumnId(xmlContext, columnIndex));
                String metricID = StringEscapeUtils.escapeXml(metric.getUniqueId());


                // The unit is resolved the same way as in renderCell, so the samples carry the
                // same unit attribute as the inline form.
                Property parentProperty = metric.getContainmentProperty();
                DataObject unit = null;
                if (parentProperty != null)
                {
                    unit = parentProperty.getUnit();
                }

                renderTabs(out, level).append("<metrics metricName=\"").append(metricName)
                        .append("\" metricID=\"").append(metricID)
                        .append("\">\n");

                renderMetricHistorySamples(str, out, metric, unit, level + 1);

                renderTabs(out, level).append("</metrics>\n");
            }
        }
    }

    private static void renderMetricHistorySamples(@NotNull SpecificTimeRange str,
                                                   @NotNull Writer out,
                                                   DataObject metric,
                                                   DataObject unit, int level)
            throws IOException
    {
        // A null history writes no samples. Each history value becomes one self-closing sample
        // element carrying its metric attributes.
        List<DataObject> metricHistory = (List<DataObject>) metric.get("history", str);
        if (metricHistory != null)
        {
            for (DataObject metricValue : metricHistory)
            {
                renderTabs(out, level).append("<sample ")
                        .append(getXMLLizedMetricAttributes(str, metricValue, unit))
                        .append("/>\n");
            }
        }
    }

    /**
     * Builds a space-separated attribute string in a fixed order. Each non-null field is written
     * as name="text" followed by a space, and several fields are renamed: average to avg,
     * sumSquares to sqrSum, standardDeviation to stdDev. For example, average 2.5 and count 3 give
     * avg="2.5" count="3" followed by a space. A null metricValue returns "" even when a unit is
     * given.
     */
    @NotNull
    private static String getXMLLizedMetricAttributes(@NotNull SpecificTimeRange str,
                                                      @Nullable DataObject metricValue,
                                                      @Nullable DataObject unit) throws IOException
    {
        Appendable out = new StringBuilder(64);

        if (metricValue != null)
        {
            Object average = metricValue.get("average", str);
            Object baselineMin = metricValue.get("baselineMin", str);
            Object baselineMax = metricValue.get("baselineMax", str);
            Object count = metricValue.get("count", str);
            Object max = metricValue.get("max", str);
            Object min = metricValue.get("min", str);
            Object sampledPeriod = metricValue.get("sampledPeriod", str);
            Object severity = metricValue.get("severity", str);
            Object sqrSum = metricValue.get("sumSquares", str);
            Object stdDev = metricValue.get("standardDeviation", str);
            Object sum = metricValue.get("sum", str);
            Object startTime = metricValue.get("startTime", str);
            Object endTime = metricValue.get("endTime", str);

            getXMLLizedMetricAttribute(out, startTime, "startTime", str);
            getXMLLizedMetricAttribute(out, endTime, "endTime", str);
            getXMLLizedMetricAttribute(out, average, "avg", str);
            getXMLLizedMetricAttribute(out, count, "count", str);
            getXMLLizedMetricAttribute(out, max, "max", str);
            getXMLLizedMetricAttribute(out, min, "min", str);
            getXMLLizedMetricAttribute(out, sqrSum, "sqrSum", str);
            getXMLLizedMetricAttribute(out, stdDev, "stdDev", str);
            getXMLLizedMetricAttribute(out, sum, "sum", str);
            getXMLLizedMetricAttribute(out, baselineMin, "baselineMin", str);
            getXMLLizedMetricAttribute(out, baselineMax, "baselineMax", str);
            getXMLLizedMetricAttribute(out, sampledPeriod, "sampledPeriod", str);
            getXMLLizedMetricAttribute(out, severity, "severity", str);



            if (unit != null)
            {
                // The unit attribute is added last, and only when the unit has a non-null name.
                String unitName = (String) unit.get("name", str);
                if (unitName != null)
                {
                    out.append("unit=\"").append(getXMLRenderableText(unitName, str)).append("\" ");
                }
            }
        }

        return out.toString();
    }

    private static void getXMLLizedMetricAttribute(@NotNull Appendable out,
                                                   @Nullable Object attributeObj,
                                                   @NotNull String attributeName,
                                                   @NotNull SpecificTimeRange str) throws IOException
    {
        // Null attributes are omitted entirely rather than written as empty strings.
        if (attributeObj != null)
        {
            out.append(attributeName).append("=\"").append(getXMLRenderableText(attributeObj, str)).append("\" ");
        }
    }

    /**
     * Converts a value to XML-safe text. Dates use JiBX's dateTime serialization, and enum
     * DataObjects give their escaped "value". Other DataObjects give a fixed placeholder. Lists
     * render recursively as "[a, b]", with an empty list giving "". Anything else gives its
     * escaped toString.
     */
    @NotNull
    private static String getXMLRenderableText(@NotNull Object obj, @NotNull SpecificTimeRange str)
    {
        if (obj instanceof Date)
        {
            return Utility.serializeDateTime((Date)obj);
        }
        else if (obj instanceof DataObject)
        {
            if(TypeSupport.isEnum(((DataObject)obj).getType()))
            {
                String value = (String)((DataObject)obj).get("value", str);
                return StringEscapeUtils.escapeXml(value);
            }
            return StringEscapeUtils.escapeXml("[DataObject]");
        }
        else if (obj instanceof List)
        {
            List<?> tmpList = (List<?>)obj;
            StringBuilder sb = new StringBuilder(64);
            if (!tmpList.isEmpty()) {sb.append("[");}
            boolean firstItem = true;
            for (Object o : tmpList)
            {
                if (!firstItem) {sb.append(", ");}
                firstItem = false;
                sb.append(getXMLRenderableText(o, str));
            }
            if (!tmpList.isEmpty()) {sb.append("]");}
            return sb.toString();
        }
        return StringEscapeUtils.escapeXml(obj.toString());
    }

    private boolean shouldInlineMetricDetails()
    {
        MetricDetailExportPolicy metricDetailExportPolicy = viewComponent.tableModel.getMetricDetailExportPolicy();
        // Only the inline policy returns true. A null or any other policy means metric details are
        // collected and written after the rows.
        return MetricDetailExportPolicy.inline.equals(metricDetailExportPolicy);
    }
}
