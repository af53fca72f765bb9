/*
 * Validates one data source and reports the outcome as a result DataObject. run resolves the
 * selected data source from the function arguments, and runSuite then runs three independent
 * checks. The root node must have data, schema properties must carry units, and the object graph
 * must reload and return metric histories consistently. Each check logs into one shared
 * TestLogBuffer. processRunStatus turns that buffer into level-tagged messages and a pass or fail
 * state, held by the private DSValidationResult and DSValidationMessage classes. A failed lookup
 * skips the checks and returns a result holding only the error.
 */
package com.raldaro.wcf.core.datasource;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.timerange.LastNTimeRange;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.DataSource;
import com.raldaro.wcf.data.datasource.DataSourceType;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.datasource.DataSourceManager;
import com.raldaro.wcf.datasupport.datasource.InstanceHandler;
import com.raldaro.wcf.datasupport.wcfdo.BaseDataObject;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.publicapi.code.FunctionHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Process a DataSource validation.
 * Result is returned as a DataSourceValidationResult DataObject.
 */
public class DataSourceValidation {
    /**
     * Server log for full stack traces; the validation result only gets a short text.
     */
    private static final Log LOG = LogFactory.getLog(DataSourceValidation.class);
    /**
     * Result, state, message and level types come from the tool's own type namespace; states and
     * levels are fetched as named instances in processRunStatus.
     */
    private static final Type RESULT_STATE_TYPE = TypeRegistry.getType("wcf_tools_datasource20validation", "DataSourceValidationState");
    private static final Type VALIDATION_RESULT_TYPE = TypeRegistry.getType("wcf_tools_datasource20validation", "DataSourceValidationResult");
    private static final Type VALIDATION_MESSAGE_TYPE = TypeRegistry.getType("wcf_tools_datasource20validation", "ValidationMessage");
    private static final Type VALIDATION_LEVEL_TYPE = TypeRegistry.getType("wcf_tools_datasource20validation", "ValidationLevel");

    /**
     * Base range from which checkMetricObject builds both history ranges against the current
     * timestamp for each metric.
     */
    private static final LastNTimeRange LAST_DAY = new LastNTimeRange(LastNTimeRange.Unit.day, 1, -1);
    /**
     * checkMetricObject reads the max point count back from the range created from this one and
     * compares the raw history size against it.
     */
    private static TimeRange rawGranularity = LAST_DAY.getInstance(-1L, 100);
    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes; checkMetricObject compares each history entry's
     * span with the granularity the created range reports.
     */
    private static TimeRange setGranularity = LAST_DAY.getInstance(5 * 60 * 1000L, null);

    /**
     * Depth limit for following single-valued properties in checkDataObject; list-valued
     * properties are followed at any depth.
     */
    private static final int DEPTH = 5;
    /**
     * Property skipped during the object walk when the data source type id is 'types'.
     */
    private static final Property STATIC_INSTANCES_PROPERTY = TypeRegistry.WCF_TYPE.getProperty("staticInstances");

    private DataSourceValidation() {
    }

    @Nullable
    public static DataObject run(@NotNull FunctionHelper functionHelper) throws DataSourceException {
        Map<String, ?> args = functionHelper.getArguments();

        SpecificTimeRange timeRange = functionHelper.getSpecificTimeRange();
        Locale locale = functionHelper.getLocale();
        // The argument may be a list, of which only the first element is used, or a single
        // DataObject; an empty list or a missing argument leaves dsDObj null.
        Object obj = args.get("dataSource");
        DataObject dsDObj = null;
        if (obj instanceof List) {
            List<?> list = (List<?>) obj;
            if (!list.isEmpty())
                dsDObj = (DataObject) list.get(0);
        } else dsDObj = (DataObject) obj;

        // With no data source selected, the method returns null rather than a failed result.
        if (dsDObj == null)
            return null;

        String dataSourceId = (String) dsDObj.get("id", timeRange);
        // Checked only when assertions are enabled.
        assert dataSourceId != null;

        // The data source object's container holds the data source type id, which is used for both
        // the handler and the type lookup.
        DataObject parentDObj = dsDObj.getContainer();
        assert parentDObj != null;

        String dataSourceTypeId = (String) parentDObj.get("id", timeRange);
        InstanceHandler instanceHandler = DataSourceManager.getInstanceHandler(dataSourceTypeId);

        TestLogBuffer log = new TestLogBuffer();

        // Each failed lookup ends the run with an error and a result that has no dataSource
        // reference.
        if (instanceHandler == null) {
            log.error("DataSourceType not found: " + dataSourceTypeId);
            return processRunStatus(null, log);
        }

        DataSourceType dsType = DataSourceManager.getType(dataSourceTypeId);
        if (dsType == null) {
            log.error("DataSourceType not found: " + dataSourceTypeId);
            return processRunStatus(null, log);
        }

        DataSource ds = instanceHandler.getInstance(dataSourceId);
        if (ds == null) {
            log.error("DataSource instance not found: " + dataSourceId);
            return processRunStatus(null, log);
        }

        return runSuite(ds, dsType, dsDObj, timeRange, locale, log, functionHelper);
    }


