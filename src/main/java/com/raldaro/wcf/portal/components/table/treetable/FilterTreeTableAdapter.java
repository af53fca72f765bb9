/*
 * Builds a filtered view over the sorted tree-table model by replacing the root with a synthetic
 * filtered root that lists the ids of the nodes a TableFilterModel accepts. filter runs the whole
 * search in one pass. prepareFilterInProcess followed by filterInProcess runs it step by step
 * instead, taking the treeTableState lock around each step and republishing the filtered root
 * after every accepted node. Most queries unwrap a FilteredWrapperNode to its original node and
 * delegate, while the filtered root gets fixed answers. Every rebuild goes through resetAll, and
 * refresh drops the filter state so the original root shows again.
 */
package com.raldaro.wcf.portal.components.table.treetable;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.portal.components.table.MatchingResult;
import com.raldaro.wcf.portal.components.table.TableFilterModel;
import com.raldaro.wcf.portal.components.tree.NodeAction;
import com.raldaro.wcf.portal.components.tree.TreeModelException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The FilterTreeTableAdapter allows filtering in TreeTables.
 *
 */
public class FilterTreeTableAdapter extends SortTreeTableModelAdapter implements FilterableTreeTableModel {
  /**
   * Shared empty id set, used to build an empty filtered root for search mode and at the start of
   * an incremental run.
   */
  private static final HashSet<String> EMPTY_SET = new HashSet<String>();

  /**
   * When non-null this replaces the original root in getRoot and is checked first by getNode; null
   * means the tree is shown unfiltered.
   */
  private FilteredRootNode filteredRootNode;
  /**
   * Set by every resetAll and cleared by the first hasNewData call after it, so a caller sees each
   * rebuild exactly once.
   */
  private boolean hasNewdata = true;
  /**
   * Drop-down matches in MatchingResultPair order. Created by prepareFilterInProcess, filled by
   * filterInProcess in drop-down mode, read by getDropDownMatches and cleared by refresh.
   */
  private TreeSet<Pair<MatchingResult, String>> matchingResults;

  public FilterTreeTableAdapter(@NotNull final TreeTableModel treeModel, @NotNull final TreeTableState treeTableState) {
    super(treeModel, treeTableState);
  }

  /**
   * Clears selection and every cached view of the old tree (node-to-row mapping, sorted children)
   * so the next getChildren recomputes from the current filteredRootNode, then raises the new-data
   * flag.
   */
  private void resetAll(@NotNull final ComponentContext componentContext) {
    treeTableState.resetSelection(componentContext);
    hasNewdata = true;
    reset();
    resetNodeRowMapping();
    resetSortedChildren();
    treeTableState.expandRootIfNotVisible();
  }

  @NotNull
  @Override
  public List<?> getChildren(@NotNull final Object node, @NotNull final ComponentContext componentContext) {
    // Filtered nodes answer with their own child lists, sorted and cached under the filtered
    // node's id; until areChildrenReady holds, or for ordinary nodes, the superclass answers.
    final boolean kidsReady = areChildrenReady(node, componentContext);
    if (kidsReady) {
      if (node instanceof FilteredRootNode) {
        final String nodeId = getUniqueId(node);
        final List<?> kids = ((FilteredRootNode) node).getChildren(componentContext);
        return getSortedChildren(nodeId, kids, componentContext);
      }

      if (node instanceof FilteredWrapperNode) {
        final String nodeId = getUniqueId(node);
        final List<?> kids = ((FilteredWrapperNode) node).getChildren(componentContext);
        return getSortedChildren(nodeId, kids, componentContext);
      }
    }
    return super.getChildren(node, componentContext);
  }

