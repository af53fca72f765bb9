package com.raldaro.wcf.core.module.runtimevalue.util;

import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.runtimevalue.I18nRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.StringRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl;
import com.raldaro.wcf.core.util.QName;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Utility methods for working with {@link RuntimeValue}s.
 */
public class RVUtils
{
    private RVUtils()
    {
    }

    /**
     * Convert all nested runtime value parameters in the specified runtime value to string when possible.  I18N
     * runtime values are converted to string runtime values.
     *
     * @param value             The runtime value to work on.
     * @param expectedSrcModule The module the runtime value likely originated from.  Used to prevent lookup failures
     *                          due to module nesting.
     */
    public static void convertParams(@NotNull final RuntimeValue value,
                                     @NotNull final Module expectedSrcModule)
    {
        // A value with no parameters is left alone, and setParameters is not called on it.
        final List<?> rvParams = value.getParameters();
        if (rvParams.isEmpty())
        {
            return;
        }

        // The parameters are rebuilt into a new list of the same size and order, because an i18n
        // entry may be replaced by a different object.
        final List<Object> newParams = new ArrayList<Object>(rvParams.size());

        for (Object parameter : rvParams)
        {
            // Non-i18n runtime values are kept as they are, but their own parameters are still
            // converted recursively. Any i18n value nested at any depth is therefore converted.
            if (parameter instanceof RuntimeValue)
            {
                if (parameter instanceof I18nRuntimeValue)
                {
                    // convert the i18n param to a string param
                    parameter = convertI18NRVToStringRv((I18nRuntimeValue)parameter, expectedSrcModule);
                }

                // recurse on the parameter
                convertParams(((RuntimeValue)parameter), expectedSrcModule);
            }
            // Non-runtime-value parameters pass through unchanged and keep their position.
            newParams.add(parameter);
        }

        value.setParameters(newParams);
    }

    /**
     * Convert the i18nRV to a StringRuntimeValue, by doing a lookup of the key against the module properties &
     * converting any parameters to string runtime values as well.
     *
     * @param i18nRV            The i18n runtime value to convert.
     * @param expectedSrcModule The module the runtime value likely originated from.  Used to prevent lookup failures
     *                          due to module nesting.
     * @return A StringRuntimeValue converted from an i18n runtime value.
     */
    public static StringRuntimeValue convertI18NRVToStringRv(@NotNull final I18nRuntimeValue i18nRV,
                                                             @NotNull final Module expectedSrcModule)
    {
        final String key = i18nRV.getKey();
        // The key's prefix is taken as a module id, and its postfix is the property looked up in
        // that module.
        final QName qName = new QName(key);
        Module moduleToGetFrom = expectedSrcModule;
        final String moduleId = qName.getPrefix();
        // Another module is looked up only when the prefix differs from the expected module. If
        // that lookup fails, the expected module is used instead, so conversion carries on rather
        // than throwing.
        if (!moduleId.equals(expectedSrcModule.getFullyQualifiedId()))
        {
            try
            {
                moduleToGetFrom = ModuleManager.getModule(moduleId);
            }
            catch (ModuleOperationException e)
            {
                // ignore. treat the module as the expected source module.
            }
        }
        // A key with no string renders as the key wrapped in markers. For example, key "k" gives
        // "???k???".
        final String baseString = moduleToGetFrom.getString(Locale.ROOT, qName.getPostfix(), "???"+key+"???");
        assert baseString != null;
        final StringRuntimeValue stringRv = new StringRuntimeValueImpl(baseString);
        stringRv.setParameters(i18nRV.getParameters());

        // this needs to be done after we set the RVs at least, because there is no other way a caller would
        // know where an I18N rv may be hidden.
        convertParams(stringRv, expectedSrcModule);

        return stringRv;
    }
}
