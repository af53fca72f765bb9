/*
 * A component context for evaluating values outside any request. It is backed by a portal session
 * and an always-empty error list, and keeps attributes in its own map. Request-bound operations
 * throw IllegalStateException, except getParameter, which returns null. The context also reports
 * itself as writable, not secure and never cancelled.
 */
package com.raldaro.wcf.portal.util;

import com.raldaro.wcf.core.component.Session;
import com.raldaro.wcf.core.util.component.EmptyErrorList;
import com.raldaro.wcf.portal.PortalSession;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.jetbrains.annotations.NotNull;

public class RuntimeValueComponentContext
  extends BaseComponentContext
{
  /**
   * One empty error list shared by every instance and passed to the base class.
   */
  private static final EmptyErrorList EMPTY_ERROR_LIST = new EmptyErrorList();

  /**
   * Attributes live only for this context instance. The HashMap is unsynchronized and accepts null
   * names and values.
   */
  private final Map<String, Object> attributes = new HashMap<String, Object>();

  public RuntimeValueComponentContext( @NotNull final PortalSession portalSession )
  {
    super( portalSession, EMPTY_ERROR_LIST );
  }

  public boolean isReadOnly()
  {
    return false;
  }

  public void setReadOnly( final boolean readOnly )
  {
    // Throws instead of ignoring the call, so isReadOnly stays false for the life of the context.
    throw new IllegalStateException( "setReadOnly() method was invoked unexpectedly" );
  }

  @NotNull
  public String getContextPath()
  {
    throw new IllegalStateException( "getContextPath() method was invoked unexpectedly" );
  }

  @NotNull
  public StringBuilder getURLPrefix()
  {
    throw new IllegalStateException( "getURLPrefix() method was invoked unexpectedly" );
  }

  /**
   * Every name yields null, so parameter lookups see absent values rather than an exception,
   * unlike the other parameter accessors.
   */
  public String getParameter( final String name )
  {
    return null;
  }

  public String[] getParameterValues( final String name )
  {
    throw new IllegalStateException( "getParameterValues() method was invoked unexpectedly" );
  }

  @NotNull
  public Map<String, String[]> getParameterMap()
  {
    throw new IllegalStateException( "getParameterMap() method was invoked unexpectedly" );
  }

  public FileItem getFileItem( final String name )
  {
    throw new IllegalStateException( "getFileItem() method was invoked unexpectedly" );
  }

  @NotNull
  public Session getSession()
  {
    // Returns the session passed to the base constructor.
    return portalSession;
  }

  @NotNull
  public String getSubSessionId()
  {
    throw new IllegalStateException( "getSubSessionId() method was invoked unexpectedly" );
  }

  public Object getAttribute( final String name )
  {
    return attributes.get( name );
  }

  public void setAttribute( final String name, final Object value )
  {
    attributes.put( name, value );
  }

  public void removeAttribute( final String name )
  {
    attributes.remove( name );
  }

  public boolean isSecure()
  {
    return false;
  }

  /**
   * Does nothing, so work running under this context is never interrupted by cancellation.
   */
  public void checkIfCancelled()
  {
  }

  @NotNull
  protected String getThemeName()
  {
    throw new IllegalStateException( "getThemeName() method was invoked unexpectedly" );
  }
}
