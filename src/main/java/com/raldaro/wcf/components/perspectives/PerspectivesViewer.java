/*
 * Chooses which perspective, definition and severity a switchable container shows, and points its
 * single child view at that perspective. initComponentContext evaluates the configured
 * perspectives list and writes the perspective, definition, severity and objects keys into the
 * context, defaulting to the first perspective by sort order when the context names none in the
 * list. getCurrentObject reads perspective and severity back out as a pair. updateCurrentComponent
 * takes such a pair, picks the child view id from the perspective's definition or a fallback, and
 * fills a pushed child context with the perspective and the objects for the severity. The
 * remaining methods look perspectives up by definition or order, map the overview window id to the
 * child, and read configuration flags.
 */
package com.raldaro.wcf.components.perspectives;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.DataException;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.sizing.ComponentSizing;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.core.util.severity.Severity;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.datasource.DataSourceTypeUtils;
import com.raldaro.wcf.portal.layouts.LegacySwitchableContainer;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;
import com.raldaro.wcf.portal.viewcomponents.CoopLayoutContainer;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>Perspectives viewer.  Displays the details of the currently selected perspective.  The current perspective can be set
 * via the context, either directly as a perspective object or through a perspective definition object; otherwise the first
 * perspective according to the sort order is used.  The view shown is taken from the overview view id of the perspective
 * definition, the global default setting, or a built-in default view.
 */
public class PerspectivesViewer extends LegacySwitchableContainer<Pair<DataObject, DataObject>> {

   private static final Log LOG = LogFactory.getLog(PerspectivesViewer.class);

   /**
    * Event context key for perspective definition.
    */
   protected static final String DEFINITION = "perspectiveDefinition";
   /**
    * Event context key for severity.
    */
   protected static final String SEVERITY = "severity";
   /**
    * Event context key for the perspective to use.
    */
   protected static final String PERSPECTIVE = "perspective";
   /**
    * Event context key for objects displayed.
    */
   protected static final String OBJECTS = "objects";

   /**
    * Perspectives to choose from.
    */
   protected static final String PERSPECTIVES_PROPERTY = "perspectives";
   /**
    * Property to hide the overview of perspectives when a particular one is selected.
    */
   protected static final String HIDE_OVERVIEW_PROPERTY = "hideOverview";
   /**
    * How perspectives are sorted in the overview.
    */
   protected static final String SORT_ORDER_PROPERTY = "sortOrder";
   /**
    * Configuration property for disabling zero counts.
    */
   protected static final String ZERO_DISABLED_PROPERTY = "disableZero";
   /**
    * Perspective definition propertyName from the perspective object.
    */
   protected static final String DEFINITION_PROPERTY = "definition";
   /**
    * Icon id property in the definition.
    */
   protected static final String ICON_PROPERTY = "iconId";
   /**
    * Name property of the perspective.
    */
   protected static final String NAME_PROPERTY = "name";
   /**
    * Order property of the perspective.
    */
   protected static final String ORDER_PROPERTY = "order";
   /**
    * View ID for the perspective.
    */
   protected static final String VIEW_PROPERTY = "overviewViewId";
   /**
    * Normal count.
    */
   protected static final String NORMAL_COUNT = "normalCount";
   /**
    * Warning count.
    */
   protected static final String WARNING_COUNT = "warningCount";
   /**
    * Critical count.
    */
   protected static final String CRITICAL_COUNT = "criticalCount";
   /**
    * Fatal count.
    */
   protected static final String FATAL_COUNT = "fatalCount";
   /**
    * All count.
    */
   protected static final String ALL_COUNT = "allCount";
   /**
    * Normal list.
    */
   protected static final String NORMAL_OBJECTS = "normalObjects";
   /**
    * Warning list.
    */
   protected static final String WARNING_OBJECTS = "warningObjects";
   /**
    * Critical list.
    */
   protected static final String CRITICAL_OBJECTS = "criticalObjects";
   /**
    * Fatal list.
    */
   protected static final String FATAL_OBJECTS = "fatalObjects";
   /**
    * All list.
    */
   protected static final String ALL_OBJECTS = "allObjects";

   /**
    * Singleton StR.
    */
   protected static final SpecificTimeRange STR = SpecificTimeRange.getInstance();

   /**
    * No severity.
    */
   protected static final DataObject SEVERITY_NONE = Severity.none.getDataObject();

