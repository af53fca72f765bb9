/*
 * Holds one custom query's description as read from an XML descriptor: the class name of its
 * implementation, the data source and return type names, and an ordered parameter list. The static
 * unmarshal methods fill these fields in a fixed sequence: create the instance, read the query
 * element's attributes, then read each nested parameter element in document order. init must be
 * called afterwards to set the id, class loader and localized strings. The name, description,
 * parent name and resource bundle methods go through the i18n helper, and the lazy class lookup
 * uses the loader. Localized strings come from a bundle named by the given base name plus
 * ".strings".
 */
package com.raldaro.wcf.core.datasource.query;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.LogUtils;
import com.raldaro.wcf.core.module.QueryParameter;
import com.raldaro.wcf.core.module.query.QueryParameterImpl;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.Parameter;
import com.raldaro.wcf.data.query.CustomQuery;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

class CustomQueryImpl implements CustomQuery, IUnmarshallable {
    private static final String DISPLAY_NAME_KEY = "query.displayName";
    private static final String DESCRIPTION_NAME_KEY = "query.description";
    private static final String DISPLAY_PARENT_KEY = "query.parentName";
    private String id;

    /**
     * Filled only during unmarshalling, in document order; getParameters hands out this list
     * itself, not a copy.
     */
    private final List<Parameter> parameters = new ArrayList<Parameter>();
    private String dataSourceTypeName;
    private String returnTypeName;
    private ClassLoader classLoader;
    private I18n i18n;
    @SuppressWarnings("unused") // Set by the JiBX binding.
    protected String className;
    /**
     * Resolved on the first getQueryClass call that finds a class name, then reused.
     */
    private Class<?> queryClass;

    /**
     * Initializes the id, class loader and localized strings of this instance.
     */
    public void init(@NotNull String id, @NotNull ClassLoader classLoader, @NotNull String i18nBaseName) {
        this.id = id;
        this.classLoader = classLoader;
        i18n = new I18n(i18nBaseName + ".strings", classLoader);
    }

    @Override
    @NotNull
    public String getFullyQualifiedId() {
        return id;
    }

    @NotNull
    public String getDisplayParentName(@NotNull Locale locale) {
        try {
            return i18n.getStringFromBundle(locale, DISPLAY_PARENT_KEY);
        } catch (MissingResourceException e) {
            return Constants.I18N.getString(locale, "common",
                    i18n.getString(locale, DISPLAY_NAME_KEY));
        }
    }

    @NotNull
    public ResourceBundle getResourceBundle(@NotNull Locale locale) throws MissingResourceException {
        return i18n.getResourceBundle(locale);
    }

    @Override
    @NotNull
    public Type getResultsType() throws DataSourceException {
        // Looks up the descriptor's return type name at call time; an unknown name raises
        // DataSourceException instead of returning null.
        Type type = TypeRegistry.getType(returnTypeName);
        if (type == null) {
            throw new DataSourceException(LogUtils.addViewAndUserToMessage(
                    "Type not found: " + returnTypeName));
        }

        return type;
    }

    @NotNull
    public String getDataSourceTypeName() {
        return dataSourceTypeName;
    }

    private void addParameter(QueryParameter parameter) {
        parameters.add(parameter);
    }

    @Override
    @NotNull
    public Collection<Parameter> getParameters() {
        return parameters;
    }


    @Override
    @NotNull
    public String getFullyQualifiedName(@NotNull Locale locale) {
        // Formats the shared "customQueryFullName" message with this query's localized display
        // name.
        return Constants.I18N.getString(locale, "customQueryFullName",
                i18n.getString(locale, DISPLAY_NAME_KEY));
    }

    @Override
    @NotNull
    public String getDisplayName(@NotNull Locale locale) {
        return i18n.getString(locale, DISPLAY_NAME_KEY);
    }

    @NotNull
    public String getDescription(@NotNull Locale locale) {
        return i18n.getString(locale, DESCRIPTION_NAME_KEY);
    }

    public Class<?> getQueryClass() throws ClassNotFoundException {
        // Loads and initializes the class through the loader given to init; with no class
        // attribute in the descriptor it returns null every time.
        if (queryClass == null && className != null) {
            queryClass = Class.forName(className, true, classLoader);
        }

        return queryClass;
    }
    public static final String JiBX_bindingList =
            "|com.raldaro.wcf.core.datasource.query.JiBX_customqueryFactory|";
    /**
     * Reuses a supplied instance, or creates an empty one for the attribute and content steps to
     * fill.
     */
    public static CustomQueryImpl JiBX_customquery_newinstance_1_0
            (CustomQueryImpl query, UnmarshallingContext context)
            throws JiBXException {
        if (query == null) {
            query = new CustomQueryImpl();
        }
        return query;
    }
    public static CustomQueryImpl JiBX_customquery_unmarshalAttr_1_0
            (CustomQueryImpl query, UnmarshallingContext context)
            throws JiBXException {
        // The query is pushed while its three attributes are copied from the current start tag,
        // with a null namespace meaning unqualified attribute names, then popped.
        context.pushTrackedObject(query);
        query.className = context.attributeText((String)null, "class");
        query.dataSourceTypeName = context.attributeText((String)null, "dataSourceType");
        query.returnTypeName = context.attributeText((String)null, "returnType");
        context.popObject();
        return query;
    }
    public static CustomQueryImpl JiBX_customquery_unmarshal_1_0
            (CustomQueryImpl query, UnmarshallingContext context)
            throws JiBXException {
        context.pushObject(query);
        // Reads parameter elements while the next element is one, so parameters must be
        // contiguous; each gets its attributes read into a new QueryParameterImpl, its start and
        // end tags skipped, and is appended in order.
        while (((IUnmarshallingContext)context).
                isAt("urn:quest-com:wcf-custom-query-2-0", "parameter")) {
            context.parseToStartTag("urn:quest-com:wcf-custom-query-2-0", "parameter");
            QueryParameterImpl parameter =
                    QueryParameterImpl.JiBX_customquery_unmarshalAttr_3_0
                            (QueryParameterImpl.JiBX_customquery_newinstance_3_0(null, context), context);
            context.parsePastStartTag("urn:quest-com:wcf-custom-query-2-0", "parameter");
            context.parsePastCurrentEndTag("urn:quest-com:wcf-custom-query-2-0", "parameter");
            query.addParameter(parameter);
        }
        context.popObject();
        return query;
    }
    public String JiBX_className() {
        return "com.raldaro.wcf.core.datasource.query.CustomQueryImpl";
    }

    /**
     * Delegates to the unmarshaller the context holds for this class name, passing this instance
     * as the target to fill.
     */
    @Override
    public void unmarshal(IUnmarshallingContext context)
            throws JiBXException {
        context.getUnmarshaller("com.raldaro.wcf.core.datasource.query.CustomQueryImpl").
                unmarshal(this, context);
    }
    /**
     * Returns the same fixed class name as JiBX_className.
     */
    public String JiBX_getName() {
        return "com.raldaro.wcf.core.datasource.query.CustomQueryImpl";
    }
}
