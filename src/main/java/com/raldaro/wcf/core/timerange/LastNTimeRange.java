/*
 * Models a time range that ends at the supplied now and reaches back a whole number of calendar
 * units, such as the last 4 hours, and binds it to XML as three attributes: unit, num-units and
 * granularity. The public constructor and the unmarshal path both run validateAttributes, so a
 * built or parsed instance holds a non-null unit and a positive count; the package-private no-arg
 * constructor is the exception until unmarshalling fills it in. createTimeRange and
 * getInstanceForCharting compute the start the same way, by subtracting numUnits of the unit's
 * Calendar field from a copy of now. maxPoints is not part of the XML form and is resolved lazily
 * to a default.
 */
package com.raldaro.wcf.core.timerange;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.data.support.ValueMetaDataImpl;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class LastNTimeRange extends BaseTimeRange implements IUnmarshallable, IMarshallable {
	public static final Type TYPE = Metadata2NamespaceLoader.getType("LastNTimeRange");


	private static final Log LOG = LogFactory.getLog(LastNTimeRange.class);

	/**
	 * Each constant pairs the Calendar field that start computations subtract from with a fixed
	 * length in milliseconds, read by getGranularityValue, and three message keys for getName and
	 * getShortName; week is 7 × 86,400,000 ms.
	 */
	public enum Unit {
		year(Calendar.YEAR,TimeRangeUtils.YEAR_DURATION,"lastYear","lastYears","shortYear"),
		month(Calendar.MONTH,TimeRangeUtils.MONTH_DURATION,"lastMonth","lastMonths","shortMonth"),
		week(Calendar.WEEK_OF_YEAR,604800000L,"lastWeek","lastWeeks","shortWeek"),
		day(Calendar.DAY_OF_YEAR,86400000L,"lastDay","lastDays","shortDay"),
		hour(Calendar.HOUR_OF_DAY,3600000L,"lastHour","lastHours","shortHour"),
		minute(Calendar.MINUTE,60000L,"lastMinute","lastMinutes","shortMinute"),
		second(Calendar.SECOND,1000L,"lastSecond","lastSeconds","shortSecond");

		private final int calendarField;
		private final long duration;
		private final String singularKey;
		private final String pluralkey;
		private final String shortKey;

		Unit(int calendarField, long duration, String singularKey, String pluralkey, String shortKey) {
			this.calendarField = calendarField;
			this.duration = duration;
			this.singularKey = singularKey;
			this.pluralkey = pluralkey;
			this.shortKey = shortKey;
		}

		private long getDuration() {
			return duration;
		}

		/**
		 * @return the singular variant of the key for this Unit
		 */
		public String getSingularKey() {
			return singularKey;
		}

		public String getPluralkey() {
			return pluralkey;
		}

		public String getShortKey() {
			return shortKey;
		}
	}

	/**
	 * Fixed-size view over all constants in declaration order, from year down to second;
	 * validateAttributes checks membership against it.
	 */
	public static final List<Unit> UNIT_LIST = Arrays.asList(Unit.values());


	/**
	 * One shared instance returned by getDefault: the last 4 hours with a granularity of 300,000
	 * ms, that is 5 minutes.
	 */
	private static TimeRange defaultTimeRange = new LastNTimeRange(Unit.hour, 4, 300000L);

	private Unit unit;

	private int numUnits;

	//lazily initialized.  -1 indicates not yet initialized.
	private int maxPoints = -1 ;

	public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|com.raldaro.wcf.core.timerange.JiBX_timeRangesFactory|";


	// ------------------------------
	// Constructors
	// ------------------------------
	//No arg constructor for unmarshalling
	LastNTimeRange(){
		// Leaves a null unit and a zero count, which validateAttributes rejects;
		// JiBX_configTypes_newinstance_3_0 creates objects this way and
		// JiBX_configTypes_unmarshalAttr_3_0 validates only after all attributes are set.
		super(TYPE);
		unit = null;
		numUnits = 0;
	}

	public LastNTimeRange(Unit u, int num, long granularity) {
		super(TYPE, granularity);

		// A null unit or a count of zero or less is logged and turned into an
		// IllegalArgumentException, which also guards the copies made by getInstance.
		if(!validateAttributes(u, num)){
			throw new IllegalArgumentException("unit or numUnits is invalid, see log");
		}
		unit = u;
		numUnits = num;
	}


	/**
	 * @return default LastNTimeRange (Now - 4 hours,<br>
	 *         granularity=5 minutes).
	 */
	public static TimeRange getDefault() {
		return defaultTimeRange;
	}


	public static SpecificTimeRange getSpecificDefault() {
		// Resolves the shared default against the current time, giving the four hours that end
		// now.
		return defaultTimeRange.createTimeRange(Calendar.getInstance());
	}

	/**
	 *
	 * @param locale Locale for text of the name, e.g., "Last 3 Hours"
	 * @return name like "Last 3 Hours"
	 */
	@Override
	@NotNull
	public String getName(@NotNull Locale locale) {
		String name;
		// A count of exactly one uses the singular key with no argument; every other count, such
		// as 3, goes to the plural key with the count as its argument.
		if(numUnits == 1){
			name =  Constants.I18N.getString(locale, unit.getSingularKey());
		}else{
			name = Constants.I18N.getString(locale, unit.getPluralkey(), numUnits);
		}
		return name;
	}

	@Override
	@NotNull
	public String getShortName(@NotNull Locale locale) {
		// The short key receives the count in every case, including a count of one.
		return Constants.I18N.getString(locale, unit.getShortKey(),numUnits);
	}







	@Override
	@NotNull
	public String encode() {
		StringBuilder b = new StringBuilder(64);

		// For the default range this yields last:4.hour;300000, and a granularity of -2 would give
		// last:4.hour;auto.
		b.append("last:").append(numUnits).append(".")
				.append(unit.toString()).append(";");

		// -2 means automatic granularity, -1 means raw data
		if(granularity == -2L){
			b.append("auto");
		}else if (granularity == -1L){
			b.append("raw");
		}else{
			b.append(granularity);

		}

		return b.toString();
	}

	/**
	 * @return Unit unit
	 */
	public Unit getUnit() {
		return unit;
	}

	/**
	 * @return int number of units
	 */
	public int getNumUnits() {
		return numUnits;
	}


	@Override
	public int getMaxNumberOfPoints() {
		// Any stored value of zero or less, including the initial -1 and a 0 passed to
		// getInstance, is replaced by the default on first read and kept from then on.
		if(maxPoints <= 0){
			maxPoints = TimeRangeUtils.getDefaultMaxNumberOfPoints();
		}
		return maxPoints;
	}

	/**
	 * Returns a {@link SpecificTimeRange}
	 */
	@Override
	@NotNull
	public SpecificTimeRange createTimeRange(@NotNull Calendar now) {
		if(now == null){
			throw new IllegalArgumentException("now may not be null");
		}

		// Works on a copy in now's time zone so the caller's Calendar stays unchanged and month
		// and day arithmetic follow that zone.
		Calendar c = Calendar.getInstance(now.getTimeZone());
		c.setTime(now.getTime());

		// With now at 10:00, hour and 4 the start becomes 06:00; Calendar clamps the day of month,
		// so one month before March 31 lands on the last day of February.
		c.add(unit.calendarField, numUnits * -1);

		// Both the end and the reference time are now; the granularity is resolved from -2 here,
		// and reading the point count may set maxPoints as a side effect.
		return new SpecificTimeRange(c.getTime(), now.getTime(), getGranularityValue(),  getMaxNumberOfPoints(), now.getTime());
	}

	private long getGranularityValue() {
		// For automatic granularity the span is estimated from the unit's fixed length: 4 hours
		// gives 4 × 3,600,000 = 14,400,000 ms, computed in long because duration is long; any
		// other value, including -1, is returned as stored.
		if(granularity == -2L){
			long duration = numUnits * unit.getDuration();
			return TimeRangeUtils.getGranularity(duration);
		}else{
			return granularity;
		}
	}

	private static boolean validateAttributes(Unit unit, int numUnits){
		if(unit == null){
			LOG.error("unit must not be null");
			return false;
		}
		if(!UNIT_LIST.contains(unit)){
			LOG.error("unknown Unit: "+ unit );
			return false;
		}
		if(numUnits <= 0){
			LOG.error("num-units must be a positive integer");
			return false;
		}
		return true;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		LastNTimeRange that = (LastNTimeRange) o;

		if (granularity != that.granularity) return false;
		// Compares resolved point counts, so an instance whose maxPoints is still -1 equals one
		// already holding the default, and both sides get initialized as a side effect.
		if (getMaxNumberOfPoints() != that.getMaxNumberOfPoints()) return false;
		if (numUnits != that.numUnits) return false;
		if (unit != that.unit) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = (unit != null ? unit.hashCode() : 0);
		result = 31 * result + numUnits;
		result = 31 * result + (int) (granularity ^ (granularity >>> 32));
		// Hashes the same four fields as equals, with maxPoints resolved the same way, so equal
		// objects hash alike.
		result = 31 * result + getMaxNumberOfPoints();
		return result;
	}

	@Override
	public String toString() {
		return "unit: "+unit +" num-units: "+ numUnits + " granularity: " + granularity
				+ " max # of points: "+getMaxNumberOfPoints();
	}

	@Override
	@NotNull
	public String getShortSummary(@NotNull Locale locale) {
		return getName(locale);
	}

	@Override
	@NotNull
	public String getLongSummary(@NotNull Locale locale) {
		return Constants.I18N.getString(locale, "lastNTR", getName(locale));
	}




	private void validate() throws JiBXException{
		// Runs once all attributes are read, so a missing unit or a num-units of zero or less
		// fails the parse with a JiBXException instead of yielding an invalid object.
		if(!validateAttributes(unit, numUnits)){
			throw new JiBXException("unit or num-units is invalid, see log");
		}
	}

	@Override
	public boolean startsWithEarliestTime() {
		return false;
	}

	@Override
	public boolean endsWithNow() {
		return true;
	}

	/**
	 * The range always ends at now, so it contains now whatever Calendar is passed.
	 */
	@Override
	public boolean includesNow(@NotNull Calendar now) {
		return true;
	}

	@Override
	@NotNull
	public LastNTimeRange getInstance(@Nullable Long newGranularity, @Nullable Integer newMaxPoints) {
		// Copies through the validating constructor, then carries over the raw maxPoints, which
		// may still be -1; a new granularity is applied after construction without checks.
		LastNTimeRange newTimeRange = new LastNTimeRange(unit, numUnits, granularity);
		newTimeRange.maxPoints = maxPoints;
		if (newGranularity != null)  {
			newTimeRange.granularity = newGranularity;
		}
		if (newMaxPoints != null) {
			newTimeRange.maxPoints  = newMaxPoints;
		}
		return newTimeRange;
	}

	/**
	 * Returns a custom time range covering the same period, with the start adjusted
	 * for charting at this time range's granularity.
	 *
	 * @param now the baseline time for the time range, typically "now"
	 * @return a CustomTimeRange with an adjusted start, ending at {@code now}
	 */
	@Override
	@NotNull
	public CustomTimeRange getInstanceForCharting(@NotNull Calendar now) {
		// Uses the same start as createTimeRange, but passes granularity and maxPoints as stored,
		// without the -2 resolution or lazy default that createTimeRange applies.
		Calendar c = Calendar.getInstance(now.getTimeZone());
		c.setTime(now.getTime());
		c.add(unit.calendarField, numUnits * -1);
		Date calcStart = c.getTime();
		Date calcEnd = now.getTime();

		return new CustomTimeRange(TimeRangeUtils.getAdjustedStartForCharting(calcStart,calcEnd, now.getTime(), granularity), calcEnd, granularity, maxPoints);
	}

	@Override
	@NotNull
	public ValueMetaData getMetaData(@NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider componentContextKeyMetaDataProvider) {
		return new ValueMetaDataImpl(TYPE);
	}

	/**
	 * Returns the value of the "unit" or "numberUnits" property, otherwise defers to the base class.
	 *
	 * @param property a non-null property
	 * @param locale possibly require an object on localized base
	 * @param timeRange passed on to the base class
	 * @return the value or null
	 */
	@Override
	protected Object get(@NotNull final Property property, @Nullable final Locale locale, final SpecificTimeRange timeRange) {
		final String name = property.getName();
		if ("unit".equals(name)) {
			// Returns the constant name such as hour, and the count boxed as an Integer; any other
			// property name falls through to the base class.
			return unit.name();
		}
		else if ("numberUnits".equals(name)) {
			return numUnits;
		}
		return super.get(property, locale, timeRange);
	}

	public static LastNTimeRange JiBX_configTypes_newinstance_3_0(LastNTimeRange obj, UnmarshallingContext ictx)
				throws JiBXException {
		if (obj == null) {
			obj = new LastNTimeRange();
		}
		return obj;
	}

	public static LastNTimeRange JiBX_configTypes_unmarshalAttr_3_0(LastNTimeRange obj, UnmarshallingContext ictx)
				throws JiBXException {
		// Keeps obj on the context stack while attributes are read; popObject runs before
		// validate, so the stack is restored before validation can throw.
		ictx.pushTrackedObject(obj);

		String value = ictx.attributeText(null, "unit");
		if (value != null) {
			// A name that is not a Unit constant fails the parse with a JiBXException; a
			// missing attribute leaves unit null, which validate then rejects.
			try {
				obj.unit = LastNTimeRange.Unit.valueOf(value);
			} catch (IllegalArgumentException e) {
				throw new JiBXException("unknown unit: " + value, e);
			}
		} else {
			obj.unit = null;
		}
		// These overloads take no default value, so num-units and granularity are required
		// attributes.
		obj.numUnits = ictx.attributeInt(null, "num-units");
		obj.granularity = ictx.attributeLong(null, "granularity");
		ictx.popObject();
		obj.validate();

		return obj;
	}

	public String JiBX_className() {
		return "com.raldaro.wcf.core.timerange.LastNTimeRange";
	}

	@Override
	public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
		// Looks up the mapping registered under this class name and unmarshals into this instance
		// rather than a new one.
		ctx.getUnmarshaller("com.raldaro.wcf.core.timerange.LastNTimeRange").unmarshal(this, ctx);
	}
	@Override
	public String JiBX_getName() {
		return "com.raldaro.wcf.core.timerange.LastNTimeRange";
	}

	public static void JiBX_module_marshalAttr_3_0(LastNTimeRange obj, MarshallingContext mctx) throws JiBXException {
		// Writes the three attributes that JiBX_configTypes_unmarshalAttr_3_0 reads back;
		// maxPoints is not written, so after a round trip it falls back to the lazy default.
		mctx.pushObject(obj);

		// Unit keeps the default enum toString, its constant name, which Unit.valueOf accepts when
		// the element is read back.
		mctx.attribute(0, "unit", obj.unit.toString());
		mctx.attribute(0, "num-units", Utility.serializeInt(obj.numUnits));
		mctx.attribute(0, "granularity", Utility.serializeLong(obj.granularity));
		mctx.popObject();
	}

	@Override
	public void marshal(IMarshallingContext ctx) throws JiBXException {
		// Delegates to the marshaller registered under this class name and passes this instance as
		// the object to write.
		ctx.getMarshaller("com.raldaro.wcf.core.timerange.LastNTimeRange").marshal(this, ctx);
	}

}
