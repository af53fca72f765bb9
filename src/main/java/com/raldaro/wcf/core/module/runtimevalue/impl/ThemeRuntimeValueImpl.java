/*
 * Resolves a theme value for a component: it picks a style in the component's theme, reads a
 * PaletteEntry or Color at valuePath, and can narrow a list result to one element. The
 * context-based accessors getValue, getDataPoint and getDataPoints all go through getBaseValue,
 * which uses the context's theme, and fall back to the inherited onNull value when nothing is
 * found. The style path is worked out on the first lookup and kept in stylePath for every later
 * call. The same fields drive the text and HTML summaries, equality, and the JiBX attribute
 * binding under the names component, style and path.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.theme.PaletteEntry;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.data.support.ValueMetaDataImpl;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueVisitor;
import com.raldaro.wcf.core.module.runtimevalue.ThemeRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.core.theme.ThemeManager;
import com.raldaro.wcf.data.wcfdo.Type;

import java.awt.Color;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class ThemeRuntimeValueImpl extends BaseRuntimeValue implements ThemeRuntimeValue, IUnmarshallable,
		IMarshallable {
	/**
	 * Used only to warn when a theme entry is bound to an object of the wrong class.
	 */
	private static final Log LOG = LogFactory.getLog(ThemeRuntimeValueImpl.class);

	private String componentName;
	private String styleName;
	private String valuePath;
	/**
	 * Filled in by getValue(Theme) on its first call and reused afterwards, so a later change of
	 * styleName does not change which style is looked up; it takes no part in equals, hashCode or
	 * marshalling.
	 */
	private String stylePath;

	// when not -1 and the value is a list, selects the n-th element of that list
	private int valueIndex;

	public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

	/**
	 * Default constructor. Used for JiBX deserialization only.
	 */
	public ThemeRuntimeValueImpl() {
		// NO_INDEX means no list narrowing; without this a deserialized instance would keep the
		// int default 0 and always pick the first list element.
		this.valueIndex = NO_INDEX;
	}

	/**
	 * Public callers cannot set an index, so instances built here never narrow lists.
	 */
	public ThemeRuntimeValueImpl(String componentName, String styleName, String valuePath) {
		this(componentName, styleName, valuePath, NO_INDEX);
	}

	private ThemeRuntimeValueImpl(String componentName, String styleName, String valuePath, int valueIndex) {
		this.componentName = componentName;
		this.styleName = styleName;
		this.valuePath = valuePath;
		this.valueIndex = valueIndex;
	}

	@Override
	public String getComponentName() {
		return componentName;
	}

	@Override
	public void renderXmlId(@NotNull Writer out) throws IOException {
		// Writes fixed text, so every instance renders the same XML id whatever its fields.
		out.append("theme(...)");
	}

	@Override
	public String getStyleName() {
		return styleName;
	}

	@Override
	public String getValuePath() {
		return valuePath;
	}

	@Override
	public Type getValueType() {
		// The type is derived from valuePath alone; a null result makes getValue(Theme) return
		// null and getMetaData report an error message.
		return ThemeManager.getThemeType(valuePath);
	}

	@Override
	public void accept(RuntimeValueVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public boolean allowsParameters() {
		return false;
	}

	@Override
	public boolean allowsOnNull() {
		return false;
	}

	@Override
	@Nullable
	public Object getValue(@NotNull ComponentContext componentContext, @Nullable TimeRange timeRange)
			throws RuntimeValueException {
		// A missing theme value is replaced by onNull's value when one is configured; otherwise
		// null is returned.
		Object value = getBaseValue(componentContext);
		if (value == null && onNull != null) {
			value = onNull.getValue(componentContext, timeRange);
		}
		return value;
	}

	@Override
	@NotNull
	public DataPoint getDataPoint(@NotNull ComponentContext componentContext, @Nullable TimeRange timeRange) {
		Object value = getBaseValue(componentContext);
		if (value == null && onNull != null) {
			// Delegates entirely to onNull so its own data point is used rather than wrapping
			// null.
			return onNull.getDataPoint(componentContext, timeRange);
		}
		return new SimpleDataPoint(value);
	}

	@Override
	@NotNull
	public DataPoint[] getDataPoints(@NotNull ComponentContext componentContext, @Nullable TimeRange timeRange) {
		Object value = getBaseValue(componentContext);
		DataPoint[] points = null;

		// A non-empty list gives one data point per element, so a list of three colors yields
		// three points. An empty list is treated like a missing value.
		if (value instanceof List) {
			List<?> list = (List<?>) value;
			if (!list.isEmpty()) {
				int count = list.size();
				points = new DataPoint[count];
				for (int i = 0; i < count; i++) {
					points[i] = new SimpleDataPoint(i < count ? list.get(i) : null);
				}
			}
		} else if (value != null) {
			points = new DataPoint[] { new SimpleDataPoint(value) };
		}

		// Reached for null values and empty lists; without onNull the shared empty array is
		// returned rather than null, which keeps the @NotNull contract.
		if (points == null) {
			if (onNull != null) {
				points = onNull.getDataPoints(componentContext, timeRange);
			} else {
				points = ZERO_DATA_POINTS;
			}
		}

		return points;
	}

	@Override
	@NotNull
	public ValueMetaData getMetaData(@NotNull ComponentContext componentContext,
			@NotNull ContextKeyMetaDataProvider provider, boolean ignoreRenderer) {
		String name = getValuePath();
		Type themeType = ThemeManager.getThemeType(name);
		if (themeType != null) {
			return new ValueMetaDataImpl(themeType);
		}
		// An unknown type still yields metadata, carrying a localized message that names the value
		// path instead of a type.
		return new ValueMetaDataImpl(Constants.I18N.getString(componentContext.getLocale(), "themeTypeNotFound", name));
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(256);
		sb.append("ThemeRuntimeValue: ");
		if (componentName != null) {
			sb.append("componentName=").append(componentName).append(", ");
		}
		sb.append("styleName=").append(styleName).append(", ");
		sb.append("valuePath=").append(valuePath);
		if (valueIndex != NO_INDEX) {
			sb.append(", valueIndex=").append(valueIndex);
		}
		// This calls ThemeManager, so building the string does a type lookup each time.
		Type valueType = getValueType();
		if (valueType != null) {
			sb.append(", themeObjectType=").append(valueType.getName());
		}
		renderParametersAsText(sb);
		return sb.toString();
	}

	@Override
	public void renderLongHtmlSummary(@NotNull Appendable out, @NotNull Module currentModule,
                                      @NotNull String actionPath, @NotNull ComponentContext componentContext) throws IOException {
		Locale locale = componentContext.getLocale();
		out.append(Constants.I18N.getString(locale, "themeRV")).append(" (");
		// Every user-supplied field is HTML-escaped before it is appended; the labels come from
		// getHtmlString.
		if (!StringUtils.isEmpty(componentName)) {
			out.append(Constants.I18N.getHtmlString(locale, "component")).append(": ")
					.append(StringEscapeUtils.escapeHtml(componentName)).append(", ");
		}
		out.append(Constants.I18N.getHtmlString(locale, "styleName")).append(": ")
				.append(StringEscapeUtils.escapeHtml(styleName)).append(", ")
				.append(Constants.I18N.getHtmlString(locale, "valuePath")).append(": ")
				.append(StringEscapeUtils.escapeHtml(valuePath)).append(')');
		renderParametersAsHTML(null, out, currentModule, actionPath, componentContext);
	}

	@Override
	@NotNull
	public String getShortSummary(@NotNull Locale locale) {
		StringBuilder sb = new StringBuilder(Constants.I18N.getString(locale, "themeRV"));
		sb.append('(');
		// Unlike the HTML summary, the plain text here is not escaped.
		if (!StringUtils.isEmpty(componentName)) {
			sb.append(componentName).append(", ");
		}
		sb.append(styleName).append(", ").append(valuePath).append(')');
		return sb.toString();
	}

	/**
	 * Checks for equality.
	 *
	 * @param o the other object
	 *
	 * @return {@code true} if equal
	 */
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		// The base class's fields must match too, so two instances with equal theme fields but
		// different base settings are not equal.
		if (!super.equals(o)) {
			return false;
		}

		ThemeRuntimeValueImpl rv = (ThemeRuntimeValueImpl) o;

		if (componentName != null ? !componentName.equals(rv.componentName) : rv.componentName != null) {
			return false;
		}
		if (styleName != null ? !styleName.equals(rv.styleName) : rv.styleName != null) {
			return false;
		}
		if (valuePath != null ? !valuePath.equals(rv.valuePath) : rv.valuePath != null) {
			return false;
		}
		// The index takes part in equality, so the same path with and without an index counts as
		// two different values.
		return valueIndex == rv.valueIndex;
	}

	/**
	 * Returns the hash code of this runtime value.
	 *
	 * @return hash code
	 */
	public int hashCode() {
		// Combines the same fields as equals in the same order, which keeps equal objects' hash
		// codes equal.
		int result = super.hashCode();
		result = 31 * result + (componentName != null ? componentName.hashCode() : 0);
		result = 31 * result + (styleName != null ? styleName.hashCode() : 0);
		result = 31 * result + (valuePath != null ? valuePath.hashCode() : 0);
		result = 31 * result + valueIndex;
		return result;
	}

	private Object getBaseValue(@NotNull ComponentContext componentContext) {
		return getValue(componentContext.getTheme());
	}

	@Override
	@Nullable
	public Object getValue(@NotNull Theme theme) {
		ThemeObject style;
		// With the path already cached, the style is fetched directly and the resolution below is
		// skipped.
		if (stylePath != null) {
			style = theme.get(componentName, stylePath);
		} else if (StringUtils.isEmpty(styleName)) {
			stylePath = "/theme";
			style = theme.get(componentName, stylePath);
		} else {
			// A named style is looked up first under the public section with the extra true flag;
			// only when that yields null is the plain style section tried.
			stylePath = "/theme/public/style[@name=\"" + styleName + '\"' + ']';
			style = theme.get(componentName, stylePath, true);
			if (style == null) {
				stylePath = "/theme/style[@name=\"" + styleName + '\"' + ']';
				style = theme.get(componentName, stylePath);
			}
		}

		Object o = null;
		// Only PaletteEntry and Color types produce a value; any other type, or a missing style or
		// path, leaves o null.
		if (style != null && valuePath != null) {
			Type valueType = getValueType();
			String typeName = valueType != null ? valueType.getName() : null;
			if ("PaletteEntry".equals(typeName)) {
				o = style.get(valuePath);
				// A stored object of the wrong class is logged and dropped rather than returned.
				if (o != null && !(o instanceof PaletteEntry)) {
					LOG.warn("Expecting PaletteEntry, bound to " + o.getClass().getName());
					o = null;
				}
			} else if ("Color".equals(typeName)) {
				o = style.getColor(valuePath);
				if (o != null && !(o instanceof Color)) {
					LOG.warn("Expecting Color, bound to " + o.getClass().getName());
					o = null;
				}
			}
		}

		// An index past the end gives null. For example, index 2 on a two-element list returns
		// null, while index 1 returns the second element.
		if (valueIndex != NO_INDEX && o instanceof List) {
			List<?> list = (List<?>) o;
			o = (valueIndex < list.size()) ? list.get(valueIndex) : null;
		}

		return o;
	}

	/**
	 * Reuses an existing instance when JiBX supplies one, and otherwise creates one through the
	 * no-argument constructor so valueIndex starts as NO_INDEX.
	 */
	public static ThemeRuntimeValueImpl JiBX_configTypes_newinstance_2_0(ThemeRuntimeValueImpl object,
			UnmarshallingContext ctx) throws JiBXException {
		if (object == null) {
			object = new ThemeRuntimeValueImpl();
		}
		return object;
	}

	public static ThemeRuntimeValueImpl JiBX_configTypes_unmarshalAttr_2_0(ThemeRuntimeValueImpl object,
			UnmarshallingContext ctx) throws JiBXException {
		// The object is pushed before its attributes are read and popped after the base class has
		// read its own. The component attribute defaults to null, while style and path use the
		// form with no default. valueIndex is never read here.
		ctx.pushTrackedObject(object);
		object.componentName = ctx.attributeText(null, "component", null);
		object.styleName = ctx.attributeText(null, "style");
		object.valuePath = ctx.attributeText(null, "path");
		BaseRuntimeValue.JiBX_configTypes_unmarshalAttr_1_0(object, ctx);
		ctx.popObject();
		return object;
	}

	public String JiBX_className() {
		return "com.raldaro.wcf.core.module.runtimevalue.impl.ThemeRuntimeValueImpl";
	}

	public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
		// Hands off to the unmarshaller registered under this class name, which drives the static
		// methods above.
		ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ThemeRuntimeValueImpl").unmarshal(this, ctx);
	}

	public String JiBX_getName() {
		return "com.raldaro.wcf.core.module.runtimevalue.impl.ThemeRuntimeValueImpl";
	}

	public static void JiBX_module_marshalAttr_2_0(ThemeRuntimeValueImpl object, MarshallingContext ctx)
			throws JiBXException {
		// The component attribute is written only when set, so a null component reads back as null
		// through the default above. Style and path are always written, followed by the base class
		// attributes.
		ctx.pushObject(object);
		MarshallingContext attributes = ctx;
		if (object.componentName != null) {
			attributes = attributes.attribute(0, "component", object.componentName);
		}
		attributes.attribute(0, "style", object.styleName).attribute(0, "path", object.valuePath);
		BaseRuntimeValue.JiBX_module_marshalAttr_1_0(object, ctx);
		ctx.popObject();
	}

	public void marshal(IMarshallingContext ctx) throws JiBXException {
		// Looks up the marshaller registered under the same class name that JiBX_className
		// returns.
		ctx.getMarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ThemeRuntimeValueImpl").marshal(this, ctx);
	}

}
