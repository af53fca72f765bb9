/*
 * Holds the parsed layout state of a key-value view: loadConfig rebuilds the groups of item
 * configurations, the layout, the items per row, the column count and three CSS style strings from
 * the view's configuration, and renderers such as the PDF one read these package-visible fields
 * afterwards. Because each call overwrites the fields, loadConfig has to run before they are read
 * for a render. Items are numbered across all groups in configuration order.
 */
package com.raldaro.wcf.components.keyvalue;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The key-value view: groups of items, each a label with its value (and a state), laid out as a
 * grid of itemsPerRow items. loadConfig reads the configuration before each rendering.
 */
public class KeyValueComponent extends AtomicViewComponent {
    public static final String ID = "wcf.key-value";
    public static final ComponentInfo INFO = ComponentManager.getViewComponentInfo(ID);

    /**
     * Default used until loadConfig runs and whenever no layout is set.
     */
    Layout layoutStyle = Layout.grid;
    /** The cells an item takes: label and value, and the state when an item has one. */
    int numColumns = 2;
    int itemsPerRow = 1;
    boolean isStateDefined;
    String labelStyle;
    String valueStyle;
    String stateStyle;
    final List<KeyValueGroupConfig> groups = new ArrayList<KeyValueGroupConfig>();

    public KeyValueComponent(@NotNull BaseViewComponent.Builder builder) {
        super(builder);
    }

    public void loadConfig(@NotNull ComponentContext componentContext) {
        ConfigDataObject config = getConfiguration();
        groups.clear();
        isStateDefined = false;
        // The configured enum name must match a Layout constant exactly, otherwise valueOf throws
        // IllegalArgumentException.
        Layout layout = config.isSet("layout") ? Layout.valueOf(config.getEnumValue("layout")) : null;
        layoutStyle = layout == null ? Layout.grid : layout;
        // Clamped to at least 1, so a configured 0 or negative value lays out one item per row.
        itemsPerRow = config.isSet("items-per-row") ? Math.max(1, config.getInt("items-per-row")) : 1;
        // Counts across groups, not per group: with two groups of 2 and 3 items the numbers run 0
        // to 4, giving each item a unique number.
        int itemNumber = 0;
        for (ConfigDataObject groupConfig : config.<ConfigDataObject>getList("groups")) {
            KeyValueGroupConfig group = new KeyValueGroupConfig();
            for (ConfigDataObject itemConfig : groupConfig.<ConfigDataObject>getList("items")) {
                group.items.add(new KeyValueItemConfig(componentContext, itemConfig, itemNumber++));
                // A single item with a state is enough for the whole view to reserve a state
                // column.
                isStateDefined |= itemConfig.isSet("state");
            }
            groups.add(group);
        }
        // Overlay puts the state over the value, so it never needs a third cell: grid or grid2
        // with any state gives 3, overlay gives 2 either way.
        numColumns = isStateDefined && layoutStyle != Layout.overlay ? 3 : 2;
        labelStyle = getStyle(componentContext, config, "label-format");
        valueStyle = getStyle(componentContext, config, "value-format");
        stateStyle = getStyle(componentContext, config, "state-format");
    }

    private static String getStyle(ComponentContext componentContext, ConfigDataObject config, String property) {
        ConfigDataObject format = config.isSet(property) ? config.getDataObject(property) : null;
        if (format == null) {
            return null;
        }
        String css = new KeyValueColumnFormat(componentContext, format).getCssStyle();
        // An empty CSS string is turned into null so callers only need to test for null.
        return css.length() == 0 ? null : css;
    }

    /** Whether the view sits in a portal page that the user edits. */
    public boolean allowPortalEditing() {
        return getConfiguration().getBoolean("allowPortalEditing");
    }

    @Override
    public void reloadViewConfiguration() {
        super.reloadViewConfiguration();
    }
}
