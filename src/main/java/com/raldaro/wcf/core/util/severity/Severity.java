package com.raldaro.wcf.core.util.severity;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.DataException;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.providers.ProviderFromComponentEntity;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.function.FunctionManager;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.theme.CustomURLHandler;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.datasource.DataSourceTypeUtils;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.awt.Color;
import java.awt.Image;
import java.io.IOException;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Severity levels, each paired with the file stem of its icon. The stem differs from the constant
 * name for notAvailable ("undefined") and fatal ("failure"). The valueOf lookups below match
 * constant names, never stems.
 */
public enum Severity {
    notAvailable("undefined"),
    normal("normal"),
    info("info"),
    warning("warning"),
    critical("critical"),
    fatal("failure"),
    none("none");


    private static final Log LOG = LogFactory.getLog(Severity.class);

    private final String path;

    public static final String ICON_LOCATION = "icons/rule-severity/plain/";

    public static final String DEFAULT_ICON_SIZE = "11";

    private static final String BASE_MODULE_THEME_URL = "WCFMODULETHEME:system:wcf_common/images/" + ICON_LOCATION;

    private static final String SEVERITY_PROPERTY_NAME = "severity";
    private static final String VALUE_PROPERTY_NAME = "value";
    /**
     * Resolved once, when the class loads. getDataObject and stateToDataObjectSeverity both rely
     * on this type being registered by then.
     */
    private static final Type WCF_SEVERITY_TYPE = TypeRegistry.WCF.getType("Severity");

    /**
     * Private constructor, severities can be obtained by enum value lookup, (severity.normal)
     * or by {@link #getSeverity(com.raldaro.wcf.data.wcfdo.DataObject, com.raldaro.wcf.core.component.ComponentContext)}
     *
     * @param path path used for icon lookup.
     */
    Severity(String path) {
        this.path = path;
    }

    /**
     * Get the icon location of an severity icon relative to {@link #BASE_MODULE_THEME_URL}.
     *
     * @return the path used for icon lookup.
     */
    @NotNull
    public String getPath() {
        return path;
    }


    /**
     * Returns an instance of DataObject that represents the given severity in the WCF Severity enum
     * @return an instance of DataObject that represents the given severity in the WCF Severity enum
     */
    @NotNull
    public DataObject getDataObject() {
        // Looks up by constant name, so the WCF Severity type must define an instance with exactly
        // the same name as each constant. The assert checks this only when assertions are enabled.
        DataObject dataObj = WCF_SEVERITY_TYPE.getInstance(name());
        assert dataObj != null : "Severity enum data object not found: " + name();
        return dataObj;
    }


    /**
     * returns the localized name for this severity value
     *
     * @param locale the locale
     * @return the localized name
     */
    @NotNull
    public String getLocalizedName(Locale locale) {
        DataObject dataObj = getDataObject();
        return DataSourceTypeUtils.getEnumName(dataObj, locale);
    }

    /**
     * Look up custom color for this severity from the theme, if it is defined. Null is returned if the color is
     * undefined. The color is accessible in the theme via;
     * <pre>
     *   theme/public/style(name/value="severity-colours")/palette(name/value="&lt;name>")
     * </pre>
     * Where name is the name of this enum constant.
     *
     * @param componentContext the renderContext
     * @return the custom color, or null if there is none set (theme-wise).
     */
    @Nullable
    public Color getColor(ComponentContext componentContext) {
        // The palette is chosen by constant name, e.g. critical reads palette[@name="critical"] in
        // the severity-colours style. A missing palette logs a warning on every call.
        ThemeObject severityPalette = componentContext.getTheme().get(
                "/theme/public/style[@name=\"severity-colours\"]/palette[@name=\"" + name() + "\"]");
        if (severityPalette != null) {
            return severityPalette.getColor();
        } else {
            LOG.warn("can't find color for severity:" + name());
            return null;
        }
    }

