/*
 * Abstract base for editors of entities that carry context inputs, context entries and a
 * configuration. The constructor builds three child editors and registers them as components. The
 * context editor is given the inputs editor, and the configuration editor starts hidden and gets
 * its keys from the inner ConfigurationKeyProvider. renderContextTab loads the working copy's
 * inputs and entries into the children before rendering them, and getUpdatedDefinition and cleanup
 * go through the same three editors. Primary-input handling is made of no-op hooks that subclasses
 * override, driven by the "editPrimaryInput" render part and the "setPrimaryInput" action.
 */
package com.raldaro.wcf.portal.editors.contextentity;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.data.support.ValueMetaDataImpl;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.ContextEntry;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.ContextManagingEntity;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.data.wcfdo.SimpleType;
import com.raldaro.wcf.datasupport.collections.CaseInsensitiveSet;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.editors.ContextKeyProvider;
import com.raldaro.wcf.portal.editors.configuration.ConfigurationEditor;
import com.raldaro.wcf.portal.editors.context.ContextEditor;
import com.raldaro.wcf.portal.editors.context.ContextInputsEditor;
import com.raldaro.wcf.portal.editors.moduleitem.EntityEditor;
import com.raldaro.wcf.portal.editors.moduleitem.ModuleItemEditorContainer;
import com.raldaro.wcf.portal.editors.util.TabInfo;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for editors of context managing entities, such as {@link
 * com.raldaro.wcf.portal.editors.contextentity.AssociationEditor}.  Implements common functionality.
 */
