/*
 * Implements the evaluation, report, notification and legacy service interfaces. Every public
 * method except sendNotification swaps the thread's context class loader for the one captured when
 * this class was initialized, and restores it in a finally block. The four render methods follow
 * one path: loadInputParams unmarshals the serialized parameters, getEffectiveUser picks the user,
 * createPortalSession builds a fresh session, and a format-specific component context is installed
 * in ContextManager. The view is then rendered into the caller's stream, and the previous context
 * is put back. evaluateParameters and invokeFunction use the same install-and-restore pattern
 * around runtime value and function evaluation.
 */
package com.raldaro.wcf.portal.impl;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.ContextManager;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.context.SimpleContext;
import com.raldaro.wcf.core.context.marshaller.ContextMarshallerUtils;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Function;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.function.FunctionManager;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.notification.NotificationManager;
import com.raldaro.wcf.core.timerange.CustomTimeRange;
import com.raldaro.wcf.core.timerange.LastNTimeRange;
import com.raldaro.wcf.core.util.ReportParams;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.csv.CsvDelegateFactory;
import com.raldaro.wcf.portal.excel.ExcelDelegateFactory;
import com.raldaro.wcf.portal.pdf.RootPDFComponent;
import com.raldaro.wcf.portal.session.PortalSessionImpl;
import com.raldaro.wcf.portal.util.MinimumComponentContext;
import com.raldaro.wcf.portal.util.ReportUtils;
import com.raldaro.wcf.portal.util.RuntimeValueComponentContext;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;
import com.raldaro.wcf.portal.xml.XmlDelegateFactory;
import com.raldaro.wcf.servicelayer.EvaluationService;
import com.raldaro.wcf.servicelayer.ExpirationMode;
import com.raldaro.wcf.publicapi.code.FunctionInvocationException;
import com.raldaro.wcf.servicelayer.LegacyService;
import com.raldaro.wcf.servicelayer.NotificationService;
import com.raldaro.wcf.servicelayer.ParameterEvaluationException;
import com.raldaro.wcf.servicelayer.RecipientType;
import com.raldaro.wcf.servicelayer.ReportService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.JiBXException;

/**
 * Base service layer implementation.
 */
class ServiceLayerImpl implements EvaluationService, ReportService, NotificationService, LegacyService {
    private static final Log LOG = LogFactory.getLog(ServiceLayerImpl.class);
    /**
     * Captured once, from the context class loader of whichever thread initializes this class.
     * Each swapping method installs this loader for the duration of the call, so the code it runs
     * sees this loader whatever loader the calling thread had.
     */
    private static final ClassLoader CLASS_LOADER = Thread.currentThread().getContextClassLoader();
    /**
     * Fixed time range passed to every RuntimeValue.getValue call in evaluateParameters. Unlike
     * invokeFunction, evaluateParameters does not take it from the caller.
     */
    private static final LastNTimeRange LAST_5_MINUTES = new LastNTimeRange(LastNTimeRange.Unit.minute, 5, -1L);

    public void sendNotification(@NotNull RecipientType recipientType, @Nullable String recipient,
            @NotNull String templateId, @NotNull ExpirationMode expirationMode, long expirationTime,
            @Nullable Map<String, Object> context) {
        // Delegates directly and, unlike the other public methods, does not swap the context class
        // loader.
        NotificationManager.sendMessage(recipientType, recipient, templateId, expirationMode, expirationTime, context);
    }

    /**
     * Renders the view as PDF into outputStream. A null userId falls back to the user stored in
     * the parameters. If neither supplies a user, or the parameters cannot be unmarshalled,
     * IOException is thrown before any context is installed or any output is written.
     */
    public void renderReportAsPDF(@NotNull OutputStream outputStream, @NotNull String viewId,
            @NotNull String serializedParameters, @Nullable String userId) throws IOException {
        // Switch to the class loader captured when this class was loaded, restoring it afterwards
        final Thread thread = Thread.currentThread();
        ClassLoader previousClassLoader = thread.getContextClassLoader();
        thread.setContextClassLoader(CLASS_LOADER);
        try {
            Object params = loadInputParams(serializedParameters);
            String user = getEffectiveUser(userId, params);
            Map<String, Object> context = ReportUtils.getInputContext(params);
            PortalSession ps = createPortalSession(user);
            final RenderPDFContextImpl pdfContext = new RenderPDFContextImpl(ps, outputStream, null);
            // setContext returns the context it replaces. The inner finally restores it even when
            // rendering fails, so an enclosing caller on this thread gets its own context back.
            ComponentContext previous = ContextManager.setContext(pdfContext);
            try {
                // BaseServlet builds the view component against pdfContext and receives the
                // decoded parameter map.
                final ViewComponent viewComponent = BaseServlet.setupViewComponent(pdfContext, viewId, ps, context);
                RootPDFComponent rpc = new RootPDFComponent(viewComponent, ps.getUserSettings());
                rpc.renderPDF(pdfContext);
                // Reached only when renderPDF returns normally; an exception during rendering
                // skips completing the document.
                pdfContext.completeDocument();
            } finally {
                ContextManager.setContext(previous);
            }
        } finally {
            thread.setContextClassLoader(previousClassLoader);
        }
    }