  @NotNull
  @Override
  public List<?> getDropDownMatches(@NotNull final ComponentContext componentContext, final int dropDownLimit) {
    // Walks matchingResults in sorted order and keeps only selectable nodes, stopping once
    // dropDownLimit ids are collected. With a limit of 3 and five selectable matches, the first
    // three are returned. With a limit of 0 or less the size never equals it, so every selectable
    // match is returned.
    final List<String> resultList = new ArrayList<String>();
    for (Pair<MatchingResult, String> pair : matchingResults) {
      final String nodeId = pair.getSecond();
      final Object node = getNode(nodeId);
      assert node != null;
      if (isSelectable(node, componentContext)) {
        resultList.add(nodeId);
        if (resultList.size() == dropDownLimit) {
          return resultList;
        }
      }
    }
    return resultList;
  }

  @Override
  public int getLevel(@NotNull final Object node) {
    // The filtered root is level 0. A wrapper reports the level stored in it instead of asking the
    // underlying model.
    if (node instanceof FilteredRootNode) {
      return 0;
    }

    if (node instanceof FilteredWrapperNode) {
      return ((FilteredWrapperNode) node).getLevel();
    }

    return super.getLevel(node);
  }

  @Override
  @Nullable
  public Object getRoot() {
    if (filteredRootNode != null) {
      return filteredRootNode;
    }
    return super.getRoot();
  }

  @Override
  public List<?> getNodePath(@NotNull Object node) {
    // The filtered root's path is just itself; a wrapper's path is built from its original node,
    // so it follows the unfiltered tree.
    if (node instanceof FilteredRootNode) {
      return Collections.singletonList(node);
    }
    if (node instanceof FilteredWrapperNode) {
      node = ((FilteredWrapperNode) node).getOriginalNode();
    }
    return super.getNodePath(node);
  }

  @Override
  public int getOriginalIndex(final int index) {
    // UNSUPPORTED
    // In order to provide the original index in the filtered tree,
    // you need to know which node is the parent of
    // the object having this original index
    throw new IllegalStateException("SHould not be called");
  }

  @Override
  public boolean isAddNode(@NotNull Object node) {
    // The filtered root refuses; a wrapper answers as its original node. Several methods below
    // follow the same two-step pattern.
    if (node instanceof FilteredRootNode) {
      return false;
    }
    if (node instanceof FilteredWrapperNode) {
      node = ((FilteredWrapperNode) node).getOriginalNode();
    }
    return super.isAddNode(node);
  }

  @Override
  public boolean isDeletable(@NotNull Object node) {
    if (node instanceof FilteredRootNode) {
      return false;
    }
    if (node instanceof FilteredWrapperNode) {
      node = ((FilteredWrapperNode) node).getOriginalNode();
    }
    return super.isDeletable(node);
  }

  @Override
  public Collection<? extends NodeAction> getActions(@NotNull Object node, @NotNull final ComponentContext componentContext) {
    if (node instanceof FilteredRootNode) {
      return Collections.emptyList();
    }
    if (node instanceof FilteredWrapperNode) {
      node = ((FilteredWrapperNode) node).getOriginalNode();
    }
    // Actions come straight from the wrapped treeModel, not from the superclass.
    return treeModel.getActions(node, componentContext);
  }

  @Override
  public boolean isRaisable(@NotNull Object figureNode, @NotNull final ComponentContext componentContext) {
    // Both synthetic node kinds refuse, matching raiseNode, which throws for them.
    if (figureNode instanceof FilteredRootNode) {
      return false;
    }
    if (figureNode instanceof FilteredWrapperNode) {
      return false;
    }
    return super.isRaisable(figureNode, componentContext);
  }

  @Override
  public boolean raiseNode(@NotNull Object figureNode) {
    // UNSUPPORTED
    // In order to support raise in filtered tree, you need to know which node is the parent of
    // the object to be raised
    if (figureNode instanceof FilteredRootNode) {
      throw new UnsupportedOperationException("raiseNode is unsupported for this node");
    }
    if (figureNode instanceof FilteredWrapperNode) {
      throw new UnsupportedOperationException("raiseNode is unsupported for this node");
    }
    return super.raiseNode(figureNode);
  }

  @Override
  public boolean isLowerable(@NotNull Object figureNode, @NotNull final ComponentContext componentContext) {
    if (figureNode instanceof FilteredRootNode) {
      return false;
    }
    if (figureNode instanceof FilteredWrapperNode) {
      return false;
    }
    return super.isLowerable(figureNode, componentContext);
  }

