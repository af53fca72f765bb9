/*
 * Builds a read-only preview of one portlet view and renders it in three ways: an XML fragment
 * with an HTML part for ajax updates, a fixed-width labelled box for reports, and a plain div on a
 * normal page. One of the updateRootComponent methods must run before renderRootComponent or
 * getViewComponent, because both assert that a root component exists. Every
 * RootViewComponentForAjax-based root built here shares one cached instance. Rendering pushes the
 * root's view component and sets read-only, renders, then pops it and clears read-only. Errors
 * collected while preparing the root replace the portlet output with a localized error box.
 */
package com.raldaro.wcf.components.portal.data;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.settings.SimpleState;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.PortalComponentContext;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.components.AbstractContainer;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.portalcomponents.BaseRootComponent;
import com.raldaro.wcf.portal.util.SimpleWindow;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renders a read-only preview of a portlet view, either as a full fragment, as an HTML part or inside a report preview box.
 */
public class PortletPreview extends AbstractContainer {

  /**
   * Box height used only by the report preview; the constructor keeps this default when it
   * receives a null height.
   */
  private String height = "316px";

  protected static final I18n I18N = I18n.getInstance("com.raldaro.wcf.components.portal");

  /**
   * Created on the first updateRootComponent call and then reused by every later root component.
   */
  private BaseRootComponent.RootViewComponentForAjax rootViewComponent;
  protected boolean forReport;

  /**
   * Null until updateRootComponent runs, and replaced on each call; while null, renderPartPreview
   * writes nothing.
   */
  private PreviewRootComponent rootComponent;

  public PortletPreview(@NotNull String id, @NotNull String parentPath, boolean forReport, @Nullable String height) {
    super(id, parentPath);
    this.forReport = forReport;
    if (height != null) {
      this.height = height;
    }
  }

  /**
   * Render the preview with a "preview" label above it. The width of the preview box is fixed.
   */

  @RenderPart("reportletPreview")
  public void renderReportPreview(FragmentContext fragmentContext) throws IOException {
    // The trailing semicolon lets the value be appended straight into the style attribute.
    final String width = "540px;";
    final Writer out = fragmentContext.getOut();
    out.append("<div style=\"height: 2em; vertical-align: middle; text-align: center; ");
    // Only Internet Explorer gets an explicit width on the label row, matching the 540px box below
    // it.
    if (fragmentContext.getUserAgent().getType() == UserAgent.Type.ie) {
      out.append("width: ").append(width);
    }
    out.append("\"><label>").append(I18N.getHtmlString(fragmentContext.getLocale(), "preview")).append("</label></div>");
    // Registers the client-side layout for the element id written a few lines below.
    fragmentContext.getScriptOut().append("new PreviewLayout('").append(getId()).append("');\n");
    out.append("<div id=\"").append(getId()).append("\" class=\"border\" style=\"position: relative; width: 540px; height: ").append(height)
      .append("; overflow: auto; margin-top: 2px\">");
    renderRootComponent(fragmentContext);
    out.append("</div>");
    // Scripts and styles gathered while the root rendered are flushed after the box is closed.
    RenderUtils.renderScript(fragmentContext.getOut(), fragmentContext.getScriptOut(), false);
    RenderUtils.renderStyle(out, fragmentContext.getStylesOut());
	}

  @RenderPart("default")
  public void renderPreview(FragmentContext fragmentContext) throws IOException {
    final Writer out = fragmentContext.getOut();
    // The response body is an XML fragment; the preview part is rendered without notifying the
    // portlet, and the collected scripts follow it.
    fragmentContext.setContentType("text/xml; charset=UTF-8");
    out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fragment>\n");
    renderPartPreview(fragmentContext, false);
    RenderUtils.renderScript(out, fragmentContext.getScriptOut(), true);
    out.write("</fragment>\n");
  }

  @Override
  public void render(@NotNull RenderContext renderContext) throws IOException {
    final Writer out = renderContext.getOut();
    renderContext.getScriptOut().append("new PreviewLayout('").append(getId()).append("');\n");
    out.append("<div id=\"").append(getId()).append("\" class=\"portletEditor border\">");
    renderRootComponent(renderContext);
    out.append("</div>");
  }

