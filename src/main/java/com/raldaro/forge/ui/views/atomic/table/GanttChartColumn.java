/*
 * Builds a Gantt-style column whose cells carry timed bars instead of child views. createChild
 * runs the wdo's dataPointsClosure for each row, stores the returned points by cell id and widens
 * the shared timeBase/timeEnd span across rows. getClientSpec calls addBoundsData, which derives
 * axis bounds from that span and picks targetUnit. getCellData then expresses each point as an
 * offset from timeBase in that unit, so rows must be created and getClientSpec called first, or
 * offsets stay in raw milliseconds.
 */
package com.raldaro.forge.ui.views.atomic.table;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.entities.View;
import com.raldaro.forge.ui.core.util.ColorUtils;
import com.raldaro.forge.ui.views.util.UnitUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GanttChartColumn extends BasePlainLeafColumn {
   
   private static final Log LOG = LogFactory.getLog(GanttChartColumn.class);
   private Type durationType = (Type)NameRegistry.getObject("forge.units.Duration");
   /**
    * Source unit for all scaling, since every offset is first computed in milliseconds from
    * Date.getTime().
    */
   private Structure millisUnit = (Structure)durationType.get("MILLISECOND");
   /**
    * Points per cell id; a null or empty list may be stored, and getCellData then sends an empty
    * dataPoints list.
    */
   private final Map<String, List<Structure>> rowDataPoints = new HashMap<String, List<Structure>>();
   /**
    * Earliest row start and latest row end seen since the last clearChildren; both stay null until
    * a row supplies a dated point.
    */
   private Date timeBase = null;
   private Date timeEnd = null;
   private Structure targetUnit = null;

   public GanttChartColumn(@NotNull String id, @Nullable ContainerColumn parentGroup, @NotNull Structure wdo) {
      super(id, parentGroup, wdo);
   }
   
   @Override
   public boolean hasHeader() {
      return false;
   }
   
  /**
   * Resets the span and stored points but not targetUnit, which the next addBoundsData call
   * recomputes.
   */
  @Override
  public void clearChildren() {
     timeBase = null;
     timeEnd = null;
     rowDataPoints.clear();
  }

  @Override
  public void repaintAll() {
     // no need to implement
  }
  
  /**
   * Cells have no view objects, so lookup yields null and the lifecycle hooks below do nothing.
   */
  @Override
  public View getChild(@NotNull String childId) {
     return null;
  }

  @Override
  public void suspendAll() {
  }

  @Override
  public void resumeAll() {
  }
  
  @Override
  public void createChild(@NotNull Container table, @NotNull String childId, @NotNull Object row) {
     Function closure = (Function) wdo.get("dataPointsClosure");
     if (closure != null) {
        try {
           List<Structure> dataPoints = (List<Structure>)closure.invoke(new Object[] {row});
           
           if (dataPoints != null && !dataPoints.isEmpty()) {
              // Takes the first point with a start date as the row's earliest, so it relies on
              // points being in time order; if none has one, start stays null.
              int dpIndex = 0;
              Structure dp = dataPoints.get(dpIndex);
              Date start = (Date) dp.get("start");
              while (start == null && dpIndex < dataPoints.size() - 1) {
                 dpIndex++;
                 dp = dataPoints.get(dpIndex);
                 start = (Date) dp.get("start");
              }
              // A null timeBase is replaced even by a null start; otherwise only an earlier start
              // moves it, e.g. rows starting 10:00 then 09:30 leave 09:30.
              if (timeBase == null || (start != null && start.before(timeBase))) {
                 timeBase = start;
              }
              
              // Mirrors the start scan from the back: the last point with an end date gives the
              // row's latest end.
              dpIndex = dataPoints.size() - 1;
              dp = dataPoints.get(dpIndex);
              Date end = (Date) dp.get("end");
              while (end == null && dpIndex > 0) {
                 dpIndex--;
                 dp = dataPoints.get(dpIndex);
                 end = (Date) dp.get("end");
              }
              if (timeEnd == null || (end != null && end.after(timeEnd))) {
                 timeEnd = end;
              }
           }
           
           // Only reached when the closure succeeded; on InvocationException the cell gets no
           // entry and its cell data is an empty list.
           rowDataPoints.put(childId, dataPoints);
        }
        catch (InvocationException e) {
           LOG.warn("Error evaluating 'dataPointsClosure' for cell: " + childId, e);
        }
     }
  }
   
   @Override
   @NotNull
   public Map<String,Object> getCellData(@NotNull String childId) { 
      Map<String, Object> data = new HashMap<String, Object>();
      
      List<Structure> dataPoints = rowDataPoints.get(childId);
      List<Map<String, Object>> pointList = new ArrayList<Map<String, Object>>();
      long timeBaseMs = timeBase != null ? timeBase.getTime() : 0;
      if (dataPoints != null) {
         for (Structure dp : dataPoints) {
            Map<String, Object> point = new HashMap<String, Object>();
            Date start = (Date) dp.get("start");
            if (start != null) {
               // Example: base 09:00 and start 09:30 give 1,800,000 ms, which is then scaled into
               // targetUnit if one was chosen.
               long startLong = start.getTime() - timeBaseMs;
               if (targetUnit != null) {
                  point.put("startTime", UnitUtils.scaleValue(startLong, millisUnit, targetUnit));
               } else {
                  point.put("startTime", startLong);
               }
            }
            
            Date end = (Date) dp.get("end");
            if (end != null) {
               long endLong = end.getTime() - timeBaseMs;
               if (targetUnit != null) {
                  point.put("endTime", UnitUtils.scaleValue(endLong, millisUnit, targetUnit));
               } else {
                  point.put("endTime", endLong);
               }
            }
            // Each style color is sent as an RGB string and only when set, so an absent color
            // leaves no key in the point map.
            Structure ps = (Structure)dp.get("style");
            if (ps != null) {
               Color color = (Color)ps.get("color");
               if (color != null) {
                  point.put("color", ColorUtils.toRGBColorString(color));
               }
               Color gradientColor = (Color)ps.get("gradientColor");
               if (gradientColor != null) {
                  point.put("gradientColor", ColorUtils.toRGBColorString(gradientColor));
               }
               Color outlineColor = (Color)ps.get("outlineColor");
               if (outlineColor != null) {
                  point.put("outlineColor", ColorUtils.toRGBColorString(outlineColor));
               }
            }
            pointList.add(point);
         }
      }
      data.put("dataPoints", pointList);
      
      return data;
   }
   
   @Override
   @NotNull
   public Map<String,Object> getClientSpec() { 
      Map<String, Object> data = super.getClientSpec();
      data.put("columnType", "GanttChartColumn");
      // Must run before getCellData is used for scaled output, because addBoundsData is what sets
      // targetUnit.
      addBoundsData(data);
      
      if (timeBase != null) {
         data.put("base", timeBase.getTime());
      }
      data.put("barHeight", wdo.get("barHeight"));
      data.put("barMargin", wdo.get("verticalBarMargin"));
      
      return data;
   } 
   
   protected void addBoundsData(Map<String, Object> data) {
      Number upperBound = (Number) wdo.get("upperBound");
      Number lowerBound = (Number) wdo.get("lowerBound");
      if (lowerBound == null) {
         lowerBound = 0d;
      }
      // With no configured upper bound the span length is used, e.g. base 09:00 and end 11:00 give
      // 7,200,000.0 ms; a missing lowerBound has already become 0.
      if (upperBound == null && timeEnd != null) {
         upperBound = (double)(timeBase != null ? (timeEnd.getTime() - timeBase.getTime()) : timeEnd.getTime());
      }
      
      //set target unit based on user supplied unit or the supplied bounds
      targetUnit = (Structure)wdo.get("unit");
      // A unit whose type is not the Duration type is replaced by milliseconds.
      if (targetUnit != null && targetUnit.getType() != durationType) {
         if (durationType != null) {
            targetUnit = millisUnit;
         } else {
            targetUnit = null; //type mismatch with no default
         }
      }
      // With no usable unit, getScaledUnit picks one from the upper bound and both bounds are
      // rescaled into it; a supplied unit leaves the bounds as given, and a missing upper bound
      // leaves targetUnit null.
      if (targetUnit == null && millisUnit != null) {
         if (upperBound != null) {
            targetUnit = UnitUtils.getScaledUnit(millisUnit, upperBound.doubleValue());
            lowerBound = UnitUtils.scaleValue(lowerBound.doubleValue(), millisUnit, targetUnit);
            upperBound = UnitUtils.scaleValue(upperBound.doubleValue(), millisUnit, targetUnit);
         }
      }
      
      data.put("lower", lowerBound);
      data.put("upper", upperBound );
      data.put("unit", UnitUtils.createUnitData(targetUnit));
   }
}
