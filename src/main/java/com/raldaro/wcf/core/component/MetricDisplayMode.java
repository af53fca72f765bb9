package com.raldaro.wcf.core.component;

/**
 * A display mode for a metric.
 *
 */
public interface MetricDisplayMode
{
    /**
     * Name passed to ComponentInfo.getMetricDisplayName to look up the localized label; getOrder
     * gives the sort position.
     */
    String getName();
    /**
     * Returns the group for this metric display mode
     * @return String group name
     */
    String getGroup();

    /**
     * Returns the desired sort order for this metric
     */
    int getOrder();

    /**
     * Returns the quick value of this metric display mode.
     */
    int getQuick();

    /**
     * Returns the helper class name for the generation
     * @return The class of the helper class to be run.
     */
    String getHelperClassName();

    /**
     * Is a list of this metric allowed.
     */
    boolean isListAllowed();

    /**
     * Is this metric display mode not allowed for reports
     */
    boolean isDisabledForReport();
}
