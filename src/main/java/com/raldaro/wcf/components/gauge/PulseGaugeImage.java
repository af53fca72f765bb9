package com.raldaro.wcf.components.gauge;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.theme.Palette;
import com.raldaro.wcf.core.component.theme.PaletteEntry;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.sizing.ComponentSizing;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.jclass.util.swing.encode.EncoderException;
import com.raldaro.wcf.jclass.util.swing.encode.JCEncodeComponent;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * The image version of a Pulse gauge. This is used to handle color, theme and component level properties.
 */
public class PulseGaugeImage {
    private static final Log LOG = LogFactory.getLog(PulseGaugeImage.class);

    /**
     * Shared by all instances and keyed by createId. Gauges with the same size, direction and
     * colors reuse one encoded PNG. Entries are never removed.
     */
    private static final Map<String, byte[]> IMAGES = new HashMap<String, byte[]>();

    private static final float EMPTY_SPACE_RATIO = 0.2f;

    private static final String BACKGROUND = "backgroundColor";
    private static final String ARROW_COLOR = "arrowColor";
    private static final String DIRECTION = "direction";
    private static final String FADE_TO_BACKGROUND = "fadeToBackground";
    private static final String RIGHT = "right";
    private static final String LEFT = "left";
    private static final String UP = "up";
    private static final String DOWN = "down";

    private static final int ID_SIZE = 128;

    private double currentValue;

    private double maxValue;

    private double maxSpeed = 1.0;

    private int pulseWidth;

    private int pulseHeight;

    /**
     * How the pulse should be shown on screen.  One of 'up', 'down', 'left' or 'right'.
     * This dictates the shape of the arrows.
     */
    private String direction;

    /**
     * The head color of the arrow.
     */
    private Color headColor;

    /**
     * The background color for the pulse.
     */
    private Color backgroundColor;

    /**
     * The bytes of the underlying image.
     */
    private byte[] imageBytes;

    public PulseGaugeImage(final @NotNull ComponentContext componentContext, @NotNull final ConfigDataObject dataObject) throws RuntimeValueException {
        direction = dataObject.getEnumValue(DIRECTION);

        pulseHeight = PropertyAccessor.getInt(componentContext, dataObject, "arrowHeight");
        pulseWidth = PropertyAccessor.getInt(componentContext, dataObject, "arrowWidth");

        // setting values to overall components size if pulseHeight or pulseWidth is set to the default value of 0
        ComponentSizing sizing = (ComponentSizing) dataObject.get("sizing");
        assert sizing != null : "The value of sizing should not be null";

        // 0 is the default for both sizes and means "use the component's preferred size from
        // sizing".
        if (pulseHeight == 0) {
            pulseHeight = sizing.getPreferredHeight();
        }
        if (pulseWidth == 0) {
            pulseWidth = sizing.getPreferredWidth();
        }

        //Get theme colors
        Theme theme = componentContext.getTheme();
        Palette gaugePalette = theme.getPalette("/theme/style[@name=\"componentPalette\"]");
        PaletteEntry gaugePaletteEntry = gaugePalette.getEntry(0);
        headColor = gaugePaletteEntry.getColor();
        ThemeObject themeObject = theme.get("/theme/public/style[@name=\"portal-contents\"]");
        assert themeObject != null : "Missing style: portal-contents";
        backgroundColor = themeObject.getColor("background-color");

        boolean fade = PropertyAccessor.getBoolean(componentContext, dataObject, FADE_TO_BACKGROUND);

        Color backColor = PropertyAccessor.getBackgroundColor(componentContext, dataObject, BACKGROUND);
        if (backColor != null) {
            backgroundColor = backColor;
        }

        Color arrowColor = PropertyAccessor.getBackgroundColor(componentContext, dataObject, ARROW_COLOR);
        if (arrowColor != null) {
            headColor = arrowColor;
        }

        // Colors are adjusted here, before createId runs, so the cache key holds the colors that
        // are actually drawn.
        if (!fade) {
            headColor = headColor.brighter();
            backgroundColor = headColor.darker();
        }

        // The lookup and the draw happen under one lock, so each id is drawn only once even when
        // gauges are built concurrently. While one id is drawing, lookups for every other id wait.
        String id = createId();
        synchronized (IMAGES) {
            imageBytes = IMAGES.get(id);
            if (imageBytes == null) {
                drawPulseImage(id);
            }
        }
    }

