package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.component.XmlContext;
import com.raldaro.wcf.core.data.DataObjectUtils;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.portal.components.table.ConfigColumnComponent;
import com.raldaro.wcf.portal.components.table.TableGroup;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.TableState;
import com.raldaro.wcf.portal.xml.BaseXmlDelegate;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * XML export of a configured row table: one object element a row, in the order shown, holding a
 * property element with the export value of each column visible in XML exports.
 */
public class XMLTable extends BaseXmlDelegate<RowTableViewComponent> {

    private static final Log LOG = LogFactory.getLog(XMLTable.class);

    public XMLTable(RowTableViewComponent viewComponent) {
        super(viewComponent);
    }

    @Override
    protected void renderComponent(@NotNull XmlContext xmlContext) throws IOException {
        synchronized (viewComponent.getTableState()) {
            try {
                viewComponent.refreshModel(xmlContext, false);
            } catch (TableModelException e) {
                LOG.error("Failed to refresh model", e);
                return;
            }
            if (xmlContext.isSchema()) {
                renderSchema(xmlContext);
                return;
            }
            renderComponentStart(xmlContext);
            Writer out = xmlContext.getOut();
            TableState tableState = viewComponent.getTableState();
            TreeConfigTableModel model = (TreeConfigTableModel) viewComponent.getOriginalModel();
            int rowCount = tableState.getModel().getRowCount(xmlContext);
            for (int row = 0; row < rowCount; row++) {
                Object rowObject = model.getRowAt(viewComponent.getTableState().getUnsortedRow(row));
                writeObjectStart(out, rowObject == null ? "" : getType(rowObject, xmlContext),
                        rowObject == null ? "" : getId(rowObject), rowObject == null ? "" : getLabel(rowObject, xmlContext));
                renderColumns(xmlContext, tableState.getTopColumns(), row);
                out.append("</object>\n");
            }
        }
    }

    /**
     * Writes the XML schema of the export: object elements with their type, id and label, holding a property element a
     * column visible in XML exports (its id one of the columns') and the object elements nested in them.
     */
    protected void renderSchema(@NotNull XmlContext xmlContext) throws IOException {
        Writer out = xmlContext.getOut();
        out.append("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n<xs:element name=\"object\" type=\"object\"/>\n")
                .append("<xs:complexType name=\"object\">\n<xs:sequence>\n<xs:element name=\"property\" minOccurs=\"0\" maxOccurs=\"unbounded\">\n")
                .append("<xs:complexType>\n<xs:simpleContent>\n<xs:extension base=\"xs:string\">\n")
                .append("<xs:attribute name=\"id\" type=\"column\" use=\"required\"/>\n</xs:extension>\n</xs:simpleContent>\n</xs:complexType>\n")
                .append("</xs:element>\n<xs:element name=\"object\" type=\"object\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n</xs:sequence>\n")
                .append("<xs:attribute name=\"type\" type=\"xs:string\"/>\n<xs:attribute name=\"id\" type=\"xs:string\"/>\n")
                .append("<xs:attribute name=\"label\" type=\"xs:string\"/>\n</xs:complexType>\n")
                .append("<xs:simpleType name=\"column\">\n<xs:restriction base=\"xs:string\">\n");
        renderColumns(xmlContext, viewComponent.getTableState().getTopColumns(), -1);
        out.append("</xs:restriction>\n</xs:simpleType>\n</xs:schema>\n");
    }

    /**
     * Writes a property element for each column of the list visible in XML exports, groups through their columns; in a
     * schema, an enumeration value of the column's id.
     */
    protected void renderColumns(@NotNull XmlContext xmlContext, @NotNull List<? extends ConfigColumnComponent> columns, int row)
            throws IOException {
        Writer out = xmlContext.getOut();
        for (ConfigColumnComponent column : columns) {
            if (!column.isVisible(OutputType.xml, xmlContext)) {
                continue;
            }
            if (column instanceof TableGroup) {
                renderColumns(xmlContext, ((TableGroup) column).getChildren(), row);
                continue;
            }
            int index = viewComponent.getTableState().getColumnIndex(column.getId());
            if (index < 0) {
                continue;
            }
            if (xmlContext.isSchema()) {
                out.append("<xs:enumeration value=\"");
                StringEscapeUtils.escapeXml(out, column.getId());
                out.append("\"/>\n");
                continue;
            }
            DataPoint value = getExportValue(xmlContext, row, index);
            out.append("<property id=\"");
            StringEscapeUtils.escapeXml(out, column.getId());
            out.append("\">");
            if (value != null && !value.isNull() && value.getException() == null) {
                StringEscapeUtils.escapeXml(out, value.getRenderedText(xmlContext));
            }
            out.append("</property>\n");
        }
    }

    /** The export value of a cell, the row counted in the order shown. */
    @NotNull
    protected DataPoint getExportValue(@NotNull ComponentContext componentContext, int row, int column) {
        int modelRow = viewComponent.getTableState().getUnsortedRow(row);
        return ((TreeConfigTableModel) viewComponent.getOriginalModel()).getExportValueAt(componentContext, modelRow, column);
    }

    /** The type name of a row's data object, else its class name. */
    protected String getType(Object rowObject, @NotNull XmlContext xmlContext) {
        return rowObject instanceof DataObject ? ((DataObject) rowObject).getType().getName() : rowObject.getClass().getSimpleName();
    }

    /** The unique id of a row's data object, else its text. */
    protected String getId(Object rowObject) {
        return rowObject instanceof DataObject ? ((DataObject) rowObject).getUniqueId() : String.valueOf(rowObject);
    }

    /** The label of a row's data object, else its text. */
    protected String getLabel(Object rowObject, @NotNull XmlContext xmlContext) {
        if (rowObject instanceof DataObject) {
            DataObject dataObject = (DataObject) rowObject;
            return DataObjectUtils.getLabel(dataObject.getContainmentProperty(), dataObject, xmlContext);
        }
        return String.valueOf(rowObject);
    }

    private static void writeObjectStart(Writer out, String type, String id, String label) throws IOException {
        out.append("<object type=\"");
        StringEscapeUtils.escapeXml(out, type);
        out.append("\" id=\"");
        StringEscapeUtils.escapeXml(out, id);
        out.append("\" label=\"");
        StringEscapeUtils.escapeXml(out, label);
        out.append("\">\n");
    }
}
