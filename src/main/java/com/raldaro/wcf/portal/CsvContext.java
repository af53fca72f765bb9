/*
 * Component context that takes CSV output one record at a time, each record being a list of string
 * values; writing a record may throw IOException.
 */
package com.raldaro.wcf.portal;

import com.raldaro.wcf.core.component.ComponentContext;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface CsvContext extends ComponentContext {
    void addRecord(@NotNull List<String> values) throws IOException;
}
