/*
 * Renders the generated-context mappings for the reaction of the selected node in an actions tree
 * inside a component entity editor, and fills in mappings that can be inferred.
 * renderAdditionalReactionData reads the component info and context inputs from the owning
 * definition editor. It adds identity mappings for unmapped keys backed by an implicit context
 * input or a node reference, then stores the merged global and action mappings on the action node.
 * For an action node that has keys, it also writes a table of global and action rows and a hidden
 * gcForInput flag. Before that step, updateCommonGCMappings looks at sibling actions to borrow
 * mappings and to detect shared keys.
 */
package com.raldaro.wcf.portal.editors.componententity;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.flow.Action;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.datasupport.collections.CaseInsensitiveMap;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;
import com.raldaro.wcf.portal.editors.ContextKeyProvider;
import com.raldaro.wcf.portal.editors.flow.GenContextReactionEditor;
import com.raldaro.wcf.portal.editors.models.flow.ActionNode;
import com.raldaro.wcf.portal.editors.models.flow.ActionsTreeModel;
import com.raldaro.wcf.portal.editors.models.flow.ReactionNode;
import com.raldaro.wcf.portal.validators.AbstractTaskFlowFilter;
import com.raldaro.wcf.portal.validators.AbstractViewFlowFilter;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Custom editor for use in a {@link com.raldaro.wcf.portal.editors.componententity.ComponentEntityEditor}, because
 * we have to check for context input -> generated context mappings as well.
 */
class ComponentEntityReactionEditor extends GenContextReactionEditor<ComponentInfo> {

    /**
     * Owning editor: it supplies the component info and context inputs on every render, and the
     * module handed to the parent constructor.
     */
    private final ComponentEntityEditor<? extends Entity> definitionEditor;
    /**
     * The same model is given to the parent; it is kept here to read the global generated context
     * and the root's child actions.
     */
    private final ActionsTreeModel model;

    public ComponentEntityReactionEditor(String parentPath, ComponentEntityEditor<? extends Entity> definitionEditor,
                                         ActionsTreeModel model, AbstractViewFlowFilter viewFilter, AbstractTaskFlowFilter taskFilter,
                                         ContextKeyProvider provider) {
        super(parentPath, model, viewFilter, taskFilter, provider, definitionEditor.getModule());
        this.definitionEditor = definitionEditor;
        this.model = model;
    }

    @Override
    protected void renderAdditionalReactionData(RenderContext renderContext) throws IOException {
        // Without component info nothing is rendered and no mappings are filled or stored on the
        // action node.
        final ComponentInfo info = definitionEditor.getComponentInfo();
        if (info == null) {
            return;
        }
        final Map<String, ContextInput> contextInputs = definitionEditor.getContextInputs();

        final Map<String, String> globalMappings = model.getGlobalGeneratedContext();
        final Set<String> globalKeys = info.getGlobalGeneratedContextKeys();
        // Fills the model's global mapping map in place, so its new identity entries are kept in
        // the model as well as used below.
        setCustomMappings(renderContext, globalKeys, globalMappings, contextInputs, node);

        // Copied only after the global fill; action mappings put later replace global entries
        // whose keys match case-insensitively.
        final Map<String, String> customMappings = new CaseInsensitiveMap(globalMappings);
        // For a node that is not itself an action, the owning action node's mappings are filled
        // and stored, but no HTML is written.
        if (!(node instanceof ActionNode)) {
            final ActionNode actionNode = ActionsTreeModel.getActionNode(node, null);
            final Action action = actionNode.getAction();
            final Set<String> actionKeys = info.getGeneratedContextKeys(action.getId(), false);
            final Map<String, String> actionMappings = action.getGeneratedContextMappings();
            setCustomMappings(renderContext, actionKeys, actionMappings, contextInputs, node);
            customMappings.putAll(actionMappings);
            actionNode.setCustomGCMappings(customMappings);
            return;
        }

        final ActionNode actionNode = (ActionNode) node;
        final Action action = actionNode.getAction();
        final String actionName = action.getId();
        final Set<String> actionKeys = info.getGeneratedContextKeys(actionName, false);
        // With no keys at all, the method returns before storing custom mappings on the action
        // node.
        if (globalKeys.isEmpty() && actionKeys.isEmpty()) {
            return;
        }

        final Locale locale = renderContext.getLocale();
        final Writer out = renderContext.getOut();
        out.append("<div id=\"generatedContext");
        // Without a reaction the table is still written, only hidden with display none.
        final boolean reactionNotSet = node.getReaction() == null;
        if (reactionNotSet) out.append("\" style=\"display: none");
        out.append("\"><label>").append(Constants.I18N.getHtmlString(locale, "generatedContextMappings"))
                .append("</label><table id=\"generatedContextTable\"><tbody>");

        renderGCRows(out, true, globalKeys, globalMappings, info, locale);
        // Must run before the action mappings are read: for a reaction not yet set it can copy
        // other actions' mappings into this action, which then appear in the rendered rows.
        final boolean sharesGCKeyWithOtherGCForInput = updateCommonGCMappings(reactionNotSet, action);
        final Map<String, String> actionMappings = action.getGeneratedContextMappings();
        setCustomMappings(renderContext, actionKeys, actionMappings, contextInputs, node);
        renderGCRows(out, false, actionKeys, actionMappings, info, locale);
        customMappings.putAll(actionMappings);
        actionNode.setCustomGCMappings(customMappings);

        out.write("</tbody></table></div>");
        final Set<String> gcForInput = info.getGeneratedContextForInput(actionName);
        // True when this action produces generated context for input, or when another action's
        // input context shares one of its keys.
        RenderUtils.renderHidden(out, "gcForInput", String.valueOf(!gcForInput.isEmpty() || sharesGCKeyWithOtherGCForInput));
    }

