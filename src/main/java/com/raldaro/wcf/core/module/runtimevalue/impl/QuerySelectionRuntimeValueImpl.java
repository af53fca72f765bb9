/*
 * Runtime value that runs a query by id, optionally picks one row of the results, and binds an
 * XPath-like path into that data through the base class's doBinding. Parameters are evaluated
 * first; if iteration is on and the first parameter evaluates to a list, the query runs once per
 * list item, and rows with no results fall back to the on-null value with its own renderer.
 * Metadata, an XML id, text and HTML summaries describe the configured query. The static JiBX
 * methods read and write the query id and options as attributes, followed by the parameter list
 * and an optional on-null element.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.data.support.ValueMetaDataImpl;
import com.raldaro.wcf.core.datasource.query.QueryManager;
import com.raldaro.wcf.core.datasource.query.QueryNotFoundException;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.QueryEntity;
import com.raldaro.wcf.core.module.runtimevalue.QuerySelectionRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueVisitor;
import com.raldaro.wcf.core.module.summary.InspectUtils;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.query.Query;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.PathUtils;
import com.raldaro.wcf.datasupport.util.XPathElement;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;
import org.jibx.runtime.IAbstractMarshaller;
import org.jibx.runtime.Utility;
import com.raldaro.wcf.core.module.runtimevalue.ReturnType;

/**
 * runtime value for both identifying a QI query to execute, and then binding a
 * list of elements into a single RV, or list of RVs.
 * 
 */
public class QuerySelectionRuntimeValueImpl extends BaseDataSelectionRuntimeValue implements QuerySelectionRuntimeValue, IMarshallable {

    /**
     * Looked up through QueryManager each time metadata, a value or a summary is produced, and
     * written as the required "query" attribute; null yields empty metadata.
     */
    private String queryId;

    /**
     * should the query be run over all list item from the first parameter, or
     * just run once. Applies only if the parameter evaluates to a list (e.g.,
     * user selection list, user input list).
     */
    private boolean iterateOverFirstParameter;

    public QuerySelectionRuntimeValueImpl() {
    }

    /**
     * Sets the fields directly instead of going through unmarshalling; pass NO_INDEX as
     * resultsIndex to bind over the whole result list rather than one row.
     */
    public QuerySelectionRuntimeValueImpl(String queryId, String path, int resultsIndex, String rendererId, boolean iterate) {
        this.queryId = queryId;
        setPath(path);
        this.resultsIndex = resultsIndex;
        setRendererId(rendererId);
        iterateOverFirstParameter = iterate;
    }

    public String getQuery() {
        return queryId;
    }

    public void setQuery(String queryId) {
        this.queryId = queryId;
    }

    public boolean isIterateOverFirstParameter() {
        return iterateOverFirstParameter;
    }

    public void setIterateOverFirstParameter(boolean iterateOverFirstParameter) {
        this.iterateOverFirstParameter = iterateOverFirstParameter;
    }

    @Override
    public void accept(RuntimeValueVisitor visitor) {
        // Double dispatch so visitors get this concrete type instead of the generic runtime value.
        visitor.visit(this);
    }

    @Override
     @NotNull
    public ValueMetaData getMetaData( @NotNull final ComponentContext componentContext, @NotNull final ContextKeyMetaDataProvider provider, final boolean ignoreRenderer ) {
        // Lookup failures are reported as metadata holding a localized message rather than thrown,
        // so callers can always show something.
        if ( queryId == null ) {
            return new ValueMetaDataImpl( "" );
        }
        Query query;
        try {
            query = QueryManager.getQuery( queryId );
        } catch ( final QueryNotFoundException ignored ) {
            return new ValueMetaDataImpl( Constants.I18N.getString( componentContext.getLocale(), "queryNotFound", queryId ) );
        }

        final Type dataObjectType;
        try {
            dataObjectType = query.getResultsType();
        } catch ( final DataSourceException e ) {
            return new ValueMetaDataImpl( Constants.I18N.getString( componentContext.getLocale(), "queryTypeNotResolved", queryId ) );
        }

        // A single value results only when a row index is chosen and iteration is off; for example
        // resultsIndex 0 with iterate false gives FALSE, but with iterate true it stays TRUE
        // because there is one value per item of the first parameter.
        TriState list = TriState.TRUE;
        if ( getResultsIndex() != NO_INDEX && !isIterateOverFirstParameter() ) {
            list = TriState.FALSE;
        }
        return getMetaDataFromPath( "query", path, PathUtils.tokenizeXPath( path ), dataObjectType, list, componentContext );
    }

