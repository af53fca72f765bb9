package com.raldaro.wcf.components.task;

import com.raldaro.wcf.core.component.AbstractTaskComponent;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.info.AbstractComponentCustomLogic;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.flow.Action;
import com.raldaro.wcf.core.module.flow.Flow;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.datasupport.util.ConversionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * A task that will cause the user to download a file.  Depending on the configuration settings, this task
 * will cause either the user's browser to display the file content directly or else a download will be offered.
 * Finally, a setting allows the file being downloaded to be deleted after download.
 *
 * <p>Small files are read into memory and sent back in the response; large files and files opened in a new
 * window are served by redirecting to the file servlet.</p>
 */
public class DownloadFile extends AbstractTaskComponent
{
    private static final Log LOG = LogFactory.getLog(DownloadFile.class);

    private static final String TEMP_DIR_PROPERTY = "java.io.tmpdir";
    private static final String FILE_NAME_PROPERTY = "fileName";

    private static final String ACTION_FAILURE = "failure";
    private static final String CONTEXT_KEY_FAILURE_MESSAGE = "failureMessage";
    private static final String ACTION_SUCCESS = "success";


    /**
     * How the downloaded file is presented to the user.  For openNewWindow the browser is redirected to the
     * file servlet; for the other policies the file is read and stuffed into the response when it is small enough.
     */
    public enum OpenPolicy { openNewWindow, openAsAttachment, openSameWindow }

    private static final int BUFFER_SIZE = 100000;

    /**
     * Default upper limit in bytes for files served from memory; it can be overridden by a site setting.
     */
    private static final int MAX_FILE_SIZE = 300000;

    /**
     * @param actionContext
     * @return the success action or *breakFlow* on success, else the failure action or *redraw*.
     */
    public String handleAction(ActionContext actionContext) throws IOException
    {
        // An error result carries only the message; its other fields are placeholders and must not
        // be read.
        Parameters parameters = getParameters(actionContext);
        if (parameters.errorMsg != null)
            return fail(parameters.errorMsg, actionContext);

        Locale locale = actionContext.getLocale();
        final I18n i18n = getI18n();

        // For newWindow, the file name is not validated.  The check applies to the other open policies.
        if ( parameters.openPolicy != OpenPolicy.openNewWindow )
        {
            String s = validateFileName(parameters.fileName, i18n, locale);
            if (s != null)
                return fail(s, actionContext);
        }

        // A file that does not exist is not a directory and reports length 0, so it reaches the
        // in-memory path and fails there as fileNotFound.
        if (parameters.file == null)
        {
            return fail(i18n.getString(locale, "fileNullError"), actionContext);
        }
        else if (parameters.file.isDirectory())
        {
            return fail(i18n.getString(locale, "fileIsDirectory", new Object[]{parameters.file.getAbsolutePath()}), actionContext);
        }

        long fileLength = parameters.file.length();

        // Checked before the policy split, so files over 2^31-1 bytes are rejected even for
        // openNewWindow, which would not read them into memory.
        if ( fileLength > Integer.MAX_VALUE)
        {
            return fail(i18n.getString(locale, "fileTooLarge", new Object[]{parameters.file.getAbsolutePath()}), actionContext);
        }

        // Files up to this size are served from memory; larger ones go through the file servlet.
        int maxFileSize = MAX_FILE_SIZE;
        // A negative setting makes every file, even an empty one, exceed the limit and go through
        // the servlet.
        String configuredSize = CustomSettings.getSiteSettings().getOption("task.downloadFile.inMemorySizeLimit");
        if ( configuredSize != null)
        {
            try
            {
                maxFileSize = Integer.valueOf(configuredSize);
            }
            catch (NumberFormatException e)
            {
                // site setting can't be parsed, keep the default.
                LOG.warn("task.downloadFile.inMemorySizeLimit site setting is not an integer. It is: " + configuredSize);
            }
        }

        // With the default limit, a 300000-byte file is served from memory and a 300001-byte file
        // is redirected.
        if ( parameters.openPolicy == OpenPolicy.openNewWindow  || fileLength > maxFileSize )
        {
            return redirectToFileServlet(parameters, i18n, locale, actionContext);
        }
        else
        {
            return inMemoryDownload(parameters, actionContext, i18n);
        }
    }