   /**
    * Ordering used only by findFirstPerspective to pick the default perspective; nothing shown
    * here changes it from its initial value.
    */
   private PerspectiveSortOrder sortOrder = PerspectiveSortOrder.order;

   /**
    * Key of the global custom setting that setCurrentView consults when the perspective's
    * definition names no view.
    */
   protected static final String DEFAULT_PERSPECTIVES_OVERVIEW = "default_perspectives_viewer_overview";

   public PerspectivesViewer(final BaseViewComponent.Builder builder) {
      super(builder);
   }

   /**
    * After the base setup, this normalizes the four context keys so that later reads by
    * getCurrentObject and the child view see a consistent perspective, definition, severity and
    * objects set.
    */
   @Override
   protected void initComponentContext(@NotNull final ComponentContext componentContext) {
      super.initComponentContext(componentContext);

      final ConfigDataObject config = getConfiguration();
      final RuntimeValue pList = (RuntimeValue)config.get(PERSPECTIVES_PROPERTY);
      assert pList != null : "Property items shouldn't be null";
      try {
         // The runtime value is assumed to evaluate to a list of data objects; a failing
         // evaluation is handled by the catch below.
         final List<DataObject> values = (List<DataObject>)pList.getValue(componentContext);
         // Sort comparisons and definition reads in this method use the context's own time range
         // rather than the static STR.
         final SpecificTimeRange str = TimeRangeUtils.getSpecificTimeRange(componentContext);

         final Context context = componentContext.getContext();
         DataObject perspective = (DataObject)context.get(PERSPECTIVE);
         Object definition = context.get(DEFINITION);
         DataObject severity = (DataObject)context.get(SEVERITY);
         // With no perspectives at all, every key is cleared and severity becomes none, so objects
         // is also stored as null below.
         if (values == null || values.isEmpty()) {
            perspective = null;
            definition = null;
            severity = SEVERITY_NONE;
         }
         else {
            // The context's perspective is kept only if the key is present, non-null and still in
            // the current list; any other case picks a replacement.
            if (!context.containsKey(PERSPECTIVE) || perspective == null || !values.contains(perspective)) {
               if (context.containsKey(DEFINITION) && definition != null) {
                  // A perspective found through its definition keeps the severity already in the
                  // context. A failed match falls back to the first perspective and resets
                  // severity, as does having no definition.
                  perspective = perspectiveFromDefinition(values, definition);
                  if (perspective == null) {
                     perspective = findFirstPerspective(values, str);
                     severity = SEVERITY_NONE;
                  }
               }
               else {
                  perspective = findFirstPerspective(values, str);
                  severity = SEVERITY_NONE;
               }
               // Definition is re-read from the chosen perspective, so it always belongs to the
               // perspective stored below, even after a fallback.
               definition = perspective.get(DEFINITION_PROPERTY, str);
            }
         }

         // The severity data object is mapped to its enum constant to choose which list
         // PerspectivesObjectList reads.
         final Severity sev = Severity.valueOf(DataSourceTypeUtils.getEnumValue(severity));
         // The wrapper re-reads the perspective's list for this severity with the time range
         // current at each access, and yields an empty list when the property is null.
         final List<DataObject> objects = perspective == null ? null : new PerspectivesObjectList(perspective,
               sev);
         context.put(PERSPECTIVE, perspective);
         context.put(DEFINITION, definition);
         context.put(SEVERITY, severity);
         context.put(OBJECTS, objects);
      }
      catch (RuntimeValueException rve) {
         // If the list cannot be evaluated, the same empty state as for an empty list is stored,
         // so readers never see stale values.
         LOG.warn("Error evaluating perspectives list", rve);
         final Context context = componentContext.getContext();
         context.put(PERSPECTIVE, null);
         context.put(DEFINITION, null);
         context.put(SEVERITY, SEVERITY_NONE);
         context.put(OBJECTS, null);
      }
   }

