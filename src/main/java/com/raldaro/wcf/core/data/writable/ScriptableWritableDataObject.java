/*
 * A writable data object whose property values and validation can come from code attached to
 * properties as annotations. getValue and validate read the "expression" or "validator" text plus
 * an optional type object whose "value" selects script, java or function, and executeCode
 * dispatches to the matching runner. Lookup and execution failures are not thrown: each runner
 * returns a localized ErrorMessage, so getValue can yield an ErrorMessage as the property value
 * and validate wraps one into a list. Messages use the locale of the current ContextManager
 * context.
 */
package com.raldaro.wcf.core.data.writable;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ContextManager;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Function;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.function.FunctionManager;
import com.raldaro.wcf.data.messages.ErrorMessage;
import com.raldaro.wcf.data.messages.StatusMessage;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.SimpleWritableDataObject;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.publicapi.code.FunctionInvocationException;
import com.raldaro.wcf.publicapi.code.WritableDataObjectHelper;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.ScriptService;
import com.raldaro.wcf.services.script.ScriptInfo;
import com.raldaro.wcf.services.script.ScriptOrigin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.script.Bindings;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScriptableWritableDataObject extends SimpleWritableDataObject {
   private static final Log LOG = LogFactory.getLog(ScriptableWritableDataObject.class);
   /**
    * Resolved once when the class loads and shared by every instance.
    */
   private static final ScriptService SCRIPT_SERVICE = Registry.getInstance(ScriptService.class);
   /**
    * Signature that reflected Java methods must have: exactly one WritableDataObjectHelper
    * parameter.
    */
   private static final Class<?>[] PARAMS = new Class<?>[] { WritableDataObjectHelper.class };

   public ScriptableWritableDataObject(@NotNull Type type, @Nullable String id) {
      super(type, id);
   }

   @Nullable
   @Override
   protected Object getValue(@NotNull Property property, @Nullable SpecificTimeRange timeRange) {
      final String expression = (String)property.getAnnotation("expression");
      // Properties without an expression annotation fall back to the value held by the superclass.
      if (expression != null) {
         final DataObject expressionType = (DataObject)property.getAnnotation("expressionType");
         // A null time range is replaced by SpecificTimeRange.getInstance(), so executed code
         // never receives null.
         return executeCode(property, expression, expressionType, timeRange != null ? timeRange : SpecificTimeRange.getInstance());
      }
      return super.getValue(property, timeRange);
   }

   @Nullable
   public List<StatusMessage> validate(@NotNull String propertyName, @Nullable SpecificTimeRange timeRange) {
      // The property is dereferenced without a check, so propertyName must name a property of this
      // type.
      final Property property = type.getProperty(propertyName);
      final String validator = (String)property.getAnnotation("validator");
      if (validator != null) {
         final DataObject validatorType = (DataObject)property.getAnnotation("validatorType");
         Object result = executeCode(property, validator, validatorType, timeRange != null ? timeRange : SpecificTimeRange.getInstance());
         // A null result means no messages; a single StatusMessage becomes a one-element list and
         // a List is returned under an unchecked cast.
         if (result == null) {
            return null;
         }
         else if (result instanceof StatusMessage) {
            return Collections.singletonList((StatusMessage)result);
         }
         else if (result instanceof List) {
            @SuppressWarnings("unchecked") List<StatusMessage> list = (List<StatusMessage>)result;
            return list;
         }
         else {
            // Any other result type is reported as an error message naming its class.
            return Collections.singletonList(createErrorMessage("illegalValueReturnedByValidationScript", result.getClass().getName()));
         }
      }
      return null;
   }

   private Object executeCode(Property property, String code, DataObject codeType, @NotNull SpecificTimeRange timeRange) {
      // Without a type annotation the code is treated as a script; otherwise the type object's
      // "value" is read for the same time range.
      final String value = codeType == null ? "script" : (String)codeType.get("value", timeRange);

      // Any value other than "script" or "java", null included, is run as a module function.
      return "script".equals(value) ? executeScript(property, timeRange, code) :
             "java".equals(value) ? executeJava(property, timeRange, code) : executeFunction(property, timeRange, code);
   }

   private Object executeScript(Property property, @NotNull SpecificTimeRange timeRange, String code) {
      // The script sees this object, the property, the time range and a helper under these binding
      // names.
      Bindings bindings = new SimpleBindings();
      bindings.put("object", this);
      bindings.put("property", property);
      bindings.put("specificTimeRange", timeRange);
      bindings.put("helper", new WritableDataObjectHelperImpl(this, property, timeRange));

      try {
         // The script is identified to the service by the module id "system:" plus the type's
         // namespace and by the type name as the item id.
         final String moduleId = "system:" + getType().getNamespace();
         final String moduleItemId = getType().getName();
         ScriptInfo info = new ScriptInfo(moduleId, moduleItemId, ScriptOrigin.type, SCRIPT_SERVICE.getDefaultType());
         return SCRIPT_SERVICE.eval(code, info, bindings);
      }
      catch (ScriptException e) {
         LOG.warn("Error executing script", e);
         return createErrorMessage("errorExecutingScript", e.getMessage());
      }
   }

   private Object executeJava(Property property, @NotNull SpecificTimeRange timeRange, String code) {
      // The code must be a class name and a method name joined by a dot, split at the last dot:
      // "com.x.Calc.total" gives class com.x.Calc and method total.
      int lastDot = code.lastIndexOf('.');
      if (lastDot == -1) {
         return createErrorMessage("illegalMethodSpec", code);
      }

      final String namespaceName = getType().getNamespace();
      final Namespace ns = TypeRegistry.getNamespace(namespaceName);
      if (ns == null) {
         return createErrorMessage("namespaceNotFound", namespaceName);
      }

      String className = code.substring(0, lastDot);
      final String methodName = code.substring(lastDot + 1);

      Class<?> clazz;
      try {
         // The class is loaded and initialized through the namespace's own class loader, which is
         // why the namespace must resolve first.
         clazz = Class.forName(className, true, ns.getClassLoader());
      }
      catch (ClassNotFoundException e) {
         return createErrorMessage("classNotFound", className);
      }

      try {
         Method method = clazz.getMethod(methodName, PARAMS);
         WritableDataObjectHelper helper = new WritableDataObjectHelperImpl(this, property, timeRange);
         // The receiver is null, so the method has to be static.
         return method.invoke(null, helper);
      }
      catch (NoSuchMethodException e) {
         return createErrorMessage("dataObjectMethodNotFound", className, methodName);
      }
      catch (InvocationTargetException e) {
         // The reflective wrapper is unwrapped so that the log and the message show the method's
         // own exception.
         Throwable cause = e.getCause();
         LOG.warn("Error executing Java method", cause);
         return createErrorMessage("errorExecutingJavaCode", className, methodName, cause.getMessage());
      }
      catch (IllegalAccessException e) {
         return createErrorMessage("methodNotAccessible", className, methodName);
      }
   }

   private Object executeFunction(Property property, SpecificTimeRange timeRange, String code) {
      // The text is split at the last dot into module and function ids, so "a.b.f" means module
      // "a.b" and function "f".
      int lastDot = code.lastIndexOf('.');
      if (lastDot == -1) {
         return createErrorMessage("illegalFunctionId", code);
      }

      String moduleId = code.substring(0, lastDot);
      String functionId = code.substring(lastDot + 1);

      try {
         Module module = ModuleManager.getModule(moduleId);
         Function function = module.getFunction(functionId);
         // The function receives positional arguments in this order: the object, the property and
         // the time range.
         List<?> args = Arrays.asList(this, property, timeRange);
         return FunctionManager.getResult(function, args, ContextManager.getContext(), null);
      }
      catch (DefinitionNotFoundException e) {
         LOG.warn("Error loading function " + code, e);
         return createErrorMessage("functionNotFound", code);
      }
      catch (ModuleOperationException e) {
         LOG.warn("Error loading module " + moduleId, e);
         return createErrorMessage("moduleNotFound", moduleId);
      }
      catch (FunctionInvocationException e) {
         LOG.warn("Error executing function " + code, e);
         return createErrorMessage("errorExecutingFunction", code, e.getMessage());
      }
   }

   /**
    * The message text is looked up in Constants.I18N for the current context's locale, with args
    * filling its placeholders.
    */
   private static ErrorMessage createErrorMessage(String key, Object... args) {
      Locale locale = ContextManager.getContext().getLocale();
      return new ErrorMessage(Constants.I18N.getString(locale, key, args));
   }
}