    /**
     * Same flow as renderReportAsPDF, using XmlContextImpl and the XML delegate created for the
     * view. The context is flushed only after rendering succeeds.
     */
    public void renderReportAsXML(@NotNull OutputStream outputStream, @NotNull String viewId,
            @NotNull String serializedParameters, @Nullable String userId) throws IOException {
        // Switch to the class loader captured when this class was loaded, restoring it afterwards
        final Thread thread = Thread.currentThread();
        ClassLoader previousClassLoader = thread.getContextClassLoader();
        thread.setContextClassLoader(CLASS_LOADER);
        try {
            Object params = loadInputParams(serializedParameters);
            String user = getEffectiveUser(userId, params);
            Map<String, Object> context = ReportUtils.getInputContext(params);
            PortalSession ps = createPortalSession(user);
            final XmlContextImpl xmlContext = new XmlContextImpl(ps, outputStream, null);
            ComponentContext previous = ContextManager.setContext(xmlContext);
            try {
                final ViewComponent viewComponent = BaseServlet.setupViewComponent(xmlContext, viewId, ps, context);
                XmlDelegateFactory.create(viewComponent).render(xmlContext);
                xmlContext.flush();
            } finally {
                ContextManager.setContext(previous);
            }
        } finally {
            thread.setContextClassLoader(previousClassLoader);
        }
    }

    /**
     * Unlike the other render methods, this builds the view component itself rather than calling
     * BaseServlet.setupViewComponent. CsvContextImpl takes the component in its constructor, so
     * the component must exist before the context.
     */
    public void renderReportAsCSV(@NotNull OutputStream outputStream, @NotNull String viewId,
            @NotNull String serializedParameters, @Nullable String userId) throws IOException {
        // Switch to the class loader captured when this class was loaded, restoring it afterwards
        final Thread thread = Thread.currentThread();
        ClassLoader previousClassLoader = thread.getContextClassLoader();
        thread.setContextClassLoader(CLASS_LOADER);
        try {
            Object params = loadInputParams(serializedParameters);
            String user = getEffectiveUser(userId, params);
            Map<String, Object> context = ReportUtils.getInputContext(params);
            PortalSession ps = createPortalSession(user);

            final ViewComponent viewComponent;
            try {
                // A missing view definition is logged and rethrown as the unchecked
                // IllegalStateException rather than IOException.
                View view = ModuleManager.getView(viewId);
                viewComponent = new BaseViewComponent.SimpleBuilder(view, ps.getContext()).build();
            } catch (DefinitionNotFoundException e) {
                LOG.error(e.getMessage(), e);
                throw new IllegalStateException(e.getMessage(), e);
            }

            final CsvContextImpl csvContext = new CsvContextImpl(ps, outputStream, viewComponent);

            // Applied to the CSV context before it is installed in ContextManager.
            BaseServlet.setCustomTimestamp(ps, context, csvContext);

            ComponentContext previous = ContextManager.setContext(csvContext);
            try {
                // Runtime values in the input parameters are evaluated into the CSV context before
                // initContext runs, and both happen before the delegate renders.
                ContextUtils.evaluateRuntimeValues(csvContext, context, csvContext.getContext());
                viewComponent.initContext(csvContext);
                CsvDelegateFactory.create(viewComponent).render(csvContext);
                csvContext.flush();
            } finally {
                ContextManager.setContext(previous);
            }
        } finally {
            thread.setContextClassLoader(previousClassLoader);
        }
    }

