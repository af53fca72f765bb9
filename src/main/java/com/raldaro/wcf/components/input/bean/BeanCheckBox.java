/*
 * A bean-bound checkbox. Its submitted value comes from the form parameter named by the
 * component's guid, while its checked state comes from the bound data object's property for the
 * current time range. The text form used for PDF output is taken from the checked state.
 */
package com.raldaro.wcf.components.input.bean;

import com.raldaro.wcf.components.input.BooleanComponent;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.data.messages.StatusMessage;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BeanCheckBox extends BaseBeanInputComponent implements BooleanComponent
{
    private static final Log LOG = LogFactory.getLog(BeanCheckBox.class);

    public BeanCheckBox(BaseViewComponent.Builder builder)
    {
        super(builder);
    }

    @Override
    @Nullable
    public Object getValue(@NotNull ComponentContext componentContext, @Nullable List<StatusMessage> messages)
            throws InvalidBeanValueException
    {
        // A missing parameter is an error, while a parameter with any text other than "true"
        // counts as unchecked.
        final String s_value = componentContext.getParameter(getGuid());
        if (s_value == null)
        {
            throw new InvalidBeanValueException("No value found for this component");
        }
        // The value is trimmed before the comparison, which is case-sensitive: " true " gives
        // true, while "TRUE" gives false. A blank value trims to null and gives false.
        return "true".equals(StringUtils.trimToNull(s_value));
    }

    @Override
    @Nullable
    public String getValueAsText(@NotNull ComponentContext componentContext,@NotNull ConfigDataObject config)
    {
        // The text is "true" or "false" from the bound data, not from any submitted form value.
        return String.valueOf(isChecked(componentContext));
    }

    /**
     * Reads the property at the configured path of the input data object,
     * using the current time range.
     *
     * @param componentContext context to resolve additional arguments against.
     * @return true if the input is a data object and the value at the path
     *         equals Boolean.TRUE, otherwise false
     */
    @Override
    public boolean isChecked(@NotNull ComponentContext componentContext)
    {
        Object obj = componentContext.getContext().get(beanSupport.getInputKey());
        if (obj != null && obj instanceof DataObject)
        {
            final DataObject dataObject = (DataObject) obj;
            final SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);
            String pathToValue = getPathToValue(componentContext);
            if (pathToValue != null)
            {
                try
                {
                    Object value = dataObject.get(pathToValue, timeRange);
                    // Only a value equal to Boolean.TRUE counts as checked, so the String "true",
                    // null or any other value gives false.
                    return (value != null && value.equals(Boolean.TRUE)) ? true : false;
                }
                catch (IllegalArgumentException e)
                {
                    LOG.error("failed to get value from property using path:" + pathToValue, e);
                    return false;
                }
            }
        }
        return false;
    }
}
