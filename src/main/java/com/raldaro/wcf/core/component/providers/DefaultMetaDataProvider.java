/*
 * Last-resort metadata lookup that recognises only the key "currentParameter" and otherwise
 * returns metadata built from a localized "keyNotFoundInContext" message. For "currentParameter"
 * it finds a query id in the component context, loads that query through QueryManager, and
 * describes the value type and list of the query's first parameter. Each failure along that path
 * (no query id, unknown query, query without parameters) is logged at debug level and yields
 * metadata built from a localized message instead of an exception. It reports no parent, so a
 * chain that reaches it stops here.
 */
package com.raldaro.wcf.core.component.providers;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.data.support.ValueMetaDataImpl;
import com.raldaro.wcf.core.datasource.query.QueryManager;
import com.raldaro.wcf.core.datasource.query.QueryNotFoundException;
import com.raldaro.wcf.core.util.component.ComponentContextUtils;
import com.raldaro.wcf.data.Parameter;
import com.raldaro.wcf.data.query.Query;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.Collection;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefaultMetaDataProvider implements ContextKeyMetaDataProvider {

    /**
     * Shared stateless instance; ProviderFromContextInputs and ProviderFromComponentEntity use it
     * as the end of their chains.
     */
    public static final ContextKeyMetaDataProvider INSTANCE = new DefaultMetaDataProvider();

    private static final Log LOG = LogFactory.getLog(DefaultMetaDataProvider.class);

    protected DefaultMetaDataProvider() {}

    @Override
    @NotNull
    public ValueMetaData getMetaData(String contextKey, @NotNull ComponentContext componentContext) {
        ValueMetaData md = checkIfCurrentParameter(contextKey, componentContext);
        if (md != null) {
            return md;
        }
        return new ValueMetaDataImpl(Constants.I18N.getString(componentContext.getLocale(), "keyNotFoundInContext", contextKey));
    }

    @Override
    @Nullable
    public ContextKeyMetaDataProvider getParent() {
        return null;
    }

    /**
     * Returns null only when the key is not "currentParameter", which lets getMetaData fall
     * through to the not-found message; for that key it always returns metadata.
     */
    private static ValueMetaData checkIfCurrentParameter(String contextKey, ComponentContext componentContext) {
        if (!"currentParameter".equals(contextKey)) {
            return null;
        }
        // The "currentParameterQuery" parameter or attribute is tried first; the plain "queryId"
        // request parameter is only the fallback.
        String queryId = ComponentContextUtils.getParameterOrAttribute("currentParameterQuery", componentContext);
        if (queryId == null) {
            queryId = componentContext.getParameter("queryId");
            if (queryId == null) {
                LOG.debug("'currentParameter' is selected but corresponding queryId is missing");
                return new ValueMetaDataImpl(Constants.I18N.getString(componentContext.getLocale(), "currentParameterQueryMissing"));
            }
        }

        Query query;
        try {
            query = QueryManager.getQuery(queryId);
        } catch (QueryNotFoundException e) {
            LOG.debug("'currentParameter' is selected but corresponding query not found, id=" + queryId);
            return new ValueMetaDataImpl(Constants.I18N.getString(componentContext.getLocale(), "currentParameterQueryNotFound", queryId));
        }
        Collection<? extends Parameter> parameters = query.getParameters();
        if (parameters.size() < 1) {
            LOG.debug("'currentParameter' is selected but corresponding query has no parameters, id=" + queryId);
            Locale locale = componentContext.getLocale();
            return new ValueMetaDataImpl(Constants.I18N.getString(locale, "currentParameterQueryNoParams", query.getDisplayName(locale)));
        }
        // Only the first parameter in the collection's iteration order counts: for a query with
        // parameters a and b, the type and list of a are used.
        Parameter firstParam = parameters.iterator().next();
        Type type = firstParam.getValueType();
        // Checked only when assertions are enabled; otherwise a null type is passed on unchecked.
        assert (type != null);
        return new ValueMetaDataImpl(type, firstParam.getList());
    }

}
