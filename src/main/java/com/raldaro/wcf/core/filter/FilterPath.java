/*
 * Pairs a data object property path with an optional FilterValue that the path's value must match,
 * and builds localized summaries from the two. The summaries include the value's text only when a
 * value exists and reports itself configured. The JiBX hooks read and write the path as an
 * attribute and the value as an optional nested element.
 */
package com.raldaro.wcf.core.filter;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.util.HasLocalizedSummary;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.IAbstractMarshaller;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * A match for a data object property path.
 */
public class FilterPath implements HasLocalizedSummary, IUnmarshallable, IMarshallable {
  /**
   * Path name.
   */
  private String path;
  /**
   * Initial value to match.
   */
  private FilterValue initialValue;
  public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

  /**
   * Gets the path for this instance.
   *
   * @return Path for this instance.
   */
  public String getPath() {
    return path;
  }

  /**
   * Sets the path for this instance.
   *
   * @param path New path for this instance.
   */
  public void setPath(String path) {
    this.path = path;
  }

  /**
   * Gets the value to be matched.
   *
   * @return Value to be matched.
   */
  public FilterValue getInitialValue() {
    return initialValue;
  }

  /**
   * Sets the initial value to be matched. Passing in <code>null</code> removes
   * any match information.
   *
   * @param initial New initial value to be matched.
   */
  public void setInitialValue(FilterValue initial) {
    initialValue = initial;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @NotNull
  public String getShortSummary(@NotNull Locale locale) {
    // With no configured value the result is the path followed by a trailing space, for example
    // "name ".
    return path + " " + (initialValue != null && initialValue.isConfigured() ? initialValue.getShortSummary(locale) : "");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @NotNull
  public String getLongSummary(@NotNull Locale locale) {
    // A configured value gets the prefix message followed by its own long summary; otherwise a
    // separate message names only the path.
    return initialValue != null && initialValue.isConfigured() ?
        Constants.I18N.getString(locale, "matchFilterPrefix", path) + " " + initialValue.getLongSummary(locale) :
        Constants.I18N.getString(locale, "matchFilterPath", path);
  }

  public static FilterPath JiBX_module_newinstance_1_0(FilterPath filterPath, UnmarshallingContext context)
      throws JiBXException {
    if (filterPath == null) {
      filterPath = new FilterPath();
    }
    return filterPath;
  }

  public static FilterPath JiBX_module_unmarshalAttr_1_0(FilterPath filterPath, UnmarshallingContext context)
      throws JiBXException {
    context.pushTrackedObject(filterPath);
    filterPath.path = context.attributeText(null, "path");
    context.popObject();
    return filterPath;
  }

  public static FilterPath JiBX_module_unmarshal_1_0(FilterPath filterPath, UnmarshallingContext context)
      throws JiBXException {
    context.pushObject(filterPath);
    FilterValue value;
    // The nested value element is optional; when absent the field is set to null rather than
    // keeping the previous value.
    if (!context.getUnmarshaller("com.raldaro.wcf.core.filter.FilterValue").isPresent(context)) {
      value = null;
    } else {
      // Passes the existing value so the unmarshaller can fill it instead of creating a new one.
      value = (FilterValue) context.getUnmarshaller("com.raldaro.wcf.core.filter.FilterValue")
          .unmarshal(filterPath.initialValue, context);
    }
    filterPath.initialValue = value;
    context.popObject();
    return filterPath;
  }

  public String JiBX_className() {
    return "com.raldaro.wcf.core.filter.FilterPath";
  }

  @Override
  public void unmarshal(IUnmarshallingContext context) throws JiBXException {
    context.getUnmarshaller("com.raldaro.wcf.core.filter.FilterPath").unmarshal(this, context);
  }

  @Override
  public String JiBX_getName() {
    return "com.raldaro.wcf.core.filter.FilterPath";
  }

  public static void JiBX_module_marshalAttr_1_0(FilterPath filterPath, MarshallingContext context) throws JiBXException {
    context.pushObject(filterPath);
    context.attribute(0, "path", filterPath.path);
    context.popObject();
  }

  public static void JiBX_module_marshal_1_0(FilterPath filterPath, MarshallingContext context) throws JiBXException {
    context.pushObject(filterPath);
    // Nothing is written for a null value, which the unmarshal side reads back as null.
    if (filterPath.initialValue != null) {
      ((IAbstractMarshaller) context.getMarshaller("com.raldaro.wcf.core.filter.FilterValue"))
          .baseMarshal(filterPath.initialValue, context);
    }
    context.popObject();
  }

  @Override
  public void marshal(IMarshallingContext context) throws JiBXException {
    context.getMarshaller("com.raldaro.wcf.core.filter.FilterPath").marshal(this, context);
  }
}
