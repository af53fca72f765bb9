/*
 * Supplies the single shared instance of operator options for numbers: equality, inequality, less,
 * greater and the range operator isBetween.
 */
package com.raldaro.wcf.portal.models.operators;

import com.raldaro.wcf.data.query.ComparisonOperator;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An options model for number operators.
 */
public class NumberOperatorOptions extends OperatorOptions
{
	/**
	 * isBetween is the shared string constant from OperatorOptions, not a ComparisonOperator name;
	 * is comes first and so becomes the default.
	 */
	private static final List<OperatorOption> NUMBER_OPERATORS =
		Arrays.asList( new OperatorOption( ComparisonOperator.is.name() ),
                       new OperatorOption( ComparisonOperator.isNot.name() ),
                       new OperatorOption( ComparisonOperator.less.name() ),
                       new OperatorOption( ComparisonOperator.greater.name() ),
                       new OperatorOption( IS_BETWEEN ));
	private static final NumberOperatorOptions instance = new NumberOperatorOptions();

	private NumberOperatorOptions(){}

	@Override
	@NotNull
	public Collection<OperatorOption> getOptions()
	{
		return NUMBER_OPERATORS;
	}	
	
	@NotNull
	public static NumberOperatorOptions getInstance()
	{
		return instance;
	}
}
