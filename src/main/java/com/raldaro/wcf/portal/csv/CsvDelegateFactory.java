/*
 * Chooses the CsvDelegate for a view component through the single private instance and the
 * inherited BaseDelegateFactory.create, with CSV as output type. Class loading looks up the public
 * ViewComponent constructors of ErrorCsvDelegate and UnsupportedCsvDelegate as fallbacks, logging
 * any lookup failure. CONSTRUCTORS is handed to every create call, and nothing in this class adds
 * to it.
 */
package com.raldaro.wcf.portal.csv;

import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.portal.util.BaseDelegateFactory;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class CsvDelegateFactory extends BaseDelegateFactory<CsvDelegate> {

    private static final Log LOG = LogFactory.getLog(CsvDelegateFactory.class);

    private static final CsvDelegateFactory INSTANCE = new CsvDelegateFactory();

    /**
     * The constructor signature looked up: one parameter of type ViewComponent. getConstructor
     * finds only public constructors.
     */
    private static final Class<?>[] PARAM_TYPES = {ViewComponent.class};

    private static final Constructor<? extends CsvDelegate> ERROR_CONSTRUCTOR;
    private static final Constructor<? extends CsvDelegate> UNSUPPORTED_CONSTRUCTOR;

    private static final Map<String, Constructor<? extends CsvDelegate>> CONSTRUCTORS =
        new HashMap<String, Constructor<? extends CsvDelegate>>();

    static {
        Constructor<? extends CsvDelegate> cns = null;
        try {
            cns = ErrorCsvDelegate.class.getConstructor(PARAM_TYPES);
        } catch (NoSuchMethodException e) {
            // The error is only logged; ERROR_CONSTRUCTOR is then null.
            LOG.error("Invalid constructor in class ErrorCsvDelegate", e);
        }
        ERROR_CONSTRUCTOR = cns;
        try {
            cns = UnsupportedCsvDelegate.class.getConstructor(PARAM_TYPES);
        } catch (NoSuchMethodException e) {
            LOG.error("Invalid constructor in class UnsupportedCsvDelegate", e);
        }
        UNSUPPORTED_CONSTRUCTOR = cns;
    }

    /**
     * Private, so INSTANCE is the only factory object.
     */
    private CsvDelegateFactory() {}

    /**
     * Create a CsvDelegate for the component.
     * @param wcfComponent Component to create a delegate for.
     * @return The delegate.
     */
    @NotNull
    public static CsvDelegate create(@NotNull ViewComponent wcfComponent) {
        // Both fallback constructors and the shared map go to the base create along with the
        // component.
        return INSTANCE.create(CsvDelegate.class, OutputType.csv, CONSTRUCTORS,
            UNSUPPORTED_CONSTRUCTOR, ERROR_CONSTRUCTOR, wcfComponent);
    }

}
