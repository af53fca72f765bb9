package com.raldaro.wcf.core.module.function;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.DataException;
import com.raldaro.wcf.core.component.LogUtils;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.providers.DefaultMetaDataProvider;
import com.raldaro.wcf.core.data.support.DataConversionException;
import com.raldaro.wcf.core.data.support.DataSupport;
import com.raldaro.wcf.core.datasource.TypeUtils;
import com.raldaro.wcf.core.datasource.query.BaseDataManager;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.Function;
import com.raldaro.wcf.core.module.FunctionWithMap;
import com.raldaro.wcf.core.module.MapEntry;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.ScriptFunction;
import com.raldaro.wcf.core.module.ScriptHelperType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.core.util.HasLocalizedSummary;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.NumberUtils;
import com.raldaro.wcf.data.Parameter;
import com.raldaro.wcf.data.RequestCancelled;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.publicapi.code.FunctionInvocationException;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.ScriptService;
import com.raldaro.wcf.services.script.ScriptInfo;
import com.raldaro.wcf.services.script.ScriptOrigin;

import java.awt.Color;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.script.Bindings;
import javax.script.ScriptException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Central location for determining the function result for a given definition
 * and set of inputs. This encapsulates the procedure of searching for cached
 * values.
 */
public class FunctionManager extends BaseDataManager<com.raldaro.wcf.core.module.Function>
{

	private static final Log LOG = LogFactory.getLog(FunctionManager.class);
    private static final String CC_KEY = "FunctionManager";
    private static final ScriptService SCRIPT_SERVICE =
            Registry.getInstance(ScriptService.class);


    /**
     * Instances are created only by getInstance, one per context.
     */
    private FunctionManager() {
        super();
    }

    /**
     * One FunctionManager, and so one results map, is kept per ComponentContext under CC_KEY. An
     * attribute of any other type under that key is logged and then overwritten with a new
     * manager.
     */
    @NotNull
    private static FunctionManager getInstance(@NotNull final ComponentContext
            theComponentContext) {

        FunctionManager manager = null;
        Object obj = theComponentContext.getAttribute(CC_KEY);
        if (obj instanceof FunctionManager) {
            manager = (FunctionManager) obj;
        } else if (obj != null) {
            LOG.warn("componentContext.getAttribute(" + CC_KEY
                    + ") is of unexpected type " + obj.getClass().getName()
                    + " rather than " + CC_KEY);
        }

        if (manager == null) {
            manager = new FunctionManager();
            theComponentContext.setAttribute(CC_KEY, manager);
        }
        return manager;
    }

    /**
     * Get the result of a function against a set of inputed values.
     * The position should match the same input name position in the function .
     * @param functionDefinition function definition.
     * @param inputs List; input to the function in the same order as
     * {@link com.raldaro.wcf.core.module.Function#getInputs()}. May be null or reference DataObjects, DataObject lists,
     * {@link com.raldaro.wcf.core.module.runtimevalue.RuntimeValue}s or Objects.
     * @param cc context
     * @param timeRange time range.
     * @return the function result or null if there was a problem running the function.
     * @throws com.raldaro.wcf.publicapi.code.FunctionInvocationException if
     * the function invocation fails.
     */
    @Nullable
    public static Object getResult(@NotNull final com.raldaro.wcf.core.module.Function functionDefinition,
            @NotNull final List<?> inputs,
            @NotNull final ComponentContext cc,
            @Nullable final TimeRange timeRange)
            throws FunctionInvocationException
    {
    	// Passing null selects the standard helper factory.
    	return getResult(functionDefinition, inputs, cc, timeRange, null);
    }
    
    
    /**
     * Get the result of a function against a set of inputed values.
     * The position should match the same input name position in the function .
     * @param functionDefinition function definition.
     * @param inputs List; input to the function in the same order as
     * {@link com.raldaro.wcf.core.module.Function#getInputs()}. May be null or reference DataObjects, DataObject lists,
     * {@link com.raldaro.wcf.core.module.runtimevalue.RuntimeValue}s or Objects.
     * @param cc context
     * @param timeRange time range.
     * @param factory supplier for the helper objects passed to the function to enable
     * specific implementations for helper functions.
     * @return the function result or null if there was a problem running the function.
     * @throws com.raldaro.wcf.publicapi.code.FunctionInvocationException if
     * the function invocation fails.
     */
    @Nullable
    public static Object getResult(@NotNull final com.raldaro.wcf.core.module.Function functionDefinition,
                @NotNull final List<?> inputs,
                @NotNull final ComponentContext cc,
                @Nullable final TimeRange timeRange,
                @Nullable FunctionHelperFactory factory) throws FunctionInvocationException {


        // A null range falls back to the context's range, so everything below works with a
        // non-null range.
        TimeRange tempTimeRange = timeRange;
        if (tempTimeRange == null) {
            tempTimeRange = cc.getTimeRange();
        }

        final List<Object> evaluatedInputs;
        try {
            // A failure while resolving inputs is wrapped, so callers only need to handle
            // FunctionInvocationException.
            evaluatedInputs = evaluateInputs(inputs, cc, tempTimeRange);
        } catch (RuntimeValueException e) {
            throw new FunctionInvocationException(
                    "error evaluating function inputs", e);
        }

        /*
         * Keep track of whether or not a CacheKey was used to store values
         * in the map. If the key is not null, then the calculated result will
         * be cached in the map.
         */
        final FunctionManager fm = getInstance(cc);
        final Map<CacheKey, Object> resultsMap = fm.resultsMap;

        /*
         * Don't calculate the time range whenever there's no reason to. Doesn't
         * take into account whether or not the inputs can be cached since the
         * user must know whether a RuntimeValue with changing values is requested
         */
        CacheKey cacheKey = null;
        if (functionDefinition.cacheResults()) {
            // The relative range is fixed at the context's timestamp and becomes part of the key,
            // together with the fully qualified id and the evaluated inputs. The key is built from
            // the values the RuntimeValues resolved to, not from the RuntimeValues themselves.
            final SpecificTimeRange stRange = tempTimeRange
                    .createTimeRange(cc.getTimestamp());
            cacheKey = new CacheKey(functionDefinition.getFullyQualifiedId(),
                    evaluatedInputs, stRange);
            // containsKey is used rather than a null test on get, so a cached null result is
            // returned as is instead of running the function again.
            if (resultsMap.containsKey(cacheKey)) {
                return resultsMap.get(cacheKey);
            }
        }

        fm.logArguments(cc.getLocale(), functionDefinition, evaluatedInputs, cacheKey);

        // Callers that pass no factory get the standard helpers.
        if (factory == null) {
        	factory = StandardFunctionHelperFactory.INSTANCE;
        	assert (factory != null);
        }
        
        /*
         * If no cached value is found, calculate the function output, create
         * a cached version if desired and return the result
         */
        final Object results = evaluate(functionDefinition, evaluatedInputs, null, cc,
                tempTimeRange, factory);
        // Null results are stored too. A call that throws leaves no entry, so the next call with
        // the same key runs the function again.
        if (cacheKey != null) {
            resultsMap.put(cacheKey, results);
        }
        return results;
    }

