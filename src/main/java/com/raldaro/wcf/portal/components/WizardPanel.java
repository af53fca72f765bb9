package com.raldaro.wcf.portal.components;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.portal.Component;

import org.jetbrains.annotations.NotNull;

/**
 * A step of a {@link Wizard}: a component that renders its form and takes the values the user sent.
 */
public interface WizardPanel extends Component {
    /**
     * Takes the values of the panel's form from the request.
     *
     * @param componentContext The context of the request.
     *
     * @return <code>true</code> when the values are valid and the wizard may go on.
     */
    boolean processInput(@NotNull ComponentContext componentContext);
}
