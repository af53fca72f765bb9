package com.raldaro.wcf.portal.frames;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.portal.RootComponent;
import com.raldaro.wcf.portal.WindowHistory;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The pages a frame showed, as the user drilled down from one to the next: the current page and those before it, and those after
 * it that the user went back from. A page dropped from the history is suspended.
 */
public class WindowHistoryImpl implements WindowHistory {

    /** The pages, the first shown first. */
    private final List<RootComponent> pages = new ArrayList<RootComponent>();

    /** The index of the current page, or -1 when there is none. */
    private int current = -1;

    public int getCurrentIndex() {
        return current;
    }

    @Nullable
    public RootComponent getCurrent() {
        return current < 0 ? null : pages.get(current);
    }

    @NotNull
    public List<RootComponent> getCurrentHistory() {
        return new ArrayList<RootComponent>(pages.subList(0, current + 1));
    }

    @Nullable
    public RootComponent getComponent(@NotNull String id) {
        for (RootComponent page : pages) {
            if (id.equals(page.getId())) {
                return page;
            }
        }
        return null;
    }

    public void restart(@NotNull RootComponent root) {
        clear();
        pages.add(root);
        current = 0;
    }

    public void restartFrom(@NotNull String id, @NotNull RootComponent root) {
        int index = indexOf(id);
        if (index < 0) {
            drilldown(root);
            return;
        }
        dropFrom(index);
        pages.add(root);
        current = index;
    }

    public void select(int index) {
        if (index < 0 || index >= pages.size()) {
            throw new IndexOutOfBoundsException("No page " + index + " in a history of " + pages.size());
        }
        current = index;
    }

    /**
     * Makes the page current, when the history holds it.
     *
     * @param page The page.
     */
    public void select(@NotNull RootComponent page) {
        int index = pages.indexOf(page);
        if (index >= 0) {
            current = index;
        }
    }

    public void drilldown(@NotNull RootComponent root) {
        dropFrom(current + 1);
        pages.add(root);
        current = pages.size() - 1;
    }

    public void addOrReplace(@NotNull ComponentContext context, @NotNull RootComponent root) {
        RootComponent page = getCurrent();
        if (page != null && page.getViewComponent() != null && root.getViewComponent() != null
                && page.getViewComponent().getViewId() != null && page.getViewComponent().getViewId().equals(root.getViewComponent().getViewId())) {
            dropFrom(current);
            pages.add(root);
        } else {
            drilldown(root);
        }
    }

    public void previousPage() {
        if (current > 0) {
            current--;
        }
    }

    /**
     * Drops every page, suspending each.
     */
    public void clear() {
        dropFrom(0);
        current = -1;
    }

    private int indexOf(String id) {
        for (int i = 0; i < pages.size(); i++) {
            if (id.equals(pages.get(i).getId())) {
                return i;
            }
        }
        return -1;
    }

    private void dropFrom(int index) {
        while (pages.size() > index) {
            pages.remove(pages.size() - 1).suspend();
        }
    }
}
