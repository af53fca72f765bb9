/*
 * Defines a page decoration view component, the configuration property names the PDF delegate
 * reads, and its height rules based on sizing and window size. processTextMarkers rewrites macro
 * tokens in a text into numbered placeholders and builds a runtime value whose parameters resolve
 * those placeholders from context. getContextKey maps each token to its context key through the
 * report macro enum. The Builder binds the component to a view and window.
 */
package com.raldaro.wcf.components.pagedecoration;

import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.ViewComponentContainer;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.runtimevalue.ContextRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl;
import com.raldaro.wcf.core.module.sizing.ComponentSizing;
import com.raldaro.wcf.core.types.Length;
import com.raldaro.wcf.portal.pdf.ReportEnums;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PageDecoration extends AtomicViewComponent
{
    public static final String PROPERTY_LEFT = "left";
    public static final String PROPERTY_CENTRE = "center";
    public static final String PROPERTY_RIGHT = "right";
    public static final String PROPERTY_LEFT_IMAGE = "left-image";
    public static final String PROPERTY_LEFT_IMAGE_SIZE = "left-image-size";
    public static final String PROPERTY_RIGHT_IMAGE = "right-image";
    public static final String PROPERTY_RIGHT_IMAGE_SIZE = "right-image-size";
    public static final String PROPERTY_AUTO_SIZE = "autoSize";
    public static final String PROPERTY_WIDTH = "width";
    public static final String PROPERTY_HEIGHT = "height";
    public static final String PROPERTY_UNITS = "units";
    public static final String PROPERTY_PROPORTIONAL = "proportional";

    public static final String ID = "wcf.page-decoration";
    private static final ComponentInfo INFO = ComponentManager.getViewComponentInfo(ID);

    public static final Pattern TOKEN_PATTERN = Pattern.compile("\\{@[A-Za-z]+\\}");

    public PageDecoration(final BaseViewComponent.Builder builder)
    {
        super(builder);
    }

    /**
     * Return preferredHeight, unless window height has been set explicitly.
     */
    public int getHeight()
    {
        final int defaultHeight = getDefaultHeight();
        final Length wh = getWindowSize().getHeight();
        // Any window height differing from the default wins: preferred height 50 with window
        // height 80 gives 80, and an unset window height gives 50.
        return (wh == null || defaultHeight == wh.getValue()) ? defaultHeight : wh.getValue();
    }

    /**
     * Reads the preferred height from the "sizing" configuration entry; the assertion only runs
     * with assertions enabled, otherwise a missing entry fails at the call.
     */
    public int getDefaultHeight()
    {
        ComponentSizing sizing = (ComponentSizing) getConfiguration().get("sizing");
        assert sizing != null : "The value of sizing should not be null";
        return (sizing.getPreferredHeight());
    }


    /**
     * looks for tokens in the given string, and if it finds them replaces them
     * with indexes (0,1,2...) and creates a parameter list of context runtime
     * values for the resulting text.
     *
     * @param raw input string
     * @param module for constructing runtime values.
     *
     * @return {@link com.raldaro.wcf.core.module.runtimevalue.RuntimeValue} or null
     */
    @Nullable
    public static Object processTextMarkers(@Nullable final String raw, @NotNull final Module module)
    {
        if (raw == null)
        {
            return (null);
        }

        // Each recognised token gets the next index, so "A {@x} B {@y}" with both tokens known
        // becomes "A {0} B {1}", with params in the same order.
        int param_index = 0;
        StringBuilder sb = new StringBuilder(256);
        List<ContextRuntimeValue> params = new ArrayList<ContextRuntimeValue>();
        int last_end = 0;

        Matcher match = TOKEN_PATTERN.matcher(raw);
        while (match.find())
        {
            int start = match.start();
            if (last_end < start)
            {
                sb.append(raw.substring(last_end, start));
            }
            // last_end moves past every match, so an unrecognised token is left out of the output
            // text entirely.
            last_end = match.end();
            String key = getContextKey(raw.substring(start, last_end));
            if (key != null)
            {
                sb.append("{").append(param_index).append("}");
                ContextRuntimeValue crv = new ContextRuntimeValueImpl(key);
                // A timeRange token gets the configured time range renderer, but only when one is
                // defined.
                if ("timeRange".equals(key) && ComponentUtils.TIMERANGE_RENDERER_ID != null)
                {
                    crv.setRendererId(ComponentUtils.TIMERANGE_RENDERER_ID);
                }
                params.add(crv);
                param_index++;
            }
        }
        if (last_end < raw.length())
        {
            sb.append(raw.substring(last_end));
        }
        String text = sb.toString();

        if (text == null)
        {
            return (null);
        }

        // texts need creating.
        RuntimeValue rv = ComponentUtils.createRuntimeValueForText(text, module);
        rv.setParameters(params);
        return (rv);
    }

    /**
     * Linear scan over every report macro comparing the whole token exactly; returns null when no
     * macro uses this token.
     */
    @Nullable
    public static String getContextKey(@NotNull final String token)
    {
        for (ReportEnums.MACRO m : ReportEnums.MACRO.values())
        {
            if (m.getToken().equals(token))
            {
                return (m.getKey());
            }
        }
        return (null);
    }


    /**
     * Mirrors the PageBreak builder: it sets the view and this component's info so build() returns
     * a page decoration.
     */
    public static class Builder extends BaseViewComponent.Builder
    {
        public Builder(@NotNull final ViewComponentContainer container, @NotNull final View view,
            @NotNull final Window window)
        {
            super(container, window);

            this.view = view;
            this.info = INFO;
        }

        @Override
        public ViewComponent build()
        {
            return new PageDecoration(this);
        }
    }
}
