/*
 * String runtime value kind that adds no members of its own.
 */
package com.raldaro.wcf.core.module.runtimevalue;

public interface RichTextTemplateRuntimeValue extends StringRuntimeValue
{}
