/*
 * Runtime value kind that adds no members to RuntimeValue; visitors dispatch on it.
 */
package com.raldaro.wcf.core.module.runtimevalue;

public interface CreateDataObjectRuntimeValue extends RuntimeValue
{}