    /**
     * Same flow as renderReportAsPDF, using ExcelContextImpl. writeDocument runs only after the
     * delegate has rendered without an exception.
     */
    public void renderReportAsExcel(@NotNull OutputStream outputStream, @NotNull String viewId,
            @NotNull String serializedParameters, @Nullable String userId) throws IOException {
        // Switch to the class loader captured when this class was loaded, restoring it afterwards
        final Thread thread = Thread.currentThread();
        ClassLoader previousClassLoader = thread.getContextClassLoader();
        thread.setContextClassLoader(CLASS_LOADER);
        try {
            Object params = loadInputParams(serializedParameters);
            String user = getEffectiveUser(userId, params);
            Map<String, Object> context = ReportUtils.getInputContext(params);
            PortalSession ps = createPortalSession(user);
            final ExcelContextImpl excelContext = new ExcelContextImpl(ps, outputStream, null);
            ComponentContext previous = ContextManager.setContext(excelContext);
            try {
                final ViewComponent viewComponent = BaseServlet.setupViewComponent(excelContext, viewId, ps, context);
                ExcelDelegateFactory.create(viewComponent).render(excelContext);
                excelContext.writeDocument();
            } finally {
                ContextManager.setContext(previous);
            }
        } finally {
            thread.setContextClassLoader(previousClassLoader);
        }
    }

    /**
     * Returns null instead of throwing when no view has the given id.
     */
    @Deprecated
    @Nullable
    public DataObject getReport(@NotNull String id) {
        Thread thread = Thread.currentThread();
        ClassLoader previousClassLoader = thread.getContextClassLoader();
        thread.setContextClassLoader(CLASS_LOADER);
        try {
            try {
                return ModuleManager.getView(id);
            } catch (DefinitionNotFoundException e) {
                return null;
            }
        } finally {
            thread.setContextClassLoader(previousClassLoader);
        }
    }

    @Deprecated
    @NotNull
    public Set<? extends DataObject> getReports() {
        // Switch to the class loader captured when this class was loaded, restoring it afterwards
        final Thread thread = Thread.currentThread();
        ClassLoader previousClassLoader = thread.getContextClassLoader();
        thread.setContextClassLoader(CLASS_LOADER);
        try {
            return ModuleManager.getReports();
        } finally {
            thread.setContextClassLoader(previousClassLoader);
        }
    }

    /**
     * Unmarshals the string and converts the result into the input context map. Unmarshalling
     * failures become IllegalArgumentException, and a null argument is passed straight to
     * ReportParams.unmarshal.
     */
    @Deprecated
    @NotNull
    public Map<String, Object> decodeParameters(@Nullable String serializedParameters) {
        // Switch to the class loader captured when this class was loaded, restoring it afterwards
        final Thread thread = Thread.currentThread();
        ClassLoader previousClassLoader = thread.getContextClassLoader();
        thread.setContextClassLoader(CLASS_LOADER);
        try {
            return ReportUtils.getInputContext(ReportParams.unmarshal(serializedParameters));
        } catch (JiBXException e) {
            throw new IllegalArgumentException("Error unmarshaling report parameters", e);
        } finally {
            thread.setContextClassLoader(previousClassLoader);
        }
    }

    /**
     * Marshals the map to a string through ContextMarshallerUtils, wrapping marshalling failures
     * in IllegalArgumentException.
     */
    @Deprecated
    @NotNull
    public String encodeParameters(@NotNull Map<String, Object> parameters) {
        // Switch to the class loader captured when this class was loaded, restoring it afterwards
        final Thread thread = Thread.currentThread();
        ClassLoader previousClassLoader = thread.getContextClassLoader();
        thread.setContextClassLoader(CLASS_LOADER);
        try {
            return ContextMarshallerUtils.marshallContext(parameters);
        } catch (JiBXException e) {
            throw new IllegalArgumentException("Error marshaling report parameters", e);
        } finally {
            thread.setContextClassLoader(previousClassLoader);
        }
    }

    /**
     * Resolves each RuntimeValue in the decoded parameters against a new session for userId over
     * LAST_5_MINUTES; other values are copied unchanged. Example: {region: "EU", start: a
     * RuntimeValue} yields a map in which region is still "EU" and start holds whatever getValue
     * returned.
     */
    @NotNull
    public Map<String, Object> evaluateParameters(@NotNull String serializedParams, @NotNull String userId)
            throws ParameterEvaluationException {
        // Switch to the class loader captured when this class was loaded, restoring it afterwards
        final Thread thread = Thread.currentThread();
        ClassLoader previousClassLoader = thread.getContextClassLoader();
        thread.setContextClassLoader(CLASS_LOADER);
        try {
            Object params;
            try {
                params = ReportParams.unmarshal(serializedParams);
            } catch (JiBXException e) {
                throw new ParameterEvaluationException("Error parsing input parameters", e);
            }

            Map<String, Object> context = ReportUtils.getInputContext(params);
            // An empty parameter map returns an immutable empty map without creating a session or
            // touching ContextManager.
            if (!context.isEmpty()) {
                PortalSession ps = createPortalSession(userId);
                ComponentContext componentContext = new RuntimeValueComponentContext(ps);
                ComponentContext previous = ContextManager.setContext(componentContext);
                try {
                    Context result = new SimpleContext();
                    // result is pushed onto the component context while the values are evaluated,
                    // and entries are added in the input map's iteration order.
                    componentContext.pushContext(result);
                    for (Map.Entry<String, Object> entry : context.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        if (value instanceof RuntimeValue) {
                            value = ((RuntimeValue) value).getValue(componentContext, LAST_5_MINUTES);
                        }
                        result.put(key, value);
                    }
                    // Popped only on success. If getValue throws, the push is not undone here;
                    // only ContextManager is restored.
                    componentContext.popContext();
                    return result;
                } catch (RuntimeValueException e) {
                    // One failing value aborts the whole evaluation, and no partial map is
                    // returned.
                    throw new ParameterEvaluationException("Failed to evaluate parameters", e);
                } finally {
                    ContextManager.setContext(previous);
                }
            } else {
                return Collections.emptyMap();
            }
        } finally {
            thread.setContextClassLoader(previousClassLoader);
        }
    }

