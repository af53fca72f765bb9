/*
 * Shows a number as a bar together with an optional formatted label. Changes to the number, unit
 * or output unit are registered as a grouped change, and processChanges then recomputes the bar
 * value by unit scaling. Max, color index, number style and hideNumber are only stored, and are
 * read at the next getViewData.
 */
package com.raldaro.forge.ui.views.atomic;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.module.configurations.Configuration;
import com.raldaro.forge.ui.views.functions.RenderFunctions;
import com.raldaro.forge.ui.views.util.UnitUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of Number Bar.
 */
public class NumberBar extends BaseAtomicView {

    private Number number;
    private Object max;
    /**
     * Three colour palettes of four entries each; colorIndex picks which palette is sent to the
     * client as a list.
     */
    private final String[][] colors = {
            {"rgb(69,112,157)",

                    "rgba(115,153,189,1)",
                    "rgba(75,121,170,1)",
                    "rgba(83,126,176,1)"
            },
            {"rgb(114,147,180)",
                    "rgba(157,184,211,1)",
                    "rgba(125,161,195,1)",
                    "rgba(130,164,196,1)"
            },
            {
                    "rgb(171,190,206)",
                    "rgba(200,216,229,1)",
                    "rgba(185,204,221,1)",
                    "rgba(188,206,223,1)"
            }
    };
    @NotNull
    private Integer colorIndex = 0;
    private KeyedObject unit;
    private KeyedObject outputUnit;
    private Configuration numberStyle;
    private Number barNumber;
    private boolean hideNumber;

    public NumberBar(@NotNull Type type, @NotNull String id, @NotNull Container container) {
        super(type, id, container);
    }

    @Override
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
        if ("number".equals(propertyName)) {
            number = (Number) value;
            addGroupedChange();
        } else if ("max".equals(propertyName)) {
            max = value;
        } else if ("colorIndex".equals(propertyName)) {
            // Values above 2 are clamped to 2, and 1 and 2 are used as given; zero, negative or
            // null values leave the current index unchanged. So 5 gives 2, and -1 keeps the
            // current index.
            Integer val = (Integer) value;
            if (val != null) {
                if (val > 2) {
                    colorIndex = 2;
                } else if (val > 0) {
                    colorIndex = val;
                }
            }
        } else if ("unit".equals(propertyName)) {
            unit = (KeyedObject) value;
            addGroupedChange();
        } else if ("outputUnit".equals(propertyName)) {
            outputUnit = (KeyedObject) value;
            addGroupedChange();
        } else if ("numberStyle".equals(propertyName)) {
            numberStyle = (Configuration) value;
        } else if ("hideNumber".equals(propertyName)) {
            // This is an identity comparison, so only the shared Boolean.TRUE instance hides the
            // number.
            hideNumber = Boolean.TRUE == value;
        } else {
            super.setImpl(property, propertyName, value);
        }
    }

    @Override
    public void processChanges() {
      super.processChanges();
      // With both a unit and a number, the value is scaled from the input unit to the output unit,
      // or to the input unit itself when no output unit is set; otherwise the raw number is used.
      if(unit != null && number != null) {
          barNumber = UnitUtils.scaleValue(number.doubleValue(), unit, outputUnit != null
                  ? outputUnit : unit);
      }
      else {
          barNumber = number;
      }
    }

    @Override
    @NotNull
    public Map<String, ?> getClientSpec() {
        return buildClientSpec("NumberBar");
    }


    @Override
    protected Object getViewData() {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("barNumber", barNumber);
        // The formatted label needs a number style and is left out when hideNumber is set;
        // barNumber, max and color are always sent.
        if (numberStyle != null && !hideNumber) {
            data.put("formattedNumber", RenderFunctions.renderNumberAs(number, unit, outputUnit, numberStyle));
        }
        data.put("max", max);
        data.put("color", Arrays.asList(colors[colorIndex]));
        return data;
    }
}
