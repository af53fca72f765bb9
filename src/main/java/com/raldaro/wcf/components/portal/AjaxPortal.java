/*
 * Portal component that adds editing actions and context help to the shared portal base and hands
 * rendering to its layout delegate. The constructor builds its menu options once, with ids and
 * scripts keyed by the component guid. updateMenu offers them only while the view is editable.
 * renderComponent writes the layout's client script unless a portlet is maximized, then renders
 * the portlets.
 */
package com.raldaro.wcf.components.portal;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.MenuOption;
import com.raldaro.wcf.portal.MenuSection;
import com.raldaro.wcf.portal.components.menu.ScriptMenuOption;
import com.raldaro.wcf.portal.help.ContextHelp;

import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AjaxPortal<T extends PortletContainer> extends AjaxBasePortal<T> {
    private static final String CREATE_TEXT_BLOCK_KEY = "createPortalText...";
    private final MenuOption addView;
    private final MenuOption addText;

    public AjaxPortal(@NotNull T viewComponent, @NotNull Container container, @NotNull LayoutDelegate layout) {
        super(viewComponent, container, View.Purpose.portlet, "portalInputTreeInstructions", layout);
        // The draggable option's element id is the guid followed by "text", and its script
        // registers it with data type "text".
        createTextBlock = new DraggableMenuOption(getGuid(), CREATE_TEXT_BLOCK_KEY, Constants.I18N, "text");

        // The script targets element id guid + "_componentBody", the same id the layouts pass to
        // their client containers, and calls its addView handler.
        addView = new ScriptMenuOption("addView...", Constants.I18N,
                "Component.invoke('" + getGuid() + "_componentBody" + "', 'addView')");

        addText = new ScriptMenuOption("addText...", Constants.I18N,
                "Component.invoke('" + getGuid() + "_componentBody" + "', 'addText')");
    }

    public void updateMenu(@NotNull ComponentContext componentContext, Map<String, MenuSection> sections) {
        if (viewComponent.isEditable()) {
            // When the view is editable, the sections map must hold an "actions" entry, or
            // addOption fails with a NullPointerException.
            MenuSection actions = sections.get("actions");
            actions.addOption(addView);
            actions.addOption(addText);
        }
        super.updateMenu(componentContext, sections);
    }

    protected void renderComponent(@NotNull RenderContext renderContext) throws IOException {
        // While a portlet is maximized, the layout's renderPortlets writes its own client
        // container script, so renderScript is skipped.
        if (maximizedId == null) {
            portalLayout.renderScript(renderContext);
        }
        portalLayout.renderPortlets(renderContext);
    }

    @NotNull
    protected Component createContextHelp() {
        return viewComponent.isEditable()
                ? new ContextHelp(getI18n(), "contextHelp", "help|usingPortal")
                : super.createContextHelp();
    }


    protected boolean canDelete() {
        return true;
    }

    protected boolean hasTypeMatchedQuestions(@NotNull ComponentContext componentContext, @NotNull Type type,
                                              boolean isList) {
        return false;
    }
}