    @Override
    protected Object getBaseValueWorker( @NotNull final ComponentContext componentContext, @Nullable TimeRange timeRange, @NotNull final LastResultsData lastResults,
                                         @NotNull final RendererWorkingData rvWork ) throws RuntimeValueException {
        // Resolves the effective range from the time range key before any parameter or query sees
        // it, so all of them use the same range.
        timeRange = getTimeRange( componentContext, timeRange );

        // Although more than one parameters are supported, only the first parameter will be used for binding iterations
        List<?> parameter1List = null;

        final List<Object> parameterValues = new ArrayList<Object>();
        // walk the parameters and evaluate anything that is a RV
        for ( int paramIndex = 0; paramIndex < parameters.size(); paramIndex++ ) {
            Object param = parameters.get( paramIndex );
            // Only runtime values are evaluated; literal parameters are passed to the query as
            // they are.
            if ( param instanceof RuntimeValue ) {
                param = ( (RuntimeValue) param ).getValue( componentContext, timeRange );
                // The list to iterate over is taken only from a runtime value in slot 0, so a
                // literal list in slot 0 is never iterated and iteration then returns an empty
                // list.
                if ( paramIndex == 0 && param instanceof List ) {
                    parameter1List = (List) param;
                }
            }
            parameterValues.add( param );
        }

        Object returnValue;
        // Without iteration the query runs once with NO_INDEX, so the on-null value is never used
        // on this path.
        if ( !iterateOverFirstParameter ) {
            // parameterized query over a static list, or just not iterated.
            returnValue = getOneBaseValue( componentContext, timeRange, parameterValues, NO_INDEX, lastResults, rvWork );
        } else {
            if ( parameter1List != null ) {
                // Iterative bindings
                final List<Object> results = new ArrayList<Object>();
                for ( int i = 0; i < parameter1List.size(); i++ ) {
                    final Object obj = parameter1List.get( i );
                    // Overwrites slot 0 of the shared list on each pass; for example a first
                    // parameter evaluating to [a, b] runs the query with a and then with b and
                    // returns a two-element list, passing rows 0 and 1 as the index.
                    parameterValues.set( 0, obj );
                    results.add( getOneBaseValue( componentContext, timeRange, parameterValues, i, lastResults, rvWork ) );
                }
                returnValue = results;
            } else {
                // Iteration requested but the first parameter did not evaluate to a list: the
                // query is not run at all.
                returnValue = Collections.emptyList();
            }
        }
        return returnValue;
    }

