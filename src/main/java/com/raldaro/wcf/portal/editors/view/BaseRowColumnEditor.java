/*
 * Shared editor logic for layouts that place windows on a row/column grid. renderPropertiesPanel
 * builds the HTML form for one window from its configuration, updateWindowFields parses the
 * submitted request parameters back into the window size and configuration, and writeConfiguration
 * writes the placement as a comma-separated key:value fragment. Subclasses supply the layout
 * component id through getLayoutIdName, which selects the registered WindowRoot config type whose
 * align and valign enums feed the select options. The parameter names the form writes (row,
 * column, align, valign, hweight, vweight, minWidth, minHeight) are the ones read back on update,
 * so renaming one side requires the other.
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
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public abstract class BaseRowColumnEditor extends ComplexLayoutEditor {

  private static final Log LOG = LogFactory.getLog(BaseRowColumnEditor.class);
  /**
   * Shared message bundle for most field labels; the option lists still come from the
   * layout-specific type resolved in renderPropertiesPanel.
   */
  private static final I18n COMMON_I18N = ConfigTypeRegistry.getI18N("component.wcf");

  protected BaseRowColumnEditor(@NotNull String id, @NotNull String parentPath,
                            @NotNull ModuleItemEditorContainer container,
                            @NotNull Module module) {
    super(id, parentPath, container, module);
  }

  @Override
  public void renderPropertiesPanel(@NotNull Writer out, @NotNull Locale locale,
                                    @NotNull Window window) throws IOException {
    // The key is "component." plus the subclass id, e.g. "component.wcf.column-layout" for
    // ColumnLayoutEditor. The assert only runs with assertions enabled; otherwise a missing type
    // fails with a NullPointerException on the next line.
    final ConfigType wroot = ConfigTypeRegistry.getType("component." + getLayoutIdName(), "WindowRoot");
    assert wroot != null : "The window root type shouldn't be null";
    // Both casts assume the WindowRoot align and valign properties are enum-typed; their constants
    // become the select options.
    final EnumConfigType talign = (EnumConfigType)wroot.getProperty("align").getValueType();
    final EnumConfigType tvalign = (EnumConfigType)wroot.getProperty("valign").getValueType();

    // Defaults used only when the window has no configuration yet; a null alignment renders its
    // select with no preselected value.
    String row = "0";
    String column = "0";
    HorizontalAlignment align = null;
    VerticalAlignment valign  = null;
    String hweight = null;
    String vweight = null;
    String minWidth = null;
    String minHeight = null;

    final ConfigDataObject config = window.getConfiguration();
    if (config != null) {
      row = config.getString("row");
      column = config.getString("column");
      align = config.getEnum("align");
      valign = config.getEnum("valign");
      hweight = config.getString("hweight");
      vweight = config.getString("vweight");
      minWidth = config.getString("minWidth");
      minHeight = config.getString("minHeight");
    }
    
    // Width and height come first, then each grid field in its own div; every "</div><div>" closes
    // the previous block and opens the next, so inserted fields must keep the tags balanced.
    EditorUtils.renderSizeFields(out, locale, window.getSize(), false);
    
    out.write("<div>");
    // Row and column labels use the portal bundle, the remaining labels use COMMON_I18N.
    RenderUtils.renderTextField(out, Constants.I18N, locale, "row", "row", "2", row, false, false, (String[][]) null);
    RenderUtils.renderTextField(out, Constants.I18N, locale, "column", "column", "2", column, false, false, (String[][]) null);

    out.write("</div><div>");
    RenderUtils.renderLabel(out, COMMON_I18N, locale, "type.ComplexContainerWindowRoot.property.align.name", "align");
    RenderUtils.renderSelect(out, locale, "align", align != null ? align.name() : null,
                             new EnumTypeOptions(talign), false, (String[][]) null);
    out.write("</div><div>");
    RenderUtils.renderLabel(out, COMMON_I18N, locale, "type.ComplexContainerWindowRoot.property.valign.name", "valign");
    RenderUtils.renderSelect(out, locale, "valign", valign != null ? valign.name() : null,
                             new EnumTypeOptions(tvalign), false, (String[][]) null);
    out.append("</div><div>");
    RenderUtils.renderTextField(out, COMMON_I18N, locale, "type.ComplexContainerWindowRoot.property.hweight.name", "hweight", "2",
                                hweight, false, false, (String[][]) null);
    out.append("</div><div>");
    RenderUtils.renderTextField(out, COMMON_I18N, locale, "type.ComplexContainerWindowRoot.property.vweight.name", "vweight", "2",
                                vweight, false, false, (String[][]) null);
    out.append("</div><div>");
    RenderUtils.renderTextField(out, COMMON_I18N, locale, "type.ComplexContainerWindowRoot.property.minWidth.name", "minWidth", "2",
                                minWidth, false, false, (String[][]) null);
    out.append("</div><div>");
    RenderUtils.renderTextField(out, COMMON_I18N, locale, "type.ComplexContainerWindowRoot.property.minHeight.name", "minHeight", "2",
                                minHeight, false, false, (String[][]) null);
    out.append("</div>");
    
    EditorUtils.renderScrollbarSelect(out, locale, window, false);
    renderShowOptions(out, locale, window, false);
  }

  
  /**
   * Component id of the concrete layout, used to find its WindowRoot config type.
   */
  abstract protected String getLayoutIdName();

  @Override
  protected void updateWindowFields(ComponentContext componentContext, Window window) {
    // A window without configuration gets a fresh one for the working copy's component before any
    // field is written; if none can be created the update stops with a warning and the size is
    // left as it was.
    ConfigDataObject config = window.getConfiguration();
    if (config == null) {
      config = ConfigDataUtils.createWindowConfig(getWorkingCopy().getComponentId());
      window.setConfiguration(config);
      if (config == null) {
        LOG.warn("Unable to find configuration for window.");
        return;
      }
    }

    final Length width = parseLength(componentContext, true);
    final Length height = parseLength(componentContext, false);
    // Parsing throws rather than defaulting: a blank or non-numeric row or column raises
    // NumberFormatException, and an align or valign value that is missing or not an enum constant
    // name makes valueOf throw.
    final int row = Integer.parseInt(componentContext.getParameter("row"));
    final int column = Integer.parseInt(componentContext.getParameter("column"));
    final HorizontalAlignment align = HorizontalAlignment.valueOf(componentContext.getParameter("align"));
    final VerticalAlignment valign = VerticalAlignment.valueOf(componentContext.getParameter("valign"));
    // Blank or whitespace-only text becomes null, so clearing a weight or minimum field removes
    // the stored value instead of saving an empty string.
    final String hweight = StringUtils.trimToNull(componentContext.getParameter("hweight"));
    final String vweight = StringUtils.trimToNull(componentContext.getParameter("vweight"));
    final String minWidth = StringUtils.trimToNull(componentContext.getParameter("minWidth"));
    final String minHeight = StringUtils.trimToNull(componentContext.getParameter("minHeight"));

    // The size is set only after all parsing has succeeded, so a parse error leaves both the size
    // and the configuration unchanged.
    window.setSize(new Size(width, height));

    config.set("row", row);
    config.set("column", column);
    config.set("align", align);
    config.set("valign", valign);
    config.set("hweight", hweight);
    config.set("vweight", vweight);
    config.set("minWidth", minWidth);
    config.set("minHeight", minHeight);
  }

  /**
   * No toolbar buttons are rendered for these layouts.
   */
  @Override
  protected void renderToolbarButtons(RenderContext renderContext) throws IOException {
  }

  @Override
  protected void renderScriptConstants(Writer out, Locale locale) throws IOException {
    // Names and keys alternate in the array, so entries must be added two at a time to keep the
    // pairing.
    RenderUtils.renderScriptConstants(out, Constants.I18N, locale,
                                      new String[] {"ROW_NUMBER_NOT_VALID", "rowNumberNotValid",
                                                    "COL_NUMBER_NOT_VALID", "columnNumberNotValid",
                                                    "WIDTH_NOT_VALID", "widthNotValid",
                                                    "HEIGHT_NOT_VALID", "heightNotValid"});
  }

  /**
   * Writes a key:value fragment with no surrounding braces; with no configuration it yields row:0,
   * column:0, align:'', valign:'', showTitle:false, showBorder:false. Enum values are quoted by
   * name and null becomes an empty string. Subclasses append further pairs starting with a comma.
   */
  @Override
  protected void writeConfiguration(Writer out, ConfigDataObject config) throws IOException {
    int row = 0;
    int column = 0;
    HorizontalAlignment align  = null;
    VerticalAlignment valign   = null;
    boolean showTitle  = false;
    boolean showBorder = false;

    if (config != null) {
      row = config.getInt("row");
      column = config.getInt("column");
      align = config.getEnum("align");
      valign = config.getEnum("valign");
      showTitle = config.getBoolean("showTitle");
      showBorder = config.getBoolean("showBorder");
    }

    out.append("row:").append(String.valueOf(row));
    out.append(", column:").append(String.valueOf(column));
    out.append(", align:'").append(align != null ? align.name() : "").append("'");
    out.append(", valign:'").append(valign != null ? valign.name() : "").append("'");
    out.append(", showTitle:").append(String.valueOf(showTitle));
    out.append(", showBorder:").append(String.valueOf(showBorder));
  }
}
