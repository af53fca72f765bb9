/*
 * Handles a click on one bar of a bar gauge. The request's bar parameter selects a bar from the
 * configured bars list. The bar id and the bar's metric are then copied into the context under the
 * keys the view maps for this action, and the action's reaction is returned. A missing or unknown
 * bar id breaks the flow instead.
 */
package com.raldaro.wcf.components.gauge;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BarGauge extends AtomicViewComponent {
    private static final Log LOG = LogFactory.getLog(BarGauge.class);

    public BarGauge(BaseViewComponent.Builder builder) {
        super(builder);
    }

    @Nullable
    @Override
    public Reaction handleAction(@NotNull ActionContext actionContext, @Nullable String action) throws IOException {
        String barId = actionContext.getParameter("bar");
        if (barId != null) {
            ConfigDataObject bar = getBar(barId);
            if (bar != null) {
                // Checked only when assertions are enabled.
                assert action != null : "_action parameter should not be null";
                Context context = actionContext.getContext();
                View view = getView();

                // Each value is stored only if the view maps a context key for it under this
                // action.
                String key = view.getGeneratedContextMapping("selectedBarId", action);
                if (key != null) {
                    context.put(key, barId);
                }
                key = view.getGeneratedContextMapping("selectedMetric", action);
                if (key != null) {
                    Object value = bar.get("metric");
                    // A runtime-value metric is evaluated against the action context; if
                    // evaluation fails, null is stored under the key.
                    if (value instanceof RuntimeValue) {
                        try {
                            value = ((RuntimeValue)value).getValue(actionContext);
                        } catch (RuntimeValueException e) {
                            LOG.warn("Error evaluating metric property", e);
                            value = null;
                        }
                    }
                    context.put(key, value);
                }
                return getReaction(action);
            }
        }
        return BREAK_FLOW;
    }

    private ConfigDataObject getBar(String barId) {
        ConfigDataObject config = getConfiguration();
        List<ConfigDataObject> bars = config.getList("bars");
        // A linear search: with duplicate ids the first matching bar wins, and a bar with no id
        // never matches.
        for (ConfigDataObject bar : bars) {
            if (barId.equals(bar.getString("id"))) {
                return bar;
            }
        }
        return null;
    }
}