    @Override
    protected String getObjectTypeName() {
        return "function";
    }

    @Override
    protected String getFullyQualifiedName(
    		final @NotNull com.raldaro.wcf.core.module.Function object, Locale locale) {
        return object.getFullyQualifiedName(locale);
    }

    @Override
    protected Collection<? extends Parameter> getParameters(
    		final @NotNull com.raldaro.wcf.core.module.Function object) {
        // The function's inputs serve as its parameters, in the same order in which getResult
        // expects the inputs.
        return object.getInputs();
    }

    /**
     * Evaluates the RuntimeValue inputs of the function.
     * @param theObjects objects representing the inputs to be used by evaluate;
     * Cannot be null and may contain no values.
     * @param cc  environmental context for the calculation(s). Cannot be
     * null.
     * @param timeRange time range for the calculation(s). Cannot be null.
     * @return the converted inputs or an empty list if the original list is
     * empty; never null.
     * @throws com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException normally; the
     * runtimeValue was unable to be evaluated to a value.
     */
    @NotNull
    public static List<Object> evaluateInputs(@NotNull final List<?> theObjects,
            @NotNull final ComponentContext cc,
            @NotNull final TimeRange timeRange)
            throws RuntimeValueException {

        // The empty list returned here cannot be modified, so callers must not add to it.
        if (theObjects.isEmpty()) {
            return Collections.emptyList();
        }
        final List<Object> rValue =
                new ArrayList<Object>(theObjects.size());

        // Only elements that are themselves RuntimeValues are resolved. Null elements and other
        // objects, lists included, are copied unchanged, so positions keep matching the function's
        // inputs. One failing RuntimeValue aborts the whole evaluation.
        for (Object r : theObjects) {
            Object o = r;
            if (r instanceof RuntimeValue) {
                o = ((RuntimeValue)r).getValue(cc, timeRange);
            }
            rValue.add(o);
        }

        return rValue;
    }

    /**
     * Evaluates the specified Function based on the specified inputs.
     * @param function definition to evaluate.
     * @param toLog for logging errors and/or warnings. May be null.
     * @param evaluatedInputs Inputs used to calculate the value. Must not be null
     * but may contain no entries.
     * @param cc for obtaining options necessary for calculation. Must not be
     * null.
     * @return the result of the evaluation or null if the evaluation fails.
     * @throws com.raldaro.wcf.publicapi.code.FunctionInvocationException if
     * the function invocation fails.
     */
    @Nullable
    public static Object evaluate(@NotNull final com.raldaro.wcf.core.module.Function function,
            @NotNull final List<?> evaluatedInputs,
            @Nullable final LogBuffer toLog,
            @NotNull final ComponentContext cc,
            @NotNull final TimeRange timeRange,
            @NotNull final FunctionHelperFactory factory
            )
            throws FunctionInvocationException {

        // Dispatch is on the concrete class. Any other Function subclass throws
        // IllegalStateException.
        if (function instanceof Java) {
            return evaluateJavaFunction((Java)function, evaluatedInputs, toLog, cc, timeRange, factory);
        } else if (function instanceof MapFunction) {
            return evaluateMapFunction((MapFunction)function, evaluatedInputs, toLog, cc, timeRange);
        } else if (function instanceof Script) {
            return evaluateScriptFunction((Script)function, evaluatedInputs, toLog, cc, timeRange, factory);
        } else if (function instanceof ScriptMap) {
            return evaluateScriptMapFunction((ScriptMap)function, evaluatedInputs, toLog, cc, timeRange, factory);
        }

        throw new IllegalStateException("Unknown function type: "
                                        + function.getClass().getName());
    }

