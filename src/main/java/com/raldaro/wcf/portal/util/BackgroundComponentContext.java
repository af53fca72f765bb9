/*
 * Supplies a component context that has no request behind it and is tied to one Book of a portal
 * session. setReadOnly, getContextPath, getURLPrefix, getParameterValues, getParameterMap,
 * getFileItem and getSession all throw IllegalStateException. getParameter returns null and
 * isSecure returns false. Attributes live in a private map owned by this object, and the
 * sub-session id and theme name come from the Book given to the constructor.
 */
package com.raldaro.wcf.portal.util;

import com.raldaro.wcf.core.component.Session;
import com.raldaro.wcf.portal.Book;
import com.raldaro.wcf.portal.PortalSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.jetbrains.annotations.NotNull;

public class BackgroundComponentContext extends BaseComponentContext{

	private final Book book;
    /**
     * Attributes set here are visible only through this context object; nothing outside it stores
     * them.
     */
    private final Map<String,Object> attributes;
    
    public BackgroundComponentContext(@NotNull PortalSession portalSession, @NotNull Book book) {
        // Errors collect in a fresh empty list that this context owns.
        super( portalSession, new ArrayList<String>());
    	this.book = book;
        this.attributes = new HashMap<String,Object>();
    }
    /**
     * {@inheritDoc}
     */
    public boolean isReadOnly() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void setReadOnly(boolean readOnly) {
        // Read-only is fixed at false, so any attempt to change it is treated as a caller error.
        throw new IllegalStateException("setReadOnly() method was invoked unexpectedly");
    }

    @NotNull
    public String getContextPath() {
        throw new IllegalStateException("getContextPath() method was invoked unexpectedly");
    }

    @NotNull
    public StringBuilder getURLPrefix() {
        throw new IllegalStateException("getURLPrefix() method was invoked unexpectedly");
    }

    @Override
    public String getParameter(String name) {
        // Unlike the other parameter accessors this does not throw, so a lookup of a single
        // parameter just finds nothing.
        return null;
    }

    public String[] getParameterValues(String name) {
        throw new IllegalStateException("getParameterValues() method was invoked unexpectedly");
    }

    @NotNull
    public Map<String, String[]> getParameterMap() {
        throw new IllegalStateException("getParameterMap() method was invoked unexpectedly");
    }

    public FileItem getFileItem(String name) {
        throw new IllegalStateException("getFileItem() method was invoked unexpectedly");
    }

    @NotNull
    public Session getSession() {
        throw new IllegalStateException("getSession() method was invoked unexpectedly");
    }

    @NotNull
    @Override
    public String getSubSessionId() {
        // The book id doubles as the sub-session id, so every context built for the same book
        // reports the same id.
        return book.getId();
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

    public boolean isSecure() {
        return false;
    }

    /**
     * There is no cancellation state to check, so this never throws.
     */
    public void checkIfCancelled() {
        // nothing needed
    }

    @NotNull
    protected String getThemeName() {
        // BaseComponentContext.getTheme uses this name to resolve the theme.
        return book.getTheme();
    }
}
