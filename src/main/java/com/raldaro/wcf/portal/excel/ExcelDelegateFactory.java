/*
 * Builds the Excel delegate of a view component through the shared BaseDelegateFactory. It hands
 * over the excel output type, a constructor table, and the constructors of the unsupported and
 * error delegates. Those constructors are looked up by reflection once, when the class is
 * initialized, so create only passes the stored values along.
 */
package com.raldaro.wcf.portal.excel;

import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.portal.util.BaseDelegateFactory;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class ExcelDelegateFactory extends BaseDelegateFactory<ExcelDelegate> {

    private static final Log LOG = LogFactory.getLog(ExcelDelegateFactory.class);

    private static final ExcelDelegateFactory INSTANCE = new ExcelDelegateFactory();

    /**
     * Declared above the static block because static initializers run in textual order; a later
     * declaration would still be null when the constructors are looked up.
     */
    private static final Class<?>[] PARAM_TYPES = {ViewComponent.class};

    private static final Constructor<? extends ExcelDelegate> ERROR_CONSTRUCTOR;
    private static final Constructor<? extends ExcelDelegate> UNSUPPORTED_CONSTRUCTOR;

    /**
     * Starts empty, and nothing in this class adds entries.
     */
    private static final Map<String, Constructor<? extends ExcelDelegate>> CONSTRUCTORS =
        new HashMap<String, Constructor<? extends ExcelDelegate>>();

    static {
        Constructor<? extends ExcelDelegate> cns = null;
        try {
            cns = ErrorExcelDelegate.class.getConstructor(PARAM_TYPES);
        } catch (NoSuchMethodException e) {
            LOG.error("Invalid constructor in class ErrorExcelDelegate", e);
        }
        // Stays null when the lookup failed. The failure is only logged, so class initialization
        // still completes.
        ERROR_CONSTRUCTOR = cns;
        try {
            cns = UnsupportedExcelDelegate.class.getConstructor(PARAM_TYPES);
        } catch (NoSuchMethodException e) {
            LOG.error("Invalid constructor in class UnsupportedExcelDelegate", e);
        }
        UNSUPPORTED_CONSTRUCTOR = cns;
    }

    private ExcelDelegateFactory() {}

    /**
     * Create a ExcelDelegate for the component.
     * @param wcfComponent Component to create a delegate for.
     * @return The delegate.
     */
    @NotNull
    public static ExcelDelegate create(@NotNull ViewComponent wcfComponent) {
        return INSTANCE.create(ExcelDelegate.class, OutputType.excel, CONSTRUCTORS,
            UNSUPPORTED_CONSTRUCTOR, ERROR_CONSTRUCTOR, wcfComponent);
    }

}
