package com.raldaro.wcf.core.filter;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.data.wcfdo.Property;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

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

/**
 * Matches Date values against an optional range. TimeRange.NOW and TimeRange.EARLIEST_START_DATE
 * are markers that are recognised by identity (==), not by their time value.
 */
public class DateValue extends FilterValue implements IUnmarshallable, IMarshallable {
  /**
   * Start date for time filter range. A <code>null</code> value matches all
   * values up to the end date (if not also <code>null</code>).
   */
  private Date startDate;
  /**
   * End date for time filter range.
   */
  private Date endDate;
  /**
   * Cached date format; only created once the filter has been used to
   * display data.
   */
  private DateFormat dateFormat;
  public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

  /**
   * Default constructor for XML deserialization.
   */
  public DateValue() {
  }

  /**
   * Constructor that takes an initial property value.
   *
   * @param property Initial property.
   */
  public DateValue(@Nullable Property property) {
    super(property);
  }

  /**
   * Gets end date for filter range.
   *
   * @return End date, or <code>null</code> if none is set.
   */
  @Nullable
  public Date getEndDate() {
    return endDate;
  }

  /**
   * Sets end date for filter range. A <code>null</code> value matches all
   * dates later than the start date (if not <code>null</code>).
   *
   * @param endDate New end date to compare value against.
   */
  public void setEndDate(@Nullable Date endDate) {
    this.endDate = endDate;
  }

  /**
   * Gets start date for filter range.
   *
   * @return Start date, or <code>null</code> if none is set.
   */
  @Nullable
  public Date getStartDate() {
    return startDate;
  }

