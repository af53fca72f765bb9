/*
 * Supplies the single shared instance of operator options for boolean fields. It offers only
 * isTrue and isFalse, taken from ComparisonOperator names.
 */
package com.raldaro.wcf.portal.models.operators;

import com.raldaro.wcf.data.query.ComparisonOperator;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A singleton options model for boolean comparison operators
 */
public class BooleanOperatorOptions extends OperatorOptions
{
	private static final List<OperatorOption> BOOLEAN_OPERATORS =
			Arrays.asList( new OperatorOption( ComparisonOperator.isTrue.name() ),
					new OperatorOption( ComparisonOperator.isFalse.name() ) );
	/**
	 * Because getDefault returns the first option, isTrue is the default operator here.
	 */
	private static final BooleanOperatorOptions instance = new BooleanOperatorOptions();

	private BooleanOperatorOptions(){}

    @Override
	@NotNull
	public Collection<OperatorOption> getOptions()
	{
		return BOOLEAN_OPERATORS;
	}	
	
	@NotNull
	public static BooleanOperatorOptions getInstance()
	{
		return instance;
	}
}
