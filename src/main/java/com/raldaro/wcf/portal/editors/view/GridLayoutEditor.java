/*
 * Edits a grid layout in which each window occupies a row and column cell and may span several of
 * each. Each window also carries alignment, weight, minimum-size and collapsed settings.
 * renderPropertiesPanel shows the current values, taking the options for the two alignment selects
 * from the enum types of the registry's "WindowRoot" type. updateWindowFields parses the submitted
 * fields of the same names back into the window's size and configuration. getWindowComparator
 * supplies a row-then-column ordering of windows, and writeConfiguration serializes the grid
 * settings as a key:value list.
 */
package com.raldaro.wcf.portal.editors.view;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.config.wcfdo.EnumConfigType;
import com.raldaro.wcf.core.types.HorizontalAlignment;
import com.raldaro.wcf.core.types.Length;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.editors.moduleitem.ModuleItemEditorContainer;
import com.raldaro.wcf.portal.editors.util.EditorUtils;
import com.raldaro.wcf.portal.editors.util.EnumTypeOptions;
import com.raldaro.wcf.portal.layouts.VerticalAlignment;

import java.io.IOException;
import java.io.Writer;
import java.util.Comparator;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class GridLayoutEditor extends ComplexLayoutEditor
{
    /**
     * Message bundle for the shared property labels whose keys start with
     * "type.ComplexContainerWindowRoot"; the row, span and collapsed labels use Constants.I18N
     * instead.
     */
    private static final I18n COMMON_I18N = ConfigTypeRegistry.getI18N("component.wcf");

    public GridLayoutEditor(@NotNull String id, @NotNull String parentPath,
                            @NotNull ModuleItemEditorContainer container, @NotNull Module module)
    {
        super(id, parentPath, container, module);
    }

    protected String getLayoutEditorName()
    {
        return "GridLayoutEditor";
    }

    @Override
    protected Comparator<Window> getWindowComparator()
    {
        // A new WindowComparator is returned on each call; it orders windows row by row and,
        // within a row, by column.
        return new WindowComparator();
    }

    @Override
    public void renderPropertiesPanel(@NotNull Writer out, @NotNull Locale locale, @NotNull Window window) throws IOException
    {
        // Both alignment selects take their option lists from the enum value types of the "align"
        // and "valign" properties, so the offered choices follow the registered type definition.
        ConfigType wroot = ConfigTypeRegistry.getType("component.wcf.grid2", "WindowRoot");
        assert wroot != null : "The window root type shouldn't be null";
        EnumConfigType talign = (EnumConfigType) wroot.getProperty("align").getValueType();
        EnumConfigType tvalign = (EnumConfigType) wroot.getProperty("valign").getValueType();

        // These defaults apply to a window with no configuration: cell 0,0, one row and one column
        // wide, with alignment, weights, minimum sizes and collapsed unset.
        String row = "0";
        String column = "0";
        String rowspan = "1";
        String colspan = "1";
        HorizontalAlignment align = null;
        VerticalAlignment valign = null;
        String hweight = null;
        String vweight = null;
        String minWidth = null;
        String minHeight = null;
        boolean collapsed = false;

        ConfigDataObject config = window.getConfiguration();
        if (config != null)
        {
            row = config.getString("row");
            column = config.getString("column");
            rowspan = config.getString("rowspan");
            colspan = config.getString("colspan");
            // A stored value that is not a HorizontalAlignment throws ClassCastException.
            align = (HorizontalAlignment)config.getEnum("align");
            valign = (VerticalAlignment)config.getEnum("valign");
            hweight = config.getString("hweight");
            vweight = config.getString("vweight");
            minWidth = config.getString("minWidth");
            minHeight = config.getString("minHeight");
            collapsed = config.getBoolean("collapsed");
        }

        // Width and height come from the window's Size, not from the configuration.
        EditorUtils.renderSizeFields(out, locale, window.getSize(), false);

        out.write("<div>");
        // Each field name here is the parameter name that updateWindowFields reads back, so
        // renaming one side breaks the round trip.
        RenderUtils.renderTextField(out, Constants.I18N, locale, "row", "row", "2", row, false, false, (String[][])null);
        RenderUtils.renderTextField(out, Constants.I18N, locale, "column", "column", "2", column, false, false, (String[][])null);
        out.write("</div><div>");
        RenderUtils.renderTextField(out, Constants.I18N, locale, "rowspan", "rowspan", "2", rowspan, false, false, (String[][])null);
        out.write("</div><div>");
        RenderUtils.renderTextField(out, Constants.I18N, locale, "colspan", "colspan", "2", colspan, false, false, (String[][])null);

        out.write("</div><div>");
        RenderUtils.renderLabel(out, COMMON_I18N, locale,
                "type.ComplexContainerWindowRoot.property.align.name", "align");
        // The select value is the enum constant's name, which is the form valueOf in
        // updateWindowFields expects. null is passed when no alignment is stored.
        RenderUtils.renderSelect(out, locale, "align", (align != null ? align.name() : null),
                        new EnumTypeOptions(talign), false, (String[][])null);

        out.write("</div><div>");
        RenderUtils.renderLabel(out, COMMON_I18N, locale,
                "type.ComplexContainerWindowRoot.property.valign.name", "valign");
        RenderUtils.renderSelect(out, locale, "valign", (valign != null ? valign.name() : null),
                        new EnumTypeOptions(tvalign), false, (String[][])null);

        // Horizontal and vertical weights
        out.append("</div><div>");
        // Weights and minimum sizes are shown as raw strings with no parsing. An empty field is
        // later saved as null.
        RenderUtils.renderTextField(out, COMMON_I18N, locale,
                "type.ComplexContainerWindowRoot.property.hweight.name", "hweight", "2", hweight, false, false, (String[][])null);
        out.append("</div><div>");
        RenderUtils.renderTextField(out, COMMON_I18N, locale,
                "type.ComplexContainerWindowRoot.property.vweight.name", "vweight", "2", vweight, false, false, (String[][])null);

        // Minimal width and height
        out.append("</div><div>");
        RenderUtils.renderTextField(out, COMMON_I18N, locale,
                "type.ComplexContainerWindowRoot.property.minWidth.name", "minWidth", "2", minWidth, false, false, (String[][])null);
        out.append("</div><div>");
        RenderUtils.renderTextField(out, COMMON_I18N, locale,
                "type.ComplexContainerWindowRoot.property.minHeight.name", "minHeight", "2", minHeight, false, false, (String[][])null);
        out.append("</div>");

        // Common options
        EditorUtils.renderScrollbarSelect(out, locale, window, false);
        // The scrollbar and show options come from shared helpers and are not parsed in this
        // class's updateWindowFields.
        renderShowOptions(out, locale, window, false);

        // Collapsed checkbox
        out.append("<div>");
        // The checkbox is read back only by presence: any submitted "collapsed" parameter counts
        // as true.
        RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "collapsed", "collapsed", null, null, collapsed, false, (String[][])null);
        out.append("</div>");
    }

    protected void updateWindowFields(ComponentContext componentContext, Window window)
    {
        ConfigDataObject config = window.getConfiguration();
        if (config == null)
        {
            // A new configuration is attached before parsing, so it stays on the window even if a
            // parse below throws.
            config = ConfigDataUtils.createWindowConfig(getWorkingCopy().getComponentId());
            assert config != null : "The window configuration shouldn't be null";
            window.setConfiguration(config);
        }

        Length width = parseLength(componentContext, true);
        Length height = parseLength(componentContext, false);
        // Integer.parseInt throws NumberFormatException for missing or non-numeric input. The enum
        // valueOf calls throw for a null name or one that matches no constant. All of this runs
        // before any setter, so on failure the size and configuration keep their old values.
        int row = Integer.parseInt(componentContext.getParameter("row"));
        int column = Integer.parseInt(componentContext.getParameter("column"));
        int rowspan = Integer.parseInt(componentContext.getParameter("rowspan"));
        int colspan = Integer.parseInt(componentContext.getParameter("colspan"));
        HorizontalAlignment align = HorizontalAlignment.valueOf(componentContext.getParameter("align"));
        VerticalAlignment valign = VerticalAlignment.valueOf(componentContext.getParameter("valign"));

        // trimToNull turns a blank or whitespace-only field into null, so clearing the field
        // removes the stored value instead of keeping "".
        String hweight = StringUtils.trimToNull(componentContext.getParameter("hweight"));
        String vweight = StringUtils.trimToNull(componentContext.getParameter("vweight"));
        String minWidth = StringUtils.trimToNull(componentContext.getParameter("minWidth"));
        String minHeight = StringUtils.trimToNull(componentContext.getParameter("minHeight"));

        // Browsers leave unchecked checkboxes out of the submission, so absence means false.
        boolean collapsed = componentContext.getParameter("collapsed") != null;

        window.setSize(new Size(width, height));
        config.set("row", row);
        config.set("column", column);
        config.set("rowspan", rowspan);
        config.set("colspan", colspan);
        config.set("align", align);
        config.set("valign", valign);
        config.set("hweight", hweight);
        config.set("vweight", vweight);
        config.set("minWidth", minWidth);
        config.set("minHeight", minHeight);
        config.set("collapsed", collapsed);
    }

    /**
     * Adds no toolbar buttons for this layout.
     */
    protected void renderToolbarButtons(RenderContext renderContext) throws IOException
    {
    }

    protected void renderScriptConstants(Writer out, Locale locale) throws IOException
    {
        // Entries are listed in pairs: six messages cover row, column, width, height, rowspan and
        // colspan.
        RenderUtils.renderScriptConstants(out, Constants.I18N, locale,
            new String[] {
                "ROW_NUMBER_NOT_VALID", "rowNumberNotValid",
                "COL_NUMBER_NOT_VALID", "columnNumberNotValid",
                "WIDTH_NOT_VALID", "widthNotValid",
                "HEIGHT_NOT_VALID", "heightNotValid",
                "ROWSPAN_NOT_VALID", "rowspanNotValid",
                "COLSPAN_NOT_VALID", "colspanNotValid",
            }
        );
    }

    protected void writeConfiguration(Writer out, ConfigDataObject configuration) throws IOException
    {
        int row = 0;
        int column = 0;
        // Spans default to 0 here, unlike the 1 shown by the properties panel for a window without
        // configuration.
        int rowspan = 0;
        int colspan = 0;
        HorizontalAlignment align = null;
        VerticalAlignment valign = null;
        boolean showTitle = false;
        boolean showBorder = false;
        boolean collapsed = false;

        if (configuration != null)
        {
            row = configuration.getInt("row");
            column = configuration.getInt("column");
            rowspan = configuration.getInt("rowspan");
            colspan = configuration.getInt("colspan");
            align = (HorizontalAlignment)configuration.getEnum("align");
            valign = (VerticalAlignment)configuration.getEnum("valign");
            showTitle = configuration.getBoolean("showTitle");
            showBorder = configuration.getBoolean("showBorder");
            collapsed = configuration.getBoolean("collapsed");
        }

        // A window at row 2, column 1 spanning one cell starts "row:2, column:1, rowspan:1,
        // colspan:1".
        out.append("row:").append(String.valueOf(row));
        out.append(", column:").append(String.valueOf(column));
        out.append(", rowspan:").append(String.valueOf(rowspan));
        out.append(", colspan:").append(String.valueOf(colspan));
        // Alignments are written as quoted constant names. An unset alignment writes empty quotes,
        // e.g. "align:''".
        out.append(", align:'").append(align != null ? align.name() : "").append("'");
        out.append(", valign:'").append(valign != null ? valign.name() : "").append("'");
        out.append(", showTitle:").append(String.valueOf(showTitle));
        out.append(", showBorder:").append(String.valueOf(showBorder));
        out.append(", collapsed:").append(String.valueOf(collapsed));
    }

    /**
     * Compares windows by the "row" and "column" values stored in their configurations.
     */
    private static class WindowComparator implements Comparator<Window>
    {
        public int compare(Window w1, Window w2)
        {
            ConfigDataObject config1 = w1.getConfiguration();
            // Every compared window must have a configuration, because getInt is called on it
            // directly.
            assert config1 != null;
            int r1 = config1.getInt("row");
            int c1 = config1.getInt("column");
            ConfigDataObject config2 = w2.getConfiguration();
            assert config2 != null;
            int r2 = config2.getInt("row");
            int c2 = config2.getInt("column");
            // Uses explicit comparisons instead of subtraction, so large values cannot overflow.
            // Row 1, column 5 against row 2, column 0 gives -1 because the rows differ; row 3,
            // column 2 against row 3, column 1 gives 1 from the column.
            return (r1 == r2 ? (c1 == c2 ? 0 : (c1 > c2 ? 1 : -1)) : (r1 > r2 ? 1 : -1));
        }
    }
}
