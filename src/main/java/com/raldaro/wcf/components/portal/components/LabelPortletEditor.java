/*
 * Portlet editor with a "properties" tab that embeds a LabelPropertiesEditor built over the
 * portlet's view. Component lookups for that panel's id return the panel itself. On submit, the
 * panel's configuration is copied into config before the inherited submission runs. Rendering
 * emits a script creating a client-side RowTablePortletEditor with the tabs and validators, then
 * renders the panel inside the properties tab's div.
 */
package com.raldaro.wcf.components.portal.components;

import com.raldaro.wcf.components.portal.data.CustomizablePortlet;
import com.raldaro.wcf.components.portal.data.DataPortletEditor;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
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

public class LabelPortletEditor extends DataPortletEditor
{
    private LabelPropertiesEditor wizardPanel;

    /**
     * A shared static list. Each constructor call adds its entries to the instance's tabs before
     * addCommonTabs runs.
     */
    private static final List<TabInfo> TABS = Arrays.asList(new TabInfo("_properties", PORTAL_I18N, "properties"));

    public LabelPortletEditor(@NotNull CustomizablePortlet portlet)
    {
        super(portlet);

        ViewComponent viewComponent = portlet.getViewComponent();
        View view = viewComponent.getView();

        // The panel gets a provider built from the view and is constructed with both boolean flags
        // set to true.
        ContextKeyMetaDataProvider provider = new ProviderFromComponentEntity(view);
        wizardPanel = new LabelPropertiesEditor(getPath(), view, true, true, provider);

        tabs.addAll(TABS);
        addCommonTabs();
    }

    @Nullable
    public Component getComponent(@NotNull String componentId)
    {
        // Lookups are routed to the embedded panel by id, and all other ids go to the inherited
        // lookup.
        if (wizardPanel.getId().equals(componentId))
        {
            return wizardPanel;
        }
        return super.getComponent(componentId);
    }

    @Override
    @ProcessAction("submitChanges")
    public String submitChanges(ActionContext actionContext) throws IOException
    {
        // The copy must happen before super.submitChanges, so that the inherited submission works
        // on config with the panel's values already in it.
        ConfigDataUtils.copy(config, wizardPanel.getConfiguration(actionContext));

        return super.submitChanges(actionContext);

    }

    protected void processField(@NotNull ComponentContext componentContext, @NotNull String name,
                                @Nullable String value)
    {
        // "title" is trimmed and stored as null when blank. Other fields go to actionsEditor only
        // when one exists, and are otherwise ignored.
        if ("title".equals(name))
        {
            config.set("title", StringUtils.trimToNull(value));
        }
        else if (actionsEditor != null)
        {
            actionsEditor.processField(componentContext, name, value);
        }
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException
    {
        Locale locale = renderContext.getLocale();
        Writer scriptOut = renderContext.getScriptOut();
        // Builds the script text "new RowTablePortletEditor('<elementId>', '<path>', [tabs],
        // {validators})" before the inherited body is rendered.
        scriptOut.append("new RowTablePortletEditor('").append(elementId)
                .append("', '").append(path).append("', [");
        EditorUtils.renderTabs(scriptOut, locale, guid, tabs);
        scriptOut.append("], {");
        renderValidators(renderContext);
        scriptOut.append("})\n");

        super.renderBody(renderContext);
    }

    @Override
    protected void renderTabs(@NotNull RenderContext renderContext) throws IOException
    {
        Writer out = renderContext.getOut();

        // The id suffix "_properties" is the same one given to the tab in TABS.
        out.append("<div id=\"").append(guid).append("_properties\" style=\"height: 25em\">");

        wizardPanel.render(renderContext);

        out.append("</div>");

        super.renderTabs(renderContext);
    }
}
