/*
 * Computes and combines the value range a chart axis should cover for a set of metrics.
 * findMetricsBounds builds one DataBounds per metric through findMetricBounds. That method takes
 * candidate bounds from calibration, period or unit settings via getPossibleBound, scans history
 * samples via getDataBounds when needed, and picks each side with setBound. The bounds of visible
 * metrics are then folded together with merge. Each instance holds a nullable upper and lower
 * value, the unit they are expressed in, and per-side flags marking a bound taken from a unit's
 * fixed limit.
 */
package com.raldaro.wcf.components.chart.util;

import com.raldaro.wcf.components.chart.properties.BoundsMethod;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.renderer.UnitRenderer;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.util.ConversionUtils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataBounds {
  /**
   * Null means no bound is known yet for that side, and merging then adopts the incoming value
   * outright.
   */
  protected Double upper;
  protected Double lower;
  /**
   * Set when a bound came from the unit's own limit in getPossibleBound; merging keeps the flag of
   * whichever value wins and ORs the flags on a tie.
   */
  protected boolean upperIsAbsolute=false,lowerIsAbsolute=false;
  protected DataObject unit;
  public DataBounds() {
    
  }
  public DataBounds(Double upper,Double lower,DataObject unit) {
    this.upper=upper;
    this.lower=lower;
    this.unit=unit;
  }
  
  public void setUpper(Double upper) {
    this.upper=upper;
  }
  
  public Double getUpper() {
    return upper;
  }
  
  public void setLower(Double lower) {
    this.lower=lower;
  }
  
  public Double getLower() {
    return lower;
  }
  
  public void setUnit(DataObject unit) {
    this.unit=unit;
  }
  
  public DataObject getUnit() {
    return unit;
  }
  
  public void setUpperIsAbsolute(boolean abs) {
    this.upperIsAbsolute=abs;
  }
  
  public boolean isUpperAbsolute() {
    return this.upperIsAbsolute;
  }
  
  public void setLowerIsAbsolute(boolean abs) {
    this.lowerIsAbsolute=abs;
  }
  
  public boolean isLowerAbsolute() {
    return this.lowerIsAbsolute;
  }
  
  /**
   * Returns 0 unless both sides are known; for upper 10 and lower 2 the result is 8.
   */
  public double getRange() {
    if(upper!=null && lower!=null)return upper-lower;
    else return 0;
  }
  
  /**
   * Runs max before min, so a unit that max cleared because of a type mismatch is already null
   * when min runs.
   */
  public void merge(@NotNull ComponentContext componentContext, @Nullable DataBounds newBounds) {
    max(componentContext,newBounds);
    min(componentContext,newBounds);
  }
  
  /**
   * Widens the upper bound with the other bound's upper, ignoring a null other or a null upper.
   * When both units share a type but differ, the incoming value is first converted into this unit.
   * When their types differ, both units are dropped and the raw numbers are compared. On an equal
   * value the absolute flags are ORed; on a larger one the value and its flag replace the current
   * ones.
   */
  public void max(@NotNull ComponentContext componentContext, @Nullable DataBounds newBounds) {
    if(newBounds==null)return;
    Double newUpper=newBounds.getUpper();
    if(newUpper==null)return;
    DataObject newUnit=newBounds.getUnit();
    if(unit!=null && newUnit!=null) {
      if(!unit.getType().equals(newUnit.getType())) {
        unit=null;
        newUnit=null;
      }else {
        //we need to scale newUpper
        if(!unit.equals(newUnit)) {
          newUpper=UnitRenderer.scaleValue(componentContext,newUnit,unit,newUpper);
        }
      }
    }
    // First known upper: take it as is, and adopt the other unit only if this one has none.
    if(upper==null) {
      upper=newUpper;
      if(unit==null)unit=newUnit;
      upperIsAbsolute=newBounds.isUpperAbsolute();
    }
    else {
      if(newUpper.equals(upper))upperIsAbsolute|=newBounds.isUpperAbsolute();
      else if(newUpper>upper) {
        upper=newUpper;
        upperIsAbsolute=newBounds.isUpperAbsolute();
      }
    }
  }
  /**
   * Mirror of max for the lower bound, keeping the smaller value; unlike max, it converts the
   * incoming value whenever the unit types match, even when the units are equal.
   */
  public void min(@NotNull ComponentContext componentContext, @Nullable DataBounds newBounds) {
    if(newBounds==null)return;
    Double newLower=newBounds.getLower();
    if(newLower==null)return;
    DataObject newUnit=newBounds.getUnit();
    if(unit!=null && newUnit!=null) {
      if(!unit.getType().equals(newUnit.getType())) {
        unit=null;
        newUnit=null;
      }else {
      //scale
        newLower=UnitRenderer.scaleValue(componentContext,newUnit,unit,newLower);
      }
    }
    if(lower==null) {
      lower=newLower;
      if(unit==null)unit=newUnit;
      lowerIsAbsolute=newBounds.isLowerAbsolute();
    }
    else {
      if(newLower.equals(lower))lowerIsAbsolute|=newBounds.isLowerAbsolute();
      else if(newLower<lower) {
        lower=newLower;
        lowerIsAbsolute=newBounds.isLowerAbsolute();
      }
    }
  }
  
  /**
   * Converts both known values from the current unit into newUnit and then adopts it; a null
   * newUnit leaves everything unchanged.
   */
  public void scale(@NotNull ComponentContext componentContext, @Nullable DataObject newUnit) {
    if(newUnit==null)return;
    if(upper!=null)upper=UnitRenderer.scaleValue(componentContext,unit,newUnit,upper);
    if(lower!=null)lower=UnitRenderer.scaleValue(componentContext,unit,newUnit,lower);
    unit=newUnit;
  }
  
  /**
   * Returns one bounds object per metric, in the order of metrics. These are paired with the
   * combined bounds of only those metrics also contained in visibleMetrics.
   */
  @NotNull
  public static Pair<List<DataBounds>,DataBounds> findMetricsBounds(@NotNull ComponentContext componentContext,
                                                                    @NotNull List<DataObject> metrics,
                                                                    @NotNull List<DataObject> visibleMetrics,
                                                                    @Nullable String upperProperty,
                                                                    @Nullable String lowerProperty,
                                                                    @Nullable DataObject dataUnit,
                                                                    double otherMax,
                                                                    @NotNull SpecificTimeRange timeRange, 
                                                                    @NotNull BoundsMethod upperBoundMethod, 
                                                                    @NotNull BoundsMethod lowerBoundMethod,
                                                                    boolean ignoreZeroSamples) {
    List<DataBounds> boundsList=new ArrayList<DataBounds>();
    DataBounds boundsOfBounds=new DataBounds();
    for(DataObject metric:metrics) {
      DataBounds metricBounds=DataBounds.findMetricBounds(metric, upperProperty, lowerProperty, dataUnit, timeRange, upperBoundMethod, lowerBoundMethod,ignoreZeroSamples);
      boundsList.add(metricBounds);
      if(visibleMetrics.contains(metric)) {
        boundsOfBounds.merge(componentContext,metricBounds);
      }
    }
    
    // Double.MAX_VALUE means no extra maximum. Any other otherMax can only raise the combined
    // upper, since max ignores the 0 given as lower; a combined upper of 40 with otherMax 50 gives
    // 50.
    if(otherMax!=Double.MAX_VALUE) {
      boundsOfBounds.max(componentContext,new DataBounds(otherMax,0d,dataUnit));
    }
    return new Pair<>(boundsList,boundsOfBounds);
  }
  
  /**
   * A null metric yields bounds with no values and no unit. Otherwise the unit is set to dataUnit,
   * and each side is chosen by setBound from a candidate and, when needed, the extreme of the
   * history samples.
   */
  public static DataBounds findMetricBounds(@Nullable DataObject metric,
                                            @Nullable String upperProperty,
                                            @Nullable String lowerProperty,
                                            @Nullable DataObject dataUnit,
                                            @NotNull SpecificTimeRange timeRange, 
                                            @NotNull BoundsMethod upperBoundMethod, 
                                            @NotNull BoundsMethod lowerBoundMethod,
                                            boolean ignoreZeroSamples) {
    DataBounds bounds=new DataBounds();
    if(metric!=null) {
      bounds.setUnit(dataUnit);
      Pair<Number,Boolean> possibleUpper=getPossibleBound(metric,dataUnit,timeRange,upperBoundMethod,true);
      Pair<Number,Boolean> possibleLower=getPossibleBound(metric,dataUnit,timeRange,lowerBoundMethod,false);
      Number maxSoFar=possibleUpper.getFirst();
      Number minSoFar=possibleLower.getFirst();
      bounds.setUpperIsAbsolute(possibleUpper.getSecond());
      bounds.setLowerIsAbsolute(possibleLower.getSecond());
      Double dataMax=null;Double dataMin=null;
      // History is read only when either method uses sample data or a candidate is missing on
      // either side.
      if((upperBoundMethod==BoundsMethod.data || upperBoundMethod==BoundsMethod.dataAndCalibrated) ||
         ((lowerBoundMethod==BoundsMethod.data || lowerBoundMethod==BoundsMethod.dataAndCalibrated)) ||
         maxSoFar==null || minSoFar==null) {
        Pair<Double,Double> dataBounds=getDataBounds(metric, upperProperty, lowerProperty, timeRange,ignoreZeroSamples);
        dataMax=dataBounds.getFirst();
        dataMin=dataBounds.getSecond();
      }
      bounds.setBound(upperBoundMethod, maxSoFar, dataMax, true);
      bounds.setBound(lowerBoundMethod, minSoFar, dataMin, false);
    }
    return bounds;
  }
  
  /**
   * Returns the candidate bound for one side and whether it is absolute. Calibrated,
   * dataAndCalibrated and automatic read calibratedMax or calibratedMin; period reads max or min
   * from the metric's period object. Unit and automatic then consult the unit's upperBound or
   * lowerBound value, where Double.MAX_VALUE is not treated as absolute.
   */
  protected static Pair<Number,Boolean> getPossibleBound(@NotNull DataObject metric,
                                                         @Nullable DataObject dataUnit,
                                                         @NotNull SpecificTimeRange timeRange, 
                                                         @NotNull BoundsMethod boundsMethod, 
                                                         boolean upperOrLower) {
    Number possible=null;
    Boolean absolute=false;
    if(boundsMethod==BoundsMethod.calibrated || boundsMethod==BoundsMethod.dataAndCalibrated || boundsMethod==BoundsMethod.automatic) {
      if(upperOrLower) possible=(Number)metric.get("calibratedMax",timeRange);
      else possible=(Number)metric.get("calibratedMin",timeRange);
    }
    if(boundsMethod==BoundsMethod.period) {
      DataObject period=(DataObject)metric.get("period",timeRange);
      if(period!=null) {
        if(upperOrLower)possible=(Number)period.get("max",timeRange);
        else possible=(Number)period.get("min",timeRange);
      }
    }
    if(boundsMethod==BoundsMethod.unit || boundsMethod==BoundsMethod.automatic) {
      if (dataUnit != null) {
        if (upperOrLower) {
          // On the upper side the unit limit only fills in when no calibrated value was found, so
          // for automatic a calibrated maximum wins.
          if (possible == null) {
            DataObject bound = (DataObject) dataUnit.get("upperBound", timeRange);
            if (bound != null) {
              possible = (Number) bound.get("value", timeRange);
              if (possible != null && !possible.equals(Double.MAX_VALUE)) absolute = true;
            }
          }
        } else {
          DataObject bound = (DataObject) dataUnit.get("lowerBound", timeRange);
          if (bound != null) {
            Number lowerBound = (Number) bound.get("value", timeRange);
            if (lowerBound != null && !lowerBound.equals(Double.MAX_VALUE)) {
              // On the lower side, unit always takes the unit limit, while automatic takes it only
              // when it is lower than the calibrated minimum or that minimum is missing. A
              // calibrated minimum of 5 and a unit lower bound of 0 give 0, marked absolute.
              if (boundsMethod == BoundsMethod.unit || possible == null || lowerBound.doubleValue() < possible.doubleValue()) {
                possible = lowerBound;
                absolute = true;
              }
            }
          }
        }
      }
    }
    return new Pair<>(possible,absolute);
  }
  
  /**
   * Scans the history samples for the largest upperProperty value and the smallest lowerProperty
   * value, returned as (max, min). It skips null samples, samples without the property and values
   * equal to Double.MAX_VALUE. When ignoreZeroSamples is set, it also skips samples whose count is
   * 0. A side stays null when nothing qualifies; values 3, 7 and Double.MAX_VALUE give a max of 7.
   */
  protected static Pair<Double,Double> getDataBounds(@NotNull DataObject metric,
                                                     @Nullable String upperProperty,
                                                     @Nullable String lowerProperty, 
                                                     @NotNull SpecificTimeRange timeRange,
                                                     boolean ignoreZeroSamples) {
    Double dataMax=null;
    Double dataMin=null;
    List<DataObject> history=(List<DataObject>)metric.get("history",timeRange); 
    if(history!=null && !history.isEmpty()) {
      for(DataObject histDObj:history) {
        if(histDObj==null || ignoreZeroSamples && ConversionUtils.convertToInt(histDObj.get("count",timeRange))==0)continue;
        if(upperProperty!=null) {
          Number histUpperValObj=(Number)histDObj.get(upperProperty,timeRange);
          if(histUpperValObj!=null) {
            double histVal=ConversionUtils.convertToDouble(histUpperValObj);
            if(histVal!=Double.MAX_VALUE) {
              if(dataMax==null)dataMax=histVal;
              else {
                dataMax=Math.max(dataMax.doubleValue(), histVal);
              }
            }
          }
        }
        if(lowerProperty!=null) {
          Number histLowerValObj=(Number)histDObj.get(lowerProperty,timeRange);
          if(histLowerValObj!=null) {
            double histVal=ConversionUtils.convertToDouble(histLowerValObj);
            if(histVal!=Double.MAX_VALUE) {
              if(dataMin==null)dataMin=histVal;
              else {
                dataMin=Math.min(dataMin.doubleValue(), histVal);
              }
            }
          }
        }
      }
    }
    return new Pair<>(dataMax,dataMin);
  }
  
  /**
   * dataAndCalibrated with both values present takes the wider one, so a calibrated max of 100 and
   * a data max of 120 give 120. The data method, or any method with no candidate, takes the data
   * value, which may be null. Otherwise the candidate is used, including for dataAndCalibrated
   * when no data value was found.
   */
  protected void setBound(@NotNull BoundsMethod boundsMethod, @Nullable Number possibleValue, @Nullable Double dataValue, boolean upperOrLower) {
    if(boundsMethod==BoundsMethod.dataAndCalibrated && possibleValue!=null && dataValue!=null) {
      if(upperOrLower)setUpper(Math.max(possibleValue.doubleValue(),dataValue.doubleValue()));
      else setLower(Math.min(possibleValue.doubleValue(),dataValue.doubleValue()));
    }else if(boundsMethod==BoundsMethod.data || possibleValue==null) {
      if(upperOrLower)setUpper(dataValue);
      else setLower(dataValue);
    }else {
      if(possibleValue!=null) {
        if(upperOrLower)setUpper(possibleValue.doubleValue());
        else setLower(possibleValue.doubleValue());
      }
    }
  }
}
