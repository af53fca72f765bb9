package com.raldaro.wcf.core.module;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A mapping between WCF data types and Quest data types to associate components and actions
 * with types.
 *
 */
public interface TypeMapping extends Definition {
   /**
    * The string used as a suffix on the simple datatype name
    * to designate that this is the same type, but a list of
    * these items.
    */
   String IS_LIST_CONTEXT_SUFFIX = "List";

   /**
    * @return The Quest data source type.
    */
   String getDatasourceType();

   /**
    * Returns a tooltip to show when our WCF Type shows up in the UI.
    *
    * @param locale The locale of the user. Not null.
    *
    * @return A tooltip to describe the type. Not null.
    */
   @NotNull String getDatasourceTypeDisplayName(Locale locale);

   /**
    * @return The data type.
    */
   String getDataType();

   /**
    * @param locale The locale of the user that will be shown this display name.
    *
    * @return The display name of the data type in the specified locale. Never {@code null}.
    */
   @NotNull String getDataTypeDisplayName(Locale locale);

   /**
    * Whether this mapping describes a list of its data type rather than a single item.
    * IS_LIST_CONTEXT_SUFFIX names that list form: "List" appended to the simple type name.
    */
   boolean isListOfType();

   /**
    * @return The default context key for this data type.
    */
   String getDefaultContextKey();

   /**
    * @return {@code true} if this mapping is for a built-in data type.
    */
   boolean isPrimitive();

   /**
    * @return Returns {@code true} if this definition is defined in a module.
    */
   boolean isWCF();

   /**
    * Returns the fully-qualified ID of the renderer component.  If null
    * then there is no renderer for this type.
    * @return The fully qualified ID or null.
    */
   String getRendererId();

   /**
    * Sets the fully-qualified component id that provides the renderer. Use {@code null} to remove the renderer.
    * @param componentId The component id or null to remove renderer.
    */
   void setRendererId(final String componentId);

   /**
    * @return The resource ID of an icon for this type, or {@code null}.
    */
   String getIconId();

   /**
    * Sets the resource ID of an icon to used when rendering the type, or {@code null} to clear it.
    *
    * @param iconId The new resource ID.
    */
   void setIconId(final String iconId);

   /**
    * Returns the the view that rules over our Data Type.
    *
    * @return The Data Type ruling view id.
    */
   String getOverviewViewId();

   /**
    * Sets the ruling view id.
    * @param overviewViewId The view id.
    */
   void setOverviewViewId(final String overviewViewId);
   
   /**
    * Returns the list of flows associated with this data type.
    *
    * @return The flows. Never {@code null}.
    */
   Collection<TypeFlow> getFlows();

   /**
    * Assigns flows to the type.
    *
    * @param flows The new set of flows. May be {@code null} or empty.
    */
   void setFlows(final Collection<TypeFlow> flows);

   /**
    * @return a Map of property mappings where the key is the property
    * id and the value is the PropertyMapping
    */
   Map<String, PropertyMapping> getPropertyMappings();

   /**
    * Sets a map of property mappings where the key is the property
    * id and the value is the PropertyMapping
    * @param mapping The map of property mappings
    */
   void setPropertyMappings(final Map<String, PropertyMapping> mapping);

   /**
    * Adds a property mapping.
    * @param mapping A PropertyMapping
    */
   void addPropertyMapping(final PropertyMapping mapping);

   /**
    * Tests if this type mapping satisfies the given input.
    * @param input An input to test
    *
    * @return {@code true} if the input is satisfied by this type mapping.
    */
   boolean satisfiesInput(final ContextInput input);
}