    @NotNull
    private static DataObject runSuite(@NotNull DataSource dataSource, @NotNull DataSourceType dsType, @NotNull
            DataObject dsDataObject, @NotNull SpecificTimeRange timeRange, @NotNull Locale locale, @NotNull TestLogBuffer log, @NotNull FunctionHelper functionHelper) {

        // The three stages run in order, each in its own try, so an exception in one is recorded
        // as an error message and the next stage still runs.
        try {
            rootTest(dataSource, timeRange, locale, log, functionHelper);
        } catch (Exception e) {
            logError(log, e);
        }

        try {
            testSchema(dsType, locale, log, functionHelper);
        } catch (Exception e) {
            logError(log, e);
        }

        try {
            testDataObjects(dataSource, timeRange, locale, log, functionHelper);
        } catch (Exception e) {
            logError(log, e);
        }

        // Only this path attaches the data source object to the result.
        return processRunStatus(dsDataObject, log);
    }

    /**
     * The full stack trace goes to the server log; the buffer gets only the exception text plus a
     * pointer to the logs.
     */
    private static void logError(@NotNull LogBuffer log, @NotNull Exception e) {
        LOG.error("Error during datasource validation", e);
        log.error(e.toString() + " See logs.");
    }

    private static void rootTest(@NotNull DataSource dataSource, @NotNull SpecificTimeRange timeRange,
                                 @NotNull Locale locale, @NotNull LogBuffer log, @NotNull FunctionHelper functionHelper) throws Exception {
        // Cancellation is checked at the start of each stage and again at each step of the
        // recursive walks.
        functionHelper.checkIfCancelled();
        try {
            // The type is looked up again from the instance itself, independent of the type
            // resolved in run.
            String dsTypeId = dataSource.getDataSourceType();
            if (dsTypeId == null) {
                log.error("Datasource Type is not found: " + dsTypeId);
                return;
            }

            DataSourceType dsType = DataSourceManager.getType(dsTypeId);
            if (dsType == null) {
                log.error("Datasource Type is not found: " + dsTypeId);
                return;
            }

            Type rootType = dsType.getDataObjectRootType();
            if (rootType == null) {
                log.error("Failed to look up Root type");
                return;
            }

            DataObject dObject = dataSource.getRootNode();
            if (dObject == null) {
                log.error(Constants.I18N.getString(locale, "datasource.validation.rootIsNull"));
                return;
            }

            // The root passes if any one public property of its root type has a non-null value in
            // the requested range. The loop stops at the first such value; a property whose read
            // throws is logged and skipped.
            Collection<Property> publicProperties = rootType.getPublicProperties();
            boolean found = false;
            for (Property publicProperty : publicProperties) {
                try {
                    Object obj = dObject.get(publicProperty, timeRange);
                    if (obj == null)
                        continue;

                    found = true;
                    break;
                } catch (Exception e) {
                    logError(log, e);
                }
            }

            if (!found) {
                log.error(Constants.I18N.getString(locale, "datasource.validation.rootNullProps"));
            }
        } catch (Exception e) {
            logError(log, e);
        }
    }

