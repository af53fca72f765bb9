package com.raldaro.wcf.portal.components.menu;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.util.I18n;

import org.jetbrains.annotations.NotNull;

/**
 * A menu option with a fixed script, labelled by the localized string of its identifier.
 */
public class ScriptMenuOption extends AbstractMenuOption {

    /** The identifier of the option, also the key of its label. */
    private final String id;

    /** The strings the label is read from. */
    private final I18n i18n;

    /** The script run when the option is chosen. */
    private final String script;

    /**
     * Constructs the option.
     *
     * @param id The identifier of the option, also the key of its label.
     * @param i18n The strings the label is read from.
     * @param script The script run when the option is chosen.
     */
    public ScriptMenuOption(@NotNull String id, @NotNull I18n i18n, @NotNull String script) {
        this.id = id;
        this.i18n = i18n;
        this.script = script;
    }

    /** {@inheritDoc} */
    @Override
    public String getId() {
        return id;
    }

    /** {@inheritDoc} */
    @Override
    protected String getLabel(ComponentContext componentContext) {
        return i18n.getString(componentContext.getLocale(), id);
    }

    /** {@inheritDoc} */
    @Override
    protected String getScript(ComponentContext componentContext) {
        return script;
    }
}
