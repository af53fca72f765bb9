package com.raldaro.wcf.publicapi.code;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A helper class that deals with objects and functionality specifically related to unit tests. This ties into the standard JUnit-like calls so the UI can show success or failure.</p>
 * <pre>
 * cf.assertEquals("message", "ZZZZZZ", value);
 * cf.assertTrue("message", value == 1);
 * cf.fail("message");
 * </pre>
 * For general functionality see the methods in <tt>CodeHelper</tt>.
 */
public interface UnitTestHelper extends CodeHelper
{
    /**
     * Gets the name of the executing test.
     *
     * @return the test name
     */
    public String getTestName();

    /**
     * Asserts that the given condition is true.
     *
     * @param message
     *            message if an exception is thrown
     * @param condition
     *            true=success, false=failure
     * @throws AssertionFailedError if the test fails
     */
    public void assertTrue( String message, boolean condition );

    /**
     * Asserts that the given condition is false.
     *
     * @param message
     *            message if an exception is thrown
     * @param condition
     *            true=failure, false=success
     * @throws AssertionFailedError if the test fails
     */
    public void assertFalse( String message, boolean condition );

    /**
     * Intentionally fails this unit test.
     *
     * @param message
     *            message if an exception is thrown
     * @throws AssertionFailedError if the test fails
     */
    public void fail( String message );

    /**
     * Asserts that two values are the same. (Handles null values).
     *
     * @param message
     *            message if an exception is thrown
     * @param expected
     *            expected object to compare
     * @param actual
     *            actual object to compare
     * @throws AssertionFailedError if the test fails
     */
    public void assertEquals( String message, @Nullable Object expected, @Nullable Object actual );

    /**
     * Asserts that a value is null.
     *
     * @param value
     *            object to test
     * @throws AssertionFailedError if the test fails
     */
    public void assertNull( @Nullable Object value );

    /**
     * Asserts that a value is non-null.
     *
     * @param value
     *            object to test
     * @throws AssertionFailedError if the test fails
     */
    public void assertNotNull( @Nullable Object value );

    /**
     * Asserts that two values are the same instance.
     *
     * @param message
     *            message if an exception is thrown
     * @param expected
     *            expected object to compare
     * @param actual
     *            actual object to compare
     * @throws AssertionFailedError if the test fails
     */
    public void assertSame( String message, Object expected, Object actual );

    /**
     * Asserts that two values are not the same instance.
     *
     * @param message
     *            message if an exception is thrown
     * @param expected
     *            expected data object to compare
     * @param actual
     *            actual data object to compare
     * @throws AssertionFailedError if the test fails
     */
    public void assertNotSame( String message, Object expected, Object actual );

    /**
     * Sets the specific time range for unit tests. This is needed only if a unit test needs the SpecificTimeRange
     * in order to query data that will come back. See getSpecificTimeRange().
     *
     * @param specificTimeRange the specific time range that should be used for unit tests
     */
    public void setSpecificTimeRange( @NotNull SpecificTimeRange specificTimeRange );

    /**
     * Gets a static or dynamic data object from the data source.
     *
     * @param namespace
     *            type namespace of the data object (e.g. MyQuest.Content.View)
     * @param type
     *            type of the data object (e.g. GroupByTime)
     * @return data object instance; null if not found
     * @throws DataSourceException
     *            if there is a problem loading from the data source
     */
    @Nullable
    public DataObject getDataObject( @NotNull String namespace, @NotNull String type ) throws DataSourceException;

    /**
     * Gets a static or dynamic data object from the data source.
     *
     * @param namespace
     *            type namespace of the data object (e.g. MyQuest.Content.View)
     * @param type
     *            type of the data object (e.g. MyQuest.Content.GroupBy)
     * @param key
     *            key used to uniquely identify the instance
     * @return data object instance; null if not found
     * @throws DataSourceException
     *            if there is a problem loading from the data source
     */
    @Nullable
    public DataObject getDataObject( @NotNull String namespace, @NotNull String type, @NotNull String key )
        throws DataSourceException;
}
