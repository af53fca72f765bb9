/*
 * String constants for the element and attribute names of the XML type format, shared by
 * implementing them. TypeReader compares the names it reads against these values, so changing a
 * value changes which XML the reader accepts.
 */
package com.raldaro.forge.ui.core.data.serializers;

public interface TypeConstants {
    public static final String TYPES       = "types";
    public static final String NAME        = "name";
    public static final String PARAMETERS  = "parameters";
    public static final String EXTENDS     = "extends";
    public static final String TYPE_CLASS  = "type-class";
    public static final String INSTANCE_CLASS  = "instance-class";
    public static final String TYPE_PROPERTY = "type-property";
    public static final String TYPE_METHOD   = "type-method";

    public static final String IS_REFERENCE = "is-reference";
    public static final String IS_NULLABLE  = "is-nullable";
    public static final String DEFAULT      = "default";
    public static final String GETTER       = "getter";
    public static final String SETTER       = "setter";

    public static final String METHOD         = "method";
    public static final String TYPE_PARAMETERS         = "type-parameters";
    public static final String RETURN_TYPE    = "return-type";
    public static final String IS_RETURN_NULLABLE = "is-return-nullable";
    public static final String ABSTRACT = "abstract";

    public static final String PARAMETER = "parameter";

    public static final String SCRIPT     = "script";

    public static final String EVENT     = "event";

    /**
     * Flag attributes such as is-nullable, is-reference, abstract and is-return-nullable count as
     * set only when their value equals this string exactly, so "True" or "yes" read as false.
     */
    public static final String TRUE      = "true";

    public static final String FUNCTION = "function";

    public static final String IMPORT = "import";
}
