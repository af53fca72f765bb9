package com.raldaro.wcf.core.module;

import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.services.usage.Usage;

import java.io.IOException;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A unit-testable Entity whose implementation kind is given by getFunctionType.
 */
public interface Function extends UnitTestableEntity
{

	/**
	 * One of MAP, SCRIPT, SCRIPT_MAP or JAVA, and never null.
	 */
	@NotNull
	FunctionType getFunctionType();

	boolean isConverter();

	void setConverter(boolean converter);

	/** Whether the results of this Function should be cached to use later.
	 *
	 * @return whether results of this Function are cached.
	 */
	public boolean cacheResults();

	/**
	 * If this type is not list, the function can be called with objects of this type. If this type is list, the function
	 * will take a list of values as input. The objects in the list will have this type.
	 *
	 * @return the type of input this function takes natively.
	 */
	@Nullable
	Type getInputType();

	/**
	 * Returns the inputs for this Function, in order from first to last.
	 *
	 * @return the inputs for this function.
	 */
	@NotNull
	Collection<TypedInput> getInputs();

	/**
	 * Unlike getInputType, the output type is held as an id. Whether the result is a single value
	 * or a list is given separately by isOutputList.
	 */
	String getOutputTypeId();

	/**
	 * Only the type id changes, and the list flag is set through setOutputList.
	 */
	void setOutputTypeId(String newValue);

	/**
	 * Determines if the returned value is generally one value or a list of values of the output type.
	 *
	 * @return whether the return type is a list (if <code>true</code>) or just a single value.
	 */
	boolean isOutputList();

	/**
	 * Sets whether the return type is a list of the type that it would otherwise be expected to be.
	 *
	 * @param newValue whether the return type is a list of values.
	 * @see #isOutputList()
	 */
	void setOutputList(boolean newValue);

	/**
	 * Adds to <code>usages</code> the usages of the given Entity in this Function.
	 *
	 * @param usages the set to which found usages are added
	 * @param entityToCheckFor the Entity to look for.
	 * @param context the Entity where it is referenced
	 */
	void checkEntityUsages (@NotNull Entity entityToCheckFor, @Nullable Entity context, Set<Usage> usages);

	/**
	 * Checks whether this (typically a new) Function can be stored in the Module.
	 *
	 * @param locale the Locale to use for error messages
	 * @return if this cannot store the entity, returns some descriptor of the problems; else returns null
	 */
	@Nullable
	String canStore(Locale locale);

	/**
	 * Stores this function.
	 */
	public void store() throws IOException;
}