    @Nullable
    private static Object evaluateJavaFunction(@NotNull final Java function,
            @NotNull final List<?> evaluatedInputs,
            @Nullable final LogBuffer toLog,
            @NotNull final ComponentContext cc,
            @NotNull final TimeRange timeRange,
            @NotNull final FunctionHelperFactory factory) throws FunctionInvocationException {

        final Locale locale = cc.getLocale();
        // A missing method gives null without invoking anything.
        final Method method = function.getFunctionMethod(toLog,  locale);
        if (method == null) {
            return null;
        }
        final Bindings b = function.getBindings(function.getInputNames(),
                evaluatedInputs, locale);

        final String className = function.getClassName();
        final String methodName = function.getMethodName();
        try {
        	// The method is invoked statically with a single argument, the helper built from the
        	// bindings. The function inputs reach it only through those bindings.
        	Object results = method.invoke(null,
        			factory.createFunctionHelper(function, b, timeRange,
        					null, cc));
        	
            if (results == null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("For function id=" + function.getFullyQualifiedId()
                            + " name=\"" + function.getFullyQualifiedName(locale)
                            + "\", function result is null");
                }
                return null;
            }
            return checkOutputType(function, results, function.getOutputTypeId(),
            		function.isOutputList(), TriState.INDETERMINATE,
                    toLog, cc);
        } catch (ExceptionInInitializerError e) {
        	if (toLog == null) {
        		 String msgToLog = "Failed to invoke method \"" + methodName
                         + "\" for Java Function definition id="
                         + function.getFullyQualifiedId()
                         + " using class=" + className;
                 LOG.debug(msgToLog, e);
                 throw new FunctionInvocationException(msgToLog, e);
        	}
        	toLog.error(Constants.I18N.getString(locale,
        			"javaFunctionMethodInvocationFailed", methodName, e.getMessage()));
        } catch (IllegalAccessException e) {
        	if (toLog == null) {
       		 String msgToLog = "Failed to invoke method \"" + methodName
                        + "\" for Java Function definition id="
                        + function.getFullyQualifiedId()
                        + " using class=" + className;
                LOG.debug(msgToLog, e);
                throw new FunctionInvocationException(msgToLog, e);
       	     }
       	     toLog.error(Constants.I18N.getString(locale,
       			"javaFunctionMethodInvocationFailed", methodName, e.getMessage()));            
        } catch (InvocationTargetException e) {
            /*
             * If failure is the result of a cancelled request, then rethrow
             * the cancellation.
             */
            final Throwable cause = e.getCause();
            // A cancellation is rethrown unchanged in both modes, so it never becomes a logged
            // error or a null result.
            if (cause instanceof RequestCancelled) {
                throw (RequestCancelled)cause;
            }
            // The target's cause can be null; the wrapper is used then so the message and stack
            // trace still have a source.
            Throwable eToUse = cause;
            if (eToUse == null) {
                eToUse = e;
            }

            if (toLog == null) {
                /*
                 * No LogBuffer for user - This log is necessary
                 */
                final String msgToLog = "Failed to invoke method \"" + methodName
                    + "\" for Java Function definition id="
                    + function.getFullyQualifiedId()
                    + " using class=" + className;
                LOG.debug(msgToLog, eToUse);
                throw new FunctionInvocationException(msgToLog, eToUse);
            }
            /*
             * Log to LogBuffer for user
             */
            String errMsg = eToUse.getMessage();
            // An exception without a message falls back to toString, so the user's entry still
            // says what was thrown.
            if (errMsg == null) {
                errMsg = eToUse.toString();
            }
            toLog.error(Constants.I18N.getString(locale,
                     "javaFunctionMethodInvocationFailed", methodName, errMsg));
        }
        return null;
    }

    @Nullable
    private static Object evaluateMapFunction(@NotNull final MapFunction function,
            @NotNull final List<?> evaluatedInputs,
            @Nullable final LogBuffer toLog,
            @NotNull final ComponentContext cc,
            @NotNull final TimeRange timeRange)
            throws FunctionInvocationException {

        // Only the first input is the map key, and any further inputs are ignored. With no inputs
        // at all the error is reported and null is returned without throwing.
        if (evaluatedInputs.size() < 1) {
            final Locale locale = cc.getLocale();
            if (toLog == null) {
                LOG.error(Constants.I18N.getString(locale,
                        "mapInputMissingFor",
                        function.getFullyQualifiedId(),
                        function.getFullyQualifiedName(locale)));
            } else {
                toLog.error(Constants.I18N.getString(locale,
                        "mapInputMissing"));
            }
            return null;
        }

        return getEvaluatedMapValue(function,
                evaluatedInputs.get(0), function.getMapEntries(),
                toLog, cc, timeRange);
    }

    @Nullable
    private static Object evaluateScriptFunction(@NotNull final Script function,
            @NotNull final List<?> evaluatedInputs,
            @Nullable final LogBuffer toLog,
            @NotNull final ComponentContext cc,
            @NotNull final TimeRange timeRange,
            @NotNull final FunctionHelperFactory factory)
            throws FunctionInvocationException {
                final Set<String> inputNames = function.getInputNames();

        return evaluateScript(function, cc,
                inputNames, evaluatedInputs,
                function.getOutputTypeId(), function.isOutputList(),
                toLog, timeRange, factory);
    }


    @Nullable
    private static Object evaluateScriptMapFunction(@NotNull final ScriptMap function,
            @NotNull final List<?> evaluatedInputs,
            @Nullable final LogBuffer toLog,
            @NotNull final ComponentContext cc,
            @NotNull final TimeRange timeRange,
            @NotNull final FunctionHelperFactory factory)
            throws FunctionInvocationException {


        // The script's result is used as the map key, so it is checked against the map input type
        // as a single value, never as a list.
        final Object result = evaluateScript(function, cc,
                function.getInputNames(), evaluatedInputs,
                function.getMapInputTypeName(), false,
                toLog, timeRange, factory);

        // A null script result, including one rejected by the output type check, returns null
        // before the lookup. So a null map key is never matched here and the map's default value
        // is not applied. A MapFunction with a null input does reach both.
        if (result == null) {
            return null;
        }

        return getEvaluatedMapValue(function, result,
                function.getMapEntries(), toLog, cc, timeRange);
    }

    /**
     * Converts the input value to the expected data type.
     *
     * @param inputValue Input to be converted
     * @param expectedType Type for the conversion
     * @param metaDataProvider ContextKEyMEtaDataProvider
     * @param cc ComponentContext
     * @param timeRange TimeRange
     * @return converted value
     * @throws com.raldaro.wcf.core.component.DataException normally; unable to convert the input value
     * to the expected type.
     */
    @Nullable
    public static Object convert(@NotNull final Object inputValue,
            @NotNull final Type expectedType,
            @NotNull final ContextKeyMetaDataProvider metaDataProvider,
            @NotNull final ComponentContext cc,
            @Nullable final TimeRange timeRange)
        throws DataException {

        /*
         * Get the DataObject to convert
         */
        Object dataToConvert;
        Type inputType;
        ValueMetaData vmd;
        if (inputValue instanceof RuntimeValue) {
            RuntimeValue rv = (RuntimeValue)inputValue;
            // A RuntimeValue is resolved first. If it yields null, its own metadata supplies the
            // type, so a null value can still pass the assignability check and be returned as
            // null.
            dataToConvert = rv.getValue(cc, timeRange);
            if (dataToConvert == null) {
                /*
                 * Count on the RuntimeValue to supply the input type
                 */
                vmd = rv.getMetaData(cc, metaDataProvider, false);
            } else {
                // Lists are refused in both branches, since only single values can go through a
                // converter.
                checkForList(dataToConvert);

                vmd = DataSupport.getMetaData(dataToConvert, metaDataProvider, cc);
            }
        } else {
            /*
             * Static Java Object
             */
            dataToConvert = inputValue;
            checkForList(dataToConvert);
            vmd = DataSupport.getMetaData(inputValue, metaDataProvider, cc);
        }

        final String error = vmd.getErrorMessage();
        // A value whose type cannot be determined is an error rather than being passed through.
        if (error != null) {
            throw new DataConversionException("failed to determine type of value to be converted: "
                    + error);
        }
        inputType = vmd.getDataObjectType();
        // Already assignable values are returned without conversion, as the resolved value rather
        // than the RuntimeValue.
        if (TypeSupport.isAssignableFrom(expectedType, inputType)) {
            /*
             * Nothing to do
             */
            return dataToConvert;
        }
        assert inputType != null :
            "invalid assumption that ValueMetaData.getDataObjectType() "
                +"can't be null if ValueMetaData.getErrorMessage() is null";
        final com.raldaro.wcf.core.module.Function converter =
                ModuleManager.getConverter(inputType, expectedType);
        // With no registered converter for the pair, both types are named in the error as group
        // and name.
        if (converter == null) {
            final Locale locale = cc.getLocale();
            final String[] inputTypeInfo =
                TypeUtils.getDisplayTypeInfo(locale, inputType, TriState.FALSE);
            final String[] expectedTypeInfo =
                TypeUtils.getDisplayTypeInfo(locale, expectedType, TriState.FALSE);

            throw new DataConversionException("converter not found for input type: "
                            + inputTypeInfo[0] + ':' + inputTypeInfo[1]
                            + ", output type: "
                            + expectedTypeInfo[0] + ':' + expectedTypeInfo[1]);
        }

        /*
         * Only single values can be converted
         */
        try {
            // The converter runs through getResult, so its own caching setting applies and a null
            // timeRange falls back to the context's range.
            return FunctionManager.getResult(converter,
                    Collections.singletonList(dataToConvert), cc, timeRange);
        } catch (FunctionInvocationException e) {
            throw new DataException("failed to evaluate function", e);
        }
    }

    /**
     * Throws an exception if the value is a list.
     * 
     * @throws DataConversionException if the value is a list
     */
    private static void checkForList(final Object valueToConvert) throws DataConversionException {
        if (valueToConvert instanceof List) {
            throw new DataConversionException("value to be converted is a list which is not supported");
        }
    }

    private static Object evaluateScript(final @NotNull ScriptFunction function,
            final @NotNull ComponentContext cc,
            final @NotNull Set<String> scriptInputNames,
            final @NotNull List<?> evaluatedInputs,
            final @NotNull String outputTypeFqId,
            final boolean outputIsList,
            final @Nullable LogBuffer toLog,
            final @NotNull TimeRange timeRange,
            final @NotNull FunctionHelperFactory factory) throws FunctionInvocationException {

        final Locale locale = cc.getLocale();
        // Input values are bound first. The fixed entries added below ("locale", "resourceBundle",
        // "specificTimeRange" and the helper variable) are added with put and so replace any input
        // of the same name.
        final Bindings b = function.getBindings(scriptInputNames, evaluatedInputs, locale);

        ResourceBundle rb = null;
        final Module module = function.getModule();
        Locale userLocale = null;
        // getUserLocale throws IllegalStateException when the current thread has no user locale.
        // That is treated as no user locale, so neither "locale" nor "resourceBundle" is bound.
        try {
            userLocale = cc.getUserLocale();
        } catch(IllegalStateException e) {
       		// No user locale present for this thread - ignore
        }        
        if (userLocale != null) {
            b.put("locale", userLocale);
            if (module == null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("unable to load resource bundle because "
                            + "current module is not set yet on function, "
                            + "try saving the function first");
                }
            } else {
                // The bundle is looked up with the context locale, not the user locale. It is
                // loaded only when a user locale exists and the function already has a module.
                rb = module.getPublicResourceBundle(cc.getLocale());
            }
        }
        // The helper is created after the bundle is resolved because it receives the bundle; rb
        // may still be null here.
        final com.raldaro.wcf.publicapi.code.FunctionHelper fh = factory.createFunctionHelper(function, b,
                timeRange, rb, cc);
        
        if (rb != null) {
            b.put("resourceBundle", rb);
        }

        // The script gets the range resolved at the context's timestamp, the same resolution
        // getResult uses for its cache key.
        b.put("specificTimeRange", timeRange.createTimeRange(cc.getTimestamp()));
        b.put(ScriptHelperType.FUNCTION_HELPER.getHelperVariableName(), fh);

        final Object results;
        try {
        	// A function without a module is identified to the script service with a null module
        	// id.
        	final String moduleId = (module != null ? module.getFullyQualifiedId() : null); 
        	final ScriptInfo scriptInfo = new ScriptInfo(moduleId,  function.getId(), 
        			ScriptOrigin.function, function.getScriptType());
            results = SCRIPT_SERVICE.eval(function.getScriptText(), scriptInfo, b);
        } catch (ScriptException e) {
            final StringBuilder msg = new StringBuilder(256);
            msg.append("Error executing script id=")
                .append(function.getFullyQualifiedId())
                .append(" name=\"")
                .append(function.getFullyQualifiedName(locale))
                .append('\"')
                .append(IOUtils.LINE_SEPARATOR)
                .append("message: ")
                .append(e.getMessage())
                .append(IOUtils.LINE_SEPARATOR);
            final String sMsg = msg.toString();
            /*
             * User wants to know if problems were found in the script
             */
            if (toLog == null) {
                /*
                 * Records about the view and user that may have originated
                 * the problem.
                 */
                LOG.error(LogUtils.addViewAndUserToMessage(sMsg), e);
            } else if (LOG.isDebugEnabled()) {
                LOG.debug(LogUtils.addViewAndUserToMessage(sMsg), e);
            }
            throw new FunctionInvocationException(sMsg, e);
        }

        // A null script result skips the output type check.
        if (results == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("For function id=" + function.getFullyQualifiedId()
                        + " name=\"" + function.getFullyQualifiedName(locale)
                        + "\", script result is null");
            }
            return null;
        }
        return checkOutputType(function, results, outputTypeFqId, outputIsList,
        		TriState.TRUE, toLog, cc);
    }

    /**
     * Verifies that the value returned to the function or script is of the expected type
     * @param function Function or script being invoked
     * @param value Value to be checked against the expected type
     * @param expectedTypeId Expected {@link com.raldaro.wcf.data.wcfdo.Type} for value
     * @param expectedList <code>true</code> if a list of the specified type should be returned
     * @param outputter was the output from script, map or java function;
     * used for error messages.
     * @param toLog where to log the exception. May be null.
     * @param cc ComponentContext
     * @return the value if the type is as expected; null if a user-friendly
     * error is logged; and the input value if the value cannot be checked.
     */
    private static Object checkOutputType(final @NotNull Function function, final @NotNull Object value,
            final String expectedTypeId, final boolean expectedList,
            final TriState outputter,
            final @Nullable LogBuffer toLog,
            final ComponentContext cc) {

        final Locale locale = cc.getLocale();

        String outputterKey = null;
        // The TriState picks which producer is named in messages: TRUE is a script, FALSE a map,
        // INDETERMINATE a Java function. The chosen key is also the I18N key for that producer's
        // display name.
        switch (outputter) {

        case TRUE:
            outputterKey = "script";
            break;
        case FALSE:
            outputterKey = "map";
            break;
        case INDETERMINATE:
            outputterKey = "javaFunction";
            break;
        default:
            break;
        }
        assert outputterKey != null;

        // The list shape is checked first. A list when none is expected, or a non-list when one is
        // expected, gives null.
        if (value instanceof List) {
            if (!expectedList) {
                if (toLog == null) {
                    LOG.error("For function id=" + function.getFullyQualifiedId()
                            + " name=\"" + function.getFullyQualifiedName(locale)
                            + "\", the value returned by the " + outputterKey
                            + " is a list but a list is not expected");
                } else {
                    toLog.error(Constants.I18N.getString(locale,
                        "functionOutputIsListError",
                        Constants.I18N.getString(locale, outputterKey)));
                }
                return null;
            }
            // An empty list is returned before any element type check.
            if (((List) value).isEmpty()) {
                /*
                 * An empty list is allowed even if an output type was
                 * specified.
                 */
                 if (LOG.isDebugEnabled()) {
                     LOG.debug("For function \"" + function.getFullyQualifiedId()
                             + "\", script results is an empty list");
                 }
                 return value;
            }
        } else if (expectedList) {
            if (toLog == null) {
                LOG.error("For function id=" + function.getFullyQualifiedId()
                        + " name=\"" + function.getFullyQualifiedName(locale)
                        + "\", the value returned by the " + outputterKey
                        + " is not a list but a list is expected");
            } else {
                toLog.error(Constants.I18N.getString(locale,
                    "functionOutputIsNotListError",
                    Constants.I18N.getString(locale, outputterKey)));
            }
            return null;
        }

        /*
         * At runtime, a list is not checked further against the expected
         * output type.
         */
        if (expectedList && toLog == null) {
            return value;
        }

        return checkOutputTypeDesignTime(function, value, expectedTypeId,
                expectedList, outputterKey, toLog, cc);
    }

    /**
     * Verifies that the value returned matches the declared output type.
     *
     * @param function Function or script being invoked
     * @param value Value to be checked against the expected type
     * @param expectedTypeId Expected {@link com.raldaro.wcf.data.wcfdo.Type} for value
     * @param expectedList <code>true</code> if a list of the specified type should be returned
     * @param outputterKey was the output from script, map or java function;
     * used for error messages.
     * @param log where to log the exception. May be null.
     * @param componentContext ComponentContext
     * @return the value if the type is as expected; null if a user-friendly
     * error is logged; and the input value if the value cannot be checked.
     */
    private static Object checkOutputTypeDesignTime(final Function function,
            final Object value,
            final String expectedTypeId, final boolean expectedList,
            final String outputterKey,
            final LogBuffer log,
            final ComponentContext componentContext) {

        final Locale locale = componentContext.getLocale();

        // An unknown output type id is tolerated without a LogBuffer, where it is warned and the
        // value returned unchecked. With a LogBuffer it is an error and null is returned.
        final Type outputType = TypeRegistry.getType(expectedTypeId);
        if (outputType == null) {
            if (log == null) {
                LOG.warn("For function id="
                        + function.getFullyQualifiedId()
                        + " name=\""
                        + function.getFullyQualifiedName(locale)
                        + "\", "
                        + outputterKey
                        + " output type not found, unable to verify "
                        + outputterKey
                        + " return value against it: "
                        + expectedTypeId);
                return value;
            }

            final String outputterName = Constants.I18N.getString(
                    locale, outputterKey);
            log.error(Constants.I18N.getString(locale,
                "functionOutputTypeNotFound", outputterName, outputterName,
                    expectedTypeId));
            return null;
        }

        boolean checkSucceeded;
        String valueTypeName = null;

        final Class<?> outputTypeClass = outputType.getInstanceClass();
        // Plain Java types are checked with Class.isInstance, and DataObject types through their
        // metadata and TypeSupport. For a list only the first non-null element is checked. If
        // every element is null, isInstance(null) is false and the plain-type check fails.
        if (!DataObject.class.isAssignableFrom(outputTypeClass)) {
            if (!expectedList) {
                checkSucceeded = outputTypeClass.isInstance(value);
                if (!checkSucceeded) {
                    valueTypeName = getValueTypeName(value, locale);
                }
            } else {
                final Object valueType = getFirstNonNullItem(
                        (List) value);
                checkSucceeded = outputTypeClass.isInstance(valueType);
                if (!checkSucceeded) {
                    valueTypeName = getValueTypeName(valueType, locale);
                }
            }
        } else {
            final Object valueToCheck;
            if (!expectedList) {
                valueToCheck = value;
            } else {
                valueToCheck = getFirstNonNullItem((List) value);
            }

            final ValueMetaData vmd = DataSupport
                    .getMetaData(valueToCheck,
                            DefaultMetaDataProvider.INSTANCE, componentContext);
            final String msg = vmd.getErrorMessage();
            if (msg != null) {
                valueTypeName = getValueTypeName(valueToCheck, locale);
                if (log == null) {
                    LOG.error("For function id="
                            + function.getFullyQualifiedId() + " name=\""
                            + function.getFullyQualifiedName(locale)
                            + "\", unable to determine the type of the value " +
                                    "returned by the " + outputterKey + ", value=\""
                            + valueTypeName + "\", msg: " + msg);
                } else {
                    log.error(Constants.I18N.getString(locale,
                        "functionOutputTypeUnknown", outputterKey,
                        valueTypeName, msg));
                }
                return null;
            }
            checkSucceeded = TypeSupport.isAssignableFrom(
                    outputType, vmd.getDataObjectType());
            if (!checkSucceeded) {
                valueTypeName = getValueTypeName(valueToCheck, locale);
            }
        }

        if (!checkSucceeded) {
            if (log == null) {
                // Lists already returned in checkOutputType when there is no LogBuffer, so only
                // single values get here without one.
                assert !expectedList :
                    "Should not be checking list further at runtime";
                LOG.error("For function id=" + function.getFullyQualifiedId()
                        + " name=\"" + function.getFullyQualifiedName(locale)
                        + "\", the value returned by the " + outputterKey + ": \""
                        + valueTypeName + "\" is not assignable to the "
                        + outputterKey + " output type: " + expectedTypeId);
            } else {
                // Design-time messages put both the value's type name and the output type name
                // into list wording when a list is expected.
                if (expectedList) {
                    valueTypeName = Constants.I18N.getString(locale,
                            "somethingOfList", valueTypeName);
                }
                final String outputterName = Constants.I18N.getString(
                        locale, outputterKey);
                final String outputTypeName = outputType.getQualifiedName();
                log.error(Constants.I18N.getString(locale,
                    "functionOutputNotAssignable", outputterName, valueTypeName,
                    outputterName,
                    expectedList ? Constants.I18N.getString(locale,
                            "listOfSomething", outputTypeName) : outputTypeName));
            }

            return null;
        }

        return value;
    }

    /**
     * @param value Possibly null
     * @param locale Locale for name look ups
     * @return a localized name of the type. Never null.
     */
    private static String getValueTypeName(final @Nullable Object value,
            final Locale locale) {
        // Never null; a null value gets the localized "nullValue" text.
        if (value instanceof DataObject) {
            return Constants.I18N.getString(locale, "dataObjectOfType",
                    ((DataObject)value).getType().getQualifiedName());
        } else if (value != null) {
            return Constants.I18N.getString(locale, "staticValueOfType",
                    value.getClass().getName());
        }
        return Constants.I18N.getString(locale, "nullValue");
    }

    /**
     * Searches the list looking for the first object that is not null.
     * @param theList list. Must not be null. Null elements may be present.
     * @return null if no object in the list exists that is not null. Otherwise
     * returns the first object in the list that is not null.
     */
    @Nullable
    private static Object getFirstNonNullItem(final List<?> theList) {
        // Skipping nulls lets a list that starts with nulls still be type-checked by a later
        // element.
        for (Object o : theList) {
            if (o != null) {
                return o;
            }
        }
        return null;
    }

    /**
     * Get the evaluated map value.
     * @param mapFunction definition.
     * @param toLog for logging errors and/or warnings. May be null.
     * @param inputValue for which to retrieve the mapped value.
     * @param mapEntries within which to find the value. Must not be null.
     * @param cc for evaluating RuntimeValues. Cannot be null.
     * @param timeRange time range. Cannot be null.
     * @return the result of the map or null if the value cannot be obtained.
     */
    @Nullable
    private static Object getEvaluatedMapValue(
            @NotNull final FunctionWithMap mapFunction,
            @Nullable final Object inputValue,
            @NotNull final List<MapEntry> mapEntries,
            @Nullable final LogBuffer toLog,
            @NotNull final ComponentContext cc,
            @NotNull final TimeRange timeRange) {
        Object rValue = getMapValue(inputValue, mapEntries, cc, timeRange);

        // A map value may itself be a RuntimeValue and is resolved at evaluation time with the
        // caller's range.
        if (rValue instanceof RuntimeValue) {
            try {
                rValue = ((RuntimeValue)rValue).getValue(cc, timeRange);
            } catch (RuntimeValueException e) {
                final Locale locale = cc.getLocale();
                final SpecificTimeRange stRange =
                        timeRange.createTimeRange(cc.getTimestamp());
                final String iValueStr =
                        getValueAsString(inputValue, locale, stRange);
                // rValue still holds the unresolved RuntimeValue here, since the assignment did
                // not complete, so its text is what gets logged.
                final String rValueStr =
                    getValueAsString(rValue, locale, stRange);
                if (toLog == null) {
                    LOG.error("For function id=" + mapFunction.getFullyQualifiedId()
                            + " name=\"" + mapFunction.getFullyQualifiedName(locale)
                            + "\", input to map: \""
                            + iValueStr
                            + "\", unable to evaluate RV output: \""
                            + rValueStr + '"', e);
                } else {
                    toLog.error(Constants.I18N.getString(locale,
                            "mapInputEvalFailed", iValueStr, rValueStr));

                    toLog.error(e.getMessage());
                }
                return null;
            }
        }

        // Null here covers three cases: no matching entry, a matched entry with a null value, and
        // a RuntimeValue that resolved to null. All of them fall back to the default value.
        if (rValue == null) {
            final Object defaultValue = mapFunction.getDefaultValue();
            if (defaultValue == null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("For function \""
                            + mapFunction.getFullyQualifiedId()
                            + "\", input to map: "
                            + inputValue
                            + ", map value is null");
                }
                return null;
            }
            // The default may also be a RuntimeValue. A failure to evaluate it is reported and
            // gives null.
            rValue = evaluateDefaultValue(defaultValue, cc, timeRange, toLog, mapFunction);
            if (rValue == null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("For function \""
                            + mapFunction.getFullyQualifiedId()
                            + "\", input to map: "
                            + inputValue
                            + ", map default value evaluated to null");
                }
                return null;
            }
        }

        // The mapped or default value is type-checked like any other output; TriState.FALSE names
        // the map in messages.
        return checkOutputType(mapFunction, rValue, mapFunction.getOutputTypeId(),
                mapFunction.isOutputList(), TriState.FALSE, toLog, cc);
    }

    /**
     * Obtains the evaluated value associated with a map function or script map.
     * @param definition that is being evaluated; used for error messages. Cannot
     * be null.
     * @param theValue to be evaluated. Cannot be null.
     * @param theLog for logging errors. May be null.
     * @param cc for evaluating RuntimeValues. Cannot be null.
     * @param timeRange time range. Cannot be null.
     * @return null normally if the value could not be evaluated.
     */
    private static Object evaluateDefaultValue(@NotNull final Object theValue,
            @NotNull final ComponentContext cc,
            @NotNull final TimeRange timeRange,
            @Nullable final LogBuffer theLog,
            final @NotNull Definition definition) {

        if (theValue instanceof RuntimeValue) {
            try {
                return ((RuntimeValue)theValue).getValue(cc, timeRange);
            } catch (RuntimeValueException e) {
                final Locale locale = cc.getLocale();
                final SpecificTimeRange stRange  =
                    timeRange.createTimeRange(cc.getTimestamp());
                final String defaultValueStr =
                    getValueAsString(theValue, locale, stRange);
                if (theLog == null) {
                    LOG.error("For function id=" + definition.getFullyQualifiedId()
                            + " name=\"" + definition.getFullyQualifiedName(locale)
                            + "\", unable to evaluate default RV value: \""
                            + defaultValueStr + '"', e);
                } else {
                    theLog.error(Constants.I18N.getString(locale,
                            "mapDefaultEvalFailed", defaultValueStr));
                    theLog.error(e.getMessage());
                }
                return null;
            }
        }
        return theValue;
    }

    /**
     * Obtains the Object associated with the value.
     * @param theInputValue to find within the list of map entries. May be null.
     * @param theMapEntries within which the key will be sought to obtain the
     * value. Cannot be null but may contain no objects.
     * @param cc for resolving RuntimeValues. Cannot be null.
     * @param timeRange time range. Can be null.
     * @return the value from the map or null if the value is not found.
     */
    @Nullable
    private static Object getMapValue(
            @Nullable final Object theInputValue,
            @NotNull final List<MapEntry> theMapEntries,
            @NotNull final ComponentContext cc,
            @Nullable final TimeRange timeRange) {

        // Entries are scanned in list order and the first match wins, so with duplicate keys the
        // later entries are never reached. A RuntimeValue key is evaluated on every lookup, and if
        // that fails the entry is skipped with a warning. A null input matches only a null key.
        // Otherwise matching uses the input's equals, so an Integer 1 input does not match a Long
        // 1 key.
        for (MapEntry me : theMapEntries) {
            final Object mapEntryKey = me.getKey();

            /*
             * If extracting a RuntimeValue from a RuntimeValue map key fails,
             * log a warning and keep going.
             */
            Object mapKey;
            if (mapEntryKey instanceof RuntimeValue) {
                try {
                    mapKey = ((RuntimeValue)mapEntryKey).getValue(cc, timeRange);
                } catch (RuntimeValueException e) {
                    LOG.warn("Ignoring map entry since unable to evaluate map key: "
                            + mapEntryKey);
                    continue;
                }
            } else {
                mapKey = mapEntryKey;
            }
            if (theInputValue == null) {
                if (mapKey == null) {
                    return me.getValue();
                }
            } else if (theInputValue.equals(mapKey)) {
                return me.getValue();
            }
        }
        return null;
    }

    /**
     * Converts the input value object into its string format for
     * logging
     * @param theValue to be converted
     * @param theLocale for obtaining the string. Cannot be null.
     * @param theRange time range for which the label will be retrieved
     * @return a string
     */
    private static String getValueAsString(@Nullable Object theValue,
    		@NotNull final Locale theLocale, @NotNull final SpecificTimeRange theRange) {
        // Checks go from most to least specific. Short and Integer use the integer format, then
        // Long, then the general Number format, since all of them are Numbers. A null value gives
        // the text "null".
        if (theValue instanceof Type) {
            final String[] typeInfo = TypeUtils.getDataTypeNames((Type)theValue, theLocale);
            return StringUtils.join(typeInfo, ':');
        } else if (theValue instanceof DataObject) {
            return ((DataObject)theValue).getLabel(theLocale, theRange);
        } else if (theValue instanceof ConfigDataObject) {
            return ((ConfigDataObject)theValue).getLabel(theLocale);
        } else if (theValue instanceof Color) {
            return ColorUtils.fromColor((Color)theValue);
        } else if (theValue instanceof Short || theValue instanceof Integer) {
            return NumberUtils.getIntegerFormat(theLocale).format(theValue);
        } else if (theValue instanceof Long) {
            return NumberUtils.getNumberFormat(theLocale).format(theValue);
        } else if (theValue instanceof Number) {
            return NumberUtils.getDecimalFormat(theLocale).format(theValue);
        } else if (theValue instanceof HasLocalizedSummary) {
            return ((HasLocalizedSummary)theValue)
                    .getLongSummary(theLocale);
        } else if (theValue != null) {
            return theValue.toString();
        }
        return "null";
    }
}