    /**
     * Gets objects and binds into path for one query.
     * 
     * @param componentContext
     *            vars, put, etc.
     * @param timeRange
     *            to filter by.
     * @param parameterValues
     *            fully evaluated list of parameters for the query.
     * @param index
     *            the currently bound parameter's index value, if binding
     *            iteratively over a list, or -1.
     * @return the value(s) for the row. This could become a List, if the query
     *         or path points to a list, or the matching 'on-null' list item,
     *         representing iteration over parameters.
     * @throws RuntimeValueException
     *             on error.
     */
    private Object getOneBaseValue( @NotNull final ComponentContext componentContext, @NotNull final TimeRange timeRange, @NotNull final List<Object> parameterValues, final int index,
                                    @NotNull final LastResultsData lastResults, @NotNull final RendererWorkingData rvWork ) throws RuntimeValueException {
        final List<?> dataObjects;
        final Type queryType;
        try {
            final Query query = QueryManager.getQuery( queryId );
            queryType = query.getResultsType();
            // Relative time ranges are fixed against the context's timestamp at the moment of the
            // query.
            final SpecificTimeRange specificTimeRange = timeRange.createTimeRange( componentContext.getTimestamp() );
            dataObjects = QueryManager.getResults( componentContext, query, specificTimeRange, parameterValues );
        } catch ( final DataSourceException e ) {
            throw new RuntimeValueException( e );
        } catch ( final IllegalStateException e ) {
            throw new RuntimeValueException( e );
        } catch ( final IllegalArgumentException e ) {
            throw new RuntimeValueException( e );
        }
        // The on-null substitute applies only when iterating (a loop index above NO_INDEX), an
        // on-null value exists, and the query gave null or no rows; the renderer override is keyed
        // by that row index.
        if ( ( dataObjects == null || dataObjects.isEmpty() ) && index > NO_INDEX && onNull != null ) {
            // give them a chance to override the row
            rvWork.setEffectiveRendererId( index, onNull.getRendererId() );
            // put the current parameter value into context
            componentContext.getContext().put( "currentParameter", parameterValues.get( 0 ) );
            return onNull.getValue( componentContext, timeRange );
        }
        final XPathElement[] pathElements = getPathElements();
        Object bindingInput = dataObjects;
        // Picks one row when an index is set; for example resultsIndex 2 with two rows gives null,
        // and with three rows gives the third. Null results stay null.
        if ( dataObjects != null && resultsIndex > NO_INDEX ) {
            if ( dataObjects.size() <= resultsIndex ) {
                bindingInput = null;
            } else {
                bindingInput = dataObjects.get( resultsIndex );
            }
        }
        // Binding starts at path element 0 with no outer index; the metric flag comes from the
        // query's result type and the list flag from the chosen input.
        return doBinding( componentContext, pathElements, 0, bindingInput, NO_INDEX, timeRange, containsMetric( queryType, pathElements ), ( bindingInput instanceof List ), lastResults );
    }

    public void renderXmlId( @NotNull final Writer out ) throws IOException {
        // Produces the identifier form query(<id>).
        out.append( "query(" );
        // The id is XML-escaped, so a queryId of a&b renders as query(a&amp;b).
        StringEscapeUtils.escapeXml( out, queryId );
        out.append( ')' );
    }

    /**
     * @return true since QueryI runtime value supports parameters.
     * @see BaseRuntimeValue#allowsParameters()
     */
    public boolean allowsParameters() {
        return true;
    }

    public boolean allowsOnNull() {
        return true;
    }

    @Override
    public String toString() {
        // Debug text: query id, path, a renderer id only when non-empty, then the parameters.
        final StringBuilder s = new StringBuilder( 256 );
        s.append( "QuerySelectionRuntimeValue: query=" ).append( queryId ).append( ", path=" ).append( getPath() );
        if ( rendererId != null && rendererId.length() > 0 ) {
            s.append( ", rendererId=" ).append( rendererId );
        }
        renderParametersAsText( s );
        return s.toString();
    }

    @Override
     public void renderLongHtmlSummary( @NotNull final Appendable out, @NotNull final Module currentModule, @NotNull final String actionPath, @NotNull final ComponentContext componentContext ) throws IOException {
        // Builds the label in a fixed order: query link or name, path, iteration flag, time range,
        // row index, renderer, closing parenthesis, and parameters last.
        final Locale locale = componentContext.getLocale();
        out.append( Constants.I18N.getString( locale, "queryRV" ) ).append( " (" );
        // Stays null when the query is not found, which skips the parameter section at the end.
        Query query = null;
        try {
            query = QueryManager.getQuery( queryId );
            // Queries that are entities get an inspect link; others show their escaped fully
            // qualified name.
            if ( query instanceof QueryEntity ) {
                InspectUtils.renderInspectLink( (QueryEntity) query, out, currentModule, actionPath, componentContext );
            } else {
                out.append( StringEscapeUtils.escapeHtml( query.getFullyQualifiedName( locale ) ) );
            }
        } catch ( final QueryNotFoundException ignored ) {
            out.append( StringEscapeUtils.escapeHtml( Constants.I18N.getString( locale, "queryNotFound", queryId ) ) );
        }
        if ( path != null && path.length() > 0 ) {
            out.append( ", " ).append( Constants.I18N.getHtmlString( locale, "path" ) ).append( ": " ).append( path );
        }

        if ( iterateOverFirstParameter ) {
            out.append( ", " ).append( Constants.I18N.getHtmlString( locale, "iterateOverFirstParameter" ) ).append( ": " ).append( Constants.I18N.getHtmlString( locale, "true" ) );
        }

        renderTimeRangeKeyAsHTML( out, true, locale );
        if ( resultsIndex != NO_INDEX ) {
            // Index 0 is shown as a "return first list object" flag; any other index is shown by
            // number.
            if ( resultsIndex == 0 ) {
                out.append( ", " ).append( Constants.I18N.getHtmlString( locale, "returnFirstListObject" ) ).append( ": " ).append( Constants.I18N.getHtmlString( locale, "true" ) );
            } else {
                out.append( ", " ).append( Constants.I18N.getHtmlString( locale, "resultsIndex" ) ).append( ": " ).append( String.valueOf( resultsIndex ) );
            }
        }
        renderRendererAsHTML( true, out, currentModule, actionPath, componentContext );
        out.append( ')' );
        if ( query != null ) {
            renderParametersAsHTML( query.getParameters(), out, currentModule, actionPath, componentContext );
        }
    }

