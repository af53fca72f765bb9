/*
 * Base property that resolves its value type and threshold enum type lazily from the type registry
 * by namespace and name. It builds localization keys from the containing type's name and the
 * property's name, and leaves the lookup to a subclass's getLocalizedValue. In this class,
 * annotations and unit return null, and precision falls back to Integer.MAX_VALUE when it is
 * unset.
 */
package com.raldaro.wcf.datasource.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.AbstractProperty;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PropertyImpl extends AbstractProperty<Type, Property> implements Property {

  private static final Log LOG = LogFactory.getLog(PropertyImpl.class);

  protected Type type;

  protected Integer precision;
  protected String thresholdEnumTypeName;
  protected boolean isTimeRangeRequired;

  @Nullable
  public Type getValueType() {
    // The registry result is cached in type only when it is non-null, so a failed lookup is
    // repeated on every call.
    if (type == null) {
      type = TypeRegistry.getType(typeNamespace, typeName);
    }
    return type;
  }

  @Nullable
  @Deprecated
  public Type getType() {
    // Logs a warning carrying a stack trace of the current call, so callers of the deprecated
    // method can be located, then delegates.
    LOG.warn("The method Property.getType is deprecated, please use Property.getValueType (invoked on type: \"" + containingType.getQualifiedName() + "\", property: \"" + name + "\")", new UnsupportedOperationException().fillInStackTrace());
    return getValueType();
  }

  @Nullable
  public Object getAnnotation(@NotNull String annotationName) {
    return null;
  }

  @Nullable
  public DataObject getUnit() {
    return null;
  }

  @Override
  public int getPrecision() {
    if (precision == null) {
      return Integer.MAX_VALUE;
    }
    return precision;
  }

  public boolean isTimeRangeRequired() {
    return isTimeRangeRequired;
  }

  public Type getThresholdEnumType() {
    if (StringUtils.isEmpty(thresholdEnumTypeName)) {
      return null;
    }
    // The lookup uses the namespace from getTypeNamespace. An empty name yields null, but a
    // missing or non-enum type throws.
    String nameSpace = getTypeNamespace();
    com.raldaro.wcf.data.wcfdo.Type baseType = TypeRegistry.getType(nameSpace, thresholdEnumTypeName);
    if (baseType == null) {
      throw new IllegalStateException("Type not found: " + nameSpace + ':' + thresholdEnumTypeName);
    } else if (!baseType.isEnum()) {
      throw new IllegalStateException("type: " + nameSpace + "." + thresholdEnumTypeName + " is unexpectedly not an EnumType");
    }
    return baseType;
  }

  /**
   * Returns this property's name, localized for the specified locale.
   *
   * @param locale Indicates the desired locale in which to localize this property's name.
   * @return The property name for the given locale.
   */
  @NotNull
  public String getName(@NotNull Locale locale) {
    String key = "type." + this.getContainingType().getName() + ".property." + this.getName() + ".name";
    return getLocalizedValue(locale, key, getName());
  }

  /**
   * Returns this property's description, localized for the specified locale.
   *
   * @param locale Indicates the desired locale in which to localize this property's description.
   * @return The property description for the given locale.
   */
  @NotNull
  public String getDescription(@NotNull Locale locale) {
    String key = "type." + this.getContainingType().getName() + ".property." + this.getName() + ".description";
    // Passes the property name, not a description, as the default; for example, property size on
    // type Box uses key type.Box.property.size.description.
    return getLocalizedValue(locale, key, getName());
  }

  @NotNull
  protected abstract String getLocalizedValue(@NotNull Locale locale, @NotNull String key, @NotNull String defaultValue);
}