    private static void testSchema(@NotNull DataSourceType dataSourceType, @NotNull Locale locale, @NotNull TestLogBuffer log, @NotNull FunctionHelper functionHelper) throws Exception {
        functionHelper.checkIfCancelled();
        Type rootType = dataSourceType.getDataObjectRootType();
        // Visited types, so that shared or self-referencing types are checked once.
        Set<Type> checkedTypes = new HashSet<Type>();
        checkType(rootType, log, locale, false, checkedTypes, functionHelper);
    }

    private static void checkType(@NotNull Type type, @NotNull TestLogBuffer log, @NotNull Locale locale, boolean isUnderMetric, @NotNull Set<Type> checkedTypes, @NotNull FunctionHelper functionHelper) throws Exception {
        functionHelper.checkIfCancelled();
        // A type is checked only on its first visit, using the isUnderMetric value of that visit.
        if (checkedTypes.contains(type))
            return;

        checkedTypes.add(type);

        for (Property property : type.getPublicProperties()) {
            // Reference properties are neither unit-checked nor followed.
            if (property.isReference()) {
                continue;
            }

            try {
                Type propertyType = property.getValueType();
                boolean isPropertyMetric = TypeSupport.isMetric(propertyType);
                // A unit is required for metric-typed properties and, outside any metric, for
                // properties whose instance class is a Number; plain numbers inside a metric need
                // none.
                if (isPropertyMetric || (!isUnderMetric && Number.class.isAssignableFrom(propertyType.getInstanceClass()))) {
                    if (property.getUnit() == null) {
                        Type containingType = property.getContainingType();
                        // Properties declared by types in the 'wcf' namespace are exempt. The
                        // reported name reads like "A:B:value" for type names A and B and property
                        // value.
                        if (!"wcf".equals(containingType.getNamespace())) {
                            String[] names = TypeUtils.getDataTypeNames(containingType, locale);
                            String name = StringUtils.join(names, ':') + ':' + property.getName(locale);
                            log.warn(Constants.I18N.getString(locale, "datasource.validation.noUnit", name));
                        }
                    }
                }
                // The metric flag is passed down, so once inside a metric every deeper type counts
                // as under a metric.
                checkType(propertyType, log, locale, isUnderMetric || isPropertyMetric, checkedTypes, functionHelper);
            } catch (Exception e) {
                logError(log, e);
            }
        }
    }

    private static void testDataObjects(@NotNull DataSource dataSource, @NotNull SpecificTimeRange timeRange,
                                        @NotNull Locale locale, @NotNull TestLogBuffer log, @NotNull FunctionHelper functionHelper) throws Exception {
        functionHelper.checkIfCancelled();
        DataObject rootObject = dataSource.getRootNode();
        // The visited set relies on DataObject equals and hashCode to stop at objects already
        // checked, which also ends cycles.
        Set<DataObject> checkedObjects = new HashSet<DataObject>();
        checkDataObject(rootObject, timeRange, log, 0, dataSource, checkedObjects, functionHelper, functionHelper.getTimestamp());
        // Errors only when some metric-typed property was seen but no single-valued metric
        // property had a non-null value; list-valued metric properties set only the first flag.
        if (log.foundMetricProperty && !log.foundNotNullMetricProperty) {
            log.error(Constants.I18N.getString(locale, "datasource.validation.allMetricsNull"));
        }
    }


