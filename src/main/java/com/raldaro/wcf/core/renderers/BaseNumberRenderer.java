/*
 * Formats numeric values as plain text, HTML, PDF text or XML for a component. Every render path
 * first lets the configured number runtime value replace the incoming value and then wraps the
 * render config as a NumberRendererConfig. getRenderedObject then turns each value, or each list
 * element, into a Number through getNumericValue, which substitutes the null value and applies
 * scaling. formatAndSplitNumericValue picks a NumberFormat by significant-digit rules or by
 * fractional and integer-rounding rules, and wraps the result in FormattedNumber. Settings come
 * from the tree config or are copied from another renderer by getInstance. Precision comes from
 * the property if it has one, otherwise from its unit, and is used only while usePrecision is on.
 */
package com.raldaro.wcf.core.renderers;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.XmlContext;
import com.raldaro.wcf.core.component.providers.ProviderFromView;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.ColorAccessor;
import com.raldaro.wcf.core.module.renderer.NumberRenderer;
import com.raldaro.wcf.core.module.renderer.NumberRendererConfig;
import com.raldaro.wcf.core.module.renderer.RenderConfigImpl;
import com.raldaro.wcf.core.module.renderer.RendersNumberRelativeToMax;
import com.raldaro.wcf.core.module.renderer.StyleAccessor;
import com.raldaro.wcf.core.module.renderer.UnitRenderer;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.theme.ThemeUtils;
import com.raldaro.wcf.core.timerange.LastNTimeRange;
import com.raldaro.wcf.core.types.FontSize;
import com.raldaro.wcf.core.types.FontStyle;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;

import java.awt.Color;
import java.io.IOException;
import java.io.Writer;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Also acts as its own color and style accessor, choosing zero-value colors from config when the
 * value is zero and a zero-value text is configured.
 */
