package com.raldaro.wcf.portal.components.tree;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Nodes are plain Objects whose type the implementation chooses. Expansion state and progressive
 * disclosure counts are both keyed by getUniqueId, so a node's id has to stay the same across
 * refresh for that state to carry over.
 */
public interface TreeModel {

    //Styles
    String STYLE_DIM = "dim";
    /**
     * Style names returned from getStyles are matched against CSS keys by the tree.
     */
    String STYLE_BOLD = "bold";
    /**
     * These single-element sets are immutable and shared. Implementations can return them directly
     * from getStyles, and callers must not add to them.
     */
    Set<String> STYLE_BOLD_SET = Collections.singleton(STYLE_BOLD);
    Set<String> STYLE_DIM_SET = Collections.singleton(STYLE_DIM);
    /**
     * Italic has no name constant; its set holds the literal name.
     */
    Set<String> STYLE_ITALIC_SET = Collections.singleton("italic");

    /**
     * Refresh a tree model, it will synchronized the tree model with the model data.
     * @param componentContext the component context.
     */
    void refresh(@NotNull ComponentContext componentContext) throws TreeModelException;


    /**
     * Get the root object node.
     * @return
     * The root object node.  The node can be null if the root node is not a valid child to render.
     */
    @Nullable
    Object getRoot();

    /**
     * Get the object node for a given unique node id.
     * @param uniqueId The unique node id.
     * @return The tree node.
     */
    @Nullable
    Object getNode(@NotNull String uniqueId);

    /**
     * Get a parent node for the given object node.
     * @param node The object node to get parent for.
     * @return The parent node. Will return null if it is a root.
     */
    @Nullable
    Object getParentNode(@NotNull Object node);

    /**
     * Get the parent node path for the given object node.
     * the collection of the parent nodes.
     * @param node The object node to get parent node for.
     * @return the list of the parents nodes.
     */
    @Nullable
    List<?> getNodePath(@NotNull Object node);

    /**
     * Check to see the node supports adding a node to it or not.
     * @param node The node to check it.
     * @return
     * true: The node supports adding node.
     * false: The node does not support adding node.
     */
    boolean isAddNode(@NotNull Object node);

    /**
     * Add a new object node to the parent node.
     * It will return the added sub child node.
     * @param parentNodeId The parent node id.
     * @param componentContext The component context.
     * @return The added sub child node.
     */
    @Nullable
    Object addNode(@NotNull String parentNodeId, @NotNull ComponentContext componentContext);


    /**
     * Get the unique node id for a given object node.
     * @param node The node to get it.
     * @return The node unique id.
     */
    @NotNull
    String getUniqueId(@NotNull Object node);


    /**
     * Get text of a node.
     * @param node The node to get text.
     * @param componentContext The component context.
     * @return The node text.
     */
    @NotNull
    String getText(@NotNull Object node, @NotNull ComponentContext componentContext);


    /**
     * Get the tree tooltip.
     * @param node The node to get tooltip.
     * @param componentContext The component context.
     * @return The tooltip of the node.
     */
    @Nullable
    String getTooltip(@NotNull Object node, @NotNull ComponentContext componentContext);


    /**
     * Indicate whether the object node is selectable or not.
     * @param node The node to check it.
     * @param componentContext The component context.
     * @return
     * true: the node is selectable.
     * false: the node is not selectable.
     */
    boolean isSelectable(@NotNull Object node, @NotNull ComponentContext componentContext);

    /**
     * Get the style of the node.
     * @param node The node to get style
     * @param componentContext The component context.
     * @return The style of the tree.
     */
    @NotNull
    Set<String> getStyles(@NotNull Object node, ComponentContext componentContext);


    /**
     * Get the list of node actions.
     * @param node The node ta get action.
     * @param componentContext The component context.
     * @return The list of node actions. Will return null if there is no action on the rendered node.
     */
    @Nullable
    Collection<? extends NodeAction> getActions(@NotNull Object node, @NotNull ComponentContext componentContext);

    /**
     * Return true if the node is visible.
     * @param componentContext Context.
     * @param node Node.
     * @return True if visible.
     */
    boolean isVisible(@NotNull ComponentContext componentContext, @NotNull Object node);

    /**
     * When false, callers skip isVisible and treat every child returned by getChildren as visible.
     * Both TreePDSupport and TreeState.expandChildIfOnlyOne branch on this.
     */
    boolean isSupportVisibilityForNodes();

    /**
     * Return true if the node has visible children.
     * @param node Node to check.
     * @param componentContext Context.
     * @return True if has visible children.
     */
    boolean hasVisibleChildren(@NotNull Object node, @NotNull ComponentContext componentContext);
    /**
     * TreeState.expandChildIfOnlyOne checks this for the parent before reading its children. It
     * checks it again for the single child before expanding that child, so returning false holds
     * back automatic expansion.
     */
    boolean areChildrenReady(@NotNull Object node, @NotNull ComponentContext componentContext);


    /**
       * Indicate whether the current node use progressive disclosure mode or not.
       * @param node The invoker node.
       * @return
       * true: The node use progressive disclosure  mode.
       * false: The node does not use progressive disclosure mode.
       */
      boolean useProgressiveDisclosureMode(@NotNull Object node);

      /**
       * Get the progressive disclosure set size for the current object tree node.
       * If the node is use progressive disclosure and it return null then the default value will
       * will be used instead.
       *
       * @return the progressive disclosure set size.
       */
      @Nullable
      Integer getProgressiveDisclosureSetSize(@NotNull Object node);


    /**
     * If the tree node support tracking the children progress it will return the progress tracker.
     * This is useful for the progress bar to monitor the progress.
     *
     * @param node the tree node.
     * @return the node children progress tracker.
     */
    @Nullable
    ProgressTracker getChildrenProgressTracker(@NotNull Object node);

    /**
     * Get unmodified list of children for the node.
     * All expect for the nodes that simulated as leaf.
     *
     * @param node.The tree node to get the children for.
     * @param componentContext The component context.
     *                         If the handler has children and the getChildren is called with child node, it
     *                         should throw an IllegalStateException.
     * @return The collection of the nodeState.
     */
    @NotNull
    List<?> getChildren(@NotNull Object node, @NotNull ComponentContext componentContext);


    @NotNull
    List<?> getChildrenInSameThread(@NotNull Object node, @NotNull ComponentContext componentContext);
    void onCollapse(@NotNull String nodeId, @NotNull ComponentContext componentContext);
}
