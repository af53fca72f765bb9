/*
 * Serves as the base for frames that show no Views, keeping its own components in an
 * insertion-ordered map keyed by component id. That map is filled by prepareForRender, which adds
 * the navigation and page panels, and by createHelpTab, and getComponent reads from it. updateMenu
 * builds an "actions" section before handing the sections to the container. That section holds a
 * script option that creates a bookmark for this frame's path, and the make-initial option unless
 * this frame is already the user's initial view; processBookmark then stores a Bookmark in the
 * user settings.
 */
package com.raldaro.wcf.portal.frames;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.settings.Bookmark;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FrameContainer;
import com.raldaro.wcf.portal.MenuOption;
import com.raldaro.wcf.portal.MenuSection;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.components.CollapsibleContainer;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.menu.MenuSectionImpl;
import com.raldaro.wcf.portal.components.menu.ScriptMenuOption;
import com.raldaro.wcf.portal.help.ContextHelp;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A base class for Frames that don't present WCF Views.
 *
 */
public abstract class NonViewFrame extends BaseFrame
{
  /**
   * Help content for the help tab; the three-argument constructor supplies ContextHelp.NO_HELP.
   */
  private final Component contextHelp;
  /**
   * Stays null for frames whose id starts with "bookmark:", so updateMenu offers no bookmark
   * option on a page that is itself a bookmark.
   */
  private MenuOption bookmark;
  /**
   * Adding a second component with an existing id replaces the first but keeps its original
   * position in iteration order.
   */
  protected final Map<String, Component> components = new LinkedHashMap<>();

  protected NonViewFrame(final FrameContainer container, final String id, final PortalSession session)
  {
    this(container, id, session, ContextHelp.NO_HELP);
  }

  protected NonViewFrame(final FrameContainer container, final String id, final PortalSession session, final Component help)
  {
    super(container, id, session);
    contextHelp = help;
    // The script embeds path, the field inherited from BaseFrame, as it stands once the super
    // constructor has run.
    if(!id.startsWith("bookmark:"))
    {
      bookmark = new ScriptMenuOption("bookmark", Constants.I18N, "Portal.createBookmark('" + path + "')");
    }
  }

  @NotNull
  public String getPath()
  {
    return path;
  }

  public Component getComponent(@NotNull final String id)
  {
    return components.get(id);
  }

  public void addComponent(final Component component)
  {
    components.put(component.getId(), component);
  }

  @NotNull
  public CollapsibleContainer createHelpTab(@NotNull final RenderContext renderContext)
  {
    final Locale locale = renderContext.getLocale();
    final CollapsibleContainer helpTab = new CollapsibleContainer("help", path, pagePanelConfig.getOrCreate("help"));
    addComponent(helpTab);
    helpTab.addSection(null, getTitle(locale), contextHelp, null, "contextHelp");
    return helpTab;
  }

  public void prepareForRender(@NotNull final RenderContext renderContext)
  {
    // Without a navigation panel nothing is registered, so getComponent finds neither panel.
    if (navigationPanel != null)
    {
      populateMenus(renderContext);
      addThemesSection();
      addComponent(navigationPanel);
      addComponent(pagePanel);
    }
  }

  public String processAbout(final ActionContext actionContext)
  {
    // Select the relevant view and redirect to it.
    String viewId = actionContext.getParameter("id");
    // The assert only runs with assertions enabled; otherwise a missing id reaches
    // container.getComponent as null.
    assert viewId != null : "Missing parameter id";
    container.selectComponent(container.getComponent(viewId));
    return container.getPath();
  }

  public void suspend()
  {
  }

  @ProcessAction("bookmark")
  public String processBookmark(final ActionContext actionContext)
  {
    // The bookmark is keyed by this frame's id and titled in the request locale.
    final Bookmark bm = new Bookmark(id, getTitle(actionContext.getLocale()), null, 0L, null);
    portalSession.getUserSettings().addBookmark(bm);
    return null;
  }

  @Override
  protected void updateMenu(final RenderContext renderContext, final Map<String, MenuSection> sections)
  {
    final MenuSectionImpl actions = new MenuSectionImpl("actions", Constants.I18N);
    sections.put("actions", actions);

    if (bookmark != null)
    {
      actions.addOption(bookmark);
    }
    // A missing "initialView" option makes equals false, so the make-initial option is offered.
    if (!id.equals(portalSession.getUserSettings().getOptions().get("initialView")))
    {
      actions.addOption(makeInitial);
    }

    container.updateMenu(renderContext, sections);
  }
}
