package com.raldaro.wcf.portal.editors.util;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Scrollbars;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.EnumConfigType;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.types.Length;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.portal.Constants;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class contains some utility methods related with the editors.
 */
public class EditorUtils {
	/**
	 * Only static helpers live here, so the class is never instantiated.
	 */
	private EditorUtils() {
	}

	/**
	 * Render input boxes to let the user select the size, without percent as a unit.
	 *
	 * @param out       the writer
	 * @param locale    the locale
	 * @param size      size to render
	 * @param disabled  whether the field should be disabled
	 */
	public static void renderSizeFields(Writer out, Locale locale, Size size, boolean disabled) throws IOException {
		renderSizeFields(out, locale, size, false, disabled);
	}

	/**
	 * Render fields for specifying the size of a panel.
	 *
	 * @param out           the writer
	 * @param locale        the locale
	 * @param size          size to render
	 * @param allowPercent  whether percent should be allowed as a selection for unit type
	 * @param disabled      whether the field should be disabled
	 */
	public static void renderSizeFields(Writer out, Locale locale, Size size, boolean allowPercent, boolean disabled)
	throws IOException {
		// With a null size both dimensions count as automatic: the checkboxes are checked, the
		// text inputs stay empty and disabled, and the unit is px.
		String width = null;
		String height = null;
		Length.Unit widthUnit = Length.Unit.px;
		Length.Unit heightUnit = Length.Unit.px;
		boolean autoWidth = true;
		boolean autoHeight = true;

		if (size != null) {
			autoWidth = size.isAutoWidth();
			if (!autoWidth) {
				// Only a fixed dimension has a length to read. Its value is shown as its
				// String.valueOf text.
				width = String.valueOf(size.getWidth().getValue());
				widthUnit = size.getWidth().getUnit();
			}
			autoHeight = size.isAutoHeight();
			if (!autoHeight) {
				height = String.valueOf(size.getHeight().getValue());
				heightUnit = size.getHeight().getUnit();
			}
		}
		out.write("<div>");
		RenderUtils.renderLabel(out, Constants.I18N, locale, "width", "width");
		RenderUtils.renderCheckboxField(out, Constants.I18N, locale,
			"automatic", "autoWidth", null, null,
			autoWidth, disabled, (String[][]) null);
		// The text input and unit select are disabled when the whole field is disabled and also
		// whenever the automatic checkbox is checked.
		RenderUtils.renderTextInput(out, "width", "3", width, disabled || autoWidth, (String[][]) null);

		if (allowPercent) {
			RenderUtils.renderSelect(out, Constants.I18N, locale, "widthUnit", "enum.", widthUnit,
				Length.Unit.values(), disabled || autoWidth, (String[][]) null);
		}
		else {
			// If the stored unit is percent, this select has no matching option, so no option is
			// marked selected.
			renderUnitWithoutPercent(out, locale, "widthUnit", widthUnit, disabled || autoWidth);
		}
		out.write("</div><div>");

		RenderUtils.renderLabel(out, Constants.I18N, locale, "height", "height");
		RenderUtils.renderCheckboxField(out, Constants.I18N, locale,
			"automatic", "autoHeight", null, null, autoHeight,
			disabled, (String[][]) null);
		RenderUtils.renderTextInput(out, "height", "3", height, disabled || autoHeight, (String[][]) null);

		if (allowPercent) {
			RenderUtils.renderSelect(out, Constants.I18N, locale, "heightUnit", "enum.", heightUnit,
				Length.Unit.values(), disabled || autoHeight, (String[][]) null);
		}
		else {
			renderUnitWithoutPercent(out, locale, "heightUnit", heightUnit, disabled || autoHeight);
		}
		out.write("</div>");
	}

	/**
	 * renders a select for units without the percent option.
	 */
	public static void renderUnitWithoutPercent(Writer out, Locale locale, String name, Length.Unit current,
		boolean disabled) throws IOException {
		RenderUtils.renderSelectOpen(out, name, disabled, false, 1, (String[][]) null);
		// Options follow the declaration order of Length.Unit. The option value uses toString(),
		// while the label key uses name().
		for (Length.Unit unit : Length.Unit.values()) {
			if (unit != Length.Unit.percent) {
				String value = unit.toString();
				String text = Constants.I18N.getString(locale, "enum." + unit.name());
				RenderUtils.renderOption(out, value, text, null, unit.equals(current));
			}
		}
		RenderUtils.renderSelectClose(out);
	}

