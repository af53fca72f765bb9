package com.raldaro.wcf.portal.pdf;

/**
 * The constants declared here are implicitly public, static and final, and the nested enums are
 * static.
 */
public interface ReportEnums {
    public static enum Orientation {
        /**
         * current keeps the orientation set on PageTemplates. Only landscape or portrait override
         * it.
         */
        current, landscape, portrait
    }

    /** Define the role of a layout, e.g. if layout is a header or footer */
    public static enum Function {
        body, header, footer, titlePage
    }

    /**
     * Determine if a report page should be started before and/or ended after rendering.
     */
    public static enum NewPage {
        /**
         * both starts and ends a page, and none does neither.
         */
        none, before, after, both;

        public boolean startsPage() {
            return (this == before || this == both);
        }

        public boolean endsPage() {
            return (this == both || this == after);
        }
    }

    /**
     * This enum lists all the Macros currently supported, each with its context key and replacement token.
     */
    public enum MACRO {
        /**
         * Each key equals the matching _KEY constant below, e.g. "pageNumber" for PAGE_NUMBER_KEY.
         */
        pageNumber("pageNumber", "{@pageNum}"),
        pageCount("pageCount", "{@pageCount}"),
        currentTime("currentTime", "{@currentTime}"),
        reportTitle("reportTitle", "{@reportTitle}"),
        appTitle("appTitle", "{@applicationTitle}"),
        timeRange("timeRange", "{@timeRange}");

        private final String key;
        private final String token;

        private MACRO(String key, String token) {
            this.key = key;
            this.token = token;
        }

        public String getKey() {
            return this.key;
        }

        public String getToken() {
            return this.token;
        }
    }

    // some constants used in views and layouts to store PDFReport specific data
    String FUNCTION_PROPERTY = "function";

    String NEW_PAGE_PROPERTY = "newPage";

    String ORIENTATION_PROPERTY = "orientation";

    String TITLE_STYLE_PROPERTY = "titleStyle";

    String IS_FRONT_MATTER_PROPERTY = "isFrontMatter";

    String SHOW_TITLE_PAGE = "showTitlePage";

    String TABLE_OF_CONTENTS_PROPERTY = "tableOfContents";

    String TABLE_OF_CONTENTS_TITLE_PROPERTY = "tableOfContentsTitle";


    /** Field contains the currently set PageNumber */
    String PAGE_NUMBER_KEY = "pageNumber";
    /** Replacement text to represent the current Page Number. */
    String PAGE_NUMBER_TOKEN = "{@pageNum}";
    /** Field contains the page count. */
    String PAGE_COUNT_KEY = "pageCount";
    /** Replacement text to represent the current total number of pages in the report. */
    String PAGE_COUNT_TOKEN = "{@pageCount}";
    /** Field contains the current timestamp. */
    String CURRENT_TIME_KEY = "currentTime";
    /** Replacement text to represent the current time. */
    String CURRENT_TIME_TOKEN = "{@time}";
    /** Field contains the report title. */
    String REPORT_TITLE_KEY = "reportTitle";
    /** Text used to indicate the location/replacement for the Report Title. */
    String REPORT_TITLE_TOKEN = "{@title}";
    /** Field contains the application title. */
    String APP_TITLE_KEY = "appTitle";
    /** Replacement text for the application title */
    String APP_TITLE_TOKEN = "{@applicationTitle}";
    /** Field contains the time range details. */
    String TIME_RANGE_KEY = "timeRange";
    /** Replacement text to represent the time range. */
    String TIME_RANGE_TOKEN = "{@timeRange}";
}
