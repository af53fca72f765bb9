package com.raldaro.wcf.components.perspectives;

import com.raldaro.wcf.components.util.BaseListWrapper;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextManager;
import com.raldaro.wcf.core.util.severity.Severity;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Provides list of data objects associated with a perspective and a specific severity.
 */
public class PerspectivesObjectList extends BaseListWrapper<DataObject> {

   @NotNull
   private final DataObject perspective;
   @NotNull
   private final String listName;
   @NotNull
   private final String countName;

   /**
    * Standard constructor.
    *
    * @param perspective The entire perspective.
    * @param severity    The severity to get a list from.
    */
   public PerspectivesObjectList(@NotNull final DataObject perspective, @NotNull final Severity severity) {
      this.perspective = perspective;

      // Each severity selects a pair of property names on the perspective. None and any unlisted
      // severity both fall back to the all-objects list and all count.
      switch (severity) {
         case none: {
            listName = PerspectivesViewer.ALL_OBJECTS;
            countName = PerspectivesViewer.ALL_COUNT;
            break;
         }
         case normal: {
            listName = PerspectivesViewer.NORMAL_OBJECTS;
            countName = PerspectivesViewer.NORMAL_COUNT;
            break;
         }
         case warning: {
            listName = PerspectivesViewer.WARNING_OBJECTS;
            countName = PerspectivesViewer.WARNING_COUNT;
            break;
         }
         case critical: {
            listName = PerspectivesViewer.CRITICAL_OBJECTS;
            countName = PerspectivesViewer.CRITICAL_COUNT;
            break;
         }
         case fatal: {
            listName = PerspectivesViewer.FATAL_OBJECTS;
            countName = PerspectivesViewer.FATAL_COUNT;
            break;
         }
         default: {
            listName = PerspectivesViewer.ALL_OBJECTS;
            countName = PerspectivesViewer.ALL_COUNT;
            break;
         }
      }
   }

   @SuppressWarnings({"unchecked"})
   @Override
   @NotNull
   protected List<DataObject> getList() {
      // The list is read again from the current thread's context on every call, so it follows that
      // context's time range and timestamp at access time, not at construction.
      final ComponentContext componentContext = ContextManager.getContext();
      final SpecificTimeRange str = componentContext.getTimeRange().createTimeRange(componentContext.getTimestamp());
      final List<DataObject> objects = (List<DataObject>)perspective.get(listName, str);
      // A missing property yields an empty list, so callers never see null.
      return objects != null ? objects : Collections.<DataObject>emptyList();
   }

   /**
    * Checks if underlying list's equal to some object.
    *
    * @param o The object to check against.
    * @return True iff they're equal.
    * @see java.util.List#equals(Object)
    */
   @Override
   public boolean equals(final Object o) {
      // The comparison uses a freshly fetched list, so the result can change between calls when
      // the context time range or timestamp changes.
      return getList().equals(o);
   }

   /**
    * Hash code for the underlying list.
    *
    * @return The hash code.
    * @see java.util.List#hashCode()
    */
   @Override
   public int hashCode() {
      // Follows the list fetched now, so the value can differ between calls for the same wrapper.
      return getList().hashCode();
   }
}
