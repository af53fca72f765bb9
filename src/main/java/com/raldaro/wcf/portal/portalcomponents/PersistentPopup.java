package com.raldaro.wcf.portal.portalcomponents;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.PopupType;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.RootComponent;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

/**
 * A persistent popup window.
 */

public class PersistentPopup extends BasePopupWindow {
  /** does this popup allow maximizing? */
  private final boolean allowMaximize;
  /** is the component using legacy sizing? */  
  private final boolean useLegacySizing;
  /** should the ie6 workaround be used? */
  private final boolean useIE6Workaround;
  
  /** the maximum width for this popup. */
  private final String maximumWidth;
  /** the maximum height for this popup. */
  private final String maximumHeight;

  /** the x position of the popup. */
  private String xPos = "0";
  /** the y position of the popup. */
  private String yPos = "0";

  /** is this popup currently maximized? */
  private boolean maximized;

  /**
   * Constructor for PersistentPopup.
   * 
   * @param container     the container for the popup.
   * @param id            the id for the popup.
   * @param type          the type of modality for the popup.
   * @param viewComponent the nested ViewComponent.
   */
  public PersistentPopup(final RootComponent container, final String id, final PopupType type, final ViewComponent viewComponent) {
    super(container, id, type, viewComponent);

    // Options are read once here, so later configuration changes do not affect this popup.
    final ConfigDataObject options = getPopupOptions(viewComponent);
    // The view might not have been configured yet.
    if (options != null) {
      allowMaximize = options.getBoolean("allowMaximize");
      useLegacySizing = options.getBoolean("useLegacySizing");
      useIE6Workaround = options.getBoolean("useIE6Workaround");
      maximumWidth = options.getString("maximumWidth");
      maximumHeight = options.getString("maximumHeight");
    } else {
      // These defaults match the unconfigured path in the base class's sizing.
      allowMaximize = false;
      useLegacySizing = false;
      useIE6Workaround = false;
      maximumWidth = MAXIMUM_WIDTH;
      maximumHeight = MAXIMUM_HEIGHT;
    }
  }


  /**
   * Returns true, this popup supports titles.
   * 
   * @return true.
   */
  protected boolean hasTitle() {
    return true;
  }

  /**
   * Renders this popup.
   * 
   * @param renderContext the render context.
   * @throws IOException when something goes wrong.
   */
  public void render(@NotNull final RenderContext renderContext) throws IOException {
    // Output the script in RenderContext.
    final Writer scriptOut = renderContext.getScriptOut();
    scriptOut.append("new ");

    if (useLegacySizing) {
      scriptOut.append("Legacy");
    }
    // Example for a modal popup that is not maximized, not legacy, and not yet rendered: new
    // PersistentPopup('g1', '/root/p1', true, 640, 480, true, true);. Width and height are written
    // as raw script, so they must be numbers.
    scriptOut.append("PersistentPopup('").append(guid).append("', '").append(path).append("', ").append(String.valueOf(type == PopupType.modal));
    if (!useLegacySizing) {
      scriptOut.append(", ").append(maximumWidth).append(", ").append(maximumHeight);
    }
    scriptOut.append(", true");
    // Read before render(renderContext, false) below sets rendered, so the first render passes
    // true.
    scriptOut.append(", ").append(String.valueOf(!rendered));
    // The maximized flag is passed only when it is set, so it is an optional last argument.
    if (maximized) {
      scriptOut.append(", true");
    }
    scriptOut.append(");\n");

    final Writer out = renderContext.getOut();
    // Positions default to "0" and are HTML-escaped because they come from request parameters.
    out.append("<div id=\"").append(this.guid).append("\" class=\"").append("framedBox dialog").append("\" style=\"left: ").append(StringEscapeUtils.escapeHtml(xPos))
      .append("px; top: ").append(StringEscapeUtils.escapeHtml(yPos)).append("px;").append("\">");

    render(renderContext, false);

    out.append("</div>");
  }

  public void renderIfChanged(final RenderContext renderContext, final boolean maximizeBrowserPerformance) throws IOException {
    // A popup already on the page updates only its title and contents. Otherwise the whole
    // fragment is rendered.
    if (rendered) {
      updateTimestamp(renderContext);
      renderContext.pushViewComponent(nestedComponent.getViewComponent());
      try {
        if (hasTitle()) {
          nestedComponent.renderTitleIfChanged(renderContext, maximizeBrowserPerformance, false);
        }
        nestedComponent.renderContentsIfChanged(renderContext, maximizeBrowserPerformance);
      } finally {
        renderContext.popViewComponent();
      }
    } else {
      renderInFragment(renderContext);
    }
  }

  /**
   * Moves this popup.
   * 
   * @param actionContext the action context.
   * @return null.
   */
  @ProcessAction("move")
  public String processMove(final ActionContext actionContext) {
    xPos = toPosition(actionContext.getParameter("x"), xPos);
    yPos = toPosition(actionContext.getParameter("y"), yPos);
    return null;
  }

  /**
   * Returns the given value if it is a plain number, otherwise the current position.
   *
   * @param value   the requested position.
   * @param current the current position.
   * @return the position to use.
   */
  private static String toPosition(final String value, final String current) {
    return value != null && value.matches("-?\\d+(\\.\\d+)?") ? value : current;
  }

