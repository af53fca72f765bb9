/*
 * Represents a runtime value whose result comes from calling a module function and then,
 * optionally, following a path into that result. Two per-instance helpers do the work.
 * invokeFunction holds the function id and receives the current parameters. applyPath holds the
 * optional path and is given invokeFunction as its object, so evaluation, metadata and the short
 * summary all go through applyPath. Each evaluation or metadata request first pushes the
 * parameters into invokeFunction. The static JiBX methods read and write the id and path
 * attributes, the parameter list and an optional on-null element, and hand inherited attributes to
 * BaseRuntimeValue.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Function;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.runtimevalue.FunctionRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueVisitor;
import com.raldaro.wcf.core.module.summary.InspectUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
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

@SuppressWarnings({"UnusedDeclaration"})
public class FunctionRuntimeValueImpl extends SimpleRuntimeValue implements FunctionRuntimeValue, IUnmarshallable,
        IMarshallable {
    // Holds the function id and the parameters for the call; it is private and is reached only
    // directly here or through applyPath once the constructor links the two.
    private final InvokeFunction invokeFunction = new InvokeFunction();
    private final ApplyPath applyPath = new ApplyPath();
    // Pipe-delimited names of the binding factory classes that cover this class.
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

    public FunctionRuntimeValueImpl() {
        super();
        // getRawValue, getMetaData and getShortSummary consult only applyPath, so this link is
        // what ties their results to the function call.
        applyPath.setObject(invokeFunction);
    }

    public void accept(@NotNull final RuntimeValueVisitor visitor)
    {
        visitor.visit(this);
    }

    public String getFunctionId() {
        return invokeFunction.getFunctionId();
    }

    public void setFunctionId(final String id) {
        invokeFunction.setFunctionId(id);
    }

    // Null means no path; renderLongHtmlSummary leaves out the path part when it is null or empty.
    @Nullable
    public String getPath() {
        return applyPath.getPath();
    }

    public void setPath(@Nullable String path) {
        applyPath.setPath(path);
    }

    @Override
    public void renderXmlId(@NotNull final Writer out)
            throws IOException {
        invokeFunction.renderXmlId(out);
    }

    @Nullable
    protected Object getRawValue(@NotNull ComponentContext componentContext,
                                 @Nullable TimeRange timeRange)
            throws RuntimeValueException {
        // The parameters field can be replaced at any time, for example by unmarshalling, so it is
        // pushed into invokeFunction on every evaluation before applyPath runs; the given time
        // range is first resolved through getTimeRange with the component context.
        invokeFunction.setParameters(parameters);
        return applyPath.evaluate(componentContext, getTimeRange(componentContext, timeRange));
    }

    // Parameters and an on-null fallback are both accepted, and the binding methods below read and
    // write both.
    public boolean allowsParameters() {
        return true;
    }

    public boolean allowsOnNull() {
        return true;
    }

    @NotNull
    public ValueMetaData getMetaData(@NotNull ComponentContext componentContext,
                                     @NotNull ContextKeyMetaDataProvider provider,
                                     boolean ignoreRenderer) {
        // Same refresh as in getRawValue, so the metadata reflects the current parameter list and
        // not one left over from an earlier call.
        invokeFunction.setParameters(parameters);
        return applyPath.getMetaData(componentContext, provider);
    }

    @Override
    public void renderLongHtmlSummary(@NotNull final Appendable out, @NotNull final Module currentModule,
                                      @NotNull final String actionPath,
                                      @NotNull final ComponentContext componentContext)
            throws IOException {
        final Locale locale = componentContext.getLocale();
        out.append(Constants.I18N.getHtmlString(locale, "functionRV")).append(" (");

        final String functionId = getFunctionId();
        // The lookup result is kept until after the closing parenthesis, because the parameter
        // section is rendered only when the definition was found, using its declared inputs.
        Function function = null;
        try {
            function = ModuleManager.getFunction(functionId);
            InspectUtils.renderInspectLink(function, out, currentModule, actionPath, componentContext);
        } catch (DefinitionNotFoundException dnfe) {
            out.append(StringEscapeUtils.escapeHtml(Constants.I18N.getString(locale, "functionNotFound",
                                                                             functionId)));
        }

        final String path = getPath();
        // Example: path "total.amount" appends ", " then the localized path label, ": " and the
        // escaped path; a null or empty path appends nothing.
        if (!StringUtils.isEmpty(path)) {
            out.append(", ").append(Constants.I18N.getHtmlString(locale, "path")).append(": ")
               .append(StringEscapeUtils.escapeHtml(path));
        }
        renderRendererAsHTML(true, out, currentModule, actionPath, componentContext);

        out.append(')');

        if (function != null) {
            renderParametersAsHTML(function.getInputs(), out, currentModule, actionPath, componentContext);
        }
    }

    @NotNull
    public String getShortSummary(@NotNull Locale locale) {
        return applyPath.getShortSummary(locale);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        // Equality first requires the superclass state to match; after that only applyPath is
        // compared.
        if (!super.equals(o)) {
            return false;
        }

        final FunctionRuntimeValueImpl rv = (FunctionRuntimeValueImpl)o;
        return applyPath.equals(rv.applyPath);
    }

    @Override
    public int hashCode() {
        // Combines the same two parts that equals compares, so equal objects hash alike.
        return 31 * super.hashCode() + applyPath.hashCode();
    }

    // JiBX binding hooks, looked up by name by the generated binding factories.

    public static FunctionRuntimeValueImpl JiBX_configTypes_newinstance_3_0(FunctionRuntimeValueImpl target,
            UnmarshallingContext ctx) throws JiBXException {
        // Reuses an instance the binding supplies and creates one only when none is given.
        if (target == null) {
            target = new FunctionRuntimeValueImpl();
        }
        return target;
    }

    public static FunctionRuntimeValueImpl JiBX_configTypes_unmarshalAttr_3_0(FunctionRuntimeValueImpl target,
            UnmarshallingContext ctx) throws JiBXException {
        // The target stays on the context stack while its own attributes and the inherited
        // BaseRuntimeValue attributes are read, and is popped before returning.
        ctx.pushTrackedObject(target);
        // id is read with no default, so it must be present; path falls back to null when the
        // attribute is absent.
        target.setFunctionId(ctx.attributeText(null, "id"));
        target.setPath(ctx.attributeText(null, "path", null));
        BaseRuntimeValue.JiBX_configTypes_unmarshalAttr_1_0(target, ctx);
        ctx.popObject();
        return target;
    }

    public static FunctionRuntimeValueImpl JiBX_configTypes_unmarshal_3_0(FunctionRuntimeValueImpl target,
            UnmarshallingContext ctx) throws JiBXException {
        ctx.pushObject(target);
        List list;
        // An absent parameter list sets parameters to null, replacing any list the target already
        // held.
        if (!ctx.getUnmarshaller("java.util.List-5").isPresent(ctx)) {
            list = null;
        } else {
            list = (List) ctx.getUnmarshaller("java.util.List-5").unmarshal(target.parameters, ctx);
        }
        target.parameters = list;
        // The on-null element is optional; if it is present but empty, onNull becomes null,
        // otherwise the existing onNull object, if any, is passed in to be filled.
        if (ctx.isAt(null, "on-null")) {
            ctx.parsePastStartTag(null, "on-null");
            RuntimeValue value;
            if (!ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue").isPresent(ctx)) {
                value = null;
            } else {
                BaseRuntimeValue onNull = (BaseRuntimeValue) target.onNull;
                value = (RuntimeValue) ctx
                        .getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")
                        .unmarshal(onNull, ctx);
            }
            target.onNull = value;
            ctx.parsePastCurrentEndTag(null, "on-null");
        }
        ctx.popObject();
        return target;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.runtimevalue.impl.FunctionRuntimeValueImpl";
    }

    // Delegates to the unmarshaller registered under this class name, with this instance as the
    // target.
    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.FunctionRuntimeValueImpl")
                .unmarshal(this, ctx);
    }

    public String JiBX_getName() {
        return "com.raldaro.wcf.core.module.runtimevalue.impl.FunctionRuntimeValueImpl";
    }

    public static void JiBX_module_marshalAttr_3_0(FunctionRuntimeValueImpl source, MarshallingContext ctx)
            throws JiBXException {
        ctx.pushObject(source);
        // id is always written and path only when set, so a null path becomes an absent attribute,
        // which unmarshalling reads back as null.
        MarshallingContext context = ctx.attribute(0, "id", source.getFunctionId());
        if (source.getPath() != null) {
            context.attribute(0, "path", source.getPath());
        }
        BaseRuntimeValue.JiBX_module_marshalAttr_1_0(source, ctx);
        ctx.popObject();
    }

    public static void JiBX_module_marshal_3_0(FunctionRuntimeValueImpl source, MarshallingContext ctx)
            throws JiBXException {
        ctx.pushObject(source);
        // A null parameter list writes nothing, matching the unmarshal side, which reads an absent
        // list back as null.
        if (source.parameters != null) {
            ctx.getMarshaller("java.util.List-5").marshal(source.parameters, ctx);
        }
        // testOnNull decides whether the on-null element is written at all; if it is written while
        // onNull is null, the element is empty, and that reads back as a null onNull.
        if (source.testOnNull()) {
            MarshallingContext context = ctx.startTag(0, "on-null");
            if (source.onNull != null) {
                BaseRuntimeValue onNull = (BaseRuntimeValue) source.onNull;
                ((IAbstractMarshaller) ctx
                        .getMarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue"))
                        .baseMarshal(onNull, ctx);
            }
            context.endTag(0, "on-null");
        }
        ctx.popObject();
    }

    public void marshal(IMarshallingContext ctx) throws JiBXException {
        ctx.getMarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.FunctionRuntimeValueImpl").marshal(this, ctx);
    }
}