  /**
   * With notify true, the portlet is told its configuration changed and a view-changed event fires
   * before rendering, so the markup reflects the latest settings.
   */
  public void renderPartPreview(@NotNull FragmentContext fragmentContext, boolean notify) throws IOException {
    if (rootComponent != null) {
      fragmentContext.setViewComponent(getViewComponent());
    }
    if (notify) {
      notifyComponent(fragmentContext);
    }
    final Writer out = fragmentContext.getOut();

    if (rootComponent != null) {
      // The html element names this container's id as its target; CDATA lets the HTML sit inside
      // XML without escaping.
      out.append("<html target=\"").append(getId()).append("\" release=\"true\"><![CDATA[");
      fragmentContext.getScriptOut().append("new PreviewLayout('").append(getId()).append("');\n");
      // renderRootComponent also sets and clears read-only, so after it returns the flag is
      // already false.
      fragmentContext.setReadOnly(true);
      renderRootComponent(fragmentContext);
      fragmentContext.setReadOnly(false);
      RenderUtils.renderStyle(out, fragmentContext.getStylesOut());
      out.append("]]></html>\n");
    }
  }

  public ViewComponent getViewComponent() {
    assert rootComponent != null : "this method should always be called after its generation";
    return rootComponent.getViewComponent();
  }

  public void updateRootComponent(@NotNull ComponentContext componentContext, @NotNull View view) {
    // No window size is passed, so the preview window keeps the size SimpleWindow gives the view.
    rootComponent = new PreviewRootComponent("root", this, view, ((PortalComponentContext) componentContext).getPortalSession(),
                                             getRootViewComponent(componentContext), null);
    addComponent(rootComponent);
  }

  /**
   * Rebuilds the preview from an existing view component, taking its window size and carrying over
   * its context values.
   */
  public void updateRootComponent(@NotNull ComponentContext componentContext, @NotNull ViewComponent viewComponent) {
    View view = viewComponent.getView();
    rootComponent = new PreviewRootComponent("root", this, view, ((PortalComponentContext) componentContext).getPortalSession(),
                                             getRootViewComponent(componentContext), viewComponent.getWindowSize());
    // extra action to maintain context (rootComponent is new/fresh)
    final Context srcContext = viewComponent.getContext();
    // getViewComponent reads the root assigned just above, so this must follow that assignment.
    final Context targetContext = getViewComponent().getContext();
    // Only entries named in the view's context inputs are copied, and copyValidEntries filters
    // them.
    ContextUtils.copyValidEntries(view.getContextInputs(), srcContext, targetContext);
    addComponent(rootComponent);
  }

  public boolean isForReport() {
    return forReport;
  }

  private BaseRootComponent.RootViewComponentForAjax getRootViewComponent(@NotNull ComponentContext componentContext) {
    if (rootViewComponent == null) {
      // Uses this container's id and the portal session's context.
      rootViewComponent = new BaseRootComponent.RootViewComponentForAjax(id, ((PortalComponentContext) componentContext).getPortalSession().getContext());
    }

    return rootViewComponent;
  }

  public void notifyComponent(@NotNull ComponentContext componentContext) {
    if (rootComponent != null) {
      final ViewComponent viewComponent = rootComponent.getViewComponent();
      // Only DataPortlet instances get the configuration callback; the view-changed event fires
      // for any view component.
      if (viewComponent instanceof DataPortlet) {
        ((DataPortlet) viewComponent).configurationUpdated(componentContext);
      }
      viewComponent.getView().fireViewChangedEvent(this);
    }
  }

  public void renderRootComponent(@NotNull RenderContext renderContext) throws IOException {
    assert rootComponent != null : "this method should always be called after its generation";

    renderContext.pushViewComponent(rootComponent.getViewComponent());
    renderContext.setReadOnly(true);

    rootComponent.render(renderContext);

    // Read-only is cleared, not restored, so a caller that had it set before this call finds it
    // false afterwards.
    renderContext.popViewComponent();
    renderContext.setReadOnly(false);
  }

  public static class PreviewRootComponent extends BaseRootComponent {

    public PreviewRootComponent(@NotNull String id, @NotNull Container container, @NotNull View view, @NotNull PortalSession portalSession,
                                @NotNull BaseRootComponent.RootViewComponentForAjax viewComponent, @Nullable Size windowSize) {
      super(id, container, null, true, portalSession, viewComponent);
      // The window wraps the view; a given size overrides its own, and a fresh SimpleState keeps
      // preview state separate from any other window.
      final SimpleWindow window = new SimpleWindow(view);
      if (windowSize != null) {
        window.setSize(windowSize);
      }
      init(window, new SimpleState());
    }

    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {
      final Writer out = renderContext.getOut();
      // Preparation runs first so that any problems it records are in the error list checked next;
      // any error replaces the whole portlet output.
      prepareForRender(renderContext);
      final List<String> errors = renderContext.getErrors();
      if (!errors.isEmpty()) {
        out.append("<div class=\"errorDetailBox\" style=\"padding: 1em; width: 40em; \">")
          .append(PortletPreview.I18N.getHtmlString(renderContext.getLocale(), "errorPreview")).append("</div>");
      } else {
        super.render(renderContext);
      }
    }
  }
}
