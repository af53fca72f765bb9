package com.raldaro.wcf.core.renderers;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.XmlContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.AbstractRendererCustomLogic;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.I18nRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.component.DateUtils;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renders a Date, or a Long taken as epoch milliseconds, as formatted text or as a WCF date object
 * in XML.
 */
public class DateRenderer extends BaseRenderer {
    private static final Log LOG = LogFactory.getLog(DateRenderer.class);

    /**
     * Format Pattern for the fixed date format
     */
    public static final String FIXED_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private RuntimeValue dateRV;
    private DateUtils.DateFields fields = DateUtils.DateFields.datetime;
    private DateUtils.DateLength timeLength = DateUtils.DateLength._short;
    private DateUtils.DateLength dateLength = DateUtils.DateLength._short;
    private RuntimeValue customPatternRV;
    private boolean fixedFormat;

    /**
     * Creates a renderer with the given date and time formatting.
     *
     * @param fields which fields are expected.
     * @param dateLength how to render dates.
     * @param timeLength how to render time.
     *
     * @return configured instance.
     */
    public synchronized static DateRenderer getInstance(@NotNull DateUtils.DateFields fields, @NotNull DateUtils.DateLength dateLength, @NotNull DateUtils.DateLength timeLength) {
        // Returns a new instance on every call, not a shared one.
        DateRenderer dr = new DateRenderer();
        dr.fields = fields;
        dr.dateLength = dateLength;
        dr.timeLength = timeLength;
        dr.fixedFormat = false;
        return dr;
    }

    @Override
    protected void setPropertiesFromTreeConfigRoot(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject rootConfig) {
        if (rootConfig.isSet("date")) {    // optional date
            // When configured, this runtime value replaces the value passed to the render methods.
            dateRV = (RuntimeValue)rootConfig.get("date");
        }

        fields = (DateUtils.DateFields)rootConfig.getEnum("type");
        
        final DateUtils.DateLength length = (DateUtils.DateLength)rootConfig.getEnum("length");
        
        // The separate dateLength and timeLength settings override the common "length", and each
        // falls back to it when absent.
        dateLength = (DateUtils.DateLength)rootConfig.getEnum("dateLength");
        if (dateLength == null) {
            dateLength = length;
        }

        timeLength = (DateUtils.DateLength)rootConfig.getEnum("timeLength");
        if (timeLength == null) {
            timeLength = length;
        }
        
        customPatternRV = (RuntimeValue)rootConfig.get("customPattern");    // optional runtime value for custom pattern
        // When rendering text, fixedFormat takes precedence over the custom pattern and the field
        // and length settings.
        fixedFormat = rootConfig.getBoolean("fixedFormat");
    }

    @Override
    protected void renderXMLImpl(@NotNull XmlContext xmlContext, Object value) throws IOException {

        // If a date property was specified, take the value from it.
        if (dateRV != null) {
            try {
                value = dateRV.getValue(xmlContext);
            }
            catch (RuntimeValueException e) {
                // On an evaluation error, the value passed in is kept and used.
                LOG.warn("Error evaluating date property", e);
            }
        }

        // If value is null, do not generate XML
        if (value == null) {
            return;
        }
        
        // A long value is treated as milliseconds since the epoch.
        if (value instanceof Long) {
            value = new Date((Long) value);
        }
        
        // If value is not a date, do not generate XML
        if (!(value instanceof Date)) {
            LOG.warn("Value to be formatted in " +
                "DateRenderer.renderXMLImpl() with renderer ID " + id +
                " is not a Date, but rather a " + value.getClass().getName());
            return;
        }
        
        Writer out = xmlContext.getOut();
        
        out.append("<object type=\"");
        StringEscapeUtils.escapeXml(out, TypeRegistry.WCF_DATE.getQualifiedName());
        out.append("\" id=\"");

        // The object id comes from the date runtime value when present. Otherwise it is the
        // literal "value".
        if (dateRV != null) {
            dateRV.renderXmlId(out);
        }
        else {
            StringEscapeUtils.escapeXml(out, "value");
        }
        
        out.append("\" label=\"value\">\n");
        
        xmlContext.dumpObject(value, null);
        
        out.append("</object>\n");
    }

