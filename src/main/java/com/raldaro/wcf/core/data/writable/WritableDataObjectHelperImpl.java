/*
 * The helper that ScriptableWritableDataObject hands to scripts and Java methods. It exposes the
 * object, property and time range being evaluated, along with the current context's timestamp, and
 * routes function and query calls through the BaseCodeHelper internals. File and resource-bundle
 * access always throw IllegalStateException.
 */
package com.raldaro.wcf.core.data.writable;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextManager;
import com.raldaro.wcf.core.module.function.BaseCodeHelper;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.WritableDataObject;
import com.raldaro.wcf.publicapi.code.FunctionInvocationException;
import com.raldaro.wcf.publicapi.code.WritableDataObjectHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WritableDataObjectHelperImpl extends BaseCodeHelper<ComponentContext> implements WritableDataObjectHelper {
   private final WritableDataObject dataObject;
   private final Property property;
   private final SpecificTimeRange specificTimeRange;
   private Calendar timestamp;

   protected WritableDataObjectHelperImpl(@NotNull WritableDataObject dataObject, @NotNull Property property, @NotNull SpecificTimeRange specificTimeRange) {
      // The context is taken from ContextManager at construction, so the helper is bound to the
      // context current when it was created.
      super(ContextManager.getContext());
      this.dataObject = dataObject;
      this.property = property;
      this.specificTimeRange = specificTimeRange;
      // The timestamp is read once here; later calls return this same value.
      timestamp = componentContext.getTimestamp();
   }

   @NotNull
   public WritableDataObject getDataObject() {
      return dataObject;
   }

   @NotNull
   public Property getProperty() {
      return property;
   }

   @NotNull
   public SpecificTimeRange getSpecificTimeRange() {
      return specificTimeRange;
   }

   @NotNull
   public Calendar getTimestamp() {
      return timestamp;
   }

   @NotNull
   public InputStream getFile(@NotNull String filePath) throws IOException {
      throw new IllegalStateException("Invocation of getFile() method is not supported in this context");
   }

   public ResourceBundle getResourceBundle() {
      throw new IllegalStateException("Invocation of getResourceBundle() method is not supported in this context");
   }

   @Nullable
   public Object invokeFunction(@NotNull String functionId, Object... arguments) throws FunctionInvocationException {
      // Functions run with the context's time range, while queries use this helper's specific time
      // range.
      return invokeFunctionInternal(functionId, componentContext.getTimeRange(), arguments);
   }

   @Nullable
   public List<?> invokeQuery(@NotNull String queryId, Object... arguments) throws DataSourceException {
      return invokeQueryInternal(queryId, specificTimeRange, arguments);
   }
}
