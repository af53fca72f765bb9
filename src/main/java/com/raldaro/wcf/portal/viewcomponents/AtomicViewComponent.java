package com.raldaro.wcf.portal.viewcomponents;

import org.jetbrains.annotations.NotNull;

/**
 * A view component that holds no other view components, such as a chart, a table or a gauge.
 */
public class AtomicViewComponent extends BaseViewComponent {

    /**
     * Constructs the component from the builder's settings.
     *
     * @param builder The settings of the component.
     */
    public AtomicViewComponent(@NotNull Builder builder) {
        super(builder);
    }
}
