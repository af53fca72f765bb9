package com.raldaro.wcf.core.module.config.wcfdo;

import com.raldaro.wcf.data.wcfdo.SimpleProperty;
import com.raldaro.wcf.data.wcfdo.TriState;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"RawUseOfParameterizedType"})
public interface ConfigProperty extends SimpleProperty<ConfigType, ConfigProperty>, Cloneable {

    @SuppressWarnings("IncompleteEnum")
    enum Level {
        simple, advanced;
    }

    @SuppressWarnings("IncompleteEnum")
    enum Tag {
        legacy, deprecated, allowSizeMismatchOnOverride
    }

    @SuppressWarnings("IncompleteEnum")
    enum EditMode {
        runtimeValue, staticValue, either;
    }

    /**
     * The type of a property. All properties must be either a primitive or enumerated primitive
     * type or be an instance of a ConfigType.
     */
    @NotNull
    ConfigType getValueType();

    /**
     * Same as {@link #getValueType()}.
     */
    @Deprecated
    @NotNull
    ConfigType getType();

    // Returns a TriState rather than a boolean, so a third answer besides true and false is
    // possible. getIgnoreList is a plain boolean.
    TriState getList();

    boolean getIgnoreList();

    boolean isRequired();

    Level getLevel();

    EditMode getEditMode();

    boolean isOverrideable();

    boolean hasTag(@NotNull Tag tag);

    // ConfigTypeRegistry sets this to false for every property whose value type is a leaf.
    void setContainment(boolean containment);

    String getEditorOption(String key);
}
