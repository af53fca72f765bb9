/*
 * Supplies the shared state and behaviour of runtime values: an ordered parameter list, an
 * optional fallback value for null results, and an optional renderer id. The one-argument
 * getValue, getDataPoint and getDataPoints forms, and the three-argument getMetaData form, pass a
 * null time range or a false flag to overloads that subclasses implement. Cloning deep-copies the
 * fallback and any parameters that are runtime values, and equality and hashing use the same three
 * fields. Helpers render the renderer and parameters as text or HTML, resolve time ranges from the
 * component context, and derive value metadata from a property path. Static methods read and write
 * the renderer-id attribute through JiBX contexts.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.data.support.HasMetaData;
import com.raldaro.wcf.core.data.support.ValueMetaDataImpl;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.summary.HasHtmlLocalizedSummary;
import com.raldaro.wcf.core.module.summary.InspectUtils;
import com.raldaro.wcf.core.util.HasLocalizedSummary;
import com.raldaro.wcf.data.Parameter;
import com.raldaro.wcf.data.Path;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.PathUtils;
import com.raldaro.wcf.datasupport.util.XPathElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * An implementation of {@link com.raldaro.wcf.core.module.runtimevalue.RuntimeValue} that does the bare minimum.
 */
public abstract class BaseRuntimeValue
        implements RuntimeValue, HasMetaData, HasHtmlLocalizedSummary {

    /**
     * Shared zero-length result for code that produces no data points; an empty array has no
     * elements to change, so it can be handed out repeatedly.
     */
    protected static final DataPoint[] ZERO_DATA_POINTS = new DataPoint[0];

    /**
     * The logger category is the RuntimeValue interface rather than this class, so every subclass
     * logs under one name.
     */
    private static final Log LOG = LogFactory.getLog(RuntimeValue.class);

    /**
     * Counter behind newUniqueId; it is static, so ids are distinct across all instances, and it
     * is changed only inside the static synchronized method.
     */
    private static int lastUniqueId = 0;

    /**
     * Assigned lazily by uniqueId; super.clone copies this field, so a clone made after an id was
     * assigned carries the same id.
     */
    private String uniqueId;

    /**
     * Mutable backing list: getParameters exposes a read-only view of it, and setParameters
     * replaces its contents in place rather than swapping the list.
     */
    @NotNull
    protected List<Object> parameters = new ArrayList<Object>();

    /**
     * Fallback that subclasses evaluate when their own result is null or empty; it may be null.
     */
    protected RuntimeValue onNull;

    protected String rendererId;

    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

    public String getRendererId() {
        return rendererId;
    }

    public final void setRendererId(String rendererId) {
        this.rendererId = rendererId;
    }

    @NotNull
    public List<?> getParameters() {
        // The view is live, so contents later set through setParameters show up in views handed
        // out earlier.
        return Collections.unmodifiableList(parameters);
    }

    /**
     * Throws IllegalStateException when the subclass rejects parameters; otherwise an empty list
     * just clears the existing ones.
     */
    public void setParameters(@NotNull List<?> parameters) {
        if (!allowsParameters()) {
            throw new IllegalStateException("The class " + getClass().getName()
                    + " does not allow parameters");
        }
        this.parameters.clear();
        if (!parameters.isEmpty()) {
            this.parameters.addAll(parameters);
        }
    }

    @Nullable
    public RuntimeValue getOnNull() {
        return onNull;
    }

    /**
     * Null is always accepted, even when on-null is not allowed, so a fallback can always be
     * cleared.
     */
    public void setOnNull(RuntimeValue onNull)
            throws RuntimeValueException {
        // verify that we can accept an onNull
        if (onNull != null && !allowsOnNull()) {
            throw new RuntimeValueException("on-null being set on "
                    + this.getClass().getName()
                    + ", which doesn't allow on-null.");
        }

        // if we allow it, go ahead and set it
        this.onNull = onNull;
    }

    protected boolean testOnNull() {
        return onNull != null;
    }

    @Nullable
    public Object getValue(@NotNull ComponentContext componentContext)
            throws RuntimeValueException {
        // A null time range is resolved later by getTimeRange to the context's own range.
        return getValue(componentContext, null);
    }

    @NotNull
    public DataPoint getDataPoint(@NotNull ComponentContext componentContext) {
        return getDataPoint(componentContext, null);
    }

    @NotNull
    public DataPoint[] getDataPoints(@NotNull ComponentContext componentContext) {
        return getDataPoints(componentContext, null);
    }

    @NotNull
    public ValueMetaData getMetaData(@NotNull ComponentContext componentContext,
                                     @NotNull ContextKeyMetaDataProvider contextKeyMetaDataProvider) {
        // Passes false, so the renderer is taken into account when building metadata.
        return getMetaData(componentContext, contextKeyMetaDataProvider, false);
    }

    @NotNull
    public RuntimeValue clone() {
        try {
            // Object.clone copies every field, including the parameter list reference, so the
            // mutable parts are replaced below to keep the clone from sharing them with the
            // original.
            BaseRuntimeValue retval = (BaseRuntimeValue) super.clone();
            // clone the on-null value and all the parameters
            if (onNull != null) {
                retval.onNull = onNull.clone();
            }
            // Parameters that are not runtime values are shared by reference. An empty list still
            // gets a fresh copy, because otherwise setParameters on one object would change the
            // other.
            if (!parameters.isEmpty()) {
                ArrayList<Object> clonedParams = new ArrayList<Object>(parameters
                        .size());
                for (Object param : parameters) {
                    if (param instanceof RuntimeValue) {
                        clonedParams.add(((RuntimeValue) param).clone());
                    } else {
                        clonedParams.add(param);
                    }
                }
                retval.parameters = clonedParams;
            } else {
                retval.parameters = new ArrayList<Object>();
            }
            return retval;
        } catch (CloneNotSupportedException e) {
            LOG.error(e.getMessage(), e);
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Compares the renderer id, the fallback and the parameters, in that order. The runtime class
     * is not compared, so two different subclasses with equal fields count as equal.
     */
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof RuntimeValue))
            return false;

        final BaseRuntimeValue rv = (BaseRuntimeValue) o;

        if (rendererId != null ? !rendererId.equals(rv.rendererId)
                : rv.rendererId != null)
            return false;
        if (onNull != null ? !onNull.equals(rv.onNull) : rv.onNull != null)
            return false;

        return parameters.equals(rv.parameters);
    }

    /**
     * Uses the same three fields as equals, which keeps the equals and hashCode contract. With no
     * parameters (an empty list hashes to 1), no renderer and no fallback, the result is 29 * (29
     * * 1 + 0) + 0 = 841.
     */
    public int hashCode() {
        int result;

        result = parameters.hashCode();
        result = 29 * result + (rendererId != null ? rendererId.hashCode() : 0);
        result = 29 * result + (onNull != null ? onNull.hashCode() : 0);
        return result;
    }

    /**
     * Synchronized on the instance so two threads cannot both assign an id. The first id handed
     * out in the process is "1".
     */
    public synchronized String uniqueId() {
        if (uniqueId == null) {
            uniqueId = String.valueOf(newUniqueId());
        }
        return uniqueId;
    }

    private static synchronized int newUniqueId() {
        lastUniqueId += 1;
        return lastUniqueId;
    }

    public void renderShortHtmlSummary(Appendable out, @NotNull Locale locale)
            throws IOException {
        // The short summary is HTML-escaped before it is written, so characters in it appear as
        // text and not as markup.
        out.append(StringEscapeUtils.escapeHtml(getShortSummary(locale)));
    }

    @NotNull
    public String getLongSummary(@NotNull Locale locale) {
        // By default the long summary is the short one.
        return getShortSummary(locale);
    }

    /**
     * Appends nothing when no renderer id is set. Otherwise it begins with ", ", so the caller
     * must already have written the preceding text. An unknown renderer id is reported with a
     * localized message instead of an exception.
     */
    protected void renderRendererAsText(StringBuilder sb, Locale locale) {
        if (StringUtils.isNotEmpty(rendererId)) {
            sb.append(", ");
            sb.append(Constants.I18N.getString(locale, "renderer")).append(": ");
            try {
                RendererEntity entity = ModuleManager.getRenderer(rendererId);
                sb.append(entity.getFullyQualifiedName(locale));
            } catch (DefinitionNotFoundException e) {
                sb.append(Constants.I18N
                        .getString(locale, "rendererNotFound", rendererId));
            }
        }
    }

    /**
     * Unlike the text form, the leading comma is optional and the renderer appears as an inspect
     * link. IOExceptions from the link are swallowed, but those from appending the label still
     * propagate.
     */
    protected void renderRendererAsHTML(boolean leadingComma,
                                        @NotNull Appendable out,
                                        @NotNull Module currentModule,
                                        @NotNull String actionPath,
                                        @NotNull ComponentContext componentContext)
            throws IOException {
        if (StringUtils.isNotEmpty(rendererId)) {
            Locale locale = componentContext.getLocale();
            if (leadingComma) {
                out.append(", ");
            }
            out.append(Constants.I18N.getHtmlString(locale, "renderer"))
                    .append(": ");
            try {
                RendererEntity entity = ModuleManager.getRenderer(rendererId);
                InspectUtils.renderInspectLink(entity, out, currentModule,
                        actionPath, componentContext);
            } catch (DefinitionNotFoundException e) {
                out
                        .append(Constants.I18N.getHtmlString(locale,
                                "rendererNotFound", rendererId));
            } catch (IOException e) {
                // do nothing... a low-level error
            }
        }
    }

    /**
     * Puts each parameter on its own line, indented by two tabs and numbered from 0 using
     * toString, for example "\n\t\tParameter 0: abc".
     */
    protected void renderParametersAsText(StringBuilder sb) {
        for (int i = 0; i < parameters.size(); ++i) {
            sb.append("\n\t\tParameter ").append(i).append(": ").append(
                    parameters.get(i));
        }
    }

    /**
     * Writes nothing when there is neither a fallback nor any parameters. Otherwise it writes one
     * list, with the fallback as the first item, followed by one item per parameter from the
     * static overload.
     */
    protected void renderParametersAsHTML(
            @Nullable Collection<? extends Parameter> typedInputs,
            @NotNull Appendable out, @NotNull Module currentModule,
            @NotNull String actionPath, @NotNull ComponentContext componentContext)
            throws IOException {
        if (onNull != null || !parameters.isEmpty()) {
            Locale locale = componentContext.getLocale();
            out.append("<ul>");
            if (onNull != null) {
                out.append("<li><label>")
                        .append(Constants.I18N.getHtmlString(locale, "onNull"))
                        .append("</label> ");
                ((BaseRuntimeValue) onNull).renderLongHtmlSummary(out,
                        currentModule, actionPath, componentContext);
                out.append("</li>");
            }
            if (!parameters.isEmpty()) {
                renderParametersAsHTML(parameters, typedInputs, out, currentModule,
                        actionPath, componentContext);
            }
            out.append("</ul>");
        }
    }

    @NotNull
    protected SpecificTimeRange getSpecificTimeRange(
            @NotNull ComponentContext componentContext,
            @Nullable TimeRange timeRange) {
        // Resolves the effective range first, then fixes it to concrete bounds using the context's
        // timestamp.
        TimeRange tr = getTimeRange(componentContext, timeRange);
        return tr.createTimeRange(componentContext.getTimestamp());
    }

    @NotNull
    protected TimeRange getTimeRange(@NotNull ComponentContext componentContext,
                                     @Nullable TimeRange timeRange) {
        // An explicit range takes priority; null falls back to the component context's range.
        if (timeRange == null) {
            timeRange = componentContext.getTimeRange();
        }
        return timeRange;
    }

    /**
     * With no path elements, the metadata describes dataObjectType itself, with nonPathType null
     * and nonPathList FALSE. With a path, the result describes the resolved property's value type
     * and keeps the original type and list flag as nonPathType and nonPathList. A path that cannot
     * be resolved returns error metadata whose localized message names the path, the runtime value
     * type and the starting type.
     */
    @NotNull
    protected static ValueMetaData getMetaDataFromPath(@NotNull String rvType, @Nullable String path,
                                                       @NotNull XPathElement[] pathElements, @NotNull Type dataObjectType,
                                                       @NotNull TriState wcfList,
                                                       @NotNull ComponentContext componentContext) {
        Type parentDataObjectType = null;
        Property property = null;
        DataObject unit = null;

        Type nonPathType = null;
        TriState nonPathList = TriState.FALSE;
        boolean listContainsList = false;
        if (pathElements.length != 0) {
            nonPathType = dataObjectType;
            nonPathList = wcfList;
            Path.Info pathInfo = PathUtils.getInfo(dataObjectType, pathElements);
            if (pathInfo == null) {
                Locale locale = componentContext.getLocale();
                return new ValueMetaDataImpl(Constants.I18N
                        .getString(locale, "rvPathError", path, Constants.I18N
                                .getString(locale, rvType), dataObjectType
                                .getName(locale)));
            }
            property = pathInfo.getProperty();
            unit = pathInfo.getUnit();
            dataObjectType = property.getValueType();

            // A list-valued path on a non-list input makes the result a list, for example FALSE
            // becomes TRUE. On an input that is already a list, the flag stays TRUE and
            // listContainsList is set instead.
            if (pathInfo.isList()) {
                if (wcfList == TriState.TRUE) {
                    listContainsList = true;
                } else {
                    wcfList = TriState.TRUE;
                }
            }

            // A parent type is recorded only for contained properties; it stays null for
            // references.
            if (!property.isReference()) {
                parentDataObjectType = property.getContainingType();
            }
        }
        ValueMetaDataImpl metaData = new ValueMetaDataImpl(dataObjectType,
                wcfList, parentDataObjectType);
        metaData.setProperty(property);
        metaData.setUnit(unit);
        metaData.setNonPathType(nonPathType);
        metaData.setNonPathList(nonPathList);
        metaData.setListContainsList(listContainsList);

        return metaData;
    }

    /**
     * Writes one <li> per parameter and no surrounding <ul>. Labels come from typedInputs in
     * order; once those run out, or when typedInputs is null, the index is used. So 3 parameters
     * with 2 typed inputs named a and b give {a}, {b} and {2}.
     */
    protected static void renderParametersAsHTML(@NotNull List<Object> parameters,
                                                 @Nullable Collection<? extends Parameter> typedInputs,
                                                 @NotNull Appendable out, @NotNull Module currentModule,
                                                 @NotNull String actionPath, @NotNull ComponentContext componentContext)
            throws IOException {
        Locale locale = componentContext.getLocale();
        Iterator<? extends Parameter> typedInputIter = null;
        if (typedInputs != null) {
            typedInputIter = typedInputs.iterator();
        }
        for (int i = 0; i < parameters.size(); i++) {
            out.append("<li><label>{");
            if (typedInputIter != null && typedInputIter.hasNext()) {
                String name = typedInputIter.next().getName();
                out.append(StringEscapeUtils.escapeHtml(name));
            } else {
                out.append(String.valueOf(i));
            }
            out.append("}</label> ");

            Object o = parameters.get(i);
            // Rendering preference: the item's own HTML summary, then its escaped long summary,
            // then its escaped toString.
            if (o instanceof HasHtmlLocalizedSummary) {
                HasHtmlLocalizedSummary hhls = (HasHtmlLocalizedSummary) o;
                hhls.renderLongHtmlSummary(out, currentModule, actionPath,
                        componentContext);
            } else if (o instanceof HasLocalizedSummary) {
                HasLocalizedSummary hls = (HasLocalizedSummary) o;
                out.append(StringEscapeUtils.escapeHtml(hls
                        .getLongSummary(locale)));
            } else {
                out.append(StringEscapeUtils.escapeHtml(o.toString()));
            }
            out.append("</li>");
        }
    }

    /**
     * Reads the optional renderer-id attribute; when it is absent, rendererId becomes null.
     */
    public static BaseRuntimeValue JiBX_configTypes_unmarshalAttr_1_0(BaseRuntimeValue rv, UnmarshallingContext ctx) throws
            JiBXException {
        ctx.pushTrackedObject(rv);

        rv.rendererId = ctx.attributeText(null, "renderer-id", null);

        ctx.popObject();
        return rv;
    }

    /**
     * The class is abstract, so it cannot be instantiated here; an existing instance must be
     * supplied, or a JiBXException is thrown.
     */
    public static BaseRuntimeValue JiBX_configTypes_newinstance_1_0(BaseRuntimeValue rv, UnmarshallingContext ctx) throws
            JiBXException {
        if (rv == null) {
            throw new JiBXException("Cannot create instance of interface or abstract class com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue");
        } else {
            return rv;
        }
    }

    /**
     * Reports whether the renderer-id attribute is present on the current element.
     */
    public static boolean JiBX_configTypes_attrTest_1_0(UnmarshallingContext ctx) throws JiBXException {
        return ctx.hasAttribute(null, "renderer-id");
    }

    /**
     * The attribute is written only when a renderer id is set, so a null id leaves it out.
     */
    public static void JiBX_module_marshalAttr_1_0(BaseRuntimeValue rv, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(rv);

        if (rv.rendererId != null) {
            ctx.attribute(0, "renderer-id", rv.rendererId);
        }

        ctx.popObject();
    }
}