    @Override
     @NotNull
    public String getShortSummary( @NotNull final Locale locale ) {
        // Format is an optional prefix when a row index is set, the display name in angle
        // brackets, then "/" and the path when it is non-empty.
        final String localizedName = QueryManager.getQueryDisplayName( queryId, locale );
        final StringBuilder sb = new StringBuilder( 256 );
        if ( resultsIndex != NO_INDEX ) {
            sb.append( Constants.I18N.getString( locale, "firstItemOf" ) ).append( ' ' ).append( ' ' );
        }
        sb.append( '<' ).append( localizedName ).append( '>' );
        if ( path != null && path.length() > 0 ) {
            sb.append( '/' ).append( path );
        }
        return sb.toString();
    }

    @Override
    public boolean equals( final Object o ) {
        if ( this == o ) {
            return true;
        }
        if ( o == null || getClass() != o.getClass() ) {
            return false;
        }
        // Base class state is compared first; this class adds only the iteration flag and query
        // id.
        if ( !super.equals( o ) ) {
            return false;
        }

        final QuerySelectionRuntimeValueImpl rv = (QuerySelectionRuntimeValueImpl) o;

        if ( iterateOverFirstParameter != rv.iterateOverFirstParameter ) {
            return false;
        }
        if ( queryId != null ? !queryId.equals( rv.queryId ) : rv.queryId != null ) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same fields equals compares, on top of the base hash, so equal values hash
        // alike.
        int result = super.hashCode();
        result = 31 * result + ( queryId != null ? queryId.hashCode() : 0 );
        result = 31 * result + ( iterateOverFirstParameter ? 1 : 0 );
        return result;
    }

    // JiBX marshalling code, in the form of ContextRuntimeValueImpl's and
    // EmbeddedQueryRuntimeValueImpl's: the query id and selection as attributes, then the
    // parameters and an optional on-null element.

    public static QuerySelectionRuntimeValueImpl JiBX_configTypes_newinstance_3_0(QuerySelectionRuntimeValueImpl target,
                                                                                  UnmarshallingContext ctx) throws JiBXException {
        // Reuses a target JiBX already holds and creates one only when none is given.
        if (target == null) {
            target = new QuerySelectionRuntimeValueImpl();
        }
        return target;
    }

    public static QuerySelectionRuntimeValueImpl JiBX_configTypes_unmarshalAttr_3_0(QuerySelectionRuntimeValueImpl target,
                                                                                    UnmarshallingContext ctx) throws JiBXException {
        // Missing optional attributes fall back to the same defaults the marshal side omits: null
        // path, NO_INDEX, "__default" time range key, localizedValue return type and no iteration.
        // "query" is read without a default.
        ctx.pushTrackedObject(target);
        target.queryId = ctx.attributeText(null, "query");
        target.setPath(ctx.attributeText(null, "path", null));
        target.resultsIndex = ctx.attributeInt(null, "results-index", NO_INDEX);
        target.timeRangeKey = ctx.attributeText(null, "time-range-key", "__default");
        target.returnType = ReturnType.valueOf(ctx.attributeText(null, "return-type", "localizedValue"));
        target.iterateOverFirstParameter = ctx.attributeBoolean(null, "iterate", false);
        // Base class attributes are read after this class's own, in the same order the marshal
        // side writes them.
        BaseRuntimeValue.JiBX_configTypes_unmarshalAttr_1_0(target, ctx);
        ctx.popObject();
        return target;
    }