    @Nullable
    public Color getBackgroundColor(ComponentContext componentContext) {
        // One background colour is shared by all severities, so the result is the same whichever
        // constant this is called on.
        ThemeObject styleObject = componentContext.getTheme().get(
                "/theme/public/style[@name=\"severity-colours\"]");
        if (styleObject != null) {
            return styleObject.getColor("background-color");
        } else {
            LOG.warn("can't find background color for severities.");
            return null;
        }
    }

    /**
     * Load the appropriate PNG icon for this severity from the URL<BR>
     * <code>WCFMODULETHEME:system:wcf_common/images/icons/rule-severity/plain/</code>
     * <p/>
     * The image is not loaded completely before returning.
     *
     * @param renderContext the renderContext containing the image.
     * @return the AWT image, or null if it could not be loaded.
     */
    @Nullable
    public Image getIcon(@NotNull ComponentContext renderContext) {
        return getIcon(renderContext, DEFAULT_ICON_SIZE, false);
    }

    /**
     * As with {@link #getIcon(ComponentContext)}, but allows the size to be specified.
     *
     * @param renderContext  the renderContext containing the image.
     * @param size           the desired icon size.
     * @param loadCompletely should the method call block while it loads the image.
     * @return the AWT image, or null if it could not be loaded.
     */
    @Nullable
    public Image getIcon(@NotNull ComponentContext renderContext, String size, boolean loadCompletely) {
        // Example: warning at the default size gives
        // WCFMODULETHEME:system:wcf_common/images/icons/rule-severity/plain/warning11.png. The
        // size is appended verbatim, so it must match an existing icon file name.
        String url = BASE_MODULE_THEME_URL + getPath() + size + ".png";

        try {
            if (loadCompletely) {
                return CustomURLHandler.loadImageUrlCompletely(renderContext, url);
            }
            return CustomURLHandler.loadImageUrl(renderContext, url);
        } catch (IOException ioe) {
            LOG.error("Error occurred when getting image.", ioe);

            return null;
        }
    }

    /**
     * Return's a URL suitable for using in HTML to get the appropriate icon for this severity.
     *
     * @param renderContext the renderContext containing the image.
     * @return see description above.
     */
    @NotNull
    public String getIconURL(@NotNull RenderContext renderContext) {
        return getIconURL(renderContext, DEFAULT_ICON_SIZE);
    }

    /**
     * As with {@link #getIconURL(RenderContext)}, but allows the size to be specified.
     *
     * @param renderContext the renderContext containing the icon
     * @param size          the size of the icon
     * @return see description above.
     */
    @NotNull
    public String getIconURL(@NotNull RenderContext renderContext, String size) {
        StringBuilder url = new StringBuilder(256);

        // Unlike getIcon, the file extension comes from the user agent, not a fixed ".png".
        url.append(BASE_MODULE_THEME_URL).append(getPath()).append(size).append(renderContext.getUserAgent().getImageExt());

        return CustomURLHandler.checkAndProcessIfNeeded(renderContext, url.toString());
    }

