/*
 * Shows a lazily built tree of views with the feed purpose, whose selection fires the frame's
 * 'select' action with the chosen id.
 */
package com.raldaro.wcf.portal.frames;

import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FrameContainer;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.components.tree.Tree;
import com.raldaro.wcf.portal.models.ViewPurposeModel;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Browser over feeds.
 */
public class FeedsBrowserFrame extends AbstractViewBrowserFrame {
  private Tree tree;

  public FeedsBrowserFrame (FrameContainer container, String id, PortalSession portalSession) {
    super(container, id, portalSession);
  }

  @Override
  @NotNull
  public String getTitle (@NotNull Locale locale) {
    return Constants.I18N.getString(locale, "feeds");
  }

  @Override
  protected Tree getTree () {
    if (tree == null) {
      // The tree is created on first request, and its onSelect handler sends the selected node id
      // URI-encoded as the id parameter.
      tree = new Tree(path, "feedsTree", new ViewPurposeModel("Feeds", View.Purpose.feed));
      tree.setOption("onSelect", "function(id) { Portal.fireAction('" +
        path + "', '" + "_action" + "=select&id=' + encodeURIComponent(id)); }");
    }

    return tree;
  }
}
