/*
 * Creates the XML delegate of a view component through one shared factory instance. The static
 * create passes the base factory the delegate interface, the xml output type, a map of
 * constructors by key, and the constructors of the unsupported and error delegates, which are
 * looked up once by reflection when the class loads.
 */
package com.raldaro.wcf.portal.xml;

import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.portal.util.BaseDelegateFactory;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class XmlDelegateFactory extends BaseDelegateFactory<XmlDelegate> {

    private static final Log LOG = LogFactory.getLog(XmlDelegateFactory.class);

    private static final XmlDelegateFactory INSTANCE = new XmlDelegateFactory();

    /**
     * Every constructor lookup asks for this single component parameter, which both delegate
     * classes declare on a public constructor.
     */
    private static final Class<?>[] PARAM_TYPES = {ViewComponent.class};

    private static final Constructor<? extends XmlDelegate> ERROR_CONSTRUCTOR;
    private static final Constructor<? extends XmlDelegate> UNSUPPORTED_CONSTRUCTOR;

    private static final Map<String, Constructor<? extends XmlDelegate>> CONSTRUCTORS =
        new HashMap<String, Constructor<? extends XmlDelegate>>();

    static {
        // A failed lookup is logged and leaves cns unchanged, so ERROR_CONSTRUCTOR would be null,
        // and UNSUPPORTED_CONSTRUCTOR would receive the error delegate's constructor.
        Constructor<? extends XmlDelegate> cns = null;
        try {
            cns = ErrorXmlDelegate.class.getConstructor(PARAM_TYPES);
        } catch (NoSuchMethodException e) {
            LOG.error("Invalid constructor in class ErrorXmlDelegate", e);
        }
        ERROR_CONSTRUCTOR = cns;
        try {
            cns = UnsupportedXmlDelegate.class.getConstructor(PARAM_TYPES);
        } catch (NoSuchMethodException e) {
            LOG.error("Invalid constructor in class UnsupportedXmlDelegate", e);
        }
        UNSUPPORTED_CONSTRUCTOR = cns;
    }

    /**
     * Private, so INSTANCE stays the only factory.
     */
    private XmlDelegateFactory() {}

    /**
     * Create a XmlDelegate for the component.
     * @param wcfComponent Component to create a delegate for.
     * @return The delegate.
     */
    @NotNull
    public static XmlDelegate create(@NotNull ViewComponent wcfComponent) {
        return INSTANCE.create(XmlDelegate.class, OutputType.xml, CONSTRUCTORS,
            UNSUPPORTED_CONSTRUCTOR, ERROR_CONSTRUCTOR, wcfComponent);
    }

}
