/*
 * Base options model for choosing a query comparison operator. Each option is just a name, which
 * serves both as the submitted value and as the I18N key for its label. Subclasses narrow the list
 * by overriding getOptions, and getDefault follows whatever list is returned.
 */
package com.raldaro.wcf.portal.models.operators;

import com.raldaro.wcf.core.util.OptionsModel;
import com.raldaro.wcf.data.query.ComparisonOperator;
import com.raldaro.wcf.portal.Constants;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Operator options.
 */
public class OperatorOptions implements OptionsModel<OperatorOptions.OperatorOption>
{
	public static final String IS_BETWEEN = "isBetween";

	/**
	 * General list used when the base class is instantiated directly; its default is equals.
	 */
	private static final List<OperatorOption> OPERATORS =
		Arrays.asList( new OperatorOption( ComparisonOperator.equals.name() ),
					   new OperatorOption( ComparisonOperator.notEquals.name() ),
					   new OperatorOption( ComparisonOperator.less.name() ),
					   new OperatorOption( ComparisonOperator.lessOrEquals.name() ),
					   new OperatorOption( ComparisonOperator.greater.name() ),
					   new OperatorOption( ComparisonOperator.greaterOrEquals.name() ),
					   new OperatorOption( ComparisonOperator.like.name() ),
					   new OperatorOption( ComparisonOperator.regExp.name() ),
					   new OperatorOption( ComparisonOperator.in.name() ) );

	public OperatorOptions(){}

	@NotNull
	public Collection<OperatorOption> getOptions()
	{
		return OPERATORS;
	}

	/**
	 * Takes the first element of the overriding list, so StringOperatorOptions defaults to
	 * contains; an empty list would throw ArrayIndexOutOfBoundsException.
	 */
	public OperatorOption getDefault()
	{
		return (OperatorOption) this.getOptions().toArray()[0];
	}

	@NotNull
	public String getValue( @NotNull OperatorOption operator )
	{
		return operator.getName();
	}

	@NotNull
	public String getText( @NotNull Locale locale, @NotNull OperatorOption operator )
	{
		return operator.getText( locale );
	}

	@Nullable
	public String getTooltip( @NotNull Locale locale, @NotNull OperatorOption option )
	{
		return null;
	}

	public static class OperatorOption
	{
		private final String name;

		public OperatorOption( @NotNull String name )
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}

		/**
		 * Looks up the name as a key in Constants.I18N for the given locale.
		 */
		public String getText( Locale locale )
		{
			return Constants.I18N.getString(locale, name );
		}
	}
}
