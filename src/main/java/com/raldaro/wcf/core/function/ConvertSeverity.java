/*
 * Turns the "severity" function argument into a severity DataObject, falling back to fixed
 * severities when the argument is missing, of the wrong type, or fails to convert.
 */
package com.raldaro.wcf.core.function;

import com.raldaro.wcf.core.component.ContextManager;
import com.raldaro.wcf.core.component.DataException;
import com.raldaro.wcf.core.util.severity.Severity;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.publicapi.code.FunctionHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides a function to convert severity values.
 */
public class ConvertSeverity
{
    private ConvertSeverity()
    {
    }

    /**
     * Converts a severity enum value from a DataObject reference.
     * @param helper function helper
     * @return The severity level.
     */
    public static DataObject convertSeverityFromEnum(FunctionHelper helper)
    {
        Object severityIn = helper.getArguments().get("severity");

        // A missing argument yields the not-available severity rather than an error.
        if (severityIn == null)
            return Severity.notAvailable.getDataObject();

        if (!(severityIn instanceof DataObject))
        {
            // A value that is not a DataObject is logged as an error and then treated like a
            // missing one.
            LOG.error("the value of the severity parameter is not a DataObject");
            return Severity.notAvailable.getDataObject();
        }

        try
        {
            return Severity.stateToDataObjectSeverity((DataObject)severityIn, ContextManager.getContext());
        }
        catch (DataException rve)
        {
            // A failed conversion logs only the exception message, at warn level, and returns the
            // "none" severity, unlike the not-available result of the checks above.
            LOG.warn("Error trying to convert severity from enum data object: " + rve.getMessage());
            return Severity.none.getDataObject();
        }
    }

    /** Log for this class. */
    private static final Log LOG = LogFactory.getLog(ConvertSeverity.class);
}
