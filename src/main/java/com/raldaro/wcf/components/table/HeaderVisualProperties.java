/*
 * Holds the styling of a table header or footer area and writes it out as CSS declarations.
 * setHeaderFooter fills the fields from a named child of a configuration object. isStyleSet and
 * renderCSS test the same fields, so a caller can check isStyleSet first and skip an empty CSS
 * block. The selectable-text colour is kept apart, with its own check and render method. Each
 * declaration is written as a tab, the property, and a semicolon with a newline.
 */
package com.raldaro.wcf.components.table;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.portal.components.table.TableFont;

import java.awt.Color;
import java.io.IOException;
import java.io.Writer;

public class HeaderVisualProperties {
    protected String verticalAlignment;
    protected String horizontalAlignment;
    protected Color backColor;
    protected Color textColor;
    protected Color selectableTextColor;
    protected int height;
    /**
     * Created in the constructor and never reassigned here, so font is never null.
     */
    protected TableFont font;

    public HeaderVisualProperties() {
        font = new TableFont();
    }

    // If we are the header we must include any additional table specific cell properties.
    public boolean isStyleSet(boolean includeCellProps)
    {
        // Uses the same conditions as renderCSS. Height counts only when positive, and vertical
        // alignment counts only when includeCellProps is true. selectableTextColor is not
        // considered.
        return font.isStyleSet() || 
               backColor != null || 
               textColor != null ||
               horizontalAlignment != null ||
               height > 0  || 
              (includeCellProps && verticalAlignment != null);
    }

    // If we are the header we must include any additional table specific cell properties.
    public void renderCSS(Writer out, boolean includeCellProps) throws IOException
    {
        // The font writes its own declarations first, before the colour and alignment lines.
        font.renderCSS(out);
        if (backColor != null) {
            out.append("\tbackground-color: ").append(ColorUtils.fromColor(backColor)).append(";\n");
        }
        if (textColor != null) {
            out.append("\tcolor: ").append(ColorUtils.fromColor(textColor)).append(";\n");
        }
        if (horizontalAlignment != null) {
            out.append("\ttext-align: ").append(horizontalAlignment).append(";\n");
        }
        // A height of 0 or less writes nothing. For example, a height of 24 writes "height:
        // 24px;".
        if (height > 0)
        {
            out.append("\theight: ").append(Integer.toString(height)).append("px;\n");
        }
        
        if (includeCellProps && verticalAlignment != null) {
            out.append("\tvertical-align: ").append(verticalAlignment).append(";\n");
        }
    }

    public boolean isSelectableTextStyleSet() {
        // Kept separate from isStyleSet because selectable text is rendered through
        // renderSelectableTextCssStyle.
        return selectableTextColor != null;
    }
    
    public void renderSelectableTextCssStyle(Writer out) throws IOException
    {
        if (selectableTextColor != null) {
            out.append("\tcolor: ").append(ColorUtils.fromColor(selectableTextColor)).append(";\n");
        }
    }

    public void setHeaderFooter(ComponentContext componentContext, ConfigDataObject root, String headerFooterString) {
        // headerFooterString names the child to read. If it is absent, every field keeps its
        // current value.
        ConfigDataObject dataObject = root.getDataObject(headerFooterString);
        if (dataObject == null) {
            return; // ignore, nothing to do
        }
        ConfigDataObject align = dataObject.getDataObject("align");
        if (align != null) {
            // When an align child exists, both alignments are overwritten, possibly with null.
            verticalAlignment = align.getEnumValue("vertical");
            horizontalAlignment = align.getEnumValue("horizontal");
        }
        try {
            // These run in order. If one throws RuntimeValueException, the values assigned before
            // it are kept, the rest keep their earlier values, and no error is reported.
            backColor = PropertyAccessor.getColor(componentContext, dataObject, "back-color");
            textColor = PropertyAccessor.getColor(componentContext, dataObject, "color");
            selectableTextColor = PropertyAccessor.getColor(componentContext, dataObject, "selectable-text-color");
            height = PropertyAccessor.getInt(componentContext, dataObject, "height");
        } catch (RuntimeValueException e) {
        }

        // The font is applied even after a failure in the block above.
        font.setProperties(dataObject.getDataObject("font"));
    }
}
