/*
 * Presents the bookmarks in CustomSettings as a two-level tree: a fixed "/" root whose children
 * are all the bookmarks. Nodes are either the ROOT string or Bookmark objects. The accessors tell
 * them apart by identity with ROOT, returning "/" for the root and the bookmark's id, display name
 * or description otherwise. There is nothing to reload, so refresh and setLocale do nothing, and
 * each getChildren call reads the settings anew.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.settings.Bookmark;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.portal.components.tree.BaseTreeModel;
import com.raldaro.wcf.portal.components.tree.TreeModelException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Bookmarks tree model.
 *
 */
public class BookmarksModel extends BaseTreeModel
{
    /**
     * The root node. Most methods compare nodes to it by reference, so the root must be this exact
     * instance.
     */
    private final static String ROOT = "/";

    private final CustomSettings settings;

    public BookmarksModel(CustomSettings settings)
    {
        this.settings = settings;
    }

    @Override
    public void refresh(@NotNull ComponentContext componentContext)
        throws TreeModelException
    {
        // do nothing. Has no underlying model
    }

    public void setLocale(Locale locale)
    {
        // do nothing
    }

    @Override
    public Object getRoot()
    {
        return ROOT;
    }

    @Override
    public Object getNode(@NotNull String uniqueId)
    {
        // Uses equals rather than identity because ids arrive as arbitrary strings; any other id
        // is looked up as a bookmark id.
        return ROOT.equals(uniqueId) ? ROOT : settings.getBookmark(uniqueId);
    }

    @Override
    public List<?> getNodePath(@NotNull Object node)
    {
        // A path is either the root alone or the root followed by one bookmark, since bookmarks
        // have no children.
        List<Object> path = new ArrayList<>(2);
        path.add(ROOT);
        if (node != ROOT)
        {
            path.add(node);
        }
        return path;
    }

    @Override
    @NotNull
    public String getUniqueId(@NotNull Object node)
    {
        return node == ROOT ? ROOT : ((Bookmark) node).getId();
    }

    @Override
    @NotNull
    public String getText(@NotNull Object node, @NotNull ComponentContext componentContext)
    {
        return node == ROOT ? ROOT : ((Bookmark) node).getDisplayName();
    }

    @Override
    public String getTooltip(@NotNull Object node, @NotNull ComponentContext componentContext)
    {
        return node == ROOT ? ROOT : ((Bookmark) node).getDescription();
    }

    @Override
    public boolean isSelectable(@NotNull Object node, @NotNull ComponentContext componentContext)
    {
        return true;
    }

    /**
     * Returns a fresh list on each call, so callers can change it without touching the bookmark
     * collection in settings.
     */
    @Override
    @NotNull
    public List<?> getChildren(@NotNull Object node, @NotNull ComponentContext componentContext)
    {
        // can only be called on root node
        return new ArrayList<>(settings.getBookmarks());
    }

    @Override
    public boolean hasVisibleChildren(@NotNull Object node, @NotNull ComponentContext componentContext)
    {
        // if node is root, always return true
        // otherwise return false
        return node == ROOT;
    }
}
