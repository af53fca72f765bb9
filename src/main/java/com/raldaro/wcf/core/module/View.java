package com.raldaro.wcf.core.module;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.core.util.ViewPriority;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The top-level view definition.
 *
 */
public interface View extends ComponentEntity, EntityWithRoles  {

    String NESTED_ID = "nested";

    boolean isLegacyContext();

    void setLegacyContext(boolean legacyContext);

    boolean isAllowed(@NotNull final String type, @NotNull final String typeId);

    boolean isPreferred(@NotNull final String type, @NotNull final String typeId);

    boolean isNested();
    
   /**
    * @return The priority associated with the view (the lowest priority views are chosen first by the application)
    * or {@code null} to signify that the view should never be returned, only be chosen explicitly by name.
    */
   @Nullable ViewPriority getPriority();

   /**
    * Assigns the priority describing when the view will be chosen by the framework.
    *
    * @param priority The new priority for the view, never {@code null}. However, if the view is automatically
    * generated, the previous priority will be kept as long as the priority is still valid.
    */
   void setPriority(final ViewPriority priority);
   
   /**
    * Tells when the view requests that page outcomes of this view are refreshed.
    * @return The refresh interval in milliseconds. 0 or negative values means "no refresh".
    */
   int getRefreshInterval();

   /**
    * Sets the refresh interval in milliseconds.
    * @param refreshInterval A value in milliseconds. Use values less than or equal
    * to zero to deactivate automatic refresh.
    */
   void setRefreshInterval(final int refreshInterval);

   /**
    * Tells whether the default refresh interval or whether the specified outcome
    * has a specific interval.
    * @param key The key of the specific outcome.
    * @return A value in milliseconds. A value less or equal to zero means no refresh.
    */
   int getRefreshInterval(@NotNull String key);

   /**
    * Checks if this view is usable in the given purpose.
    *
    * @param purpose The desired purpose. Not null.
    * @return {@code true} if the view can be used in the given purpose.
    */
   boolean hasPurpose(final Purpose purpose);

   /**
    * Returns the view's purposes.
    *
    * @return Returns a non-null, potentially empty, collection. Changing the collection will not affect the original one.
    */
   @NotNull Set<Purpose> getPurposes();

   /**
    * Set the purpose of the view
    */
   void setPurposes(@NotNull final Collection<Purpose> purposes);
   
   /**
    * @return The collection of custom purposes that are associated with this view.
    */
   @NotNull Collection<String> getCustomPurposes();

   /**
    * Sets the custom purposes for this view.
    *
    * @param customPurposes Optional list of custom purposes.
    */
   void setCustomPurposes(final Collection<String> customPurposes);
   
    /**
     * @param role The role to test.
     * @return {@code true} if the role is present, either in this view, or at a higher level.
     */
    boolean hasRelevantRole(final String role);

    /**
     * Checks if the given role is allowed for this view.
     *
     * @param role The role to test.
     *
     * @return {@code true} if this view allows the given role.
     */
    boolean hasAllowedRole(@NotNull final String role);

   /**
    * @return When this view displays a time series, returns {@code true} if
    * the bottom toolbar should show the time range menu popup, {@code false}
    * if the default menu is used.
    */
   boolean getShowTimeRangeMenu();

   /**
    * Returns the view's primary input.
    *
    * @return The primary input or null if the view contains no data. The primary input may be only the first one of
    * potentially many other inputs but is the most relevant for the main user interaction. If the primary input is
    * empty (collection based) but allows multiple inputs (list based), this method returns {@code null}.
    */
   @Nullable ContextInput getPrimaryContextInput();

   /**
    * Informs if this view holds a default time range.
    * A default time range is a view of a time series that has
    * a default time range value.
    *
    * @return Returns true if the inputs declare some default
    * values.
    */
   boolean hasDefaultTimeRange();

   /**
    * Registers a listener for view events.
    *
    * @param listener A non-null listener.
    */
   void addListener(@NotNull final ViewListener listener);

   /**
    * @return A non-null, potentially empty, collection of listeners.
    */
   @NotNull Collection<ViewListener> getListeners();

   /**
    * Sets the modification date to the current time.
    */
   void touch();

   /**
    * Informs all listeners that this view has changed.
    *
    * @param cause The trigger that is causing this view to change. This will be stored in the event and
    * will be taken into account by the receivers to avoid loops.
    */
   void fireViewChangedEvent(@NotNull final Object cause);

   /**
    * List of the list of possible purposes for the view.
    */
   enum Purpose {
      /**
       * Each constant is looked up by name(): in the i18n keys "purpose.<name>" and
       * "purpose.<name>.description", and in the metadata instance used by getDataObject. Adding
       * or renaming a constant therefore needs matching resource keys and a matching metadata
       * entry.
       */
      dashboard, dialog, diagnostic, feed, homepage, menu, monitor, page, pagelet, portal, portlet, report, reportlet, summary, form, globalAction, dataView;

      /**
       * The DataObject type definition for the purposes.
       */
      public static final Type TYPE = Metadata2NamespaceLoader.getType("Purpose");

      /**
       * Filled on first use and shared by every caller, since each enum constant exists once. No
       * lock guards it, so concurrent first calls may each do the lookup, and the last write is
       * kept.
       */
      private DataObject dataObject;

      /**
       * Returns the display name for the purpose.
       */
      public String getDisplayName(@NotNull final Locale locale) {
         // For homepage the key is "purpose.homepage".
         return Constants.I18N.getString(locale, "purpose." + name());
      }

      /**
       * Return the description of the purpose.
       *
       * @param locale The locale to use to generate the description.
       *
       * @return Not-null human text.
       */
      public String getDescription(@NotNull final Locale locale) {
         // For report the key is "purpose.report.description".
         return Constants.I18N.getString(locale, "purpose." + name() + ".description");
      }

       /**
        * Returns the DataObject representation of this enum value that can be used in the Attribute module configurations.
        *
        * @return Not null.
        */
      public DataObject getDataObject() {
         // The lookup runs only here, not at class load. The assert fires only when assertions are
         // enabled; otherwise a missing instance returns null, and the lookup runs again on each
         // call.
         if (dataObject == null) {
            dataObject = TYPE.getInstance(name());
            assert dataObject != null : "Missing purpose in the metadata namespace: " + name();
         }
         return dataObject;
      }
   }  

   /**
    * List of ways to filter views based on their properties.
    */
   enum FilterBy {
      /**
       * All legal views.
       */
      all,

      /**
       * Validate for the given purpose.
       */
      purpose,

      /**
       * Filter by validity.
       */
      validity,

      /**
       * A null value: no filter.
       */
      none
   }
}
