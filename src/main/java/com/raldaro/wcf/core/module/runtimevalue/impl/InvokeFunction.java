/*
 * Calls a module function by its id. evaluate resolves the id through ModuleManager and passes the
 * stored parameter list, the context and the time range to FunctionManager. Lookup and invocation
 * failures are wrapped in RuntimeValueException. getMetaData derives the result type from the
 * function's output type id and its list flag. When the id is null or unknown, or its type is
 * unregistered, getMetaData returns metadata built from a message string. The summary and HTML
 * renderers resolve the function the same way and show a localized not-found message when lookup
 * fails.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.data.support.ValueMetaDataImpl;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Function;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.function.FunctionManager;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.summary.InspectUtils;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.publicapi.code.FunctionInvocationException;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

public class InvokeFunction implements Operation
{

    public String getFunctionId()
    {
        return functionId;
    }

    public void setFunctionId(String functionId)
    {
        this.functionId = functionId;
    }

    public List<Object> getParameters()
    {
        return parameters;
    }

    public void setParameters(List<Object> parameters)
    {
        this.parameters = parameters;
    }

    public Object evaluate(@NotNull ComponentContext componentContext, @NotNull TimeRange timeRange) throws RuntimeValueException
    {
        // Checked first so that a missing id gets its own message instead of failing inside the
        // lookup.
        if (functionId == null)
        {
            throw new RuntimeValueException("functionId is null");
        }

        Function function;
        try
        {
            function = ModuleManager.getFunction(functionId);
        } catch (DefinitionNotFoundException e)
        {
            // The cause is kept, so the missing definition stays visible to callers.
            throw new RuntimeValueException(e);
        }

        try
        {
            return FunctionManager.getResult(function, parameters, componentContext, timeRange);
        } catch (FunctionInvocationException e)
        {
            // Invocation failures are wrapped the same way; only these two checked exceptions are
            // converted here.
            throw new RuntimeValueException(e);
        }
    }

    @NotNull
    public ValueMetaData getMetaData(@NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider metaDataProvider)
    {
        if (functionId == null)
        {
            // Uses the string-taking constructor with an empty string, the same form used below
            // for error messages.
            return new ValueMetaDataImpl("");
        }
        Function function;
        try
        {
            function = ModuleManager.getFunction(functionId);
        } catch (DefinitionNotFoundException e)
        {
            return new ValueMetaDataImpl(Constants.I18N.getString(componentContext.getLocale(), "functionNotFound", functionId));
        }
        Type type = TypeRegistry.getType(function.getOutputTypeId());
        if (type == null)
        {
            return new ValueMetaDataImpl(Constants.I18N.getString(componentContext.getLocale(), "functionOutputTypeNotResolved", functionId));
        }
        // Only TRUE or FALSE is chosen here; a function whose isOutputList is true gives TRUE.
        return new ValueMetaDataImpl(type, function.isOutputList() ? TriState.TRUE : TriState.FALSE);
    }

    public void renderXmlId(@NotNull Writer out) throws IOException
    {
        out.append("function(");
        StringEscapeUtils.escapeXml(out, functionId);
        out.append(')');
    }

    @NotNull
    public String getShortSummary(@NotNull Locale locale)
    {
        String s;
        try
        {
            // A null id leaves s empty, so the summary becomes "<>".
            if (functionId != null)
            {
                Function function = ModuleManager.getFunction(functionId);
                s = function.getFullyQualifiedName(locale);
            }
            else
            {
                s = "";
            }
        }
        catch (DefinitionNotFoundException e)
        {
            s = Constants.I18N.getString(locale, "functionNotFound", functionId);
        }
        // A fully qualified name m.f gives "<m.f>"; s is not escaped.
        return '<' + s + '>';
    }

    public void renderLongHtmlSummary(@NotNull Appendable out, @NotNull Module currentModule, @NotNull String rootPath, @NotNull ComponentContext componentContext) throws IOException
    {
        final Locale locale = componentContext.getLocale();
        out.append(Constants.I18N.getHtmlString(locale, "invokeFunction"));
        try
        {
            Function function = ModuleManager.getFunction(functionId);
            InspectUtils.renderInspectLink(function, out, currentModule, rootPath, componentContext);
            // Parameters are listed against the function's declared inputs, inside a ul element,
            // and only when the list has entries.
            if (!parameters.isEmpty())
            {
                out.append("<ul>");
                BaseRuntimeValue.renderParametersAsHTML(
                        parameters,
                        function.getInputs(),
                        out,
                        currentModule,
                        rootPath,
                        componentContext
                );
                out.append("</ul>");
            }
        }
        catch (DefinitionNotFoundException e)
        {
            // On a failed lookup, only the escaped message is written, with no link and no
            // parameters.
            out.append(StringEscapeUtils.escapeHtml(Constants.I18N.getString(locale, "functionNotFound", functionId)));
        }
    }

    private String functionId;
    private List<Object> parameters;

}
