package com.raldaro.wcf.components.portal.wrapper;

import com.raldaro.wcf.components.portal.data.DataPortlet;
import com.raldaro.wcf.components.portal.data.MetricsPortletHelper;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Action;
import com.raldaro.wcf.core.module.flow.Flow;
import com.raldaro.wcf.core.module.references.ViewReference;
import com.raldaro.wcf.core.module.references.impl.ViewReferenceImpl;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.view.impl.ViewImpl;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.portal.models.DataNode;
import com.raldaro.wcf.portal.util.SimpleWindow;
import com.raldaro.wcf.portal.viewcomponents.BaseContainerViewComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The portlet that shows metrics: its configuration holds the metrics, their label options, and
 * the component and mode they are shown with ("viewComponent", "mode"). For each mode used it
 * keeps a nested view ("views"), which gets the metrics when it is shown.
 */
public class MetricsWrapper extends BaseContainerViewComponent implements DataPortlet {
    private static final Log LOG = LogFactory.getLog(MetricsWrapper.class);
    public static final String ID = "wcf.metrics-wrapper";
    public static final ComponentInfo INFO = ComponentManager.getViewComponentInfo(ID);
    private static final String NESTED_ID = "nested";

    public MetricsWrapper(@NotNull Builder builder) {
        super(builder);
    }

    /** The component that shows the metrics in the current mode, or null when there is none yet. */
    @Nullable
    public ViewComponent getNestedComponent() {
        return components.get(NESTED_ID);
    }

    /** The metrics shown. */
    @Override
    @NotNull
    public List<RuntimeValue> getObjects() {
        return configuration.getList("metrics");
    }

    @Override
    public void configurationUpdated(@NotNull ComponentContext componentContext) {
        reloadViewConfiguration();
        initContext(componentContext);
    }

    @Override
    public void initContext(@NotNull ComponentContext componentContext) {
        ViewComponent nested = getNestedComponent();
        String mode = configuration.getString("mode");
        MetricsPortletHelper helper = nested == null || nested.getView() == null ? null : MetricOption.findHelper(nested.getView().getComponentId(), mode);
        if (helper != null) {
            // the nested view takes the wrapper's metrics and their options
            helper.convertConfiguration(componentContext, mode, getObjects(), configuration.<ConfigDataObject>getList("metricOptions"),
                    nested.getView().getConfiguration());
        }
        super.initContext(componentContext);
    }

    @Override
    protected void createViewComponents() {
        if (configuration == null) {
            return;
        }
        View nestedView = findView(configuration, configuration.getString("viewComponent"), configuration.getString("mode"));
        if (nestedView != null) {
            addViewComponent(createViewComponent(new SimpleWindow(nestedView), NESTED_ID, false));
        }
    }

    /**
     * The nested view of the mode, made of the component; one is added to the configuration when
     * the mode has none.
     */
    @NotNull
    public static View checkViewForMode(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject config,
                                        @NotNull String componentId, @NotNull String mode) {
        View view = findView(config, componentId, mode);
        if (view == null) {
            view = new ViewImpl(componentId, "nested", false);
            view.setConfiguration(ConfigDataUtils.createComponentConfig(componentId));
            ConfigDataObject item = new ConfigDataObjectImpl(config.getType().getProperty("views").getValueType());
            item.set("mode", mode);
            item.set("view", new ViewReferenceImpl(view));
            List<ConfigDataObject> views = new ArrayList<ConfigDataObject>(config.<ConfigDataObject>getList("views"));
            views.add(item);
            config.set("views", views);
        }
        return view;
    }

    /** Declares an input of the wrapper on the nested view too, so the view receives it. */
    public static void addContextInputToNestedView(@NotNull View nestedView, @NotNull ContextInput input) {
        nestedView.addContextInput(input);
    }

    /** The value a metric dropped on the wrapper is added as. */
    @NotNull
    public static RuntimeValue getMetricRuntimeValue(@NotNull ActionContext actionContext, @NotNull DataNode node,
                                                     @NotNull DataPortlet component, @NotNull List<RuntimeValue> objects) {
        return node.createRuntimeValue();
    }

    /**
     * Puts what a metric action generates, the metric and its parent and all metrics and parents
     * shown, into the context under the keys the view's flow maps them to.
     */
    public static void putMetricActionDataInContext(@NotNull ActionContext actionContext, @NotNull String actionName,
                                                    @NotNull View view, @Nullable DataObject metric, @Nullable DataObject parent,
                                                    @NotNull List<DataObject> metrics, @NotNull List<DataObject> parents) {
        Flow flow = view.getFlow();
        Action action = flow == null ? null : flow.getAction(actionName);
        if (action == null) {
            return;
        }
        put(actionContext, action, "metric", metric);
        put(actionContext, action, "parent", parent);
        put(actionContext, action, "metrics", metrics);
        put(actionContext, action, "parents", parents);
    }

    private static void put(@NotNull ActionContext actionContext, @NotNull Action action, @NotNull String key, @Nullable Object value) {
        String mappedKey = action.getGeneratedContextMapping(key);
        if (mappedKey != null) {
            actionContext.getContext().put(mappedKey, value);
        }
    }

    @Nullable
    private static View findView(@NotNull ConfigDataObject config, @Nullable String componentId, @Nullable String mode) {
        if (componentId == null || mode == null) {
            return null;
        }
        for (ConfigDataObject item : config.<ConfigDataObject>getList("views")) {
            ViewReference viewRef = (ViewReference) item.get("view");
            if (mode.equals(item.getString("mode")) && viewRef != null) {
                try {
                    View view = viewRef.getEntity();
                    if (componentId.equals(view.getComponentId())) {
                        return view;
                    }
                } catch (DefinitionNotFoundException e) {
                    LOG.warn("The view of a metrics mode was not found: " + viewRef.getViewId());
                }
            }
        }
        return null;
    }
}