    public void setMaxValue(final double max) {
        maxValue = max;
    }

    /**
     * Updates the largest max speed based on the updated speed argument.
     */
    public void updateSpeed(final double value) {
        currentValue = value;
        // maxValue only grows here. For example, max 100 with value 150 raises it to 150.
        // setMaxValue can still lower it.
        maxValue = Math.max(value, maxValue);
        double currentSpeed = currentValue / maxValue * maxSpeed;
        maxSpeed = Math.max(currentSpeed, maxSpeed);
    }

    /**
     * Get the current speed.
     *
     * @return the current speed of the image
     */
    public int getCurrentSpeed() {
        // Maps value/max to a speed level from 0 to 3. For example, 40 of 100 gives 0.4, which is
        // level 2. A zero or negative value gives 0.
        double valueFraction = 0.0;

        if (currentValue > 0) {
            valueFraction = currentValue / maxValue;
        }

        if (valueFraction <= 0) {
            return 0;
        }

        if (valueFraction < .33) {
            return 1;
        }

        if (valueFraction < .66) {
            return 2;
        }

        return 3;
    }

    /**
     * Draw the image and store its byte[] contents in the instance.
     *
     * @param id the image id, used in error messages
     */
    private void drawPulseImage(String id) {
        Graphics2D g2;
        BufferedImage pulseImage;

        // RGB on Windows, BGR on all other systems
        int imageType = BufferedImage.TYPE_INT_RGB;
        // If os.name is not available, the image stays TYPE_INT_RGB.
        String osName = System.getProperty("os.name");
        if (osName != null) {
            osName = osName.toLowerCase();
            if (!osName.startsWith("win")) {
                imageType = BufferedImage.TYPE_INT_BGR;
            }
        }

        Polygon arrow = new Polygon();
        GradientPaint paint;

        // direction must not be null. A value other than the four names leaves the arrow empty, so
        // only the background fill is drawn.
        if (direction.equals(RIGHT) || direction.equals(LEFT)) {
            pulseImage = new BufferedImage(pulseWidth, pulseHeight, imageType);

            g2 = pulseImage.createGraphics();
            g2.setColor(backgroundColor);
            g2.fillRect(0, 0, pulseWidth, pulseHeight);

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            if (direction.equals(RIGHT)) {
                arrow.addPoint(0, 0);
                // The tip takes the last twelfth of the length, using integer division. For
                // example, width 80 puts the shoulders at x = 74.
                arrow.addPoint(pulseWidth - (pulseWidth / 12), 0);
                arrow.addPoint(pulseWidth, pulseHeight / 2);
                arrow.addPoint(pulseWidth - (pulseWidth / 12), pulseHeight);
                arrow.addPoint(0, pulseHeight);
            } else if (direction.equals(LEFT)) {
                arrow.addPoint(0, pulseHeight / 2);
                arrow.addPoint(pulseWidth / 12, 0);
                arrow.addPoint(pulseWidth, 0);
                arrow.addPoint(pulseWidth, pulseHeight);
                arrow.addPoint(pulseWidth / 12, pulseHeight);
            }

            // Horizontal gradients run from background at the tail to head color at the tip,
            // leaving the outer 20% of the tail solid background. For example, width 80 goes from
            // x = 16 to 80 for RIGHT and from 0 to 64 for LEFT.
            paint = (direction.equals(RIGHT))
                    ? new GradientPaint((int) (EMPTY_SPACE_RATIO * pulseWidth), 0, backgroundColor,
                    pulseWidth, 0, headColor)
                    : new GradientPaint(0, 0, headColor,
                    (int) ((1 - EMPTY_SPACE_RATIO) * pulseWidth), 0, backgroundColor);
        } else {
            pulseImage = new BufferedImage(pulseWidth, pulseHeight, imageType);

            g2 = pulseImage.createGraphics();
            g2.setColor(backgroundColor);
            g2.fillRect(0, 0, pulseWidth, pulseHeight);

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            if (direction.equals(UP)) {
                arrow.addPoint(pulseWidth / 2, 0);
                arrow.addPoint(pulseWidth, pulseHeight / 12);
                arrow.addPoint(pulseWidth, pulseHeight);
                arrow.addPoint(0, pulseHeight);
                arrow.addPoint(0, pulseHeight / 12);
            } else if (direction.equals(DOWN)) {
                arrow.addPoint(0, 0);
                arrow.addPoint(pulseWidth, 0);
                arrow.addPoint(pulseWidth, pulseHeight -
                        (pulseHeight / 12));
                arrow.addPoint(pulseWidth / 2, pulseHeight);
                arrow.addPoint(0, pulseHeight - (pulseHeight / 12));
            }

            // Vertical gradients reach head color 20% from the tip, so the tip end is solid head
            // color. For example, height 50 keeps head color above y = 10 on an up arrow.
            paint = (direction.equals(UP))
                    ? new GradientPaint(0, (int) (EMPTY_SPACE_RATIO * pulseHeight), headColor,
                    0, pulseHeight, backgroundColor)
                    : new GradientPaint(0, 0, backgroundColor,
                    0, (int) ((1 - EMPTY_SPACE_RATIO) * pulseHeight), headColor);
        }

        g2.setPaint(paint);
        g2.fill(arrow);
        g2.dispose();

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // A failed encode is only logged. The bytes written so far, possibly none, are still
            // stored, but only a whole image is cached under this id.
            JCEncodeComponent.encode(JCEncodeComponent.PNG, pulseImage, os);
            IMAGES.put(id, os.toByteArray());
        } catch (IOException e) {
            LOG.error("Error generating pulse gauge image for id = " + id, e);
        } catch (EncoderException e) {
            LOG.error("Error encoding pulse gauge image for id = " + id, e);
        }
        imageBytes = os.toByteArray();
    }

    /**
     * Create an id representing the parameters of the image we'll draw.
     *
     * @return the image id
     */
    private String createId() {
        // ID_SIZE is only the initial capacity; longer ids still work.
        StringBuilder idB = new StringBuilder(ID_SIZE);

        // Every input that changes the drawn pixels must be part of the id, or gauges that differ
        // in it would share one cached image. fade is covered only through its effect on the two
        // colors.
        idB
                .append("width")
                .append(pulseWidth)
                .append("height")
                .append(pulseHeight)
                .append("direction")
                .append(direction)
                .append("fgColor")
                .append(ColorUtils.toHexString(headColor))
                .append("bgColor")
                .append(ColorUtils.toHexString(backgroundColor));

        return idB.toString();
    }


    public int getPulseWidth() {
        return pulseWidth;
    }

    /**
     * Changing the size here does not redraw the image. imageBytes is fixed when the constructor
     * runs.
     */
    public void setPulseWidth(int pulseWidth) {
        this.pulseWidth = pulseWidth;
    }

    public int getPulseHeight() {
        return pulseHeight;
    }

    public void setPulseHeight(int pulseHeight) {
        this.pulseHeight = pulseHeight;
    }

    public boolean isHorizontal() {
        return direction.equals(LEFT) || direction.equals(RIGHT);
    }

    /**
     * The current head color for the pulses.
     *
     * @return the current head color for the pulses.
     */
    public Color getHeadColor() {
        return headColor;
    }

    public void setHeadColor(Color headColor) {
        this.headColor = headColor;
    }

    /**
     * The current background color for the pulses.
     *
     * @return the current background color for the pulses.
     */
    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * The byte[] that represents this image.
     *
     * @return the byte[] that represents this image.
     */
    public byte[] getImageBytes() {
        return imageBytes;
    }

    /**
     * The direction of the arrow.  One of 'up', 'down', 'right', 'left'.
     *
     * @return the direction of the arrow.  One of 'up', 'down', 'right', 'left'.
     */
    public String getDirection() {
        return direction;
    }
}
