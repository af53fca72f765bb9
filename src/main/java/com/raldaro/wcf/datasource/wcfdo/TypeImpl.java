package com.raldaro.wcf.datasource.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SimpleType;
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

  protected List<String> interfaceNames = new ArrayList<String>(); //self type interface
  private final Set<String> keywords = new HashSet<String>();

  protected List<Type> interfaces;

  protected boolean hiddenInContextTypeList;
  protected boolean hiddenInQueryTypeList;

  @Nullable
  public Type getSuperType() {
    // The super type's namespace defaults to this type's namespace. A failed lookup is not cached,
    // so every call retries it and logs the error again.
    if (superType == null && superTypeName != null) {
      String ns = superTypeNamespace == null ? namespace : superTypeNamespace;
      superType = TypeRegistry.getType(ns, superTypeName);
      if (superType == null) {
        LOG.error("Super type not found: " + superTypeName);
      }
    }
    return superType;
  }

  public void addInterface(String interfaceName) {
    // Drops the resolved list so that the next getInterfaces call rebuilds it with the new name.
    interfaces = null;
    interfaceNames.add(interfaceName);
  }

  protected Iterator<String> interfacesIterator() {
    return interfaceNames.iterator();
  }

  /**
   * Returns a collection of interfaces that are implemented by this type.
   *
   * @return A collection of interfaces.
   */
  @NotNull
  public Collection<Type> getInterfaces() {
    if (interfaces == null) {
      List<Type> tempInterfaces = new ArrayList<Type>();
      for (String typeName : interfaceNames) {
        // A name containing ':' is taken as qualified and looked up as is. A bare name like "Base"
        // is resolved in this type's namespace.
        int index = typeName.indexOf(':');
        Type type;
        if (index != -1) {
          type = TypeRegistry.getType(typeName);
        } else {
          type = TypeRegistry.getType(namespace, typeName);
        }
        if (type != null) {
          tempInterfaces.add(type);
        } else {
          // Unresolvable interfaces are logged and skipped. The list is still cached, so a type
          // registered later is only picked up after addInterface clears the cache.
          LOG.error("Interface type not found: " + typeName);
        }
      }
      interfaces = tempInterfaces;
    }
    // Returns the cached list itself, so changes made by a caller alter later results.
    return interfaces;
  }

  /**
   * Returns a collection of sub-types of this datatype.
   *
   * @return A collection of sub-types.
   */
  @NotNull
  public Collection<? extends Type> getSubtypes() {
    return Collections.emptyList();
  }

  public void addProperty(@NotNull PropertyImpl property) {
    super.addProperty(property);
    // Properties with no namespace inherit this type's namespace, which getValueType and
    // getThresholdEnumType then use for lookups.
    if (property.getTypeNamespace() == null) {
      property.setTypeNamespace(namespace);
    }
    property.setContainingType(this);
  }

  @Nullable
  public Object getAnnotation(@NotNull String annotationName) {
    return null;
  }

  /**
   * Returns a read-only collection of instances of this type. There may be no instances of a type or there
   * may be multiple instances. This is dependent on the type implementation.
   *
   * @return The collection of instances.
   */
  @NotNull
  public Collection<? extends DataObject> getInstances() {
    return Collections.emptyList();
  }

  /**
   * Returns a single instance from this type that is uniquely identified by the given id.
   * If no instance can be identified to match the given id then this method must return null.
   *
   * @param id The unique id of the desired instance.
   * @return The instance or null.
   */
  @Nullable
  public DataObject getInstance(@NotNull Object id) {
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

  /**
   * Returns this type's name, localized for the specified locale.
   *
   * @param locale Indicates the desired locale in which to localize this type's name.
   * @return The type name for the given locale.
   */
  @NotNull
  public String getName(@NotNull Locale locale) {
    // For example, type "Host" gives the key "type.Host.name", with the plain name as the
    // fallback.
    String key = "type." + this.getName() + ".name";
    return getLocalizedValue(locale, key, getName());
  }

  /**
   * Returns this type's description, localized for the specified locale.
   *
   * @param locale Indicates the desired locale in which to localize this type's description.
   * @return The type description for the given locale.
   */
  @NotNull
  public String getDescription(@NotNull Locale locale) {
    String key = "type." + this.getName() + ".description";
    // An untranslated description falls back to the type name.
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
    return keywords;
  }
}
