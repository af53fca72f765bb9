package com.raldaro.wcf.core;

import com.raldaro.wcf.core.util.I18n;

/**
 * Constant holder. Every field is implicitly public static final, so implementing classes can use
 * the names unqualified.
 */
public interface Constants
{
    /**
     * This is a compile-time String constant, so it is inlined into the classes that read it.
     * Changing it means recompiling those classes.
     */
    String PACKAGE = "com.raldaro.wcf.core";
    /**
     * This is built when the interface is initialized. Reading only PACKAGE does not trigger that;
     * the first read of I18N does.
     */
    I18n I18N = I18n.getInstance(PACKAGE);

    /**
     * Header parameter sent from the server for a given URL. The next time
     * the URL is requested, the request will have an If-Modified-Since header
     * with the same date.
     */
    String LAST_MODIFIED = "Last-Modified";

    /**
     * Header parameter sent from the server for a given URL. Will check with
     * the server for a newer version of the rendered data based on the last
     * time LAST_MODIFIED was set.
     */
    String IF_MODIFIED = "If-Modified-Since";

    /**
     * Session attribute controlling whether renderers of types not matching the output/input definitions of the component
     * may be rendered
     */
    String ALLOW_RENDERER_TYPE_CONVERSION = "allowRendererTypeConversion";

    /**
     * Session attribute controlling whether renderers of types not matching the input in the associated context of
     * the renderview component will be rendered
     */
    String ALLOW_RENDERER_INPUT_TYPE_MISMATCH = "allowRendererInputTypeMismatch";

    /**
     * Session attribute controlling whether RV legacy attributes should be shown on the General properties tab of RV,
     * in addition to being shown on the Facets tab.
     */
    String SHOW_LEGACY_RV_ATTRIBUTES = "showLegacyRvAttributes";

    /**
     * Session attribute controlling whether deprecated component definitions are shown in the view editor or main menu,
     * unless the component already in use.
     */
    String SHOW_DEPRECATED_DEFINITIONS = "showDeprecatedDefinitions";

    /**
     * Session attribute controlling whether Preview mode is enabled.
     */
    String ENABLE_PREVIEW_MODE = "enablePreviewMode";

    /**
     * ID for the definitions data source. This should only be used during Converter upgrades to look up the definitions
     * DataObject
     */
    String DEFINITIONS_ID = "wcf.definitions";

    /**
     * This is the name of the request Parameter used by the WCF framework to determine an action associated
     * with the request.
     */
    String ACTION_PARAMETER = "_action";

    /**
     * Redirection location if redirecting to another page.
     */
    String REDIRECT_LOCATION = "Location";
    
    /**
     * Directs which mode a redirect should go back to the client in. 
     */
    String REDIRECT_MODE = "X-WCF-Redirect-Mode";
    
    /**
     * A redirect that is in this mode will pop up a new window to display its results.
     */
    String REDIRECT_MODE_NEW_WINDOW = "new-window";
    
    /**
     * Name of the Content-Disposition header parameter.  This header
     * indicates whether a client should render the content as part of
     * the same HTML page or display the page as different HTML page.
     */
    String CONTENT_DISPOSITION_HEADER = "Content-Disposition";

    /**
     * Name of the metadata2 namespace.
     */
    String METADATA2 = "metadata2";

    /**
     * Id to use for "default" renderer-related properties, ie. a property that is not particular to a specific renderer
     */
    String DEFAULT_ID = "default";

    /**
     * Prefix to indicated that the DeclaredContext refers to a customQuery context key.
     */
    String CUSTOM_QUERY_PREFIX = "customQuery:";
}
