package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.portal.util.SimpleWindow;
import com.raldaro.wcf.portal.viewcomponents.BaseContainerViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.awt.Color;
import java.util.Collection;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The iterator layout: its one window is repeated for each object of a list, and each copy gets its object in the context under the
 * configured key.
 */
public class IteratorLayout extends BaseContainerViewComponent {

    /** The background of the copies, or <code>null</code> to keep the view's. */
    @Nullable
    public Color viewBgColor;

    /** The background of every second copy, or <code>null</code> for the theme's. */
    @Nullable
    public Color alternateViewBgColor;

    /** Set to <code>true</code> when every second copy gets the alternate background. */
    public boolean enableAlternateViewBgColor;

    /**
     * Constructs the layout.
     *
     * @param builder The settings of the component.
     */
    public IteratorLayout(@NotNull BaseViewComponent.Builder builder) {
        super(builder);
        loadColors();
    }

    @Override
    protected void reloadViewConfiguration() {
        super.reloadViewConfiguration();
        loadColors();
    }

    private void loadColors() {
        ConfigDataObject config = getConfiguration();
        viewBgColor = config.getType().hasProperty("viewBgColor") ? (Color) config.get("viewBgColor") : null;
        alternateViewBgColor = config.getType().hasProperty("alternateViewBgColor") ? (Color) config.get("alternateViewBgColor") : null;
        enableAlternateViewBgColor = config.getType().hasProperty("enableAlternateViewBgColor") && config.getBoolean("enableAlternateViewBgColor");
    }

    /**
     * Returns the component of the window repeated: the first nested component.
     *
     * @return The first nested component.
     */
    @NotNull
    public ViewComponent getFirstViewComponent() {
        Iterator<ViewComponent> it = components.values().iterator();
        if (!it.hasNext()) {
            throw new IllegalStateException("Iterator layout without a window: " + getViewId());
        }
        return it.next();
    }

    /**
     * Returns whether the copies show a border, as the repeated window is configured.
     *
     * @return <code>true</code> when the copies show a border.
     */
    public boolean getWindowHasBorder() {
        ConfigDataObject windowConfig = getFirstViewComponent().getWindowConfiguration();
        return windowConfig != null && windowConfig.getType().hasProperty("showBorder") && windowConfig.getBoolean("showBorder");
    }

    /**
     * Returns the context key each copy gets its object under.
     *
     * @return The context key.
     */
    public String getKey() {
        return getConfiguration().getString("key");
    }

    /**
     * Makes one copy of the repeated window for each object, each with its object in its context under the key.
     *
     * @param componentContext The context of the request.
     * @param objects The objects.
     */
    public void replicateWindow(@NotNull ComponentContext componentContext, @NotNull Collection<?> objects) {
        ViewComponent first = getFirstViewComponent();
        Window template = first.getWindow();
        components.clear();
        components.put(first.getId(), first);
        String key = getKey();
        int i = 0;
        for (Object object : objects) {
            ViewComponent copy = i == 0 ? first : createViewComponent(new SimpleWindow(template.getId() + '_' + i, template.getViewId()),
                    template.getId() + '_' + i, first.hasTitle());
            components.put(copy.getId(), copy);
            copy.getContext().put(key, object);
            copy.getContext().put("currentItemCounter", i + 1);
            i++;
        }
    }
}