    public static QuerySelectionRuntimeValueImpl JiBX_configTypes_unmarshal_3_0(QuerySelectionRuntimeValueImpl target,
                                                                                UnmarshallingContext ctx) throws JiBXException {
        ctx.pushObject(target);
        // Parameters come before the optional on-null element, matching the order
        // JiBX_module_marshal_3_0 writes them.
        if (ctx.getUnmarshaller("java.util.List-6").isPresent(ctx)) {
            target.parameters = (List<Object>) ctx.getUnmarshaller("java.util.List-6").unmarshal(target.parameters, ctx);
        }
        // An on-null element with no content leaves onNull null, which is how an empty element
        // written by the marshal side reads back.
        if (ctx.isAt(null, "on-null")) {
            ctx.parsePastStartTag(null, "on-null");
            RuntimeValue value = null;
            if (ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue").isPresent(ctx)) {
                value = (RuntimeValue) ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")
                    .unmarshal(target.onNull, ctx);
            }
            target.onNull = value;
            ctx.parsePastCurrentEndTag(null, "on-null");
        }
        ctx.popObject();
        return target;
    }

    public static void JiBX_module_marshalAttr_3_0(QuerySelectionRuntimeValueImpl target, MarshallingContext ctx)
        throws JiBXException {
        ctx.pushObject(target);
        // Only non-default values are written, so the defaults in
        // JiBX_configTypes_unmarshalAttr_3_0 restore the omitted ones; for example resultsIndex
        // NO_INDEX writes no results-index attribute and reads back as NO_INDEX.
        ctx.attribute(0, "query", target.queryId);
        if (target.getPath() != null) {
            ctx.attribute(0, "path", target.getPath());
        }
        if (target.resultsIndex != NO_INDEX) {
            ctx.attribute(0, "results-index", Utility.serializeInt(target.resultsIndex));
        }
        if (target.timeRangeKey != null && !"__default".equals(target.timeRangeKey)) {
            ctx.attribute(0, "time-range-key", target.timeRangeKey);
        }
        if (target.returnType != null && target.returnType != ReturnType.localizedValue) {
            ctx.attribute(0, "return-type", target.returnType.toString());
        }
        // Written only when true, since a missing attribute reads back as false.
        if (target.iterateOverFirstParameter) {
            ctx.attribute(0, "iterate", Utility.serializeBoolean(true));
        }
        BaseRuntimeValue.JiBX_module_marshalAttr_1_0(target, ctx);
        ctx.popObject();
    }

    public static void JiBX_module_marshal_3_0(QuerySelectionRuntimeValueImpl target, MarshallingContext ctx)
        throws JiBXException {
        ctx.pushObject(target);
        // A null parameter list writes no parameter elements at all.
        if (target.parameters != null) {
            ctx.getMarshaller("java.util.List-6").marshal(target.parameters, ctx);
        }
        // The base class's testOnNull decides whether the element is written; it can be written
        // empty when onNull is null.
        if (target.testOnNull()) {
            MarshallingContext context = ctx.startTag(0, "on-null");
            if (target.onNull != null) {
                ((IAbstractMarshaller) ctx.getMarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue"))
                    .baseMarshal(target.onNull, ctx);
            }
            context.endTag(0, "on-null");
        }
        ctx.popObject();
    }

    /** The name of the mapping that marshals this value, as a context entry or a parameter of another value. */
    public String JiBX_getName() {
        return "com.raldaro.wcf.core.module.runtimevalue.impl.QuerySelectionRuntimeValueImpl";
    }

    public void marshal(IMarshallingContext ctx) throws JiBXException {
        // Looks up the marshaller registered under this class's mapping name and hands this object
        // to it.
        ctx.getMarshaller(JiBX_getName()).marshal(this, ctx);
    }
}
