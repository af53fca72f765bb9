/*
 * Renders a Velocity template against the action's context and returns the result as a
 * downloadable response. handleAction builds a Content-Disposition filename from configuration and
 * reads the template from inline text or a URI. It then evaluates the template through
 * evalateTemplate, which adds the escape tool and a VelocityUtils instance under fixed keys, and
 * sends the UTF-8 bytes with the configured content type. The nested CustomLogic checks the same
 * configuration at design time: exactly one of template and templateUri must be set, and a URI
 * must open.
 */
package com.raldaro.wcf.components.xmlgenerator;

import com.raldaro.wcf.core.component.AbstractTaskComponent;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.info.AbstractComponentCustomLogic;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.theme.CustomURLHandler;
import com.raldaro.wcf.core.util.I18n;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.VelocityException;
import org.apache.velocity.tools.generic.EscapeTool;
import org.jetbrains.annotations.NotNull;

public class XmlGeneratorTask extends AbstractTaskComponent {
    /**
     * These tool instances are shared by all evaluations. They are put into each context's local
     * layer, so their keys shadow WCF context entries with the same names.
     */
    private static final EscapeTool ESCAPE_TOOL = new EscapeTool();
    private static final String ESCAPE_TOOL_KEY = "VelocityEscapeTool";
    private static final VelocityUtils VELOCITY_UTILS = new VelocityUtils();
    private static final String VELOCITY_UTILS_KEY = "VelocityUtils";

    public String handleAction(ActionContext actionContext) throws IOException {
        ConfigDataObject configuration = getTask().getConfiguration();
        String contentType = configuration.getString("contentType");
        ConfigDataObject fileNameDO = configuration.getDataObject("fileName");
        String variableFileName = fileNameDO.getString("variableFileName");
        String fileExtension = fileNameDO.getString("fileExtension");
        String baseFileName = fileNameDO.getString("baseFileName");

        // For example, baseFileName "report", variableFileName "q1" and fileExtension "xml" give
        // "attachment; filename=report-q1.xml"; without a variable name this becomes "report.xml".
        // The filename is not quoted.
        StringBuilder contentDispositionHeaderValue = new StringBuilder("attachment; filename=");
        contentDispositionHeaderValue.append(baseFileName);
        if (variableFileName != null) {
            contentDispositionHeaderValue.append('-').append(variableFileName);
        }
        // The dot is added only when missing, so ".xml" and "xml" produce the same header.
        if (!fileExtension.startsWith(".")) {
            contentDispositionHeaderValue.append('.');
        }
        contentDispositionHeaderValue.append(fileExtension);
        Map<String, String> headers = Collections.singletonMap("Content-Disposition", contentDispositionHeaderValue.toString());

        Reader reader = null;
        try {
            // Inline text takes precedence over the URI; text that is blank after trimming counts
            // as unset, and the URI is used instead.
            String template = StringUtils.trimToNull(configuration.getString("template"));
            if (template != null) {
                reader = new StringReader(template);
            } else {
                String templateUri = StringUtils.trimToNull(configuration.getString("templateUri"));
                InputStream is = CustomURLHandler.openUrl(actionContext, templateUri);
                if (is == null) {
                    // A URI that does not open becomes an IOException naming the URI.
                    throw new IOException("Failed to read template: " + templateUri);
                }
                reader = new InputStreamReader(is, "UTF-8");
            }
            String resolvedTemplate = evalateTemplate(actionContext.getContext(), reader);
            actionContext.setResponseData(contentType, resolvedTemplate.getBytes("UTF-8"), headers);
        }
        catch (VelocityException e) {
            // Velocity failures are wrapped so that callers see a single IOException type.
            throw new IOException("Failed to evaluate template", e);
        }
        finally {
            // Closes the reader, and with it any opened stream, whether evaluation succeeded or
            // failed.
            IOUtils.closeQuietly(reader);
        }

        // This string is returned only after the response data has been set.
        return "*breakFlow*";
    }

    private String evalateTemplate(Context wcfContext, Reader template) throws IOException, VelocityException {
        WCFVelocityContext context = new WCFVelocityContext(wcfContext);
        context.put(ESCAPE_TOOL_KEY, ESCAPE_TOOL);
        context.put(VELOCITY_UTILS_KEY, VELOCITY_UTILS);
        // The buffer starts at 256 chars and grows as the output requires.
        Writer resolvedTemplate = new CharArrayWriter(256);
        // The English display name is passed as Velocity's log tag, so template messages identify
        // this component the same way in every locale.
        String logTag = componentInfo.getDisplayName(Locale.ENGLISH);
        Velocity.evaluate(context, resolvedTemplate, logTag, template);
        return resolvedTemplate.toString();
    }

    public static class CustomLogic extends AbstractComponentCustomLogic {
        /**
         * Each branch adds at most one error: both sources set, neither set, or a URI that cannot
         * be opened. An inline template alone adds nothing.
         */
        public void validate(@NotNull ComponentEntity componentEntity, @NotNull List<String> errors, @NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider) {
            ConfigDataObject root = componentEntity.getConfiguration();
            String error;
            String template = StringUtils.trimToNull(root.getString("template"));
            String templateUri = StringUtils.trimToNull(root.getString("templateUri"));

            if (template != null && templateUri != null) {
                I18n i18n = componentInfo.getI18n();

                error = i18n.getString(componentContext.getLocale(), "templateAndTemplateUriSet");
                errors.add(error);
            } else if (template == null && templateUri == null) {
                I18n i18n = componentInfo.getI18n();

                error = i18n.getString(componentContext.getLocale(), "templateAndTemplateUriNotSet");
                errors.add(error);
            } else if (templateUri != null) {
                // The stream is opened only to prove the URI resolves and is closed right away. On
                // an IOException, the exception's message is put in the error text in place of the
                // URI.
                InputStream is = null;
                try {
                    is = CustomURLHandler.openUrl(componentContext, templateUri);
                    if (is == null) {
                        I18n i18n = componentInfo.getI18n();

                        error = i18n.getString(componentContext.getLocale(), "couldNotResolveTemplateUri", templateUri);
                        errors.add(error);
                    }
                } catch (IOException e) {
                    I18n i18n = componentInfo.getI18n();

                    error = i18n.getString(componentContext.getLocale(), "couldNotResolveTemplateUri", e.getMessage());
                    errors.add(error);
                } finally {
                    IOUtils.closeQuietly(is);
                }
            }
        }
    }
}
