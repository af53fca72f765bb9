/*
 * Holds the string names of reserved WCF types, reserved property names and namespace names as
 * static final constants. The class is never instantiated, and several constants share the same
 * text, so the owning type decides which one a string means.
 */
package com.raldaro.wcf.data;

public class WCFConstants
{
    /**
     * Private so that the class serves only as a holder of constants.
     */
    private WCFConstants()
    {
    }

    /**
     * Names of reserved WCF types
     */
    public static final String OBSERVATION_TYPE_NAME = "Observation";
    public static final String OBSERVATION_VALUE_TYPE_NAME = "ObservationValue";
    public static final String METRIC_TYPE_NAME = "Metric";
    public static final String METRIC_VALUE_TYPE_NAME = "MetricValue";
    public static final String METRICS_MODEL_TYPE_NAME = "MetricsModel";
    public static final String METRICS_MODEL_ENTRY_TYPE_NAME = "MetricsModelEntry";
    public static final String UNIT_TYPE_NAME = "Unit";
    public static final String UNIT_CONVERSION_TYPE_NAME = "UnitConversion";
    public static final String BOUND_TYPE_NAME = "Bound";
    public static final String THRESHOLD_VALUE_TYPE_NAME = "ThresholdValue";
    public static final String COUNT_TYPE_NAME = "Count";
    public static final String NUMBER_TYPE_NAME = "Number";
    public static final String ENUM_TYPE_NAME = "Enum";
    public static final String ENUM_OBSERVATION_TYPE_NAME = "EnumObservation";
    public static final String ENUM_OBSERVATION_VALUE_TYPE_NAME = "EnumObservationValue";
    public static final String STRINGLIST_OBSERVATION_TYPE_NAME = "StringListObservation";
    public static final String STRINGLIST_OBSERVATION_VALUE_TYPE_NAME = "StringListObservationValue";
    public static final String DATA_OBJECT_TYPE_NAME = "DataObject";

    /**
     *  Names of reserved WCF properties
     */
    public static final String UPPER_BOUND = "upperBound";
    public static final String LOWER_BOUND = "lowerBound";
    public static final String NAME = "name";
    public static final String UNIQUE_ID = "uniqueId";

    /**
     * Property names for the start and end of an observation value's time span.
     */
    public static final String OBSERVATION_VALUE_START_TIME = "startTime";
    public static final String OBSERVATION_VALUE_END_TIME = "endTime";

    /**
     * Property names on a metric, covering its current value, history, calibration, statistics,
     * baselines, thresholds and severity.
     */
    public static final String METRIC_CURRENT = "current";
    public static final String METRIC_HISTORY = "history";
    public static final String METRIC_PERIOD = "period";
    public static final String METRIC_CALIBRATED_MAX = "calibratedMax";
    public static final String METRIC_CALIBRATED_MIN = "calibratedMin";
    public static final String METRIC_AVERAGE = "average";
    public static final String METRIC_MIN = "min";
    public static final String METRIC_MAX = "max";
    public static final String METRIC_SUM = "sum";
    public static final String METRIC_COUNT = "count";
    public static final String METRIC_STD_DEV = "standardDeviation";
    public static final String METRIC_BASELINE_MIN = "baselineMin";
    public static final String METRIC_BASELINE_MAX = "baselineMax";
    public static final String METRIC_THRESHOLDS = "thresholds";
    public static final String METRIC_SEVERITY = "severity";
    public static final String ENUM_OBSERVATION_VALUE = "value";
    /**
     * Same text as METRIC_HISTORY, so "history" alone does not tell an enum observation from a
     * metric.
     */
    public static final String ENUM_OBSERVATION_HISTORY = "history";
    /**
     * ENUM_OBSERVATION_VALUE, ENUM_OBSERVATION_VALUE_VALUE, BOUND_VALUE and VALUE all equal
     * "value". Code that compares strings cannot tell them apart without knowing the owning type.
     */
    public static final String ENUM_OBSERVATION_VALUE_VALUE = "value";
    public static final String UNIT_CONVERSIONS = "conversions";
    public static final String UNIT_CONVERSION_TARGET_UNIT = "target";
    public static final String UNIT_CONVERSION_METHOD = "method";
    /**
     * Property names for auto-scaling settings on a unit group.
     */
    public static final String UNIT_GROUP_AUTO_SCALING_MODE = "autoScalingMode";
    public static final String UNIT_GROUP_AUTO_SCALING_METHOD = "autoScalingMethod";
    public static final String UNIT_HIDE_WHEN_UNSCALED = "hideWhenUnscaled";
	/**
	 * Unit property names. UNIT_NAME has the same text as NAME.
	 */
	public static final String UNIT_MULTIPLIER = "multiplier";
	public static final String UNIT_NAME = "name";
	public static final String UNIT_PLURAL_LONG_NAME = "pluralLongName";
	public static final String UNIT_PRECISION = "precision";
	public static final String UNIT_SHORT_NAME = "shortName";

	/**
	 *  Namespaces
	 */
	public static final String WCF_NAMESPACE = "wcf";
	/**
	 * Evaluates to "wcf:". Being a constant expression, it is inlined into compiled callers, so
	 * changing WCF_NAMESPACE requires recompiling every class that uses either constant.
	 */
	public static final String WCF_NAMESPACE_PREFIX = WCF_NAMESPACE + ":";
	public static final String UNITS_NAMESPACE = "units";

    /**
     * Property name for a bound's value. It has the same text as VALUE, which sits on the next
     * line.
     */
    public static final String BOUND_VALUE = "value";
    public static final String VALUE = "value";
    public static final String STATE = "state";
}
