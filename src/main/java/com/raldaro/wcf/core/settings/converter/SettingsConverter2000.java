/*
 * Upgrades a settings tree by giving each view referenced from a <book> element its own
 * <bookmark>, unless some bookmark already points at that view. It then deletes the books and the
 * <tree-config> child of each <window-state> element. New bookmark ids count up from the root's
 * last-bookmark attribute and skip ids already in use. Returns true when any book or tree-config
 * was removed.
 */
package com.raldaro.wcf.core.settings.converter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * Converter for file format 2000.
 * <p/>
 * Updated:
 * add &lt;bookmark/&gt; elements for views referenced by &lt;book/&gt; elements that have no bookmark yet,
 * augment 'last-bookmark' accordingly,
 * remove &lt;book/&gt; elements,
 * remove &lt;tree-config/&gt; children of &lt;window-state/&gt; elements.
 */
public class SettingsConverter2000 extends BaseSettingsConverter {

    /** {@inheritDoc} */
    @Override
    public boolean convert(@NotNull Element root, @NotNull List<String> warnings) {
        boolean changed = false;
        String tmp;
        int initialBookmarkId = 0;
        tmp = root.getAttributeValue("last-bookmark");
        if (!StringUtils.isEmpty(tmp)) {
            // A non-numeric attribute makes parseInt throw NumberFormatException, which ends the
            // conversion.
            initialBookmarkId = Integer.parseInt(tmp);
        }
        int lastBookmarkId = initialBookmarkId;
        // Both sets start from the existing bookmarks, so a view that already has a bookmark is
        // skipped and its id is never reused.
        Set<String> bookmarkIds = new HashSet<String>();
        Set<String> viewIds = new HashSet<String>();
        for (Element e : getChildren(root, "bookmark")) {
            bookmarkIds.add(e.getAttributeValue("id"));
            viewIds.add(e.getAttributeValue("view-id"));
        }
        // The loop works on a copy because each book is removed from root inside it.
        for (Element book : new ArrayList<Element>(getChildren(root, "book"))) {
            for (Element viewTab : getChildren(book)) {
                String viewId = viewTab.getAttributeValue("ref");
                if (!viewIds.contains(viewId)) {
                    // Recording the view here means that a view listed in two books still gets
                    // only one bookmark.
                    viewIds.add(viewId);
                    String id;
                    // For example, with last-bookmark 3 and existing ids 4 and 5, the loop tries 4
                    // and 5, then settles on 6.
                    do {
                        lastBookmarkId++;
                        id = String.valueOf(lastBookmarkId);
                    } while (bookmarkIds.contains(id));
                    Element bookmark = new Element("bookmark");
                    bookmark.setAttribute("id", id);
                    bookmark.setAttribute("view-id", viewId);
                    bookmark.setAttribute("display-name", "Legacy bookmark to view: " + viewId);
                    root.addContent(bookmark);
                }
            }
            root.removeContent(book);
            // This is set for every book, even one whose views all had bookmarks, because removing
            // the book is itself a change.
            changed = true;
        }
        // The attribute is written only when at least one bookmark was added.
        if (lastBookmarkId != initialBookmarkId) {
            root.setAttribute("last-bookmark", String.valueOf(lastBookmarkId));
        }
        for (Element ws : getDescendantsList(root, "window-state")) {
            // getChild returns only the first match, so one tree-config is removed per
            // window-state.
            Element cfg = ws.getChild("tree-config");
            if (cfg != null) {
                ws.removeContent(cfg);
                changed = true;
            }
        }
        return changed;
    }

}
