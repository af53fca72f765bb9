/*
 * Wraps a type selector in a dialog so the user can pick a data object type, with an optional
 * filter on the types offered. The dialog only passes get and set, filter clearing and validation
 * calls on to the selector, renders it as its body, and adds its own save button.
 */
package com.raldaro.wcf.portal.editors.util;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.Filter;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.components.Dialog;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataObjectTypeSelector extends Dialog implements Container
{
    /**
     * Created once in the constructor under the dialog's path, and the same instance is used for
     * the dialog's whole life.
     */
    private final TypeSelector typeSelector;

    public DataObjectTypeSelector(@NotNull String parentPath)
    {
        // With no attributes given, the dialog uses NO_SUBMIT_ATTRS and, in this form, no type
        // filter.
        this(parentPath, NO_SUBMIT_ATTRS, null);
    }

    public DataObjectTypeSelector(@NotNull String parentPath, @Nullable Filter<Type> filter)
    {
        this(parentPath, NO_SUBMIT_ATTRS, filter);
    }

    public DataObjectTypeSelector(@NotNull String parentPath, @Nullable String[][] otherAttrs, @Nullable Filter<Type> filter)
    {
        // The dialog id is "typeSelectorDialog" and its title key is "selectType"; the fragment
        // URL is the parent path with "/fragment" in front, so a parent path "/a/b" gives
        // "/fragment/a/b".
        super(parentPath, "typeSelectorDialog", Constants.I18N, "selectType", null, null, "/fragment" + parentPath, otherAttrs);
        typeSelector = new TypeSelector(path, filter);
    }

    public Component getComponent(@NotNull String componentId)
    {
        // The selector is returned for any id, so this container has exactly one child.
        return typeSelector;
    }

    @Nullable
    public Type getType()
    {
        // May be null, as the annotation allows.
        return typeSelector.getSelectedType();
    }

    public void clearFilterModel()
    {
        typeSelector.clearFilterModel();
    }

    public void setType(@Nullable Type type, @NotNull ComponentContext componentContext)
    {
        typeSelector.setSelectedType(type, componentContext);
    }

    public String validateType(ActionContext actionContext)
    {
        // Returns the selector's validation result without changing it.
        return typeSelector.processValidate(actionContext);
    }

    protected void renderBody(@NotNull RenderContext renderContext) throws IOException
    {
        typeSelector.render(renderContext);
    }

    protected void renderSubmitButton(@NotNull RenderContext renderContext) throws IOException
    {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        // The button is named "save", and its label is the localized "save" text from
        // Constants.I18N for the request's locale.
        out.append("<input type=\"submit\" name=\"save\" value=\"").append(Constants.I18N.getHtmlString(locale, "save"))
           .append("\"/>");
    }
}
