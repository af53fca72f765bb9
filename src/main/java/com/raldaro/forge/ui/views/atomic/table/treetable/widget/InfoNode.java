/*
 * A tree node that carries a string-keyed data map. Its id is the parent id with the postfix
 * appended, so parent "Root:3" and postfix "#info" give "Root:3#info".
 */
package com.raldaro.forge.ui.views.atomic.table.treetable.widget;

import com.raldaro.forge.ui.views.atomic.table.treetable.SimpleTreeNode;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InfoNode extends SimpleTreeNode {

  private final Map<String, Object> object;
  private final String postfix;

  public InfoNode(@NotNull String parentNodeId, @NotNull String postfix, @NotNull Map<String, Object> infoObject) {
    super(parentNodeId + postfix);
    this.postfix = postfix;
    this.object = infoObject;
  }

  public @NotNull
  String getPostfix() {
    return postfix;
  }

  public @Nullable
  Map<String, Object> getData() {
    return object;
  }

}
