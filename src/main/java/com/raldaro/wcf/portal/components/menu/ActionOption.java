package com.raldaro.wcf.portal.components.menu;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Reaction;

import org.jetbrains.annotations.NotNull;

/**
 * A menu option for an action of a view's page options: its label comes from the action's configuration, and choosing it fires
 * the given action of the component at the path with the option's identifier; the component then runs the option's reaction.
 */
public class ActionOption extends AbstractMenuOption {

    /** The identifier of the option, sent with the action. */
    private final String id;

    /** The path of the component that handles the action. */
    private final String path;

    /** The name of the action fired. */
    private final String action;

    /** The configuration of the option: its label and reaction. */
    private final ConfigDataObject config;

    /** The view component the option belongs to. */
    private final ViewComponent viewComponent;

    /**
     * Constructs the option.
     *
     * @param id The identifier of the option, sent with the action.
     * @param path The path of the component that handles the action.
     * @param action The name of the action fired.
     * @param config The configuration of the option.
     * @param viewComponent The view component the option belongs to.
     */
    public ActionOption(@NotNull String id, @NotNull String path, @NotNull String action, @NotNull ConfigDataObject config,
            @NotNull ViewComponent viewComponent) {
        this.id = id;
        this.path = path;
        this.action = action;
        this.config = config;
        this.viewComponent = viewComponent;
    }

    /** {@inheritDoc} */
    @Override
    public String getId() {
        return id;
    }

    /**
     * Returns the reaction run when the option is chosen.
     *
     * @return The reaction run when the option is chosen.
     */
    public Reaction getReaction() {
        return (Reaction) config.get("reaction");
    }

    /** {@inheritDoc} */
    @Override
    protected String getLabel(ComponentContext componentContext) {
        componentContext.pushViewComponent(viewComponent);
        try {
            return PropertyAccessor.getDataPoint(componentContext, config, "label").getRenderedText(componentContext);
        } finally {
            componentContext.popViewComponent();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected String getScript(ComponentContext componentContext) {
        return "Portal.fireAction('" + path + "', '_action=" + action + "&id=" + id + "')";
    }
}