    private static void checkDataObject(@NotNull DataObject dObj, @NotNull SpecificTimeRange timeRange,
                                        @NotNull TestLogBuffer log, int currentLevel, @NotNull DataSource dataSource,
                                        @NotNull Set<DataObject> checkedObjects, @NotNull FunctionHelper functionHelper, @NotNull Calendar now) {
        functionHelper.checkIfCancelled();
        if (checkedObjects.contains(dObj))
            return;

        checkedObjects.add(dObj);
        Type type = dObj.getType();
        // Only reloadable, non-enum objects from this same data source (same type id and instance
        // id) are resolved again by unique id and compared with equals.
        if (type.isReloadable() && !TypeSupport.isEnum(type) && dataSource.getDataSourceType().equals(dObj.getDataSourceType()) && dataSource.getId().equals(dObj.getDataSourceId())) {
            String uniqueId = dObj.getUniqueId();
            try {
                DataObject reloadedObject = dataSource.resolveUniqueId(uniqueId, timeRange);
                if (reloadedObject == null) {
                    log.error("dataObject with uniqueId: " + uniqueId + " of type: "
                            + type.getQualifiedName()
                            + " marked as reloablable however was not resolved from"
                            + " DataSource.resolveUniqueId() method");
                } else if (!dObj.equals(reloadedObject)) {
                    log.error("dataObject with uniqueId: " + uniqueId + " of type: "
                            + type.getQualifiedName()
                            + " marked as reloablable however after it was reloaded"
                            + " it is different from original object. "
                            + "equals() method return false");
                }
            } catch (DataSourceException e) {
                // A resolve failure is reported as an error for this object, and the walk goes on.
                LOG.error("Error during datasource validation", e);
                log.error("dataObject with uniqueId: "
                        + uniqueId + " of type: " + type.getQualifiedName() + " marked as reloablable however after it was reloaded. See logs");
            }
        }
        if (TypeSupport.isMetric(type)) {
            checkMetricObject(dObj, log, now);
        }
        for (Property property : type.getPublicProperties()) {
            functionHelper.checkIfCancelled();
            // && binds tighter than ||: references are always skipped, and staticInstances only
            // for the 'types' data source.
            if (property.isReference() || "types".equals(dataSource.getDataSourceType()) && STATIC_INSTANCES_PROPERTY.equals(property)) {
                continue;
            }
            Object longExecutingProperty = property.getAnnotation("longExecutingProperty");
            // Properties annotated with longExecutingProperty set to true are not read at all.
            if (longExecutingProperty != null && (Boolean) longExecutingProperty)
                continue;

            try {
                Type propertyType = property.getValueType();
                if (TypeSupport.isMetric(propertyType)) {
                    // Set before the value is read, so a metric property whose value is null still
                    // counts as seen.
                    log.foundMetricProperty = true;
                }
                Object obj = dObj.get(property, timeRange);
                if (obj == null)
                    continue;
                // Every DataObject element of a list is followed whatever the current depth; other
                // elements are ignored.
                if (property.isMany()) {
                    for (Object o : (List<?>) obj) {
                        if (o instanceof DataObject) {
                            DataObject dataOBJ = (DataObject) o;
                            checkDataObject(dataOBJ, timeRange, log, currentLevel + 1, dataSource, checkedObjects, functionHelper, now);
                        }
                    }
                } else {
                    if (TypeSupport.isMetric(propertyType)) {
                        log.foundNotNullMetricProperty = true;
                    }

                    // Single values are followed only while currentLevel <= DEPTH. From root level
                    // 0, a child reached from level 5 sits at level 6 and follows no further
                    // single-valued properties.
                    if (currentLevel <= DEPTH && obj instanceof DataObject) {
                        DataObject dataOBJ = (DataObject) obj;
                        checkDataObject(dataOBJ, timeRange, log, currentLevel + 1, dataSource, checkedObjects, functionHelper, now);
                    }
                }
            } catch (Exception e) {
                logError(log, e);
            }
        }
    }

    private static void checkMetricObject(@NotNull DataObject dObj, @NotNull TestLogBuffer log, @NotNull Calendar now) {
        // Raw history must not return more entries than the created range's max point count; for
        // example, 120 entries against a max of 100 is an error.
        SpecificTimeRange timeRange = rawGranularity.createTimeRange(now);
        List<DataObject> rawHistory = (List<DataObject>) dObj.get("history", timeRange);
        if (rawHistory != null) {
            if (rawHistory.size() > timeRange.getMaxPoints()) {
                log.error("Max number of points is:" + rawHistory.size() + " which is more then requested number for metric:" + dObj.toString());
            }
        }
        timeRange = setGranularity.createTimeRange(now);
        // Every entry's endTime minus startTime must equal the granularity of this range; an entry
        // from 10:00 to 10:05 spans 300000 ms.
        List<DataObject> granularHistory = (List<DataObject>) dObj.get("history", timeRange);
        if (granularHistory != null) {
            long expectedValue = timeRange.getGranularity();
            for (DataObject d : granularHistory) {
                Date startTime = (Date) d.get("startTime", timeRange);
                assert startTime != null;
                Date endTime = (Date) d.get("endTime", timeRange);
                assert endTime != null;
                long actualValue = endTime.getTime() - startTime.getTime();
                if (actualValue != expectedValue) {
                    log.error("metric: " + dObj.toString() + "DataObject returns history with wrong granularity: " +
                            actualValue + " instead of expected value: " + expectedValue);
                }
            }
        }
    }

