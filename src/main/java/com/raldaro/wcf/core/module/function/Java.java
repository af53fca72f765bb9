package com.raldaro.wcf.core.module.function;

import com.raldaro.wcf.core.module.FunctionWithInputs;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.publicapi.code.FunctionInvocationException;

import java.lang.reflect.Method;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Java-based function, implemented by a method of a Java class, identified by
 * class name and method name.
 */
public interface Java extends FunctionWithInputs {

    /**
     * Fully qualified package name of Java class providing the function
     * implementation.
     * 
     * @return Java class name
     */
    String getClassName();

    /**
     * Set the fully qualified package name of Java class providing the function
     * implementation
     * 
     * @param name
     *            fully qualified Java class name
     */
    void setClassName(final String name);

    /**
     * Simple name of method of Java class for this function's implementation.
     * 
     * @return Java method name
     */
    String getMethodName();

    /**
     * Sets the simple name of method implementing the function
     * 
     * @param name
     *            Java method name
     */
    void setMethodName(final String name);

    /**
     * Returns the method of the Java class for this function
     * 
     * Prior to returning the method, implementations of this interface may
     * perform a variety of checks, such as verifying the signature of the method
     * matches what is required by the call-back. Therefore, this method may
     * throw a FunctionInvocationException if these checks fail.
     * 
     * @param logBuffer
     *            log buffer into which error messages can be posted
     * @param locale
     *            locale of the context from which we request a call-back
     * @return instance of the method, or null if the component does not have a method
     * @throws FunctionInvocationException if the method cannot be loaded or checked
     */
    @Nullable
    Method getFunctionMethod(@Nullable LogBuffer logBuffer, Locale locale) throws FunctionInvocationException;

}
