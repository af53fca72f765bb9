/*
 * Base for floating-point cell editors. It reads the precision from the editor configuration,
 * defaulting to 2, and writes client script that initializes a text cell editor and a validator
 * list. The list checks for a floating-point value, the number of precision digits, a required
 * value unless empty input is allowed, and the configured min/max bounds. Subclasses supply the
 * number conversion, the type name and the bounds.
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
 * A cell editor for floating point input.
 */
public abstract class DecimalCellEditor<T> extends NumericCellEditor<T>
{
    /**
     * The desired precision of the validator
     */
    private final int precision;


    protected DecimalCellEditor(@NotNull String guid, @Nullable String hAlign, @Nullable ConfigDataObject editorConfig)
    {
        super(guid, hAlign, editorConfig);

        // The precision is read only when the configuration's type declares the property; with no
        // configuration or no declared property the default of 2 applies.
        if (editorConfig == null || editorConfig.getType().findProperty("precision") == null)
        {
            // Use the default of 2
            this.precision = 2;
        }
        else
        {
            this.precision = editorConfig.getInt("precision");
        }
    }


    public void render(@NotNull RenderContext context) throws IOException
    {
        final Writer out = context.getOut();
        out.write("TableTextCellEditor.initialize('");
        out.write(guid);
        out.write("');\n");
    }


    public void renderOptions(@NotNull Writer out, @NotNull ComponentContext context) throws IOException
    {
        out.write("validators: ");
        renderValidators(out);
        // The options come out as "validators: [...]" followed by whatever renderHAlign writes.
        renderHAlign(out);
    }


    @Override
    public void renderValidators(@NotNull Writer out) throws IOException
    {
        out.write("[new ValidateFloatingPoint()");

        // The precision is passed as a quoted string, e.g. precision 2 writes "new
        // ValidatePrecisionDigits('2')".
        out.write(", new ValidatePrecisionDigits('");
        out.write(String.valueOf(this.precision));
        out.write("')");

        // allowEmpty comes from the base class; when it is false, input must not be empty.
        if (!allowEmpty)
        {
            out.append(", new ValidateRequired()");
        }

        // The inherited min/max output lands inside the list, before the closing bracket.
        this.renderMinMaxValidator(out);

        out.append("]");
    }


    @Override
    protected boolean isDecimal()
    {
        return true;
    }
}
