/*
 * Collects, through setters, what one bar of a time line chart stands for and turns it into
 * tooltip text. ChartMetaData keys these by the bar's JCDataIndex, and seriesIndex and point are
 * stored with it. getTooltipText joins the group label, label, compare value label, description
 * and time span into a string of several lines.
 */
package com.raldaro.wcf.components.chart.metadata;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.severity.Severity;
import com.raldaro.wcf.data.wcfdo.DataObject;

import java.text.DateFormat;
import java.util.Date;

/** One bar of a time line chart: the object behind it, its time span, label and severity. */
public class TimelineMetaData {
    private DataObject timelineObject;
    private Date startTime;
    private Date endTime;
    private int duration;
    private String label;
    private String description;
    private Severity severity;
    private Object compareValue;
    private String compareValueLabel;
    private String groupLabel;
    private int seriesIndex;
    private int point;

    public DataObject getTimelineObject() { return timelineObject; }

    public void setTimelineObject(DataObject timelineObject) { this.timelineObject = timelineObject; }

    public Date getStartTime() { return startTime; }

    public void setStartTime(Date startTime) { this.startTime = startTime; }

    public Date getEndTime() { return endTime; }

    public void setEndTime(Date endTime) { this.endTime = endTime; }

    public int getDuration() { return duration; }

    public void setDuration(int duration) { this.duration = duration; }

    public void setLabel(String label) { this.label = label; }

    public void setDescription(String description) { this.description = description; }

    public void setSeverity(Severity severity) { this.severity = severity; }

    public void setCompareValue(Object compareValue) { this.compareValue = compareValue; }

    public void setCompareValueLabel(String compareValueLabel) { this.compareValueLabel = compareValueLabel; }

    /** The label of the time line group (track) the bar stands in. */
    public void setGroupLabel(String groupLabel) { this.groupLabel = groupLabel; }

    public int getSeriesIndex() { return seriesIndex; }

    public void setSeriesIndex(int seriesIndex) { this.seriesIndex = seriesIndex; }

    public int getPoint() { return point; }

    public void setPoint(int point) { this.point = point; }

    /** The label, the description and the time span, one a line, in the user's locale. */
    public String getTooltipText(RenderContext context) {
        // Dates use the short date style and times the medium time style of the render context's
        // locale.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, context.getLocale());
        StringBuilder sb = new StringBuilder();
        // Each text part is added only when it is non-null and non-empty, and each ends with a
        // newline, so missing parts leave no blank lines.
        if (groupLabel != null && groupLabel.length() > 0) {
            sb.append(groupLabel).append('\n');
        }
        if (label != null && label.length() > 0) {
            sb.append(label).append('\n');
        }
        if (compareValueLabel != null && compareValueLabel.length() > 0) {
            sb.append(compareValueLabel).append('\n');
        }
        if (description != null && description.length() > 0) {
            sb.append(description).append('\n');
        }
        // The time span is written only when a start time exists; an end time on its own is not
        // shown. With both times set, the last line reads "start - end".
        if (startTime != null) {
            sb.append(format.format(startTime));
            if (endTime != null) {
                sb.append(" - ").append(format.format(endTime));
            }
        }
        // trim drops the trailing newline left when no time span follows; when every part is
        // missing the result is an empty string.
        return sb.toString().trim();
    }
}
