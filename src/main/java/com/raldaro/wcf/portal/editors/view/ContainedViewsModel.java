/*
 * Builds a two-column tree table (name, component) of the views nested inside one container view,
 * at any depth. setContainerView and refresh rebuild the whole tree under a single fixed root by
 * walking the windows of each composite view that hold a nested view. A child's unique id is its
 * parent's id plus a separator and the window id, so each id encodes the path from the root.
 * getNode resolves an id back to its node, and getViewPair and getContainedViewNodeId convert
 * between node ids and pairs of nested view and container.
 */
package com.raldaro.wcf.portal.editors.view;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextManager;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.components.table.treetable.SimplifiedAbstractTreeTableModel;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;
import com.raldaro.wcf.portal.components.tree.TreeModelException;
import com.raldaro.wcf.portal.editors.models.EditorTreeModel;
import com.raldaro.wcf.portal.util.DefinitionUtils;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ContainedViewsModel extends SimplifiedAbstractTreeTableModel {
   /**
    * The root's unique id, which is also the prefix of every descendant id because each child id
    * is built from its parent's id.
    */
   static final String ROOT_ID = "/";

   private static final Log LOG = LogFactory.getLog(ContainedViewsModel.class);
   private static final String[] COLUMN_NAMES = {"name", "component"};

   /**
    * This one instance is cleared and refilled on every rebuild, so getRoot keeps returning the
    * same object across refreshes.
    */
   private final SimpleTreeTableNode root = new SimpleTreeTableNode(ROOT_ID, "", true);

   private View containerView;

   ContainedViewsModel() {
      super(COLUMN_NAMES, Constants.I18N);
   }

   void setContainerView(@NotNull View view) {
      this.containerView = view;
      // The tree is rebuilt at once with the current context's locale, because display names are
      // localized when the nodes are created.
      createChildren(ContextManager.getContext().getLocale());
   }

   /**
    * Returns the view and its container view for the node with the passed ID.
    *
    * @param nodeId to find
    * @return a ViewPair with the targeted view and container view.
    * @see #getContainedViewNodeId(View, View)
    */
   @Nullable
   ContainerViewEditor.ViewPair getViewPair(@NotNull String nodeId) {
      final Object node = getNode(nodeId);
      // Unknown ids and the root both give null, since the root carries no view.
      if(node == null || node == root) return null;
      // addContainedViews only ever adds ViewNode children, so any node other than the root is a
      // ViewNode.
      assert node instanceof ViewNode;
      final ViewNode viewNode = (ViewNode)node;
      return new ContainerViewEditor.ViewPair(viewNode.getView(), viewNode.getContainerView());
   }

   /**
    * Get the {@link SimpleTreeTableNode#getUniqueId()} for the passed view node.
    */
   String getContainedViewNodeId(View containedView, View container) {
      final SimpleTreeTableNode node = findNode(root, containedView, container);
      return node == null ? null : node.getUniqueId();
   }

   /**
    * Depth-first pre-order search: each child is tested before its own descendants, and the first
    * match in child order wins. Returns null when nothing matches.
    */
   private static SimpleTreeTableNode findNode(SimpleTreeNode node, View containedView, View container) {
      List<? extends SimpleTreeNode> kids = node.getChildren();
      for(SimpleTreeNode kid : kids) {
         if(kid instanceof ViewNode) {
            ViewNode viewNode = (ViewNode)kid;
            if(isEqual(container, containedView, viewNode.getContainerView(), viewNode.getView())) {
               return viewNode;
            }
         }
         // Descends into every child, including ViewNodes that did not match, because the same
         // pair may sit deeper in the tree.
         SimpleTreeTableNode result = findNode(kid, containedView, container);
         if(result != null) return result;
      }
      return null;
   }

   private static boolean isEqual(View containerA, View containedA, View containerB, View containedB) {
      return isEqual(containerA, containerB) && isEqual(containedA, containedB);
   }

   /**
    * Nested views are compared by display name, component id and the sizes of their context inputs
    * and context, not by equals. Two nested views with the same name and component and the same
    * number of context entries therefore match even if the entries differ. Non-nested views use
    * equals.
    */
   private static boolean isEqual(View a, View b) {
      if(a.isNested()) {
         if(!b.isNested()) return false;
         if(!a.getDisplayName().equals(b.getDisplayName())) return false;
         if(!a.getComponentId().equals(b.getComponentId())) return false;
         if(a.getContextInputs().size() != b.getContextInputs().size()) return false;
         if(a.getContext().size() != b.getContext().size()) return false;
         return true;
      }
      return a.equals(b);
   }

   @Override
   @NotNull
   public Object getRoot() {
      return root;
   }

   @Override
   public void refresh(@NotNull ComponentContext componentContext) throws TreeModelException {
      final Locale locale = componentContext.getLocale();
      createChildren(locale);
   }

   private void createChildren(Locale locale) {
      // Clearing first keeps repeated refreshes from piling up duplicate children.
      root.clear();
      addContainedViews(root, containerView, locale);
   }

   /**
    * Only a CompositeView contributes children, so any other view ends the recursion as a leaf.
    * Windows whose view is not nested are skipped.
    */
   private static void addContainedViews(@NotNull SimpleTreeTableNode node, @NotNull View view, Locale locale) {
      if(view instanceof CompositeView) {
         CompositeView compositeView = (CompositeView)view;
         final Collection<Window> windows = compositeView.getWindows();
         for(Window window : windows) {
            if(!window.isViewNested()) continue;
            try {
               // If getView fails, the node below is never created, so an unresolved window leaves
               // no entry in the tree.
               final View nestedView = window.getView();
               final ViewNode childNode = new ViewNode(nestedView, window.getId(), ViewNode.Type.WINDOW, compositeView, node, locale);
               node.addChild(childNode);
               addContainedViews(childNode, nestedView, locale);
            }
            catch(DefinitionNotFoundException e) {
               // The missing view is logged and the loop moves on to the remaining windows.
               LOG.error("nested view missing. View \"" + view.getDisplayName() + "\" id=" + view.getFullyQualifiedId() + " windowId=" + window.getId());
            }
         }
      }
   }

   @Override
   public Object getNode(@NotNull String uniqueId) {
      // The root is matched directly. Every other id is resolved as a descendant of the root.
      if(ROOT_ID.equals(uniqueId)) return root;
      return EditorTreeModel.getDescendant(uniqueId, root);
   }

   @Override
   public boolean isSelectable(@NotNull Object node, @NotNull ComponentContext componentContext) {
      return true;
   }

   @Override
   public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
      final SimpleTreeTableNode treeTableNode = (SimpleTreeTableNode)node;
      switch(column) {
         case 0:
            return treeTableNode.getText(componentContext.getLocale());
         case 1:
            // Only ViewNodes have a component, so the root shows an empty second column.
            if(treeTableNode instanceof ViewNode) {
               return ((ViewNode)treeTableNode).getComponentName(componentContext.getLocale());
            }
            return "";
         default:
            // The model has exactly the two columns named in COLUMN_NAMES.
            throw new IllegalStateException("unexpected column: " + column);
      }
   }

   @Override
   public int getLevel(@NotNull Object node) {
      return ((SimpleTreeTableNode)node).getLevel();
   }

   private static class ViewNode extends SimpleTreeTableNode {
      private enum Type {WINDOW}

      private final View view;
      private final CompositeView containerView;
      private final Type type;

      private ViewNode(@NotNull View view, @NotNull String id, @NotNull Type type, @NotNull CompositeView containerView, @NotNull SimpleTreeTableNode parentNode, Locale locale) {
         // Example: window "w1" under the root gets id "/@|^w1", and window "w2" inside it gets
         // "/@|^w1@|^w2".
         super(parentNode.getUniqueId() + "@|^" + id, view.getDisplayName(locale), true);

         this.view = view;
         this.type = type;
         this.containerView = containerView;
      }

      @NotNull
      private View getView() {
         return view;
      }

      @NotNull
      private CompositeView getContainerView() {
         return containerView;
      }

      private String getComponentName(Locale locale) {
         // Takes column 1 of the view's DefinitionUtils column values as the component name.
         return (String)DefinitionUtils.getViewColumnValue(view, 1, locale);
      }
   }
}