  @Override
  public boolean lowerNode(@NotNull Object figureNode) {
    // UNSUPPORTED
    // In order to support lower in filtered tree, you need to know which node is the parent of
    // the object to be lowerd
    if (figureNode instanceof FilteredRootNode) {
      throw new UnsupportedOperationException("lowerNode is unsupported for this node");
    }
    if (figureNode instanceof FilteredWrapperNode) {
      throw new UnsupportedOperationException("lowerNode is unsupported for this node");
    }
    return super.lowerNode(figureNode);
  }

  @NotNull
  @Override
  public String getText(@NotNull final Object node, @NotNull final ComponentContext componentContext) {
    // The filtered root gets a fixed label; a wrapper shows its original node's text.
    if (node instanceof FilteredRootNode) {
      return "FilteredRootNode";
    }
    Object on = node;
    if (node instanceof FilteredWrapperNode) {
      on = ((FilteredWrapperNode) node).getOriginalNode();
    }
    return super.getText(on, componentContext);
  }

  @Override
  public String getTooltip(@NotNull Object node, @NotNull final ComponentContext componentContext) {
    if (node instanceof FilteredRootNode) {
      return "FilteredRootNode";
    }
    if (node instanceof FilteredWrapperNode) {
      node = ((FilteredWrapperNode) node).getOriginalNode();
    }
    return super.getTooltip(node, componentContext);
  }

  @Override
  public boolean isSelectable(@NotNull Object node, @NotNull final ComponentContext componentContext) {
    // The filtered root can never be selected. getDropDownMatches relies on this check to drop
    // unselectable matches.
    if (node instanceof FilteredRootNode) {
      return false;
    }
    if (node instanceof FilteredWrapperNode) {
      node = ((FilteredWrapperNode) node).getOriginalNode();
    }
    return super.isSelectable(node, componentContext);
  }

  @NotNull
  @Override
  public Set<String> getStyles(@NotNull Object node, final ComponentContext componentContext) {
    if (node instanceof FilteredRootNode) {
      return Collections.emptySet();
    }
    if (node instanceof FilteredWrapperNode) {
      node = ((FilteredWrapperNode) node).getOriginalNode();
    }
    return super.getStyles(node, componentContext);
  }

  @Override
  public boolean isVisible(@NotNull final ComponentContext componentContext, @NotNull final Object treeNodeModel) {
    // Filtered nodes are always visible and skip the superclass visibility check, since they only
    // exist because the filter accepted them.
    if (treeNodeModel instanceof FilteredRootNode) {
      return true;
    }
    if (treeNodeModel instanceof FilteredWrapperNode) {
      return true;
    }
    return super.isVisible(componentContext, treeNodeModel);
  }

  @Override
  public boolean hasVisibleChildren(@NotNull final Object node, @NotNull final ComponentContext componentContext) {
    if (node instanceof FilteredRootNode) {
      // Answered by asking the filtered node for its child list and testing it for emptiness.
      return !((FilteredRootNode) node).getChildren(componentContext).isEmpty();
    }
    if (node instanceof FilteredWrapperNode) {
      return !((FilteredWrapperNode) node).getChildren(componentContext).isEmpty();
    }
    return super.hasVisibleChildren(node, componentContext);
  }

  @Override
  public Object getParentNode(@NotNull final Object node) {
    // The filtered root has no parent; a wrapper returns the parent stored in it.
    if (node instanceof FilteredRootNode) {
      return null;
    }
    if (node instanceof FilteredWrapperNode) {
      return ((FilteredWrapperNode) node).getParent();
    }
    return super.getParentNode(node);
  }

  @NotNull
  @Override
  public String getUniqueId(@NotNull final Object node) {
    if (node instanceof FilteredRootNode) {
      return ((FilteredRootNode) node).getUniqueId();
    }
    if (node instanceof FilteredWrapperNode) {
      return ((FilteredWrapperNode) node).getUniqueId();
    }
    return super.getUniqueId(node);
  }

