package com.raldaro.wcf.services.flow;

import org.jetbrains.annotations.NotNull;

/**
 * Where a view proceeds next and how. Both values are declared not null, so a view flow always
 * names a target and a way to show it.
 */
public interface ViewFlow {

    /**
     * Gets the view id that will be used to proceed to the next page or popup.
     * The view id that will be rendered.  The FlowType type will describe how
     * the view will be rendered.
     *
     *
     * @return The view id that will be rendered.
     */
    @NotNull
    String getViewId();

    /**
     * Gets how the next view identifed from getViewId() should be rendered.
     *
     * @return How the next view identifed from getViewId() should be rendered.
     */
    @NotNull
    FlowType getFlowType();
}
