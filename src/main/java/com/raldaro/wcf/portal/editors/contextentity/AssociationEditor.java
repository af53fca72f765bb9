/*
 * Shows and edits association definitions. Display mode writes a read-only HTML table from the
 * original definition. Edit mode works on the working copy and renders tabs: general, context, and
 * configuration only when the copy has a configuration. On save, the values held by the
 * sub-editors from the base class are copied onto the working copy before the base save runs. New
 * associations come from createAssociation, which picks a configuration root type by usage and
 * seeds a "timeRange" context input.
 */
package com.raldaro.wcf.portal.editors.contextentity;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.association.BaseAssociation;
import com.raldaro.wcf.core.module.base.ContextInputImpl;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.editors.moduleitem.ModuleItemEditorContainer;
import com.raldaro.wcf.portal.editors.util.EditorUtils;
import com.raldaro.wcf.portal.editors.util.TabInfo;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.portal.util.DefinitionUtils;
import com.raldaro.wcf.portal.validators.AssociationValidator;
import com.raldaro.wcf.portal.validators.DefinitionValidator;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Association creation and editing is under the control of this class.
 */
public class AssociationEditor extends ContextEntityEditor<Association>
{
  public AssociationEditor(@NotNull String id, @NotNull ModuleItemEditorContainer container, @NotNull Module module)
  {
    // Uses the container's path as the parent path and passes false for showExtraContextAttrs,
    // which goes on to the context editor built by the base class.
    super(id, container.getPath(), container, module, ModuleItemType.association, false);
  }

  @Override
  @NotNull
  protected Association handleAddDefinition(@NotNull ActionContext actionContext)
  {
    // The "option" parameter must be an exact Usage constant name: valueOf throws
    // IllegalArgumentException for an unknown name and NullPointerException when the parameter is
    // absent.
    String str = actionContext.getParameter("option");

    return createAssociation(Association.Usage.valueOf(str), module);
  }

  @Override
  protected String getScriptObjectName()
  {
    return "AssociationEditor";
  }

  @Override
  protected DefinitionValidator<Association> getDefinitionValidator(@NotNull LogBuffer buffer)
  {
    return new AssociationValidator(buffer);
  }

  @Override
  protected void renderDisplayMode(RenderContext renderContext) throws IOException
  {
    Writer out = renderContext.getOut();
    Locale locale = renderContext.getLocale();
    String actionPath = container.getPath();
    // Display mode reads the original definition, not the working copy, so unsaved edits are not
    // shown here.
    Association association = getOriginalDefinition();

    out.write("<table>");

    renderModuleName(out, locale);
    renderDefinitionName(out, locale);
    renderUsage(out, locale, association);

    DefinitionUtils.renderFullyQualifiedId(renderContext, association);
    DefinitionUtils.renderLastModifiedTime(renderContext, association);
    renderIsPublic(out, locale);
    renderIsDeprecated(out, locale);
    renderEntityComments(out, locale);
    renderEntityContextHelp(out, locale);

    DefinitionUtils.renderContextInputsAsHTML(association.getContextInputs(), renderContext, module, actionPath);
    // The same supportsPrimaryContextInput check guards renderPrimaryInput in edit mode, so both
    // modes show a primary input only for usages that support one.
    if (association.supportsPrimaryContextInput())
    {
      DefinitionUtils.renderPrimaryContextInput(association.getPrimaryContextInput(), out, locale);
    }
    DefinitionUtils.renderContextInRowAsHTML(association.getContext(), module, actionPath, renderContext);

    // Associations from createAssociation carry a configuration only when a Root config type
    // exists for their usage; without one this row is left out.
    ConfigDataObject config = association.getConfiguration();
    if (config != null)
    {
      out.write("<tr><td colspan=\"2\">");
      DefinitionUtils.renderConfiguredPropertiesAsHTML(config, false, renderContext, module, actionPath);
      out.write("</td></tr>");
    }

    out.write("</table>");
  }

  @Override
  protected void renderEditMode(RenderContext renderContext) throws IOException
  {
    Writer out = renderContext.getOut();
    Locale locale = renderContext.getLocale();
    Association association = getWorkingCopy();

    // This one null check decides both whether the configuration tab header is added and whether
    // its panel is rendered below, so the headers and panels stay matched.
    ConfigDataObject config = association.getConfiguration();

    List<TabInfo> tabs = new ArrayList<TabInfo>();
    tabs.add(GENERAL_TAB);
    tabs.add(CONTEXT_TAB);
    if (config != null)
    {
      tabs.add(CONFIG_TAB);
    }

    EditorUtils.renderTabs(renderContext, "editorContents", tabs);

    out.append("<div class=\"tabPanelContainer\" style=\"overflow: auto\">");

    // Panels are written in the same order as the tab headers: general, context, then
    // configuration.
    renderGeneralForm(out, locale, association);

    renderContextTab(renderContext);

    if (config != null)
    {
      // The working copy's configuration must be handed to the editor before render so it shows
      // this association's values.
      configurationEditor.setConfig(config);
      configurationEditor.render(renderContext);
    }

    out.append("</div>");
  }

