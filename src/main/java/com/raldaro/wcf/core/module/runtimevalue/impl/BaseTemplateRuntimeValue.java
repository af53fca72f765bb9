/*
 * Evaluates a string template filled from positional parameters. Subclasses supply the template
 * text through getBaseValueWorker, and each evaluation resolves a renderer from the text, the
 * context and rendererId, turns the parameters into data points and wraps them in a
 * StringDataPoint. getDataPoint gives one point. getDataPoints gives one point per row: the row
 * count comes from the first non-empty array-valued parameter, and single-point parameters repeat
 * on every row. Both fall back to onNull, getDataPoint when its result is null and getDataPoints
 * when its result is empty, and the metadata is always of string type.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.data.support.ValueMetaDataImpl;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.TemplateRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseTemplateRuntimeValue
        extends BaseRuntimeValue
        implements TemplateRuntimeValue {

    protected int maxParameterRef = MAX_REF_UNSET;

    public boolean allowsParameters() {
        return true;
    }

    public boolean allowsOnNull() {
        return true;
    }

    public void setMaxParameterRef(int maxParameterRef) {
        this.maxParameterRef = maxParameterRef;
    }

    /**
     * Returns the highest number captured by group 1 of PARAMETER_PATTERN, or MAX_REF_NONE when
     * the value is empty, nothing matches or no capture exceeds it. Captures that do not parse as
     * base-10 integers are skipped.
     */
    protected static int getMaxParameterRef(String value) {
        if (StringUtils.isEmpty(value)) {
            return MAX_REF_NONE;
        }
        int maxRef = MAX_REF_NONE;
        Matcher matcher = StringDataPoint.PARAMETER_PATTERN.matcher(value);
        while (matcher.find()) {
            String number = matcher.group(1);
            try {
                final int refNo = Integer.parseInt(number, 10);
                if (refNo > maxRef) {
                    maxRef = refNo;
                }
            } catch (NumberFormatException e) {
                // do nothing
            }
        }
        return maxRef;
    }

    @Nullable
    public Object getValue(@NotNull ComponentContext componentContext,
                           @Nullable TimeRange timeRange)
            throws RuntimeValueException {
        // Goes through getDataPoint, so the onNull fallback also applies to the plain value.
        return getDataPoint(componentContext, timeRange).getRealValue(
                componentContext);
    }

    @NotNull
    public DataPoint getDataPoint(@NotNull ComponentContext componentContext,
                                  @Nullable TimeRange timeRange) {
        // The template text and the renderer are looked up again on every call; nothing is cached
        // between evaluations.
        String value = getBaseValueWorker(componentContext);
        DataRenderer ren = RendererManager.getRenderer(value, componentContext,
                rendererId);
        DataPoint resultDP;
        // Each runtime-value parameter contributes a single point for the same time range, and
        // plain objects are wrapped as fixed points.
        if (!parameters.isEmpty()) {
            List<DataPoint> param_dp = new ArrayList<DataPoint>();
            for (Object param : parameters) {
                DataPoint dp;
                if (param instanceof RuntimeValue) {
                    dp = ((RuntimeValue) param).getDataPoint(componentContext,
                            timeRange);
                } else {
                    dp = new SimpleDataPoint(param);
                }
                param_dp.add(dp);
            }
            resultDP = createDataPoint(value, ren, param_dp);
        } else {
            resultDP = createDataPoint(value, ren, null);
        }
        // The fallback replaces the result only when the template's own point is null.
        if (resultDP.isNull() && onNull != null) {
            resultDP = onNull.getDataPoint(componentContext, timeRange);
        }
        return resultDP;
    }

    @NotNull
    public DataPoint[] getDataPoints(@NotNull ComponentContext componentContext,
                                     @Nullable TimeRange timeRange) {
        DataPoint[] points;

        String value = getBaseValueWorker(componentContext);
        DataRenderer ren = RendererManager.getRenderer(value, componentContext,
                rendererId);
        // Without parameters there is exactly one point, so the fallback check below cannot fire
        // on this path.
        if (parameters.isEmpty()) {
            points = new DataPoint[]{createDataPoint(value, ren, null)};
        } else {
            List<Object> params = evaluateParameters(componentContext, timeRange);

            // Rows follow the first non-empty array-valued parameter. If there is none, the count
            // is 0, the array is empty and onNull is used.
            int count = getCount(params);

            points = new DataPoint[count];
            for (int i = 0; i < count; i++) {
                List<DataPoint> paramdps = getIndexedParameters(params, i);

                points[i] = createDataPoint(value, ren, paramdps);
            }
        }
        if (points.length == 0 && onNull != null) {
            points = onNull.getDataPoints(componentContext, timeRange);
        }
        return points;
    }

    @NotNull
    public ValueMetaData getMetaData(@NotNull ComponentContext componentContext,
                                     @NotNull ContextKeyMetaDataProvider contextKeyMetaDataProvider,
                                     boolean ignoreRenderer) {
        // Always string type, whatever the parameters or the ignoreRenderer flag.
        return new ValueMetaDataImpl(TypeRegistry.WCF_STRING);
    }

    @NotNull
    protected abstract String getBaseValueWorker(@NotNull ComponentContext componentContext);

    protected DataPoint createDataPoint(@Nullable String value,
                                        @Nullable DataRenderer renderer,
                                        @Nullable List<DataPoint> paramList) {
        return new StringDataPoint(value, paramList, renderer);
    }

    public void renderXmlId(@NotNull Writer out) throws IOException {
        out.append("template(...)");
    }

    /**
     * Builds a mixed list. Plain values, and parameters whose renderer renders a list, become a
     * single DataPoint. Every other parameter becomes a DataPoint[] of its points. getCount and
     * getIndexedParameters expect only these two element kinds.
     */
    private List<Object> evaluateParameters(ComponentContext componentContext, TimeRange timeRange) {
        List<Object> params = new ArrayList<Object>(parameters.size());

        for (Object param : parameters) {
            if (param instanceof RuntimeValue) {
                RuntimeValue paramRV = (RuntimeValue) param;
                String paramRendererId = paramRV.getRendererId();
                if (paramRendererId != null && RendererManager.getRenderer(componentContext, paramRendererId).rendersList(componentContext)) {
                    params.add(paramRV.getDataPoint(componentContext, timeRange));
                } else {
                    params.add(paramRV.getDataPoints(componentContext, timeRange));
                }
            } else {
                params.add(new SimpleDataPoint(param));
            }
        }
        return params;
    }

    /**
     * Only array entries count, so for arrays of lengths 0, 3 and 5 the result is 3.
     */
    private static int getCount(List<Object> params) {
        for (Object param : params) {
            if (param instanceof DataPoint[]) {
                int length = ((DataPoint[]) param).length;
                if (length > 0) {
                    return length;
                }
            }
        }
        return 0;
    }

    /**
     * Single points are reused on every row, and arrays are indexed by row, with short ones
     * padded. For entries p, [a, b, c] and [x] at row 2, the result is p, c and NULL_VALUE.
     */
    private static List<DataPoint> getIndexedParameters(List<Object> params, int i) {
        List<DataPoint> paramdps = new ArrayList<DataPoint>();
        for (Object param : params) {
            DataPoint dp;
            if (param instanceof DataPoint) {
                dp = (DataPoint) param;
            } else {
                DataPoint[] dps = (DataPoint[]) param;
                if (i < dps.length) {
                    dp = dps[i];
                } else {
                    dp = SimpleDataPoint.NULL_VALUE;
                }
            }
            paramdps.add(dp);
        }
        return paramdps;
    }
}
