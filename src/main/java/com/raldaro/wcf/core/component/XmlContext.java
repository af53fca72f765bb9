/*
 * Declares an XML output context with a writer, a schema-mode flag, and methods that dump plain
 * objects, data objects or lists.
 */
package com.raldaro.wcf.core.component;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface XmlContext extends ComponentContext {

    @NotNull
    Writer getOut() throws IOException;

    boolean isSchema();

    /**
     * Each dump method takes a specific time range, which may be null, alongside the value.
     */
    void dumpObject(@NotNull Object object, @Nullable SpecificTimeRange specificTimeRange) throws IOException;

    void dumpDataObject(@NotNull DataObject dataObject, @Nullable SpecificTimeRange specificTimeRange) throws IOException;

    void dumpList(@NotNull List<?> list, @Nullable SpecificTimeRange specificTimeRange) throws IOException;

}
