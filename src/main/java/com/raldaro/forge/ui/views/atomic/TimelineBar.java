/*
 * Draws a bar of coloured time segments from a time range, a list of objects and four closures,
 * all set through setImpl; each setter repaints only when its value changes. When view data is
 * requested, each object is passed to the time, duration and state closures, and the state is
 * passed to the style closure. The style's colour, with start and end given as millisecond offsets
 * from the range start, becomes one point. An object is skipped when any closure yields null or
 * fails, or when its style has no colour. Setting objects that carry their own time range replaces
 * the stored range with the first non-null one found.
 */
package com.raldaro.forge.ui.views.atomic;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.TimeAware;
import com.raldaro.forge.data.TimeRange;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.util.ColorUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TimelineBar extends BaseAtomicView {

    private static final Log LOG = LogFactory.getLog(TimelineBar.class);

    private TimeRange timeRange;
    private List<Structure> timelineObjects = Collections.emptyList();
    private Function timeExpression;
    private Function durationExpression;
    private Function stateExpression;
    private Function styleExpression;

    /**
     * @param type data type of this view.
     * @param id view ID.
     * @param container the container that will contain this view.
     */
    public TimelineBar(@NotNull final Type type, @NotNull final String id, @NotNull final Container container) {
        super(type, id, container);
    }


    /**
     * Repaints only when the value differs from the stored range and is a TimeRange. A value that
     * is not a TimeRange, including null, leaves the old range in place, so the range cannot be
     * cleared here.
     */
    public void setTimeRange(@Nullable final Object timeRange) {
        if ((this.timeRange == null ? timeRange != null : !this.timeRange.equals(timeRange))) {
            if (timeRange instanceof TimeRange) {
                this.timeRange = (TimeRange) timeRange;
                repaint();
            }
        }
    }

    /**
     * The whole list is compared with equals, so an equal list causes no repaint. Null is stored
     * as an empty list, which keeps timelineObjects non-null for getViewData.
     */
    public void setTimelineObjects(@Nullable final List<Structure> timelineObjects) {
        if (!this.timelineObjects.equals(timelineObjects)) {
            this.timelineObjects = timelineObjects != null ? timelineObjects : Collections.<Structure>emptyList();
            // The first TimeAware entry with a non-null range overrides any range set through
            // setTimeRange. If no entry has one, the earlier range stays.
            for (Structure entry : this.timelineObjects) {
                if (entry instanceof TimeAware) {
                    TimeRange objTimeRange = ((TimeAware) entry).getTimeRange();
                    if (objTimeRange != null) {
                        this.timeRange = objTimeRange;
                        break;
                    }
                }
            }
            repaint();
        }
    }

    /**
     * Closures are compared by reference, so a distinct Function still repaints even if it is
     * equal; the same holds for the three setters below.
     */
    public void setTimeExpression(final Function timeExpression) {
        if (this.timeExpression != timeExpression) {
            this.timeExpression = timeExpression;
            repaint();
        }
    }

    public void setDurationExpression(final Function durationExpression) {
        if (this.durationExpression != durationExpression) {
            this.durationExpression = durationExpression;
            repaint();
        }
    }

    public void setStateExpression(final Function stateExpression) {
        if (this.stateExpression != stateExpression) {
            this.stateExpression = stateExpression;
            repaint();
        }
    }

    public void setStyleExpression(final Function styleExpression) {
        if (this.styleExpression != styleExpression) {
            this.styleExpression = styleExpression;
            repaint();
        }
    }

    /**
     * The client-facing property names end in Closure but feed the expression fields. Any other
     * name goes to the base view.
     */
    @Override
    protected void setImpl(@NotNull final Property property, @NotNull final String propertyName,
                           @Nullable final Object value) {
        if ("timeRange".equals(propertyName)) {
            setTimeRange(value);
        } else if ("timelineObjects".equals(propertyName)) {
            //noinspection unchecked
            List<Structure> tmp = (List<Structure>) value;
            setTimelineObjects(tmp);
        } else if ("timeClosure".equals(propertyName)) {
            setTimeExpression((Function) value);
        } else if ("durationClosure".equals(propertyName)) {
            setDurationExpression((Function) value);
        } else if ("stateClosure".equals(propertyName)) {
            setStateExpression((Function) value);
        } else if ("styleClosure".equals(propertyName)) {
            setStyleExpression((Function) value);
        } else {
            super.setImpl(property, propertyName, value);
        }
    }

    @Override
    @NotNull
    public Map<String, ?> getClientSpec() {
        return buildClientSpec("TimelineBar");
    }


    @Override
    @Nullable
    protected Object getViewData() {
        Map<String, Object> data = new HashMap<String, Object>();
        // With no objects a missing range is harmless, because only an empty points list is built.
        // With objects, the range is needed for the start offset, so an error entry is sent
        // instead of points.
        if (timeRange == null && !timelineObjects.isEmpty()) {
            LOG.error("The time range is not set or is null. The timeline bar cannot be drawn.");
            data.put("error", "Time range is not set or null.");
            return data;
        }

        generateViewData(data);
        return data;
    }

    @SuppressWarnings({"unchecked"})
    private void generateViewData(final Map<String, Object> data) {
        List<Object> points = new ArrayList<Object>();

        if (!timelineObjects.isEmpty()) {
            Date start = timeRange.getStart();
            Date end = timeRange.getEnd();

            // All times are sent relative to the range start. For a range from 10:00:00 to
            // 10:01:00 and an object starting at 10:00:15 that lasts 5000 ms, the point gets
            // startTime 15000 and endTime 20000, and timeEnd is 60000.
            long baseMs = start.getTime();
            long endMs = end.getTime();


            for (Structure timelineObj : timelineObjects) {
                if (timelineObj == null) {
                    continue;
                }
                // Each closure gets the object as its only argument, except the style closure,
                // which gets the evaluated state. The casts throw ClassCastException if a closure
                // returns another type.
                Date startTime = (Date) evalTimelineObjExpression(timeExpression, new Object[]{timelineObj}, "timeClosure");
                Number durationObj = (Number) evalTimelineObjExpression(durationExpression, new Object[]{timelineObj}, "durationClosure");
                Object state = evalTimelineObjExpression(stateExpression, new Object[]{timelineObj}, "stateClosure");
                Writable style = (Writable) evalTimelineObjExpression(styleExpression, new Object[]{state}, "styleClosure");

                // A null from any closure, including one that failed and was logged, drops only
                // this object.
                if (startTime == null || durationObj == null || state == null || style == null) {
                    continue;
                }

                Color color = (Color) style.get("color");
                if (color == null) {
                    continue;
                }

                // The duration is not clipped to the range, so a point can end after timeEnd or
                // start before 0.
                long duration = durationObj.longValue();
                Map<String, Object> pointData = new HashMap<String, Object>();

                long time = startTime.getTime() - baseMs;
                pointData.put("startTime", time);
                pointData.put("endTime", time + duration);
                pointData.put("color", ColorUtils.toRGBColorString(color));

                points.add(pointData);

            }
            // timeStart and timeEnd are sent only when there are objects; with an empty list, the
            // client gets just an empty points list.
            data.put("timeStart", 0);
            data.put("timeEnd", (endMs - baseMs));
        }

        data.put("points", points);
    }

    /**
     * Returns null when the expression is missing or throws InvocationException, which is logged
     * with the closure name. Other exceptions propagate to the caller.
     */
    @Nullable
    protected Object evalTimelineObjExpression(@Nullable final Function expression, @NotNull final Object[] args,
                                               @NotNull final String closureName) {
        Object ret = null;
        if (expression != null) {
            try {
                ret = expression.invoke(args);
            } catch (InvocationException ie) {
                LOG.warn("Error evaluating timeline bar " + closureName + " expression", ie);
            }
        }

        return ret;
    }

}
