package com.raldaro.wcf.publicapi.code;

/**
 * An exception that occurs when a code assertion is violated, used by {@link UnitTestHelper} assert methods.
 */
public class AssertionFailedError extends AssertionError
{
    /**
     * Initializes a new instance of <tt>AssertionFailedError</tt>.
     */
    public AssertionFailedError( String message ) {
        // Being an AssertionError, this passes through catch blocks that only handle Exception.
        super(message);
    }
}
