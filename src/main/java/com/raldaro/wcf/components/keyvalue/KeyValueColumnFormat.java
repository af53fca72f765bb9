/*
 * Holds the background color, data color and font for a key-value column, read from a config data
 * object when constructed. getCssStyle turns them into CSS declarations for use inside a rule.
 */
package com.raldaro.wcf.components.keyvalue;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.portal.components.table.TableFont;

import java.awt.Color;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

public class KeyValueColumnFormat {
    protected Color backgroundColor;
    protected Color dataColor;
    protected TableFont font = new TableFont();

    protected KeyValueColumnFormat(@NotNull ComponentContext componentContext,  @NotNull ConfigDataObject formatDataObject) {
        // An exception from either color lookup leaves the remaining colors null; if
        // background-color fails, data-color is never read.
        try {
            this.backgroundColor = PropertyAccessor.getColor(componentContext, formatDataObject, "background-color");
            this.dataColor = PropertyAccessor.getColor(componentContext, formatDataObject, "data-color");
        } catch (RuntimeValueException e) {
            // colors not yet resolved stay unset
        }


        // The font keeps its defaults unless a font object is configured.
        if (formatDataObject.isSet("font")) {
            this.font.setProperties(formatDataObject.getDataObject("font"));
        }
    }

    /**
     * Builds tab-indented declarations with no selector: background-color and color only when set,
     * followed by the font's CSS. The writer is in memory, so the IOException branch is not
     * expected to run.
     */
    protected String getCssStyle() {
        Writer sw = new CharArrayWriter(256);

        try {
            if (this.backgroundColor != null) {
                sw.append("\tbackground-color: ").append(ColorUtils.fromColor(this.backgroundColor)).append(";\n");
            }
            if (this.dataColor != null) {
                sw.append("\tcolor: ").append(ColorUtils.fromColor(this.dataColor)).append(";\n");
            }

            this.font.renderCSS(sw);
        } catch (IOException ioe) {
            // shouldn't happen
        }

        return sw.toString();
    }

}