  @Override
  public Object getValueAt(@NotNull final ComponentContext componentContext, @NotNull Object node, final int column) {
    // Cell-level methods from here on unwrap only wrappers; the filtered root is passed through
    // unchanged.
    if (node instanceof FilteredWrapperNode) {
      node = ((FilteredWrapperNode) node).getOriginalNode();
    }
    return super.getValueAt(componentContext, node, column);
  }

  @NotNull
  @Override
  public Set<String> getStyles(@NotNull final ComponentContext componentContext, @NotNull Object node, final int col) {
    if (node instanceof FilteredWrapperNode) {
      node = ((FilteredWrapperNode) node).getOriginalNode();
    }
    return super.getStyles(componentContext, node, col);
  }

  @Override
  public Object getTooltip(@NotNull final ComponentContext componentContext, @NotNull Object node, final int column) {
    if (node instanceof FilteredWrapperNode) {
      node = ((FilteredWrapperNode) node).getOriginalNode();
    }
    return super.getTooltip(componentContext, node, column);
  }

  @Override
  public boolean isCellDataReady(@NotNull final ComponentContext componentContext, @NotNull final Object node, final int column) {
    Object on = node;
    if (node instanceof FilteredWrapperNode) {
      on = ((FilteredWrapperNode) node).getOriginalNode();
    }
    return super.isCellDataReady(componentContext, on, column);
  }

  @Override
  public String getCellProgressText(@NotNull final ComponentContext componentContext, @NotNull Object node, final int col) {
    if (node instanceof FilteredWrapperNode) {
      node = ((FilteredWrapperNode) node).getOriginalNode();
    }

    // Progress text is asked of the wrapped treeModel directly.
    return treeModel.getCellProgressText(componentContext, node, col);
  }

  @Override
  @Nullable
  public ProgressTracker getCellProgressTracker(@NotNull Object obj, final int columnIndex) {
    if (obj instanceof FilteredWrapperNode) {
      obj = ((FilteredWrapperNode) obj).getOriginalNode();
    }
    return super.getCellProgressTracker(obj, columnIndex);
  }

  @Override
  public Object getValueForSortingAt(@NotNull final ComponentContext componentContext, @NotNull Object node, final int column) {
    if (node instanceof FilteredWrapperNode) {
      node = ((FilteredWrapperNode) node).getOriginalNode();
    }

    return super.getValueForSortingAt(componentContext, node, column);
  }

  @Override
  public boolean useProgressiveDisclosureMode(@NotNull Object node) {
    // The filtered root always uses progressive disclosure, with a null set size.
    if (node instanceof FilteredRootNode) {
      return true;
    }
    if (node instanceof FilteredWrapperNode) {
      node = ((FilteredWrapperNode) node).getOriginalNode();
    }
    return treeModel.useProgressiveDisclosureMode(node);

  }

  @Override
  public Integer getProgressiveDisclosureSetSize(@NotNull Object node) {
    if (node instanceof FilteredRootNode) {
      return null;
    }
    if (node instanceof FilteredWrapperNode) {
      node = ((FilteredWrapperNode) node).getOriginalNode();
    }
    return treeModel.getProgressiveDisclosureSetSize(node);

  }

  @Override
  public Object getNode(@NotNull final String uniqueId) {
    // Filtered ids are resolved first: the root's own id, then a wrapper lookup through
    // getSubNode. Any other id falls back to the superclass, so original node ids still resolve
    // while a filter is active.
    if (filteredRootNode != null) {
      if (filteredRootNode.getUniqueId().equals(uniqueId)) {
        return filteredRootNode;
      }

      final FilteredWrapperNode wrapperNode = filteredRootNode.getSubNode(uniqueId);
      if (wrapperNode != null) {
        return wrapperNode;
      }
    }

    return super.getNode(uniqueId);
  }

  @NotNull
  @Override
  public String getOriginalNodeId(@NotNull String uniqueId) {
    // A wrapper id is mapped to its original node's id; any other id is returned unchanged.
    final Object node = getNode(uniqueId);
    assert !(node instanceof FilteredRootNode);
    if (node instanceof FilteredWrapperNode) {
      final Object on = ((FilteredWrapperNode) node).getOriginalNode();
      uniqueId = getUniqueId(on);
    }

    return uniqueId;
  }

