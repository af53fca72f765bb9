package com.raldaro.wcf.components.diagram;

import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import org.jetbrains.annotations.NotNull;

/**
 * The diagram view: nodes and the edges between them, taken from the diagram object the view's
 * "diagram" expression gives; AjaxDiagram renders it and answers its actions.
 */
public class Diagram extends AtomicViewComponent {
    public static final String ID = "wcf.diagram";

    public Diagram(@NotNull BaseViewComponent.Builder builder) {
        super(builder);
    }
}
