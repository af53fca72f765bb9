/*
 * Edits a key-value portlet: a properties panel holds the items, and its "_properties" tab is
 * added ahead of the common tabs. The title arrives through processField, and the other fields go
 * to the actions editor when there is one. Rendering first writes a client script that builds the
 * editor from its element id, path, tab list and validators, then the body, whose tabs start with
 * the properties panel. On submit the panel's items are copied into config, and only then does the
 * superclass save it.
 */
package com.raldaro.wcf.components.portal.components;

import com.raldaro.wcf.components.portal.data.CustomizablePortlet;
import com.raldaro.wcf.components.portal.data.DataPortletEditor;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.providers.ProviderFromComponentEntity;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.editors.util.EditorUtils;
import com.raldaro.wcf.portal.editors.util.TabInfo;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The editor of a key-value portlet: its items (label, property, renderer), and the title and
 * actions every data portlet has.
 */
public class KeyValuePortletEditor extends DataPortletEditor
{
    /**
     * Holds the items being edited; getComponent hands it out by its id, so requests addressed to
     * it reach it.
     */
    private final KeyValuePropertiesEditor propertiesPanel;

    private static final List<TabInfo> TABS = Arrays.asList(new TabInfo("_properties", PORTAL_I18N, "properties"));

    public KeyValuePortletEditor(@NotNull CustomizablePortlet portlet)
    {
        super(portlet);

        View view = portlet.getViewComponent().getView();
        // Gives the panel the metadata of the view's context keys, which it needs to describe the
        // properties an item can show.
        ContextKeyMetaDataProvider provider = new ProviderFromComponentEntity(view);
        // Items may be added and deleted; the title arrives through processField.
        propertiesPanel = new KeyValuePropertiesEditor(getPath(), view, true, true, provider);

        // Added before addCommonTabs, so the properties tab precedes the common tabs in the list.
        tabs.addAll(TABS);
        addCommonTabs();
    }

    @Nullable
    public Component getComponent(@NotNull String componentId)
    {
        // The panel is matched by id first; any other id goes to the superclass lookup.
        if (propertiesPanel.getId().equals(componentId))
        {
            return propertiesPanel;
        }
        return super.getComponent(componentId);
    }

    @Override
    @ProcessAction("submitChanges")
    public String submitChanges(ActionContext actionContext) throws IOException
    {
        // The edited items are copied into config before the superclass saves it.
        ConfigDataUtils.copy(config, propertiesPanel.getConfiguration(actionContext));
        return super.submitChanges(actionContext);
    }

    protected void processField(@NotNull ComponentContext componentContext, @NotNull String name,
                                @Nullable String value)
    {
        if ("title".equals(name))
        {
            // trimToNull stores a blank title as null: "  " becomes null, and " Sales " becomes
            // "Sales".
            config.set("title", StringUtils.trimToNull(value));
        }
        else if (actionsEditor != null)
        {
            // With no actions editor, fields other than the title are dropped.
            actionsEditor.processField(componentContext, name, value);
        }
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException
    {
        Locale locale = renderContext.getLocale();
        Writer scriptOut = renderContext.getScriptOut();
        // The appends build one statement, new RowTablePortletEditor('elementId', 'path', [tabs],
        // {validators}), so the tab list and validators must be written between the brackets
        // opened here.
        scriptOut.append("new RowTablePortletEditor('").append(elementId)
                .append("', '").append(path).append("', [");
        EditorUtils.renderTabs(scriptOut, locale, guid, tabs);
        scriptOut.append("], {");
        renderValidators(renderContext);
        scriptOut.append("})\n");

        // The script goes out before the superclass body.
        super.renderBody(renderContext);
    }

    @Override
    protected void renderTabs(@NotNull RenderContext renderContext) throws IOException
    {
        Writer out = renderContext.getOut();
        // The div's id is the guid followed by the tab id "_properties"; the tab list in the
        // script is rendered with the same guid.
        out.append("<div id=\"").append(guid).append("_properties\" style=\"height: 25em\">");
        propertiesPanel.render(renderContext);
        out.append("</div>");

        // The common tabs follow the properties div.
        super.renderTabs(renderContext);
    }
}
