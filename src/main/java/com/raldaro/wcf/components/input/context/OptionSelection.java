/*
 * A single-selection component whose options are fixed in configuration. Each "items" entry that
 * is a configuration object contributes its "value" property as one option. The chosen option is
 * stored in the component context under a generated "selection"/"selectedItem" key for the view.
 * addToContext and getCurrentItem build the same key, so a stored selection is read back as it was
 * put, with no RuntimeValue evaluation. The nested custom logic checks at configuration time that
 * at least two options are both displayed and enabled.
 */
package com.raldaro.wcf.components.input.context;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.info.AbstractComponentCustomLogic;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OptionSelection extends BaseSingleSelection {

    private static final Log LOG = LogFactory.getLog(OptionSelection.class);
    private static final String SELECTED_ITEM = "selectedItem";

    public OptionSelection(BaseViewComponent.Builder builder) {
        super(builder);
    }

    @Override
    @NotNull
    protected List<?> getItemsFromConfig(@NotNull ComponentContext componentContext) {
        ConfigDataObject config = getConfiguration();
        assert config != null : "Configuration is null for view: " + getViewId();
        Object items = config.get("items");
        assert items != null : "'items' property is not configured";
        // A non-list "items" value is logged and yields no options rather than an exception.
        if (!(items instanceof List)) {
            LOG.warn("'items' property does not evaluate to a List");
            return Collections.emptyList();
        } else {
            List<Object> options = new ArrayList<Object>();
            for (Object obj : (List<?>) items) {
                // Entries of other types are skipped silently. Only each item's "value" becomes an
                // option; its displayed and disabled flags are not applied here.
                if (obj instanceof ConfigDataObject) {
                    final ConfigDataObject cdo = (ConfigDataObject) obj;
                    Object value = cdo.get("value");
                    assert value != null : "'value' property of the item should not be null";
                    options.add(value);
                }
            }
            return options;
        }
    }

    @Override
    protected void addToContext(@NotNull ComponentContext componentContext, @Nullable Object item) {
        componentContext.getContext().put(ContextUtils.getKeyForGeneratedContext(getView(), "selection", SELECTED_ITEM), item);
    }

    @Override
    public Object getCurrentItem(@NotNull ComponentContext componentContext) {
        return componentContext.getContext().get(ContextUtils.getKeyForGeneratedContext(getView(), "selection", SELECTED_ITEM));
    }

    public static class OptionSelectionCustomLogic extends AbstractComponentCustomLogic {


        @Override
        public void validate(@NotNull ComponentEntity componentEntity, @NotNull List<String> errors, @NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider) {
            I18n i18n = componentInfo.getI18n();
            ConfigDataObject config = componentEntity.getConfiguration();
            // A missing configuration or missing "items" leaves nothing to check, so no error is
            // added.
            if (config == null)
                return;
            Object items = config.get("items");
            if (items == null)
                return;

            int validOption = 0;
            boolean unknown = false;
            for (Object obj : (List<?>) items) {
                if (obj instanceof ConfigDataObject) {
                    final ConfigDataObject cdo = (ConfigDataObject) obj;
                    Object displayed = cdo.get("displayed");
                    Object disabled = cdo.get("disabled");
                    // Both flags must be plain Booleans for the item to be judged. Any other
                    // value, such as an expression, marks the whole list as unknown.
                    if (displayed instanceof Boolean && disabled instanceof Boolean) {
                        if (((Boolean) displayed).booleanValue() && !((Boolean) disabled).booleanValue())
                            validOption++;
                        continue;
                    }
                    unknown = true;
                }
            }
            // The check is skipped whenever any flag could not be judged. Example: three items
            // with one hidden and one disabled leave validOption at 1, so "invalidOptions" is
            // added; two visible, enabled items pass.
            if (!unknown && validOption < 2)
                errors.add(i18n.getHtmlString(componentContext.getLocale(), "invalidOptions"));
        }
    }
}