    /**
     * Never returns null; on failure the result holds only errorMsg.
     */
    @NotNull
    private Parameters getParameters(ComponentContext actionContext)
    {
        ConfigDataObject configuration = task.getConfiguration();
        ConfigType configType = configuration.getType();
        ConfigProperty prop = null;
        try
        {
            // prop is set before each evaluation so the catch block can name the property whose
            // evaluation failed.
            prop = configType.getProperty(FILE_NAME_PROPERTY);
            final String fileName = StringUtils.trimToEmpty(PropertyAccessor.getString(actionContext, configuration, FILE_NAME_PROPERTY));
            prop = configType.getProperty("file");
            final File file = PropertyAccessor.getFile(actionContext, configuration, prop.getName());
            prop = configType.getProperty("contentType");
            final String contentType = StringUtils.trimToNull(PropertyAccessor.getString(actionContext, configuration, prop.getName()));
            prop = configType.getProperty("deleteOnComplete");
            final boolean deleteOnComplete = PropertyAccessor.getBoolean(actionContext, configuration, prop.getName());
            final OpenPolicy openPolicy = (OpenPolicy) configuration.getEnum("openPolicy");

            return new Parameters(fileName, file, contentType, deleteOnComplete, openPolicy);
        }
        catch (RuntimeValueException rvex)
        {
            Locale locale = actionContext.getLocale();
            final String propName =  prop.getName(locale);
            LOG.error("Error evaluating the \"" + propName + "\" property for task \"" + task.getFullyQualifiedName(locale) +
                            "\" id=" + task.getFullyQualifiedId(), rvex);
            return new Parameters(getI18n().getString(locale, "propertyEvaluationError", new Object[]{propName, rvex.getMessage()}));
        }
    }

    /**
     * Redirects the response to the file serving servlet without confirming that the given file exists on
     * the local file system.
     */
    private String redirectToFileServlet(Parameters parameters, I18n i18n, Locale locale, ActionContext actionContext)
    {
        // The parameters for the servlet are written into a properties file in the temp dir.
        // The properties file name is a hash of the filename and path.

        Properties properties = new Properties();

        // The remaining values are passed to the servlet as strings; deleteOnComplete is carried
        // here because this path never deletes the file itself.
        if ( parameters.fileName != null )
        {
            properties.setProperty(FILE_NAME_PROPERTY, parameters.fileName);
        }
        properties.setProperty("file", parameters.file.getAbsolutePath());
        if ( parameters.contentType != null )
        {
            properties.setProperty("contentType", parameters.contentType);
        }
        properties.setProperty("deleteOnComplete", String.valueOf(parameters.deleteOnComplete));
        properties.setProperty("openNewWindow", String.valueOf(parameters.openPolicy == OpenPolicy.openNewWindow));
        properties.setProperty("openSameWindow", String.valueOf(parameters.openPolicy == OpenPolicy.openSameWindow));

        // Get the temp directory to use to store the properties file used by the servlet to serve up the file.
        String tmpDir = System.getProperty(TEMP_DIR_PROPERTY);
        if (tmpDir == null)
        {
            return fail(i18n.getString(locale, "redirectFailedNoTmpDir"), actionContext);
        }
        
        // 32 hex characters, so the name needs no URL escaping. The same name and path always give
        // the same hash, so a repeated download overwrites the earlier properties file.
        final String fileName = DigestUtils.md5Hex(parameters.fileName + parameters.file.getAbsolutePath());

        // store the properties for the file servlet from where we can retrieve the parameters to serve the file back
        Writer writer = null;
        try
        {
            // The properties file must be fully written and closed before the redirect is issued,
            // since the servlet reads it by this name.
            writer = new FileWriter(tmpDir + File.separatorChar + fileName);
            properties.store(writer, null);
        }
        catch (IOException ioe)
        {
            return fail(i18n.getString(locale, "redirectFailedParamError", new Object[]{ioe.getMessage()}), actionContext);
        }
        finally
        {
            IOUtils.closeQuietly(writer);
        }

        // Redirect the response back to the file serving servlet using the generated name.
        final String redirectUrl = actionContext.getContextPath() + "/file?name=" + fileName;
        // The task still returns the success action; the Location header carries the redirect.
        actionContext.addHeader("Location", redirectUrl);

        if ( parameters.openPolicy == OpenPolicy.openNewWindow )
        {
            // Asks the client to open the redirect url in a new window.
            actionContext.addHeader("X-WCF-Redirect-Mode", "new-window");
        }
        return getActionOnSuccess();
    }

    private String inMemoryDownload( final Parameters parameters, final ActionContext actionContext, final I18n i18n)
    {
        // Read the file into memory and put it into the response
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(parameters.file);
        }
        catch (FileNotFoundException fnfe)
        {
            return fail( i18n.getString(actionContext.getLocale(), "fileNotFound", new Object[]{parameters.file.getAbsolutePath()}), actionContext);
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try
        {
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;

            // The buffer is only a read chunk size: a 300000-byte file takes three reads before
            // read returns -1.
            while ((bytesRead = fis.read(buffer)) != -1)
            {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }
            byteArrayOutputStream.flush();

            assert parameters.openPolicy != OpenPolicy.openNewWindow : "invalid assumption that inMemoryDownload() won't be called with openPolicy=openAsAttachment";
            String disposition;
            if (parameters.openPolicy == OpenPolicy.openAsAttachment )
            {
                // The name goes unquoted into the header value, which is why file names with
                // spaces are rejected for these policies.
                disposition = "attachment; filename=" + parameters.fileName;
            }
            else if (parameters.openPolicy == OpenPolicy.openSameWindow )
            {
                disposition = "inline; filename=" + parameters.fileName;
            }
            else
            {
                throw new IllegalStateException("should not happen");
            }
            final Map<String,String> headers = Collections.singletonMap("Content-Disposition", disposition);
            // The response data is set only after the whole file was read; an IOException leaves
            // the response untouched.
            actionContext.setResponseData(parameters.contentType, byteArrayOutputStream.toByteArray(), headers);
        }
        catch (IOException ioe)
        {
            Locale locale = actionContext.getLocale();
            LOG.error("Error processing the file to download, \"" +  parameters.file.getAbsolutePath() +
                            "\", for task \"" + task.getFullyQualifiedName(locale) + "\" id=" + task.getFullyQualifiedId(), ioe);
            return fail(i18n.getString(locale, "processingFileError", new Object[]{parameters.file.getAbsolutePath()}), actionContext);
        }
        finally
        {
            IOUtils.closeQuietly(fis);
            IOUtils.closeQuietly(byteArrayOutputStream);
        }

        // Deletion happens only after the content is in the response. A failed delete is logged
        // but the task still succeeds.
        if (parameters.deleteOnComplete)
        {
            if ( !parameters.file.delete())
            {
                LOG.warn("Error deleting the file after download, \"" + parameters.file.getAbsolutePath() +
                        "\", for task \"" + task.getFullyQualifiedName(actionContext.getLocale()) + "\" id=" + task.getFullyQualifiedId());
            }
        }

        return getActionOnSuccess();
    }

