package com.raldaro.wcf.publicapi.code;

import org.jetbrains.annotations.NotNull;

/**
 * A helper class that adds functionality for function invocation
 * unit tests.
 */
public interface FunctionUnitTestHelper extends UnitTestHelper
{   
    /**
     * Gets the qualified instance ID associated with this unit test. (e.g. <tt>test.funcName</tt>)
     * @return the qualified instance ID of the (function) under test
     */    
    @NotNull
    public String getFunctionId();
    
    /**
     * Invokes the function under test using the given parameters. Parameters should be cast accordingly (e.g. integer values as value objects for int).
     * @param params parameters to pass
     * @return result for comparison with cf.assertEquals(), etc.
     * @throws FunctionInvocationException if the function has an execution error or due to incorrect arguments
     */
    public Object invoke( Object... params ) throws FunctionInvocationException;
}
