package com.raldaro.wcf.portal.portalcomponents;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.Scrollbars;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.PopupType;
import com.raldaro.wcf.core.module.sizing.ComponentSizing;
import com.raldaro.wcf.core.module.sizing.SizeBehaviour;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.PopupWindow;
import com.raldaro.wcf.portal.RootComponent;
import com.raldaro.wcf.portal.ajax.AjaxDelegateFactory;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.util.Attributes;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.portal.util.TimeRangeRenderUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A popup window.
 */

public abstract class BasePopupWindow extends AbstractComponent implements PopupWindow {

  /** the default maximum width. */
  protected static final String MAXIMUM_WIDTH = "640";

  /** the default maximum height. */
  protected static final String MAXIMUM_HEIGHT = "480";

  /** the container of this popup. */
  private final RootComponent container;

  /** the type of modality of this popup. */
  protected final PopupType type;

  /** the path of this popup. */
  protected final String path;
  
  /** Delegate to the nested ViewComponent. */
  protected final AjaxDelegate nestedComponent;

  /** is this popup currently on the page? */
  protected boolean rendered;
  /**
   * Set only by updateTimestamp, which render and renderIfChanged call before writing anything, so
   * it holds the timestamp of the most recent render and stays null until then.
   */
  private Calendar timestamp;

  /**
   * Constructor for BasePopupWindow.
   * 
   * @param container     the container for this popup.
   * @param id            the id for this popup.
   * @param type          the type of modality for this popup.
   * @param viewComponent the nested ViewComponent.
   */
  protected BasePopupWindow(final RootComponent container, final String id, final PopupType type, final ViewComponent viewComponent) {
    super(id);
    this.container = container;
    this.type = type;
    // The path nests under the container's path, for example container "/root" and id "p1" give
    // "/root/p1".
    this.path = container.getPath() + '/' + id;
    // The delegate receives this popup while the base constructor is still running, so subclass
    // fields are not yet assigned at this point.
    this.nestedComponent = AjaxDelegateFactory.create(this, viewComponent);
  }


  public boolean isRendered() {
    return rendered;
  }

  void suspend() {
    nestedComponent.suspend();
  }

  @NotNull
  public String getPath() {
    return path;
  }

  public Container getContainer() {
    return container;
  }


  public AjaxDelegate getNestedComponent() {
    return nestedComponent;
  }


  @NotNull
  public Calendar getTimestamp() {
    return timestamp;
  }

  
  /**
   * Every id resolves to the nested delegate, because the popup holds that single child.
   */
  public Component getComponent(@NotNull final String componentId) {
    return nestedComponent;
  }


  /**
   * Renders this popup.
   */
  @RenderPart("default")
  public void renderDefaultPart(@NotNull final FragmentContext fragmentContext) throws IOException {
    // The fragment is an XML document, so the type is set before the XML declaration is written.
    fragmentContext.setContentType("text/xml; charset=UTF-8");
    
    final Writer out = fragmentContext.getOut();
    out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
       .append("<fragment popup=\"true\">\n");

    // Rendering fills the script writer as a side effect, so scripts must be flushed after the
    // popup element and before the fragment is closed.
    renderInFragment(fragmentContext);

    RenderUtils.renderScript(out, fragmentContext.getScriptOut(), true);
    out.append("</fragment>\n");
  }

  protected void renderInFragment(final RenderContext renderContext) throws IOException {
    final Writer out = renderContext.getOut();
    out.append("<popup type=\"")
      .append(type.name());
    // The type attribute's quote is still open here. An override must begin with a quote to close
    // it and leave its own last value unquoted, because the next append closes it.
    renderOtherFragmentAttributes(out);
    out.append("\"><![CDATA[");
    render(renderContext, true);
    out.append("]]></popup>\n");
    
  }