  /**
   * Sets start date for filter range. A <code>null</code> value matches all
   * dates earlier than the end date (if not <code>null</code>).
   *
   * @param startDate New start date to compare value against.
   */
  public void setStartDate(@Nullable Date startDate) {
    this.startDate = startDate;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isConfigured() {
    // True whenever at least one bound is non-null. The order of the two bounds plays no part in
    // the result.
    return (startDate != null && endDate != null && endDate.after(startDate)) ||
      startDate != null || endDate != null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void clear() {
    startDate = null;
    endDate = null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean matches(Object object) {
    // A null value or a non-Date value never matches. A filter with neither bound set matches
    // nothing.
    if (object != null && object instanceof Date) {
      Date value = (Date) object;
      if (startDate != null || endDate != null) {
        // Both bounds are inclusive because after() and before() are strict. A value equal to the
        // start or to the end passes.
        if (startDate != null && startDate.after(value)) {
          return false;
        }

        // NOW is resolved against the clock on every call, so the open end moves forward. A value
        // one second in the future fails now but passes a second later.
        Date end = (endDate == TimeRange.NOW) ? new Date(System.currentTimeMillis()) : endDate;
        if (end != null && end.before(value)) {
          return false;
        }

        return true;
      }
    }

    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @NotNull
  public String getShortSummary(@NotNull Locale locale) {
    if (isConfigured()) {
      // Uses the cached format only if convertObjectToString has built it. That format carries the
      // context's locale and time zone, not the locale argument. Otherwise a fresh format is built
      // for this call and is not cached.
      DateFormat workingFormat = dateFormat;
      if (workingFormat == null) {
        workingFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
      }

      String earliest = Constants.I18N.getString(locale, "earliestForSummary");
      String current = Constants.I18N.getString(locale, "currentDateForSummary");
      // Here endDate is non-null, because isConfigured() holds.
      if (startDate == null) {
        return Constants.I18N.getString(locale, "matchDateBeforeShort",
          TimeRange.NOW == endDate ? current : workingFormat.format(endDate));
      } else if (endDate == null) {
        return Constants.I18N.getString(locale, "matchDateAfterShort",
          TimeRange.EARLIEST_START_DATE == startDate ? earliest : workingFormat.format(startDate));
      }
      return Constants.I18N.getString(locale, "matchDateBetweenShort",
        TimeRange.EARLIEST_START_DATE == startDate ? earliest : workingFormat.format(startDate),
        TimeRange.NOW == endDate ? current : workingFormat.format(endDate)
      );
    } else {
      return super.getShortSummary(locale);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @NotNull
  public String getLongSummary(@NotNull Locale locale) {
    if (isConfigured()) {
      DateFormat workingFormat = dateFormat;
      if (workingFormat == null) {
        workingFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
      }

      String earliest = Constants.I18N.getString(locale, "earliestForSummary");
      String current = Constants.I18N.getString(locale, "currentDateForSummary");
      if (startDate == null) {
        return Constants.I18N.getString(locale, "matchDateBeforeLong",
          TimeRange.NOW == endDate ? current : workingFormat.format(endDate));
      } else if (endDate == null) {
        return Constants.I18N.getString(locale, "matchDateAfterLong",
          TimeRange.EARLIEST_START_DATE == startDate ? earliest : workingFormat.format(startDate));
      }
      return Constants.I18N.getString(locale, "matchDateBetweenLong",
        TimeRange.EARLIEST_START_DATE == startDate ? earliest : workingFormat.format(startDate),
        TimeRange.NOW == endDate ? current : workingFormat.format(endDate)
      );
    } else {
      return super.getLongSummary(locale);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nullable
  public String convertObjectToString(@Nullable Object pathObj, @NotNull ComponentContext componentContext) {
    if (pathObj != null && pathObj instanceof Date) {
      // Built once from the first context seen. Later calls keep that locale and time zone even
      // when a different context is passed.
      if (dateFormat == null) {
        dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
          componentContext.getUserLocale());
        dateFormat.setTimeZone(componentContext.getTimeZone());
      }
      return dateFormat.format(pathObj);
    } else {
      return null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void accept(EditorVisitor visitor) {
    visitor.visit(this);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DateValue clone() throws CloneNotSupportedException {
    DateValue replicant = (DateValue) super.clone();

    // The cached format is dropped so the copy builds its own instead of sharing this instance.
    replicant.dateFormat = null;

    return replicant;
  }

  /**
   * Gets long value representing the start time.
   *
   * @return Start time for date range; 0 for none, -1 for the earliest start date.
   */
  private long getStartTime() {
    // Zero and -1 are reserved markers. A real date exactly 0 or -1 ms from the epoch would encode
    // the same way as these markers.
    if (startDate == null) {
      return 0l;
    } else if (startDate == TimeRange.EARLIEST_START_DATE) {
      return -1l;
    } else {
      return startDate.getTime();
    }
  }

  /**
   * Sets start date for date range based on a long value.
   *
   * @param startTime Long representing the time.
   */
  private void setStartTime(long startTime) {
    // Reading -1 restores the EARLIEST_START_DATE instance itself, so the identity checks in
    // matches() and in the summaries still hold.
    if (startTime == 0l) {
      startDate = null;
    } else if (startTime == -1l) {
      startDate = TimeRange.EARLIEST_START_DATE;
    } else {
      startDate = new Date(startTime);
    }
  }

  /**
   * Gets long value representing the end time; 0 for none, -1 for the current time.
   */
  private long getEndTime() {
    if (endDate == null) {
      return 0l;
    } else if (endDate == TimeRange.NOW) {
      return -1l;
    } else {
      return endDate.getTime();
    }
  }

  /**
   * Inverse of getEndTime(). Zero clears the bound, and -1 restores the TimeRange.NOW instance so
   * the bound follows the clock again.
   */
  private void setEndTime(long endTime) {
    if (endTime == 0l) {
      endDate = null;
    } else if (endTime == -1l) {
      endDate = TimeRange.NOW;
    } else {
      endDate = new Date(endTime);
    }
  }

  /**
   * Reuses the instance supplied by JiBX when there is one.
   */
  public static DateValue JiBX_module_newinstance_2_0(DateValue value, UnmarshallingContext context) throws JiBXException {
    if (value == null) {
      value = new DateValue();
    }
    return value;
  }

  public static DateValue JiBX_module_unmarshalAttr_2_0(DateValue value, UnmarshallingContext context)
      throws JiBXException {
    context.pushTrackedObject(value);
    // A missing attribute defaults to 0, which setStartTime and setEndTime turn into a null bound.
    value.setStartTime(context.attributeLong(null, "start-date", 0L));
    value.setEndTime(context.attributeLong(null, "end-date", 0L));
    context.popObject();
    return value;
  }

  public String JiBX_className() {
    return "com.raldaro.wcf.core.filter.DateValue";
  }

  @Override
  public void unmarshal(IUnmarshallingContext context) throws JiBXException {
    context.getUnmarshaller("com.raldaro.wcf.core.filter.DateValue").unmarshal(this, context);
  }

  @Override
  public String JiBX_getName() {
    return "com.raldaro.wcf.core.filter.DateValue";
  }

  public static void JiBX_module_marshalAttr_2_0(DateValue value, MarshallingContext context) throws JiBXException {
    context.pushObject(value);
    long startTime = value.getStartTime();
    // A zero (null) bound is omitted. On reading, the default of 0 maps it back to null.
    if (startTime != 0L) {
      context.attribute(0, "start-date", Utility.serializeLong(startTime));
    }
    long endTime = value.getEndTime();
    if (endTime != 0L) {
      context.attribute(0, "end-date", Utility.serializeLong(endTime));
    }
    context.popObject();
  }

  @Override
  public void marshal(IMarshallingContext context) throws JiBXException {
    context.getMarshaller("com.raldaro.wcf.core.filter.DateValue").marshal(this, context);
  }
}
