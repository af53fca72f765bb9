/*
 * Turns a value, which may be a list, nested lists, metric data objects or plain values, into a
 * row of coloured HTML bars whose widths are percentages. getThresholds walks the value and hands
 * each run of equal consecutive entries to createObservationObject, which turns the run length
 * into a percentage of its denominator. All of these methods share one Data accumulator per
 * render: the current run length, the running total capped at 100, and the ordered list of bars.
 * renderHTMLImpl then writes one floated div per bar, coloured by the severity of its state.
 */
package com.raldaro.wcf.components.renderer.basic;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.data.DataObjectUtils;
import com.raldaro.wcf.core.renderers.BaseRenderer;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.core.util.severity.Severity;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

    /**
     * The Renderer for rendering thresholds.
     *
     */

    public class ThresholdRenderer extends BaseRenderer {

        /**
         * The Logger.
         */
        private static final Log LOG = LogFactory.getLog(ThresholdRenderer.class);

        /**
         * Serves both as the scale factor that turns a fraction into a percentage and as the cap
         * on the summed widths of all bars.
         */
        private static final int MAX_PERCENTAGE = 100;

        /**
         * Null text
         *
         * @param componentContext the context
         * @param value the value
         * @param renderConfig the render config
         *
         * @return the text
         */
        @Override
        @NotNull
        protected String getRenderedTextImpl(
                @NotNull ComponentContext componentContext,
                @Nullable Object value,
                @Nullable RenderConfig renderConfig) {
            // No text form is produced; callers asking for rendered text get an empty string.
            return "";
        }

        /**
         * Renders the thresholds.
         *
         * @param renderContext render context
         * @param out where to write the rendered html
         * @param value value to render
         * @param renderConfig render configuration
         * @throws IOException when we cannot write to out
         */
        @Override
        protected void renderHTMLImpl(@NotNull RenderContext renderContext,
                                      @NotNull Appendable out, @Nullable Object value,
                                      @Nullable RenderConfig renderConfig) throws IOException {

            Locale locale = renderContext.getLocale();
            Data data = new Data();
            // Fetched once here and reused for the localized state name of every bar.
            SpecificTimeRange specificTimeRange = TimeRangeUtils.getSpecificTimeRange(renderContext);

            // Starting with 1 lets each nested level multiply the denominator by its own size.
            getThresholds(renderContext, value, 1, data);

            // Reached when the value is null, an empty list, or only data objects that are not
            // metrics.
            if (data.objects.isEmpty()) {
                out.append("No enumeration values found to display");
                return;
            }

            // Every child div floats left with a percentage width, so the bars sit side by side
            // and fill this container.
            out.append("<" + "div style=\"width: 100%; height: 100%; top: 0px; left: 0px;\">"); // outer parent container div

            for (ThresholdData obj: data.objects) {
                String color = null;
                String stateName = null;
                if (obj.state != null) {
                    color = ColorUtils.fromColor(Severity.getColorForState(renderContext, obj.state));
                    stateName = (String)obj.state.getLocalizedValue("name", locale, specificTimeRange);
                }
                StringBuilder title = new StringBuilder(64);
                // The tooltip prefers the localized state name and falls back to the colour
                // string; with neither, it shows only the percentage, e.g. " 25%".
                if (stateName != null) {
                    title.append(stateName);
                } else if (color != null) {
                    title.append(color);
                }
                title.append(" ").append(obj.percentage).append("%");

                out.append("<" + "div style=\"width: ");
                out.append(obj.percentage + "%; ");
                out.append("height: 100%;  background: ");
                out.append(color);
                out.append("; position: relative; float: left;\"");

                // Generate tool tip text.  Properly escape HTML and JavaScript.
                out.append(" onmouseover=\"Tooltip.setupFromText(this, '");
                String escapedTitle = StringEscapeUtils.escapeHtml(title.toString());
                out.append(StringEscapeUtils.escapeJavaScript(escapedTitle));
                out.append("')\" ");

                out.append(">&nbsp;</div>");
            }

            out.append("</" + "div>"); // outer parent container div
        }

        private static void getThresholds(
                @NotNull RenderContext renderContext,
                Object values,
                int iterations,
                Data data) {

            if (values == null) {
                return;
            }

            // Only the run length is reset here; data.total keeps growing across recursive calls,
            // so all bars of one render share the 100% cap.
            data.count = 0;

            if (values instanceof List) {
                final List<?> vals = (List<?>) values;
                if (vals.isEmpty()) {
                    return;
                }
                // Only the first element decides whether the list is treated as plain values
                // counted in runs.
                final Object first = vals.get(0);
                if (!(first instanceof List) &&
                    !(first instanceof DataObject)) {
                    parseObjectList(vals, vals.size() * iterations, data, renderContext);
                }
                // Each nested list or data object gets the parent's denominator multiplied by this
                // list's size; e.g. two sublists [A,B] under an outer list of size 2 use a
                // denominator of 4, giving each entry 25%.
                for (int i = 0; i < vals.size(); i++) {
                    if (vals.get(i) instanceof List) {
                        //recurse
                        getThresholds(renderContext, vals.get(i), iterations * vals.size(), data);
                    } else if (vals.get(i) instanceof DataObject) {
                        parseObservationObjects(renderContext, (DataObject) vals.get(i), iterations * vals.size(), data);
                    }
                }
            } else if (values instanceof DataObject) {
                parseObservationObjects(renderContext, (DataObject) values, iterations, data);
            } else {
                // A lone plain value becomes a single entry, computed with data.count, which was
                // just reset to 0.
                createObservationObject(iterations, values, data, renderContext);
            }
        }

        private static void parseObjectList(List<?> values, int iterations, Data data, @NotNull ComponentContext componentContext){
            /*
              Counts runs of equal consecutive values and adds an entry
              for each run to the percentile list.
             */
            Object current = null;
            for(int i = 0; i<values.size();i++)
            {
                // The first element seeds the run, so it is counted as a match on the first pass.
                if(current == null) {
                    current = values.get(i);
                }
                if(current.equals(values.get(i))){
                    data.count++;
                }
                else{
                    // The run has ended: flush it, then start a new run at the current element
                    // with a count of 1.
                    createObservationObject(iterations, current, data, componentContext);
                    current = values.get(i);
                    data.count = 1;
                }
            }

            // Flushes the last run, which the loop never emits itself; e.g. [A,A,B] with a
            // denominator of 3 gives A 66% and B 33%.
            createObservationObject(iterations, current, data, componentContext);
        }

        private static void parseObservationObjects(@NotNull RenderContext renderContext, DataObject dataObject,
                                                    int size, Data data) {
            if (dataObject != null && TypeSupport.isMetric(dataObject)) {
                final SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(renderContext);
                final List<DataObject> histories = (List<DataObject>) dataObject.get("history", timeRange);
                assert histories != null : "histories is null";
                DataObject current = null;
                String value = null;

                for (int i = 0; i < histories.size(); i++) {
                    final DataObject state;
                    final String val;
                    // For enum observations, the state is the history entry's "value" object and
                    // runs compare its own "value"; for other metrics, runs compare the "average"
                    // and the state is the history entry itself.
                    if (dataObject.getType().getName().equals("EnumObservation")) {
                        final DataObject dat = histories.get(i);
                        state = (DataObject) dat.get("value", timeRange);
                        assert state != null : "state is null";
                        final Object obj = state.get("value", timeRange);
                        assert obj != null : "obj is null";
                        val = obj.toString();

                    } else {
                        state = histories.get(i);
                        final Object obj = state.get("average", timeRange);
                        assert obj != null : "obj is null";
                        val = obj.toString();
                    }
                    // The first history entry seeds both the comparison key and the state of the
                    // first run.
                    if (value == null) {
                        value = val;
                    }
                    if (current == null) {
                        current = state;
                    }

                    if (value.equals(val)) {
                        data.count++;
                    } else {
                        // The denominator is the number of history entries times the parent share;
                        // e.g. [ok,ok,warn,ok] with a size of 1 yields 50%, 25% and 25%.
                        createObservationObject(histories.size() * size, current, data, renderContext);
                        data.count = 1;
                        value = val;
                        current = state;
                    }
                }

                createObservationObject(histories.size() * size, current, data, renderContext);
                // Clears the run length so a later sibling starts counting from zero.
                data.count = 0;
            } else {
                LOG.error("No enumeration data available to display");
            }
        }

        private static void createObservationObject(final double size, Object current,
                                                    Data data, @NotNull ComponentContext componentContext) {
            // The int count is divided by a double, so the fraction is not truncated before
            // scaling.
            double per = (data.count / size);
            per *= MAX_PERCENTAGE;
            // intValue truncates toward zero, so 2/3 becomes 66 and the widths may sum to less
            // than 100.
            int percent = new Double(per).intValue();

            data.total += percent;

            // Trims the bar that overflows the cap; e.g. totals of 60 and then 50 shrink the
            // second bar to 40 and fix the total at 100.
            if (data.total > MAX_PERCENTAGE) {
                percent -= (data.total - MAX_PERCENTAGE);
                data.total = MAX_PERCENTAGE;
            }

            DataObject state = null;
            if (current instanceof DataObject) {
                // Only data objects are mapped to a state; other values leave the state null, so
                // the bar gets no state colour or name.
                state = DataObjectUtils.getStateForMetricValue((DataObject)current, componentContext);
            }

            data.objects.add(new ThresholdData(percent, state));
        }

        /**
         * Mutable accumulator created once per render and passed through every recursive call, so
         * the bars come out in walk order.
         */
        private static class Data {

            protected int total;
            /**
             * Length of the run of equal values currently being counted.
             */
            protected int count;
            protected final ArrayList<ThresholdData> objects = new ArrayList<ThresholdData>();

        }

        /**
         * One bar: its width in percent and the state that decides its colour and tooltip name,
         * which may be null.
         */
        private static class ThresholdData {

            protected final int percentage;
            protected final DataObject state;

            protected ThresholdData(
                int percentage,
                DataObject state) {
                this.percentage = percentage;
                this.state = state;
            }
        }
    }
