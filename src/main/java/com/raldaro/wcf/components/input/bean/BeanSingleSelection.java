/*
 * Single-selection input bound to a bean property. Its item list comes from the configured "items"
 * runtime value, or, if that is absent, from the instances of an enum-typed bound property. The
 * submitted request parameter is an index into that list. The current item is read from the input
 * data object at the value path for the context's time range, and the displayed label is derived
 * from that item. The nested CustomLogic checks that items are configured or can be derived from
 * an enum, and supplies type metadata for the "inputValue" and "currentItem" keys.
 */
package com.raldaro.wcf.components.input.bean;

import com.raldaro.wcf.components.input.InputUtils;
import com.raldaro.wcf.components.input.SingleSelectionComponent;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.data.support.ValueMetaDataImpl;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.data.messages.StatusMessage;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SimpleType;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of SingleSelection input component
 */
public class BeanSingleSelection extends BaseBeanInputComponent implements SingleSelectionComponent {

    private static final Log LOG = LogFactory.getLog(BeanSingleSelection.class);

    public BeanSingleSelection(BaseViewComponent.Builder builder) {
        super(builder);
    }

    @Override
    @Nullable
    public Object getValue(@NotNull ComponentContext componentContext, @Nullable List<StatusMessage> messages) throws InvalidBeanValueException {
        // The parameter is keyed by the component's guid. A missing parameter means no value was
        // submitted and raises the exception, while a blank one yields a null value.
        String index = componentContext.getParameter(getGuid());
        if (index == null) {
            throw new InvalidBeanValueException("No value found for this component");
        }
        index = StringUtils.trimToNull(index);
        // The trimmed text is parsed as an index into the item list rebuilt for this request; for
        // example, "2" returns the third item. Integer.parseInt throws NumberFormatException for
        // non-numeric text, and this is not caught here.
        return index == null ? null : getItems(componentContext).get(Integer.parseInt(index));
    }


    @Override
    @Nullable
    public String getValueAsText(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject config) {
        // The label is built from the item stored in the bound property, not from the submitted
        // index.
        return InputUtils.getItemLabel(componentContext, config, getCurrentItem(componentContext));
    }

    @NotNull
    @Override
    public List<?> getItems(@NotNull ComponentContext componentContext) {
        ConfigDataObject config = getConfiguration();
        assert config != null : "Configuration is null for view: " + getViewId();
        List<?> items = null;
        // A configured "items" value takes precedence; the enum fallback is used only when it is
        // absent.
        RuntimeValue runtimeValue = (RuntimeValue) config.get("items");
        if (runtimeValue == null) {
            Type type = getPropertyType(componentContext);
            if (type != null && TypeSupport.isEnum(type)) {
                // The enum's instances are copied into a new list, in the order getInstances
                // returns them.
                items = new ArrayList<Object>(type.getInstances());
            } else {
                LOG.warn("'items' property was not configured. Property Type is not an enum so we failed to get list of items to display");
            }
        } else {
            try {
                // A value that is neither a List nor null is logged and ignored. A failed
                // evaluation is also logged, so both cases end with the empty list.
                Object value = runtimeValue.getValue(componentContext);
                if (value instanceof List) {
                    items = (List<?>) value;
                } else if (value != null) {
                    LOG.warn("'items' property does not evaluate to a List");
                }
            } catch (RuntimeValueException e) {
                LOG.warn("Failed to evaluate 'items' property", e);
            }
        }
        // The result is never null, so callers such as getValue can index into it directly.
        return items != null ? items : Collections.EMPTY_LIST;
    }

    @Override
    @Nullable
    public Object getCurrentItem(@NotNull ComponentContext componentContext) {
        Object result = null;
        // Only a DataObject stored under the input key is read; any other value, or none, gives a
        // null current item.
        Object obj = componentContext.getContext().get(beanSupport.getInputKey());
        if (obj != null && obj instanceof DataObject) {
            DataObject dataObject = (DataObject) obj;
            SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);
            String pathToValue = getPathToValue(componentContext);
            if (pathToValue != null) {
                try {
                    // An IllegalArgumentException from a bad path is logged and leaves the result
                    // null, instead of failing the render.
                    result = dataObject.get(pathToValue, timeRange);
                } catch (IllegalArgumentException e) {
                    LOG.error("failed to get value from property using path:" + pathToValue, e);
                }
            }
        }
        return result;

    }

    /**
     * Custom logic for the single selection component
     */
    public static class CustomLogic extends BeanInputCustomLogic {

        @Override
        public void validate(@NotNull ComponentEntity componentEntity,
                             @NotNull List<String> errors,
                             @NotNull ComponentContext componentContext,
                             @NotNull ContextKeyMetaDataProvider provider) {
            // The base bean checks run before the items check.
            super.validate(componentEntity, errors, componentContext, provider);
            validateItems((View) componentEntity, errors, componentContext);
        }

        public ValueMetaData getDynamicContextKeyMetaData(ComponentContext componentContext,
                                                          @NotNull String key,
                                                          @NotNull ComponentEntity componentEntity) {
            // Only these two keys are supported; any other key throws. The method returns null
            // whenever the path, the input type or the resolved type is missing.
            if ("inputValue".equals(key) || "currentItem".equals(key)) {
                String pathToValue = getPathToValue(componentEntity);
                if (pathToValue != null) {
                    // A throwaway list receives any errors from resolving the input, because this
                    // is a metadata lookup rather than validation.
                    Type inputType = getPrimaryContextInput((View) componentEntity, new ArrayList<String>(), componentContext.getLocale());
                    if (inputType != null) {
                        Type type = (Type) TypeSupport.getTypeOfPath((SimpleType) inputType, pathToValue);
                        if (type != null) {
                            return new ValueMetaDataImpl(type);
                        }
                    }
                }
            } else {
                throw new IllegalStateException("don't know how to handle the specified key:" + key);
            }
            return null;
        }


        private void validateItems(@NotNull View view,
                                   @NotNull List<String> errors,
                                   @NotNull ComponentContext componentContext) {
            String pathToValue = getPathToValue(view);
            ConfigDataObject configDataObject = view.getConfiguration();

            // When "items" is not set, the bound property must resolve to an enum type; otherwise
            // "itemsNotSet" is reported.
            if (!configDataObject.isSet("items")) {
                Type inputType = getPrimaryContextInput(view, errors, componentContext.getLocale());
                if (inputType != null) {
                    Type propertyPath = (Type) TypeSupport.getTypeOfPath((SimpleType) inputType, pathToValue);
                    if (TypeSupport.isEnum(propertyPath)) {
                        return;
                    }
                }
                Locale locale = componentContext.getLocale();
                errors.add(INPUT_I18N.getString(locale, "itemsNotSet"));
            }
        }
    }
}
