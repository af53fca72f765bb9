/*
 * Lays out a split pane with a navigator on one side and, on the other, a view chosen from the
 * type of the navigator's "currentObject". Configuration is read by init, both at construction and
 * whenever the configured view changes, and init also rebuilds the navigator. On each render,
 * renderContents writes the split-pane script and the navigator. While history is at its first
 * entry, initCurrentView also evaluates the current object, picks a view for its type and caches a
 * root component per view id. It then restarts history with that component and passes the object
 * into the nested view's primary input. When more than one view fits, a menu section offering them
 * is built and merged in updateMenu.
 */
package com.raldaro.wcf.portal.books;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.ViewEvent;
import com.raldaro.wcf.core.module.ViewInfo;
import com.raldaro.wcf.core.module.ViewListener;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.references.ViewReference;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.util.ModuleUtils;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SimpleType;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.FrameContainer;
import com.raldaro.wcf.portal.MenuSection;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.RootComponent;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.menu.MenuUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class BrowserDashboardFrame extends DashboardFrame implements ViewListener
{
  private static final Log LOG = LogFactory.getLog(BrowserDashboardFrame.class);

  /**
   * Id that getComponent resolves to the navigator and that is given to the navigator root
   * component.
   */
  private static final String NAVIGATOR = "navigator";

  /**
   * True selects a vertical split, where position sets the navigator's width; false sets its
   * height.
   */
  private boolean vertical;
  private boolean disableScrollBars;
  /**
   * Divider position, taken from configuration and later replaced by the client's
   * "positionChanged" action; it is escaped into both the script and the style attribute.
   */
  private String position;
  private RootComponent navigator;
  /**
   * Type and list flag of the last object whose views were looked up; initCurrentView skips the
   * lookup while both stay the same.
   */
  private Type currentType;
  private boolean currentIsList;
  /**
   * Null unless the last lookup found more than one view.
   */
  private MenuSection viewsMenu;
  /**
   * Entries are only added here, so switching back to a view reuses its earlier root component and
   * state.
   */
  private final Map<String, RootComponent> containers = new HashMap<String, RootComponent>();

  protected BrowserDashboardFrame(FrameContainer container, String id, PortalSession portalSession, View view)
  {
    super(container, id, portalSession, view);
    // Registering as listener makes viewChanged re-run init, so a changed configuration is picked
    // up after construction.
    view.addListener(this);
    init();
  }

  public void navigatorUpdated()
  {
    // renderContents only re-derives the content view while history is at index 0 or less, so
    // stepping back to the first entry lets the next render follow the navigator again.
    if(history.getCurrentIndex() > 0)
    {
      history.select(0);
    }
  }

  @NotNull
  public String getTitle(@NotNull Locale locale)
  {
    // Falls back to this frame's own view name rather than the base class's error text.
    RootComponent rootComponent = history.getCurrent();
    View currentView = rootComponent == null ? null : rootComponent.getViewComponent().getView();
    return currentView == null ? view.getDisplayName(locale) : currentView.getDisplayName(locale);
  }

  public Component getComponent(@NotNull String componentId)
  {
    // The navigator is not held in history, so its fixed id is checked before delegating.
    if(NAVIGATOR.equals(componentId))
    {
      return navigator;
    }
    else
    {
      return super.getComponent(componentId);
    }
  }

  public void selectComponent(Component component)
  {
    // Selecting the navigator is ignored, so the content pane keeps its current history entry.
    if(navigator != component)
    {
      super.selectComponent(component);
    }
  }

  public void updateMenu(RenderContext renderContext, Map<String, MenuSection> sections)
  {
    super.updateMenu(renderContext, sections);
    // Added after the base sections, so it replaces any section with the same id.
    if(viewsMenu != null)
    {
      sections.put(viewsMenu.getId(), viewsMenu);
    }
  }

  @ProcessAction("setView")
  public String processSetView(ActionContext actionContext) throws IOException
  {
    // The chosen view restarts history; returning path makes this frame the target that is
    // redrawn.
    setCurrentView(actionContext.getParameter("id"));
    return path;
  }

  @ProcessAction("positionChanged")
  public String processPositionChanged(ActionContext actionContext) throws IOException
  {
    // Only stores the value for the next render; returning null signals there is nothing to
    // redraw.
    position = actionContext.getParameter("position");
    return null;
  }

  public void render(@NotNull RenderContext renderContext) throws IOException
  {
    Writer out = renderContext.getOut();
    out.write("<div id=\"portalContents\" class=\"center");
    if(renderContext.isPrintFmt())
    {
      out.append(" maximized");
    }
    out.append("\">");
    renderContents(renderContext);
    out.write("</div>");
  }

  @RenderPart("default")
  public void renderDefaultPart(@NotNull FragmentContext fragmentContext) throws IOException
  {
    // The current root is prepared before any output is written.
    RootComponent rootComponent = history.getCurrent();
    if(rootComponent != null)
    {
      rootComponent.prepareForRender(fragmentContext);
    }
    fragmentContext.setContentType("text/xml; charset=UTF-8");
    Writer out = fragmentContext.getOut();
    out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
      "<fragment>\n");

    // The markup goes into the element named by target, wrapped in CDATA so its tags pass through
    // the XML fragment unparsed.
    out.write("<html target=\"portalContents\" release=\"true\"><![CDATA[");
    renderContents(fragmentContext);
    out.write("]]></html>\n");

    // Script queued while rendering the contents is written after the html element.
    RenderUtils.renderScript(out, fragmentContext.getScriptOut(), true);
    out.write("</fragment>\n");
  }

  public void viewChanged(@NotNull ViewEvent event)
  {
    // Re-reading configuration replaces the navigator and clears currentType, so the next render
    // repeats the view lookup.
    init();
  }

  private void init()
  {
    ConfigDataObject configuration = view.getConfiguration();
    String direction = configuration.getEnumValue("direction");
    // Any direction other than "vertical", including a missing one, gives a horizontal split.
    vertical = "vertical".equals(direction);
    position = configuration.getString("dividerPosition");
    disableScrollBars = configuration.getBoolean("disableNavigatorScrollBars");
    ViewReference ref = (ViewReference) view.getConfiguration().get("navigator");
    assert ref != null : "The navigator property should not be null";
    navigator = new NavigatorRootComponent(NAVIGATOR, this, ref.getViewId(), portalSession);
    // Forces initCurrentView to look up views again, even for an object of the same type.
    currentType = null;
  }

  private void renderContents(RenderContext renderContext) throws IOException
  {
    // Queues script that builds the split pane from the container id, the escaped divider position
    // and this frame's path.
    renderContext.getScriptOut().append("new ").append(vertical ? "Vertical" : "Horizontal").
      append("SplitPane('portalContents', '").append(escapeJs(position)).
      append("', '").append(getPath()).append("');\n").
      append("new StretchContentsLayout();\n");

    Writer out = renderContext.getOut();
    // For a vertical split at "30%", this writes "overflow: auto; width: 30%" unless scroll bars
    // are disabled, which gives "hidden".
    out.append("<div style=\"overflow: ").append(disableScrollBars ? "hidden" : "auto").append("; ").
      append(vertical ? "width" : "height").append(": ").append(escapeHtml(position)).append("\">");
    if(navigator != null)
    {
      // The content view is chosen between preparing and rendering the navigator, using the
      // navigator's current object.
      navigator.prepareForRender(renderContext);
      if(history.getCurrentIndex() <= 0)
      {
        initCurrentView(renderContext);
      }
      navigator.render(renderContext);
    }
    out.write("</div><div id=\"pageContents\" style=\"display: none\">");
    renderCurrentWindow(renderContext);
    out.write("</div>");
  }

  private void initCurrentView(ComponentContext componentContext)
  {
    // If evaluation fails, the warning is logged and the RuntimeValue itself stays. It then
    // matches neither branch below, so the type stays null and history is cleared.
    Object currentObject = navigator.getViewComponent().getContext().get("currentObject");
    if(currentObject instanceof RuntimeValue)
    {
      try
      {
        currentObject = ((RuntimeValue) currentObject).getValue(componentContext);
      }
      catch(RuntimeValueException e)
      {
        LOG.warn("Error evaluating currentObject", e);
      }
    }

    Type objectType = null;
    boolean list = false;
    // A list is typed by its first item. A list of three DataObjects gives the first item's type
    // with list true, while an empty list or a non-DataObject first item gives no type.
    if(currentObject instanceof DataObject)
    {
      objectType = ((DataObject)currentObject).getType();
    }
    else if(currentObject instanceof List)
    {
      list = true;
      List<?> items = (List) currentObject;
      if(!items.isEmpty())
      {
        Object firstItem = items.get(0);
        if(firstItem instanceof DataObject)
        {
          objectType = ((DataObject) firstItem).getType();
        }
      }
    }
    // With no type, the content pane is emptied and the views menu dropped.
    if(objectType == null)
    {
      currentType = null;
      viewsMenu = null;
      history.clear();
      return;
    }

    RootComponent viewContainer = null;

    // The lookup runs only when the type or list flag differs from the last one. Otherwise the
    // current history entry is kept, and only the object is passed in again.
    if(!objectType.equals(currentType) || list != currentIsList)
    {
      currentType = objectType;
      currentIsList = list;
      viewsMenu = null;
      String user = componentContext.getUser();
      String userModuleName = componentContext.getUserModuleName();
      Locale locale = componentContext.getLocale();
      List<ViewInfo> infos = ModuleUtils.getViewsForTypeAndList(objectType, list, user, userModuleName, locale);
      // A configured default view wins and is added to the offered views. Without one, the first
      // available view is used, and with none at all history is cleared and no container is set.
      String viewId = getDefaultViewId(objectType, list);
      if(viewId != null)
      {
        ViewInfo.addDefaultViewToInfos(infos, viewId);
      }
      else if(infos.isEmpty())
      {
        history.clear();
      }
      else
      {
        viewId = infos.get(0).getViewId();
      }
      if(viewId != null)
      {
        viewContainer = setCurrentView(viewId);
      }
      // A menu is worth offering only when there is more than one view to choose from.
      if(infos.size() > 1)
      {
        viewsMenu = MenuUtils.createOtherViewsSection(componentContext, path, infos);
      }
    }

    // Reached when the lookup was skipped or chose no view; the current history entry is used
    // instead.
    if(viewContainer == null)
    {
      viewContainer = history.getCurrent();
    }
    if(viewContainer != null)
    {
      ViewComponent viewComponent = viewContainer.getViewComponent();
      View nestedView = viewComponent.getView();
      if(nestedView != null)
      {
        ContextInput primaryContextInput = nestedView.getPrimaryContextInput();
        assert primaryContextInput != null;
        // The current object is stored in the nested view's context under the name of its primary
        // context input.
        String key = primaryContextInput.getName();
        // Pushing the component makes getContext return the nested view's context; it is popped
        // once the update is done.
        componentContext.pushViewComponent(viewComponent);
        Context nestedContext = componentContext.getContext();
        nestedContext.put(key, currentObject);
        // A first visit initializes the context. Later visits report the update and re-evaluate
        // after copying valid entries into the root view component's context.
        if(!viewComponent.isInitialized())
        {
          viewComponent.initContext(componentContext);
          ContextUtils.copyValidEntries(nestedView.getContextInputs(), nestedContext, viewContainer.getRootViewComponent().getContext());
        }
        else
        {
          viewComponent.contextUpdated(componentContext, null);
          ContextUtils.copyValidEntries(nestedView.getContextInputs(), nestedContext, viewContainer.getRootViewComponent().getContext());
          viewComponent.evaluateContext(componentContext, false);
        }
        componentContext.popViewComponent();
      }
    }
  }

  private String getDefaultViewId(Type objectType, boolean list)
  {
    // The first configured entry in list order wins. It must match the list flag and have a type
    // that is a supertype of the object's, so a general entry listed before a specific one shadows
    // it.
    List<ConfigDataObject> views = view.getConfiguration().getList("views");
    for(ConfigDataObject config : views)
    {
      if(list == config.getBoolean("isList") && TypeSupport.isSuperType((SimpleType) config.get("type"), (SimpleType) objectType))
      {
        ViewReference ref = (ViewReference) config.get("view");
        assert ref != null : "The view property should not be null";
        return ref.getViewId();
      }
    }
    return null;
  }

  private static String escapeHtml(String value)
  {
    // String.valueOf turns a null value into the text "null".
    String text = String.valueOf(value);
    StringBuilder sb = new StringBuilder(text.length());
    for(int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      switch(c)
      {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  private static String escapeJs(String value)
  {
    String text = String.valueOf(value);
    StringBuilder sb = new StringBuilder(text.length());
    for(int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if(Character.isLetterOrDigit(c) || c == ' ' || c == '.' || c == '%' || c == '-')
      {
        sb.append(c);
      }
      else
      {
        sb.append(String.format("\\u%04x", (int) c));
      }
    }
    return sb.toString();
  }

  private RootComponent setCurrentView(String viewId)
  {
    // A view id seen for the first time gets a new root component, which is cached before history
    // is restarted with it.
    RootComponent viewContainer = containers.get(viewId);
    if(viewContainer == null)
    {
      viewContainer = createRootComponent(viewId);
      containers.put(viewId, viewContainer);
    }
    history.restart(viewContainer);
    return viewContainer;
  }
}