     /**
     * computes a severity based on runtime state, trying to find the WCF Severity from the RuntimeValue
     *
     * @param severityState the runtime expression "state" for this severity, may be an expression or a dataobject or something else.
     * @param componentContext  the renderContext
     * @return a non-null severity. If it can't resolve, return notAvailable severity.
     * @throws RuntimeValueException if a problem occurs while getting the value of the RuntimeValue
     */
    public static Severity computeSeverity(Object severityState, ComponentContext componentContext) throws RuntimeValueException {
        // Only a RuntimeValue or a ConfigDataObject can produce a real severity. Any other input,
        // including null, gives notAvailable.
        if ( severityState instanceof RuntimeValue) {
            Object state = ((RuntimeValue) severityState).getValue(componentContext);
            if (state != null) {
                SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);
                // Assumes the evaluated runtime value is a DataObject. Its value property is read
                // for the context's current time range.
                Object result = ((DataObject) state).get(VALUE_PROPERTY_NAME, timeRange);
                if (result != null) {
                    // valueOf matches constant names exactly, so the value must be e.g. "fatal",
                    // not "failure". Any other text throws IllegalArgumentException.
                    return Severity.valueOf(result.toString());
                } else {
                    return Severity.notAvailable;
                }
            } else {
                return Severity.notAvailable;
            }
        } else if (severityState instanceof ConfigDataObject) {
            Object stateConfig =  (((ConfigDataObject) severityState).get(VALUE_PROPERTY_NAME));
            // A config object is read without a time range, but the same constant-name rule
            // applies.
            return stateConfig != null ? Severity.valueOf(stateConfig.toString()) : notAvailable;
        } else {
            return notAvailable;
        }
    }

    /**
     * Returns the severity associated with the given metric value.
     *
     * @param metric           the metric value to extract the severity for.
     * @param componentContext current component context.
     * @return the severity associated with the metric, or none if it has no severity.
     */
    @NotNull
    public static Severity getSeverity(@NotNull DataObject metric, @NotNull ComponentContext componentContext) {
        SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);

        // Only checked when assertions are enabled. Otherwise a non-metric object reaches the
        // severity lookup below.
        assert TypeSupport.isAssignableFrom(TypeRegistry.WCF_METRIC_VALUE, metric.getType())
                : "dataobject: " + metric + " is NOT a MetricValue.";

        DataObject externalState = (DataObject) metric.get(SEVERITY_PROPERTY_NAME, timeRange);

        // A missing severity property gives none, while a severity that fails to convert gives
        // notAvailable. This keeps "no severity" distinct from "unknown severity".
        return externalState == null ? none : Severity.stateToSeverity(externalState, componentContext);
    }

    /**
     * Returns the severity associated with the given state or the notAvailable severity if the state
     * does not exists in the severity type.
     *
     * @param state the state to extract the severity for.
     * @return the severity associated with this state or the notAvailable severity if the state
     *         does not exists in the severity type.
     */
    @NotNull
    public static Severity stateToSeverity(@NotNull DataObject state, @NotNull ComponentContext componentContext) {
        try {
            DataObject wcfState = stateToDataObjectSeverity(state, componentContext);

            // Only DataException is caught here. An enum value that names no constant in this enum
            // makes valueOf throw IllegalArgumentException to the caller.
            return wcfState == null ? notAvailable : Severity.valueOf(DataSourceTypeUtils.getEnumValue(wcfState));
        } catch (DataException e) {
            String msg = "Error trying to convert " + state + " to severity, "
                    + "state is not available.";

            // Both branches log at warn level. The stack trace is attached only when debug logging
            // is on, so routine failures stay on one line.
            if (LOG.isDebugEnabled()) {
                LOG.warn(msg, e);
            } else {
                LOG.warn(msg + " " + e.getMessage());
            }

            return notAvailable;
        }
    }

    /**
     * Returns the data object severity associated with this state or null if there is no such object.
     *
     * @param state the state to extract the severity for.
     * @return the data object severity associated with this state or null if there is no such object.
     * @throws com.raldaro.wcf.core.component.DataException
     *          if there was an error converting to a data object severity.
     */
    @Nullable
    public static DataObject stateToDataObjectSeverity(@NotNull DataObject state
            , @NotNull ComponentContext componentContext)
            throws DataException {
        // Context keys for the conversion are resolved against the component's current view.
        ContextKeyMetaDataProvider provider = new ProviderFromComponentEntity(componentContext.getView());

        return (DataObject) FunctionManager.convert(state, WCF_SEVERITY_TYPE, provider, componentContext, null);
    }

    /**
     * Returns the color associated with this runtime state or null if no severity color defined by the theme.
     *
     * @param state the state to extract the severity for.
     * @param componentContext current component context being rendered.
     * @return the color associated with this runtime state or null if no severity color defined by the theme.
     */
    @Nullable
    public static Color getColorForState(@NotNull ComponentContext componentContext, @Nullable DataObject state) {
        // A null state gives null without conversion. A state that cannot be converted is coloured
        // as notAvailable.
        return state == null ? null : Severity.stateToSeverity(state, componentContext).getColor(componentContext);
    }

}
