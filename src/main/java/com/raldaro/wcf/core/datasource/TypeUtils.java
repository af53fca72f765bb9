package com.raldaro.wcf.core.datasource;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"UnusedDeclaration"})
public class TypeUtils {

  private static final Log LOG = LogFactory.getLog(TypeUtils.class);

  private TypeUtils() {
  }

  /**
   * This returns a string array of size two, the first entry is the data source this type comes from, and the second
   * entry is the type name. For example, The String type as provided by the derby data source would return
   * [derby, String].
   *
   * @param fullyQualifiedTypeName the fully qualified name of the type
   * @param locale                 the locale to use to display key values
   * @return an array of name values
   */
  @NotNull
  public static String[] getDataTypeNames(String fullyQualifiedTypeName, Locale locale) {
    // A null or empty name gives the localized "unknown" for both entries, with no lookup and no
    // log.
    if (StringUtils.isEmpty(fullyQualifiedTypeName)) {
      String unknown = Constants.I18N.getString(locale, "unknown");
      return new String[]{unknown, unknown};
    }

    Type type = TypeRegistry.getType(fullyQualifiedTypeName);
    // A name that cannot be resolved is logged as an error but still yields placeholders instead
    // of throwing.
    if (type == null) {
      LOG.error("cannot resolve type: "+ fullyQualifiedTypeName);
      String unknown = Constants.I18N.getString(locale, "unknown");
      return new String[]{unknown, unknown};
    } else {
      return getDataTypeNames(type, locale);
    }
  }

  /**
   * This methods returns a name of the Type with its namespace.
   *
   * @param type   the type for which to get the name
   * @param locale the locale to use to display key values
   * @return a properly formatted string to represent this item
   */
  @NotNull
  public static String getTypeDisplayName(@Nullable Type type, @NotNull Locale locale) {
    // For example, namespace display name "derby" and type name "String" give "derby:String".
    return type == null
      ? Constants.I18N.getString(locale, "unknown")
      : getNamespaceName(locale, type)+ ':' + type.getName(locale);
  }

  /**
   * This returns a string array of size two, the first entry is the data source this type comes from, and the second
   * entry is the type name. For example, The String type as provided by the derby data source would return
   * [derby, String].
   *
   * @param type   the type to get name information about
   * @param locale the locale to use to display key values
   * @return an array of name values
   */
  @NotNull
  public static String[] getDataTypeNames(@Nullable Type type, @NotNull Locale locale) {
    if (type == null) {
      String unknown = Constants.I18N.getString(locale, "unknown");
      return new String[]{unknown, unknown};
    }

    String dataTypeName = type.getName(locale);
    String dataSourceTypeName = getNamespaceName(locale, type);
    return new String[]{dataSourceTypeName, dataTypeName};
  }

  public static String getNamespaceName(@NotNull Locale locale, @NotNull Type type) {
    // A namespace missing from the registry falls back to "unknown" instead of failing.
    Namespace namespace = TypeRegistry.getNamespace(type.getNamespace());
    return namespace != null ? namespace.getDisplayName(locale) : Constants.I18N.getString(locale, "unknown");
  }

  // Returns {namespace name, type name} like getDataTypeNames. TRUE and INDETERMINATE wrap the
  // type name in a localized list message, while FALSE or null leaves it as is.
  public static String[] getDisplayTypeInfo(Locale locale, @Nullable Type type, TriState list) {
    String dataObjectTypeName, dataSourceTypeName;
    if (type == null) {
      dataObjectTypeName = Constants.I18N.getString(locale, "unknown");
      // The same placeholder is used for both entries, so it can still be wrapped by the list
      // message below.
      dataSourceTypeName = dataObjectTypeName;
    } else {
      dataSourceTypeName = getNamespaceName(locale, type);
      dataObjectTypeName = type.getName(locale);
    }
    if (list == TriState.TRUE) {
      dataObjectTypeName = Constants.I18N.getString(locale, "listOfSomething", dataObjectTypeName);
    } else if (list == TriState.INDETERMINATE) {
      dataObjectTypeName = Constants.I18N.getString(locale, "listOrNot", dataObjectTypeName);
    }
    return new String[]{dataSourceTypeName, dataObjectTypeName};
  }
}
