/*
 * Shared constants for the portal package: HTTP header names, the package I18n bundle, request
 * path prefixes, parameter and action names, component ids, page option property keys and
 * validation patterns. As interface fields they are implicitly public static final, so any class
 * can read them as Constants.X.
 */
package com.raldaro.wcf.portal;

import com.raldaro.wcf.core.util.I18n;

import java.util.regex.Pattern;

/**
 * Interface operating as a universal constants holder.
 */
public interface Constants {
    /**
     * Also the bundle name passed to I18n.getInstance for I18N.
     */
    String PACKAGE = "com.raldaro.wcf.portal";

    /*
     * HTTP Headers
     */
    String JSON = "X-JSON";
    String WCF_FRAGMENT_KEY = "X-WCF-Fragment";
    String WCF_RESPONSE_CONTENT = "X-WCF-ResponseContent";
    String WCF_RESPONSE_STATE = "X-WCF-State";
    /*
     * I18n of all WCF portal properties.
     */
    I18n I18N = I18n.getInstance(PACKAGE);

    /*
     * Possible paths.
     */
    String PAGE_PATH = "/page";

    String FRAGMENT_PATH = "/fragment";

    String HISTORY_PATH = "/history";

    String FEED_PATH = "/feed";

    String REPORT_PATH = "/pdf";

    /**
     * Together with PAGE_PATH, these are the paths that BookType binds to its kinds.
     */
    String REMOTE_PATH = "/remote";

    String NOC_PATH = "/noc";

    String ADAPTER_PATH = "/adapter";

    public final String QA_SESSION_ID = "qa-session";

    /*
     * Suffixes and request parameters
     */
    String ACTION_SUFFIX = ".act";

    String ACTION_PARAMETER = "_action";

    String PART_PARAMETER = "_part";

    String COMPONENT_TITLE = "_componentTitle";

    String COMPONENT_BODY = "_componentBody";

    /*
     * Action names
     */
    String SELECTION_ACTION = "selection";

    String DWELL_ACTION = "dwell";

    String SUBMIT_ACTION = "submit";

    /*
     * Default component part
     */
    String DEFAULT_PART = "default";

    String NODE_ID_PARAMETER = "nodeId";

    /**
     * Same text as DEFAULT_PART, so a comparison by value treats the two as equal.
     */
    String DEFAULT = "default";

    String BOOKMARK_PREFIX = "bookmark:";

    String ENUM_PREFIX = "enum.";

    /*
     * Other
     */
    long MILLIS_PER_SECOND = 1000;

    /**
     * Computed in long because MILLIS_PER_SECOND is long. One day is 86,400,000 ms, and 30 days
     * (2,592,000,000) already exceeds the int maximum, so results must stay long.
     */
    long MILLIS_PER_DAY = MILLIS_PER_SECOND * 60 * 60 * 24;

    int HTTP_WARNING = 409;

    int HTTP_STATUS_REDIRECT = 204;

    /*
     * Custom Component IDs.
     */
    String PORTAL_COMPONENT_ID = "wcf.portal";

    String FIXED_PORTAL_COMPONENT_ID = "wcf.fixed-portal";

    String REPORT_COMPONENT_ID = "wcf.report-builder";

    String BROWSER_COMPONENT_ID = "wcf.browser";

    String FILTER_COMPONENT_ID = "wcf.filter";

    String PAGE_OPTIONS_PROPERTY = "pageOptions";

    String PAGE_OPTIONS_METRIC_PROPERTY = "pageMetric";

    String PAGE_METRIC_METRIC_PROPERTY = "metric";

    String PAGE_METRIC_METRIC_VALUE_PROPERTY = "metricValue";

    String PAGE_METRIC_PALETTE_ENTRY_PROPERTY = "paletteEntry";

    String PAGE_OPTIONS_EVENTS_PROPERTY = "pageEvents";

    String PAGE_EVENTS_EVENTS_PROPERTY = "events";

    String PAGE_EVENTS_TIME_PROPERTY = "time";

    String PAGE_EVENTS_SEVERITY_PROPERTY = "severity";

    String TIME_RANGE_OPTIONS_PROPERTY = "timeRangeOptions";

    String REPORT_CONTEXT_SET_PROPERTY = "reportContextSet";

    String SIZING_PROPERTY = "sizing";

    String DISABLE_TREE_PD_MODE = "disableTreePDMode";

    /*
     * Utility patterns
     */
    Pattern ID_PATTERN = Pattern.compile("[a-zA-Z][_a-zA-Z0-9]*");

    /**
     * Anchored, and needs at least one character: "abc123" matches, while "" and "a-1" do not.
     * ID_PATTERN has no anchors, so matches() checks the whole input there, but find() can match a
     * substring.
     */
    Pattern ALPHA_NUMERIC_PATTERN = Pattern.compile("^[A-Za-z0-9]+$");

    /**
     * Digits only: "007" matches, while "-1" and "1.5" do not.
     */
    Pattern NUMERIC_PATTERN = Pattern.compile("^[0-9]+$");
}
