/*
 * Builds a standalone ComponentContext by copying a snapshot of another context's values in the
 * constructor and serving them back unchanged. The context path, parameter map and session are
 * copied only if the source does not throw IllegalStateException; when absent, their getters throw
 * later. It keeps its own attribute map, a replaceable Context with a save stack, and a view
 * component stack whose pushes and pops move the context stack in step. Cancellation uses a
 * volatile flag plus an interrupt of a registered thread, and error reporting is disabled through
 * a shared empty list.
 */
package com.raldaro.wcf.core.util.component;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.Session;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.context.HierarchicalMap;
import com.raldaro.wcf.core.context.SimpleContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.data.RequestCancelled;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.collections.ArrayStack;
import org.apache.commons.fileupload.FileItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DerivedComponentContext implements ComponentContext {
    /**
     * One shared instance backs getErrors for every derived context; adding to it only logs a
     * warning, so errors raised here are dropped.
     */
    private static final EmptyErrorList EMPTY_ERROR_LIST = new EmptyErrorList();

    private final boolean           readOnly;
    private final UserAgent         userAgent;
    private final String            user;
    private final String            userModuleName;
    private final Module            userModule;
    private final Module            workingModule;
    private final Theme             theme;
    private final Calendar          timestamp;
    private final Locale            locale;
    private final Locale            userLocale;
    private final TimeZone          timeZone;
    /**
     * Not final because it is assigned inside a try block; it stays null when the source throws
     * IllegalStateException.
     */
    private       String            contextPath;
    private       Map<String,String[]> parameterMap;
    private       Session           session;
    private final String            subSessionId;
    private final TimeRange         timeRange;
    private final boolean           secure;

    private final Map<String,Object> attributes = new HashMap<String,Object>();

    protected Context               context;
    private final ArrayStack        contextStack = new ArrayStack();

    /**
     * Volatile so that stop() called from another thread is seen by checkIfCancelled on the
     * working thread.
     */
    private volatile boolean        stopped;
    private ViewComponent           viewComponent;
    private final ArrayStack        viewComponentStack = new ArrayStack();
    private Thread                  currentThread;

    /**
     * The source must still be able to answer its getters here, since every value is read once and
     * never refreshed.
     */
    public DerivedComponentContext(@NotNull ComponentContext componentContext) {
        this.viewComponent = componentContext.getViewComponent();
        this.readOnly      = componentContext.isReadOnly();
        this.userAgent     = componentContext.getUserAgent();
        this.user          = componentContext.getUser();
        this.userModuleName= componentContext.getUserModuleName();
        this.userModule    = componentContext.getUserModule();
        this.workingModule = componentContext.getWorkingModule();
        this.theme         = componentContext.getTheme();
        this.timestamp     = componentContext.getTimestamp();
        this.locale        = componentContext.getLocale();
        this.userLocale    = componentContext.getUserLocale();
        this.timeZone      = componentContext.getTimeZone();
        // A source without request data throws IllegalStateException; it is swallowed so
        // construction still succeeds and the field stays null.
        try {
            this.contextPath= componentContext.getContextPath();
        } catch (IllegalStateException e) {}
        try {
            this.parameterMap  = componentContext.getParameterMap();
        } catch (IllegalStateException e) {}
        try {
            this.session       = componentContext.getSession();
        } catch (IllegalStateException e) {}
        this.subSessionId  = componentContext.getSubSessionId();
        this.timeRange     = componentContext.getTimeRange();
        this.secure        = componentContext.isSecure();

        // Initialize context
        if (this.viewComponent != null) {
            // With a view component, the context is seeded from that component's context; without
            // one, an empty SimpleContext is used.
            context = new HierarchicalMap(new SimpleContext(viewComponent.getContext()));
        } else {
            context = new SimpleContext();
        }
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * The argument is ignored; readOnly is final and keeps the value copied from the source.
     */
    public void setReadOnly(boolean readOnly) {
    }

    @NotNull
    public UserAgent getUserAgent() {
        return userAgent;
    }

    @Override
    public View getView() {
        return viewComponent != null ? viewComponent.getView() : null;
    }

    @NotNull
    public String getUser() {
        return user;
    }

    @NotNull
    public String getUserModuleName() {
        return userModuleName;
    }

    @NotNull
    public Module getUserModule() {
        return userModule;
    }

    @NotNull
    public Module getWorkingModule() {
        return workingModule;
    }

    @NotNull
    public Theme getTheme() {
        return theme;
    }

    @NotNull
    public Calendar getTimestamp() {
        return timestamp;
    }

    @NotNull
    public Locale getLocale() {
        return locale;
    }

    @NotNull
    public Locale getUserLocale() {
        return userLocale;
    }

    @NotNull
    public TimeZone getTimeZone() {
        return timeZone;
    }

    @NotNull
    public String getContextPath() {
        // Null only when the source threw during construction, so the same exception is raised
        // again here.
        if (contextPath == null) {
            throw new IllegalStateException("getContextPath() method was invoked unexpectedly");
        }
        return contextPath;
    }

    @NotNull
    public StringBuilder getURLPrefix() {
        throw new UnsupportedOperationException("getURLPrefix is not supported");
    }

    @NotNull
    public List<String> getErrors() {
        return EMPTY_ERROR_LIST;
    }

    /**
     * Unlike getParameterValues and getParameterMap, this returns null rather than throwing when
     * no parameters were copied. For multiple values it returns the first, e.g. {"a","b"} gives
     * "a".
     */
    public String getParameter(String name) {
        if (parameterMap == null) {
            return null;
        }
        String[] pv = parameterMap.get(name);
        return (pv == null)?null:pv[0];
    }

    public String[] getParameterValues(String name) {
        if (parameterMap == null) {
            throw new IllegalStateException("getParameterValues() method was invoked unexpectedly");
        }
        return parameterMap.get(name);
    }

    @NotNull
    public Map<String,String[]> getParameterMap() {
        if (parameterMap == null) {
            throw new IllegalStateException("getParameterMap() method was invoked unexpectedly");
        }
        return parameterMap;
    }

    public FileItem getFileItem(String name) {
        throw new UnsupportedOperationException("getFileItem is not supported");
    }

    @NotNull
    public Session getSession() {
        if (session == null) {
            throw new IllegalStateException("getSession() method was invoked unexpectedly");
        }
        return session;
    }

    @NotNull
    public String getSubSessionId() {
        return subSessionId;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * A null value removes the key, so an unset name and one set to null both read back as null.
     */
    public void setAttribute(String name, Object value) {
        if (value != null) {
            attributes.put(name, value);
        } else {
            attributes.remove(name);
        }
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    @NotNull
    public Context getContext() {
        return context;
    }

    public void setContext(@NotNull Context context) {
        this.context = context;
    }

    /**
     * Saves the current context for popContext; every pop must match an earlier push.
     */
    public void pushContext(@NotNull Context newContext) {
        contextStack.push(context);
        context = newContext;
    }

    public void popContext() {
        context = (Context)contextStack.pop();
    }

    @Nullable
    public ViewComponent getViewComponent() {
        return viewComponent;
    }

    /**
     * A different component replaces the current context with a new HierarchicalMap over its
     * context; passing the same instance leaves the context as is. Neither stack is touched.
     */
    public void setViewComponent(ViewComponent viewComponent) {
        if (viewComponent != this.viewComponent) {
            this.viewComponent = viewComponent;
            context = (viewComponent == null)?null:new HierarchicalMap(viewComponent.getContext());
        }
    }

    /**
     * Pushes both the previous component and a new context. popViewComponent undoes both, so these
     * calls must nest and must not be mixed with unmatched pushContext or popContext, or the two
     * stacks fall out of step.
     */
    public void pushViewComponent(@NotNull ViewComponent newViewComponent) {
        viewComponentStack.push(viewComponent);
        this.viewComponent = newViewComponent;
        pushContext(new HierarchicalMap(newViewComponent.getContext()));
    }

    public void popViewComponent() {
        this.viewComponent = (ViewComponent)viewComponentStack.pop();
        popContext();
    }

    @NotNull
    public TimeRange getTimeRange() {
        return timeRange;
    }

    public boolean isSecure() {
        return secure;
    }

    /**
     * Thread.interrupted clears the calling thread's interrupt flag, so an interrupt not made
     * through stop() is reported once; after stop() the flag keeps every later call throwing.
     */
    public void checkIfCancelled() {
        if (stopped || Thread.interrupted()) {
            throw new RequestCancelled();
        }
    }

    public void setCurrentThread(@NotNull Thread currentThread) {
        this.currentThread = currentThread;
    }

    /**
     * The flag is set before interrupting, so a thread woken by the interrupt sees it. Without
     * setCurrentThread only the flag is set.
     */
    public void stop() {
        stopped = true;
        if (currentThread != null) {
            currentThread.interrupt();
        }
    }
}
