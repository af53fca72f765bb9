/*
 * Converts raw values read from stored type definitions into typed Java values. findType resolves
 * plain or namespace-qualified type names. parseValue picks a conversion by the target type's
 * instance class, walks lists element by element, and builds references and nested objects. Most
 * parse failures are logged and yield null instead of throwing.
 */
package com.raldaro.wcf.core.module.types;

import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class HolderUtils {
  private static final Log LOG = LogFactory.getLog(HolderUtils.class);
  /**
   * A single shared formatter. SimpleDateFormat is not thread-safe, so every parse below
   * synchronizes on it.
   */
  private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

  static {
    // Dates are stored in UTC
    FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  private HolderUtils() {
  }

  // Qualified name can be a namespace-qualified name if not reference to system type: namespace:name
  @Nullable
  static Type findType(@NotNull Namespace namespace, @NotNull String typeName) {
    // For example "ns:Foo" splits into "ns" and "Foo", and "Foo" with no colon is looked up in the
    // given namespace.
    int i = typeName.indexOf(':');
    if (i == -1) {
      return namespace.getType(typeName);
    } else {
      String ns = typeName.substring(0, i);
      String n = typeName.substring(i+1);
      // A prefix equal to this namespace's own name stays local, so types in a namespace still
      // being loaded resolve without going through the registry.
      return namespace.getName().equals(ns) ? namespace.getType(n) : TypeRegistry.getType(ns, n);
    }
  }

  @Nullable
  static Object parseValue(@NotNull Namespace namespace, @Nullable Object holder, @NotNull Type type, boolean many, boolean reference) {
    Object v = null;
    // When many is set, a holder that is not a List leaves v null. Each element is parsed with
    // many cleared, so lists do not nest.
    if (many) {
      if (holder instanceof List) {
        List<?> hl = (List<?>) holder;
        List<Object> l = new ArrayList<Object>(hl.size());
        for (Object item : hl) {
          l.add(parseValue(namespace, item, type, false, reference));
        }
        v = l;
      }
    } else {
      Class<?> instanceClass = type.getInstanceClass();
      if (instanceClass.equals(Boolean.class)) {
        String value = (String) holder;
        // Accept anything besides "" and "true" as false
        v = value.length() == 0 || "true".equals(value) ? Boolean.TRUE : Boolean.FALSE;
      } else if (instanceClass.equals(Integer.class)) {
        try {
          v = Integer.parseInt((String) holder);
        } catch (NumberFormatException e) {
          LOG.warn("Error parsing integer value", e);
        }
      } else if (instanceClass.equals(Long.class)) {
        try {
          v = Long.parseLong((String) holder);
        } catch (NumberFormatException e) {
          LOG.warn("Error parsing long value", e);
        }
      } else if (instanceClass.equals(Float.class)) {
        try {
          v = Float.parseFloat((String) holder);
        } catch (NumberFormatException e) {
          LOG.warn("Error parsing float value", e);
        }
      } else if (instanceClass.equals(Double.class)) {
        try {
          v = Double.parseDouble((String) holder);
        } catch (NumberFormatException e) {
          LOG.warn("Error parsing double value", e);
        }
      } else if (instanceClass.equals(String.class)) {
        // Whitespace-only or empty text becomes null, and surrounding spaces are removed.
        v = StringUtils.trimToNull((String) holder);
      } else if (instanceClass.equals(Date.class)) {
        try {
          synchronized (FORMAT) {
            v = FORMAT.parse((String) holder);
          }
        } catch (ParseException e) {
          LOG.warn("Error parsing date: " + e.getMessage());
        }
      } else if (type == TypeRegistry.WCF_TYPE) {
        String typeName = (String) holder;
        v = findType(namespace, typeName);
        if (v == null) {
          LOG.warn("Referenced type not found: " + typeName);
        }
      } else if (reference) {
        String text = (String) holder;
        if (text != null) {
          // Separate namespace
          Type actualType;
          String key;
          // A reference may carry its type before a '|': "ns:Foo|k1" uses type ns:Foo and key
          // "k1", while "k1" alone uses the declared type.
          int s = text.indexOf('|');
          if (s == -1) {
            actualType = type;
            key = text;
          } else {
            String typeName = text.substring(0, s);
            key = text.substring(s+1);

            actualType = findType(namespace, typeName);
            if (actualType == null) {
              LOG.warn("Type for reference not found: " + typeName);
              // An unknown explicit type aborts with null rather than falling back to the declared
              // type.
              return null;
            }
          }
          
          v = actualType.getInstance(key);
          if (v == null) {
            LOG.warn("Referenced object not found: " + text);
          }
        }
      } else if (holder instanceof ObjectHolder) {
        v = ((ObjectHolder) holder).createObject(namespace, type);
      } else {
        // Reached when the holder matches no conversion, for example a non-reference complex type
        // whose holder is not an ObjectHolder.
        throw new IllegalStateException("Can't parse value of type: " + type.getQualifiedName());
      }
    }
    return v;
  }
}