  @Override
  public void filter(@NotNull final ComponentContext componentContext) {
    // There are three outcomes. If the filter is set, a root is built from the accepted ids. If
    // only search mode is on, an empty filtered root is used. Otherwise the filtered root is
    // dropped and the tree shows unfiltered.
    final TableFilterModel filterModel = (TableFilterModel) treeTableState.getFilterModel();
    boolean nodeFilterSet = filterModel != null && filterModel.isSet();
    boolean searchMode = filterModel != null && filterModel.isSearchMode();

    if (nodeFilterSet) {
      // LinkedHashSet keeps ids in discovery order and ignores a node found twice.
      Set<String> selectedNodes = new LinkedHashSet<String>();
      final Object rootNode = getOriginalModel().getRoot();

      if (rootNode != null) {
        final int maxSearchDepth = treeTableState.getMaxSearchDepth();
        final List<Object> nodes;
        // The search starts at the root itself when it is rendered, otherwise at its top-level
        // children.
        if (treeState.isRenderRoot()) {
          nodes = new ArrayList<Object>();
          nodes.add(rootNode);
        } else {
          nodes = (List<Object>) treeModel.getChildren(rootNode, componentContext);
        }
        // An advanced NodeFilterModel does its own traversal; the ids of the nodes it returns are
        // taken as they are.
        if (filterModel instanceof NodeFilterModel && filterModel.isAdvancedMode()) {
          final List<?> filteredNodes = ((NodeFilterModel) filterModel).applyAdvancedFilter(nodes, componentContext);
          for (final Object node : filteredNodes) {
            final String nodeId = treeModel.getUniqueId(node);
            selectedNodes.add(nodeId);
          }
        } else {
          // Breadth-first search. Plain nodes are tested with accept, while a ParentNodeHolder
          // means expand this node. For roots A and B where A is accepted and B is rejected, the
          // queue goes A,B → B,H(A) → H(A),H(B) → children of A, then children of B, so each level
          // is tested before the next. Accepted nodes are expanded only if more than the first
          // match per branch is wanted. Rejected nodes are expanded unless the filter is a
          // NodeFilterModel.
          final LinkedList<Object> queue = new LinkedList<Object>(nodes);
          while (queue.peek() != null) {
            final Object node = queue.poll();
            final Object realNode;
            if (node instanceof ParentNodeHolder) {
              realNode = ((ParentNodeHolder) node).getParentNode();
              if (searchNode(realNode, maxSearchDepth)) {
                for (Object child : treeModel.getChildren(realNode, componentContext)) {
                  queue.addLast(child);
                }
              }
            } else {
              if (filterModel.accept(componentContext, node)) {
                final String nodeId = treeModel.getUniqueId(node);
                selectedNodes.add(nodeId);
                if (!treeTableState.isSearchOnlyFirstNodeInBranch()) {
                  queue.addLast(new ParentNodeHolder(node));
                }
              } else {
                // be careful: children of NodeFilterModel will be resolved by filtermodel
                if (!(filterModel instanceof NodeFilterModel)) {
                  queue.addLast(new ParentNodeHolder(node));
                }
              }
            }
          }
        }
      }
      // If the original root is null, createFilteredRootNode returns null and the tree shows
      // unfiltered.
      filteredRootNode = createFilteredRootNode(selectedNodes);
      resetAll(componentContext);

    } else if (searchMode) {
      filteredRootNode = createFilteredRootNode(EMPTY_SET);
      resetAll(componentContext);
    } else {
      filteredRootNode = null;
      resetAll(componentContext);
    }
  }

  @Override
  public void refresh(@NotNull final ComponentContext componentContext) throws TreeModelException {
    // The superclass refreshes first. Clearing the filter state afterwards means getRoot returns
    // the original root until the filter is applied again.
    super.refresh(componentContext);
    filteredRootNode = null;
    matchingResults = null;
  }