    /**
     * Evaluates a function by id. A given SpecificTimeRange becomes a CustomTimeRange; otherwise
     * LastNTimeRange.getDefault() is used. A non-empty userId runs the function in a fresh session
     * for that user, while a null or empty id uses a MinimumComponentContext built only from the
     * time range.
     */
    public Object invokeFunction(@NotNull String functionId, @Nullable List<?> arguments,
            @Nullable SpecificTimeRange specificTimeRange, @Nullable String userId) throws FunctionInvocationException {
        // Switch to the class loader captured when this class was loaded, restoring it afterwards
        final Thread thread = Thread.currentThread();
        ClassLoader previousClassLoader = thread.getContextClassLoader();
        thread.setContextClassLoader(CLASS_LOADER);
        try {
            final TimeRange timeRange;
            if (specificTimeRange != null) {
                timeRange = new CustomTimeRange(specificTimeRange.getStart(), specificTimeRange.getEnd(),
                        specificTimeRange.getGranularity(), specificTimeRange.getFocusTime());
            } else {
                timeRange = LastNTimeRange.getDefault();
            }

            ComponentContext componentContext;
            if (StringUtils.isNotEmpty(userId)) {
                assert userId != null;
                PortalSession ps = createPortalSession(userId);
                componentContext = new RuntimeValueComponentContext(ps);
            } else {
                componentContext = new MinimumComponentContext(timeRange);
            }

            ComponentContext previous = ContextManager.setContext(componentContext);
            try {
                Function function = ModuleManager.getFunction(functionId);
                // Null arguments are replaced by an immutable empty list, so FunctionManager
                // always receives a list.
                List<?> tmpArg = arguments != null ? arguments : Collections.emptyList();
                return FunctionManager.getResult(function, tmpArg, componentContext, timeRange);
            } catch (DefinitionNotFoundException e) {
                throw new FunctionInvocationException("Failed to lookup function from id: " + functionId, e);
            } catch (com.raldaro.wcf.publicapi.code.FunctionInvocationException e) {
                throw new FunctionInvocationException("Failed to invoke function with id: " + functionId, e);
            } finally {
                ContextManager.setContext(previous);
            }
        } finally {
            thread.setContextClassLoader(previousClassLoader);
        }
    }

    /**
     * Gives the render methods a logged IOException for a malformed parameter string, which fits
     * their throws clause.
     */
    @NotNull
    private static Object loadInputParams(@NotNull String serializedParams) throws IOException {
        try {
            return ReportParams.unmarshal(serializedParams);
        } catch (JiBXException jibxe) {
            String msg = "Error loading input parameters";
            LOG.error(msg, jibxe);
            throw new IOException(msg, jibxe);
        }
    }

    /**
     * The explicit userId wins, and the id inside the parameters is consulted only when userId is
     * null and the parameters are a ReportParams. Example: userId null with params holding "ops"
     * gives "ops". An empty-string userId is returned as-is, since only null is checked.
     */
    @NotNull
    private static String getEffectiveUser(@Nullable String userId, @NotNull Object inputParameters) throws IOException {
        String user = userId;
        if (user == null) {
            if (inputParameters instanceof ReportParams) {
                user = ((ReportParams) inputParameters).getUserId();
            }
        }
        if (user == null) {
            throw new IOException("Invalid render inputs; user is not specified");
        } else {
            return user;
        }
    }

    /**
     * Each call builds a new session with its own empty SimpleContext.
     */
    @NotNull
    private static PortalSession createPortalSession(@NotNull String userId) {
        return new PortalSessionImpl(userId, new SimpleContext());
    }
}