    @Override
    protected Map<String, String> getAllMappings() {
        // The current action's mappings are put over the parent's result, so they win on equal
        // keys.
        final Map<String, String> customMappings = super.getAllMappings();

        final ActionNode actionNode = ActionsTreeModel.getActionNode(node, null);
        final Map<String, String> actionMappings = actionNode.getAction().getGeneratedContextMappings();
        customMappings.putAll(actionMappings);

        return customMappings;
    }

    /**
     * For each key with no mapping yet, adds key mapped to itself when its context input is
     * implicit or the node references the key; e.g. an implicit input "user" yields "user" ->
     * "user". Existing entries are never overwritten.
     */
    private static void setCustomMappings(@NotNull ComponentContext componentContext, Set<String> keys, Map<String, String> mappings,
                                          Map<String, ContextInput> inputs, ReactionNode node) {
        for (String key : keys) {
            if (mappings.containsKey(key)) continue;
            final ContextInput contextInput = inputs.get(key);
            if (contextInput != null && contextInput.isImplicit()) {
                mappings.put(key, key);
                continue;
            }
            // check if value specified from node reference
            if (checkNodeForGCReference(componentContext, node, key)) {
                mappings.put(key, key);
            }
        }
    }

    /**
     * For each generated context key of the rendered action, scans the root's other actions that
     * have a reaction. Returns true if any of them lists the key in its generated context for
     * input; when the rendered reaction is unset, it also copies the first mapping found for that
     * key.
     */
    private boolean updateCommonGCMappings(boolean reactionNotSet, Action renderedAction) {
        final ComponentInfo info = definitionEditor.getComponentInfo();
        if (info == null) {
            return false;
        }
        boolean sharesGCKeyWithOtherGCForInput = false;
        // Every root child is cast to ActionNode, so the root may hold only action nodes.
        final List<? extends SimpleTreeNode> actions = model.getRoot().getChildren();
        final String renderedActionName = renderedAction.getId();
        final Set<String> gcKeys = info.getGeneratedContextKeys(renderedActionName, false);

        for (String key : gcKeys) {
            for (SimpleTreeNode simpleTreeNode : actions) {
                final ActionNode actionNode = (ActionNode) simpleTreeNode;
                if (actionNode.getReaction() == null) {
                    // no reaction, continue
                    continue;
                }
                final Action action = actionNode.getAction();
                final String actionId = action.getId();
                if (renderedActionName.equals(actionId)) {
                    // same as rendered, continue
                    continue;
                }

                // Once a shared key is found the check stops; with a reaction already set nothing
                // remains to copy, so the scan moves on to the next key (break leaves only the
                // inner loop).
                if (!sharesGCKeyWithOtherGCForInput) {
                    final Set<String> generatedContextForInput = info.getGeneratedContextForInput(actionId);
                    if (generatedContextForInput.contains(key)) {
                        sharesGCKeyWithOtherGCForInput = true;
                        if (!reactionNotSet) break;
                    }
                }

                // Example: action A maps "order" to "selectedOrder"; rendered action B without a
                // reaction gets "order" -> "selectedOrder", and later actions are not consulted
                // for that key.
                if (reactionNotSet) {
                    final Map<String, String> gcMappings = action.getGeneratedContextMappings();
                    final String customKey = gcMappings.get(key);
                    if (customKey != null) {
                        renderedAction.setGeneratedContextMapping(key, customKey);
                        break;
                    }
                }
            }
        }
        return sharesGCKeyWithOtherGCForInput;
    }

    /**
     * Both text lookups delegate to the component info for the given locale.
     */
    @Override
    protected String getGeneratedContextDescription(ComponentInfo info, String key, Locale locale) {
        return info.getGeneratedContextDescription(key, locale);
    }

    @Override
    protected String getGeneratedContextName(ComponentInfo info, String key, Locale locale) {
        return info.getGeneratedContextName(key, locale);
    }
}
