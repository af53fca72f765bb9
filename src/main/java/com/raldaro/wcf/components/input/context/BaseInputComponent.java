package com.raldaro.wcf.components.input.context;

import com.raldaro.wcf.components.input.InputComponent;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import org.jetbrains.annotations.NotNull;

/**
 * An input view that keeps what the user enters in its view's context (under the view's
 * generated keys), so the other views of the page can use it.
 */
public abstract class BaseInputComponent extends AtomicViewComponent implements InputComponent {

    protected BaseInputComponent(@NotNull BaseViewComponent.Builder builder) {
        super(builder);
    }
}
