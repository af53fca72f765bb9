/*
 * Keeps a metrics-wrapper configuration in step with the tree of a MetricsSelector. The
 * constructor creates the configuration for the view's component, presets a display component and
 * mode, and attaches the configuration to the view. Each tree selection runs processTreeSelect,
 * which rebuilds the metrics and their options as two parallel lists, checks the view against the
 * mode and refreshes the preview. renderLeftPanel hands the current lists back to the selector
 * before drawing it, so the tree shows what the configuration holds.
 */
package com.raldaro.wcf.components.portal.wizards.panels;

import com.raldaro.wcf.components.portal.components.MetricsSelector;
import com.raldaro.wcf.components.portal.components.PortletUtils;
import com.raldaro.wcf.components.portal.data.TypeInfo;
import com.raldaro.wcf.components.portal.wrapper.MetricOption;
import com.raldaro.wcf.components.portal.wrapper.MetricsWrapper;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.providers.ProviderFromComponentEntity;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.ContextRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl;
import com.raldaro.wcf.portal.components.ProcessAction;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wizard panel that picks the metrics of the objects to show in a metrics portlet, shown in the
 * first display mode that suits them, with a preview.
 */
public class MetricSelectionPanel extends AbstractPreviewPanel {
    private static final String ID = "wcf.metricSelection";
    private static final String METRICS = "metrics";
    private static final String METRIC_OPTIONS = "metricOptions";

    private final MetricsSelector selector;
    private final ConfigDataObject config;

    public MetricSelectionPanel(@NotNull String wizardPath, @NotNull View view, @NotNull RuntimeValue rv, @NotNull TypeInfo typeInfo,
                                boolean forReport, @Nullable String extraPath) {
        super(ID, wizardPath, view, forReport);
        selector = new MetricsSelector(path, typeInfo, rv);
        addComponent(selector);
        config = ConfigDataUtils.createComponentConfig(view.getComponentId());
        assert config != null : "the metrics wrapper's configuration type must be known";
        // The first quick pick wins if it is not disabled for this kind of target and, for a list
        // type, allows lists. If none qualifies, viewComponent and mode stay unset and
        // processTreeSelect skips the mode check.
        for (MetricOption option : MetricOption.QUICK_PICKS) {
            if (!option.isDisabled(forReport) && (!typeInfo.isList() || option.isListAllowed())) {
                config.set("viewComponent", option.getComponentId());
                config.set("mode", option.getMode());
                break;
            }
        }
        view.setConfiguration(config);
    }

    /** Whether any metric is chosen, which Finish needs. */
    public boolean hasMetrics() {
        return !config.getList(METRICS).isEmpty();
    }

    @ProcessAction(TREE_ON_SELECT)
    public String processTreeSelect(@NotNull ActionContext actionContext) throws IOException {
        // The selected paths are copied into a set that is emptied as old metrics are matched.
        // What remains afterwards are the newly chosen paths, in selection order.
        Set<String> paths = new LinkedHashSet<String>(selector.getSelectedPaths());
        List<RuntimeValue> metrics = config.getList(METRICS);
        List<ConfigDataObject> options = config.getList(METRIC_OPTIONS);
        List<RuntimeValue> newMetrics = new ArrayList<RuntimeValue>();
        List<ConfigDataObject> newOptions = new ArrayList<ConfigDataObject>();
        // metrics still chosen keep their place and options; newly chosen ones follow
        for (int i = 0; i < metrics.size(); i++) {
            RuntimeValue metric = metrics.get(i);
            // Metrics and options are parallel lists, so options.get(i) belongs to metrics.get(i).
            // Removing the path also means a second metric with the same path is dropped. For
            // example, with old metrics [a, b] and selected paths [b, c], a is dropped, b keeps
            // its option, and c is added below with a default option, giving [b, c].
            if (metric instanceof ContextRuntimeValue && paths.remove(((ContextRuntimeValue) metric).getPath())) {
                newMetrics.add(metric);
                newOptions.add(options.get(i));
            }
        }
        for (String metricPath : paths) {
            // New metrics take their path relative to the "inputObject" key.
            ContextRuntimeValue metric = new ContextRuntimeValueImpl("inputObject", metricPath);
            newMetrics.add(metric);
            newOptions.add(PortletUtils.getDefaultMetricOption(config, metric));
        }
        config.set(METRICS, newMetrics);
        config.set(METRIC_OPTIONS, newOptions);
        String componentId = config.getString("viewComponent");
        String mode = config.getString("mode");
        // The mode check runs only when both values are set, which the constructor does only if a
        // quick pick qualified.
        if (componentId != null && mode != null) {
            MetricsWrapper.checkViewForMode(actionContext, config, componentId, mode);
        }
        portletPreview.updateRootComponent(actionContext, currentView);
        // The preview gets the new root and is notified of the change before its part is marked
        // for re-rendering.
        portletPreview.notifyComponent(actionContext);
        actionContext.setPart(PREVIEW, new Object[0]);
        return path;
    }

    @Override
    public void renderLeftPanel(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        // The selector is re-initialized from the configuration on every render, so its tree
        // cannot drift from the stored metrics and options.
        selector.initialize(renderContext, config.<RuntimeValue>getList(METRICS), config.<ConfigDataObject>getList(METRIC_OPTIONS),
                new ProviderFromComponentEntity(currentView));
        out.append("<div class=\"west\" style=\"width: 40%\">");
        selector.render(renderContext);
        out.append("</div>");
    }

    @Override
    protected void processField(@NotNull ActionContext actionContext, @NotNull String fieldName, @Nullable String fieldValue) {
        // the metrics are chosen through the selector's tree
    }
}