	/**
	 * Renders the container for the tab panel, then creates a TabbedPane object for manipulating the tabs.
	 *
	 * @param renderContext  the render context
	 * @param id             an id to use for the div for rendering the tabs
	 * @param tabs           list of tabs to render
	 */
	public static void renderTabs(RenderContext renderContext, String id, List<TabInfo> tabs) throws IOException {
		Locale locale = renderContext.getLocale();
		Writer out = renderContext.getOut();
		// Only an empty container goes into the page; the tab entries are written to the script
		// output as a TabbedPane call.
		out.write("<div class=\"tabPanel\"></div>");
		Writer scriptOut = renderContext.getScriptOut();

		// The id is placed between single quotes without escaping, so it must not contain a quote
		// or a backslash.
		scriptOut.append("new TabbedPane('").append(id).append("', ");
		// An empty list gives "null, []". Otherwise the first tab's id comes second, e.g. new
		// TabbedPane('x', 'general', [{id:'general', label:'General'}]);
		if (tabs.isEmpty()) {
			scriptOut.append("null, []");
		}
		else {
			scriptOut.append("'").append(tabs.get(0).getId()).append("', [");
			// This uses the overload without a prefix, so the first-tab id passed above matches an
			// id in the array.
			renderTabs(scriptOut, locale, tabs);
			scriptOut.append("]");
		}
		scriptOut.append(");\n");
	}

	/**
	 * Renders the list of tabs based on the list of tab info
	 *
	 * @param scriptOut  the script output
	 * @param locale     the locale
	 * @param tabs       the list of tabs
	 * @throws IOException
	 */
	public static void renderTabs(@NotNull Writer scriptOut, @NotNull Locale locale,
		@NotNull List<TabInfo> tabs) throws IOException {
		renderTabs(scriptOut, locale, null, tabs);
	}

	/**
	 * Renders the list of tabs based on the list of tab info
	 *
	 * @param scriptOut  the script output
	 * @param locale     the locale
	 * @param prefix     prefix for tab id
	 * @param tabs       the list of tabs
	 */
	public static void renderTabs(@NotNull Writer scriptOut, @NotNull Locale locale,
		@Nullable String prefix, @NotNull List<TabInfo> tabs) throws IOException {
		// The separator goes only between entries, so the array never ends with a trailing comma.
		for (Iterator<TabInfo> it = tabs.iterator(); it.hasNext();) {
			TabInfo info = it.next();
			renderTab(scriptOut, locale, prefix, info);
			if (it.hasNext()) {
				scriptOut.append(", ");
			}
		}
	}

	/**
	 * The prefix is prepended to the id only. Prefix and id are written unescaped inside quotes,
	 * so neither may contain a quote.
	 */
	private static void renderTab(Writer scriptOut, Locale locale, String prefix, TabInfo info) throws IOException {
		scriptOut.append("{id:'");
		if (prefix != null) {
			scriptOut.append(prefix);
		}
		scriptOut.append(info.getId()).append("', label:'");
		// The translated title is escaped for a JavaScript string, because it may contain quotes
		// or line breaks.
		StringEscapeUtils.escapeJavaScript(scriptOut, info.getTitle(locale));
		scriptOut.append("'}");
	}

	/**
	 * Renders a select containing all of the enum  values
	 *
	 * @param out          the output
	 * @param locale       the locale
	 * @param name         the name of the field
	 * @param enumType     model information to populate with the enum-type and select current
	 * @param currentValue value and description of the current selection, which may be null
	 * @param disabled     whether the field is disabled
	 * @param attrs        additional select attributes
	 */
	public static void renderEnumSelect(Appendable out, Locale locale, String name, EnumConfigType enumType,
		ConfigDataObject currentValue, boolean disabled, String[][] attrs) throws IOException {
		renderPartialEnumSelect(out, locale, name, enumType, null, currentValue, disabled, attrs);
	}

	/**
	 * Renders an enum select with some values not included
	 *
	 * @param out              the output
	 * @param locale           the locale
	 * @param name             the name of the field
	 * @param enumType         model information to populate with the enum-type and select current
	 * @param unincludedValues set of values which should be excluded from rendering
	 * @param currentValue     value and description of the current selection, which may be null
	 * @param disabled         whether the field is disabled
	 * @param attrs            additional select attributes
	 */
	public static void renderPartialEnumSelect(Appendable out, Locale locale, String name, EnumConfigType enumType,
		Set<ConfigDataObject> unincludedValues, ConfigDataObject currentValue, boolean disabled,
		String[][] attrs) throws IOException {
		// A null current value leaves localValue null, so no option is marked selected.
		String localValue = null;
		if (currentValue != null) {
			localValue = currentValue.getString("value");
		}
		RenderUtils.renderSelectOpen(out, name, disabled, false, 1, attrs);
		for (ConfigDataObject enumItem : enumType.getEnumCollection()) {
			// Exclusion depends on how ConfigDataObject defines equality within the given set. A
			// null set excludes nothing.
			if (unincludedValues != null && unincludedValues.contains(enumItem)) {
				continue;
			}
			String enumValue = enumItem.getString("value");
			String enumName = enumItem.getString("name");
			String text = enumType.getEnumValueName(enumName, locale);
			String description = enumType.getEnumValueDescription(enumName, locale);
			// When assertions are disabled, a null enum value fails with a NullPointerException at
			// the equals call below.
			assert enumValue != null : "invalid assumption that enumValue won't be null";
			RenderUtils.renderOption(out, enumValue, text, description, enumValue.equals(localValue));
		}
		out.append("</select>");
	}