  /**
   * Sets whether this window is maximized.
   * 
   * @param actionContext the action context.
   * @return null.
   */
  @ProcessAction("setState")
  public String processMaximizeWindow(final ActionContext actionContext) throws IOException {
    // Any value, even an empty one, counts as maximized. Only the parameter's absence restores the
    // window.
    maximized = actionContext.getParameter("maximized") != null;
    return null;
  }

  /**
   * Renders in a fragment.
   * 
   * @param renderContext the render context.
   * @throws IOException when something goes wrong.
   */
  protected void renderInFragment(final RenderContext renderContext) throws IOException {
    // Output the script in RenderContext.
    final Writer scriptOut = renderContext.getScriptOut();
    scriptOut.append("new ");

    if (useLegacySizing) {
      scriptOut.append("Legacy");
    }
    // The fragment script omits the trailing flags that render passes.
    scriptOut.append("PersistentPopup('").append(guid).append("', '").append(path).append("', ").append(String.valueOf(type == PopupType.modal));
    if (!useLegacySizing) {
      scriptOut.append(", ").append(maximumWidth).append(", ").append(maximumHeight);
    }
    scriptOut.append(");\n");
    super.renderInFragment(renderContext);
  }

  protected void renderOtherFragmentAttributes(@NotNull final Writer out) throws IOException {
    // Begins with a quote to close the open type attribute and leaves the id's quote open for the
    // base class to close.
    out.append("\" id=\"").append(this.guid);
  }
  /**
   * Renders the contents of the popup window.
   * 
   * @param renderContext the render context.
   * @param renderStyle flag to indicate whether the style should be rendered.
   * @throws IOException when something goes wrong.
   */
  protected void renderNestedComponent(@NotNull final RenderContext renderContext, final boolean renderStyle) throws IOException {
    // Only non-CSS3 user agents get the corner and footer divs.
    final boolean css3 = renderContext.getUserAgent().getCssLevel() == UserAgent.CssLevel.css3_wd;
    final ViewComponent viewComponent = nestedComponent.getViewComponent();
    // The IE6 class is added only when the option is set and the user agent reports IE6.
    final boolean enableIE6Hack = useIE6Workaround && UserAgent.CssLevel.ie6 == renderContext.getUserAgent().getCssLevel();

    final Writer out = renderContext.getOut();
    final String contextPath = renderContext.getContextPath();
    final Locale locale = renderContext.getLocale();
    
    out.append("<div class=\"header");
    if (enableIE6Hack) {
      out.append(" ie6workaround");
    }
    out.append("\">"); 
      // add the corners
    if (!css3) {
      out.append("<div class=\"tlcorner\"></div><div class=\"trcorner\"></div>");
    }

    out.append("<div class=\"controls\">"); 
      // Render the customizer link, if needed.
      if (viewComponent.getCustomizer() != null) {
        nestedComponent.renderCustomizerLink(renderContext);
      }

      final String themeUrl = renderContext.getTheme().getRequestUrl();  

      // Render the maximize/restore button
      if (allowMaximize) {
        // The key selects the tooltip text, and the name selects the image file.
        final String key = maximized ? "restore" : "maximize";
        final String name = maximized ? "restore" : "max";
        out.append("<img src=\"").append(contextPath).append(themeUrl).append("/images/window-decorations/").append(name).append(renderContext.getUserAgent().getImageExt())
          .append("\" width=\"10\" height=\"10\" alt=\"\" title=\"").append(Constants.I18N.getHtmlString(locale, key)).append("\" class=\"button\" wcf:action=\"toggle\"/>");
      }

      // Render the close button
      if(nestedComponent.canClosePopup(renderContext)) {
        out.append("<img src=\"").append(contextPath).append(themeUrl).append("/images/window-decorations/close").append(renderContext.getUserAgent().getImageExt())
           .append("\" width=\"10\" height=\"10\" alt=\"\" title=\"").append(Constants.I18N.getHtmlString(locale, "close")).append("\" class=\"button\" wcf:action=\"hide\"/>");
      }
    out.append("</div><div id=\"").append(nestedComponent.getGuid()).append("_componentTitle").append("\" class=\"title\">");

      // Render the title.
      nestedComponent.renderTitle(renderContext, false);
      
    out.append("</div></div><div class=\"body");

    if (enableIE6Hack) {
      out.append(" ie6workaround");
    }
    out.append("\">");
      
    renderTimeRangeHeader(renderContext);

    // Legacy sizing writes options on the component body. Otherwise a sizing-pane script and a
    // guid + "_sp" wrapper are emitted and the options are left out.
    if (useLegacySizing) {
      renderComponent(renderContext, true);
    } else {
      ComponentUtils.renderSizingPane(renderContext.getScriptOut(), guid, viewComponent);
      
      out.append("<div id=\"").append(this.guid).append("_sp").append("\">");
      
      renderComponent(renderContext, false);
      out.append("</div>");
    }
    out.append("</div>");
      // add the bottom
      if (!css3) {
        out.append("<div class=\"footer\"><div class=\"blcorner\"></div><div class=\"brcorner\"></div><div class=\"bmiddle\">&nbsp;</div></div>");
      }

    // The fragment path passes true through the base class's renderInFragment, while render passes
    // false.
    if (renderStyle) {
      RenderUtils.renderStyle(renderContext.getOut(), renderContext.getStylesOut());
    }
  }  

}
