/*
 * Provides the configuration editor for reportlets that carry a north page decoration. It renders
 * a height row (default checkbox, height field, unit select) plus a client-side
 * PageDecorationEditor script. On save it converts the entered height to points and resizes the
 * decoration window. Validators, options and further decoration settings are delegated to
 * northEditor, and an image dialog is reachable as a sub-component through getComponent. north and
 * northEditor are not set here and must be assigned before rendering or saving, since those paths
 * dereference them.
 */
package com.raldaro.wcf.components.portal.components;

import com.raldaro.wcf.components.pagedecoration.PageDecoration;
import com.raldaro.wcf.components.portal.data.CustomizablePortlet;
import com.raldaro.wcf.components.portal.data.DataPortletContainer;
import com.raldaro.wcf.components.portal.data.DataPortletEditor;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.types.Length;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.dialogs.ImageReferenceDialog;
import com.raldaro.wcf.portal.pdf.PaperUnit;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *  Abstract class for reportlet editors having page decoration in configuration.
 *  <br>
 *  AbstractDecorationReportletEditor contains editor of height of page decoration.
 *  It also allows to change options of page decoration.
 */
public abstract class AbstractDecorationReportletEditor extends DataPortletEditor {

  /** Sub-component id for image selection dialog */
  private static final String IMAGE_SELECTOR = "imageSelector";
  protected PageDecorationEditor northEditor;
  protected PageDecoration north;
  protected PaperUnit globalUnit = PaperUnit.points;

  /** Components */
  private ImageReferenceDialog imageSelector;

  protected AbstractDecorationReportletEditor(@NotNull CustomizablePortlet portlet, @NotNull String titleKey) {
    super(portlet, titleKey);
    // Replaces the points default with the unit saved in the configuration under units.
    globalUnit = (PaperUnit)config.get("units");
    // getComponent matches against this dialog's id to route requests to it; its module is the one
    // of the portlet's view.
    imageSelector = new ImageReferenceDialog(path, IMAGE_SELECTOR);
    imageSelector.setModule(portlet.getViewComponent().getView().getModule());
  }

  @Override
  public Component getComponent(@NotNull String componentId) {
    if (imageSelector.getId().equals(componentId))
      return imageSelector;
    if ("wcf.pageDecorationEditor".equals(componentId))
      return northEditor;
    return super.getComponent(componentId);
  }

  @Override
  protected void processField(@NotNull ComponentContext componentContext, @NotNull String name, @Nullable String value) {
  }

  @ProcessAction("updateImage")
  public String updateImage(@NotNull ActionContext actionContext) {
    String imgUrl = actionContext.getParameter("imgUrl");

    // A blank or missing imgUrl leaves the dialog's image unchanged.
    if (StringUtils.isNotEmpty(imgUrl)) {
      assert imgUrl != null;
      imageSelector.updateImage(imgUrl);
    }
    return null;
  }

  @Override
  @ProcessAction("saveConfig")
  public String changeViewConfig(@NotNull ActionContext actionContext) {
    // Starts from the default height, which is kept when the defaultHeight parameter arrives
    // non-blank.
    int view_height = north.getDefaultHeight();
    // When the checkbox is unchecked, the unit from globalUnitField is saved to the config and the
    // height is converted from that unit to points and rounded; for example, unit points and
    // height 120 give 120. A missing unit makes valueOf throw, and a non-numeric height makes
    // parseInt throw after the unit was written.
    if (StringUtils.trimToNull(actionContext.getParameter("defaultHeight")) == null) {
      String gu = StringUtils.trimToNull(actionContext.getParameter("globalUnitField"));
      assert globalUnit != null : "The global unit should never be null";
      PaperUnit pUnit = PaperUnit.valueOf(gu);
      config.set("units", pUnit);
      int vh = Integer.parseInt(actionContext.getParameter("height"));
      view_height = (int) Math.round(pUnit.getMeasure(vh).getAs(PaperUnit.points.getUnit()));
    }
    northEditor.changeViewConfig(actionContext);
    Window w = north.getWindow();
    // Keeps the window width and replaces only its height.
    w.setSize(new Size(w.getSize().getWidth(), new Length(view_height)));
    // Clears oldConfig, then stores through the container, which must be a DataPortletContainer
    // for the cast to succeed.
    oldConfig = null;
    ((DataPortletContainer) portlet.getViewComponent().getContainer()).store(actionContext);
    notifyComponent(actionContext);
    return null;
  }

  @Override
  public void renderValidators(@NotNull RenderContext renderContext) throws IOException {
    northEditor.renderValidators(renderContext);
  }

  @Override
  protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
    renderScript(renderContext);
    renderHeightFieldsTable(renderContext);
  }

  protected void renderScript(RenderContext renderContext) throws IOException {
    Writer scriptOut = renderContext.getScriptOut();
    // Emits new PageDecorationEditor('elementId', 'path', {…}, {…}). The delegated validator and
    // option renders run between the appends, so what they write to the script output falls inside
    // the first and second braces.
    scriptOut.append("new PageDecorationEditor('").append(elementId).append("', '").append(path).append("', {");
    renderValidators(renderContext);
    scriptOut.append("}, {");
    renderOptions(renderContext);
    scriptOut.append("})\n");
  }

  private void renderHeightFieldsTable(@NotNull RenderContext renderContext) throws IOException {
    // The decoration counts as default when its height equals the default height. This checks the
    // box, and the same flag goes to the height field and unit select.
    boolean isDefault = north.getHeight() == north.getDefaultHeight();
    Writer out = renderContext.getOut();
    Locale locale = renderContext.getLocale();
    out.append("<table class=\"fieldTable\" style=\"margin-bottom: 10px; \"><tr><td>");
    RenderUtils.renderLabel(out, Constants.I18N, locale, "height", "height");
    out.append("</td><td>");
    RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "defaultHeight", "defaultHeight", null, null, isDefault, false, (String[][]) null);
    // Height is held in points and shown in the global unit, rounded; with points selected a
    // height of 72 shows as 72.
    RenderUtils.renderTextInput(out, "height", "3", String.valueOf(Math.round(PaperUnit.points.getMeasure(north.getHeight()).getAs(globalUnit.getUnit())))
        , isDefault, (String[][]) null);
    out.append("</td><td>");
    RenderUtils.renderSelect(out, north.getI18n(), locale, "globalUnitField", null, globalUnit, PageDecorationEditor.SIMPLE_PAPER_UNITS, isDefault, (String[][]) null);
    out.append("</td></tr></table>");
  }

  @Override
  protected void renderOptions(@NotNull RenderContext renderContext) throws IOException {
    northEditor.renderOptions(renderContext);
  }
}
