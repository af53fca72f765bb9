package com.raldaro.wcf.data.query;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Defines a Condition entailing a comparison between two paths, or one path and a value
 */
public interface ConditionComparison extends Condition {
    /**
     * @return true if the case of lhs and rhs are to be ignored
     */
    boolean isCaseInsensitive();

    /**
     * @return the left hand side of the comparison, which defines by what means to search for objects in types
     * This is one of the following objects:
     * <ol>
     * <li>a String containing the path string (@deprecated)</li>
     * <li>an StructuredReference to traverse one or more objects at the path</li>
     * </ol>
     */
    @NotNull
    Object getLHS();

    /**
     * Deprecated replaced by {@link com.raldaro.wcf.data.query.ConditionComparison#getLHS getLHS}.
     * If the comparison is based on the string value at path => value, then returns the path, null otherwise
     *
     * @return path-representing LHS or null
     */
    @Deprecated
    @Nullable
    String getLhsPath();

    /**
     * Deprecated replaced by {@link com.raldaro.wcf.data.query.ConditionComparison#getLHS getLHS}.
     * If the comparison is based on a fixed value at path => value, then returns the value, null otherwise
     *
     * @return value LHS or null
     */
    @Deprecated
    @Nullable
    String getLhsValue();

    /**
     * @return the comparison operator perform on lest hand side and right hand side of the condition
     */
    @NotNull
    ComparisonOperator getOperator();

    /**
     * @return the right hand side of the comparison, this is one of the following objects:
     * <ol>
     * <li>a String containing the path string, or a value string (@deprecated)</li>
     * <li>an Object containing the value to compare the left hand side to</li>
     * <li>an StructuredReference to traverse one or more objects at the path</li>
     * </ol>
     */
    @NotNull
    Object getRHS();

    /**
     * Deprecated replaced by {@link com.raldaro.wcf.data.query.ConditionComparison#getRHS getRHS}.
     * If the comparison is based on the string value at path => value, then returns the path, null otherwise
     *
     * @return path-representing RHS or null
     */
    @Deprecated
    @Nullable
    String getRhsPath();

    /**
     * Deprecated replaced by {@link com.raldaro.wcf.data.query.ConditionComparison#getRHS getRHS}.
     * If the comparison is based on a fixed value at path => value, then returns the value, null otherwise
     *
     * @return value RHS or null
     */
    @Deprecated
    @Nullable
    String getRhsValue();
}
