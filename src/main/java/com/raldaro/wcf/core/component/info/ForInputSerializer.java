package com.raldaro.wcf.core.component.info;

import com.raldaro.wcf.core.component.GeneratedContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Class providing methods to convert between the old and new formats of the generated-context
 * 'for-input' attribute.
 * <p/>
 * The old format allowed the values true and false. The new format uses the names of the
 * ForInput enum values.
 */
class ForInputSerializer {
    private static final Log LOG = LogFactory.getLog(ForInputSerializer.class);
    /**
     * "false" maps to null, so lookups must use containsKey rather than a null check on get.
     */
    private static final Map<String, GeneratedContext.ForInput> mappingFromOld = new HashMap<String, GeneratedContext.ForInput>(2);

    static {
        mappingFromOld.put("true", GeneratedContext.ForInput.asOptional);
        mappingFromOld.put("false", null);
    }

    private ForInputSerializer() {
    }

    /**
     * Returns the name of the forInput enum value.
     *
     * @param forInput - the forInput enum
     * @return the name of the forInput enum property.
     */
    static String serialize(GeneratedContext.ForInput forInput) {
        return forInput.toString();
    }

    /**
     * Returns the forInput corresponding to the string passed in.  This deserializes from both the old
     * string reference format and the updated one.
     *
     * @param name - the new or old string reference
     * @return the new in-memory representation
     */
    static GeneratedContext.ForInput deserialize(@NotNull String name) {
        // Old values are checked first: "true" yields asOptional and "false" yields null. Any
        // other name must match an enum constant exactly, or valueOf throws
        // IllegalArgumentException.
        if (mappingFromOld.containsKey(name)) {
            LOG.warn("using old value of for-input attribute: " + name);
            return mappingFromOld.get(name);
        }
        return GeneratedContext.ForInput.valueOf(name);
    }

}
