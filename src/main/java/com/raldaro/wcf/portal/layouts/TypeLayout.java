/*
 * Configures a switchable layout that decides which views of an object's type it offers and how
 * the view selector is shown. Settings are copied from the component configuration into fields
 * when the layout is constructed and again on each configuration reload, which also flags the view
 * list for refiltering. The private filter reads those fields each time it accepts or rejects a
 * ViewInfo. getDefaultViewId can propose a view from a tagged type flow, and
 * getMatchingInitialView honours a configured initial view only when it is among the known infos.
 * In navpanel mode the layout inserts itself into the navigation panel list at a configured
 * position.
 */
package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.ViewInfo;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.NextPageReaction;
import com.raldaro.wcf.core.module.flow.PopupReaction;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.ShowViewReaction;
import com.raldaro.wcf.core.module.references.ViewReference;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.Filter;
import com.raldaro.wcf.portal.components.listview.ListView;
import com.raldaro.wcf.portal.components.menu.PopupMenu;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeLayout extends TypeBasedSwitchable
{
  private static final Log LOG = LogFactory.getLog(TypeLayout.class);

  /** Internal id of this component type. */
  public static final String ID = "wcf.type";

  private static final String INITIAL_VIEW_PROPERTY = "initialView";
  protected static final String LABEL_PROPERTY = "label";
  protected static final String INPUT_PROPERTY = "input";
  protected static final String VIEW_ID_PARAMETER = "id";

  protected static final String SELECTOR_MODE = "selectorMode";
  protected static final String SELECTOR_POSITION = "selectorPosition";
  protected static final String VIEWS_FILTER = "viewsFilter";
  protected static final String SHOW_ALL_VIEWS = "showAllViews";
  protected static final String SHOW_DIALOG = "showDialogViews";
  protected static final String SHOW_MENU = "showMenuViews";
  protected static final String SHOW_PAGE = "showPageViews";
  protected static final String SHOW_PAGELET = "showPageletViews";
  protected static final String SHOW_PORTLET = "showPortletViews";
  protected static final String SHOW_SUMMARY = "showSummaryViews";
  protected static final String SHOW_CUSTOM = "showCustomViews";
  protected static final String ANCESTORS_COUNT = "ancestorsCount";
  protected static final String SHOW_TAGGED = "showTaggedTypeFlow";
  protected static final String TYPE_FLOW_TAG = "typeFlowTag";

  /**
   * Ways the view selector can be presented; the mode also decides whether a reload is required,
   * whether a current component is reported and whether child titles are rendered here.
   */
  protected enum SelectorMode
  {
    none,
    menu,
    dropdown,
    table,
    listonly,
    tabs,
    navpanel,
  }

  /**
   * Single filter instance returned by getFilter; as an inner class it reads the show fields live,
   * so values reloaded by loadTypeProperties apply without replacing it.
   */
  private final ViewInfoFilter filter = new ViewInfoFilter();

  /**
   * Set by reloadViewConfiguration so that isReloadRequired reports true even when the selector
   * widgets already exist.
   */
  protected boolean needsRefiltering = false;
  protected SelectorMode selector = SelectorMode.menu;

  /**
   * Starts true so every view passes the filter until a viewsFilter block says otherwise.
   */
  protected boolean showAllViews = true;
  protected boolean showDialog;
  protected boolean showMenu;
  protected boolean showPage;
  protected boolean showPagelet;
  protected boolean showPortlet;
  protected boolean showSummary;
  protected String showCustom;
  /**
   * When all views are not shown, views whose type level is greater than this value are rejected,
   * whatever their purpose.
   */
  protected int ancestorCount;
  protected boolean showTaggedTypeFlow;
  protected String typeFlowTag;
  protected PopupMenu viewMenu = null;
  protected ListView<ViewInfo> viewTable = null;

  public TypeLayout(BaseViewComponent.Builder builder)
  {
    super(builder);
    loadTypeProperties();
  }

  /**
   * The context is refreshed from the current object after switching and before currentViewId is
   * updated.
   */
  public void setCurrentView(ComponentContext componentContext, String id)
  {
    setCurrentComponent(id);
    updateContextWithCurrentObject(componentContext);
    currentViewId = id;
  }

  @Override
  public boolean hasCurrentComponent()
  {
    // listonly mode never reports a current component, whatever the superclass holds.
    return (selector != SelectorMode.listonly) && super.hasCurrentComponent();
  }

  @Override
  protected void reloadViewConfiguration()
  {
    // Type properties are reloaded after the superclass reload; then listeners are told the type
    // changed and the next isReloadRequired check returns true.
    super.reloadViewConfiguration();
    loadTypeProperties();
    fireTypeChanged();
    needsRefiltering = true;
  }

  private void loadTypeProperties()
  {
    ConfigDataObject config = getConfiguration();

    selector = config.getEnumValue(SELECTOR_MODE, SelectorMode.class);

    ConfigDataObject viewsFilter = config.getDataObject(VIEWS_FILTER);
    // When the viewsFilter block is absent only showAllViews is reset; the other flags keep their
    // earlier values, which the filter ignores while showAllViews is true.
    if (viewsFilter != null) {
      showAllViews = viewsFilter.getBoolean(SHOW_ALL_VIEWS);
      showPage = viewsFilter.getBoolean(SHOW_PAGE);
      showSummary = viewsFilter.getBoolean(SHOW_SUMMARY);
      showMenu = viewsFilter.getBoolean(SHOW_MENU);
      showDialog = viewsFilter.getBoolean(SHOW_DIALOG);
      showPagelet = viewsFilter.getBoolean(SHOW_PAGELET);
      showPortlet = viewsFilter.getBoolean(SHOW_PORTLET);
      showCustom = viewsFilter.getString(SHOW_CUSTOM);
      ancestorCount = viewsFilter.getInt(ANCESTORS_COUNT);
      showTaggedTypeFlow = viewsFilter.getBoolean(SHOW_TAGGED);
      typeFlowTag = viewsFilter.getString(TYPE_FLOW_TAG);
    }
    else {
      showAllViews = true;
    }
  }


  @Override
  protected boolean isReloadRequired(@NotNull ComponentContext componentContext)
  {
    // Because && binds tighter than ||, a reload is needed when menu mode has no popup menu yet,
    // when a table-like mode has no list view yet, or when refiltering was requested; none mode
    // reloads only on refiltering.
    return
        (selector == SelectorMode.menu) && (viewMenu == null) ||
        ((selector == SelectorMode.table) || (selector == SelectorMode.listonly) ||
         (selector == SelectorMode.tabs) || (selector == SelectorMode.navpanel) ||
         (selector == SelectorMode.dropdown)) && (viewTable == null) ||
        needsRefiltering;
  }

  @Override
  protected boolean rendersChildTitle()
  {
    // Returns false in listonly and navpanel modes and true in every other mode.
    return (selector != SelectorMode.listonly) && (selector != SelectorMode.navpanel);
  }

  @Override
  protected String getDefaultViewId(@NotNull Type objectType, boolean list)
  {
    // A default view is proposed only when tagged type flows are enabled and a non-empty tag is
    // configured; otherwise null is returned.
    if (showTaggedTypeFlow && !StringUtils.isEmpty(typeFlowTag)) {
      Reaction r = null;
      // walk up the type chain to find a matching flow
      for (Type type = objectType; r == null && type != null; type = type.getSuperType()) {
        r = ModuleManager.getTypeFlowReaction(type.getNamespace(), type.getName(), list, typeFlowTag);
      }
      // if a flow was found, compute the associated view if it matches the selection criteria
      if (r != null && r instanceof ShowViewReaction) {
        String viewId = null;
        // A popup flow counts when dialog, summary, menu or all views are shown; a next-page flow
        // counts only when page or all views are shown; any other ShowViewReaction leaves viewId
        // null.
        if (r instanceof PopupReaction && (showAllViews || showDialog || showSummary || showMenu)) {
          viewId = ((ShowViewReaction)r).getViewId();
        }
        else if (r instanceof NextPageReaction && (showPage || showAllViews)){
          viewId = ((ShowViewReaction)r).getViewId();
        }

        // determine if we can (or should) override the default view
        // if the associated view is rendered in this component or one of its ancestor components, don't return it
        if (viewId != null) {
          // Climbs the container chain from this component until a container is not a
          // ViewComponent; if any component on the chain already shows the flow's view, the view
          // is dropped.
          for (Object obj = this; obj instanceof ViewComponent; ) {
            ViewComponent vc = (ViewComponent)obj;
            if (vc.getView().getFullyQualifiedId().equals(viewId)) {
              viewId = null;
              break;
            }
            obj = vc.getContainer();
          }
        }
        return viewId;
      }
    }
    return null;
  }

  @Override
  @Nullable
  protected String getMatchingInitialView(@NotNull ComponentContext componentContext)
  {
    // An unset property, an evaluation error or an id that is not among infos all yield null.
    ConfigDataObject config = getConfiguration();
    if (!config.isSet(INITIAL_VIEW_PROPERTY)) {
      return null;
    }

    ViewReference ref;
    try {
      // Evaluated against the component context, and evaluation can fail with a
      // RuntimeValueException.
      ref = (ViewReference)PropertyAccessor.get(componentContext, config, INITIAL_VIEW_PROPERTY);
    }
    catch (RuntimeValueException rve) {
      LOG.warn("Error evaluating initial view property: ", rve);
      return null;
    }
    assert ref != null : "The view property should not be null";
    String vid = ref.getViewId();
    // The id must match the view id of one of the collected infos; otherwise the configured
    // initial view is ignored.
    for (ViewInfo vi : infos) {
      if (vid.equals(vi.getViewId())) {
        return vid;
      }
    }
    return null;
  }

  @Override
  @Nullable
  protected Filter<ViewInfo> getFilter()
  {
    return filter;
  }

  @Override
  public Object getCurrentObject(@NotNull ComponentContext componentContext)
  {
    ConfigDataObject config = getConfiguration();
    // The current object is the configured input property resolved in the context, which may be a
    // single data object or a list.
    return ConfigDataUtils.getDataObjectOrList(config, INPUT_PROPERTY, componentContext);
  }

  @Override
  public Collection<ViewComponent> getNavigationPanelComponents()
  {
    // Outside navpanel mode the inherited list is returned unchanged.
    Collection<ViewComponent> pcs = super.getNavigationPanelComponents();

    if (selector != SelectorMode.navpanel) {
      return pcs;
    }

    ConfigDataObject config = getConfiguration();
    // This layout goes before the panel at index position; for example, position 1 with panels [A,
    // B] gives [A, this, B], while a negative position leaves this layout out.
    int position = config.getInt(SELECTOR_POSITION);

    List<ViewComponent> updated = new ArrayList<>();
    int curr_pos = 0;
    for (ViewComponent vc : pcs) {
      if (position == curr_pos) {
        updated.add(this);
      }
      updated.add(vc);
      curr_pos++;
    }

    // curr_pos now equals the panel count, so positions at or past the end append this layout; an
    // empty list with position 0 becomes just [this].
    if (curr_pos <= position) {
      updated.add(this);
    }

    return updated;
  }

  /**
   * Design-time validation for this layout type: priority checks, plus an error when tagged type
   * flows are enabled without a tag.
   */
  public static class TypeLayoutCustomLogic extends BaseSwitchableLayoutCustomLogic
  {
    public void validate(@NotNull ComponentEntity componentEntity,
                         @NotNull List<String> errors,
                         @NotNull ComponentContext componentContext,
                         @NotNull ContextKeyMetaDataProvider provider)
    {
      validatePriority(componentEntity, errors, componentContext);

      Locale locale = componentContext.getLocale();

      ConfigDataObject config = componentEntity.getConfiguration();
      ConfigDataObject viewsFilter = config.getDataObject(VIEWS_FILTER);
      // Matches getDefaultViewId, which ignores tagged flows when the tag is empty; the message is
      // looked up by key in the context locale.
      if ((viewsFilter != null) && viewsFilter.getBoolean(SHOW_TAGGED) && StringUtils.isEmpty(viewsFilter.getString(TYPE_FLOW_TAG))) {
        I18n i18n = componentInfo.getI18n();
        errors.add(i18n.getString(locale, "showTaggedNeedsTag"));
      }
    }
  }

  /**
   * Non-static, so it reads the enclosing layout's current filter settings on every call.
   */
  private class ViewInfoFilter implements Filter<ViewInfo>
  {

    @Override
    public boolean accept(ViewInfo info)
    {
      if (showAllViews) {
        return true;
      }

      // This level limit is checked before every purpose test; for example, with ancestorCount 1 a
      // level-2 view is rejected even if its purpose matches.
      if (info.getTypeLevel() > ancestorCount) {
        return false;
      }

      View view = info.getView();

      if (showDialog && view.hasPurpose(View.Purpose.dialog)) {
        return true;
      }
      if (showMenu && view.hasPurpose(View.Purpose.menu)) {
        return true;
      }
      if (showSummary && view.hasPurpose(View.Purpose.summary)) {
        return true;
      }
      // Page views cover the dashboard, page and portal purposes.
      if (showPage && (view.hasPurpose(View.Purpose.dashboard) || view.hasPurpose(View.Purpose.page) || view.hasPurpose(View.Purpose.portal))) {
        return true;
      }
      if (showPagelet && view.hasPurpose(View.Purpose.pagelet)) {
        return true;
      }
      if (showPortlet && view.hasPurpose(View.Purpose.portlet)) {
        return true;
      }
      // showCustom is a comma-separated list whose entries are trimmed and matched exactly; for
      // example, "a, b" accepts a view whose custom purposes contain b.
      if ((showCustom != null)) {
        Collection<String> customs = view.getCustomPurposes();
        String purposes[] = StringUtils.split(showCustom, ',');
        for (String purpose : purposes) {
          if (customs.contains(purpose.trim())) {
            return true;
          }
        }
      }
      return false;
    }
  }

}
