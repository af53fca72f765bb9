package com.raldaro.wcf.core.module;

import com.raldaro.wcf.core.util.LogBuffer;

import java.util.Locale;

/**
 * Converters implement this interface as a guarantee of the API required for converting a Definition to another
 * form.
 */
public interface DefinitionConverter <T extends Definition> {
    /**
     * Returns a correspondingly updated Definition in the new format.
     *
     * @param definition the Definition to convert
     * @param changeLog  a log buffer that will be used to convey which changes were made to the Definition
     * @param locale     the Locale to use in case of an Exception
     * @return the converted Definition
     * @throws ModuleOperationException if the conversion was unsuccessful
     */
    T convert(T definition, LogBuffer changeLog, Locale locale) throws ModuleOperationException;
}
