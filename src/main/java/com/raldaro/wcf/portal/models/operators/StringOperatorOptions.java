/*
 * Supplies the single shared instance of operator options for text fields. It covers substring,
 * exact, prefix and suffix matches, with negations for contains and is.
 */
package com.raldaro.wcf.portal.models.operators;

import com.raldaro.wcf.data.query.ComparisonOperator;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An options model for string operators.
 */
public class StringOperatorOptions extends OperatorOptions
{
	/**
	 * contains comes first, so getDefault makes it the preselected operator; the names come from
	 * ComparisonOperator and double as label keys.
	 */
	private static final List<OperatorOption> STRING_OPERATORS =
			Arrays.asList( new OperatorOption( ComparisonOperator.contains.name() ),
					new OperatorOption( ComparisonOperator.notContains.name() ),
					new OperatorOption( ComparisonOperator.is.name() ),
					new OperatorOption( ComparisonOperator.isNot.name() ),
					new OperatorOption( ComparisonOperator.startsWith.name() ),
					new OperatorOption( ComparisonOperator.endsWith.name() ) );
	private static final StringOperatorOptions instance = new StringOperatorOptions();

	private StringOperatorOptions(){}

    @Override
	@NotNull
	public Collection<OperatorOption> getOptions()
	{
		return STRING_OPERATORS;
	}	
	
	@NotNull
	public static StringOperatorOptions getInstance()
	{
		return instance;
	}
}
