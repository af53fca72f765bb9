package com.raldaro.wcf.core.component;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node in the view structure tree. getParent returns null when there is no parent, and getChild
 * returns null when no child has the given id.
 */
public interface StructureNode {
  @NotNull
  String getUniqueId();

  int getLevel();

  @NotNull
  ViewComponent getViewComponent();

  @Nullable
  StructureNode getParent();

  @NotNull
  Set<String> getStyles(@NotNull StructureNode root);

  @Nullable
  StructureNode getChild(@NotNull String id);

  /**
   * Returns true if any of the children are visible. There may still be some doubt when using nested
   * cooperative layouts, as the number of visible children could be dynamic.
   */
  boolean hasVisibleChildren();

  @NotNull
  List<? extends StructureNode> getChildren();
}
