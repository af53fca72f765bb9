package com.raldaro.wcf.components.xmlgenerator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no state, so one shared instance can be put into every template context.
 */
public class VelocityUtils {
    private static final Log LOG = LogFactory.getLog(VelocityUtils.class);

    /**
     * Checks if object is an instance of the named class.
     * This is a convenience method as methods in Velocity tend
     * to be better at dealing with className rather than class references.
     *
     * @param object    Object to be tested
     * @param className Name of class to be checked
     * @return true if they are an instance, false otherwise
     */
    public boolean instanceOf(Object object, String className) {
        if (object == null) {
            return false;
        }
        // A null object is never an instance of anything.
        return instanceOf(object.getClass(), className);
    }

    /**
     * Tests for nullness.
     *
     * @param object object to test
     * @return true if it's null, false otherwise
     */
    public boolean isNull(Object object) {
        return object == null;
    }

    /**
     * Tests for not nullness.
     *
     * @param object object to test
     * @return true if it's not null, false otherwise
     */
    public boolean isNotNull(Object object) {
        return !isNull(object);
    }

    /**
     * Explicit method to check if a class is assignable to another.
     * Serves as the main worker for instanceOf and logs a class lookup failure.
     *
     * @param testClass       class to test
     * @param superClassName superclass (interface as well) name to test against
     * @return true if instance is superClass, false otherwise or if the class was not found
     */
    public boolean instanceOf(Class<?> testClass, String superClassName) {
        try {
            // Looks the name up through the thread's context class loader rather than this class's
            // loader.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // The true flag runs the named class's static initialisers if it is not yet
            // initialised.
            Class<?> instanceClass = Class.forName(superClassName, true, loader);
            return instanceClass.isAssignableFrom(testClass);
        }
        catch (ClassNotFoundException e) {
            // An unknown name is logged on every call and answered with false. A misspelt class
            // name in a template therefore reads as "not an instance".
            LOG.error(e.toString());
            return false;
        }
    }
}
