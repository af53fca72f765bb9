package com.raldaro.wcf.components.portal.wizards.common;

import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.association.DomainAssociation;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.datasupport.util.Filter;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This interface defines methods that must be supported by the container in which the report and portal building
 * wizards are invoked.
 *
 */
public interface WizardContainer extends ViewComponent {
    /**
     * Returns the filter to be used for limiting the views being selected
     */
    @NotNull
    Filter<View> getFilter();

    /**
     * Sets the window and window decoration configurations
     *
     * @param windowConfig The configuration for the window
     * @param windowDecorationConfig The configuration for the window decoration
     */
    void setWindowDecoration(@NotNull ConfigDataObject windowConfig, @NotNull ConfigDataObject windowDecorationConfig);

    /**
     * Tells whether the wizard is building a report rather than a portal.
     */
    boolean isForReport();

    /**
     * May return null, but getQuestionViewer asserts the list is non-null before it passes it on.
     */
    @Nullable
    List<DomainAssociation> getDomains();
}