    /**
     * Adds two flags that are shared across one testDataObjects walk and read after it ends.
     */
    private static class TestLogBuffer extends LogBuffer {
        private boolean foundNotNullMetricProperty;
        private boolean foundMetricProperty;
    }

    @NotNull
    private static DataObject processRunStatus(@Nullable DataObject dsDataObject, @NotNull TestLogBuffer log) {
        List<DataObject> messageObjs = new ArrayList<DataObject>();

        // LinkedHashSet drops repeated texts but keeps first-logged order, so two identical errors
        // become one message; errors come first, then warnings, then infos.
        Set<String> errors = new LinkedHashSet<String>(log.getErrors());
        for (String error : errors) {
            DataObject level = VALIDATION_LEVEL_TYPE.getInstance("error");
            assert level != null;
            messageObjs.add(new DSValidationMessage(error, level));
        }

        Set<String> warnings = new LinkedHashSet<String>(log.getWarnings());
        for (String warning : warnings) {
            DataObject level = VALIDATION_LEVEL_TYPE.getInstance("warn");
            assert level != null;
            messageObjs.add(new DSValidationMessage(warning, level));
        }
        Set<String> infos = new LinkedHashSet<String>(log.getInfos());
        for (String info : infos) {
            DataObject level = VALIDATION_LEVEL_TYPE.getInstance("info");
            assert level != null;
            messageObjs.add(new DSValidationMessage(info, level));
        }
        DataObject resultState;
        // The state is fail whenever the buffer reports errors, otherwise pass.
        if (log.hasErrors()) {
            resultState = RESULT_STATE_TYPE.getInstance("fail");
        } else {
            resultState = RESULT_STATE_TYPE.getInstance("pass");
        }
        assert resultState != null;
        return new DSValidationResult(resultState, dsDataObject, messageObjs);
    }


    /**
     * Result object whose property values are answered from fields in get rather than stored
     * values.
     */
    private static class DSValidationResult extends BaseDataObject {
        /**
         * Each instance gets a random UUID as its unique id, so the id does not depend on the
         * contents.
         */
        private final String id = UUID.randomUUID().toString();
        @Nullable
        private final DataObject dsDataObject;
        private final DataObject state;
        private final List<DataObject> messages;

        private DSValidationResult(@NotNull DataObject state, @Nullable DataObject dsDataObject,
                                   @NotNull List<DataObject> messages) {
            super(VALIDATION_RESULT_TYPE);
            this.state = state;
            this.messages = messages;
            this.dsDataObject = dsDataObject;
        }

        /**
         * Locale and time range are ignored; only state, messages and dataSource are answered, and
         * any other property name throws IllegalArgumentException.
         */
        protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange timeRange) {
            String name = property.getName();
            if ("state".equals(name))
                return state;
            if ("messages".equals(name))
                return messages;
            if ("dataSource".equals(name))
                return dsDataObject;

            throw new IllegalArgumentException("unknown property: " + name);
        }

        @Override
        @NotNull
        public String getUniqueId() {
            return id;
        }
    }

    /**
     * A single message paired with its level instance, answered from fields like the result.
     */
    private static class DSValidationMessage extends BaseDataObject {
        private final String id = UUID.randomUUID().toString();
        private final DataObject level;
        private final String message;

        private DSValidationMessage(@NotNull String message, @NotNull DataObject level) {
            super(VALIDATION_MESSAGE_TYPE);
            this.level = level;
            this.message = message;
        }

        /**
         * Only level and message are answered; any other property name throws
         * IllegalArgumentException.
         */
        protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange timeRange) {
            String name = property.getName();

            if ("level".equals(name))
                return level;

            if ("message".equals(name))
                return message;

            throw new IllegalArgumentException("unknown property: " + name);
        }

        @Override
        @NotNull
        public String getUniqueId() {
            return id;
        }
    }
}
