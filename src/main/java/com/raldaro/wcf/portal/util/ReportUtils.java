/*
 * Helpers for report views. One registers the standard report context inputs on a view; the other
 * pulls the input context map out of whatever parameter object a report was invoked with.
 */
package com.raldaro.wcf.portal.util;

import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.base.ContextInputImpl;
import com.raldaro.wcf.core.util.ReportParams;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Utility class to help manage report generation.
 */
public class ReportUtils
{
  /**
   * Only static helpers are offered, so instances are not allowed.
   */
  private ReportUtils()
  {
  }

  /**
   * Adds the default time range input first, then page inputs only when forPage is true, then
   * current time, report title and application title. A non-page view therefore gets four inputs
   * and a page view gets six. All hand-built inputs are optional and differ only in name and
   * registry type.
   */
  public static void addDefaultContextInputs( final View view,
                                              final boolean forPage )
  {
    view.addContextInput( ContextInputImpl.createDefaultTimeRangeInput() );
    // Both page inputs share the page number type, so pageNumber and pageCount carry the same kind
    // of value.
    if ( forPage )
    {
      view.addContextInput( new ContextInputImpl( "pageNumber",
                                                  TypeRegistry.WCF_PAGE_NUMBER,
                                                  TriState.FALSE,
                                                  TypedInput.Usage.optional,
                                                  false,
                                                  null ) );
      view.addContextInput( new ContextInputImpl( "pageCount",
                                                  TypeRegistry.WCF_PAGE_NUMBER,
                                                  TriState.FALSE,
                                                  TypedInput.Usage.optional,
                                                  false,
                                                  null ) );
    }

    view.addContextInput( new ContextInputImpl( "currentTime",
                                                TypeRegistry.WCF_DATE,
                                                TriState.FALSE,
                                                TypedInput.Usage.optional,
                                                false,
                                                null ) );

    view.addContextInput( new ContextInputImpl( "reportTitle",
                                                TypeRegistry.WCF_STRING,
                                                TriState.FALSE,
                                                TypedInput.Usage.optional,
                                                false,
                                                null ) );
    view.addContextInput( new ContextInputImpl( "appTitle",
                                                TypeRegistry.WCF_STRING,
                                                TriState.FALSE,
                                                TypedInput.Usage.optional,
                                                false,
                                                null ) );
  }

  /**
   * Parameters of type ReportParams are unwrapped via getContext, and any other object is treated
   * as the context map itself. A non-Map argument throws ClassCastException, while a Map with
   * non-String keys passes unchecked.
   */
  @NotNull
  public static Map<String, Object> getInputContext( @NotNull final Object inputParameters )
  {
    return ( inputParameters instanceof ReportParams ) ?
           ( ( ReportParams ) inputParameters ).getContext() :
           ( Map<String, Object> ) inputParameters;
  }
}