  private void renderGeneralForm(Writer out, Locale locale, Association association) throws IOException
  {
    String displayName = association.getDisplayName();
    String comments = association.getComments();
    String contextHelp = association.getContextHelp();
    boolean isPublic = association.isPublic();
    boolean deprecated = association.isDeprecated();

    // onsubmit returns false so the browser never submits the form itself; the hidden "_action"
    // field below marks its data as a save.
    out.append(
      "<form id=\"general\" action=\"\" accept-charset=\"UTF-8\" class=\"editorTab\" style=\"padding: 6px;\" onsubmit=\"return false\">")
      .append("<table>");

    renderModuleName(out, locale);

    renderUsage(out, locale, association);

    out.append("<tr><td>");
    RenderUtils.renderHidden(out, "_action", "save");
    out.write("</td></tr>");

    RenderUtils.renderTextField(
      out,
      Constants.I18N,
      locale,
      "name",
      "name",
      "50",
      displayName,
      false,
      true,
      (String[][])null);

    renderId(out, locale);
    renderCommonFieldsForEdit(out, locale, isPublic, deprecated, comments, contextHelp);

    out.write("</table></form>");
  }

  @Override
  protected void renderPrimaryInput(@NotNull RenderContext renderContext) throws IOException
  {
    Association workingCopy = getWorkingCopy();
    if (workingCopy.supportsPrimaryContextInput())
    {
      // The cast requires the working copy to be a BaseAssociation; it is reached only when the
      // association supports a primary input.
      String key = ((BaseAssociation)workingCopy).getPrimaryInputKey();
      renderPrimaryInput(key, renderContext);
    }
  }

  @Override
  protected void setPrimaryInputKey(String primaryInputKey)
  {
    // Reached through processSetPrimaryInput in the base class and stores the key chosen on the
    // client directly on the working copy, with the same BaseAssociation requirement.
    BaseAssociation association = (BaseAssociation)getWorkingCopy();
    association.setPrimaryInputKey(primaryInputKey);
  }

  @Override
  protected void handleSaveAction(ActionContext actionContext)
  {
    Association association = getWorkingCopy();

    // Common fields, context inputs, context entries and configuration are copied onto the working
    // copy before super.handleSaveAction, so the base save sees the edited values.
    updateCommonFields(actionContext, association);

    Map<String, ContextInput> contextInputs = contextInputsEditor.getContextInputs();
    association.setContextInputs(contextInputs);

    association.setContextEntries(contextEditor.getContextEntries());

    // Configuration is copied back only if the association already has one, so an association
    // whose usage has no configuration type never gets one on save.
    if (association.getConfiguration() != null)
    {
      ConfigDataObject config = configurationEditor.getConfiguration();
      association.setConfiguration(config);
    }

    super.handleSaveAction(actionContext);
  }

  /**
   * Creates a new association with the specified module and usage.  This method sets up the default time-range context
   * inputs.
   *
   * @param usage   the desired usage of the association
   * @param aModule the module that will own the association
   * @return the newly created association
   */
  public static Association createAssociation(@NotNull Association.Usage usage, @NotNull Module aModule)
  {
    Association association = BaseAssociation.create(usage);
    association.setModule(aModule);
    // The namespace is built from the usage constant name; for a usage named "foo" the Root type
    // is looked up under "association.wcf.foo", and a null result leaves the association without
    // configuration.
    String componentNamespace = "association.wcf." + association.getUsage().name();
    ConfigType rootType = ConfigTypeRegistry.getType(componentNamespace, "Root");
    if (rootType != null)
    {
      association.setConfiguration(new ConfigDataObjectImpl(rootType));
    }

    Map<String, ContextInput> contextInputs = association.getContextInputs();
    // Writes into the map returned by getContextInputs, so it relies on that map being modifiable
    // and belonging to the association.
    contextInputs.put("timeRange", ContextInputImpl.createDefaultTimeRangeInput());

    return association;
  }

  private static void renderUsage(Writer out, Locale locale, Association association)
    throws IOException
  {
    // The usage row shows the locale-specific name rather than the constant name.
    ComponentUtils.renderRow(out, locale, "usage", association.getUsage().name(locale));
  }
}
