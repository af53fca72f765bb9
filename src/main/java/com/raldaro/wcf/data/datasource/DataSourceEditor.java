/*
 * Contract for the editor of a data source's string properties. It adds the script names it needs
 * to the given set and writes a read-only view and an editable view of the properties to a Writer
 * for a module and locale. It also turns multi-valued request parameters into property values and
 * gathers messages in the errors list.
 */
package com.raldaro.wcf.data.datasource;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface DataSourceEditor
{
	void addRequiredScripts(@NotNull Set<String> scripts);

	void displayProperties(@NotNull Writer writer, @NotNull String moduleId, @NotNull Locale locale,
						   @NotNull Map<String, String> properties) throws IOException;

	void editProperties(@NotNull Writer writer, @NotNull String moduleId, @NotNull Locale locale,
						@NotNull Map<String, String> properties) throws IOException;

	void processParameters(@NotNull Locale locale, @NotNull Map<String, String[]> parameters, @NotNull Map<String, String> properties,
						   @NotNull List<String> errors);
}
