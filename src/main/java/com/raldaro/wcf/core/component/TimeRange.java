package com.raldaro.wcf.core.component;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TimeRange extends DataObject {
  /**
   * Both are milliseconds since the epoch, as java.util.Date takes them. Date is mutable, so these
   * shared constants must not be changed with setTime.
   */
  Date EARLIEST_START_DATE = new Date(946702800000L);
  Date NOW                 = new Date(1123214400000L);

  /**
   * A context key under which a time range is stored by default.
   */
  String DEFAULT_CONTEXT_KEY = "timeRange";


  @NotNull
  SpecificTimeRange createTimeRange(@NotNull Calendar calendar);

  /**
   * Granularity is the time interval between responses in a historical series, in milliseconds.
   */
  long getGranularity();

  /**
   * An int, unlike getGranularity, which is a long in milliseconds.
   */
  int getMaxNumberOfPoints();

  @NotNull
  String getName(@NotNull Locale locale);


  @NotNull
  String getShortName(@NotNull Locale locale);

  boolean startsWithEarliestTime();

  boolean endsWithNow();

  @NotNull
  String encode();

  boolean includesNow(@NotNull Calendar calendar);


  /**
   * Returns an TimeRange instance that has the same undefaulted values as this instance, with the
   * specified overrides.
   */
  @NotNull
  TimeRange getInstance(@Nullable Long granularity, @Nullable Integer maxNumberOfPoints);

  @NotNull
  TimeRange getInstanceForCharting(@NotNull Calendar calendar);
}