	/**
	 * Render a dropdown list for TriState values
	 *
	 * @param out        the output
	 * @param locale     the locale
	 * @param name       the field name
	 * @param current    the current value
	 * @param disabled   whether the field is disabled
	 * @param otherAttrs any other attrbutes to apply
	 */
	public static void renderTriStateSelect(Appendable out, Locale locale, String name, TriState current,
		boolean disabled, String[][] otherAttrs) throws IOException {
		RenderUtils.renderSelectOpen(out, name, disabled, false, 1, otherAttrs);
		// The option value is name(), while the label key uses toString(). A null current value
		// selects nothing.
		for (TriState state : TriState.values()) {
			String value = state.name();
			String text = Constants.I18N.getString(locale, "enum." + state.toString());
			RenderUtils.renderOption(out, value, text, null, state.equals(current));
		}
		RenderUtils.renderSelectClose(out);
	}

	/**
	 * Both renderScrollbarSelect and updateScrollbars use this field name, so the rendered select
	 * and the parameter lookup stay in step.
	 */
	public static final String SCROLLBARS_NAME = "scrollbars";

	/**
	 * Renders a drop-down for selecting scrollbars values.
	 *
	 * @param out        the output
	 * @param locale     the locale
	 * @param window     the window with the current value of scrollbars
	 * @param disabled   whether the field should be disabled
	 */
	public static void renderScrollbarSelect(Writer out, Locale locale, Window window, boolean disabled)
	throws IOException {
		Scrollbars scrollbars = null;
		if (window != null) {
			scrollbars = window.getScrollbars();
		}

		out.write("<div>");
		RenderUtils.renderLabel(out, Constants.I18N, locale, "scrollbars", "scrollbars");
		out.write(' ');
		// With no window, or no scrollbars set, the select renders with no current value.
		RenderUtils.renderSelect(out, Constants.I18N, locale, SCROLLBARS_NAME, null, scrollbars,
			Scrollbars.values(), disabled, (String[][]) null);
		out.write("</div>");
	}

	/**
	 * Updates the scrollbars from the value specified in a component context; a missing value clears them.
	 *
	 * @param window            the window to update
	 * @param componentContext  the component context with the user input
	 */
	public static void updateScrollbars(@NotNull Window window, ComponentContext componentContext) {
		// Blank or whitespace-only input clears the setting. Any other text must match a
		// Scrollbars constant name exactly, or valueOf throws IllegalArgumentException.
		String scrollbars = StringUtils.trimToNull(componentContext.getParameter(EditorUtils.SCROLLBARS_NAME));
		window.setScrollbars(scrollbars == null ? null : Scrollbars.valueOf(scrollbars));
	}

	/**
	 * attributes for the help icon on the properties bar for scriptable modules
	 */
	private static final String[][] SCRIPT_HELP_ATTRS = new String[][]{
		{"style", "padding-left: 4px; cursor: pointer; vertical-align: middle;"},
		{"onclick", "Help.displayTopic('" +
			CustomSettings.getGlobalSettings().getOption("cart_dev_landing_page_help_id") + "')"},
	};

	/**
	 * Renders a help image so the user knows they can use the help.
	 */
	public static void renderScriptHelp(RenderContext renderContext) throws IOException {
		Writer out = renderContext.getOut();
		Locale locale = renderContext.getLocale();
		String themePath = renderContext.getTheme().getRequestUrl();
		String imageExt = renderContext.getUserAgent().getImageExt();

		RenderUtils.renderImage(out, renderContext.getContextPath(), Constants.I18N, locale,
			themePath + "/images/icons/rule-severity/plain/info32" + imageExt,
			"scriptHelp", null, "16", "16", SCRIPT_HELP_ATTRS);
	}

	/**
	 * Generate a message about the ignored entries of the log buffer.
	 */
	public static void generatedIgnoredMessage(@NotNull LogBuffer logBuffer, @NotNull Locale locale) {
		logBuffer.generatedIgnoredMessage(Constants.I18N, locale, "logBufferIgnoredMsg");
	}
}