  @Override
  public void filterInProcess(@NotNull final ComponentContext componentContext, final boolean dropDownMode) {
    TableFilterModel filterModel;
    boolean nodeFilterSet;
    boolean advancedFilterMode;
    boolean searchMode;
    Object rootNode;

    // prepare all data inside the lock
    synchronized (treeTableState) {
      // Work is split into short synchronized sections so other users of treeTableState can run
      // between steps. Each section calls checkIfCancelled first.
      filterModel = (TableFilterModel) treeTableState.getFilterModel();
      // For getFilterModel, we already hold the lock.
      // Without this we could get a filtermodel and data that would belong to another state of the model
      componentContext.checkIfCancelled();
      nodeFilterSet = filterModel != null && filterModel.isSet();
      advancedFilterMode = filterModel != null && filterModel.isAdvancedMode();
      searchMode = filterModel != null && filterModel.isSearchMode();
      rootNode = getOriginalModel().getRoot();
    }

    if (nodeFilterSet) {
      final Set<String> selectedNodes = new LinkedHashSet<String>();
      if (rootNode != null) {
        final int maxSearchDepth;
        final List<Object> nodes;

        synchronized (treeTableState) {
          componentContext.checkIfCancelled();
          maxSearchDepth = treeTableState.getMaxSearchDepth();
          if (treeState.isRenderRoot()) {
            // the rendered root takes part in the search itself
            nodes = new ArrayList<Object>();
            nodes.add(rootNode);
          } else {
            // The starting list comes from getChildren. Deeper levels at 646 use
            // getChildrenInSameThread instead.
            nodes = (List<Object>) treeModel.getChildren(rootNode, componentContext);
          }
        }

        if (filterModel instanceof NodeFilterModel && advancedFilterMode) {
          // If advanced mode is active, apply everything.
          synchronized (treeTableState) {
            // In advanced mode the whole result is collected and published within one locked
            // section.
            final List<?> filteredNodes = ((NodeFilterModel) filterModel).applyAdvancedFilter(nodes, componentContext);
            for (final Object node : filteredNodes) {
              final String nodeId = treeModel.getUniqueId(node);
              selectedNodes.add(nodeId);
            }
            componentContext.checkIfCancelled();
            filteredRootNode = createFilteredRootNode(selectedNodes);
            resetAll(componentContext);
          }
        } else {

          final LinkedList<Object> queue = new LinkedList<Object>(nodes);
          while (queue.peek() != null) {
            final Object node = queue.poll();
            if (node instanceof ParentNodeHolder) {
              synchronized (treeTableState) {
                componentContext.checkIfCancelled();
                final Object realNode = ((ParentNodeHolder) node).getParentNode();
                if (searchNode(realNode, maxSearchDepth)) {
                  // Children are queued only when searchNode allows descending into realNode.
                  for (Object child : treeModel.getChildrenInSameThread(realNode, componentContext)) {
                    queue.addLast(child);
                  }
                }
              }
            } else {
              String acceptedNodeId = null;
              MatchingResult matchingResult = MatchingResult.nomatch;

              synchronized (treeTableState) {
                componentContext.checkIfCancelled();
                boolean accepted;
                // In drop-down mode any MatchingResult other than nomatch counts as accepted and
                // is recorded for getDropDownMatches. Otherwise accept decides, and matchingResult
                // stays nomatch so nothing is recorded.
                if (dropDownMode) {
                  matchingResult = filterModel.acceptFromDropDown(componentContext, node);
                  accepted = matchingResult != MatchingResult.nomatch;
                } else {
                  accepted = filterModel.accept(componentContext, node);
                }
                if (accepted) {
                  acceptedNodeId = treeModel.getUniqueId(node);
                  if (!treeTableState.isSearchOnlyFirstNodeInBranch()) {
                    queue.addLast(new ParentNodeHolder(node));
                  }
                } else {
                  // be careful: children of NodeFilterModel will be resolved by filtermodel
                  if (!(filterModel instanceof NodeFilterModel)) {
                    queue.addLast(new ParentNodeHolder(node));
                  }
                }
              }

              // Publishing happens in its own locked section. Each accepted node rebuilds the
              // filtered root from all ids found so far and resets the view, so results appear
              // while the search continues, at the cost of one rebuild per match.
              synchronized (treeTableState) {
                componentContext.checkIfCancelled();
                if (acceptedNodeId != null) {
                  if (matchingResult != MatchingResult.nomatch) {
                    final MatchingResultPair pair = new MatchingResultPair(matchingResult, acceptedNodeId);
                    matchingResults.add(pair);
                  }
                  selectedNodes.add(acceptedNodeId);
                  filteredRootNode = createFilteredRootNode(selectedNodes);
                  resetAll(componentContext);
                }
              }
            }
          }
        }
      }
    } else {
      // With no filter set, search mode keeps the empty root built by prepareFilterInProcess;
      // otherwise the tree is unfiltered again.
      if (!searchMode) {
        synchronized (treeTableState) {
          componentContext.checkIfCancelled();
          filteredRootNode = null;
          resetAll(componentContext);
        }
      }
    }
  }

