package com.raldaro.wcf.components.input;

import com.raldaro.wcf.core.component.ComponentContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface to indicate that the particular component is a selection component
 * with a single current item.  Possible examples are:
 * a single select list, combo box or radio button list.
 */
public interface SingleSelectionComponent
        extends InputComponent
{
    /**
     * Declared never null, so callers need no null check.
     */
    @NotNull
    public List<?> getItems(@NotNull ComponentContext componentContext);

    /**
     * May return null, so callers must handle a missing current item.
     */
    @Nullable
    public Object getCurrentItem(@NotNull ComponentContext componentContext);
}
