/*
 * Turns a layout tree into nested maps for the client. Each node becomes a map with a "type" tag
 * of layout, child, separator or spacer, its guid, and optionally a style taken from the
 * "cssClass" field and a constraints map. A layout recurses into its children in order, keeps the
 * results under "config.specs" and uses its type name as "id". Constraints are flattened property
 * by property from their structure type, and the visitor holds no state.
 */
package com.raldaro.forge.ui.views.custom;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.module.viewdefinitions.ChildRef;
import com.raldaro.forge.ui.core.module.viewdefinitions.Layout;
import com.raldaro.forge.ui.core.module.viewdefinitions.LayoutChild;
import com.raldaro.forge.ui.core.module.viewdefinitions.LayoutChildVisitor;
import com.raldaro.forge.ui.core.module.viewdefinitions.Separator;
import com.raldaro.forge.ui.core.module.viewdefinitions.Spacer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ClientSpecVisitor implements LayoutChildVisitor<Map<String, Object>> {
    public ClientSpecVisitor() {
    }

    @Override
    public Map<String, Object> visit(@NotNull Layout layout) {
        List<? extends LayoutChild> children = layout.getChildren();
        List<Object> childSpecs = new ArrayList<Object>(children.size());
        for (LayoutChild child : children) {
            childSpecs.add(child.accept(this));
        }
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("specs", childSpecs);
        Map<String, Object> spec = new HashMap<String, Object>();
        spec.put("type", "layout");
        // The id of a layout is its type's name, while a child's id is the referenced child's
        // name.
        spec.put("id", layout.getType().getName());
        spec.put("config", config);
        KeyedObject style = layout.getStyle();
        if (style != null) {
            // Only the "cssClass" field of the style is sent; a missing style leaves no "style"
            // key.
            spec.put("style", style.get("cssClass"));
        }
        Map<String, ?> constraints = getClientConstraints(layout);
        if (constraints != null) {
            spec.put("constraints", constraints);
        }
        spec.put("guid", layout.getGuid());
        return spec;
    }

    @Override
    public Map<String, Object> visit(@NotNull ChildRef childRef) {
        Map<String, Object> spec = new HashMap<String, Object>();
        spec.put("type", "child");
        spec.put("id", childRef.getName());
        KeyedObject style = childRef.getStyle();
        if (style != null) {
            spec.put("style", style.get("cssClass"));
        }
        Map<String, ?> constraints = getClientConstraints(childRef);
        if (constraints != null) {
            spec.put("constraints", constraints);
        }
        spec.put("guid", childRef.getGuid());
        return spec;
    }

    @Override
    public Map<String, Object> visit(@NotNull Separator separator) {
        Map<String, Object> spec = new HashMap<String, Object>();
        spec.put("type", "separator");
        KeyedObject style = separator.getStyle();
        if (style != null) {
            spec.put("style", style.get("cssClass"));
        }
        Map<String, ?> constraints = getClientConstraints(separator);
        if (constraints != null) {
            spec.put("constraints", constraints);
        }
        spec.put("guid", separator.getGuid());
        return spec;
    }

    @Override
    public Map<String, Object> visit(@NotNull Spacer spacer) {
        Map<String, Object> spec = new HashMap<String, Object>();
        spec.put("type", "spacer");
        spec.put("guid", spacer.getGuid());
        Map<String, ?> constraints = getClientConstraints(spacer);
        if (constraints != null) {
            spec.put("constraints", constraints);
        }
        return spec;
    }

    @Nullable
    private static Map<String, ?> getClientConstraints(@NotNull LayoutChild layoutChild) {
        Writable constraint = layoutChild.getConstraint();
        // With no constraint the key is left out rather than sent as an empty map.
        if (constraint != null) {
            return getConstraintSpec(constraint);
        }
        return null;
    }

    @NotNull
    private static Map<String, ?> getConstraintSpec(@NotNull Structure constraint) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Property p : constraint.getType().getProperties()) {
            Type valueType = p.getValueType();
            // Enum-typed properties are reduced to their "value" field, structure-typed ones are
            // flattened the same way recursively, and anything else is passed through as it is.
            Object value = StandardType.ENUM.isAssignableFrom(valueType) ?
                getEnumValue((Structure)constraint.get(p)) :
                StandardType.STRUCTURE.isAssignableFrom(valueType) ?
                getNestedSpec((Structure)constraint.get(p)) :
                constraint.get(p);
            // Null values are dropped, so a property with no value has no key and the map may be
            // empty.
            if (value != null) {
                map.put(p.getName(), value);
            }
        }
        return map;
    }

    @Nullable
    private static Map<String, ?> getNestedSpec(@Nullable Structure structure) {
        return structure == null ? null : getConstraintSpec(structure);
    }

    @Nullable
    private static Object getEnumValue(@Nullable Structure structure) {
        return structure == null ? null : structure.get("value");
    }
}
