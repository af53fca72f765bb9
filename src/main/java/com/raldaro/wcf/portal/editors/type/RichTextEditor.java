/*
 * Edits a rich text value as a string editor without a caption, adding a client-side required
 * validator. The submitted "value" request parameter is wrapped in a RichText on read and checked
 * separately by RichText.validate.
 */
package com.raldaro.wcf.portal.editors.type;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.types.RichText;
import com.raldaro.wcf.core.util.LogBuffer;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class RichTextEditor extends BaseStringEditor {

    public RichTextEditor() {
        super("richText");
    }

    @Override
    protected void renderCaption(Writer out, Locale locale) throws IOException {
        // no caption
    }

    @Override
    protected void renderValidators(@NotNull Writer scriptOut) throws IOException {
        // Writes a script expression rather than markup, so nothing else may be appended without
        // matching the expected script syntax.
        scriptOut.append("new ValidateRequired()");
    }

    @Override
    protected String getLabelKey() {
        return "richTextValue";
    }

    @Override
    protected String getTextToEdit() {
        // A null value renders as an empty editor rather than the text "null".
        return valueToRender == null ? "" : String.valueOf(valueToRender);
    }

    @Override
    public Object getValue(ComponentContext componentContext) {
        // Wraps the raw parameter without checking it; validate reports any problems with the same
        // parameter.
        return new RichText(componentContext.getParameter("value"));
    }

    @Override
    public void validate(@NotNull ActionContext actionContext, @NotNull LogBuffer log) {
        String error = RichText.validate(actionContext.getParameter("value"), actionContext.getLocale());
        // A null result from RichText.validate means the text is accepted.
        if (error != null) {
            log.error(error);
        }
    }
}
