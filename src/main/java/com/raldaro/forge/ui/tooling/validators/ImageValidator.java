package com.raldaro.forge.ui.tooling.validators;

import com.raldaro.forge.ui.core.module.base.Image;
import com.raldaro.forge.ui.core.module.base.Size;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

/**
 * A validator that validates {@link Image images}.
 */
public class ImageValidator
    extends BaseDefinitionValidator<Image> {
    /**
     * The constructor.
     *
     * @param definition The definition to validate.
     * @param locale     The locale to use for messages.
     */
    ImageValidator(@NotNull final Image definition, @NotNull final Locale locale) {
        this(definition, locale, false);
    }

    /**
     * The constructor.
     *
     * @param definition            The definition to validate.
     * @param locale                The locale to use for messages.
     * @param showAggregatedMessage Whether to show the aggregated message whenever possible or not.
     */
    public ImageValidator(@NotNull final Image definition,
                          @NotNull final Locale locale,
                          @NotNull final Boolean showAggregatedMessage) {
        super(definition, locale, showAggregatedMessage);
    }

    /**
     * A name error ends validation before the base checks. Each declared size must match its image
     * in both width and height. Unlike icons, images need not be square.
     */
    @Override
    public void validate() {
        validateNameIsConstantLike();
        if (log.hasErrors()) {
            return;
        }
        super.validate();
        final List<Size> sizes = definition.getSizes();
        for (final Size size : sizes) {
            // Any IOException, whether the file is missing or unreadable, is reported as a missing
            // size.
            try {
                final InputStream inputStream =
                    definition.getNamespace().getResourceStream(definition.getImagePath(size));
                // The whole resource is read into memory and its stream closed before decoding, so
                // decoding works from the byte array.
                final byte[] rawData;
                try {
                    rawData = IOUtils.toByteArray(inputStream);
                } finally {
                    inputStream.close();
                }
                final BufferedImage image = ImageIO.read(new ByteArrayInputStream(rawData));
                if (image == null) {
                    throw new IOException("No image reader could decode the resource");
                }
                final int width = image.getWidth();
                final int height = image.getHeight();
                if (width != size.getWidth() || height != size.getHeight()) {
                    log.error(Message.createPath("sizes"), "imageSizeMismatch", new Size(width, height), size);
                }
            } catch (final IOException ex) {
                log.error(Message.createPath("sizes"), "imageSizeMissing", size, definition.getImagePath(size));
            }
        }
    }
}
