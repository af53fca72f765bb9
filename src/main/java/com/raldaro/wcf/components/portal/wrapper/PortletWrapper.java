/*
 * A container view component that builds one nested component from the view referenced under
 * "view" and feeds it data. After the base class evaluates the context, evaluateComponentContext
 * writes a value into the nested view's primary context input: the context's "inputObject" if set,
 * else the evaluated "objects". configurationUpdated reloads the view configuration and then
 * initialises the context again, so configuration edits reach the wrapped view.
 */
package com.raldaro.wcf.components.portal.wrapper;

import com.raldaro.wcf.components.portal.data.DataPortlet;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.references.ViewReference;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.portal.util.SimpleWindow;
import com.raldaro.wcf.portal.viewcomponents.BaseContainerViewComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The portlet that the portal's wizards build around an existing view: it shows the view it
 * references ("view") and hands it the portlet's data, the "inputObject" of its context or else
 * its configured "objects", as the view's primary input.
 */
public class PortletWrapper extends BaseContainerViewComponent implements DataPortlet {
    private static final Log LOG = LogFactory.getLog(PortletWrapper.class);
    public static final String ID = "wcf.portlet-wrapper";
    public static final ComponentInfo INFO = ComponentManager.getViewComponentInfo(ID);
    /**
     * createViewComponents stores the wrapped view under this key and getNestedComponent reads it
     * back by the same key, so the two must agree.
     */
    private static final String NESTED_ID = "nested";
    private static final String INPUT_OBJECT = "inputObject";

    public PortletWrapper(@NotNull Builder builder) {
        super(builder);
    }

    /** The component of the wrapped view, or null when no view is referenced. */
    @Nullable
    public ViewComponent getNestedComponent() {
        return components.get(NESTED_ID);
    }

    @Override
    @NotNull
    public List<RuntimeValue> getObjects() {
        return configuration.getList("objects");
    }

    /** The wrapped view is built again from the changed configuration. */
    @Override
    public void configurationUpdated(@NotNull ComponentContext componentContext) {
        // The configuration is reloaded before the context is initialised, so initialisation works
        // from the changed configuration.
        reloadViewConfiguration();
        initContext(componentContext);
    }

    @Override
    protected void createViewComponents() {
        // With no configuration or no "view" set, no nested component is created;
        // getNestedComponent then returns null and evaluateComponentContext writes no input.
        ViewReference viewRef = configuration == null ? null : (ViewReference) configuration.get("view");
        if (viewRef != null) {
            try {
                addViewComponent(createViewComponent(new SimpleWindow(viewRef.getEntity()), NESTED_ID, false));
            } catch (DefinitionNotFoundException e) {
                // A missing view definition is only logged, leaving the portlet with no nested
                // component rather than failing.
                LOG.warn("The view of a portlet was not found: " + viewRef.getViewId());
            }
        }
    }

    @Override
    protected void evaluateComponentContext(@NotNull ComponentContext componentContext, boolean skipExisting) {
        // The base evaluation runs first; the primary input is written after it and so replaces
        // any value it put under the same name.
        super.evaluateComponentContext(componentContext, skipExisting);
        ViewComponent nested = getNestedComponent();
        // Nothing is written when there is no nested component, the nested component has no view,
        // or the view declares no primary input.
        ContextInput primary = nested == null || nested.getView() == null ? null : nested.getView().getPrimaryContextInput();
        if (primary != null) {
            // A non-null "inputObject" wins even when "objects" are configured; only a null one
            // falls back to the configured objects.
            Object value = context.get(INPUT_OBJECT);
            context.put(primary.getName(), value != null ? value : getObjectsValue(componentContext, primary.getList()));
        }
    }

    /** The configured objects, evaluated: the first alone for an input that takes one object, all of them otherwise. */
    @Nullable
    private Object getObjectsValue(@NotNull ComponentContext componentContext, @NotNull TriState list) {
        List<Object> values = new ArrayList<Object>();
        for (RuntimeValue rv : getObjects()) {
            try {
                Object value = rv.getValue(componentContext);
                // List values are flattened and nulls dropped: objects evaluating to A, [B, C] and
                // null give [A, B, C]. A value that fails to evaluate is logged and skipped.
                if (value instanceof List) {
                    values.addAll((List<?>) value);
                } else if (value != null) {
                    values.add(value);
                }
            } catch (RuntimeValueException e) {
                LOG.warn("Failed to evaluate a portlet's object", e);
            }
        }
        // Only TriState.FALSE yields a single object: [A, B] gives A, and no values give null. Any
        // other state yields the whole list, or an empty list rather than null when nothing was
        // found.
        if (TriState.FALSE.equals(list)) {
            return values.isEmpty() ? null : values.get(0);
        }
        return values.isEmpty() ? Collections.emptyList() : values;
    }
}
