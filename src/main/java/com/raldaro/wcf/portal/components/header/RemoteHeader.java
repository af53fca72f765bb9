/*
 * Renders the time range control of the remote header inside a div. When the time range menu is
 * allowed, it builds a menu bar holding one radio-style popup menu. The popup has an optional
 * custom entry and one option per configured range, labelled with the current time range text and
 * preceded by the monitor or diagnostic icon. Each option's script fires a portal action on the
 * root component's path, either setTimeRange with the option's list position or showTimeRangeView.
 * When the menu is not allowed, the plain timestamp label is written instead.
 */
package com.raldaro.wcf.portal.components.header;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.MenuBar;
import com.raldaro.wcf.portal.RootComponent;
import com.raldaro.wcf.portal.RootViewComponent;
import com.raldaro.wcf.portal.WindowHistory;
import com.raldaro.wcf.portal.components.menu.AbstractMenuOption;
import com.raldaro.wcf.portal.components.menu.MenuBarImpl;
import com.raldaro.wcf.portal.components.menu.PopupMenu;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RemoteHeader extends ViewComponentHeader {
    public RemoteHeader(@NotNull WindowHistory history) {
        // Passes a null id through the one-argument base constructor.
        super(history);
    }

    public void render(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        out.append("<div id=\"timeRangeMenu\" class=\"remote\">");
        renderTimeRangeMenu(renderContext);
        out.append("</div>");
    }

    public void renderTimeRangeMenu(@NotNull RenderContext renderContext) throws IOException {
        if (canRenderMenu(renderContext)) {
            RootComponent rootComponent = history.getCurrent();
            assert rootComponent != null : "rootComponent shouldn't be null";
            ViewComponent topLevelComponent = rootComponent.getViewComponent();
            // A new menu bar and popup are built on every render, so selection state always
            // reflects the current time range.
            MenuBar timeRangeMenuBar = new MenuBarImpl("timeRangeMenuBar");
            TimeRange current = topLevelComponent.getTimeRange();
            PopupMenu timeRangeMenu = createTimeRangeMenu(renderContext, rootComponent, current);
            timeRangeMenu.setLabel(getTimeRangeLabel(renderContext, topLevelComponent));
            timeRangeMenuBar.addOption(timeRangeMenu);
            // Written before the menu bar with advanced false, so the icon carries an inline
            // onclick script.
            renderIcon(renderContext, rootComponent, current, false);
            timeRangeMenuBar.render(renderContext);
        } else {
            PageHeaderUtils.renderTimeRangeMenu(renderContext);
        }
    }

    private static PopupMenu createTimeRangeMenu(ComponentContext componentContext,
                                                 RootComponent rootComponent,
                                                 TimeRange current) {
        String path = rootComponent.getPath();
        RootViewComponent rootViewComponent = rootComponent.getRootViewComponent();
        boolean allowCustom = rootViewComponent.isCustomTimeRangeAllowed();
        List<TimeRange> ranges = rootViewComponent.getTimeRanges();
        PopupMenu timeRangeMenu = new PopupMenu("timeRangeLabel", Constants.I18N, "radio");
        CustomTimeRangeOption custom = null;
        // The custom entry is added, and placed first, only when the root view allows custom
        // ranges and a custom time range view id exists for this context.
        if (allowCustom && TimeRangeUtils.getCustomTimeRangeViewId(componentContext) != null) {
            custom = new CustomTimeRangeOption(path);
            timeRangeMenu.addOption(custom);
        }

        boolean currentSelected = false;
        Iterator<TimeRange> it = ranges.iterator();
        // i is the option's position in the list returned here, and it is sent as the timeRange
        // action parameter.
        for (int i = 0; it.hasNext(); i++) {
            TimeRange timeRange = it.next();
            // Matching uses equals against the top-level component's current range, so at most one
            // option per equal range is marked.
            boolean selected = timeRange.equals(current);
            if (selected) {
                currentSelected = true;
            }
            timeRangeMenu.addOption(new TimeRangeOption(timeRange, i, path, selected));
        }
        if (custom != null) {
            // The custom entry is selected exactly when no listed range matched: with ranges A and
            // B and current range C, custom is selected. Without a custom entry and without a
            // match, nothing is selected.
            custom.setSelected(!currentSelected);
        }

        return timeRangeMenu;
    }

    private static class TimeRangeOption extends AbstractMenuOption {
        private final TimeRange timeRange;
        private final String index;
        private final String path;
        private final boolean selected;

        private TimeRangeOption(TimeRange timeRange, int index, String path, boolean selected) {
            this.timeRange = timeRange;
            // The index is kept as a string because it is only ever concatenated into the action
            // script.
            this.index = String.valueOf(index);
            this.path = path;
            this.selected = selected;
        }

        public boolean isSelected() {
            return selected;
        }

        public String getLabel(ComponentContext componentContext) {
            return timeRange.getName(componentContext.getLocale());
        }

        public String getScript(ComponentContext componentContext) {
            // Produces a call like Portal.fireAction(path, '_action=setTimeRange&timeRange=2') for
            // the third range.
            return "Portal.fireAction('" + path + "', '" + "_action"
                + "=setTimeRange&timeRange=" + index + "')";
        }
    }

    private static class CustomTimeRangeOption extends AbstractMenuOption {
        private final String path;
        /**
         * Starts false and is set once by createTimeRangeMenu after all ranges have been compared.
         */
        protected boolean selected;

        private CustomTimeRangeOption(String path) {
            this.path = path;
        }

        public String getLabel(ComponentContext componentContext) {
            return Constants.I18N.getString(componentContext.getLocale(), "custom");
        }

        public String getScript(ComponentContext componentContext) {
            // Selecting the custom entry fires showTimeRangeView on the same path.
            return "Portal.fireAction('" + path + "', '" +
                "_action" + "=showTimeRangeView')";
        }

        protected boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
