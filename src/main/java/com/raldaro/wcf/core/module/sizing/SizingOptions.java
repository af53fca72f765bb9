/*
 * Sizing settings (behaviour, alignment, preferred, minimum, maximum) are kept as overrides on a
 * chain of fallback options. A null field means the value is inherited, and each getter resolves
 * through the fallbacks down to root defaults of stretchable, start, 1, 1 and null. The summaries
 * and HTML list only the fields set on this object, while toString shows resolved values. The
 * static JiBX methods read fields from XML attributes and write only non-null ones, so the XML
 * holds just the overrides. The fallback is not part of the XML; it is attached through the
 * constructor or setFallback.
 */
package com.raldaro.wcf.core.module.sizing;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.summary.HasHtmlLocalizedSummary;

import java.io.IOException;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class SizingOptions implements HasHtmlLocalizedSummary {

    /**
     * Root defaults for getPreferred and getMinimum when no level of the chain sets a value.
     */
    private static final Integer DFT_PREFERRED = 1;
    private static final Integer DFT_MINIMUM = 1;
    // Values equal to the fallback are stored as null and resolved through it.
    private SizingOptions fallback;
    private SizeBehaviour behaviour;
    private Alignment alignment;
    private Integer preferred;
    private Integer minimum;
    private Integer maximum;
    /**
     * Pipe-delimited names of the binding factories that cover this class, with a pipe at each
     * end.
     */
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|com.raldaro.wcf.core.timerange.JiBX_timeRangesFactory|";

    /**
     * Each argument is compared with the fallback's resolved value, which already includes that
     * fallback's own chain, and is stored as null when equal, so a later change to the fallback
     * shows through. Enums compare by identity and Integers by value. Example: with a fallback
     * chain resolving preferred to 1, passing preferred 1 stores null and passing 3 stores 3. A
     * null fallback throws NullPointerException at the first comparison.
     */
    public SizingOptions(@NotNull final SizingOptions fallback,
                         @Nullable final SizeBehaviour behaviour,
                         @Nullable final Alignment alignment,
                         @Nullable final Integer preferred,
                         @Nullable final Integer minimum,
                         @Nullable final Integer maximum) {
        this.fallback = fallback;
        this.behaviour = behaviour == fallback.getBehaviour() ? null : behaviour;
        this.alignment = alignment == fallback.getAlignment() ? null : alignment;
        this.preferred = areEqual(preferred, fallback.getPreferred()) ? null : preferred;
        this.minimum = areEqual(minimum, fallback.getMinimum()) ? null : minimum;
        this.maximum = areEqual(maximum, fallback.getMaximum()) ? null : maximum;
    }

    /**
     * Leaves every field and the fallback null, so each getter returns its root default; the
     * unmarshalling factory below uses this constructor.
     */
    public SizingOptions() {
    }

    @NotNull
    public SizingOptions getFallback() {
        return fallback;
    }

    @NotNull
    public SizeBehaviour getBehaviour() {
        // Resolves to the object's own value first, then the fallback's resolved value (recursing
        // up its chain), then stretchable. Example: behaviour null over a fallback set to natural
        // gives natural.
        return behaviour != null ? behaviour : fallback != null ? fallback.getBehaviour() : SizeBehaviour.stretchable;
    }

    @NotNull
    public Alignment getAlignment() {
        return alignment != null ? alignment : fallback != null ? fallback.getAlignment() : Alignment.start;
    }

    @NotNull
    public Integer getPreferred() {
        return preferred != null ? preferred : fallback != null ? fallback.getPreferred() : DFT_PREFERRED;
    }

    public void setPreferred(@Nullable final Integer preferred) {
        // Collapses the value the same way as the constructor does; it needs a non-null fallback,
        // which the no-argument constructor does not provide.
        this.preferred = areEqual(preferred, fallback.getPreferred()) ? null : preferred;
    }

    @NotNull
    public Integer getMinimum() {
        return minimum != null ? minimum : fallback != null ? fallback.getMinimum() : DFT_MINIMUM;
    }

    @Nullable
    public Integer getMaximum() {
        // There is no root default here, so null comes back when no level sets a maximum, hence
        // the Nullable annotation unlike the other getters.
        return maximum != null ? maximum : fallback != null ? fallback.getMaximum() : null;
    }

    @Override
    public @NotNull
    String getShortSummary(@NotNull final Locale locale) {
        // Uses the resolved behaviour, so inherited values show too; the key is sizeBehaviour.
        // plus the constant name, e.g. sizeBehaviour.stretchable.
        return Constants.I18N.getString(locale, "sizeBehaviour." + getBehaviour());
    }

    @Override
    public @NotNull
    String getLongSummary(@NotNull final Locale locale) {
        final StringBuilder sb = new StringBuilder(32);
        sb.append("[ ");
        // Only fields set on this object are listed, not inherited ones. start marks the position
        // after the opening bracket, so ", " is inserted only once something has been appended.
        // Example: with alignment and minimum set the result is "[ <alignment>, <minimum> ]"; with
        // nothing set it is "[  ]" with two spaces.
        final int start = sb.length();
        if (behaviour != null) {
            sb.append(Constants.I18N.getString(locale, "sizeBehaviour." + behaviour));
        }
        if (alignment != null) {
            if (sb.length() != start) {
                sb.append(", ");
            }
            sb.append(Constants.I18N.getString(locale, "alignment." + alignment));
        }
        if (preferred != null) {
            if (sb.length() != start) {
                sb.append(", ");
            }
            sb.append(Constants.I18N.getString(locale, "preferredX", preferred));
        }
        if (minimum != null) {
            if (sb.length() != start) {
                sb.append(", ");
            }
            sb.append(Constants.I18N.getString(locale, "minimumX", minimum));
        }
        if (maximum != null) {
            if (sb.length() != start) {
                sb.append(", ");
            }
            sb.append(Constants.I18N.getString(locale, "maximumX", maximum));
        }
        sb.append(" ]");
        return sb.toString();
    }

    @Override
    public void renderShortHtmlSummary(final Appendable out, @NotNull final Locale locale) throws IOException {
        out.append(StringEscapeUtils.escapeHtml(getShortSummary(locale)));
    }

    @Override
    public void renderLongHtmlSummary(@NotNull final Appendable out,
                                      @NotNull final Module currentModule,
                                      @NotNull final String actionPath,
                                      @NotNull final ComponentContext componentContext)
            throws IOException {
        // Writes nothing when no field is set locally; otherwise it writes one list item per set
        // field. Behaviour and alignment come from HTML-ready message strings, while numbers are
        // written with String.valueOf after a label from getString.
        if (behaviour != null || alignment != null || preferred != null || minimum != null || maximum != null) {
            final Locale locale = componentContext.getLocale();
            out.append("<ul>");
            if (behaviour != null) {
                out.append("<li>").append(Constants.I18N.getHtmlString(locale, "sizeBehaviour." + behaviour)).append("</li>");
            }
            if (alignment != null) {
                out.append("<li>").append(Constants.I18N.getHtmlString(locale, "alignment." + alignment)).append("</li>");
            }
            if (preferred != null) {
                out.append("<li><label>").append(Constants.I18N.getString(locale, "preferred")).append("</label> ").append(String.valueOf(preferred)).append("</li>");
            }
            if (minimum != null) {
                out.append("<li><label>").append(Constants.I18N.getString(locale, "minimum")).append("</label> ").append(String.valueOf(minimum)).append("</li>");
            }
            if (maximum != null) {
                out.append("<li><label>").append(Constants.I18N.getString(locale, "maximum")).append("</label> ").append(String.valueOf(maximum)).append("</li>");
            }
            out.append("</ul>");
        }
    }

    @Override
    public String toString() {
        // Shows resolved values, unlike the summaries, so maximum may print as null.
        final StringBuilder sb = new StringBuilder(32);
        sb.append("SizingOptions").append("{")
                .append("behaviour=").append(getBehaviour())
                .append(", alignment=").append(getAlignment())
                .append(", preferred=").append(getPreferred())
                .append(", minimum=").append(getMinimum())
                .append(", maximum=").append(getMaximum())
                .append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final SizingOptions that = (SizingOptions) o;
        // Compares only the locally stored fields, not the fallback or the resolved values. Equal
        // overrides on different fallbacks are equal, while two objects resolving to the same
        // values through different overrides are not. hashCode uses the same five fields.
        return behaviour == that.behaviour &&
                alignment == that.alignment &&
                areEqual(preferred, that.preferred) &&
                areEqual(minimum, that.minimum) &&
                areEqual(maximum, that.maximum);
    }

    @Override
    public int hashCode() {
        // Combines the five local fields with a multiplier of 31, a null field counting as 0,
        // consistent with equals.
        int result = behaviour != null ? behaviour.hashCode() : 0;
        result = 31 * result + (alignment != null ? alignment.hashCode() : 0);
        result = 31 * result + (preferred != null ? preferred.hashCode() : 0);
        result = 31 * result + (minimum != null ? minimum.hashCode() : 0);
        result = 31 * result + (maximum != null ? maximum.hashCode() : 0);
        return result;
    }

    /**
     * Does not re-collapse the stored fields, so a stored value equal to the new fallback's value
     * stays set.
     */
    void setFallback(@NotNull final SizingOptions fallback) {
        this.fallback = fallback;
    }

    private static boolean areEqual(@Nullable final Integer i, @Nullable final Integer j) {
        // Null-safe value comparison: two nulls are equal, while null and a number are not.
        return i == null ? j == null : i.equals(j);
    }

    public static SizingOptions JiBX_configTypes_newinstance_1_0(SizingOptions obj, UnmarshallingContext ctx)
            throws JiBXException {
        // Returns the given object unchanged, or a new empty one for null.
        if (obj == null) {
            obj = new SizingOptions();
        }
        return obj;
    }

    public static SizingOptions JiBX_configTypes_unmarshalAttr_1_0(SizingOptions obj, UnmarshallingContext ctx)
            throws JiBXException {
        ctx.pushTrackedObject(obj);
        // Each absent attribute leaves its field null, that is, inherited. valueOf needs the exact
        // constant name and throws IllegalArgumentException otherwise; new Integer throws
        // NumberFormatException on non-numeric text.
        final String behaviourText = ctx.attributeText(null, "behaviour", null);
        obj.behaviour = behaviourText == null ? null : SizeBehaviour.valueOf(behaviourText);
        final String alignmentText = ctx.attributeText(null, "alignment", null);
        obj.alignment = alignmentText == null ? null : Alignment.valueOf(alignmentText);
        final String preferredText = ctx.attributeText(null, "preferred", null);
        obj.preferred = preferredText == null ? null : new Integer(preferredText);
        final String minimumText = ctx.attributeText(null, "minimum", null);
        obj.minimum = minimumText == null ? null : new Integer(minimumText);
        final String maximumText = ctx.attributeText(null, "maximum", null);
        obj.maximum = maximumText == null ? null : new Integer(maximumText);
        ctx.popObject();
        return obj;
    }

    public static boolean JiBX_configTypes_attrTest_1_0(UnmarshallingContext ctx) throws JiBXException {
        // True when at least one of the five attributes is on the current element.
        return ctx.hasAttribute(null, "behaviour") || ctx.hasAttribute(null, "alignment")
                || ctx.hasAttribute(null, "preferred") || ctx.hasAttribute(null, "minimum")
                || ctx.hasAttribute(null, "maximum");
    }

    public static void JiBX_module_marshalAttr_1_0(SizingOptions obj, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(obj);
        MarshallingContext context = ctx;
        // Writes only non-null fields, as enum names and decimal integers, which is the form the
        // attribute reads above parse back, so a round trip keeps inherited fields unset.
        if (obj.behaviour != null) {
            context = context.attribute(0, "behaviour", obj.behaviour.toString());
        }
        if (obj.alignment != null) {
            context = context.attribute(0, "alignment", obj.alignment.toString());
        }
        if (obj.preferred != null) {
            context = context.attribute(0, "preferred", obj.preferred.toString());
        }
        if (obj.minimum != null) {
            context = context.attribute(0, "minimum", obj.minimum.toString());
        }
        if (obj.maximum != null) {
            context.attribute(0, "maximum", obj.maximum.toString());
        }
        ctx.popObject();
    }
}
