package com.raldaro.wcf.components.input.context;

import com.raldaro.wcf.components.input.InputUtils;
import com.raldaro.wcf.components.input.SingleSelectionComponent;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.data.messages.StatusMessage;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An input view that selects one item of a list: the client posts the item's position in the
 * list (under the view's guid), and the item is put in the context (addToContext); the
 * "selection" action follows.
 */
public abstract class BaseSingleSelection extends BaseInputComponent implements SingleSelectionComponent {

    protected BaseSingleSelection(@NotNull BaseViewComponent.Builder builder) {
        super(builder);
    }

    /** The items offered, from the view's configuration. */
    @NotNull
    protected abstract List<?> getItemsFromConfig(@NotNull ComponentContext componentContext);

    /** Puts the selected item in the context. */
    protected abstract void addToContext(@NotNull ComponentContext componentContext, @Nullable Object item);

    @Override
    @NotNull
    public List<?> getItems(@NotNull ComponentContext componentContext) {
        return getItemsFromConfig(componentContext);
    }

    /** Selects the item whose position was posted; a missing or unknown position changes nothing. */
    @Override
    public void processFormInput(@NotNull ComponentContext componentContext, @Nullable List<StatusMessage> messages) {
        String position = componentContext.getParameter(getGuid());
        if (position == null) {
            return;
        }
        List<?> items = getItems(componentContext);
        try {
            int index = Integer.parseInt(position.trim());
            if (index >= 0 && index < items.size()) {
                addToContext(componentContext, items.get(index));
            }
        } catch (NumberFormatException e) {
            // not a position: the selection stays as it was
        }
    }

    @Override
    @Nullable
    public Reaction handleAction(@NotNull ActionContext actionContext, @Nullable String action) throws IOException {
        processFormInput(actionContext, null);
        return getReaction("selection");
    }

    /** The label of the selected item, or null when nothing is selected. */
    @Override
    @Nullable
    public String getValueAsText(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject config) {
        Object item = getCurrentItem(componentContext);
        return item == null ? null : InputUtils.getItemLabel(componentContext, config, item);
    }
}
