package com.raldaro.wcf.portal.editors;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.StdType;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.editors.util.EditOption;
import com.raldaro.wcf.portal.menu.ActionItem;
import com.raldaro.wcf.portal.menu.Menu;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds and creates the static editor of a data type (the editor class that the "wcf" config type
 * of the data type names), and builds the edit options for enum values.
 */
public final class TypeEditorUtils {
    private static final Log LOG = LogFactory.getLog(TypeEditorUtils.class);
    private static final String ENUM_EDIT_MODE_PREFIX = "enum.";

    private TypeEditorUtils() {
    }

    /** Creates an editor of the given class below the path; null when it cannot be created. */
    @Nullable
    public static TypeEditor createEditor(@Nullable Class<?> editorClass, @NotNull String path, @Nullable Type type,
                                          @NotNull TriState list) {
        if (editorClass == null) {
            return null;
        }
        try {
            TypeEditor editor = (TypeEditor) editorClass.newInstance();
            editor.init(path, type, list);
            return editor;
        } catch (Exception e) {
            LOG.error("Cannot create type editor " + editorClass.getName(), e);
            return null;
        }
    }

    /** The editor class of the config type that stands for the data type, or null when it has none. */
    @Nullable
    public static Class<?> getEditorClass(@Nullable Type type) {
        if (type == null) {
            return null;
        }
        for (Map.Entry<ConfigType, Class<?>> e : ConfigTypeRegistry.getWCFTypesWithEditors().entrySet()) {
            if (type.equals(ConfigTypeRegistry.getWcfTypeFromConfigType(e.getKey()))) {
                return e.getValue();
            }
        }
        return null;
    }

    public static boolean hasStaticEditor(@Nullable Type type) {
        return getEditorClass(type) != null;
    }

    /**
     * Creates the static editor of the "wcf" type of the given name, or returns null when that type
     * has no editor.
     */
    @Nullable
    public static TypeEditor getStaticEditor(@Nullable Object value, @NotNull String typeName, @NotNull TriState list,
                                             @NotNull String path) {
        ConfigType configType;
        try {
            configType = ConfigTypeRegistry.getType("wcf", typeName);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (configType == null || configType.getEditorClass() == null) {
            return null;
        }
        return createEditor(configType.getEditorClass(), path, ConfigTypeRegistry.getWcfTypeFromConfigType(configType), list);
    }

    /** The "set to" option of a type with a static editor, or null when the type has none. */
    @Nullable
    public static ActionItem getStaticEditOption(@Nullable Type type, @Nullable Object value, @NotNull Locale locale) {
        if (!hasStaticEditor(type)) {
            return null;
        }
        return new ActionItem(Constants.I18N.getString(locale, "setTo", type.getName(locale)), "static");
    }

    /**
     * Adds one option for each enum value, to the menu when one is given and else to the options;
     * each option's edit mode is "enum." and the value's key.
     */
    public static void addEnumOptions(@NotNull Collection<? extends DataObject> enums, @Nullable Menu menu,
                                      @Nullable Set<EditOption> options, boolean addAll, @NotNull Locale locale) {
        int index = 0;
        for (DataObject instance : enums) {
            String key = getEnumKey(instance, index++);
            String action = ENUM_EDIT_MODE_PREFIX + key;
            String text = String.valueOf(instance);
            if (menu != null) {
                menu.addMenuItem(new ActionItem(text, action));
            } else if (options != null) {
                options.add(new EditOption(text, action));
            }
        }
    }

    /** The key a type holds its static instance under: the key property's value, else its position. */
    private static String getEnumKey(DataObject instance, int index) {
        Object keyProperty = instance.getType().getAnnotation(StdType.KEY_PROPERTY_ANNOTATION);
        if (keyProperty instanceof String) {
            return String.valueOf(instance.get((String) keyProperty, null));
        }
        return Integer.toString(index);
    }

    /** Writes the options as items of an open menu list. */
    public static void renderEditMenuOptions(@NotNull Set<EditOption> options, @NotNull RenderContext renderContext)
            throws IOException {
        Writer out = renderContext.getOut();
        for (EditOption option : options) {
            out.append("<li wcf:option=\"").append(StringEscapeUtils.escapeHtml(option.getValue())).append("\">")
               .append(StringEscapeUtils.escapeHtml(option.getLabel())).append("</li>");
        }
    }
}
