// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): converts between strings and values.
package com.raldaro.wcf.jclass.util;

public class JCTypeConverter {
    private JCTypeConverter() {
    }

    /** The value whose string matches the name, ignoring case, or the default. */
    public static int toEnum(String name, String[] strings, int[] values, int defaultValue) {
        if (name != null) {
            for (int i = 0; i < strings.length && i < values.length; i++) {
                if (strings[i].equalsIgnoreCase(name.trim())) {
                    return values[i];
                }
            }
        }
        return defaultValue;
    }

    /** The string of the value, or null when no value matches. */
    public static String fromEnum(int value, String[] strings, int[] values) {
        for (int i = 0; i < strings.length && i < values.length; i++) {
            if (values[i] == value) {
                return strings[i];
            }
        }
        return null;
    }
}
