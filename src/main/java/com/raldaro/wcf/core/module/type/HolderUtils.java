/*
 * Turns the raw values gathered while parsing data object module files into typed values, and
 * resolves type names against a namespace or the global type registry. findType handles plain and
 * colon-qualified names. parseValue chooses a conversion from the target type's instance class,
 * recurses over lists for multi-valued properties, resolves references to existing instances, and
 * hands nested ObjectHolders back to build DataObjects. ObjectHolder, PropertyHolder and
 * ValueHolder all route their values through here.
 */
package com.raldaro.wcf.core.module.type;

import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;

/**
 * Helper methods.
 */
public class HolderUtils {

    /**
     * The log.
     */
    private static final Log LOG = LogFactory.getLog(HolderUtils.class);

    /**
     * This is a helper class so it should not be instantiated.
     */
    private HolderUtils() {
        super();
    }

    /**
     * Returns null when no type matches. Unqualified names are looked up only in the given
     * namespace.
     */
    @Nullable
    static Type findType(@NotNull Namespace namespace, @NotNull String typeName) {

        // Find the location of the colon in the type name, if it has a colon. If it doesn't have a colon than
        // look for the type in the current namespace
        int colonIndex = typeName.indexOf(':');
        if (colonIndex == -1) {
            return namespace.getType(typeName);
        }

        // If we found a colon look for the type either in this name space or in the type registry
        String namespaceName = typeName.substring(0, colonIndex);
        // The split is at the first colon: "ns:Foo" gives namespace "ns" and local name "Foo".
        String localName = typeName.substring(colonIndex + 1);
        // A prefix equal to the current namespace's own name is resolved inside that namespace
        // instead of through the registry.
        return namespace.getName().equals(namespaceName) ? namespace.getType(localName) :
                TypeRegistry.getType(namespaceName, localName);
    }

    @Nullable
    static Object parseValue(@NotNull Namespace namespace, @Nullable Object holder, @NotNull Type type,
                             boolean many, boolean reference) {

        // The first matching branch wins, so the type-of-types check comes before the reference
        // check, and the reference check comes before nested objects.
        Object result = null;
        if (many) {
            // A multi-valued holder that is not a List leaves the result null. Each element is
            // parsed as a single value with the same reference flag.
            if (holder instanceof List) {
                @SuppressWarnings("unchecked")
                List<Object> holderList = (List<Object>) holder;
                List<Object> values = new ArrayList<Object>(holderList.size());
                for (Object value : holderList) {
                    values.add(parseValue(namespace, value, type, false, reference));
                }
                result = values;
            }
        } else {

            Class<?> instanceClass = type.getInstanceClass();
            if (instanceClass.equals(Boolean.class)) {
                String value = (String) holder;
                // Matching is case-sensitive: "" and "true" give TRUE, "True" or "yes" give FALSE,
                // and a null holder gives null.
                result = value == null ? null : value.length() == 0 || "true".equals(value) ? Boolean.TRUE : Boolean.FALSE;
            } else if (instanceClass.equals(Integer.class)) {
                try {
                    result = Integer.parseInt((String) holder);
                } catch (NumberFormatException e) {
                    // Malformed numeric text is logged and leaves the result null rather than
                    // failing the load.
                    LOG.warn("Error parsing integer value", e);
                }
            } else if (instanceClass.equals(Long.class)) {
                try {
                    result = Long.parseLong((String) holder);
                } catch (NumberFormatException e) {
                    LOG.warn("Error parsing long value", e);
                }
            } else if (instanceClass.equals(Float.class)) {
                try {
                    result = Float.parseFloat((String) holder);
                } catch (NumberFormatException e) {
                    LOG.warn("Error parsing float value", e);
                }
            } else if (instanceClass.equals(Double.class)) {
                try {
                    result = Double.parseDouble((String) holder);
                } catch (NumberFormatException e) {
                    LOG.warn("Error parsing double value", e);
                }
            } else if (instanceClass.equals(String.class)) {
                // Surrounding whitespace is trimmed, and blank or null text becomes null.
                result = StringUtils.trimToNull((String) holder);
            } else if (instanceClass.equals(Date.class)) {
                try {
                    // The text is read as a JiBX dateTime in milliseconds; a parse error is logged
                    // and yields null.
                    result = new Date(Utility.parseDateTime((String) holder));
                } catch (JiBXException e) {
                    LOG.warn("Error parsing date: " + e.getMessage());
                }
            } else if (type == TypeRegistry.WCF_TYPE) {
                String typeName = (String) holder;
                result = HolderUtils.findType(namespace, typeName);
                if (result == null) {
                    LOG.warn("Referenced type not found: " + typeName);
                }
            } else if (reference) {
                String text = (String) holder;
                if (text != null) {
                    // Reference text is either a bare key or "TypeName|key", split at the first
                    // '|'. For example "ns:Color|red" looks up type ns:Color, then its instance
                    // "red".
                    int separatorIndex = text.indexOf('|');
                    Type actualType;
                    String key;
                    if (separatorIndex == -1) {
                        actualType = type;
                        key = text;
                    } else {
                        String typeName = text.substring(0, separatorIndex);
                        key = text.substring(separatorIndex + 1);
                        actualType = HolderUtils.findType(namespace, typeName);
                        if (actualType == null) {
                            LOG.warn("Type for reference not found: " + typeName);
                            return null;
                        }
                    }
                    result = actualType.getInstance(key);
                    if (result == null) {
                        LOG.warn("Referenced object not found: " + text);
                    }
                }
            } else if (holder instanceof ObjectHolder) {
                // The declared type is passed so the holder can check its own subtype, and the
                // result may be null.
                result = ((ObjectHolder) holder).createObject(namespace, type);
            } else {
                // PropertyHolder.createProperty rethrows this as a DataSourceException.
                throw new IllegalStateException("Can't parse value of type: " + type.getQualifiedName());
            }
        }
        return result;
    }
}
