package com.raldaro.wcf.portal.editors.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.EnumConfigType;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of the configuration tree for one property, or for one instance of a many-valued
 * property. The index tells which: -2 is the property itself, -3 the row that adds an instance,
 * and an instance holds its position, -1 when it is the only one and Integer.MAX_VALUE when it is
 * the last of several.
 */
public class PropertyNode extends ConfigurationTreeNode {
    private static final String ID_SEPARATOR = "@|^";
    private static final int PROPERTY_INDEX = -2;
    private static final int ADD_INDEX = -3;

    private final ConfigProperty property;
    private Object value;
    private int index;
    private final boolean override;
    private boolean clearIfSet;

    public PropertyNode(@NotNull String uniqueId, @NotNull ConfigProperty property, @Nullable Object value, int index,
                        boolean selectable, boolean override) {
        this(uniqueId, property, value, index, selectable, override, false);
    }

    public PropertyNode(@NotNull String uniqueId, @NotNull ConfigProperty property, @Nullable Object value, int index,
                        boolean selectable, boolean override, boolean clearIfSet) {
        super(value instanceof ConfigDataObject ? (ConfigDataObject) value : null, uniqueId, property.getName(),
              selectable);
        this.property = property;
        this.value = value;
        this.index = index;
        this.override = override;
        this.clearIfSet = clearIfSet;
    }

    @NotNull
    public ConfigProperty getProperty() {
        return property;
    }

    @Nullable
    public Object getValue() {
        return value;
    }

    public void setValue(@Nullable Object value) {
        this.value = value;
    }

    /** The property's default; instances of a many-valued property have none. */
    @Nullable
    public Object getDefault() {
        return isInstance() ? null : property.getDefault();
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** True for the node of a many-valued property itself, not for its instances or its add row. */
    public boolean isMany() {
        return property.isMany() && index == PROPERTY_INDEX;
    }

    public boolean isOverride() {
        return override;
    }

    public boolean isClearIfSet() {
        return clearIfSet;
    }

    public void setClearIfSet(boolean clearIfSet) {
        this.clearIfSet = clearIfSet;
    }

    public boolean isRequired() {
        return property.isRequired();
    }

    /** A property is shown dim while it holds no value of its own. */
    public boolean isDim(@NotNull ComponentContext componentContext) {
        return value == null && !clearIfSet;
    }

    @Override
    public String getText(@NotNull Locale locale) {
        if (isInstance()) {
            return property.getName(locale) + " " + (getIsManyIndex() + 1);
        }
        return property.getName(locale);
    }

    /** The tooltip of a column: the property's description on its name, none elsewhere. */
    @Nullable
    public String getTooltip(@NotNull Locale locale, int column) {
        return column == 0 ? property.getDescription(locale) : null;
    }

    public String getDisplayType(@NotNull ComponentContext componentContext) {
        return property.getValueType().getName(componentContext.getLocale());
    }

    /**
     * The value shown in the value column: the node's own value, else the default; a list as the text of its items, a
     * configuration object by its label, as the value cell shows one.
     */
    @Nullable
    public Object getDisplayValue(@NotNull ComponentContext componentContext) {
        if (index == ADD_INDEX) {
            return null;
        }
        Object shown = value != null ? value : getDefault();
        if (shown instanceof List) {
            List<Object> items = new ArrayList<Object>();
            for (Object item : (List<?>) shown) {
                items.add(item instanceof ConfigDataObject ? ((ConfigDataObject) item).getLabel(componentContext.getLocale()) : item);
            }
            return ComponentUtils.getText(componentContext, items);
        }
        return shown;
    }

    /** The position of this instance within its property's values, or -1 for a node that is no instance. */
    public int getIsManyIndex() {
        if (!isInstance()) {
            return -1;
        }
        SimpleTreeNode parent = getParent();
        return parent == null ? -1 : parent.getChildren().indexOf(this);
    }

    private boolean isInstance() {
        return index != PROPERTY_INDEX && index != ADD_INDEX;
    }

    /**
     * Reads the instance positions out of a node id, outermost first. An instance's id part is its
     * property's name followed by a number, right after the part that names the property.
     */
    @NotNull
    public static List<Integer> getIsManyIndices(@Nullable String nodeId) {
        List<Integer> indices = new ArrayList<Integer>();
        if (nodeId == null) {
            return indices;
        }
        String[] parts = nodeId.split(java.util.regex.Pattern.quote(ID_SEPARATOR));
        for (int i = 1; i < parts.length; i++) {
            String previous = parts[i - 1];
            String part = parts[i];
            if (part.length() > previous.length() && part.startsWith(previous)
                && part.substring(previous.length()).matches("\\d+")) {
                indices.add(Integer.valueOf(part.substring(previous.length())));
            }
        }
        return indices;
    }

    /** Gives an enum default in the data-object form that enum values are held in. */
    @Nullable
    public static Object getEnumDataObject(@NotNull EnumConfigType type, @Nullable Object value) {
        if (value instanceof Enum) {
            return type.getEnumDataObject(((Enum<?>) value).name());
        }
        if (value instanceof String) {
            return type.getEnumDataObject((String) value);
        }
        return value;
    }
}
