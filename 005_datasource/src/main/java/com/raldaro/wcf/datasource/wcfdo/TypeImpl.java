/*
 * Provides a base for data types that look up their super type and interfaces by name through
 * TypeRegistry and cache the results. Interface names are stored as added and become Type objects
 * only when getInterfaces runs; adding a name clears that cache. Added properties are bound to
 * this type and take its namespace when they have none. Localized text comes from a lookup the
 * subclass supplies.
 */
package com.raldaro.wcf.datasource.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.AbstractType;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TypeImpl extends AbstractType<Type, Property> implements Type {

   private static final Log LOG = LogFactory.getLog(TypeImpl.class);

   protected boolean reloadable;
   protected List<String> interfaceNames = new ArrayList<String>();
   private final Set<String> keywords = new HashSet<String>();
   protected List<Type> interfaces;
   protected boolean hiddenInContextTypeList;
   protected boolean hiddenInQueryTypeList;

   @Override
   @Nullable
   public Type getSuperType() {
      // The lookup runs on first call; if the name stays unresolved, superType remains null, so
      // every later call looks it up and logs again.
      if (superType == null && superTypeName != null) {
         String ns = (superTypeNamespace == null ? namespace : superTypeNamespace);
         superType = TypeRegistry.getType(ns, superTypeName);
         if (superType == null) {
            LOG.error("Super type not found: " + superTypeName);
         }
      }
      return (Type) superType;
   }

   public void addInterface(String interfaceName) {
      // Clearing the cache makes the next getInterfaces call rebuild the list with the new name.
      interfaces = null;
      interfaceNames.add(interfaceName);
   }

   protected Iterator<String> interfacesIterator() {
      return interfaceNames.iterator();
   }

   @NotNull
   public Collection<Type> getInterfaces() {
      if (interfaces == null) {
         List<Type> tempInterfaces = new ArrayList<Type>();
         for (String typeName : interfaceNames) {
            Type type;
            // A name with a colon, such as ns:Base, is looked up as given; a bare name like Base
            // is looked up in this type's own namespace.
            int index = typeName.indexOf(':');
            if (index != -1) {
               type = TypeRegistry.getType(typeName);
            } else {
               type = TypeRegistry.getType(namespace, typeName);
            }
            if (type != null) {
               tempInterfaces.add(type);
            } else {
               // Unknown names are skipped, and the shortened list is still cached.
               LOG.error("Interface type not found: " + typeName);
            }
         }
         interfaces = tempInterfaces;
      }
      return interfaces;
   }

   public void addProperty(@NotNull PropertyImpl property) {
      super.addProperty(property);
      // Only a missing namespace is filled in, so an explicitly set one is kept.
      if (property.getTypeNamespace() == null) {
         property.setTypeNamespace(namespace);
      }
      property.setContainingType(this);
   }

   @Nullable
   public Object getAnnotation(@NotNull String annotationName) {
      return null;
   }

   @NotNull
   public Collection<? extends DataObject> getInstances() {
      return Collections.emptyList();
   }

   @Nullable
   public DataObject getInstance(@NotNull Object key) {
      return null;
   }

   public boolean isReloadable() {
      return reloadable;
   }

   public boolean isHiddenInQueryTypeList() {
      return hiddenInQueryTypeList;
   }

   public boolean isHiddenInContextTypeList() {
      return hiddenInContextTypeList;
   }

   @NotNull
   public String getName(@NotNull Locale locale) {
      // For a type named Order the key is type.Order.name, and the plain name is returned when no
      // localized value exists.
      String key = "type." + getName() + ".name";
      return getLocalizedValue(locale, key, getName());
   }

   @NotNull
   public String getDescription(@NotNull Locale locale) {
      String key = "type." + getName() + ".description";
      // The description also falls back to the name.
      return getLocalizedValue(locale, key, getName());
   }

   public boolean isEnum() {
      return TypeSupport.isAssignableFrom(TypeRegistry.WCF_ENUM, this);
   }

   @NotNull
   protected abstract String getLocalizedValue(@NotNull Locale locale, @NotNull String key, @NotNull String defaultValue);

   protected void addKeyword(String keyword) {
      keywords.add(keyword);
   }

   protected Iterator<String> keywordsIterator() {
      return keywords.iterator();
   }

   @NotNull
   public Set<String> getKeywords() {
      // The field itself is returned, so callers see later additions and their own changes reach
      // this type.
      return keywords;
   }
}
