/*
 * Computes a runtime value by evaluating the runtime value held as its first parameter, filtering
 * that result through an embedded FilterQuery, and then optionally applying a path expression. The
 * work is done by three chained operations: applyPath wraps filterWithEmbeddedQuery, which wraps
 * evaluateRuntimeValue. Each evaluating or metadata method first binds the first parameter into
 * evaluateRuntimeValue, so the chain always reflects the most recent call. getDataPoint and
 * getDataPoints run the filter stage and the path separately, so the row metadata can see the
 * filtered rows, and they turn any RuntimeValueException into an error data point. The JiBX
 * methods read and write the path attribute, the query, the parameter list and an optional on-null
 * element.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.providers.DefaultMetaDataProvider;
import com.raldaro.wcf.core.component.providers.ProviderFromView;
import com.raldaro.wcf.core.data.FilterQuery;
import com.raldaro.wcf.core.data.support.ValueMetaDataImpl;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.EmbeddedQueryRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueVisitor;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.util.PathException;
import com.raldaro.wcf.datasupport.util.PathUtils;
import com.raldaro.wcf.datasupport.util.XPathElement;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IAbstractMarshaller;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class EmbeddedQueryRuntimeValueImpl extends BaseRuntimeValue
    implements EmbeddedQueryRuntimeValue, IUnmarshallable, IMarshallable {

  /**
   * The starting point for the data. The first parameter to the runtime value.
   */
  private final EvaluateRuntimeValue evaluateRuntimeValue = new EvaluateRuntimeValue();

  /**
   * Middle stage of the chain; it holds the embedded query and reads its input from
   * evaluateRuntimeValue.
   */
  private final FilterWithEmbeddedQuery filterWithEmbeddedQuery = new FilterWithEmbeddedQuery();

  /** Final path expression. For this configuration, an optional parameter to the runtime value. */
  private final ApplyPath applyPath;

  {
    // Field initializers run before this block, so both referenced operations already exist when
    // the chain innermost → filter → path is wired here.
    filterWithEmbeddedQuery.setObject(evaluateRuntimeValue);
    applyPath = new ApplyPath();
    applyPath.setObject(filterWithEmbeddedQuery);
  }

  public EmbeddedQueryRuntimeValueImpl() {
  }

  @Override
  @NotNull
  public FilterQuery getQuery() {
    // Never null: the filter creates an empty FilterQuery on first access if none was set.
    return filterWithEmbeddedQuery.getQuery();
  }

  @Override
  public void setQuery(@NotNull final FilterQuery query) {
    filterWithEmbeddedQuery.setQuery(query);
  }

  @Override
  @Nullable
  public String getPath() {
    return applyPath.getPath();
  }

  @Override
  public void setPath(@Nullable String path) {
    // A null path means evalPath hands the filtered results back unchanged.
    applyPath.setPath(path);
  }

  @Override
  public boolean allowsParameters() {
    return true;

  }

  @Override
  public boolean allowsOnNull() {
    return true;
  }

  @Override
  public void accept(com.raldaro.wcf.core.module.runtimevalue.RuntimeValueVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  @Nullable
  public Object getValue(@NotNull ComponentContext componentContext,
                         @Nullable TimeRange timeRange) throws RuntimeValueException {
    // With no parameters this returns null, whereas executeQuery throws for the same case.
    if(parameters.isEmpty())
      return null;
    else {
      final Object parameter = parameters.get(0);
      assert parameter instanceof RuntimeValue : "The first parameter must be an RV";
      // Rebinds the shared innermost stage, so the chain below applyPath evaluates this parameter.
      evaluateRuntimeValue.setRuntimeValue((RuntimeValue)parameter);
      // Unlike getDataPoint, this runs the whole chain, path included, through applyPath.
      return applyPath.evaluate(componentContext, getTimeRange(componentContext, timeRange));
    }
  }

  @Override
  @NotNull
  public DataPoint getDataPoint(@NotNull ComponentContext componentContext, @Nullable TimeRange timeRange) {
      try {

          View view = componentContext.getView();
          final ContextKeyMetaDataProvider provider;
          // Without a view, metadata comes from the default provider instead of one built from the
          // view.
          if (view == null)
              provider = DefaultMetaDataProvider.INSTANCE;
          else
              provider = new ProviderFromView(view);

          // Only the evaluation and filter stages run here; the path is applied afterwards so
          // Metadata keeps the row list the query produced.
          final Object value = executeQuery(componentContext, timeRange);
          // getMetaData rebinds evaluateRuntimeValue to the same first parameter, so the evaluated
          // value and its metadata describe the same runtime value.
          final EmbeddedQueryDataPoint.ResultsMetadata metaData = new Metadata(value, getMetaData(componentContext, provider, true));

          SpecificTimeRange specificTimeRange = getSpecificTimeRange(componentContext, timeRange);

          // Path errors surface as RuntimeValueException from evalPath, so they also fall into the
          // catch below.
          return new EmbeddedQueryDataPoint(evalPath(value, specificTimeRange), metaData);
      } catch(RuntimeValueException e) {
          // Failures are returned as a data point that carries the exception, with no value and no
          // metadata, instead of being thrown.
          return new SimpleDataPoint(null, null, e);
      }
  }

    @Override
    @NotNull
    public DataPoint[] getDataPoints(@NotNull final ComponentContext componentContext, @Nullable final TimeRange timeRange) {
        try {
            View view = componentContext.getView();
            final ContextKeyMetaDataProvider provider;
            if (view == null)
                provider = DefaultMetaDataProvider.INSTANCE;
            else
                provider = new ProviderFromView(view);

            final Object value = executeQuery(componentContext, timeRange);
            final EmbeddedQueryDataPoint.ResultsMetadata metaData = new Metadata(value, getMetaData(componentContext, provider, true));

            SpecificTimeRange specificTimeRange = getSpecificTimeRange(componentContext, timeRange);

            // Same steps as getDataPoint; the result is always a single-element array, including
            // the error case.
            return new DataPoint[]{new EmbeddedQueryDataPoint(evalPath(value, specificTimeRange), metaData)};
        } catch(RuntimeValueException e) {
            return new DataPoint[] { new SimpleDataPoint(null, null,
                    e) };
        }
    }

  @Override
  @NotNull
  public ValueMetaData getMetaData(@NotNull ComponentContext componentContext,
                                   @NotNull ContextKeyMetaDataProvider provider,
                                   boolean skipRenderer) {
    // With no parameter there is nothing to describe, so a ValueMetaDataImpl is returned instead
    // of consulting the chain.
    if(parameters.isEmpty())
      return new ValueMetaDataImpl("");
    else {
      final Object parameter = parameters.get(0);
      assert parameter instanceof RuntimeValue : "The first parameter must be an RV";
      evaluateRuntimeValue.setRuntimeValue((RuntimeValue)parameter);
      // The filter stage passes metadata through unchanged, so this is the first parameter's
      // metadata as seen through the path stage.
      return applyPath.getMetaData(componentContext, provider);
    }
  }

  @Override
  public void renderXmlId(@NotNull Writer out) throws IOException {
      // Identification and summaries are all delegated to the outermost stage of the chain.
      applyPath.renderXmlId(out);
  }

  @Override
  @NotNull
  public String getShortSummary(@NotNull Locale locale) {
    return applyPath.getShortSummary(locale);
  }

  @Override
  public void renderLongHtmlSummary(@NotNull Appendable out, @NotNull Module currentModule,
                                    @NotNull String actionPath, @NotNull ComponentContext componentContext) throws IOException {
    applyPath.renderLongHtmlSummary(out, currentModule, actionPath, componentContext);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    EmbeddedQueryRuntimeValueImpl that = (EmbeddedQueryRuntimeValueImpl) o;

    // Beyond the inherited state, only applyPath is compared; hashCode combines the same two parts
    // so equal objects hash alike.
    return applyPath.equals(that.applyPath);

  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + applyPath.hashCode();
    return result;
  }

  /**
   * Retrieve the data that the embedded query operates over.
   *
   * @param componentContext the context in which the query should be evaluated. May not be
   *                         <code>null</code>.
   * @param timeRange        the time range for the evaluation. May be <code>null</code> if no time
   *                         range is available (e.g. in a non-time series chart).
  * @return the evaluated first parameter to the embedded query. May return <code>null</code> if
   *         an underlying RV returns no data.
   * @throws RuntimeValueException indicates an error evaluating the argument for the embedded
   *                               query.
   */
  private Object executeQuery(@NotNull ComponentContext componentContext,
                              @Nullable TimeRange timeRange)
          throws RuntimeValueException {
      // A missing parameter is an error here, which getDataPoint converts into an error data
      // point.
      if (parameters.isEmpty())
          throw new RuntimeValueException("Required parameter not set");
      else {

          final Object parameter = parameters.get(0);
          assert parameter instanceof RuntimeValue : "The first parameter must be an RV";
          evaluateRuntimeValue.setRuntimeValue((RuntimeValue) parameter);

          // Evaluates through the filter stage, not through applyPath, so the path is not applied
          // yet.
          return filterWithEmbeddedQuery.evaluate(componentContext, getTimeRange(componentContext, timeRange));
      }
  }

    // Applies the configured path to the query results; without a path the results are returned as is.
    @Nullable
    private Object evalPath(@Nullable Object value, @NotNull SpecificTimeRange specificTimeRange)
          throws RuntimeValueException {

      // The path is read back from applyPath, which is the only place setPath stores it.
      String path = applyPath.getPath();
      if (path != null && value != null) {

          // Example: with a null path or a null value, the input is returned untouched and no
          // tokenizing happens.
          XPathElement[] pathElements = PathUtils.tokenizeXPath(path);

          try {
              // PathException is wrapped so callers only have to handle RuntimeValueException.
              return PathUtils.evalPath(path, pathElements, value, null, specificTimeRange);
          } catch (PathException e) {
              throw new RuntimeValueException("Error evaluating path in embedded query RV", e);
          }
      }
    else
      return value;

  }

  /**
   * Metadata for the embedded query results: the data object of each row, if any, and the property
   * of the evaluated value.
   */
  protected static class Metadata implements EmbeddedQueryDataPoint.ResultsMetadata {
    /**
     * Metadata of the evaluated value, used for the property of every row.
     */
    ValueMetaData valueMetaData;
    /**
     * The query result that rows are indexed into; not the path-evaluated value.
     */
    Object value;

    public Metadata(Object value, ValueMetaData valueMetaData) {
      this.value = value;
      this.valueMetaData = valueMetaData;
    }

    @Override
    @Nullable
    public DataObject getParent(int rowNum) {
      // Only a List result has rows; rowNum is checked only for being non-negative, and the upper
      // bound is left to List.get.
      if (value instanceof List && rowNum >= 0) {
        final Object o = ((List)value).get(rowNum);
        // Example: for rows [dataObject, "x"], rowNum 0 yields the data object and rowNum 1 yields
        // null.
        if (o instanceof DataObject)
          return (DataObject) o;
      }

      return null;
    }

    @Override
    public Property getProperty(int rowNum) {
      // The row number is ignored; every row reports the same property.
      return valueMetaData.getProperty();
    }
  }

  //################################
  //
  //  JiBX De/serialization Support
  //
  //################################
  public static EmbeddedQueryRuntimeValueImpl JiBX_configTypes_newinstance_2_0(EmbeddedQueryRuntimeValueImpl target, UnmarshallingContext context) throws JiBXException {
    // JiBX factory: reuses a target it is given and otherwise creates a new instance.
    if (target == null) {
      target = new EmbeddedQueryRuntimeValueImpl();
    }

    return target;
  }

  public static EmbeddedQueryRuntimeValueImpl JiBX_configTypes_unmarshalAttr_2_0(EmbeddedQueryRuntimeValueImpl target, UnmarshallingContext context) throws JiBXException {
    // An absent path attribute defaults to null, so an unmarshalled object applies no path.
    context.pushTrackedObject(target);
    target.setPath(context.attributeText(null, "path", null));
    BaseRuntimeValue.JiBX_configTypes_unmarshalAttr_1_0(target, context);
    context.popObject();
    return target;
  }

  public static EmbeddedQueryRuntimeValueImpl JiBX_configTypes_unmarshal_2_0(EmbeddedQueryRuntimeValueImpl target, UnmarshallingContext context) throws JiBXException {
    context.pushObject(target);
    com.raldaro.wcf.core.data.FilterQuery query = target.getQuery();
    // The current query is handed to the unmarshaller, which may fill it in or replace it.
    target.setQuery((com.raldaro.wcf.core.data.FilterQuery)context.getUnmarshaller("com.raldaro.wcf.core.data.FilterQuery").unmarshal(query, context));
    List parameterList;
    if (!context.getUnmarshaller("java.util.List-6").isPresent(context)) {
      parameterList = null;
    } else {
      parameterList = (List)context.getUnmarshaller("java.util.List-6").unmarshal(target.parameters, context);
    }

    // When no parameter list is present, parameters is set to null and any earlier list is
    // discarded.
    target.parameters = parameterList;
    // The on-null element is optional; without it the existing onNull value stays as it is.
    if (context.isAt(null, "on-null")) {
      context.parsePastStartTag(null, "on-null");
      RuntimeValue onNullValue;
      if (!context.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue").isPresent(context)) {
        onNullValue = null;
      } else {
        BaseRuntimeValue onNull = (BaseRuntimeValue)target.onNull;
        onNullValue = (RuntimeValue)context.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue").unmarshal(onNull, context);
      }

      target.onNull = onNullValue;
      context.parsePastCurrentEndTag(null, "on-null");
    }

    context.popObject();
    return target;
  }


  /**
   * Both name methods return the fully qualified class name that JiBX uses to look up this class's
   * binding.
   */
  public String JiBX_className() {
    return "com.raldaro.wcf.core.module.runtimevalue.impl.EmbeddedQueryRuntimeValueImpl";
  }

  public void unmarshal(IUnmarshallingContext context) throws JiBXException {
    // Delegates to the unmarshaller registered for this class name, which runs the static
    // unmarshal methods above.
    context.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.EmbeddedQueryRuntimeValueImpl").unmarshal(this, context);
  }

  public String JiBX_getName() {
    return "com.raldaro.wcf.core.module.runtimevalue.impl.EmbeddedQueryRuntimeValueImpl";
  }

  public static void JiBX_module_marshalAttr_2_0(EmbeddedQueryRuntimeValueImpl target, MarshallingContext context) throws JiBXException {
    context.pushObject(target);
    // The path attribute is written only when it is set, matching the null default on
    // unmarshalling.
    if (target.getPath() != null) {
      context.attribute(0, "path", target.getPath());
    }

    BaseRuntimeValue.JiBX_module_marshalAttr_1_0(target, context);
    context.popObject();
  }

  public static void JiBX_module_marshal_2_0(EmbeddedQueryRuntimeValueImpl target, MarshallingContext context) throws JiBXException {
    context.pushObject(target);
    com.raldaro.wcf.core.data.FilterQuery query = target.getQuery();
    context.getMarshaller("com.raldaro.wcf.core.data.FilterQuery").marshal(query, context);
    // A null parameter list is left out entirely, which unmarshalling reads back as null.
    if (target.parameters != null) {
      context.getMarshaller("java.util.List-6").marshal(target.parameters, context);
    }

    // The inherited testOnNull decides whether an on-null element is written at all.
    boolean hasOnNull = target.testOnNull();
    if (hasOnNull) {
      MarshallingContext onNullContext = context.startTag(0, "on-null");
      if ((BaseRuntimeValue)target.onNull != null) {
        BaseRuntimeValue onNull = (BaseRuntimeValue)target.onNull;
        ((IAbstractMarshaller)context.getMarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")).baseMarshal(onNull, context);
      }

      onNullContext.endTag(0, "on-null");
    }

    context.popObject();
  }

  public void marshal(IMarshallingContext context) throws JiBXException {
    // Delegates to the marshaller registered for this class name.
    context.getMarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.EmbeddedQueryRuntimeValueImpl").marshal(this, context);
  }

  /**
   * Bar-delimited list of the JiBX binding factory classes this class takes part in.
   */
  public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";
}
