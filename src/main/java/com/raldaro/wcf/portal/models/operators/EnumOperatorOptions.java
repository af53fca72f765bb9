/*
 * Supplies the single shared instance of operator options for enum values, limited to is and isNot
 * from ComparisonOperator.
 */
package com.raldaro.wcf.portal.models.operators;

import com.raldaro.wcf.data.query.ComparisonOperator;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An options model for enum operators
 */
public class EnumOperatorOptions extends OperatorOptions
{
	/**
	 * Order matters: getDefault picks the first entry, so is is preselected.
	 */
	private static final List<OperatorOption> ENUM_OPERATORS =
			Arrays.asList( new OperatorOption( ComparisonOperator.is.name() ),
					new OperatorOption( ComparisonOperator.isNot.name() ) );
	private static final EnumOperatorOptions instance = new EnumOperatorOptions();

	private EnumOperatorOptions(){}

	@Override
	@NotNull
	public Collection<OperatorOption> getOptions()
	{
		return ENUM_OPERATORS;
	}	
	
	@NotNull
	public static EnumOperatorOptions getInstance()
	{
		return instance;
	}
}
