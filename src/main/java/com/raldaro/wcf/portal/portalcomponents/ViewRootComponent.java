/*
 * Serves as the root component for one view, adding a bookmark dialog, a "bookmark..." menu option
 * and the "createBookmark" action to what BaseRootComponent provides. A component is built either
 * from a view id, resolved through ModuleManager with an error state when the definition is
 * missing, or from an already resolved view. The saved state loaded during initialisation is
 * shared by two paths: activate registers it with the portal session, and bookmark creation
 * deep-clones it. Bookmarks are written to the acting user's custom settings, and an email
 * redirect is optionally sent.
 */
package com.raldaro.wcf.portal.portalcomponents;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.ViewState;
import com.raldaro.wcf.core.component.WindowState;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.settings.Bookmark;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.settings.PageState;
import com.raldaro.wcf.core.settings.SavedState;
import com.raldaro.wcf.core.settings.ViewStateImpl;
import com.raldaro.wcf.core.timerange.CustomTimeRange;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.MenuSection;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.menu.ScriptMenuOption;
import com.raldaro.wcf.portal.dialogs.BookmarkDialog;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.portal.util.SimpleWindow;

import java.io.IOException;
import java.util.Calendar;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class ViewRootComponent extends BaseRootComponent {

    private static final Log LOG = LogFactory.getLog(ViewRootComponent.class);

    /**
     * Assigned only in initWithView, like the two bookmark fields, so all three stay null when the
     * view is not found.
     */
    @NotNull private SavedState savedState;
    private BookmarkDialog bookmarkDialog;
    private ScriptMenuOption bookmarkOption;

    public ViewRootComponent(@NotNull String id, @NotNull Container container, @NotNull String viewId, @NotNull PortalSession portalSession) {
        super(id, container, viewId, portalSession);
        try {
            View view = ModuleManager.getResolvedView(viewId);
            initWithView(view);
        } catch (DefinitionNotFoundException ignored) {
            LOG.info("View not found: " + viewId);
            initWithError(viewId, "viewNotFound", viewId);
        }
    }

    public ViewRootComponent(@NotNull String id, @NotNull Container container, @NotNull View view, @NotNull PortalSession portalSession) {
        // The resolved view supplies its own fully qualified id, so no ModuleManager lookup
        // happens here.
        super(id, container, view.getFullyQualifiedId(), portalSession);
        initWithView(view);
    }

    private void initWithView(View view) {
        // The saved state must be loaded before init, because init receives it.
        savedState = loadSavedState(view);
        init(new SimpleWindow(view), savedState);
        final ContextInput timeRange = view.getContextInputs().get("timeRange");
        // The dialog offers a time-range option only when the view declares a "timeRange" context
        // input whose value type is assignable to the WCF time range type.
        boolean showTimeRangeOption = timeRange != null && TypeSupport.isAssignableFrom(TypeRegistry.WCF_TIME_RANGE, timeRange.getValueType());
        bookmarkDialog = new BookmarkDialog(path, showTimeRangeOption);
        // The script addresses the dialog as path plus "/wcf.bookmark", for example
        // "Portal.showBookmarkDialog('p/wcf.bookmark')" for path "p", and getComponent maps that
        // id back to the dialog.
        bookmarkOption = new ScriptMenuOption("bookmark...", Constants.I18N, "Portal.showBookmarkDialog('" + path + "/" + "wcf.bookmark" + "')");
    }

    public Component getComponent(@NotNull String componentId) {
        if ("wcf.bookmark".equals(componentId)) {
            // The current view component is attached on every lookup, so the dialog always
            // reflects the component as it is now.
            bookmarkDialog.setViewComponent(getViewComponent());
            return bookmarkDialog;
        }
        return super.getComponent(componentId); 
    }

    public void updateMenu(ComponentContext componentContext, Map<String, MenuSection> sections) {
        super.updateMenu(componentContext, sections);
        final ViewComponent viewComponent = getViewComponent();
        final View view = viewComponent.getView();
        // Bookmark and common options are added only when the view component has a view, and the
        // sections map is expected to contain an "actions" section.
        if (view != null) {
            MenuSection actions = sections.get("actions");
            actions.addOption(bookmarkOption);
            addCommonOptions(componentContext, sections);
        }
    }

    public void activate() {
        // The saved state is registered with the session on each activation unless the user option
        // "disablePersistence" is true.
        if (!(Boolean)userSettings.getOptions().get("disablePersistence")) {
            portalSession.addState(savedState);
        }
    }

    @ProcessAction("createBookmark")
    public String processCreateBookmark(@NotNull ActionContext actionContext) throws IOException {
        final String userModuleName = actionContext.getUserModuleName();
        CustomSettings settings = CustomSettings.getUserSettings(userModuleName);
        final ViewComponent vc = getViewComponent();
        final View view = vc.getView();
        // Zero means no expiry date. A "number" of "30" gives the current time plus 30 days in
        // milliseconds, and a non-numeric value makes parseInt throw NumberFormatException.
        long expires = 0;
        String number = actionContext.getParameter("number");
        if (!StringUtils.isEmpty(number)) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, Integer.parseInt(number));
            expires = c.getTimeInMillis();
        }
        // Stays null unless "preserveState" is present, and then the bookmark carries no page
        // state.
        PageState bmState = null;
        if (actionContext.getParameter("preserveState") != null) {
            // save state
            bmState = savedState.deepClone();
            ViewState state = bmState.getViewState();
            if (state == null) {
                // There's no state, should add configuration values at this stage
                state = new ViewStateImpl(view.getTimestamp(), ConfigDataUtils.createComponentConfig(view.getComponentId()));
                bmState.setViewState(state);
            }
            // Defaults are filled in before the view component adds its own bookmark state.
            setConfigurationDefaults(state, view);
            vc.storeAdditionalBookmarkState(state);
            final Context bmContext = bmState.getContext();
            // The time range is dropped unless "preserveTimerange" is given. If it is given but
            // the context has none, the root component's current time range is frozen with
            // TimeRangeUtils.freeze and stored.
            if (actionContext.getParameter("preserveTimerange") == null) {
                bmContext.remove("timeRange");
            } else if (!bmContext.containsKey("timeRange")) {
                final CustomTimeRange timeRange = TimeRangeUtils.freeze(getRootViewComponent().getTimeRange(), actionContext);
                bmContext.put("timeRange", timeRange);
            }
        }
        assert view != null;
        final String paramName = actionContext.getParameter("name");
        assert paramName != null;
        // A blank description is trimmed to null.
        final Bookmark bookmark = new Bookmark(view.getFullyQualifiedId(), paramName,
                                                       StringUtils.trimToNull(actionContext.getParameter("description")),
                                                       expires, bmState);
        settings.addBookmark(bookmark);
        // The redirect to the bookmark mail URL happens only when "sendEmail" is present; the
        // method returns null either way.
        if (actionContext.getParameter("sendEmail") != null) {
            actionContext.sendRedirect(ComponentUtils.getBookmarkMailURL(actionContext, bookmark,
                                                                         ComponentUtils.getBookmarkPath(actionContext, bookmark, userModuleName)
            ));
        }
        return null;
    }

    /**
     * Recursively set default configuration values.
     *
     * @param state state that is being set in the saved state domain.
     * @param view view to which the state pertains.
     */
    private static void setConfigurationDefaults(@NotNull ViewState state, @NotNull View view) {
        // A null configuration at this level is skipped, but recursion into child windows still
        // runs. Windows without a stored window state, or whose view definition cannot be found,
        // are skipped silently, so a partial tree is still filled where possible.
        final ConfigDataObject config = state.getConfiguration();
        if (config != null) {
            config.setDefaults(view.getConfiguration());
        }
        if (view instanceof CompositeView) {
            for (Window window : ((CompositeView) view).getWindows()) {
                final WindowState windowState = state.getWindowState(window.getId());
                if (windowState != null) {
                    try {
                        final View childView = window.getView();
                        setConfigurationDefaults(windowState, childView);
                    } catch (DefinitionNotFoundException ignored) {
                    }
                }
            }
        }
    }


}