   /**
    * The object is a perspective and severity pair like the one getCurrentObject returns. The
    * severity may be null, and then no objects key is set in the child context.
    */
   @Override
   protected void updateCurrentComponent(@NotNull final ComponentContext componentContext, @Nullable final Pair<DataObject, DataObject> object) {
      assert object != null : "The object should not be null";

      currentObject = object;

      final DataObject perspective = object.getFirst();
      // Switches the child component before anything else; both early returns below leave the
      // context unchanged, since they happen before the push.
      setCurrentView(perspective);
      if (currentComponent == null) {
         return;
      }

      final View view = currentComponent.getView();
      if (view == null) {
         return;
      }

      // Set up the temp context
      final Context old = componentContext.getContext();
      // Pushing the child makes getContext return a new context for it, while old keeps the
      // parent's. The pop at the end must stay paired with this push.
      componentContext.pushViewComponent(currentComponent);
      final Context tmp = componentContext.getContext();
      tmp.put(PERSPECTIVE, perspective);
      final DataObject severity = object.getSecond();
      if (severity != null) {
         // This list is read directly from the perspective for the severity and may be null,
         // unlike the wrapper used in initComponentContext.
         final List<DataObject> objects = getObjectsFromPerspective(componentContext, perspective, severity);
         tmp.put(OBJECTS, objects);
      }

      prepareChildContext(componentContext, view, old, tmp);

      // Reset context
      componentContext.popViewComponent();
   }

   /**
    * The view id comes from the first non-empty source: the definition's overviewViewId, then the
    * global setting, then the built-in id. StringUtils.isEmpty treats both null and "" as missing.
    */
   private void setCurrentView(final DataObject perspective) {
      String id = null;
      if (perspective != null) {
         // Reads use the static STR instead of the context's time range.
         final DataObject definition = (DataObject)perspective.get(DEFINITION_PROPERTY, STR);
         if (definition != null) {
            id = (String)definition.get(VIEW_PROPERTY, STR);
         }
      }

      if (StringUtils.isEmpty(id)) {
         final CustomSettings settings = CustomSettings.getGlobalSettings();
         id = settings.getOption(DEFAULT_PERSPECTIVES_OVERVIEW);
      }

      if (StringUtils.isEmpty(id)) {
         id = "system:wcf_common.perspectiveOverviewDefault";
      }

      setCurrentComponent(id);
   }

   /**
    * Linear scan that returns the first perspective whose definition equals def, or null; with
    * duplicate definitions the earliest entry wins.
    */
   private static DataObject perspectiveFromDefinition(@NotNull final List<DataObject> pList, @NotNull final Object def) {
      for (DataObject p : pList) {
         if (def.equals(p.get(DEFINITION_PROPERTY, STR))) {
            return p;
         }
      }

      return null;
   }

   /**
    * Finds the minimum under sortOrder. Only a strictly greater comparison replaces the candidate,
    * so ties keep the earlier element: for orders 3, 1, 1 the element at index 1 is returned. An
    * empty list returns null.
    */
   private DataObject findFirstPerspective(@NotNull final List<DataObject> pList, @NotNull final SpecificTimeRange str) {
      DataObject first = null;
      boolean initial = true;
      for (DataObject p : pList) {
         if (initial) {
            first = p;
            initial = false;
         }
         else {
            if (sortOrder.compare(first, p, str) > 0) {
               first = p;
            }
         }
      }

      return first;
   }

   @Override
   public ViewComponent getViewComponent(@NotNull final String windowId) {
      // && binds tighter than ||, so "overview" always maps to the current component, even when
      // that is null. Any other id matches it only when it is the current component's own id.
      if ("overview".equals(windowId) || currentComponent != null && windowId.equals(currentComponent.getId())) {
         return currentComponent;
      }

      // Ids that are not the current child fall back to the components map.
      return components.get(windowId);
   }

   /**
    * Data counts as available only when the perspectives property has its required data.
    */
   @Override
   public boolean isDataAvailable(@NotNull final ComponentContext componentContext) throws DataException {
      return isRequiredDataAvailable(componentContext, PERSPECTIVES_PROPERTY);
   }

   @Override
   protected boolean rendersChildTitle() {
      return false;
   }

   /**
    * Either element can be null; initComponentContext stores a null perspective and the none
    * severity when the list is empty or cannot be evaluated.
    */
   @Override
   @NotNull
   public Pair<DataObject, DataObject> getCurrentObject(@NotNull final ComponentContext componentContext) {
      final Context context = componentContext.getContext();
      return Pair.make((DataObject)context.get(PERSPECTIVE), (DataObject)context.get(SEVERITY));
   }

   /**
    * Caching is on unless the configuration sets disableComponentCache.
    */
   @Override
   protected boolean canCacheComponents() {
      return !getConfiguration().getBoolean("disableComponentCache");
   }

