/*
 * Properties editor for windows inside the bean input container: the form shows the grid placement
 * fields, but only row, align, hweight and minWidth are saved to the window configuration.
 * updateWindow goes straight to updateWindowFields, and updateCompositeView compacts row numbers
 * after the superclass update so the rows in use become consecutive. Labels come from the
 * container component's own message bundle rather than the shared one used by BaseRowColumnEditor.
 */
package com.raldaro.wcf.portal.editors.view;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.info.ComponentManager;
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

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class BeanInputContainerEditor extends ComplexLayoutEditor {
  private static final Log LOG = LogFactory.getLog(BeanInputContainerEditor.class);
  private static final String BEAN_INPUT_CONTAINER_ID = "wcf.bean-input.container";
  /**
   * Resolved once at class initialisation from the component info registered under
   * BEAN_INPUT_CONTAINER_ID; it supplies every label in the properties panel.
   */
  private static final I18n BEAN_CONTAINER_I18N =
      ComponentManager.getViewComponentInfo(BEAN_INPUT_CONTAINER_ID).getI18n();

  public BeanInputContainerEditor(@NotNull String id, @NotNull String parentPath,
                                  @NotNull ModuleItemEditorContainer container,
                                  @NotNull Module module) {
    super(id, parentPath, container, module);
  }

  @Override
  protected String getLayoutEditorName() {
    return "BeanInputContainerEditor";
  }

  @Override
  public void renderPropertiesPanel(@NotNull Writer out, @NotNull Locale locale,
                                    @NotNull Window window) throws IOException {
    // Unlike BaseRowColumnEditor, the type key is fixed to this container's id rather than taken
    // from a subclass.
    final ConfigType wroot = ConfigTypeRegistry.getType("component." + BEAN_INPUT_CONTAINER_ID, "WindowRoot");
    assert wroot != null : "The window root type shouldn't be null";
    final EnumConfigType talign = (EnumConfigType)wroot.getProperty("align").getValueType();
    final EnumConfigType tvalign = (EnumConfigType)wroot.getProperty("valign").getValueType();

    String row = "0";
    String column = "0";
    HorizontalAlignment align = null;
    String hweight = null;
    String vweight = null;
    String minWidth = null;
    String minHeight = null;

    // Only row, column, align, hweight and minWidth are read back; valign, vweight and minHeight
    // always render empty.
    final ConfigDataObject config = window.getConfiguration();
    if (config != null) {
      row = config.getString("row");
      column = config.getString("column");
      align = config.getEnum("align");
      hweight = config.getString("hweight");
      minWidth = config.getString("minWidth");
    }

    EditorUtils.renderSizeFields(out, locale, window.getSize(), false);

    out.write("<div>");
    RenderUtils.renderTextField(out, Constants.I18N, locale, "row", "row", "2", row,
                                false, false, (String[][]) null);
    // Column, valign, vweight and minHeight are rendered with this boolean argument set to true,
    // and updateWindowFields reads none of them from the request.
    RenderUtils.renderTextField(out, Constants.I18N, locale, "column", "column", "2", column,
                                true, false, (String[][]) null);

    out.write("</div><div>");
    RenderUtils.renderLabel(out, BEAN_CONTAINER_I18N, locale, "type.WindowRoot.property.align.name",
                            "align");
    RenderUtils.renderSelect(out, locale, "align", align != null ? align.name() : null,
                             new EnumTypeOptions(talign), false, (String[][]) null);
    out.write("</div><div>");
    RenderUtils.renderLabel(out, BEAN_CONTAINER_I18N, locale, "type.WindowRoot.property.valign.name",
                            "valign");
    RenderUtils.renderSelect(out, locale, "valign", null, new EnumTypeOptions(tvalign),
                             true, (String[][]) null);
    out.append("</div><div>");
    RenderUtils.renderTextField(out, BEAN_CONTAINER_I18N, locale, "type.WindowRoot.property.hweight.name",
                                "hweight", "2", hweight, false, false, (String[][]) null);
    out.append("</div><div>");
    RenderUtils.renderTextField(out, BEAN_CONTAINER_I18N, locale, "type.WindowRoot.property.vweight.name",
                                "vweight", "2", vweight, true, false, (String[][]) null);
    out.append("</div><div>");
    RenderUtils.renderTextField(out, BEAN_CONTAINER_I18N, locale, "type.WindowRoot.property.minWidth.name",
                                "minWidth", "2", minWidth, false, false, (String[][]) null);
    out.append("</div><div>");
    RenderUtils.renderTextField(out, BEAN_CONTAINER_I18N, locale, "type.WindowRoot.property.minHeight.name",
        "minHeight", "2", minHeight, true, false, (String[][]) null);
    // Unlike the base row/column form, no scrollbar or show options follow the grid fields.
    out.append("</div>");
  }

  @Override
  public void updateCompositeView() {
    super.updateCompositeView();

    // Update row values
    int current_src_row = 0;
    // Compacts the rows in use into a consecutive sequence: rows 0, 0, 2, 5 become 0, 0, 1, 2. The
    // source counter tracks the last distinct row seen and the destination counter its new number;
    // a window is rewritten only when the two differ, so rows 0, 1, 2 are left untouched.
    int current_dest_row = 0;
    // Iteration is expected to be in ascending row order. A row lower than the previous one is
    // mapped to the current destination row. Windows without a configuration are skipped.
    for (Window win : getWorkingCopy().getWindows()) {
      ConfigDataObject config = win.getConfiguration();
      if (config == null) {
        continue;
      }
      // Holds the window's row value, which drives the renumbering.
      final int col = config.getInt("row");
      if (col > current_src_row) {
        current_dest_row++;
        current_src_row = col;
      }

      if (current_src_row != current_dest_row) {
        config.set("row", current_dest_row);
      }
    }
  }

  @Override
  protected void updateWindowFields(ComponentContext componentContext, Window window) {
    // A missing configuration is created for the component; if creation fails, the update ends
    // with a warning.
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
    final Length height =parseLength(componentContext, false);
    // Row must parse as an integer and align must name a HorizontalAlignment constant, otherwise
    // an exception is thrown before anything is written.
    final int row = Integer.parseInt(componentContext.getParameter("row"));
    final HorizontalAlignment align = HorizontalAlignment.valueOf(componentContext.getParameter("align"));
    final String hweight = StringUtils.trimToNull(componentContext.getParameter("hweight"));
    final String minWidth = StringUtils.trimToNull(componentContext.getParameter("minWidth"));

    window.setSize(new Size(width, height));

    // Column and valign are not set here, so the values already stored stay in place.
    config.set("row", row);
    config.set("align", align);
    config.set("hweight", hweight);
    config.set("minWidth", minWidth);
  }

  @Override
  protected void renderToolbarButtons(RenderContext renderContext) throws IOException {
  }

  @Override
  protected void renderScriptConstants(Writer out, Locale locale) throws IOException {
    // Only the row and width messages are registered, unlike the four in BaseRowColumnEditor.
    RenderUtils.renderScriptConstants(out, Constants.I18N, locale,
                                      new String[] {"ROW_NUMBER_NOT_VALID", "rowNumberNotValid",
                                                    "WIDTH_NOT_VALID", "widthNotValid"});
  }

  /**
   * Writes only row, column and align; a missing configuration yields row:0, column:0, align:''.
   */
  @Override
  protected void writeConfiguration(Writer out, ConfigDataObject config) throws IOException {
    int row = 0;
    int column = 0;
    HorizontalAlignment align  = null;

    if (config != null) {
      row = config.getInt("row");
      column = config.getInt("column");
      align = config.getEnum("align");
    }

    out.append("row:").append(String.valueOf(row));
    out.append(", column:").append(String.valueOf(column));
    out.append(", align:'").append(align != null ? align.name() : "").append("'");
  }

  @Override
  protected void updateWindow(ComponentContext componentContext, Window window) {
    updateWindowFields(componentContext, window);
  }
}
