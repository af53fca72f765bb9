/*
 * Text-box input bound to a bean property. The submitted value is the request parameter keyed by
 * the component's guid, trimmed. The displayed text is the bound property's value, read from the
 * input data object at the value path for the context's time range and converted to a string.
 */
package com.raldaro.wcf.components.input.bean;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.data.messages.StatusMessage;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Input is a component for rendering text boxes
 */
public class BeanTextInput extends BaseBeanInputComponent {

    private static final Log LOG = LogFactory.getLog(BeanTextInput.class);

    public BeanTextInput(BaseViewComponent.Builder builder) {
        super(builder);
    }

    @Override
    @Nullable
    public String getValue(@NotNull ComponentContext componentContext, @Nullable List<StatusMessage> messages) throws InvalidBeanValueException {
        String value = componentContext.getParameter(getGuid());
        if (value == null) {
            // An absent parameter means nothing was submitted; this differs from a blank one.
            throw new InvalidBeanValueException("No value found for this component");
        }
        // For example, "  abc " becomes "abc", and an input made only of spaces becomes null.
        return StringUtils.trimToNull(value);
    }

    @Override
    @Nullable
    public String getValueAsText(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject config) {
        String result = null;
        // Only a DataObject under the input key is read; otherwise the text is null.
        Object obj = componentContext.getContext().get(beanSupport.getInputKey());
        if (obj != null && obj instanceof DataObject) {
            DataObject dataObject = (DataObject) obj;
            SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);
            String pathToValue = getPathToValue(componentContext);
            if (pathToValue != null) {
                try {
                    // An IllegalArgumentException from the path lookup is logged and the text
                    // stays null.
                    result = ConversionUtils.convertToString(dataObject.get(pathToValue, timeRange));
                } catch (IllegalArgumentException e) {
                    LOG.error("failed to get value from property using path:" + pathToValue, e);
                }
            }
        }
        return result;
    }
}
