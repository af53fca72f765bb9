package com.raldaro.wcf.components.titlepage;

import com.raldaro.wcf.portal.viewcomponents.BaseContainerViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import org.jetbrains.annotations.NotNull;

/**
 * The title page of a report: a container of three page decorations, the header, body and footer
 * windows, which its reportlet editor edits one by one.
 */
public class TitlePage extends BaseContainerViewComponent {

    public TitlePage(@NotNull BaseViewComponent.Builder builder) {
        super(builder);
    }
}
