package com.raldaro.wcf.components.portal.components;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.ViewInfo;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.ViewPriority;
import com.raldaro.wcf.datasupport.util.Filter;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableNode;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;
import com.raldaro.wcf.portal.models.AllEntitiesModel;
import com.raldaro.wcf.portal.models.EntityNode;
import com.raldaro.wcf.portal.models.TreeNodeByText;

import java.util.Collection;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link View} model based on {@link com.raldaro.wcf.portal.models.AllEntitiesModel} interface that uses {@link Module}s to group the views.
 * This class uses a {@link TreeNodeByPriority} to sort the nodes based on a {@link ViewInfo} weight.
 * @see TreeNodeByPriority#compare(SimpleTreeNode, SimpleTreeNode)
 * @see #accept(View, ComponentContext)
 */
public class TypeViewsByModule extends AllEntitiesModel<View> {
  private final Filter<View> viewFilter;
  private Collection<ViewInfo> matchedViewInfos;
  private I18n i18n;

  /**
   * General column names, no {@link ViewInfo} weight provider.
   *
   * @param filter additional filter to apply to every view
   * @see #accept(View, ComponentContext)
   */
  public TypeViewsByModule(@Nullable final Filter<View> filter) {
    // No columns and no ViewInfo list: accept falls back to the filter and every node gets the
    // default priority. i18n stays null here.
    super("Views", ArrayUtils.EMPTY_STRING_ARRAY, null);
    this.viewFilter = filter;
  }

  /**
   *  One column with a specific name, {@link ViewInfo} weight provider
   *
   * @param filter additional filter to apply to every view
   * @param matchedViewInfos a view info collection to be used for nodes
   * @param i18n for the current module for I18n
   * @see #accept(View, ComponentContext)
   */
  public TypeViewsByModule(@Nullable final Filter<View> filter, @NotNull final Collection<ViewInfo> matchedViewInfos, @NotNull final I18n i18n) {
    // The single column's header is the key "selectView", translated in getHeader.
    super("Views", new String[]{"selectView"}, null);
    this.i18n = i18n;
    this.viewFilter = filter;
    this.matchedViewInfos = matchedViewInfos;
  }

  /** {@inheritDoc} */
  @Override
  protected EntityNode createEntityNode(final View entity, final Locale locale) {
    ViewInfo info = null;
    if (matchedViewInfos != null) {
      // There is no break, so if several infos share the id the last one wins.
      for (ViewInfo viewInfo : matchedViewInfos) {
        if (viewInfo.getViewId().equals(entity.getFullyQualifiedId())) {
          info = viewInfo;
        }
      }
    }
    if (info == null) {
        //create a dummy
        info = new ViewInfo(entity, ViewPriority.p9, 0, 0);
    }

    return new ViewInfoNode(info, locale);
  }

  /** {@inheritDoc} */
  @Override
  protected Comparator<SimpleTreeNode> getChildNodeComparator(@NotNull final Locale locale) {
    return new TreeNodeByPriority(locale);
  }

  /**
   * Accept the supplied view or not.
   * @param entity view for testing
   * @param componentContext {@link com.raldaro.wcf.portal.Component} utilities for the current API.
   * @return If {@link #matchedViewInfos} is supplied and not empty, will only accept views supplied, else use the supplied {@link #viewFilter} to accept a view.
   * @see #viewFilter
   * @see #matchedViewInfos
   */
  @Override
  public boolean accept(final View entity, @NotNull ComponentContext componentContext) {
    // A non-empty list restricts acceptance to its views and the filter is not consulted. A null
    // or empty list defers to the filter.
    if (matchedViewInfos != null && !matchedViewInfos.isEmpty()) {
      for (ViewInfo aViewInfo : matchedViewInfos) {
        assert(aViewInfo != null) : "The ViewInfo list must not contain null";
        // Matching here uses View equality, while createEntityNode matches by fully qualified id.
        if (entity.equals(aViewInfo.getView())) {
          return true;
        }
      }
      return false;
    }
    return PortletUtils.isValidView(componentContext, entity, viewFilter);
  }

  /**
   * General implementation delegating to the {@link #getText(Object, ComponentContext)}.
   * {@inheritDoc} */
  @Override
  public Object getValueAt(@NotNull final ComponentContext componentContext, @NotNull final Object node, final int column) {
    switch (column) {
      case 0:
        return getText(node, componentContext);
      default:
        // The model defines only column 0.
        throw new IllegalStateException("Undefined column: " + column);
    }
  }

