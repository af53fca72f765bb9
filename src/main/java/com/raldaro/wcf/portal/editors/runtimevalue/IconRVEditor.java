/*
 * Edits an icon runtime value by letting the user choose an icon. postSetRenderData adds a tree of
 * non-deprecated icons. renderRVBody writes a hidden iconId input and a read-only field showing
 * the icon's display name, followed by the renderer options and the client script. updateRV copies
 * the submitted iconId back into the value. getRenderersModel limits the renderer choices to
 * non-deprecated renderers whose handler is "wcf.icon".
 */
package com.raldaro.wcf.portal.editors.runtimevalue;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Icon;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.filter.NonDeprecatedEntityFilter;
import com.raldaro.wcf.core.module.runtimevalue.IconRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.IconRuntimeValueImpl;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.tree.Tree;
import com.raldaro.wcf.portal.models.AllIconsModel;
import com.raldaro.wcf.portal.models.AllRenderersModel;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Renders an icon runtime value as follows:
 *
 * <ul>
 * <li/>Uses a Tree to let the user choose which Icon to use.
 * </ul>
 */
public class IconRVEditor extends AbstractRuntimeValueEditor<IconRuntimeValue> {

    /**
     * Name of the hidden input that carries the icon id; updateRV reads the same name.
     */
    private static final String ICON_ID_NAME = "iconId";

    public IconRVEditor() {
        super("rvIcon");
    }

    /**
     * @param currentModule The current module.
     *
     * @return AllRenderersModel that contains only non-deprecated icon renderers.
     */
    @Override
    protected AllRenderersModel getRenderersModel(Module currentModule) {
        // Replaces the superclass renderer model so that only icon renderers are offered, filtered
        // against the current module.
        return new AllRenderersModel(true, new IconRenderersFilter(currentModule));
    }

    /**
     * Accepts non-deprecated renderers whose handler is the icon handler.
     */
    private static class IconRenderersFilter extends NonDeprecatedEntityFilter<RendererEntity> {

        public IconRenderersFilter(Module module) {
            super(module);
        }

        @Override
        public boolean accept(RendererEntity entity, @NotNull ComponentContext componentContext) {
            // The handler test runs first, so a renderer with a different or null handler is
            // rejected before the deprecation check; calling equals on the literal avoids a
            // NullPointerException.
            if (!"wcf.icon".equals(entity.getHandler())) {
                return false;
            }
            return super.accept(entity, componentContext);
        }
    }

    @Override
    protected boolean isExpectedClass(Object o) {
        return o instanceof IconRuntimeValue;
    }

    @Override
    protected IconRuntimeValue createRV() {
        return new IconRuntimeValueImpl();
    }

    @Override
    protected void postSetRenderData() {
        // Add the tree for selecting an Icon
        Module module = rvEditMetaData.getModule();
        NonDeprecatedEntityFilter<Icon> filter;
        // As in the function editor, the filter is built with the module only when the edit
        // metadata has one.
        if (module == null) {
            filter = new NonDeprecatedEntityFilter<>();
        } else {
            filter = new NonDeprecatedEntityFilter<>(module);
        }
        AllIconsModel iModel = new AllIconsModel.Builder().filter(filter).build();
        // The tree is registered under this editor's path with the id "iconsTree".
        Tree iconsTree = new Tree(path, "iconsTree", iModel);
        addComponent(iconsTree);
    }

    @Override
    protected void renderRVBody(RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        String iconId = valueToRender.getIconId();
        String iconName = null;
        // Only null is skipped here, so an empty id is still passed to getIconDisplayName.
        if (iconId != null) {
            iconName = ModuleManager.getIconDisplayName(iconId, locale);
        }
        out.append("<tr><td colspan=\"2\"><label>");
        out.append(Constants.I18N.getHtmlString(locale, "iconRVLabel"));
        out.append("</label></td></tr><tr><td><label for=\"").append(guid).append("_icon\">")
                .append(Constants.I18N.getHtmlString(locale, "icon"))
                .append("</label></td><td>");
        // The hidden input holds the icon id; the iconText input only shows the icon's display name
        out.append("<input type=\"hidden\" name=\"" + ICON_ID_NAME);
        // The value attribute is added only when an id exists; the next append closes the open
        // quote either way.
        if (iconId != null) {
            out.append("\" value=\"").append(StringEscapeUtils.escapeHtml(iconId));
        }
        // Closes the hidden input, then opens the read-only text input, using the same deferred
        // closing of the size quote.
        out.append("\"/><input type=\"text\" name=\"iconText\" id=\"").append(guid).append("_icon\" class=\"dropDownField\" size=\"50");
        if (iconName != null) {
            out.append("\" value=\"").append(StringEscapeUtils.escapeHtml(iconName));
        }
        out.append("\" readonly=\"readonly\" autocomplete=\"off\"/></td></tr>");

        // render the renderer options
        renderRendererOptions(renderContext);

        // append the JS for the editor
        renderContext.getScriptOut().append("new IconRVEditor('").append(guid).append("', '").append(path).append("');\n");
    }

    @Override
    protected void updateRV(IconRuntimeValue rv, ComponentContext componentContext) {
        // The id is stored exactly as submitted, including null when the parameter is absent.
        String iconId = componentContext.getParameter(ICON_ID_NAME);
        rv.setIconId(iconId);
        setCommonRVAttributes(rv, componentContext);
    }
}
