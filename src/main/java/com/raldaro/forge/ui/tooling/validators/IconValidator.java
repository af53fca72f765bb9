/*
 * Checks that every image file declared by an icon definition can be read and has the declared
 * pixel size. Once the name and inherited checks pass, it walks locales, then themes, then states,
 * then sizes. For each combination it asks the definition for a file path and reads that file from
 * the namespace's resources. A null list at any level skips that branch without a message. Each
 * failing file adds its own error, so one run can report many files.
 */
package com.raldaro.forge.ui.tooling.validators;

import com.raldaro.forge.ui.core.module.base.Size;
import com.raldaro.forge.ui.core.module.icons.Icon;
import com.raldaro.forge.ui.core.module.icons.IconLocale;
import com.raldaro.forge.ui.core.module.icons.IconState;
import com.raldaro.forge.ui.core.module.icons.IconTheme;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.jetbrains.annotations.NotNull;

/**
 * A validator that validates {@link Icon icons}.
 */
public class IconValidator
    extends BaseDefinitionValidator<Icon> {
    /**
     * The constructor.
     *
     * @param definition The definition to validate.
     * @param locale     The locale to use for messages.
     */
    IconValidator(@NotNull final Icon definition, @NotNull final Locale locale) {
        // Defaults to not showing the aggregated message.
        this(definition, locale, false);
    }

    /**
     * The constructor.
     *
     * @param definition            The definition to validate.
     * @param locale                The locale to use for messages.
     * @param showAggregatedMessage Whether to show the aggregated message whenever possible or not.
     */
    public IconValidator(@NotNull final Icon definition,
                         @NotNull final Locale locale,
                         @NotNull final Boolean showAggregatedMessage) {
        super(definition, locale, showAggregatedMessage);
    }

    @Override
    public void validate() {
        validateNameIsConstantLike();
        // Any error already in the log, such as a name that is not constant-like, stops validation
        // before the inherited and file checks.
        if (log.hasErrors()) {
            return;
        }
        super.validate();
        // Elements are cast to IconLocale, IconTheme and IconState below, so each list has to hold
        // only those types or a ClassCastException escapes.
        final List<Object> locales = definition.get("locales");
        if (locales == null) {
            return;
        }
        for (final Object iconLocale : locales) {
            final List<Object> themes = ((IconLocale) iconLocale).get("themes");
            final String localeName = ((IconLocale) iconLocale).getName();
            if (themes == null) {
                continue;
            }
            for (final Object iconTheme : themes) {
                final List<Object> states = ((IconTheme) iconTheme).get("states");
                final String themeName = ((IconTheme) iconTheme).getName();
                if (states == null) {
                    continue;
                }
                for (final Object iconState : states) {
                    final List<Integer> sizes = ((IconState) iconState).getSizes();
                    final String stateName = ((IconState) iconState).getName();
                    if (sizes == null) {
                        continue;
                    }
                    for (final Integer size : sizes) {
                        // The path is derived from the locale, theme and state names plus the
                        // numeric size.
                        final String filePath = definition.getIconPath(localeName, themeName, stateName, size);
                        try (final InputStream inputStream =
                                 definition.getNamespace().getResourceStream(filePath)) {
                            final BufferedImage image = ImageIO.read(inputStream);
                            // ImageIO.read returns null when no registered reader recognizes the
                            // data. Throwing IOException here routes that case to the load-error
                            // branch.
                            if (image == null) {
                                throw new IOException("Unsupported image format: " + filePath);
                            }
                            final int width = image.getWidth();
                            final int height = image.getHeight();
                            inputStream.close();
                            // One number stands for both dimensions. Declared size 32 with a 32×24
                            // file fails on height and reports the actual Size(32, 24).
                            if (width != size || height != size) {
                                log.error(Message.createPath("sizes"), "iconSizeMismatch", new Size(width, height), filePath, size);
                            }
                        } catch (final FileNotFoundException ex) {
                            // Catching FileNotFoundException before its superclass IOException
                            // reports an absent file as missing rather than as a load error.
                            log.error(Message.createPath("sizes"), "iconSizeMissing", localeName, themeName, stateName, size, filePath);
                        } catch (final IOException ex) {
                            // Covers the remaining read failures, including the undecodable format
                            // raised above.
                            log.error(Message.createPath("sizes"), "iconSizeLoadError", localeName, themeName, stateName, size, filePath);
                        }
                    }
                }
            }
        }
    }
}