@SuppressWarnings({"deprecation"})
public class BaseNumberRenderer extends BaseRenderer implements NumberRenderer, RendersNumberRelativeToMax,
    ColorAccessor, StyleAccessor {
    private static final Log LOG = LogFactory.getLog(BaseNumberRenderer.class);
    // Config keys read only when isSet, so the field defaults below survive when a key is absent;
    // other keys are read inline and unconditionally.
    private static final String NUMBER_PROPERTY = "number";
    private static final String USE_GROUPING_PROPERTY = "use-grouping";
    private static final String USE_PRECISION_PROPERTY = "use-precision";
    private static final String ALWAYS_SHOW_DECIMAL_SEPARATOR_PROPERTY = "always-show-decimal-separator";
    private static final String SCALING_FACTOR_PROPERTY = "scaling-factor";
    private static final String MIN_FRACTIONAL_DIGITS_PROPERTY = "min-fractional-digits";
    private static final String MAX_FRACTIONAL_DIGITS_PROPERTY = "max-fractional-digits";
    private static final String INTEGER_ROUNDING_DIGITS_PROPERTY = "integer-rounding-digits";
    private static final String NULL_VALUE_PROPERTY = "null-value";

    // Sentinel for an unconfigured digit count; setPropertiesFromTreeConfigRoot compares against
    // the literal -1, which is the same value.
    public static final int UNSET = -1;

    protected boolean groupingUsed;

    // True selects significant-digit formatting for non-integer numbers;
    // setPropertiesFromTreeConfigRoot turns it off as soon as any fractional or integer-rounding
    // digit count is configured.
    protected boolean usingSigDigits = true;
    // getInstance replaces UNSET with 2 when no explicit count is passed.
    protected int significantDigits = UNSET;
    protected int minFractionalDigits = UNSET;
    protected int maxFractionalDigits = UNSET;
    // When true, calcMinFractionalDigits returns the computed maximum, so the minimum and maximum
    // fraction digits match and trailing zeros are kept.
    protected boolean useMaxFractionalDigitsForMin;
    protected boolean decimalSeparatorAlwaysShown;
    // Count of low integer digits rounded away; 2 turns 1234 into 1200 in
    // formatAndSplitNumericValue.
    protected int integerRoundingDigits = UNSET;
    // Power of ten applied by calcScaling; 0 means no scaling, and -3 turns 1500 into 1.5.
    protected int scalingFactor;
    // Set when table-render-mode is "cooperative"; needsMaxValue returns it, which makes
    // getRenderedObject copy the max value's scaling onto every value.
    protected boolean cooperativeTableRender = false;
    // Substituted for a null value in getNumericValue; stays null when the configured null-value
    // is UNSET.
    protected Integer nullValue;
    // Text shown in place of a formatted zero; when non-null it also switches getForegroundColor
    // and getBackgroundColor to the zero-value color keys.
    protected String zeroValue;

    // When false, getRenderedObject emits only the unit text for numeric values.
    protected boolean showNumber = true;
    protected boolean showTooltip;
    protected boolean noWrap;
    protected boolean fractionsDeemphasized;

    // getPrecisionToUse prefers this over unitPrecision and ignores both while usePrecision is
    // false.
    protected Integer propertyPrecision;
    protected Integer unitPrecision;
    protected boolean usePrecision = true;

    protected FontSize fontSize;
    protected FontStyle fontStyle;

    // When set, its evaluated value replaces the value passed to each render path.
    private RuntimeValue numberRv;

    // Builds a fresh renderer so the source renderer is never modified. The order matters: copied
    // fields come first, then the significant-digit override or the default of 2, then the
    // property's precision. A property whose precision is Integer.MAX_VALUE clears the copied
    // propertyPrecision and reloads unitPrecision from its unit; any other property precision
    // replaces the copied one.
    @NotNull
    public static synchronized NumberRenderer getInstance(@Nullable BaseNumberRenderer renderer,
            @Nullable Property property, @Nullable Boolean usePrecision, @Nullable Integer sigDigits) {
        BaseNumberRenderer copy = new BaseNumberRenderer();

        if (renderer != null) {
            renderer.copyProperties(copy);
        }
        if (sigDigits != null) {
            copy.significantDigits = sigDigits;
        }
        else {
            if (copy.significantDigits == UNSET) {
                copy.significantDigits = 2;  // sensible default
            }
        }
        if (property != null) {
            copy.setPrecisionFromProperty(property);
        }
        if (usePrecision != null) {
            copy.usePrecision = usePrecision;
        }
        return copy;
    }

    public void setSignificantDigits(int significantDigits) {
        this.significantDigits = significantDigits;
    }

    public void setUnitPrecision(Integer unitPrecision) {
        this.unitPrecision = unitPrecision;
    }

    public void setUsingSigDigits(boolean usingSigDigits) {
        this.usingSigDigits = usingSigDigits;
    }

    // Optional keys are assigned only when set, so constructor defaults survive. use-precision,
    // significant-digits, show-tooltip, zero-value, font and wrap settings are read every time, so
    // the config's own defaults replace the field defaults.
    @Override
    protected void setPropertiesFromTreeConfigRoot(@NotNull ComponentContext componentContext,
                                                   @NotNull ConfigDataObject rootConfig) {
        if (rootConfig.isSet(NUMBER_PROPERTY))
            numberRv = (RuntimeValue)rootConfig.get(NUMBER_PROPERTY);
        if (rootConfig.isSet(USE_GROUPING_PROPERTY))
            groupingUsed = rootConfig.getBoolean(USE_GROUPING_PROPERTY);
        usePrecision = rootConfig.getBoolean(USE_PRECISION_PROPERTY);
        if (rootConfig.isSet(ALWAYS_SHOW_DECIMAL_SEPARATOR_PROPERTY))
            decimalSeparatorAlwaysShown = rootConfig.getBoolean(ALWAYS_SHOW_DECIMAL_SEPARATOR_PROPERTY);
        if (rootConfig.isSet(SCALING_FACTOR_PROPERTY))
            scalingFactor = rootConfig.getInt(SCALING_FACTOR_PROPERTY);
        if (rootConfig.isSet(MIN_FRACTIONAL_DIGITS_PROPERTY))
            minFractionalDigits = rootConfig.getInt(MIN_FRACTIONAL_DIGITS_PROPERTY);
        if (rootConfig.isSet(MAX_FRACTIONAL_DIGITS_PROPERTY))
            maxFractionalDigits = rootConfig.getInt(MAX_FRACTIONAL_DIGITS_PROPERTY);
        if (rootConfig.isSet(INTEGER_ROUNDING_DIGITS_PROPERTY))
            integerRoundingDigits = rootConfig.getInt(INTEGER_ROUNDING_DIGITS_PROPERTY);
        // Must follow the three optional reads above; for example, configuring
        // max-fractional-digits = 2 leaves usingSigDigits false and sends non-integers to the
        // fixed-digit branch of formatAndSplitNumericValue.
        usingSigDigits = minFractionalDigits == -1 && maxFractionalDigits == -1 && integerRoundingDigits == -1;
        significantDigits = rootConfig.getInt("significant-digits");
        String tableRenderMode = rootConfig.getEnumValue("table-render-mode");
        cooperativeTableRender = "cooperative".equals(tableRenderMode);
        // A configured null-value of -1 equals UNSET, so nullValue stays null and null inputs keep
        // rendering as empty.
        if (rootConfig.isSet(NULL_VALUE_PROPERTY)) {
            int configuredNullValue = rootConfig.getInt(NULL_VALUE_PROPERTY);
            if (configuredNullValue != UNSET) {
                nullValue = configuredNullValue;
            }
        }
        showTooltip = rootConfig.getBoolean("show-tooltip");
        zeroValue = rootConfig.getString("zero-value");
        fontSize = rootConfig.getEnumValue("font-size", FontSize.class);
        fontStyle = rootConfig.getEnumValue("font-style", FontStyle.class);
        fractionsDeemphasized = rootConfig.getBoolean("fractions-deemphasized");
        noWrap = rootConfig.getBoolean("no-wrap");
    }

    // Copies each instance field declared in this class onto newNR by assignment, so references
    // such as numberRv and the boxed precisions are shared, not duplicated.
    public void copyProperties(BaseNumberRenderer newNR) {
        newNR.numberRv = this.numberRv;
        newNR.cooperativeTableRender = this.cooperativeTableRender;
        newNR.decimalSeparatorAlwaysShown = this.decimalSeparatorAlwaysShown;
        newNR.fontSize = this.fontSize;
        newNR.fontStyle = this.fontStyle;
        newNR.fractionsDeemphasized = this.fractionsDeemphasized;
        newNR.groupingUsed = this.groupingUsed;
        newNR.integerRoundingDigits = this.integerRoundingDigits;
        newNR.minFractionalDigits = this.minFractionalDigits;
        newNR.maxFractionalDigits = this.maxFractionalDigits;
        newNR.noWrap = this.noWrap;
        newNR.nullValue = this.nullValue;
        newNR.propertyPrecision = this.propertyPrecision;
        newNR.scalingFactor = this.scalingFactor;
        newNR.showNumber = this.showNumber;
        newNR.showTooltip = this.showTooltip;
        newNR.significantDigits = this.significantDigits;
        newNR.unitPrecision = this.unitPrecision;
        newNR.useMaxFractionalDigitsForMin = this.useMaxFractionalDigitsForMin;
        newNR.usePrecision = this.usePrecision;
        newNR.usingSigDigits = this.usingSigDigits;
        newNR.zeroValue = this.zeroValue;
    }

    // A precision of Integer.MAX_VALUE marks the property as having no precision of its own, so
    // the unit's precision is used instead; a null property leaves both precision fields
    // untouched.
    @Override
    public void setPrecisionFromProperty(@Nullable Property property) {
        if (property == null) {
            return;
        }
        if (property.getPrecision() == Integer.MAX_VALUE) {
            propertyPrecision = null;
            setPrecisionFromUnit(property.getUnit());
        }
        else {
            propertyPrecision = property.getPrecision();
        }
    }

    // A null unit clears unitPrecision. A unit whose precision is null for the default specific
    // time range leaves any earlier unitPrecision in place.
    public void setPrecisionFromUnit(DataObject unit) {
        if (unit == null) {
            unitPrecision = null;
            return;
        }
        SpecificTimeRange range = LastNTimeRange.getSpecificDefault();
        Object precisionValue = unit.get("precision", range);
        if (precisionValue != null) {
            unitPrecision = ConversionUtils.convertToInt(precisionValue);
        }
    }

    // Renders with html false, so deemphasized fractions are never split into spans in plain text.
    @Override
    @NotNull
    protected String getRenderedTextImpl(@NotNull ComponentContext componentContext, @Nullable Object value,
                                         @Nullable RenderConfig renderConfig) {
        value = getNumberValue(value, componentContext);

        NumberRendererConfig nrc = makeNumberRendererConfig(renderConfig);

        return getRenderedObject(componentContext, false, value, nrc);
    }

    // If evaluating numberRv fails, a warning is logged and the caller's original value is
    // returned unchanged.
    @Override
    @Nullable
    public Object getNumberValue(@Nullable Object value, @NotNull ComponentContext componentContext) {
        if (numberRv != null) {
            try {
                value = numberRv.getValue(componentContext);
            }
            catch (RuntimeValueException e) {
                LOG.warn("Error evaluating number property", e);
            }
        }

        return value;
    }

    // The outer span (inner false) is opened before the text and closed only if startHTMLSpan
    // reported that it opened one.
    @Override
    protected void renderHTMLImpl(@NotNull RenderContext renderContext, @NotNull Appendable out,
                                  @Nullable Object value, @Nullable RenderConfig renderConfig) throws IOException {
        value = getNumberValue(value, renderContext);

        NumberRendererConfig nrc = makeNumberRendererConfig(renderConfig);

        boolean renderSpan = startHTMLSpan(renderContext, out, value, renderConfig, fontStyle, fontSize, false);

        String renderedText = getRenderedObject(renderContext, true, value, nrc);
        out.append(renderedText);

        if (renderSpan) {
            out.append("</span>");
        }
    }

    // A relative max of Double.MAX_VALUE means there is none. Otherwise the max goes through
    // getNumericValue with its own config, so it gets the same null substitution and scaling as
    // the values. When scaling from the max or rendering cooperatively, the max's scaling is
    // copied into nrc, already marked as determined. calcScaling then reuses that multiple for
    // every value instead of computing its own.
    protected String getRenderedObject(ComponentContext componentContext,
                                     boolean html, Object value, NumberRendererConfig nrc) {
        double maxValue = nrc.getRelativeMaxValue();
        NumberRendererConfig maxConfig = null;
        if (maxValue != Double.MAX_VALUE) {
            maxConfig = new NumberRendererConfig();
            maxConfig.forceScaling(nrc.isForceScaling());
            Number convertedMax = getNumericValue(componentContext, maxConfig, maxValue);
            if (convertedMax != null) {
                maxValue = convertedMax.doubleValue();
            }

            if (nrc.isScalingFromMax() || needsMaxValue()) {
                nrc.setScalingDetermined(maxConfig.isScalingDetermined());
                nrc.setScaled(maxConfig.isScaled());
                nrc.setScalingMultiple(maxConfig.getScalingMultiple());
            }
        }

        // A single value is wrapped in a one-element list so both cases share the loop; list
        // elements are joined with ", ".
        boolean valueIsList = false;

        List<Object> valueList;
        if (value instanceof List) {
            @SuppressWarnings({"unchecked"}) List<Object> castValueList = (List<Object>)value;
            valueList = castValueList;
            valueIsList = true;
        }
        else {
            valueList = new ArrayList<>();
            valueList.add(value);
        }

        StringBuilder returnText = new StringBuilder(64);
        for (int valueIndex = 0, size = valueList.size(); valueIndex < size; valueIndex++) {
            Object valueObject = valueList.get(valueIndex);
            Number numericValue = getNumericValue(componentContext, nrc, valueObject);

            // A non-numeric value is printed with toString and no unit. A null element prints
            // "null" inside a list, but a lone null value renders as an empty string.
            if (numericValue == null) {
                if (valueObject != null) {
                    returnText.append(valueObject.toString());
                }
                else if (valueIsList) {
                    returnText.append("null");
                }
            }
            else {
                // maxValue and maxConfig are passed so the significant-digit calculation can use
                // the max instead of this value.
                FormattedNumber formattedNumber = formatAndSplitNumericValue(componentContext, nrc, numericValue,
                                                                         maxValue, maxConfig);
                if (showNumber) {
                    // In this class html is true only from renderHTMLImpl, which passes a
                    // RenderContext, so the cast holds there; a zero-value text is never split and
                    // so is never deemphasized.
                    if (html && fractionsDeemphasized && formattedNumber.isSplit()) {
                        try {
                            renderNumberWithDeemphasizedFraction((RenderContext)componentContext, returnText,
                                                                 formattedNumber, value, nrc);
                        }
                        catch (IOException ioexc) {
                            LOG.error("error rendering deemphasized number", ioexc);
                        }
                    }
                    else {
                        returnText.append(formattedNumber.getFormattedNumber());
                    }
                }
                // Unit text is appended even when showNumber is false; a blank result adds neither
                // text nor the separating space.
                String unitText = getRenderedObjectUnitText(componentContext, nrc);
                if (StringUtils.isNotBlank(unitText)) {
                    returnText.append(' ');
                    returnText.append(unitText);
                }
            }

            if (valueIndex < size-1) {
                returnText.append(", ");
            }
        }

        return returnText.toString();
    }

    // The integer part is written plainly and the fraction part, which starts with the decimal
    // separator, goes in an inner span with deemphasized style and smaller size. inner true keeps
    // background, nowrap and tooltip off that span.
    protected void renderNumberWithDeemphasizedFraction(RenderContext renderContext, Appendable out,
                                                        FormattedNumber formattedNumber,
                                                        Object value, NumberRendererConfig nrc) throws IOException {
        out.append(formattedNumber.getIntegerPart());
        boolean spanStarted = startHTMLSpan(renderContext, out, value, nrc,
                                            FontStyle.deemphasized, FontSize.smaller, true);
        out.append(formattedNumber.getFractionPart());
        if (spanStarted) {
            out.append("</span>");
        }
    }

    // Returns no unit text, so getRenderedObject appends nothing after the number.
    protected String getRenderedObjectUnitText(@NotNull ComponentContext componentContext,
                                               NumberRendererConfig nrc) {
        return "";
    }

    // Normal font style and size add no class. Color lookups that fail are logged and skipped
    // rather than aborting the render. Background color, with its 2px side padding, and nowrap go
    // only on the outer span so the inner fraction span inherits them.
    protected void addHTMLClassesAndStyles(RenderContext renderContext,
                                           Set<String> classes, Appendable styles,
                                           Object value, RenderConfig renderConfig,
                                           FontStyle spanFontStyle, FontSize spanFontSize, boolean inner)
        throws IOException {
        if (spanFontStyle != null && spanFontStyle != FontStyle.normal) {
            classes.add("font-style-" + spanFontStyle);
        }
        if (spanFontSize != null && spanFontSize != FontSize.normal) {
            classes.add("font-size-" + spanFontSize);
        }

        Color foregroundColor = null;

        try {
            foregroundColor = getForegroundColor(renderContext, value);
        }
        catch (RuntimeValueException e) {
            LOG.error("error loading color for renderer: " + getId(), e);
        }

        if (foregroundColor != null) {
            styles.append("color: ").append(ColorUtils.fromColor(foregroundColor)).append("; ");
        }

        Color backgroundColor = null;
        if (!inner) {
            try {
                backgroundColor = getBackgroundColor(renderContext, value);
            }
            catch (RuntimeValueException e) {
                LOG.error("error loading background color for renderer: " + getId(), e);
            }

            if (backgroundColor != null) {
                styles.append("background-color: ").append(ColorUtils.fromColor(backgroundColor)).append("; ");
                styles.append("padding-left: 2px; padding-right: 2px;");
            }
        }

        if (!inner && isNowrap(renderConfig)) {
            styles.append(" white-space: nowrap; ");
        }
    }

    // A span is written only when there is a class, a style, or a tooltip rule of all. For the
    // tooltip, the value is rendered again through renderHTMLImpl with the rule forced to
    // notooltip, which stops the recursion after one level. The result is HTML-escaped and then
    // JavaScript-escaped because it sits in a single-quoted argument inside a double-quoted
    // attribute. The return value tells the caller whether it must close the span.
    protected boolean startHTMLSpan(RenderContext renderContext, Appendable out,
                                    Object value, RenderConfig renderConfig, FontStyle spanFontStyle,
                                    FontSize spanFontSize, boolean inner)
        throws IOException {
        Set<String> classes = new HashSet<>();
        StringBuilder styles = new StringBuilder(64);
        addHTMLClassesAndStyles(renderContext, classes, styles, value, renderConfig, spanFontStyle, spanFontSize, inner);
        boolean renderSpan = !classes.isEmpty() || styles.length() > 0 ||
            getRenderTooltipRule(renderConfig) == RenderConfig.RenderTooltipRule.all;
        if (renderSpan) {
            out.append("<span ");
            appendClassesAndStyles(out, classes, styles);
            if (!inner && getRenderTooltipRule(renderConfig) == RenderConfig.RenderTooltipRule.all) {
                out.append(" onmouseover=\"Tooltip.setupFromText(this, '");
                StringBuilder builder = new StringBuilder(64);
                RenderConfig newConfig = new RenderConfigImpl(renderConfig);
                newConfig.renderTooltip(RenderConfig.RenderTooltipRule.notooltip);
                renderHTMLImpl(renderContext, builder, value, newConfig);
                CharSequence csq = StringEscapeUtils.escapeHtml(builder.toString());
                out.append(StringEscapeUtils.escapeJavaScript(csq.toString()));
                out.append("')\" ");
            }
            out.append(">");
        }
        return renderSpan;
    }

    // Classes come from a HashSet, so their order in the attribute is not fixed; each attribute
    // ends with a space ahead of the closing bracket.
    protected void appendClassesAndStyles(Appendable out, Set<String> classes, StringBuilder styles)
        throws IOException {
        if (!classes.isEmpty()) {
            out.append("class=\"");
            out.append(StringUtils.join(classes.iterator(), ' '));
            out.append("\" ");
        }
        if (styles.length() > 0) {
            out.append("style=\"");
            out.append(styles.toString());
            out.append("\" ");
        }
    }

    // The context's text style is swapped for a computed one and put back afterwards. An
    // EndOfFrameException is logged and not rethrown, so the restore still runs in that case.
    @Override
    protected void renderPDFImpl(@NotNull RenderPDFContext pdfContext, @Nullable Object value,
                                 @Nullable RenderConfig renderConfig) throws IOException {
        value = getNumberValue(value, pdfContext);

        JCTextStyle style = pdfContext.getPDFTextStyle();
        pdfContext.setPDFTextStyle(computePDFTextStyle(pdfContext, style));

        String renderedText = getRenderedTextImpl(pdfContext, value, renderConfig);

        try {
            pdfContext.renderText(renderedText);
        }
        catch (EndOfFrameException eofe) {
            LOG.warn("Error rendering text to PDF: \"" + value + "\".", eofe);
        }

        pdfContext.setPDFTextStyle(style);
    }

    // Works on a clone so the context's own style object is not changed. Font style and size are
    // composed from theme palettes named after the enum values. Colors are looked up with a null
    // value, so the zero-value colors apply only when nullValue is 0 and zeroValue is set.
    protected JCTextStyle computePDFTextStyle(RenderPDFContext pdfContext, JCTextStyle base) {
        JCTextStyle style = (JCTextStyle)base.clone();

        if (fontStyle != FontStyle.normal) {
            String path = "/theme/style[@name=\"font-style\"]/palette[@name=\"" + fontStyle + "\"]";
            style = ThemeUtils.composeStyle(pdfContext.getTheme(), style, path);
        }

        if (fontSize != FontSize.normal) {
            String path = "/theme/style[@name=\"font-size\"]/palette[@name=\"" + fontSize + "\"]";
            style = ThemeUtils.composeStyle(pdfContext.getTheme(), style, path);
        }

        try {
            Color foregroundColor = getForegroundColor(pdfContext, null);
            if (foregroundColor != null) {
                style.setColor(foregroundColor);
            }
            Color backgroundColor = getBackgroundColor(pdfContext, null);
            if (backgroundColor != null) {
                style.setBackground(backgroundColor);
            }
        }
        catch (RuntimeValueException rve) {
            LOG.error("error loading color for renderer: " + getId(), rve);
        }

        return style;
    }

    // The type attribute comes from numberRv's metadata when there is a view and a known type, and
    // falls back to "wcf:Number". The id comes from numberRv or is "value". renderXMLObjectUnit
    // runs while the start tag is still open.
    @Override
    protected void renderXMLImpl(@NotNull XmlContext xmlContext, @Nullable Object value) throws IOException {
        value = getNumberValue(value, xmlContext);

        String typeString = null;
        if (numberRv != null) {
            View view = xmlContext.getView();
            if (view != null) {
                ValueMetaData metaData = numberRv.getMetaData(xmlContext, new ProviderFromView(view), false);
                Type type = metaData.getDataObjectType();
                if (type != null) {
                    typeString = type.getQualifiedName();
                }
            }
        }

        Writer out = xmlContext.getOut();
        out.append("<object type=\"");
        StringEscapeUtils.escapeXml(out, typeString != null ? typeString : "wcf:Number");
        out.append("\" id=\"");
        if (numberRv != null) {
            numberRv.renderXmlId(out);
        }
        else {
            StringEscapeUtils.escapeXml(out, "value");
        }
        out.append("\" label=\"value\"");
        renderXMLObjectUnit(xmlContext);
        out.append(">\n");
        xmlContext.dumpObject(value, null);
        out.append("</object>");
    }

    // Writes nothing; it is called inside the open start tag, so anything written here ends up as
    // attributes.
    protected void renderXMLObjectUnit(XmlContext xmlContext) throws IOException {
    }

    // A non-null flag on the render config wins, including an explicit false; otherwise the
    // configured no-wrap setting applies.
    @Override
    public boolean isNowrap(@Nullable RenderConfig renderConfig) {
        Boolean noWrapBool;

        if (renderConfig != null && (noWrapBool = renderConfig.isNoWrapText()) != null) {
            return noWrapBool;
        }

        return noWrap;
    }

    // A rule on the render config wins; otherwise show-tooltip chooses between all and notooltip.
    @Nullable
    private RenderConfig.RenderTooltipRule getRenderTooltipRule(@Nullable RenderConfig renderConfig) {
        if (renderConfig != null && renderConfig.getRenderTooltipRule() != null) {
            return renderConfig.getRenderTooltipRule();
        }

        if (showTooltip) {
            return RenderConfig.RenderTooltipRule.all;
        }

        return RenderConfig.RenderTooltipRule.notooltip;
    }

    // Chooses the format and the number to format, then hands both to FormattedNumber. valueNumber
    // starts as the scaled value and may be flipped in sign or rounded before it is formatted.
    @NotNull
    protected FormattedNumber formatAndSplitNumericValue(@NotNull ComponentContext componentContext,
                                                         NumberRendererConfig renderConfig,
                                                         Number numericValue, double maxValue,
                                                         NumberRendererConfig maxConfig) {
        Locale locale = componentContext.getUserLocale();
        NumberFormat format;

        double sourceNumber;
        boolean sourceScaled;
        boolean isInteger = isInteger(numericValue);
        double valueNumber = numericValue.doubleValue();
        // With a max present, the digit count is taken from the max, so every value in a column
        // gets the same decimals; for example, a max of 123.4 with 2 significant digits gives 0
        // decimals for all values.
        if (renderConfig.isSigDigitsUsingMax() && maxValue != Double.MAX_VALUE) {
            sourceNumber = maxValue;
            sourceScaled = maxConfig.isScaled();
        }
        else {
            sourceNumber = valueNumber;
            sourceScaled = renderConfig.isScaled();
        }

        // Integer, Long and BigInteger values always take the fixed-digit branch, even in
        // significant-digit mode.
        if (usingSigDigits && !isInteger) {
            format = NumberFormat.getNumberInstance(locale);
            // The same locale number instance is built in both branches; only a DecimalFormat can
            // be told to always show the separator.
            if (decimalSeparatorAlwaysShown && (format instanceof DecimalFormat)) {
                ((DecimalFormat)format).setDecimalSeparatorAlwaysShown(true);
            }

            // Number of digits before the decimal.
            // sourceNumber = 9.11, numSourceIntDigits = 1
            // sourceNumber = 0, numSourceIntDigits = 0
            int numSourceIntDigits = calcNumberOfIntegerDigits(sourceNumber);

            // We've got at least as many integer digits as significant digits, so we drop
            // the fractional part and return the integer.
            if (numSourceIntDigits >= significantDigits) {
                // For example, 123.4 with 2 significant digits has 3 integer digits and formats as
                // "123".
                format.setMaximumFractionDigits(0);

                // Sometimes we get signed zero
                if (valueNumber < 0 && Math.abs(valueNumber) <= 0.5) {
                    // Values in [-0.5, 0) round to zero with no decimals; negating them avoids
                    // "-0", for example -0.3 becomes 0.3 and prints "0".
                    valueNumber = -valueNumber;
                }
            }
            else {
                // The precision caps the decimals. When the source was scaled, the precision is
                // dropped and significantDigits becomes the cap.
                Integer prec = getPrecisionToUse();
                if (prec == null || sourceScaled) {
                    // No usable precision defined
                    prec = significantDigits;
                }

                int numDecimalPlaces;
                if (numSourceIntDigits == 0) {
                    // Integer part of the number is empty.
                    // Get number of zeros after the decimal point
                    int numDecZeroes;
                    if (sourceNumber == 0) {
                        numDecZeroes = 0;
                    }
                    else {
                        // For example, 0.0042 has log10 of about -2.38, floor -3, so there are 2
                        // zeros; with 2 significant digits the limit is min(prec, 4), giving
                        // "0.0042".
                        numDecZeroes = (int)-Math.floor(Math.log10(Math.abs(sourceNumber)))-1;
                    }
                    numDecimalPlaces = Math.min(prec.intValue(), numDecZeroes + significantDigits);
                }
                else {
                    // For example, 9.11 with 2 significant digits and 1 integer digit gives 1
                    // decimal, "9.1", unless the precision is smaller.
                    numDecimalPlaces = Math.min(prec.intValue(), significantDigits - numSourceIntDigits);
                }
                // Setting both min and max keeps trailing zeros, so 2.5 with 2 decimals prints
                // "2.50".
                format.setMaximumFractionDigits(numDecimalPlaces);
                format.setMinimumFractionDigits(numDecimalPlaces);
            }
        }
        else {
            // Fixed-digit mode: explicit settings win, and the precision fills in what is left
            // unset.
            int intDigits = calcIntegerRoundingDigits();
            int minFracDigits = calcMinFractionalDigits();
            int maxFracDigits = calcMaxFractionalDigits();

            // The integer instance is used when rounding digits are set, when no minimum fraction
            // or forced separator is wanted, or for an integer value with a minimum of 0. A
            // minimum of UNSET counts as non-zero here.
            if (intDigits != UNSET || !(decimalSeparatorAlwaysShown || minFracDigits != 0) ||
                (isInteger && minFracDigits == 0)) {
                format = NumberFormat.getIntegerInstance(locale);
                if (intDigits != UNSET) {
                    // For example, intDigits 2 gives 100, and 1234 becomes round(12.34) * 100 =
                    // 1200.
                    double roundingPowerOf10 = Math.round(Math.pow(10, intDigits));
                    double doubleVal = numericValue.doubleValue();

                    valueNumber = Math.round(doubleVal / roundingPowerOf10) * roundingPowerOf10;
                }
            }
            else {
                format = NumberFormat.getNumberInstance(locale);
                if (decimalSeparatorAlwaysShown && (format instanceof DecimalFormat)) {
                    ((DecimalFormat)format).setDecimalSeparatorAlwaysShown(true);
                }
                // UNSET values skip these setters and leave the locale's default fraction digits.
                if (minFracDigits > 0) {
                    format.setMinimumFractionDigits(minFracDigits);
                }
                if (maxFracDigits >= 0) {
                    format.setMaximumFractionDigits(maxFracDigits);
                }
            }
        }

        // Applied last so it covers every format chosen above.
        format.setGroupingUsed(groupingUsed);

        // A zero with a zero-value text returns that text unsplit, so it is never deemphasized.
        if (isZeroValue(numericValue)) {
            return new FormattedNumber(format, zeroValue);
        }
        else {
            return new FormattedNumber(format, valueNumber);
        }
    }

    /**
     * @param sourceNumber The number to measure; its sign is ignored.
     * @return The number of digits that appear in the integer part of the decimal notation.
     */
    private static int calcNumberOfIntegerDigits(double sourceNumber) {
        // For example, 999 gives floor(2.9996) = 2, plus 1 makes 3; anything below 1 in magnitude
        // counts as 0 digits.
        if (Math.abs(sourceNumber) >= 1) {
            return 1 + (int)Math.floor(Math.log10(Math.abs(sourceNumber)));
        }
        else {
            return 0;
        }
    }

    // Applies only when a zero-value text is configured; -0.0 also compares equal to 0.0.
    private boolean isZeroValue(@NotNull Number numericValue) {
        return zeroValue != null && numericValue.doubleValue() == 0.0;
    }

    // Null config yields no color. The value is converted with a fresh config, so null
    // substitution applies, and a zero with no zero-value background falls back to the general
    // background color.
    @Override
    @Nullable
    public Color getBackgroundColor(@NotNull ComponentContext componentContext, @Nullable Object value)
        throws RuntimeValueException {
        if (config == null) {
            return null;
        }

        Number number = getNumericValue(componentContext, new NumberRendererConfig(), value);
        Color returnColor;
        if (number != null && isZeroValue(number)) {
            returnColor = PropertyAccessor.getBackgroundColor(componentContext, config, "zero-value-background-color");
            if (returnColor == null) {
                returnColor = PropertyAccessor.getBackgroundColor(componentContext, config, "background-color");
            }
        }
        else {
            returnColor = PropertyAccessor.getBackgroundColor(componentContext, config, "background-color");
        }
        return returnColor;
    }

    // Same lookup as getBackgroundColor but for text color keys; a zero-value color, when set,
    // replaces the general one.
    @Override
    @Nullable
    public Color getForegroundColor(@NotNull ComponentContext componentContext, @Nullable Object value)
        throws RuntimeValueException {
        if (config == null) {
            return null;
        }

        Number number = getNumericValue(componentContext, new NumberRendererConfig(), value);
        Color returnColor;
        if (number != null && isZeroValue(number)) {
            returnColor = PropertyAccessor.getColor(componentContext, config, "zero-value-color");
            if (returnColor == null) {
                returnColor = PropertyAccessor.getColor(componentContext, config, "color");
            }
        }
        else {
            returnColor = PropertyAccessor.getColor(componentContext, config, "color");
        }
        return returnColor;
    }

    // Steps run in order: null substitution, rejection of non-Number values, then scaling.
    // Double.MAX_VALUE, the marker for no relative max, is returned unscaled. A named scaling
    // method takes priority over the multiple. A scaled Integer becomes a Double, so 1500 scaled
    // by 10^-3 is formatted by the significant-digit rules as 1.5.
    @Nullable
    protected Number getNumericValue(@NotNull ComponentContext componentContext, NumberRendererConfig renderConfig,
                                     @Nullable Object value) {
        if (value == null && nullValue != null) {
            value = nullValue;
        }

        if (value == null) {
            return null;
        }

        if (!(value instanceof Number)) {
            return null;
        }

        Number numericValue = (Number)value;
        if (renderConfig != null && numericValue.doubleValue() != Double.MAX_VALUE) {
            calcScaling(componentContext, renderConfig, numericValue);

            if (renderConfig.isScaled()) {
                String scalingMethod = renderConfig.getScalingMethod();
                if (scalingMethod != null) {
                    numericValue = UnitRenderer.scaleViaMethod(scalingMethod, numericValue.doubleValue());
                }
                else {
                    Number scalingNumber = renderConfig.getScalingMultiple();
                    if (scalingNumber != null) {
                        double scalingDouble = scalingNumber.doubleValue();
                        numericValue = numericValue.doubleValue() * scalingDouble;
                    }
                }
            }
        }
        return numericValue;
    }

    // Runs once per config. It is marked as determined before the result is computed, and later
    // calls return the stored multiple, so all values rendered with one config share it. For
    // example, scalingFactor 3 stores 1000.0 and marks the config as scaled.
    protected Number calcScaling(@NotNull ComponentContext componentContext, NumberRendererConfig nrc, Number value) {
        if (nrc.isScalingDetermined()) {
            return nrc.getScalingMultiple();
        }
        nrc.setScalingDetermined(true);

        // Simple scaling (per-number specified magnitude)
        if (scalingFactor != 0) {
            Number scalar = Math.pow(10, scalingFactor);
            nrc.setScalingMultiple(scalar.doubleValue());
            nrc.setScaled(true);
            return scalar;
        }
        else {
            nrc.setScalingMultiple(null);
            nrc.setScaled(false);
            return null;
        }
    }

    // An explicit count wins; otherwise a negative precision means integer rounding, so -2 gives 2
    // digits, that is, rounding to hundreds.
    private int calcIntegerRoundingDigits() {
        Integer precision = getPrecisionToUse();
        if (integerRoundingDigits != UNSET) {
            return integerRoundingDigits;
        }
        if (precision != null && precision < 0) {
            return -precision;
        }
        return UNSET;
    }

    // An explicit maximum wins. A non-negative precision is used next, raised to the configured
    // minimum when the two are independent; for example, precision 1 with a minimum of 3 gives 3.
    // A negative precision gives UNSET because calcIntegerRoundingDigits handles it.
    private int calcMaxFractionalDigits() {
        Integer precision = getPrecisionToUse();
        if (maxFractionalDigits != UNSET) {
            return maxFractionalDigits;
        }
        if (precision != null && precision >= 0) {
            if (!useMaxFractionalDigitsForMin && minFractionalDigits != UNSET) {
                return Math.max(precision, minFractionalDigits);
            }
            return precision;
        }
        return UNSET;
    }

    // Returns the configured minimum, possibly UNSET, unless the minimum is tied to the computed
    // maximum.
    protected int calcMinFractionalDigits() {
        if (useMaxFractionalDigitsForMin) {
            return calcMaxFractionalDigits();
        }
        return minFractionalDigits;
    }

    // Null here means no precision applies, either because it is switched off or because neither
    // the property nor the unit supplied one.
    private Integer getPrecisionToUse() {
        if (!usePrecision) {
            return null;
        }
        if (propertyPrecision != null) {
            return propertyPrecision;
        }
        return unitPrecision;
    }

    // Only these three types count; other Number types such as Short or Double take the
    // significant-digit path.
    protected boolean isInteger(Number number) {
        return number instanceof Integer ||
               number instanceof Long ||
               number instanceof BigInteger;
    }

    // An existing NumberRendererConfig is reused, not copied, so the scaling state written during
    // rendering stays on the caller's object.
    protected NumberRendererConfig makeNumberRendererConfig(RenderConfig rc) {
        NumberRendererConfig nrc;
        if (!(rc instanceof NumberRendererConfig)) {
            nrc = new NumberRendererConfig(rc);
        }
        else {
            nrc = (NumberRendererConfig)rc;
        }
        return nrc;
    }

    @Override
    public NumberRenderer clone() throws CloneNotSupportedException {
        return (NumberRenderer)super.clone();
    }

    // Makes getRenderedObject copy the max value's scaling onto the values when rendering
    // cooperatively.
    @Override
    public boolean needsMaxValue() {
        return cooperativeTableRender;
    }

    // Holds the formatted text and, when built from a number, its integer and fraction parts for
    // deemphasized HTML output.
    public static class FormattedNumber {
        protected String formattedNumber;
        protected String integerPart;
        protected String fractionPart;
        protected boolean split;
        protected int numberOfDecimalPlaces;

        /**
         * Used for the zero-value text, which is not split, so both parts stay null.
         */
        public FormattedNumber(NumberFormat formatter, String formattedNumber) {
            this.formattedNumber = formattedNumber;
            split = false;
            numberOfDecimalPlaces = formatter.getMinimumFractionDigits();
        }

        /**
         * Negative zero is stripped before splitting so the integer part never reads "-0".
         */
        public FormattedNumber(NumberFormat formatter, double number) {
            formattedNumber = formatter.format(number);
            formattedNumber = fixNegativeZero(formattedNumber);
            splitFormattedNumber(formatter);
        }

        /**
         * Splits at the last locale decimal separator, and the fraction part keeps the separator;
         * for example, "1,234.56" in a US locale gives "1,234" and ".56". A text starting with the
         * separator gets an empty integer part.
         */
        private void splitFormattedNumber(NumberFormat formatter) {
            if (formatter instanceof DecimalFormat) {
                DecimalFormat decFormat = (DecimalFormat)formatter;
                DecimalFormatSymbols symbols = decFormat.getDecimalFormatSymbols();

                char decSep = symbols.getDecimalSeparator();

                int decIndex = formattedNumber.lastIndexOf(decSep);
                if (decIndex < 0) {
                    integerPart = formattedNumber;
                    fractionPart = "";
                }
                else if (decIndex == 0) {
                    integerPart = "";
                    fractionPart = formattedNumber;
                }
                else {
                    integerPart = formattedNumber.substring(0, decIndex);
                    fractionPart = formattedNumber.substring(decIndex);
                }
                numberOfDecimalPlaces = formatter.getMinimumFractionDigits();
            }
            split = true;
        }

        /**
         * A leading minus followed by no digit from 1 to 9 is dropped, so "-0.00" becomes "0.00"
         * while "-0.01" is kept.
         */
        private static String fixNegativeZero(String initial) {
            // Sometimes we get signed zero as weird toString
            if (!StringUtils.isEmpty(initial) && initial.startsWith("-")) {
                for (int i = 1; i < initial.length(); i++) {
                    if ("123456789".indexOf(initial.charAt(i)) > -1) {
                        return initial;
                    }
                }
                return initial.substring(1);
            }
            return initial;
        }

        public String getFormattedNumber() {
            return formattedNumber;
        }

        public String getIntegerPart() {
            return integerPart;
        }

        public String getFractionPart() {
            return fractionPart;
        }

        public boolean isSplit() {
            return split;
        }

        public boolean isNull() {
            return formattedNumber == null;
        }

        public int getNumberOfDecimalPlaces() {
            return numberOfDecimalPlaces;
        }
    }
}
