package com.raldaro.wcf.data.query;

/**
 * Defines valid comparison operators to be used in a structured query condition.
 */
public enum ComparisonOperator {
    /**
     * Lest hand side value exactly matches the value on the right.
     * <ul>
     * <li>Types must be same, or left side must be a sub-type of the right side</li>
     * <li>Case must only be considered if operation is between two strings _and_ isCaseInsensitive returns true</li>
     * </ul>
     */
    equals,
    /**
     * Lest hand side value does not exactly match the value on the right.
     * <ul>
     * <li>Types must be same, or left side must be a sub-type of the right side</li>
     * <li>Case must only be considered if operation is between two strings</li>
     * </ul>
     */
    notEquals,
    /**
     * Lest hand side value strictly greater-than value on the right.
     * <ul>
     * <li>Types must be same, or be numeric (long or double)</li>
     * <li>if types are numeric, value can be compared as numbers even if types do not match</li>
     * <li>if types are String, values are compared lexicographically</li>
     * <li>comparing any other combination of types is undefined</li>
     * <li>Case should only be considered if operation is between two strings</li>
     * </ul>
     */
    greater,
    /**
     * Lest hand side value greater-than or equivalent to value on right.
     * <ul>
     * <li>Same behavior as {@link ComparisonOperator#greater}</li>
     * </ul>
     */
    greaterOrEquals,
    /**
     * Lest hand side value strictly less than value on the right.
     * <ul>
     * <li>Same behavior as {@link ComparisonOperator#greater}</li>
     * </ul>
     */
    less,
    /**
     * Lest hand side value less-than or equivalent to value on right.
     * <ul>
     * <li>Same behavior as {@link ComparisonOperator#greater}</li>
     * </ul>
     */
    lessOrEquals,
    /**
     * Lest hand side case-insensitively contains value on the right. Only available for two string paths or a string
     * path and a string value.
     */
    like,
    /**
     * Lest hand side matches the regular expression. Throws an error _unless_ RHS refers to a call to
     * string.get("comparisonValue") and the object at that location is a String containing a valid regular expression
     * <ul>
     * <li>Case should not be considered</li>
     * </ul>
     */
    regExp,
    /**
     * Lest hand side value is contained in a set of one or more objects. If the path on right-hand side resolves to
     * multiple values, a contains check must pass for each value to be successful. If the path on the right-hand side
     * cannot be resolved relative to the result of the path on the left-hand side, the operation should fall back to an
     * equals comparison.
     * <ul>
     * <li>Case should not be considered</li>
     * </ul>
     */
    in,
    /**
     * Any object at resolved from the path expression on the left-hand side contains the resolved from the path
     * expression on the right hand side. Can accept a list of objects on the left-hand side as only the path
     * expression on the right-hand-side will be resolved at numObjects > 1.
     * <ul>
     * <li>Case should not considered</li>
     * </ul>
     */
    contains,
    /**
     * Lest hand side does not contain the value on the right. Must be applied to two valid paths OR a valid path and a
     * constant value.
     * <ul>
     * <li>Case should not be considered</li>
     * </ul>
     */
    notContains,
    /**
     * Left hand side starts with the string value on the right.
     * <ul>
     * <li>Object at LHS must be a string or resolve to a string</li>
     * <li>String is case-insensitive if isCaseInsensitive evaluates to true</li>
     * </ul>
     */
    startsWith,
    /**
     * Left hand side ends with the string value on the right.
     * <ul>
     * <li>Object at LHS must be a string or resolve to a string</li>
     * <li>String is case-insensitive if isCaseInsensitive evaluates to true</li>
     * </ul>
     */
    endsWith,
    /**
     * Left hand side references the same object as the RHS
     */
    is,
    /**
     * Left hand does not reference the same side as the RHS
     */
    isNot,
    /**
     * This comparison operator takes no lhs/rhs. Instead lhs is set to "true" for use in custom implementations of
     * the ConfigurableQuery interface.
     */
    isTrue,
    /**
     * This comparison operator takes no lhs/rhs. Instead lhs is set to "false" for use in custom implementations of
     * the ConfigurableQuery interface.
     */
    isFalse;
}