    /**
     * @return <code>ACTION_SUCCESS</code> if the flow has that action defined, else *breakFlow*.
     */
    private String getActionOnSuccess()
    {
        Flow flow = task.getFlow();
        if ( flow != null )
        {
            Action successAction = flow.getAction(ACTION_SUCCESS);
            if (successAction != null)
                return ACTION_SUCCESS;
        }
        return "*breakFlow*";
    }

    /**
     * If the flow has <code>ACTION_FAILURE</code> then the given message will be stuffed in the special
     * message key in the context and <code>ACTION_FAILURE</code> will be returned, else the message
     * will be added as an error to the component context and "*redraw*" will be returned.
     */
    private String fail(String message, ComponentContext componentContext)
    {
        Flow flow = task.getFlow();
        if ( flow != null )
        {
            Action failureAction = flow.getAction(ACTION_FAILURE);
            if (failureAction != null)
            {
                String contextKey = ContextUtils.getKeyForGeneratedContext(task, ACTION_FAILURE, CONTEXT_KEY_FAILURE_MESSAGE);
                componentContext.getContext().put(contextKey, message);
                return ACTION_FAILURE;
            }
        }
        componentContext.getErrors().add(message);
        return "*redraw*";
    }

    /**
     * @return an error message when the given string is empty or contains spaces, else null.
     */
    private static String validateFileName(String fileName, I18n i18n, Locale locale)
    {
        if ( StringUtils.isEmpty(fileName) )
            return i18n.getString(locale, "fileNameInvalid", new Object[]{fileName});
        if ( fileName.indexOf(' ') != -1 )
            return i18n.getString(locale, "fileNameWithSpace", new Object[]{fileName});
        return null;
    }

    /**
     * Ensures that the file name, if constant, is not empty and doesn't have any spaces.
     */
    public static class CustomLogic extends AbstractComponentCustomLogic
    {
        /**
         * Run-time values cannot be checked here; handleAction validates them after evaluation.
         */
        @Override
        public void validate(@NotNull ComponentEntity component, @NotNull List<String> errors, @NotNull ComponentContext context, @NotNull ContextKeyMetaDataProvider metaDataProvider)
        {
            ConfigDataObject configDataObject = component.getConfiguration();
            OpenPolicy openPolicy = (OpenPolicy) configDataObject.getEnum("openPolicy");
            if ( openPolicy == OpenPolicy.openNewWindow )
                return; // file name is not validated for openNewWindow

            // only a constant file name can be validated at design time
            Object obj = configDataObject.get("fileName");
            if ( !(obj instanceof RuntimeValue))
            {
                final String fileName = ConversionUtils.convertToString(obj);
                String errormessage = validateFileName( fileName, componentInfo.getI18n(), context.getLocale());
                if ( errormessage != null )
                {
                    errors.add(errormessage);
                }
            }
        }
    }

    private static class Parameters
    {
        private final String fileName; // may be empty
        private final File file;
        private final String contentType;
        private final boolean deleteOnComplete;
        private final OpenPolicy openPolicy;
        private final String errorMsg; // if set, this is the reason the parameters could not be extracted. All other fields will be ignored.

        private Parameters(String fileName, File file, String contentType, boolean deleteOnComplete, OpenPolicy openPolicy)
        {
            this.fileName = fileName;
            this.file = file;
            this.contentType = contentType;
            this.deleteOnComplete = deleteOnComplete;
            this.openPolicy = openPolicy;
            this.errorMsg = null;
        }

        private Parameters(String errorMsg)
        {
            this.fileName = "";
            this.file = null;
            this.contentType = null;
            this.deleteOnComplete = false;
            // Not used; handleAction returns as soon as errorMsg is set.
            this.openPolicy = OpenPolicy.openAsAttachment;
            this.errorMsg = errorMsg;
        }
    }

}
