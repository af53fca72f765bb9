/*
 * A text input component that keeps a trimmed string in the component context under a generated
 * "value" key for its view. Form input and actions store the request parameter named by the GUID.
 * Reading the text falls back to the configured "value" when the context holds nothing, and writes
 * that default into the context as a side effect. Text read during context initialisation is
 * cached and served by the next getValueAsText call only; later calls read the context again.
 */
package com.raldaro.wcf.components.input.context;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.data.messages.StatusMessage;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextInputComponent extends BaseInputComponent {

    private static final Log LOG = LogFactory.getLog(TextInputComponent.class);
    private String cachedInputStr;
    /**
     * True from initComponentContext until the next getValueAsText consumes cachedInputStr. The
     * flag and the cache are per-instance state shared by those two methods.
     */
    private boolean initializedContext;

    public TextInputComponent(BaseViewComponent.Builder builder) {
        super(builder);
    }

    @Override
    protected void initComponentContext(@NotNull ComponentContext componentContext) {
        cachedInputStr = getInputText(componentContext);
        initializedContext = true;
    }

    @Override
    public void processFormInput(@NotNull ComponentContext componentContext, @Nullable List<StatusMessage> messages) {
        String value = componentContext.getParameter(getGuid());
        // An absent parameter leaves the stored text unchanged; a blank or whitespace-only one
        // stores null.
        if (value != null)
            addToContext(componentContext, StringUtils.trimToNull(value));
    }

    @Nullable
    @Override
    public Reaction handleAction(@NotNull ActionContext actionContext, @Nullable String action) throws IOException {
        // Actions take the same path as form input, then always answer with the "update" reaction.
        processFormInput(actionContext, null);
        return getReaction("update");
    }

    @Override
    public String getValueAsText(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject config) {
        String inputStr;
        if (initializedContext) {
            inputStr = cachedInputStr;
            initializedContext = false;
        } else {
            inputStr = getInputText(componentContext);
        }
        return inputStr;
    }

    private void addToContext(@NotNull ComponentContext componentContext, @Nullable String value) {
        final String contextKey = ContextUtils.getKeyForGeneratedContext(getView(), null, "value");
        componentContext.getContext().put(contextKey, StringUtils.trimToNull(value));
    }

    private String getInputText(ComponentContext componentContext) {
        final String contextKey = ContextUtils.getKeyForGeneratedContext(getView(), null, "value");
        Object contextObj = componentContext.getContext().get(contextKey);

        if (contextObj instanceof RuntimeValue) {
            try {
                contextObj = ((RuntimeValue)contextObj).getValue(componentContext);
            } catch (RuntimeValueException e) {
                LOG.info("Can't evaluate RuntimeValue in the context", e);
                contextObj = null;
            }
        }
        final String result;
        // Values that are not strings become text through toString. If nothing is present, the
        // configured default is returned and also stored, so later reads find it in the context.
        if (contextObj != null) {
            result = contextObj.toString();
        } else {
            result = getConfiguration().getString("value");
            addToContext(componentContext, result);
        }

        return result;
    }
}
