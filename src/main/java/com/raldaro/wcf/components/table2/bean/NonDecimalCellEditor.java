/*
 * Base for integer cell editors. It reads allowNegative from the editor configuration, defaulting
 * to true, and writes client script that initializes a text cell editor and a validator list. The
 * list opens with an integer check carrying the subclass's type name and type bounds, then adds a
 * required-value check unless empty input is allowed, then the configured min/max bounds.
 * Subclasses supply the conversion, the type name and the bounds, and the lower type bound depends
 * on allowNegative.
 */
package com.raldaro.wcf.components.table2.bean;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A cell editor for non decimal (integer) input
 */
public abstract class NonDecimalCellEditor<T> extends NumericCellEditor<T>
{
    /**
     * If negative numbers are allowed
     */
    protected final boolean allowNegative;


    protected NonDecimalCellEditor(@NotNull String guid, @Nullable String hAlign, @Nullable ConfigDataObject editorConfig)
    {
        super(guid, hAlign, editorConfig);

        // The flag is read only when the configuration's type declares the property; with no
        // configuration or no declared property, negatives stay allowed.
        if (editorConfig == null || editorConfig.getType().findProperty("allowNegative") == null)
        {
            this.allowNegative = true;
        }
        else
        {
            this.allowNegative = editorConfig.getBoolean("allowNegative");
        }
    }


    public void render(@NotNull RenderContext context) throws IOException
    {

        final Writer out = context.getOut();
        out.append("TableTextCellEditor.initialize('").append(guid);
        out.append("');\n");
    }


    public void renderOptions(@NotNull Writer out, @NotNull ComponentContext context) throws IOException
    {

        out.append("validators: ");
        this.renderValidators(out);
        // The options come out as "validators: [...]" followed by whatever renderHAlign writes.
        this.renderHAlign(out);
    }


    @Override
    public void renderValidators(@NotNull Writer out) throws IOException
    {
        // The type bounds are written as plain numbers, e.g. a Byte editor without negatives
        // writes "[new ValidateInteger('Byte',0,127)".
        out.append("[new ValidateInteger(").append('\'').append(getType()).append("',").append(String.valueOf(getTypeMin())).append(",").append(String.valueOf(getTypeMax())).append(")");
        // allowEmpty comes from the base class; when it is false, input must not be empty.
        if (!allowEmpty) {
          out.append(", new ValidateRequired()");
        }
        // The inherited min/max output lands inside the list, before the closing bracket.
        this.renderMinMaxValidator(out);
        out.append("]");
    }

    @Override
    protected boolean isDecimal()
    {
        return false;
    }
}
