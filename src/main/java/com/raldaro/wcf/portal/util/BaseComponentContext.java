/*
 * Shared base for component contexts bound to a PortalSession. User, locale, time zone and module
 * lookups go straight to the session, and the theme is resolved through ThemeManager from a
 * subclass-supplied name at normal size. The class tracks a current view component and a current
 * Context. The Context is built on demand as a HierarchicalMap over the view component's own
 * context and is dropped when a different view component is set. pushViewComponent and
 * popViewComponent save and restore both values together on two stacks, so every push must be
 * matched by a pop.
 */
package com.raldaro.wcf.portal.util;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.context.HierarchicalMap;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.theme.ThemeManager;
import com.raldaro.wcf.core.timerange.LastNTimeRange;
import com.raldaro.wcf.portal.PortalSession;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.collections.ArrayStack;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract  class BaseComponentContext implements ComponentContext {
	private static final Log LOG = LogFactory.getLog(BaseComponentContext.class);
	
    protected final PortalSession portalSession;
    protected ViewComponent viewComponent;
    
    protected Context context;
    /**
     * Created on the first call to getTimestamp and then reused, so all later calls see the same
     * instant until setTimestamp replaces it or clears it.
     */
    protected Calendar timestamp;
    protected final List<String> errors; 
    /**
     * Holds saved contexts; an entry can be null when a push happened before any context had been
     * built.
     */
    private final ArrayStack contextStack = new ArrayStack();
    /**
     * Holds saved view components; pushViewComponent keeps it in step with contextStack.
     */
    private final ArrayStack viewComponentStack = new ArrayStack();
    
    protected BaseComponentContext(@NotNull PortalSession portalSession, @NotNull List<String> errors) {
        this.portalSession = portalSession;
        this.errors = errors;
    }
	
	@NotNull
	public UserAgent getUserAgent() {
        return portalSession.getUserAgent();
    }
	@NotNull
	public String getUser() {
        return portalSession.getUser();
    }
	@NotNull
	public String getUserModuleName() {
        return portalSession.getUserModuleName();
    }
	@NotNull
	    public Module getUserModule() {
        return portalSession.getUserModule();
    }
	@NotNull
	    public Module getWorkingModule() {
        return portalSession.getWorkingModule();
    }
	@NotNull
	public Locale getLocale() {
        return portalSession.getLocale();
    }
	@NotNull
	public Locale getUserLocale() {
        return portalSession.getUserLocale();
    }
	@NotNull
	    public TimeZone getTimeZone() {
        return portalSession.getTimeZone();
    }
	@NotNull
	    public Theme getTheme() {
        // The theme name comes from the subclass and the locale from the session.
        return ThemeManager.getTheme(getThemeName(), getLocale(), Theme.Size.NORMAL);
    }
	@NotNull
	    public Calendar getTimestamp() {
        if (timestamp == null) {
            timestamp = Calendar.getInstance(getTimeZone(), getUserLocale());
        }
        return timestamp;
    }
	public View getView() {
        return viewComponent != null ? viewComponent.getView() : null;
    }
	
	@NotNull
	public List<String> getErrors() {
        return errors;
    }
	@NotNull
	    public Context getContext() {
        if (context == null) {
            // The context is derived from the current view component, so without one there is
            // nothing to build it from.
            if (viewComponent == null) {
                throw new IllegalStateException("There is no view component in this component context");
            }
            context = new HierarchicalMap(viewComponent.getContext());
        }
        return context;
    }
	    public void setContext(@NotNull Context context) {
        this.context = context;
    }
    public void pushContext(@NotNull Context newContext) {
        // The current context is saved even when it is null; popContext restores that null, and a
        // later getContext then rebuilds the context on demand.
        contextStack.push(context);
        context = newContext;
    }
    public void popContext() {
        // Must follow a matching pushContext; popping an empty ArrayStack throws.
        context = (Context)contextStack.pop();
    }
    
    @Nullable
    public ViewComponent getViewComponent() {
        return viewComponent;
    }
    public void setViewComponent(ViewComponent viewComponent) {
        // Setting the same component again keeps the existing context; only a change discards it,
        // so that getContext rebuilds it from the new component.
        if (viewComponent != this.viewComponent) {
            this.viewComponent = viewComponent;
            context = null;
        }
    }
    public void pushViewComponent(@NotNull ViewComponent viewComponent) {
        viewComponentStack.push(this.viewComponent);
        this.viewComponent = viewComponent;
        // Unlike setViewComponent, this builds the new context right away and keeps the old one on
        // the stack instead of discarding it.
        pushContext(new HierarchicalMap(viewComponent.getContext()));
    }
    public void popViewComponent() {
        // Each stack shrinks by one, which restores the view component and its context to what
        // they were before the matching push.
        viewComponent = (ViewComponent)viewComponentStack.pop();
        popContext();
    }
    @NotNull
    public TimeRange getTimeRange() {
        // Lookup order: with no view component, the session context's timeRange entry is used.
        // Otherwise the current context's timeRange entry is read, but only if a context already
        // exists, since the field is read without building one. Failing that, the view component's
        // own time range is used.
        Object tr = null;
        if (viewComponent == null) {
            tr = portalSession.getContext().get("timeRange");
        } else {
            if (context != null) {
                tr = context.get("timeRange");
            }
            if (tr == null) {
                tr = viewComponent.getTimeRange();
            }
        }
        // Any value that is not a TimeRange, null included, falls back to the default last-N range
        // and logs a warning.
        if (tr instanceof TimeRange) {
            return (TimeRange)tr;
        }
        LOG.warn("Failed to find TimeRange in Context");
        return LastNTimeRange.getDefault();
    }
    @NotNull
    protected abstract String getThemeName();

	
	/**
	 * Passing null makes the next getTimestamp create a fresh calendar.
	 */
	public void setTimestamp(@Nullable Calendar timestamp) {
        this.timestamp = timestamp;
    }

}
