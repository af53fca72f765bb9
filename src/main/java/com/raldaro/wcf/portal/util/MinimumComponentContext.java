/*
 * Supplies a component context for running code with no request, user or session behind it: the
 * time range given at construction, a timestamp taken at construction, the JVM's default locale
 * and time zone, and in-memory errors, attributes and stacks of contexts and view components.
 * Members that would need a user, session, request, theme or URL throw IllegalStateException
 * instead of returning a value, while single and multi parameter lookups return null so callers
 * see no parameters. The context stack starts with one SimpleContext, and setViewComponent
 * replaces that top entry with a HierarchicalMap over the component's context. Push and pop calls
 * must be paired by the caller, since ArrayDeque.pop throws NoSuchElementException on an empty
 * stack.
 */
package com.raldaro.wcf.portal.util;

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

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.fileupload.FileItem;
import org.jetbrains.annotations.NotNull;

/**
 * The least context a function can be run in when no user is named: a time range, a context of its own, the server's locale and
 * time zone. What needs a user, a session or a request is not there.
 */
public class MinimumComponentContext implements ComponentContext {

    /** The time range the function runs for. */
    private final TimeRange timeRange;

    /** The time the function runs at. */
    private final Calendar timestamp = Calendar.getInstance();

    /** The errors reported. */
    private final List<String> errors = new ArrayList<String>();

    /** The attributes set. */
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    /** The contexts pushed, the current one first. */
    private final Deque<Context> contexts = new ArrayDeque<Context>();

    /** The view components pushed, the current one first. */
    private final Deque<ViewComponent> viewComponents = new ArrayDeque<ViewComponent>();

    /**
     * Constructs the context.
     *
     * @param timeRange The time range the function runs for.
     */
    public MinimumComponentContext(@NotNull TimeRange timeRange) {
        this.timeRange = timeRange;
        // Keeps the stack non-empty from the start; setContext pops before it pushes, so without
        // this entry the first setContext would throw.
        contexts.push(new SimpleContext());
    }

    /**
     * Fixed at true, since setReadOnly refuses any change.
     */
    public boolean isReadOnly() {
        return true;
    }

    public void setReadOnly(boolean readOnly) {
        throw new IllegalStateException("setReadOnly() method was invoked unexpectedly");
    }

    public UserAgent getUserAgent() {
        throw new IllegalStateException("getUserAgent() method was invoked unexpectedly");
    }

    /**
     * Null when no view component is set or pushed, because peek on an empty deque returns null.
     */
    public View getView() {
        ViewComponent viewComponent = getViewComponent();
        return viewComponent == null ? null : viewComponent.getView();
    }

    public String getUser() {
        throw new IllegalStateException("getUser() method was invoked unexpectedly");
    }

    public String getUserModuleName() {
        throw new IllegalStateException("getUserModuleName() method was invoked unexpectedly");
    }

    public Module getUserModule() {
        throw new IllegalStateException("getUserModule() method was invoked unexpectedly");
    }

    public Module getWorkingModule() {
        throw new IllegalStateException("getWorkingModule() method was invoked unexpectedly");
    }

    public Theme getTheme() {
        throw new IllegalStateException("getTheme() method was invoked unexpectedly");
    }

    /**
     * Returns the same Calendar object on each call, so a change made by one caller is seen by
     * every later caller.
     */
    public Calendar getTimestamp() {
        return timestamp;
    }

    /**
     * Read from the JVM on each call, so a change to the default locale shows up here and in
     * getUserLocale.
     */
    public Locale getLocale() {
        return Locale.getDefault();
    }

    public Locale getUserLocale() {
        return Locale.getDefault();
    }

    public TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }

    public String getContextPath() {
        throw new IllegalStateException("getContextPath() method was invoked unexpectedly");
    }

    public StringBuilder getURLPrefix() {
        throw new IllegalStateException("getURLPrefix() method was invoked unexpectedly");
    }

    public List<String> getErrors() {
        return errors;
    }

    /**
     * There is no request, so every name yields null here and in getParameterValues, while
     * getParameterMap throws.
     */
    public String getParameter(String name) {
        return null;
    }

    public String[] getParameterValues(String name) {
        return null;
    }

    public Map<String, String[]> getParameterMap() {
        throw new IllegalStateException("getParameterMap() method was invoked unexpectedly");
    }

    public FileItem getFileItem(String name) {
        throw new IllegalStateException("getFileItem() method was invoked unexpectedly");
    }

    public Session getSession() {
        throw new IllegalStateException("getSession() method was invoked unexpectedly");
    }

    public String getSubSessionId() {
        throw new IllegalStateException("getSubSessionId() method was invoked unexpectedly");
    }

    public boolean isSecure() {
        return false;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public Context getContext() {
        return contexts.peek();
    }

    /**
     * Swaps only the top entry, so the stack depth stays the same and contexts pushed earlier stay
     * below it.
     */
    public void setContext(@NotNull Context context) {
        contexts.pop();
        contexts.push(context);
    }

    public void pushContext(@NotNull Context context) {
        contexts.push(context);
    }

    public void popContext() {
        contexts.pop();
    }

    /**
     * Drops every pushed view component first; with null the stack stays empty and the current
     * context is left as it was.
     */
    public void setViewComponent(ViewComponent viewComponent) {
        viewComponents.clear();
        if (viewComponent != null) {
            viewComponents.push(viewComponent);
            // Goes through setContext, so the new map replaces the top context rather than adding
            // a level that popContext would later remove.
            setContext(new HierarchicalMap(viewComponent.getContext()));
        }
    }

    /**
     * Unlike setViewComponent, this leaves the context unchanged; a caller that needs the
     * component's context must push it separately.
     */
    public void pushViewComponent(@NotNull ViewComponent viewComponent) {
        viewComponents.push(viewComponent);
    }

    public ViewComponent getViewComponent() {
        return viewComponents.peek();
    }

    /**
     * Throws NoSuchElementException when no view component is pushed.
     */
    public void popViewComponent() {
        viewComponents.pop();
    }

    public TimeRange getTimeRange() {
        return timeRange;
    }

    /**
     * Nothing can cancel this context, so the check always returns normally.
     */
    public void checkIfCancelled() {
    }
}
