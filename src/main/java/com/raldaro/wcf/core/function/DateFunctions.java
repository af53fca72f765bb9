/*
 * Computes the absolute gap between the "date1" and "date2" arguments, in whole seconds or in
 * milliseconds, returning 0 when either is null.
 */
package com.raldaro.wcf.core.function;

import com.raldaro.wcf.publicapi.code.FunctionHelper;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class DateFunctions
{
    private DateFunctions()
    {
    }

    public static Integer getDifferenceInSeconds(@NotNull FunctionHelper helper)
    {
        Date date1 = (Date)helper.getArguments().get("date1");
        Date date2 = (Date)helper.getArguments().get("date2");

        // Seconds round down: a gap of 2999 ms gives 2.
        if ((date1 != null) && (date2 != null))
            return (int)Math.floor((Math.abs(date2.getTime() - date1.getTime())) / 1000.0);
        else
            return 0;
    }

    public static Integer getDifferenceInMilliseconds(@NotNull FunctionHelper helper)
    {
        Date date1 = (Date)helper.getArguments().get("date1");
        Date date2 = (Date)helper.getArguments().get("date2");

        // Gaps above Integer.MAX_VALUE ms, about 24.8 days, are clamped before the int cast.
        if ((date1 != null) && (date2 != null))
            return (int)Math.min(Integer.MAX_VALUE, Math.abs(date2.getTime() - date1.getTime()));
        else
            return 0;
    }
}