  /**
   * Appended to the first line of the popup part if neeed so that subclasses may add
   * extra attributes.  Does nothing here.
   * 
   * @param out the writer to output to.
   * @throws IOException when something goes wrong.
   */
  protected void renderOtherFragmentAttributes(@NotNull final Writer out) throws IOException {
    // Default does nothing.
  }


  /** @return whether this view accepts titles. */
  protected abstract boolean hasTitle();

  /**
   * Renders the nested component.
   * 
   * @param renderContext the render context.
   * @param renderStyle   flag to indicate whether the style should be rendered.
   * @throws IOException when something goes wrong.
   */
  protected abstract void renderNestedComponent(@NotNull final RenderContext renderContext, final boolean renderStyle) throws IOException;

 
  protected void updateTimestamp(final RenderContext renderContext) {
    timestamp = renderContext.getTimestamp();
  }

  /**
   * Renders the popup.
   * 
   * @param renderContext the render context.
   * @param renderStyle flag to indicate whether the style should be rendered.
   * @throws IOException when something goes wrong.
   */
  protected void render(@NotNull final RenderContext renderContext, final boolean renderStyle) throws IOException {
    final ViewComponent viewComponent = nestedComponent.getViewComponent();
    // The timestamp is refreshed first so it matches the render context used for the nested
    // output.
    updateTimestamp(renderContext);
    // Every push must be matched by the pop below so later renders see the enclosing view again.
    renderContext.pushViewComponent(viewComponent);
    try {
      viewComponent.evaluateContext(renderContext, false);
      renderNestedComponent(renderContext, renderStyle);
    } finally {
      renderContext.popViewComponent();
    }

    // Set only after a complete render, so a render that throws leaves the popup counted as not
    // yet on the page.
    rendered = true;
  }


  /**
   * Renders the component in this component.
   * 
   * @param renderContext the render context.
   * @param renderOptions whether the options should be rendered here.  Some components render
   *                      them elsewhere.
   * @throws IOException when something goes wrong.
   */
  protected void renderComponent(@NotNull final RenderContext renderContext, final boolean renderOptions) throws IOException {
    final ViewComponent viewComponent = nestedComponent.getViewComponent();
    
    final Writer out = renderContext.getOut();
    final String contextPath = renderContext.getContextPath();
    // A form view needs a form element so the form action can be attached to it.
    final String element = viewComponent.isForm() ? "form" : "div";

    out.append("<").append(element)
       .append(" id=\"").append(viewComponent.getGuid()).append("_componentBody");
    
    // Margins are applied through a css class.
    if (viewComponent.needsMargins()) {
      out.append("\" class=\"portalMargin");
    }
    // Until the closing quote below, the helpers write into this open style attribute.
    out.append("\" style=\"");
    nestedComponent.renderBackgroundCSS(renderContext);
    if (renderOptions) {
      renderOptions(out, viewComponent);
    }

    if (viewComponent.isForm()) {
      ComponentUtils.renderFormAction(out, contextPath, nestedComponent);
    }
    out.append("\">");

    nestedComponent.render(renderContext);

    out.append("</").append(element).append(">");                                          
  }

  /**
   * Renders the time range header.
   *
   * @param renderContext the render context.
   * @throws IOException when something goes wrong.
   */
  protected void renderTimeRangeHeader(@NotNull final RenderContext renderContext) throws IOException {
    final TimeRange timeRange = nestedComponent.getViewComponent().getTimeRange();
    // The header is shown only when the popup's range differs from the root view's range and has a
    // fixed end.
    if(container.getRootViewComponent().getTimeRange().equals(timeRange) || timeRange.endsWithNow()) {
      return;
    }

    final String contextPath = renderContext.getContextPath();
    final Locale locale = renderContext.getLocale();
    final String themePath = renderContext.getTheme().getRequestUrl();
    final String imageExt = renderContext.getUserAgent().getImageExt();

    final Writer out = renderContext.getOut();
    out.append("<div class=\"timeRangeHeader\">")
       .append("<img src=\"").append(contextPath).append(themePath).append("/images/timerange/diagnostic-header").append(imageExt)
       .append("\" width=\"16\" height=\"16\" alt=\"\"/>")
       .append(Constants.I18N.getString(locale, "diagnosticTimeRange",
                  new Object[]{TimeRangeRenderUtils.getTimeRangeInfoLabel(timeRange, renderContext,
                                                                          TimeRangeRenderUtils.Style.absolute, true, false)}))
       .append("</div>");      
  }
  