  private boolean searchNode(@NotNull final Object node, final int maxSearchDepth) {
    // A node's children are searched if the whole tree is to be searched, the node is expanded, or
    // its level is at most maxSearchDepth. With maxSearchDepth 1, a collapsed level-2 node is not
    // descended into.
    return treeTableState.isInitSearchAllTree()
        || treeState.isExpanded(treeModel.getUniqueId(node))
        || treeModel.getLevel(node) <= maxSearchDepth;
  }

  @Override
  @NotNull
  public String getDropDownLabel(@NotNull final ComponentContext componentContext, @NotNull Object obj) {
    // The filtered root has an empty label; a wrapper uses its original node's label from
    // treeModel.
    if (obj instanceof FilteredRootNode) {
      return "";
    }
    if (obj instanceof FilteredWrapperNode) {
      obj = ((FilteredWrapperNode) obj).getOriginalNode();
    }
    return treeModel.getDropDownLabel(componentContext, obj);
  }

  @Override
  public void prepareFilterInProcess(@NotNull final ComponentContext componentContext) {
    // Must run before filterInProcess. It publishes an empty filtered root and creates the
    // matchingResults set that filterInProcess adds to. The fields are set before the lock is
    // taken, and only the reset runs inside it.
    filteredRootNode = createFilteredRootNode(EMPTY_SET);
    matchingResults = new TreeSet<Pair<MatchingResult, String>>();
    synchronized (treeTableState) {
      resetAll(componentContext);
    }
  }

  @Nullable
  private FilteredRootNode createFilteredRootNode(@NotNull final Set<String> nodeIds) {
    final Object root = getOriginalModel().getRoot();
    if (root != null) {
      // The id is the original root's id plus a suffix. For a root id "r" it becomes
      // "r:FilteredRootNode". Null is returned when there is no original root.
      final String nodeId = getUniqueId(root) + ":" + FilteredRootNode.class.getSimpleName();
      return new FilteredListNode(nodeId, nodeIds, this);
    }
    return null;
  }

  @Override
  public boolean hasNewData() {
    // Reads and clears the flag, so a second call returns false until the next resetAll.
    final boolean tmp = hasNewdata;
    hasNewdata = false;
    return tmp;
  }

  private static class MatchingResultPair extends Pair<MatchingResult, String> implements Comparable<MatchingResultPair> {
    private MatchingResultPair(final MatchingResult matchingResult, final String nodId) {
      super(matchingResult, nodId);
    }

    @Override
    public int compareTo(final MatchingResultPair other) {
      // Ordered by MatchingResult ordinal first, then by node id as a string. For the same result,
      // "a10" sorts before "a2". Two pairs with the same result and the same id compare equal, so
      // the TreeSet keeps only one of them.
      int value = getFirst().ordinal() - other.getFirst().ordinal();
      if (value == 0) {
        value = getSecond().compareTo(other.getSecond());
      }
      return value;
    }
  }
}
