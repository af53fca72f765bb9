/*
 * Supplies the single shared instance of date comparison options: isAfter, isBefore and the
 * inherited isBetween.
 */
package com.raldaro.wcf.portal.models.operators;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A singleton options model for date comparison operators
 */
public class DateOperatorOptions extends OperatorOptions
{
    /**
     * Dates use their own operator names instead of ComparisonOperator names; these strings are
     * also the I18N keys for the option labels, and isAfter comes first, so it is the default.
     */
    public static final String IS_AFTER = "isAfter";
    public static final String IS_BEFORE = "isBefore";
    private static final List<OperatorOption> DATE_OPERATORS =
		Arrays.asList( new OperatorOption( IS_AFTER ),
                       new OperatorOption( IS_BEFORE ),
                       new OperatorOption( IS_BETWEEN ));
	private static final DateOperatorOptions instance = new DateOperatorOptions();

	private DateOperatorOptions(){}

	@Override
	@NotNull
	public Collection<OperatorOption> getOptions()
	{
		return DATE_OPERATORS;
	}	
	
	@NotNull
	public static DateOperatorOptions getInstance()
	{
		return instance;
	}
}
