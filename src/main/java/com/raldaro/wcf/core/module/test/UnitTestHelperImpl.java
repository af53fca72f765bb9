/*
 * Gives test code assertion helpers plus module services (function calls, queries, data-object
 * lookups, settings), and runs a cancellation and timeout check at the start of nearly every
 * public call. The wrapped TimeVariableComponentContext and the specificTimeRange field carry the
 * time window that queries and lookups use. setTestStart must be called before any checked method,
 * because the timeout check compares the current time against the recorded start. Assertion
 * failures go through fail, which throws AssertionFailedError.
 */
package com.raldaro.wcf.core.module.test;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.TestCase;
import com.raldaro.wcf.core.module.function.ModuleCodeHelper;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.DataSource;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.data.wcfdo.WritableDataObject;
import com.raldaro.wcf.datasupport.datasource.DataSourceManager;
import com.raldaro.wcf.datasupport.datasource.InstanceHandler;
import com.raldaro.wcf.publicapi.code.AssertionFailedError;
import com.raldaro.wcf.publicapi.code.FunctionInvocationException;
import com.raldaro.wcf.publicapi.code.UnitTestHelper;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class UnitTestHelperImpl extends ModuleCodeHelper<TimeVariableComponentContext> implements UnitTestHelper {

  private final TestCase testCase;
  @NotNull private SpecificTimeRange specificTimeRange;
  private long startTime;
  private int timeout;

  protected UnitTestHelperImpl(@NotNull TestCase testCase, @NotNull Module module, @NotNull ComponentContext componentContext) {
    // The incoming context is wrapped so that the time range can be replaced later through
    // setSpecificTimeRange.
    super(module, new TimeVariableComponentContext(componentContext));
    this. testCase = testCase;
    TimeRange timeRange = componentContext.getTimeRange();
    // The initial window comes from the context's own time range, anchored at the context's
    // timestamp.
    specificTimeRange = timeRange.createTimeRange(componentContext.getTimestamp());
  }

  public String getTestName() {
    return testCase.getName();
  }

  public void assertTrue(String message, boolean condition) {
    checkIfCancelled();
    if (!condition) {
      fail(message);
    }
  }

  public void assertFalse(String message, boolean condition) {
    checkIfCancelled();
    // Delegates with the condition negated, so the message is reported when the condition is true.
    assertTrue(message, !condition);
  }

  public void fail(String message) {
    checkIfCancelled();
    throw new AssertionFailedError(message);
  }

  public void assertEquals(String message, @Nullable Object expected, @Nullable Object actual) {
    checkIfCancelled();
    // Two nulls count as equal; a null expected with a non-null actual falls through to fail.
    if (expected == null && actual == null) {
      return;
    }
    // Equality is decided by expected.equals, so the expected object's equals method governs the
    // result.
    if (expected != null && expected.equals(actual)) {
      return;
    }
    fail(format(message, expected, actual));
  }

  public void assertNull(@Nullable Object object) {
    checkIfCancelled();
    final String message = "Expected: <null> but was: " + object;
    assertTrue(message, object == null);
  }

  public void assertNotNull(@Nullable Object object) {
    checkIfCancelled();
    final String message = "Expected: " + object + " but was: <null>";
    assertTrue(message, object != null);
  }

  public void assertSame(String message, Object expected, Object actual) {
    checkIfCancelled();
    if (expected == actual) {
      return;
    }
    // Identity comparison only: two equal but distinct objects still fail here.
    failNotSame(message, expected, actual);
  }

  public void assertNotSame(String message, Object expected, Object actual) {
    checkIfCancelled();
    // Fails only when both references point to the same object, including when both are null.
    if (expected == actual) {
      failSame(message, expected, actual);
    }
  }

  private void failNotSame(String message, Object expected, Object actual) {
    // A null message gives no prefix, so the text starts directly with "expected same".
    String formatted = "";
    if (message != null) {
      formatted = message + " ";
    }
    fail(formatted + "expected same:<" + expected + "> was not:<" + actual + '>');
  }

  private void failSame(String message, Object expected, Object actual) {
    String formatted = "";
    if (message != null) {
      formatted = message + " ";
    }
    fail(formatted + "expected not same:<" + expected + "> but was:<" + actual + '>');
  }

  /**
   * For example format("x", 1, 2) gives "x expected:<1> but was:<2>", and a null message drops the
   * "x " prefix.
   */
  private static String format(String message, Object expected, Object actual) {
    String formatted = "";
    if (message != null) {
      formatted = message + " ";
    }
    return formatted + "expected:<" + expected + "> but was:<" + actual + '>';
  }

  public void setSpecificTimeRange(@NotNull SpecificTimeRange specificTimeRange) {
    checkIfCancelled();
    // Checked at runtime even though the parameter is annotated NotNull, because callers are not
    // forced to honour the annotation.
    if (specificTimeRange == null) {
      throw new IllegalArgumentException("specificTimeRange may not be null");
    }
    this.specificTimeRange = specificTimeRange;
    // Updates both the field, which queries and data-object lookups read, and the wrapped context,
    // so the two stay in step.
    componentContext.setSpecificTimeRange(specificTimeRange);
  }

  @NotNull
  public SpecificTimeRange getSpecificTimeRange() {
    checkIfCancelled();
    return specificTimeRange;
  }

  @Nullable
  public Object invokeFunction(@NotNull String fqId, Object... arguments) throws FunctionInvocationException {
    checkIfCancelled();
    return invokeFunctionInternal(fqId, componentContext.getTimeRange(), arguments);
  }

  @Nullable
  public List<?> invokeQuery(@NotNull String fqId, Object... arguments) throws DataSourceException {
    checkIfCancelled();
    return invokeQueryInternal(fqId, specificTimeRange, arguments);
  }

  @NotNull
  public Calendar getTimestamp() {
    checkIfCancelled();
    return componentContext.getTimestamp();
  }

  @Nullable
  public DataObject getDataObject(@NotNull String dataSourceTypeName, @NotNull String objectId) throws DataSourceException {
    checkIfCancelled();
    // The default instance id for the type comes from the current user module's custom settings,
    // and the lookup then continues in the three-argument overload.
    String dataSourceId = CustomSettings.getUserSettings(componentContext.getUserModuleName()).getDefaultDataSourceId(dataSourceTypeName);
    if (dataSourceId == null) {
      throw new DataSourceException("unknown default instance of data source type: " + dataSourceTypeName);
    }
    return getDataObject(dataSourceTypeName, dataSourceId, objectId);
  }

  @Nullable
  public DataObject getDataObject(@NotNull String dataSourceTypeName, @NotNull String dataSourceId, @NotNull String objectId) throws DataSourceException {
    checkIfCancelled();
    // Resolution goes from type name to instance handler, then from instance id to data source,
    // and each missing step becomes a DataSourceException.
    InstanceHandler instanceHandler = DataSourceManager.getInstanceHandler(dataSourceTypeName);
    if (instanceHandler == null) {
      throw new DataSourceException("unknown data source type: " + dataSourceTypeName);
    }
    DataSource dataSource = instanceHandler.getInstance(dataSourceId);
    if (dataSource == null) {
      throw new DataSourceException("unknown data source instance. type=" + dataSourceTypeName + " id=" + dataSourceId);
    }
    // Objects are resolved within the current specific time range, so results follow any earlier
    // setSpecificTimeRange call.
    return dataSource.resolveUniqueId(objectId, specificTimeRange);
  }

  @Override
  public void checkIfCancelled() {
    componentContext.checkIfCancelled();
    // Check the timeout (basic)
    Calendar calendar = Calendar.getInstance(componentContext.getTimeZone(), componentContext.getLocale());
    long currentTime = calendar.getTimeInMillis();
    // With startTime 1000 and timeout 500, a check at 1600 gives 600 > 500 and throws, while a
    // check at exactly 1500 passes. Before setTestStart both fields are zero, so a check at any
    // positive current time throws.
    if (currentTime - startTime > timeout) {
      throw new TestTimedOut();
    }
  }

  TimeVariableComponentContext getComponentContext() {
    return componentContext;
  }

  /**
   * Must be called before any checked method; the timeout is in milliseconds, measured against
   * millis.
   */
  void setTestStart(long millis, int timeout) {
    this.startTime = millis;
    this.timeout = timeout;
  }

  @Override
  @NotNull
  public Locale getLocale() {
    // Each override below runs the cancellation and timeout check and then delegates unchanged.
    checkIfCancelled();
    return super.getLocale();
  }

  @Override
  @NotNull
  public String getUserModuleName() {
    checkIfCancelled();
    return super.getUserModuleName();
  }

  @Override
  @NotNull
  public String getUser() {
    checkIfCancelled();
    return super.getUser();
  }

  @Override
  public ResourceBundle getResourceBundle() {
    checkIfCancelled();
    return super.getResourceBundle();
  }

  @Override
  public Type getType(@NotNull String typeName) {
    checkIfCancelled();
    return super.getType(typeName);
  }

  @Override
  public DataObject getStaticInstance(@NotNull String typeName, @NotNull String key) {
    checkIfCancelled();
    return super.getStaticInstance(typeName, key);
  }

  @Override
  public WritableDataObject createDataObject(String typeName, String storage, @Nullable String objectId) {
    checkIfCancelled();
    return super.createDataObject(typeName, storage, objectId);
  }
}