    @Override
    @NotNull
    protected String getRenderedTextImpl(@NotNull ComponentContext componentContext, @Nullable Object value, @Nullable RenderConfig renderConfig) {

        // If a date property was specified, take the value from it.
        if (dateRV != null) {
            try {
                value = dateRV.getValue(componentContext);
            }
            catch (RuntimeValueException e) {
                LOG.warn("Error evaluating date property", e);
            }
        }

        // If value is null, render an empty string.
        if (value == null) {
            return "";
        }

        // A long value is treated as milliseconds since the epoch.
        if (value instanceof Long) {
          value = new Date((Long)value);
        }

        // If value is not a date, output its string representation
        if (!(value instanceof Date)) {
            LOG.warn("Value to be formatted in " +
                "DateRenderer.getRenderedText() with renderer ID " + id +
                " is not a Date, but rather a " + value.getClass().getName());
            // Values that are not dates are rendered with toString() instead of producing an empty
            // string.
            return value.toString();
        }

        Locale locale = componentContext.getUserLocale();
        Locale userlocale = componentContext.getUserLocale();
        DateFormat format;

        // Precedence is the fixed pattern, then the custom pattern, then the format built from
        // fields and lengths.
        if (fixedFormat) {
            format = new SimpleDateFormat(FIXED_PATTERN, userlocale);
        }
        else if (customPatternRV != null) {
            final DataPoint dp = customPatternRV.getDataPoint(componentContext);

            RuntimeValueException exc = dp.getException();
            if (exc != null) {
                LOG.error(exc);
                // A failed pattern evaluation renders a localized error message in place of the
                // date.
                return i18n.getString(locale, "errorEvaluatingCustomPattern", exc.getMessage());
            }

            final String customPattern = dp.getRenderedText(componentContext);
            try {
                format = new SimpleDateFormat(customPattern, userlocale);
            }
            catch (RuntimeException e) {
                LOG.error(e);
                // SimpleDateFormat throws IllegalArgumentException for an invalid pattern. The
                // localized error names that pattern.
                return i18n.getString(locale, "invalidPattern", customPattern, e.getMessage());
            }
        }
        else {
            format = DateUtils.createDateFormat(componentContext, fields, dateLength, timeLength);
        }

        // All three formats use the context's time zone.
        format.setTimeZone(componentContext.getTimeZone());
        return format.format(value);
    }

    /**
     * Validates that a custom pattern outside user modules is an I18N
     * runtime value.
     */
    public static class CustomLogic extends AbstractRendererCustomLogic {
        
        @Override
        public void validate(RendererEntity entity, List<String> errors, ComponentContext componentContext) {
            // Passes when no custom pattern is set or the module is a user module. Otherwise the
            // pattern must be an I18nRuntimeValue, or one error is added.
            ConfigDataObject configuration = entity.getConfiguration();
            
            RuntimeValue customPatternRV = (RuntimeValue) configuration.get("customPattern");    // optional runtime value for custom pattern
            if (customPatternRV == null) {
                // Nothing to do here, no custom pattern set.
                return;
            }
            
            Module module = entity.getModule();
            if ((module != null) && (module.isUser())) {
                // User modules are not checked.
                return;
            }
            if (customPatternRV instanceof I18nRuntimeValue) {
                // This is what we want to see.
                return;
            }
            
            // Report the error in the requestor's locale.
            I18n i18n = rendererInfo.getI18n();
            Locale locale = componentContext.getLocale();
            String error = i18n.getString(locale, "customPatternNotI18N");
            errors.add(error);
        }
    }
}
