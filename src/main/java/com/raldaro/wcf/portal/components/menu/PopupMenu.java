package com.raldaro.wcf.portal.components.menu;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.ViewInfo;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.MenuOption;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

/**
 * A menu option that opens a list of options; its type ("radio", ...) tells how the options show.
 */
public class PopupMenu implements MenuOption {

    /** The identifier of the menu, also the key of its default label. */
    private final String id;

    /** The strings the default label is read from. */
    private final I18n i18n;

    /** How the options show, such as "radio". */
    private final String type;

    /** The label set in place of the default one, or <code>null</code>. */
    private String label;

    /** The options of the menu, in order. */
    private final List<MenuOption> options = new ArrayList<MenuOption>();

    /**
     * Constructs an empty menu.
     *
     * @param id The identifier of the menu, also the key of its default label.
     * @param i18n The strings the default label is read from.
     * @param type How the options show, such as "radio".
     */
    public PopupMenu(@NotNull String id, @NotNull I18n i18n, String type) {
        this.id = id;
        this.i18n = i18n;
        this.type = type;
    }

    /**
     * Creates the menu that switches the component at the path to another of the given views ("setView" action).
     *
     * @param componentContext The context of the component.
     * @param path The path of the component that switches views.
     * @param infos The views offered.
     *
     * @return The menu.
     */
    @NotNull
    public static PopupMenu createOtherViewsMenu(@NotNull ComponentContext componentContext, @NotNull String path, @NotNull Collection<ViewInfo> infos) {
        PopupMenu menu = new PopupMenu("otherViews", Constants.I18N, null);
        for (ViewInfo info : infos) {
            menu.addOption(new ScriptMenuOption(info.getViewId(), Constants.I18N,
                    "Portal.fireAction('" + path + "', '_action=setView&id=" + info.getViewId() + "')") {
                @Override
                protected String getLabel(ComponentContext context) {
                    return info.getDisplayName(context.getLocale());
                }
            });
        }
        return menu;
    }

    /** {@inheritDoc} */
    public String getId() {
        return id;
    }

    /**
     * Sets the label shown in place of the default one.
     *
     * @param label The label shown.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Adds an option at the end of the menu.
     *
     * @param option The option added.
     */
    public void addOption(@NotNull MenuOption option) {
        options.add(option);
    }

    /**
     * Returns the options of the menu.
     *
     * @return The options of the menu, in order.
     */
    @NotNull
    public List<MenuOption> getOptions() {
        return options;
    }

    /** {@inheritDoc} */
    public void render(RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        out.append("<div class=\"popupMenu\"");
        if (type != null) {
            out.append(" type=\"").append(type).append('"');
        }
        out.append("><span class=\"label\">");
        StringEscapeUtils.escapeHtml(out, label != null ? label : i18n.getString(renderContext.getLocale(), id));
        out.append("</span><div class=\"options\">");
        for (MenuOption option : options) {
            option.render(renderContext);
        }
        out.append("</div></div>");
    }
}