  /**
   * Get the first view node in this view tree table model.
   * Searches the tree entry by entry and picks the first {@link View} in a depth first traversal (one column).
   * No filter application is performed.
   * @param entityId an optional first selected viewId to find next view in a depth first traversal.
   * @return root for selection
   */
  @Nullable public TreeTableNode getFirstViewNode(@Nullable String entityId) {
    return getEntityNode(root, entityId);
  }

  /**
   * Get all views in this {@link Module}.
   * @param module to get the entities from
   * @return all entities of this Module
   * @see #accept(View, ComponentContext)
   */
  @Override
  protected Collection<View> getEntities(final Module module) {
    return module.getViews();
  }

  /**
   * Here the filtering for {@link EntityNode}s takes place based on {@link View} id.
   * @param node to be delimited
   * @param id to filter for
   * @return if id is supplied return the equal id
   */
  @Nullable
  private static EntityNode getEntityNode(@NotNull SimpleTreeNode node, @Nullable String id) {
    // Depth-first, pre-order. With a null id the first entity node wins; otherwise only the node
    // whose fully qualified id equals id.
    if (node instanceof EntityNode &&
        (id == null || ((EntityNode)node).getEntity().getFullyQualifiedId().equals(id))) {
      return (EntityNode)node;
    } else {
      EntityNode treeNode = null;
      for (SimpleTreeNode childNode : node.getChildren()) {
        treeNode = getEntityNode(childNode, id);
        if (treeNode != null) {
          return treeNode;
        }
      }
      // Reached only when no descendant matched, so this is null.
      return treeNode;
    }
  }

  /**
   * Override whilst using I18n.
   * @param componentContext for proving global data and locale
   * @param columnElement passed on to the column handler
   * @return the internationalized header text
   */
  @Override
  public String getHeader(@NotNull ComponentContext componentContext, @NotNull Object columnElement) {
    String text = columnHandler.getHeader(componentContext, columnElement);
    // Blank headers are returned as they are, without translation.
    if (StringUtils.isNotBlank(text)) {
      assert (text != null) : "Text must not be null at this point";
      text = i18n.getString(componentContext.getLocale(), text);
    }
    return text;
  }

  /**
   * Return {@link #STYLE_DIM_SET} for a node that is not selectable, else the default styles.
   *
   * @param node to retrieve style for
   * @param componentContext current
   * @return style for the supplied node
   */
  @Override
  @NotNull
  public Set<String> getStyles(@NotNull final Object node, @NotNull final ComponentContext componentContext) {
    // Non-selectable nodes are drawn dimmed.
    if (!((SimpleTreeTableNode)node).isSelectable()) {
      return STYLE_DIM_SET;
    }
    return super.getStyles(node, componentContext);
  }

  /*_________________________
    |                         |
    |         Inner Classes   |
    |_________________________| */
  private static class ViewInfoNode extends EntityNode {

    ViewInfo viewInfo;

    public ViewInfoNode(@NotNull ViewInfo viewInfo, Locale locale) {
      super(viewInfo.getView(), locale);
      this.viewInfo = viewInfo;
    }

    @NotNull
    public ViewInfo getViewInfo() {
      return viewInfo;
    }
  }

  /**
   * Uses the priority of the view as the main sort criteria and if equal the {@link TreeNodeByText} to compare two nodes.
   */
  private static class TreeNodeByPriority extends TreeNodeByText {

    public TreeNodeByPriority(@NotNull Locale locale) {
      super(locale);
    }

    /** {@inheritDoc} */
    @Override
    public int compare(final SimpleTreeNode o1, final SimpleTreeNode o2) {
      if (o1 instanceof ViewInfoNode && o2 instanceof ViewInfoNode) {
        // Lower weight sorts first, e.g. weights 2 and 5 give -3. Text order applies when either
        // node is not a ViewInfoNode.
        int diff = ((ViewInfoNode)o1).getViewInfo().getWeight() - ((ViewInfoNode)o2).getViewInfo().getWeight();
        if (diff != 0) {
          return diff;
        }
      }
      return super.compare(o1, o2);
    }
  }
}
