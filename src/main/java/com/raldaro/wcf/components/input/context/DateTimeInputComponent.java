/*
 * Keeps a date input's value as a Date in the component context under the view's generated "value"
 * key, seeding it from the configured "value" date on first use. Posted text is parsed with a date
 * format built from the configured fields and length, and the same format writes the value back as
 * text, so input and output share one pattern. handleAction parses the post and then returns the
 * reaction for UPDATE_ACTION.
 */
package com.raldaro.wcf.components.input.context;

import com.raldaro.wcf.components.input.DateTimeComponent;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.util.component.DateUtils;
import com.raldaro.wcf.data.messages.StatusMessage;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.io.IOException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Date input (id "wcf.input.date-time") whose date lives in the component context under the view's generated "value"
 * key. It is written and parsed with the format of its configured fields and length.
 */
public class DateTimeInputComponent extends BaseInputComponent implements DateTimeComponent {

    public DateTimeInputComponent(BaseViewComponent.Builder builder) {
        super(builder);
    }

    @Override
    protected void initComponentContext(@NotNull ComponentContext componentContext) {
        // Only seeds when the context holds no Date, so a value already entered survives
        // re-initialisation; a non-Date object under the key counts as empty and is replaced.
        if (getContextValue(componentContext) == null) {
            addToContext(componentContext, getConfiguration().getDate("value"));
        }
    }

    @Override
    public void processFormInput(@NotNull ComponentContext componentContext, @Nullable List<StatusMessage> messages) {
        // Missing or blank input is trimmed to null, which clears the stored date.
        String value = StringUtils.trimToNull(componentContext.getParameter(getGuid()));
        // Parsing starts at index 0 with a ParsePosition; text that does not parse yields null
        // here rather than an exception, so it also clears the stored date.
        addToContext(componentContext, value == null ? null
                : DateUtils.createDateFormat(componentContext, getFields(), getLength()).parse(value, new ParsePosition(0)));
    }

    @Nullable
    @Override
    public Reaction handleAction(@NotNull ActionContext actionContext, @Nullable String action) throws IOException {
        processFormInput(actionContext, null);
        return getReaction(UPDATE_ACTION);
    }

    @Override
    public String getValueAsText(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject config) {
        // Formats getDate, so with nothing stored the current time is shown rather than an empty
        // field.
        return DateUtils.createDateFormat(componentContext, getFields(), getLength()).format(getDate(componentContext));
    }

    @NotNull
    public DateUtils.DateFields getFields() {
        return (DateUtils.DateFields) getConfiguration().getEnum("fields");
    }

    @NotNull
    public DateUtils.DateLength getLength() {
        return (DateUtils.DateLength) getConfiguration().getEnum("length");
    }

    /**
     * The date of the context, else the current date.
     */
    @NotNull
    public Date getDate(@NotNull ComponentContext componentContext) {
        Date date = getContextValue(componentContext);
        // A new Date is created on each call, so two calls with nothing stored can return
        // different moments.
        return date != null ? date : new Date();
    }

    private void addToContext(@NotNull ComponentContext componentContext, @Nullable Date value) {
        // The key comes from the view, a null second argument and the name "value";
        // getContextValue must build the same key or reads miss the stored date.
        componentContext.getContext().put(ContextUtils.getKeyForGeneratedContext(getView(), null, "value"), value);
    }

    @Nullable
    private Date getContextValue(@NotNull ComponentContext componentContext) {
        Object contextObj = componentContext.getContext().get(ContextUtils.getKeyForGeneratedContext(getView(), null, "value"));
        return contextObj instanceof Date ? (Date) contextObj : null;
    }
}
