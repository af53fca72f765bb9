package com.raldaro.wcf.core.module;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;

import org.jetbrains.annotations.NotNull;

public interface FunctionWithInputs extends Function
{

	/**
	 * The input names that getBindings binds values to.
	 */
	public Set<String> getInputNames();

	/**
	 * Replaces the inputs with this map, keyed by input name.
	 */
	public void setInputs(Map<String, TypedInput> inputs);

	/**
	 * Provides the input values bound to their names.
	 *
	 * @param inputMap the names of the inputs to bind.
	 * @param values the values to use as inputs to the Function.
	 * @param locale the Locale to use.
	 * @return the Bindings for the inputs (<var>inputMap</var>) specified in <var>values</var>; never
	 *         <code>null</code>.
	 */
	@NotNull
	Bindings getBindings(Set<String> inputMap, @NotNull List<?> values, Locale locale);


}