   @Override
   @NotNull
   protected ViewComponent createViewComponent(@NotNull final Window window) {
      // The child's sizing configuration decides the window's scrollbar policy; the assertion on
      // sizing is checked only when assertions are enabled.
      final ViewComponent vc = createViewComponent(window, "current", true);

      final ConfigDataObject cdo = vc.getConfiguration();
      final ComponentSizing sizing = (ComponentSizing)cdo.get("sizing");
      assert sizing != null : "The value of sizing should not be null";
      window.setScrollbars(sizing.getScrollbarsPolicy());

      return vc;
   }

   /**
    * Reads the disableZero configuration flag.
    */
   protected boolean isZeroDisabled() {
      return getConfiguration().getBoolean(ZERO_DISABLED_PROPERTY);
   }

   /**
    * Never returns null: a null value or a failed evaluation gives an empty list, and a failure is
    * logged.
    */
   @NotNull
   protected List<DataObject> getPerspectives(@NotNull final ComponentContext componentContext) {
      final RuntimeValue pList = (RuntimeValue)getConfiguration().get(PERSPECTIVES_PROPERTY);
      assert pList != null : "Property items shouldn't be null";
      try {
         final List<DataObject> values = (List<DataObject>)pList.getValue(componentContext);
         return values != null ? values : Collections.<DataObject>emptyList();
      }
      catch (RuntimeValueException rve) {
         LOG.warn("Error evaluating perspectives list", rve);
         return Collections.emptyList();
      }
   }

   /**
    * Returns the first perspective whose definition has the given unique id. It returns null when
    * the list is null, no definition matches, or evaluation fails, which is only logged.
    */
   @Nullable
   protected DataObject perspectiveFromDefinitionId(@NotNull final ComponentContext componentContext, @NotNull final String id) {
      final ConfigDataObject config = getConfiguration();
      final RuntimeValue pList = (RuntimeValue)config.get(PERSPECTIVES_PROPERTY);
      assert pList != null : "perspectives property shouldn't be null";
      try {
         final List<DataObject> objects = (List<DataObject>)pList.getValue(componentContext);
         if (objects != null) {
            for (DataObject o : objects) {
               final DataObject def = (DataObject)o.get(DEFINITION_PROPERTY, STR);
               if (def != null && id.equals(def.getUniqueId())) {
                  return o;
               }
            }
         }
      }
      catch (RuntimeValueException e) {
         LOG.warn("Error evaluating runtime value", e);
      }

      return null;
   }

   /**
    * Returns the raw list stored on the perspective for the severity, read with the context's time
    * range. The result is null for a null perspective or when the property itself is null.
    */
   @Nullable
   private static List<DataObject> getObjectsFromPerspective(@NotNull final ComponentContext componentContext,
                                                             @Nullable final DataObject perspective, @NotNull final DataObject severity) {
      if (perspective == null) {
         return null;
      }

      final SpecificTimeRange str = TimeRangeUtils.getSpecificTimeRange(componentContext);
      // The severity's "value" property must hold a Severity constant name, or Enum.valueOf
      // throws. For example, "warning" selects warningObjects.
      final Severity sev = Severity.valueOf((String)severity.get("value", STR));
      switch (sev) {
         case normal: {
            @SuppressWarnings({"unchecked"})
            final List<DataObject> normal_objs = (List<DataObject>)perspective.get(NORMAL_OBJECTS, str);
            return normal_objs;
         }
         case warning: {
            @SuppressWarnings({"unchecked"})
            final List<DataObject> warning_objs = (List<DataObject>)perspective.get(WARNING_OBJECTS, str);
            return warning_objs;
         }
         case critical: {
            @SuppressWarnings({"unchecked"})
            final List<DataObject> critical_objs = (List<DataObject>)perspective.get(CRITICAL_OBJECTS, str);
            return critical_objs;
         }
         case fatal: {
            @SuppressWarnings({"unchecked"})
            final List<DataObject> fatal_objs = (List<DataObject>)perspective.get(FATAL_OBJECTS, str);
            return fatal_objs;
         }
         case none: {
            @SuppressWarnings({"unchecked"})
            final List<DataObject> all_objs = (List<DataObject>)perspective.get(ALL_OBJECTS, str);
            return all_objs;
         }
      }

      // Reached only for a Severity constant that none of the cases above handles.
      return null;
   }

   /**
    * Cooperative layout is always switched off for this container, whatever its configuration.
    */
   @Override
   protected void determineCoopLayout() {
      coopLayout = CoopLayoutContainer.CoopLayout.off;
   }
}
