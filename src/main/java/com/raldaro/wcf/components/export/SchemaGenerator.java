/*
 * Writes an XML Schema (XSD) as indented text to the context's writer. Each nesting depth is
 * passed as a tab count to renderTabs. render writes the fixed outer frame and, for each column
 * index, chooses one of three element shapes from the column's type. renderElementWithChildren
 * wraps renderChildrenType, which describes a repeating child element that allows mixed content
 * and any attributes, and tells validators to skip them. Callers must pass the enclosing depth
 * plus one so that the indentation lines up.
 */
package com.raldaro.wcf.components.export;

import com.raldaro.wcf.core.component.XmlContext;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Writes the XML schema of an export view's data: a data root holding the export element, with
 * one element a row named after the row type, holding an optional element a column (a metric
 * with its attributes and samples, an observation with its entries, else text), and the metrics
 * sections that follow the rows.
 */
public class SchemaGenerator extends BaseGenerator
{
    public SchemaGenerator(@NotNull ExportViewComponent viewComponent)
    {
        super(viewComponent);
    }

    @Override
    public void render(@NotNull XmlContext xmlContext) throws IOException
    {
        Writer out = xmlContext.getOut();
        ExportTableModel model = viewComponent.tableModel;
        Type rowsType = model.getRowsType(xmlContext);
        // The row type name is escaped because it sits inside the quotes of a name attribute,
        // where a quote or ampersand would end or break it.
        String rowType = StringEscapeUtils.escapeXml(rowsType.getName());
        // The column count comes from the table state, while each column's id and type are asked
        // of the model by index from 0 to count-1.
        int columnCount = viewComponent.tableState.getColumns().size();

        out.append("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n");
        renderTabs(out, 1).append("<xs:element name=\"data\">\n");
        renderTabs(out, 2).append("<xs:complexType>\n");
        renderTabs(out, 3).append("<xs:sequence>\n");
        renderTabs(out, 4).append("<xs:element name=\"export\">\n");
        renderTabs(out, 5).append("<xs:complexType>\n");
        renderTabs(out, 6).append("<xs:sequence>\n");
        renderTabs(out, 7).append("<xs:element name=\"").append(rowType)
                .append("\" minOccurs=\"0\" maxOccurs=\"unbounded\">\n");
        renderTabs(out, 8).append("<xs:complexType>\n");
        // xs:all lets the column elements appear in any order, and each one at most once;
        // minOccurs 0 also allows a row to leave any column out.
        renderTabs(out, 9).append("<xs:all>\n");
        for (int column = 0; column < columnCount; column++)
        {
            String columnId = StringEscapeUtils.escapeXml(model.getColumnId(xmlContext, column));
            Type columnType = model.getTypeForColumn(xmlContext, column);
            // A column whose type the model returns as null falls through to the plain string
            // element. Metric is tested first, so a type that is both a metric and an observation
            // gets "sample" children.
            if (columnType != null && TypeSupport.isMetric(columnType))
            {
                renderElementWithChildren(out, columnId, "sample", 10);
            }
            else if (columnType != null && TypeSupport.isObservation(columnType))
            {
                renderElementWithChildren(out, columnId, "entry", 10);
            }
            else
            {
                renderTabs(out, 10).append("<xs:element name=\"").append(columnId)
                        .append("\" type=\"xs:string\" minOccurs=\"0\"/>\n");
            }
        }
        renderTabs(out, 9).append("</xs:all>\n");
        renderTabs(out, 8).append("</xs:complexType>\n");
        renderTabs(out, 7).append("</xs:element>\n");
        renderTabs(out, 6).append("</xs:sequence>\n");
        renderTabs(out, 5).append("</xs:complexType>\n");
        renderTabs(out, 4).append("</xs:element>\n");
        // The metrics element is a sibling of export inside data's sequence and comes after it, so
        // instance documents must list it last; its children reuse the "sample" shape of metric
        // columns.
        renderTabs(out, 4).append("<xs:element name=\"metrics\" minOccurs=\"0\" maxOccurs=\"unbounded\">\n");
        renderChildrenType(out, "sample", 5);
        renderTabs(out, 4).append("</xs:element>\n");
        renderTabs(out, 3).append("</xs:sequence>\n");
        renderTabs(out, 2).append("</xs:complexType>\n");
        renderTabs(out, 1).append("</xs:element>\n");
        out.append("</xs:schema>");
    }

    /** An optional element holding any number of child elements, each with any attributes and content. */
    private static void renderElementWithChildren(@NotNull Writer out, @NotNull String name, @NotNull String childName,
                                                  int level) throws IOException
    {
        renderTabs(out, level).append("<xs:element name=\"").append(name).append("\" minOccurs=\"0\">\n");
        // The type goes one level deeper than its element. From level 10, for example, the child's
        // xs:any lands at 15 tabs.
        renderChildrenType(out, childName, level + 1);
        renderTabs(out, level).append("</xs:element>\n");
    }

    private static void renderChildrenType(@NotNull Writer out, @NotNull String childName, int level) throws IOException
    {
        renderTabs(out, level).append("<xs:complexType>\n");
        renderTabs(out, level + 1).append("<xs:sequence>\n");
        renderTabs(out, level + 2).append("<xs:element name=\"").append(childName)
                .append("\" minOccurs=\"0\" maxOccurs=\"unbounded\">\n");
        // mixed="true" allows text between child elements, and processContents="skip" accepts any
        // elements or attributes without checking them against a declaration.
        renderTabs(out, level + 3).append("<xs:complexType mixed=\"true\">\n");
        renderTabs(out, level + 4).append("<xs:sequence>\n");
        renderTabs(out, level + 5).append("<xs:any processContents=\"skip\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n");
        renderTabs(out, level + 4).append("</xs:sequence>\n");
        renderTabs(out, level + 4).append("<xs:anyAttribute processContents=\"skip\"/>\n");
        renderTabs(out, level + 3).append("</xs:complexType>\n");
        renderTabs(out, level + 2).append("</xs:element>\n");
        renderTabs(out, level + 1).append("</xs:sequence>\n");
        // In XSD, attribute declarations must come after the content model, so anyAttribute
        // follows the sequence at each of the two levels.
        renderTabs(out, level + 1).append("<xs:anyAttribute processContents=\"skip\"/>\n");
        renderTabs(out, level).append("</xs:complexType>\n");
    }
}