public abstract class ContextEntityEditor<T extends ContextManagingEntity>
  extends EntityEditor<T>
{

  /**
   * The tab ids double as the HTML ids of the tab panels; CONTEXT_TAB_ID is also handed to the
   * client-side ContextTab script object.
   */
  protected static final String GENERAL_TAB_ID = "general";
  protected static final String CONTEXT_TAB_ID = "context";

  protected static final TabInfo GENERAL_TAB =
    new TabInfo(GENERAL_TAB_ID, Constants.I18N, "general");

  protected static final TabInfo CONTEXT_TAB =
    new TabInfo(CONTEXT_TAB_ID, Constants.I18N, "context");

  protected static final TabInfo CONFIG_TAB =
    new TabInfo("configuration", Constants.I18N, "configuration");


  protected final ContextInputsEditor contextInputsEditor;
  protected final ContextEditor contextEditor;
  protected final ConfigurationEditor configurationEditor;

  protected ContextEntityEditor(@NotNull String id, @NotNull String parentPath,
                                @NotNull ModuleItemEditorContainer container, @NotNull Module module,
                                @NotNull ModuleItemType type, boolean showExtraContextAttrs)
  {
    super(id, parentPath, container, module, type);

    contextInputsEditor = new ContextInputsEditor(path, module);
    // The context editor gets the inputs editor, so the inputs editor has to be built first.
    contextEditor =
      new ContextEditor(path, contextInputsEditor, module, ContextEditor.ContextType.standaloneContext,
                        showExtraContextAttrs);
    // The key provider reads contextEditor each time it is called. The configuration editor starts
    // hidden.
    configurationEditor = new ConfigurationEditor.Builder(this, new ConfigurationKeyProvider(),
                                                          path).initiallyHide(true).build();

    addComponent(contextInputsEditor);
    addComponent(contextEditor);
    addComponent(configurationEditor);
  }

  public ConfigDataObject getConfiguration(ComponentContext componentContext)
  {
    // Whether configuration is supported comes from the current definition: with no configuration
    // there, null is returned instead of the editor's value.
    if (getCurrentDefinition().getConfiguration() == null)
    {
      // This component does not support configuration
      return null;
    }
    else
    {
      return configurationEditor.getConfiguration();
    }
  }

  public Map<String, ContextInput> getContextInputs()
  {
    return contextInputsEditor.getContextInputs();
  }

  public Collection<ContextEntry> getContextEntries()
  {
    return contextEditor.getContextEntries();
  }

  protected void renderContextTab(@NotNull RenderContext renderContext)
    throws IOException
  {
    T entity = getWorkingCopy();

    // The children are reloaded from the working copy on each render, so the tab always reflects
    // the copy being edited.
    contextInputsEditor.setContextInputs(entity.getContextInputs(), renderContext);
    contextEditor.setContextEntries(entity.getContextEntries());

    // Emits a script line like "new ContextTab('context');" to set up the panel written below,
    // which starts hidden.
    renderContext.getScriptOut().append("new ContextTab('" + CONTEXT_TAB_ID + "');\n");
    Writer out = renderContext.getOut();
    Locale locale = renderContext.getLocale();
    out.append("<div id=\"").append(CONTEXT_TAB_ID).append("\" class=\"editorTab\" style=\"display: none; margin: 6px;\">");
    out.append("<label>").append(Constants.I18N.getHtmlString(locale, "inputs")).append("</label>");
    contextInputsEditor.render(renderContext);

    // Hook placed between the inputs and the additional entries; it writes nothing unless a
    // subclass overrides it.
    renderPrimaryInput(renderContext);

    out.append("<label>").append(Constants.I18N.getHtmlString(locale, "additional")).append("</label>");
    contextEditor.render(renderContext);

    renderContextTabFooter(renderContext);    

    out.append("</div>");
  }

  protected void renderPrimaryInput(@NotNull RenderContext renderContext)
    throws IOException
  {
  }

  protected void renderContextTabFooter(RenderContext renderContext)
    throws IOException
  {
  }

  protected void renderPrimaryInput(@Nullable String primaryInputKey, RenderContext renderContext)
    throws IOException
  {
    Writer out = renderContext.getOut();
    Locale locale = renderContext.getLocale();
    String className = "";
    // With no primary input set, the localized "unspecified" text is shown in a deemphasized style
    // and is escaped like a real key.
    if (primaryInputKey == null)
    {
      primaryInputKey = Constants.I18N.getString(locale, "unspecified");
      className = "font-style-deemphasized";
    }

    // The link passes this editor's path to the client script, which uses it to address the
    // editPrimaryInput part and the setPrimaryInput action.
    out.append("<br/><label>").append(Constants.I18N.getHtmlString(locale, "primaryInput")).append("</label>")
      .append("<a href=\"#\" style=\"margin-left: 1em\" class=\"").append(className)
      .append("\" onclick=\"return ContextEntityEditor.editPrimaryInput(this, '")
      .append(path).append("', event)\">")
      .append(StringEscapeUtils.escapeHtml(primaryInputKey)).append("</a><br/><br/>");
  }

  @RenderPart("editPrimaryInput")
  public void handleEditPrimaryInput(@NotNull FragmentContext fragmentContext)
    throws IOException
  {
    Writer out = fragmentContext.getOut();
    // Lists each context input key as a selectable option except "timeRange", compared
    // case-insensitively; for keys {"TimeRange", "host"} only "host" is written.
    for (String inputKey : getContextInputs().keySet())
    {
      if (!"timeRange".equalsIgnoreCase(inputKey))
      {
        out.append("<li wcf:option=\"").append(StringEscapeUtils.escapeHtml(inputKey)).append("\">");
        out.append(StringEscapeUtils.escapeHtml(inputKey)).append("</li>");        
      }
    }
  }

  @ProcessAction("setPrimaryInput")
  public String processSetPrimaryInput(@NotNull ActionContext actionContext)
  {
    // Takes the client's "value" parameter as the new key and hands it to the subclass hook; the
    // base hook ignores it.
    setPrimaryInputKey(actionContext.getParameter("value"));

    return null;
  }

  protected void setPrimaryInputKey(String primaryInputKey)
  {
  }

  @Override
  public T getUpdatedDefinition()
  {
    // The superclass result is then overwritten with the children's current inputs, entries and
    // configuration, so edits made in those editors end up in the returned definition.
    T contextEntity = super.getUpdatedDefinition();

    contextEntity.setContextInputs(contextInputsEditor.getContextInputs());
    contextEntity.setContextEntries(contextEditor.getContextEntries());
    contextEntity.setConfiguration(configurationEditor.getConfiguration());

    return contextEntity;
  }

  @Override
  protected void cleanup()
  {
    // The superclass is cleaned up first, then each child editor.
    super.cleanup();

    contextInputsEditor.cleanup();
    contextEditor.cleanup();
    configurationEditor.cleanup();
  }

  @Override
  public boolean checkCopy(T def, ComponentContext componentContext)
  {
    // The context check runs first and a failure returns false right away, so the configuration
    // check runs only once the context has passed.
    if (!checkContextForCopy(def.getContext(), def, module, componentContext))
    {
      return false;
    }

    return checkConfigDataObjectForCopy(def.getConfiguration(), def, module, componentContext);
  }

  @Nullable
  public ComponentInfo getComponentInfo()
  {
    // Returning null makes ConfigurationKeyProvider skip all dynamic keys and dynamic metadata;
    // subclasses can supply component info to add them.
    return null;
  }

  /**
   * Supplies the configuration editor with context keys, time-range keys and key metadata. It
   * combines the context editor's answers with dynamic keys from the component info.
   */
  private class ConfigurationKeyProvider
    implements ContextKeyProvider
  {
    @NotNull
    public Set<String> getContextKeys(@NotNull ComponentContext componentContext, boolean canUseCurrentParameter)
    {
      Set<String> keys = contextEditor.getContextKeys(componentContext, canUseCurrentParameter);
      // Wrapped in a case-insensitive set so that dynamic keys differing only by case from
      // existing ones are not added twice.
      keys = new CaseInsensitiveSet(keys);

      ComponentInfo componentInfo = getComponentInfo();
      if (componentInfo != null)
      {
        keys.addAll(componentInfo.getDynamicContextKeys(componentContext));
      }

      return keys;
    }

    @NotNull
    public Set<String> getTimeRangeKeys(@NotNull ComponentContext componentContext)
    {
      Set<String> keys = contextEditor.getTimeRangeKeys(componentContext);
      keys = new CaseInsensitiveSet(keys);

      ComponentInfo componentInfo = getComponentInfo();
      if (componentInfo != null)
      {
        // Only dynamic keys of the time-range type are added here, worked out from this provider
        // and the current configuration.
        keys.addAll(componentInfo.getDynamicContextKeys((SimpleType)TypeRegistry.WCF_TIME_RANGE, this, getConfiguration(componentContext), componentContext));
      }

      return keys;
    }

    @NotNull
    public ValueMetaData getMetaData(String contextKey, @NotNull ComponentContext componentContext)
    {
      ConfigDataObject configuration = getConfiguration(componentContext);

      // A result of -1 is skipped; any other index is stored as the "isManyIndex" attribute before
      // the metadata lookups below.
      int isManyIndex = configurationEditor.getIsManyIndex(componentContext);
      if (isManyIndex != -1)
      {
        componentContext.setAttribute("isManyIndex", isManyIndex);
      }

      // Lookup order: first the context editor's metadata if it has a data object type, then
      // dynamic metadata from the component info. Otherwise the result is metadata built from the
      // localized "keyNotFoundInContext" message with the key filled in.
      ValueMetaData md = contextEditor.getMetaData(contextKey, componentContext);
      if (md.getDataObjectType() != null)
      {
        return md;
      }

      ComponentInfo componentInfo = getComponentInfo();
      if (componentInfo != null)
      {
        ValueMetaData metaData = componentInfo.getDynamicContextKeyMetaData(contextKey, componentContext,
          (ComponentEntity)getWorkingCopy(), configuration, this);
        if (metaData != null)
        {
          return metaData;
        }
      }

      return new ValueMetaDataImpl(Constants.I18N.getString(componentContext.getLocale(), "keyNotFoundInContext",
        new Object[]{contextKey}));
    }

    @Nullable
    public ContextKeyMetaDataProvider getParent()
    {
      // Parent lookups go to the context editor.
      return contextEditor;
    }
  }
}
