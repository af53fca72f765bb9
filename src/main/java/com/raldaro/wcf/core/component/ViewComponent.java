package com.raldaro.wcf.core.component;

import com.raldaro.wcf.core.module.Scrollbars;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.collections.Pair;

import java.awt.Color;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A rendered view element. It exposes its container, window, context, structure node and
 * renderers, and handles its own actions.
 */
public interface ViewComponent {
  @NotNull
  String getId();

  /**
   * If non-null, this component has a path to a parent component.
   */
  String getPath();

  @NotNull
  ViewComponentContainer getContainer();

  @NotNull
  View getTopLevelView();

  @NotNull
  Collection<ViewComponent> getComponents();

  @NotNull
  String getTitleText(ComponentContext appContext);

  @NotNull
  Window getWindow();

  String getViewId();

  View getView();

  ConfigDataObject getConfiguration();

  ConfigDataObject getWindowConfiguration();

  /**
   * Returns the width and height of the window, including window borders.
   */
  @NotNull
  Size getWindowSize();

  /**
   * Returns the width and height of the content area of the window; this is the size that is passed
   * to child components when they render.
   */
  @NotNull
  Size getSize();

  /**
   * Accepts null, yet getSize never returns null.
   */
  void setSize(@Nullable Size size);

  @Nullable Scrollbars getScrollbars();

  void setScrollbars(Scrollbars scrollbars);

  void loadPageLevelScrollbars();

  boolean needsMargins();

  boolean hasTitle();

  void setTitle(boolean hasTitle);

  /**
   * The component may still have a title in the AppBuilder. It won't if the component is
   * hidden or a Frame. It may "hasTitle()" but also not really have one in Report builder if the
   * component is not selected as tabled yet.
   */
  boolean hasTitleInReport();

  boolean isHidden();

  boolean isFramePanel();

  boolean isTopLevelBox();

  void setTopLevelBox(boolean topLevelBox);

  boolean isForm();

  // only render a single element within the Post.
  void enableFileUploadMode();

  boolean isFileUploadMode();

  /**
   * Reports whether the component can be scaled to the given size, which lets callers choose
   * between scaling and other layout.
   */
  boolean canScaleToSize(Size size);

  boolean isCollapsed();

  void setCollapsed(boolean collapsed);

  @NotNull
  String getGuid();

  boolean isActionDefined(@NotNull String action);

  boolean isPopup();

  @NotNull
  TimeRange getTimeRange();

  boolean isLegacyContext();

  @NotNull
  Context getContext();

  void loadDisabledProperty(ComponentContext appContext);


  /**
   * initContext, evaluateContext and applyContextChanges all take the application context, so use
   * this to tell whether setup has run.
   */
  boolean isInitialized();

  void evaluateContext(@NotNull ComponentContext appContext, boolean isInitial);

  void initContext(@NotNull ComponentContext appContext);

  /**
   * changeSetter is the component that caused the update. It may be null.
   */
  void contextUpdated(@NotNull ComponentContext appContext, @Nullable ViewComponent changeSetter);

  void applyContextChanges(@NotNull ComponentContext appContext, @Nullable ViewComponent parentComponent);

  /**
   * Returns null when there is no Reaction. pathAlias may be null too.
   */
  @Nullable
  Reaction handleAction(@NotNull ActionContext action, @Nullable String pathAlias) throws IOException;

  /**
   * Takes a RenderContext, not a ComponentContext, so it is only usable during HTML rendering.
   */
  @NotNull
  Color getMinusculeBackgroundColor(@NotNull RenderContext out);

  /**
   * Null when there is no earliest date.
   */
  @Nullable
  Date getEarliestDate(@NotNull ComponentContext context);

  ComponentInfo getInfo();

  I18n getI18n();

  @NotNull
  ProgressInfo getProgressInfo();

  /**
   * isDataReady cannot fail, while isDataAvailable may throw DataException, so pick the one whose
   * failure the caller can handle.
   */
  boolean isDataReady(@NotNull ComponentContext context);

  boolean isDataAvailable(@NotNull ComponentContext context) throws DataException;

  /**
   * Returns the component background, null if it should be inherited from a parent.
   */
  @Nullable
  Background getBackground(@NotNull ComponentContext appContext);

  /**
   * Passing null makes getBackground fall back to the parent's background.
   */
  void setBackground(Background background);

  /**
   * These methods are used for Coordinated Layout only.
   *
   * @return a collection of ViewComponents appearing in the Navigation panel.
   */
  Collection<ViewComponent> getNavigationPanelComponents();

  /**
   * These methods are used for Coordinated Layout only.
   *
   * @return a collection of ViewComponents appearing in the page content panel.
   */
  Collection<ViewComponent> getPagePanelComponents();

  /**
   * Null when the component has no customizer.
   */
  @Nullable
  ViewComponent getCustomizer();

  @NotNull
  StructureNode getStructureNode();

  /**
   * Coordinated layout uses this to mark components it did not render.
   */
  void markNotRenderedInCoopLayout(boolean val);

  /**
   * swallowErrorMessages selects whether error text is kept out of the output.
   */
  @NotNull
  ErrorRenderer getErrorRenderer(@NotNull ComponentContext context, boolean swallowErrorMessages);

  /**
   * Get the component that returns an empty string.
   */
  @NotNull
  NullRenderer getNullRenderer(@NotNull ComponentContext context, boolean recursive);

  /**
   * Generate a Map of "@@reportcontext" associated reports specific to the viewComponent, used in
   * RenderHTMLContext.
   * The component is not responsible for identifing the source term, only that it
   * has it.
   */
  @NotNull
  Map<String, Pair<String, View>> getAssociatedReports(@NotNull ComponentContext context, int level);

  /**
   * StructureState is included in the view-state (bookmarks, etc). Because the structure feeds bookmark information to
   * the components, and the components do not get a chance to intercept it, we provide the means for a viewstate to
   * add any additional stuff, hierarchical or otherwise.
   */
  void storeAdditionalBookmarkState(@NotNull ViewState currentState);

  /**
   * Returned separately from getView, so help may point at a different view.
   */
  View getViewForHelp();

}
