package com.raldaro.wcf.components.input.bean;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.UpdateReaction;
import com.raldaro.wcf.core.module.flow.impl.UpdateReactionImpl;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.data.messages.ErrorMessage;
import com.raldaro.wcf.data.messages.StatusMessage;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.WritableDataObject;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.Dialog;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What bean inputs share: reading the entered value, checking it with the "validate" expression
 * and writing it with the "store" expression or onto the input object (the view's primary context
 * input) at pathToValue. The expressions find the value as "value" in the context.
 */
public class BeanInputComponentSupport {
    private static final Log LOG = LogFactory.getLog(BeanInputComponentSupport.class);

    /** The reaction of a bean input once its value is taken: the page updates. */
    public static final UpdateReaction UPDATE = new UpdateReactionImpl();

    protected final BeanInputComponent viewComponent;

    public BeanInputComponentSupport(@NotNull BeanInputComponent viewComponent) {
        this.viewComponent = viewComponent;
    }

    /** The context key of the input object: the name of the view's primary context input; null without one. */
    @Nullable
    public String getInputKey() {
        View view = viewComponent.getView();
        ContextInput input = view == null ? null : view.getPrimaryContextInput();
        return input == null ? null : input.getName();
    }

    /**
     * Takes the entered value: reads it, checks it (the messages of the check go to messages; an
     * error stops the value) and stores it.
     */
    public void processFormInput(@NotNull ComponentContext componentContext, @Nullable List<StatusMessage> messages) {
        Object value;
        try {
            value = viewComponent.getValue(componentContext, messages);
        } catch (InvalidBeanValueException e) {
            LOG.debug("No value taken: " + e.getMessage());
            return;
        }
        Context context = componentContext.getContext();
        context.put("value", value);

        RuntimeValue validate = getValidate();
        if (validate != null) {
            try {
                if (addMessages(validate.getValue(componentContext), messages)) {
                    return;
                }
            } catch (RuntimeValueException e) {
                LOG.warn("Error evaluating the validate expression", e);
                if (messages != null) {
                    messages.add(new ErrorMessage(e.getMessage()));
                }
                return;
            }
        }

        RuntimeValue store = getStore();
        try {
            if (store != null) {
                store.getValue(componentContext);
            } else {
                String key = getInputKey();
                Object input = key == null ? null : context.get(key);
                String path = getPathToValue(componentContext);
                if (input instanceof WritableDataObject && path != null) {
                    ((WritableDataObject) input).set(path, value);
                }
            }
        } catch (RuntimeValueException e) {
            LOG.warn("Error storing the value", e);
            if (messages != null) {
                messages.add(new ErrorMessage(e.getMessage()));
            }
        }
    }

    /** Adds the messages a check gave; true when one of them is an error. */
    private static boolean addMessages(@Nullable Object result, @Nullable List<StatusMessage> messages) {
        boolean error = false;
        if (result instanceof StatusMessage) {
            error = ((StatusMessage) result).isError();
            if (messages != null) {
                messages.add((StatusMessage) result);
            }
        } else if (result instanceof Collection) {
            for (Object item : (Collection<?>) result) {
                error |= addMessages(item, messages);
            }
        } else if (Boolean.FALSE.equals(result)) {
            error = true;
        }
        return error;
    }

    /** One selected value waits for the submit button when the view submits in batches. */
    public boolean isSingleSelectionBatchMode() {
        return false;
    }

    public boolean isBatchedSubmit() {
        return false;
    }

    public boolean isSingleSelection() {
        return true;
    }

    /** The current value of the edited property of the input object, or null. */
    @Nullable
    public Object getValueFromSource(@NotNull ComponentContext componentContext) {
        String key = getInputKey();
        Object input = key == null ? null : componentContext.getContext().get(key);
        String path = getPathToValue(componentContext);
        if (input instanceof DataObject && path != null) {
            return ((DataObject) input).get(path, TimeRangeUtils.getSpecificTimeRange(componentContext));
        }
        return null;
    }

    public boolean isAllowImpliciteSubmitButton() {
        return true;
    }

    @Nullable
    public RuntimeValue getStore() {
        return viewComponent.getStore();
    }

    @Nullable
    public RuntimeValue getValidate() {
        return viewComponent.getValidate();
    }

    @Nullable
    public String getPathToValue(@NotNull ComponentContext componentContext) {
        return viewComponent.getPathToValue(componentContext);
    }

    /** The current value as text. */
    @Nullable
    public String getValueAsText(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject config) {
        return ConversionUtils.convertToString(getValueFromSource(componentContext));
    }

    /**
     * Renders a dialog that lists the messages an entered value gave, errors and warnings alike.
     *
     * @param messages The messages.
     * @param path The path of the component the value was entered in.
     * @param fragmentContext The context of the fragment rendered.
     * @param titleKey The key of the dialog's title among the portal's strings, or <code>null</code> for "errorsFound".
     */
    public static void renderErrorDialog(@NotNull List<StatusMessage> messages, @Nullable String path,
                                         @NotNull FragmentContext fragmentContext, @Nullable String titleKey) throws IOException {
        StringBuilder body = new StringBuilder("<ul class=\"statusMessages\">");
        for (StatusMessage message : messages) {
            body.append("<li class=\"").append(message.isError() ? "error" : "warning").append("\">")
                .append(StringEscapeUtils.escapeHtml(message.getMessage())).append("</li>");
        }
        body.append("</ul>");
        Dialog.renderMessage(fragmentContext, Constants.I18N, titleKey != null ? titleKey : "errorsFound", body.toString());
    }
}
