package com.raldaro.wcf.components.label;

import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import org.jetbrains.annotations.NotNull;

/**
 * The label view (id "wcf.label"): a text that a portal page or a report shows as a block of its
 * own. The property viewer wizard creates label views through its component info.
 */
public class Label extends AtomicViewComponent {
    public static final String ID = "wcf.label";
    public static final ComponentInfo INFO = ComponentManager.getViewComponentInfo(ID);

    public Label(@NotNull BaseViewComponent.Builder builder) {
        super(builder);
    }
}