  /**
   * renders the options for this popup.
   * 
   * @param out           the writer to ouput to.
   * @param viewComponent the view component.
   * @throws IOException when something goes wrong.
   */
  private static void renderOptions(@NotNull final Writer out, @NotNull final ViewComponent viewComponent) throws IOException {
    // There are three paths. An unconfigured view gets only the default 640x480 maximum. Legacy
    // sizing takes preferred sizes and scrollbars from the popup options. Otherwise preferred
    // sizes come from the sizing behaviour.
    final ConfigDataObject config = viewComponent.getConfiguration();
    // The view might not have been configured yet.
    if (config != null) {
      final ComponentSizing sizing = (ComponentSizing) config.get("sizing");
      // A configured view is expected to carry sizing; the assertion runs only when assertions are
      // enabled.
      assert sizing != null : "The value of sizing should not be null";
      ConfigDataObject options = null;
      // Not every configuration type declares popupOptions, so the property is checked before it
      // is read.
      if (config.getType().hasProperty("popupOptions")) {
        options = config.getDataObject("popupOptions");
      }
      if (options != null && options.getBoolean("useLegacySizing")) {
        final Attributes attrs = new Attributes();
        
        if (options.getBoolean("usePreferredWidth")) {
          attrs.add("prefWidth", String.valueOf(sizing.getPreferredWidth()));
        }
        if (options.getBoolean("usePreferredHeight")) {
          attrs.add("prefHeight", String.valueOf(sizing.getPreferredHeight()));
        }

        attrs.add("maxWidth", options.getString("maximumWidth"));
        attrs.add("maxHeight", options.getString("maximumHeight"));

        // This changes the view component's scrollbars before their style is written.
        viewComponent.setScrollbars((Scrollbars) options.getEnum("scrollbars"));
        ComponentUtils.renderScrollbarsStyle(out, viewComponent);

        attrs.render(out);
      } else {
        final Attributes attrs = new Attributes();
        
        // Preferred sizes are emitted only for dimensions whose behaviour is specified; other
        // dimensions are left to the client.
        if (sizing.getWidthBehaviour() == SizeBehaviour.specified) {
          attrs.add("prefWidth", String.valueOf(sizing.getPreferredWidth()));
        }
        if (sizing.getHeightBehaviour() == SizeBehaviour.specified) {
          attrs.add("prefHeight", String.valueOf(sizing.getPreferredHeight()));
        }

        // Without popup options, the default maximum of "640" by "480" applies.
        attrs.add("maxWidth", options == null ? MAXIMUM_WIDTH : options.getString("maximumWidth"));
        attrs.add("maxHeight", options == null ? MAXIMUM_HEIGHT : options.getString("maximumHeight"));

        attrs.render(out);
      }
    } else {
      final Attributes attrs = new Attributes();
      attrs.add("maxWidth", MAXIMUM_WIDTH);
      attrs.add("maxHeight", MAXIMUM_HEIGHT);
      attrs.render(out);
    }
  }

  @Nullable
  protected static ConfigDataObject getPopupOptions(@NotNull final ViewComponent viewComponent) {
    ConfigDataObject options = null;
    final ConfigDataObject config = viewComponent.getConfiguration();
    if (config != null && config.getType().hasProperty("popupOptions")) {
      options = config.getDataObject("popupOptions");
    }
    return options;
  }
}
