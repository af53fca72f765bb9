package com.raldaro.forge.ui.core.entities;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.datasupport.events.EventEmitter;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.data.Template;
import com.raldaro.forge.ui.core.module.base.Image;
import com.raldaro.forge.ui.core.module.configurations.Configuration;
import com.raldaro.forge.ui.core.module.icons.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An {@code Entity} is any object running on server side with
 * a split client side object for rendering its state or managing
 * its events.
 */
public interface Entity extends Writable, EventEmitter {

    /**
     * Renders the text intended to be shown to the user aligning
     * it when it is {@code null}.
     *
     * @param value The value to render.
     * @param alignment The alignment to use.
     * @return A rendered value for the object.
     */
    @NotNull
    Object renderText(@Nullable Object value, @Nullable KeyedObject alignment);

    /**
     * Renders a number intended to be shown to the user using the
     * specified configuration.
     *
     * @param value The value to render.
     * @param alignment The alignment to use.
     * @param configuration the configuration to use.
     * @return A rendered value for the object.
     */
    @NotNull
    Object renderNumber(@Nullable Number value, @Nullable KeyedObject alignment, @NotNull Configuration configuration);

    /**
     * Renders a number intended to be shown to the user using the
     * specified configuration and the given format.
     *
     * @param value The value to render.
     * @param alignment The alignment to use.
     * @param format The format to use.
     * @param configuration the configuration to use.
     * @return A rendered value for the object.
     */
    @NotNull
    Object renderNumberAs(@Nullable Number value, @Nullable KeyedObject alignment,
            @Nullable KeyedObject format, @NotNull Configuration configuration);

    /**
     * Renders an icon intended to be shown to the user.
     *
     * @param icon The icon to render.
     * @param maxWidth The maximum width to occupy.
     * @param maxHeight The maximum height to occupy.
     * @return A rendered value for the object.
     */
    @NotNull
    Object renderIcon(@NotNull Icon icon, @NotNull Integer maxWidth, @NotNull String maxHeight);

    /**
     * Renders an image intended to be shown to the user with the
     * given maximum size.
     *
     * @param image The image to render.
     * @param maxWidth The maximum width to occupy.
     * @param maxHeight The maximum height to occupy.
     * @param alignment The alignment of the resource.
     * @return A rendered value for the object.
     */
    @NotNull
    Object renderImage(@NotNull Image image, @NotNull Integer maxWidth,
            @NotNull Integer maxHeight, @NotNull KeyedObject alignment);

    /**
     * Renders a palette symbol to be shown to the user.
     *
     * @param symbol The symbol to render.
     * @param alignment The alignment of the symbol.
     * @return A rendered value for the object.
     */
    @NotNull
    Object renderPaletteSymbol(@NotNull Writable symbol, @Nullable KeyedObject alignment);

    /**
     * Renders a list of objects intended for UI rendering.
     *
     * @param type The type of the objects in the list.
     * @param objects The objects to render.
     * @param alignment The alignment to set for the rendered UIs.
     * @param separator The separator to add between objects.
     * @param renderFunction The render function to call. It must not
     * be {@code null} and must accept an argument of the given type.
     * @return A rendered value for the list.
     */
    @NotNull
    Object renderList(@NotNull Type type, @NotNull DataList<?> objects, @Nullable KeyedObject alignment,
            @NotNull Object separator, @NotNull Function renderFunction);

    /**
     * Renders a template rendered with the given configuration and
     * the given parameters.
     *
     * @param template The template to render.
     * @param configuration The configuration to render the string templates
     * of the template rich texts with.
     * @param parameters The parameters to apply to the template.
     * @return A rendered value for the template.
     */
    @NotNull
    Object renderTemplate(@NotNull Template template, @Nullable KeyedObject configuration, @NotNull DataList<?> parameters);

    /**
     * Expands the given template and the given arguments into a single
     * expanded string.
     *
     * @param template The template to expand.
     * @param arguments The arguments to apply to the template. An
     * argument occurs when a non-null value are in the given {@code DataList}.
     * Arguments are applied to template in positional order.
     * @return The expanded template string.
     */
    @NotNull
    String expand(@NotNull Template template, @NotNull DataList<String> arguments);

    /**
     * Grouped changes are dispatched atomically to the target
     * client once {@link #processChanges()} to the object is called.
     * This allows sending an entire set of changes with its latest
     * state to avoid rendering inconsistent state on client side.
     * If not called, each single change is sent to the client
     * individually and atomically.
     */
    void addGroupedChange();

    /**
     * Processes all the changes generated between the call to this
     * method and the call to {@link #addGroupedChange()}. Note that
     * changes are still processed and so cannot be reverted.
     */
    void processChanges();
}
