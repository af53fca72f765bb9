package com.raldaro.wcf.components.input.bean;

import com.raldaro.wcf.portal.viewcomponents.BaseContainerViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import org.jetbrains.annotations.NotNull;

/**
 * The group of bean inputs: a container whose windows, the inputs that edit one bean, are laid
 * out one under another, each with its title to the left or on top (the 'titlePosition' setting).
 */
public class BeanInputContainer extends BaseContainerViewComponent {

    public BeanInputContainer(@NotNull BaseViewComponent.Builder builder) {
        super(builder);
    }
}
