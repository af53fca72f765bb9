/*
 * Edits a single reaction stored in a configuration property. It wraps the reaction in a
 * one-reaction tree model and hands display, context keys, filters and validation to a flow editor
 * built around that model. setRenderData must run before any other method, because it creates both
 * the model and the flow editor that getValue, validate, renderBody and the filter getters
 * dereference. A renderer entity definition gets its generated context mappings and a
 * renderer-specific flow editor; any other definition gets empty mappings and a plain single flow
 * editor. The edited reaction is read back from the model.
 */
package com.raldaro.wcf.portal.editors.flow;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.editors.AbstractTypeEditor;
import com.raldaro.wcf.portal.editors.ConfigurationEditorMetaData;
import com.raldaro.wcf.portal.editors.models.flow.SingleReactionModel;
import com.raldaro.wcf.portal.editors.moduleitem.RendererEditor;
import com.raldaro.wcf.portal.validators.AbstractTaskFlowFilter;
import com.raldaro.wcf.portal.validators.AbstractViewFlowFilter;
import com.raldaro.wcf.portal.validators.FlowValidationHelper;
import com.raldaro.wcf.portal.validators.FlowValidator;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A Property editor for configurations reactions.
 */
public class ConfigReactionEditor extends AbstractTypeEditor<Reaction> implements FlowValidationHelper<Reaction, View> {
  /**
   * Holds the reaction being edited; replaced with a new model on every setRenderData call.
   */
  private SingleReactionModel model;
  private SingleFlowEditor flowEditor;

  public ConfigReactionEditor() {
    super("reaction");
  }

  /**
   * Every component id resolves to the flow editor, which is null until setRenderData has run.
   */
  @Override
  public Component getComponent(@NotNull String componentId) { return flowEditor; }

  @Override
  public void setRenderData(@NotNull ComponentContext componentContext, Object valueToRender, Object editorMetaData) {
    super.setRenderData(componentContext, valueToRender, editorMetaData);
    // The metadata must be a ConfigurationEditorMetaData; any other type fails here with a
    // ClassCastException.
    ConfigurationEditorMetaData md = (ConfigurationEditorMetaData) editorMetaData;
    Definition def = md.getCurrentDefinition();
    String options = md.getProperty().getEditorOption("reaction-options");
    // A missing "reaction-options" editor option falls back to normal; any other value must
    // exactly match a ReactionOptions constant name, or valueOf throws IllegalArgumentException.
    ReactionOptions edOptions = options == null ? ReactionOptions.normal : ReactionOptions.valueOf(options);
    if (def instanceof RendererEntity) {
      // The renderer branch also casts the container editor to RendererEditor, so the container
      // must be one when the definition is a renderer entity.
      model = new SingleReactionModel("configFlow", (Reaction) valueToRender, ((RendererEntity) def).getGlobalGeneratedContextMappings());
      flowEditor = new RendererFlowEditor("configFlow", path, (RendererEditor) md.getContainerEditor(),
                                          md.getContextKeyProvider(), model, md.getModule(), edOptions);
    }
    else {
      // Without a renderer entity there are no generated context mappings, so chosen context keys
      // are stored as entered.
      model = new SingleReactionModel("configFlow", (Reaction) valueToRender, Collections.<String, String>emptyMap());
      flowEditor = new SingleFlowEditor("configFlow", path, md.getContextKeyProvider(), model, md.getModule(), edOptions);
    }
  }

  @Override
  public Reaction getValue(ComponentContext componentContext) {
    // Returns whatever reaction the model currently holds, including edits saved through the flow
    // editor.
    return model.getReaction();
  }

  @Override
  public void validate(@NotNull ActionContext actionContext, @NotNull LogBuffer log) {
    // The validator receives this editor as its helper, so it calls back into getViewFilter,
    // getTaskFilter and addKeysForValidation here while it checks the model data against the flow
    // editor's module.
    FlowValidator<Reaction, View> flowValidator = new FlowValidator<Reaction, View>(this);
    flowValidator.validate(flowEditor.getModel().getData(), this.flowEditor.getModule(), log, actionContext);
  }

  @Override
  protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
    Writer out = renderContext.getOut();
    // Wraps the flow tree in a fixed-size box that scrolls when the tree outgrows it.
    out.write("<div class=\"nested\" style=\"width: 50em; height: 30em; overflow: auto;\">");
    this.flowEditor.render(renderContext);
    out.write("</div>");
  }

  /**
   * Intentionally empty; the view passed in is ignored.
   */
  @Override
  public void setDefinition(@NotNull View view) {
  }

  @Override
  public Set<String> getTopLevelContextKeys(ComponentContext componentContext) {
    // Top-level keys come entirely from the flow editor, with its boolean flag set to true.
    return this.flowEditor.getContextKeys(componentContext, true);
  }

  @Override
  public Reaction addKeysForValidation(@NotNull Reaction dataItem, @NotNull Set<String> validContextKeys, @NotNull ComponentContext componentContext) {
    // Adds no keys and returns the same reaction unchanged.
    return dataItem;
  }

  @Override
  public AbstractViewFlowFilter getViewFilter() {
    return this.flowEditor.getViewFilter();
  }

  @Override
  public AbstractTaskFlowFilter getTaskFilter() {
    return this.flowEditor.getTaskFilter();
  }


  /**
     * Returns the flow editor to provide context suggestions.
     *
     * @return the flow editor as ContextKeyMetaDataProvider
     */
  @Override
  public ContextKeyMetaDataProvider getContextKeyMetaDataProvider() { return flowEditor; }
}
