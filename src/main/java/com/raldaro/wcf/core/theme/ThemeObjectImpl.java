/*
 * Wraps one theme XML node together with an ordered list of fallback nodes, and answers typed
 * lookups by evaluating JDOM XPath expressions against them. The lookups cover strings, numbers,
 * lengths, fonts, colors, palettes, and fill, line and symbol styles. Lookups try the context node
 * first and then each parent in list order, so parents act as inherited defaults. get and getList
 * build new wrappers from the nodes they match, and get keeps the inheritance chain by passing the
 * other matches along as parents. Values written as ${name} are resolved through the base theme,
 * and the typed getters parse on top of getString.
 */
package com.raldaro.wcf.core.theme;

import com.raldaro.wcf.core.component.theme.Palette;
import com.raldaro.wcf.core.component.theme.PaletteEntry;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.EnumConfigType;
import com.raldaro.wcf.core.types.Length;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.jclass.util.JCTypeConverter;
import com.raldaro.wcf.jclass.util.style.JCFillStyle;
import com.raldaro.wcf.jclass.util.style.JCLineStyle;
import com.raldaro.wcf.jclass.util.style.JCSymbolStyle;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Representation of a node (or nodes) of theme.  This may be for an actual element node.
 *
 */
@SuppressWarnings({ "ClassReferencesSubclass" })
class ThemeObjectImpl implements ThemeObject {
    private static final Log LOG = LogFactory.getLog(ThemeObjectImpl.class);
    private static final Length.Unit DEFAULT_UNIT = Length.Unit.px;

    // baseTheme and componentName are handed unchanged to every object derived from this one, and
    // are used to resolve ${...} references.
    protected Theme baseTheme;
    protected String componentName;
    // XPath is evaluated against this JDOM object first.
    protected Object contextNode;
    // Fallback nodes, searched in list order after the context node; may be null, which means
    // there are none.
    protected List<Object> parentList;

    protected static final int HEX_RADIX = 16;

    // Leaves every field null, so a subclass using this constructor has to assign the fields
    // itself before any lookup.
    protected ThemeObjectImpl() {
        // no-op
    }

    public ThemeObjectImpl(Theme base, String component, Object node, List<Object> parents) {
        baseTheme = base;
        componentName = component;
        contextNode = node;
        parentList = parents;
    }

    // Takes at most one match per node: the first match in the context node, then the first match
    // in each parent. For a context match A and parent matches B and C, the result wraps A with
    // parents [B, C], so the chain of fallbacks survives navigation. Returns null after logging
    // when nothing matches or the expression does not compile.
    public ThemeObject get(String path) {
        try {
            XPath xpath = XPath.newInstance(path);

            if (LOG.isDebugEnabled()) {
                LOG.debug("Seeking node at path = \"" + xpath.getXPath() + "\"");
            }

            List<Object> node_list = new ArrayList<Object>();

            // Add context node
            Object node = xpath.selectSingleNode(contextNode);

            if (node != null) {
                node_list.add(node);
            }

            // Add parent nodes
            if (parentList != null) {
                for (Object parent : parentList) {
                    node = xpath.selectSingleNode(parent);

                    if (node != null) {
                        node_list.add(node);
                    }
                }
            }

            if (!node_list.isEmpty()) {
                return getThemeObjectFromNodes(node_list);
            }
        } catch (JDOMException jde) {
            LOG.warn("Error getting value at path = \"" + path + "\"", jde);
            return null;
        }

        LOG.warn("Error; no path matching = \"" + path + "\"");
        return null;
    }

    protected ThemeObjectImpl getThemeObjectFromNodes(List<Object> nodes) {
        // Removing the head makes the remaining list the new object's parents. The caller's list
        // is changed and is then owned by the result.
        Object node = nodes.remove(0);

        if (node instanceof Element) {
            Element nodeElement = (Element) node;

            String nodeName = nodeElement.getName();

            // Any element whose name ends in "palette" gets the palette-entry type, which is still
            // a ThemeObjectImpl because this method returns one.
            if ((nodeName != null) && (nodeName.endsWith("palette"))) {
                return new PaletteEntryImpl(baseTheme, componentName, node, nodes);
            }
        }

        return new ThemeObjectImpl(baseTheme, componentName, node, nodes);
    }

    // Theme values live in a value attribute, so getString("font-size") reads font-size/@value.
    public String getString(String path) {
        return getStringRaw(path + "/@value");
    }

    private static final String REFERENCE_START = "${";
    private static final String REFERENCE_END = "}";

    public String getStringRaw(String path) {
        String result = getFromPath(path);

        if (StringUtils.isEmpty(result)) {
            return result;
        }

        assert result != null;
        // Only a whole-value reference is resolved. "${accent}" is cut to "accent" and looked up
        // through the base theme under this component; text that only contains ${ somewhere inside
        // is returned as is. "${}" leaves an empty name and comes back as the empty string.
        if (result.startsWith(REFERENCE_START) && result.endsWith(REFERENCE_END)) {
            result = result.substring(2,result.length() - 1);
            if (!StringUtils.isEmpty(result)) {
                result = baseTheme.getString(componentName, result);
            }
        }

        return result;
    }

    // Returns the first non-empty string value, checking the context node and then each parent. A
    // node that matches but has an empty value ends the search with "", so an explicit empty
    // attribute hides any inherited value. Null means no node matched at all, or the expression
    // failed.
    public String getFromPath(String path) {
        try {
            XPath xpath = XPath.newInstance(path);

            // check context node
            String result = xpath.valueOf(contextNode);
            if (!StringUtils.isEmpty(result)) {
                return result;
            }
            // check node existence
            if (xpath.selectSingleNode(contextNode) != null) {
                return result;
            }

            // check parents
            if (parentList != null) {
                for (Object parent : parentList) {
                    result = xpath.valueOf(parent);
                    if (!StringUtils.isEmpty(result)) {
                        return result;
                    }
                    if (xpath.selectSingleNode(parent) != null) {
                        return result;
                    }
                }
            }
            return null;
        } catch (JDOMException ignored) {
            LOG.warn("Error applying path = \"" + path + "\"");
            return null;
        }
    }

    @Nullable
    public Integer getInteger(String path) {
        String value = getString(path);

        if (StringUtils.isEmpty(value)) {
            return null;
        } else {
            // Only the leading integer is used, so "12px" gives 12 and "150%" gives 150; text
            // without leading digits gives null.
            int lastChar = countIntegerChars(value);

            if (lastChar == 0) {
                return null;
            } else {
                return Integer.valueOf(value.substring(0, lastChar));
            }
        }
    }

    @Nullable
    public Float getFloat(String path) {
        String value = getString(path);

        if (value == null) {
            return null;
        } else {
            final int length = value.length();

            if (length == 0) {
                return null;
            } else {
                // Same idea with an optional fraction: "1.5em" gives 1.5, and ".5" is accepted
                // too, because the digits before the point may be absent.
                int lastChar = countFloatChars(value);

                if (lastChar == 0) {
                    return null;
                } else {
                    return Float.valueOf(value.substring(0, lastChar));
                }
            }
        }
    }

    // Returns the length of the prefix made of an optional leading minus followed by decimal
    // digits. value must be non-empty, since charAt(0) is read before any length check; callers
    // test for empty first.
    private static int countIntegerChars(String value) {
        int test_next = 0;

        // Initial - sign
        if ('-' == value.charAt(test_next)) {
            test_next++;
        }

        // digits 0-n
        int length = value.length();
        while ((test_next < length) && Character.isDigit(value.charAt(test_next))) {
            test_next++;
        }

        return test_next;
    }

    // Like countIntegerChars, plus at most one '.' and the digits after it. No exponent is
    // recognised, so "1e3" stops after the 1.
    private static int countFloatChars(String value) {
        int test_next = 0;

        // Initial - sign
        if ('-' == value.charAt(test_next)) {
            test_next++;
        }

        // digits 0-n
        int length = value.length();
        while ((test_next < length) && Character.isDigit(value.charAt(test_next))) {
            test_next++;
        }

        // Optional decimal point: .
        if ((test_next < length) && ('.' == value.charAt(test_next))) {
            test_next++;

            // digits 0-n
            while ((test_next < length) && Character.isDigit(value.charAt(test_next))) {
                test_next++;
            }
        }

        return test_next;
    }

    @Nullable
    public Length getLength() {
        return getLength("length");
    }

    @Nullable
    public Length getLength(String path) {
        // An explicit units attribute wins, and the value is then read with getInteger: value
        // "12.5" plus a units attribute gives 12 of whatever unit Length.deserializeUnit returns
        // for that attribute.
        String unitString = getStringRaw(path + "/@units");

        if (StringUtils.isNotEmpty(unitString)) {
            // Units are specified in a separate attribute
            Integer value = getInteger(path);

            if (value == null) {
                // No value
                return null;
            } else {
                return new Length(value,
                                  Length.deserializeUnit(unitString));
            }
        } else {
            // Parse from string
            String fullValue = getString(path);

            if (StringUtils.isEmpty(fullValue)) {
                return null;
            } else {
                // assume the format "[value][units]"
                int separatorIndex = countIntegerChars(fullValue);

                if (separatorIndex == 0) {
                    // No leading integer
                    return null;
                }

                if (separatorIndex == fullValue.length()) {
                    // No units trailing
                    return new Length(Integer.valueOf(fullValue.substring(0, separatorIndex)),
                                      DEFAULT_UNIT);
                } else {
                    return new Length(Integer.valueOf(fullValue.substring(0, separatorIndex)),
                                      Length.deserializeUnit(fullValue.substring(separatorIndex)));
                }
            }
        }
    }

    // Prefers the raw units attribute. Otherwise it returns whatever follows the leading number,
    // split with the float rule, so "1.5em" yields "em"; a purely numeric or absent value yields
    // null.
    public String getUnitString(String path) {
        String unitString = getStringRaw(path + "/@units");

        if (StringUtils.isNotEmpty(unitString)) {
            return unitString;
        } else {
            // See if there's trailing content of value
            String value = getString(path);

            if (StringUtils.isEmpty(value)) {
                return null;
            } else {
                int lastChar = countFloatChars(value);

                if (lastChar == value.length()) {
                    return null;
                } else {
                    return value.substring(lastChar);
                }
            }
        }
    }

    @Nullable
    public Length.Unit getUnits(String path) {
        String units_name = getUnitString(path);

        if (units_name != null) {
            // Lower-cased before decoding, so "PX" and "px" give the same result here; getLength
            // passes unit text on unchanged.
            units_name = units_name.toLowerCase();

            return Length.deserializeUnit(units_name);
        } else {
            return null;
        }
    }

    @Nullable
    public Font getFont() {
        // An empty path reads the font-* properties directly under the context node.
        return getFont("", ThemeUtils.DEFAULT_FONT);
    }

    @Nullable
    public Font getFont(Font base) {
        return getFont("", base);
    }

    @Nullable
    public Font getFont(String path) {
        return getFont(path, ThemeUtils.DEFAULT_FONT);
    }

    // Each property found under path (font-family, font-style, font-weight, font-size) overrides
    // the matching part of base, and absent ones are taken from base.
    @Nullable
    public Font getFont(String path, Font base) {
        String fix_path;

        // A non-empty path gets a trailing slash, so "title" leads to reads of "title/font-family"
        // and so on.
        if ((path == null) || (path.length() == 0)) {
            fix_path = "";
        } else {
            fix_path = path;

            if (!path.endsWith("/")) {
                fix_path += "/";
            }
        }

        String font_family = getString(fix_path + "font-family");
        if (font_family == null) {
            // Not specified, revert to base
            font_family = base.getFamily();
        }

        String font_style = getString(fix_path + "font-style");
        String font_weight = getString(fix_path + "font-weight");
        String font_size_text = getString(fix_path + "font-size");
        // font-size is read twice: as text, to spot a trailing %, and as its leading integer. With
        // base size 12, "150%" gives 12*150/100 = 18; base 11 gives 1650/100 = 16 by integer
        // division. "14px" is used as an absolute 14.
        Integer font_size = getInteger(fix_path + "font-size");

        // determine style
        boolean italic = false;
        // Only an absent style inherits base's italic bit. Any present value other than italic or
        // oblique (case-insensitive) forces upright.
        if (font_style == null) {
            italic = (base.getStyle() & Font.ITALIC) != 0;
        } else if ("italic".equalsIgnoreCase(font_style) ||
                   "oblique".equalsIgnoreCase(font_style)) {
            italic = true;
        }

        boolean bold = false;
        // bold, bolder, 700, 800 or 900 make the font bold. Any other present value, such as
        // "normal" or "600", clears bold even if base is bold.
        if (font_weight == null) {
            bold = (base.getStyle() & Font.BOLD) != 0;
        } else if ("bold".equalsIgnoreCase(font_weight) ||
                   "bolder".equalsIgnoreCase(font_weight) ||
                   "700".equalsIgnoreCase(font_weight) ||
                   "800".equalsIgnoreCase(font_weight) ||
                   "900".equalsIgnoreCase(font_weight)) {
            bold = true;
        }

        int style = Font.PLAIN;
        if (italic || bold) {
            style = (bold ? Font.BOLD : Font.PLAIN) | (italic ? Font.ITALIC : Font.PLAIN);
        }

        // check for relative size
        if ((font_size != null) && (font_size_text != null) &&
            font_size_text.endsWith("%")) {
            // calculate relative size
            font_size = (base.getSize() * font_size) / 100;
        }

        // A missing or non-numeric size keeps base's size.
        int use_size = (font_size == null) ? base.getSize() : font_size;

        return new Font(font_family, style, use_size);
    }

    @Nullable
    public Color getColor() {
        return getColor("color");
    }

    @Nullable
    public Color getColor(@NotNull String path) {
        // An empty path gives null at once instead of reading "/@value".
        if (path.length() == 0) {
            return null;
        } else {
            return ColorUtils.toColor(getString(path));
        }
    }

    @Nullable
    public Palette getPalette(String path) {
        // Wraps the node chain found by get, so the palette keeps its inherited parents.
        return new PaletteImpl((ThemeObjectImpl) get(path));
    }

    @Nullable
    public List<ThemeObject> getList(String path) {
        // Unlike get, collects every match: context-node matches first, then each parent's. Each
        // match becomes a standalone object with no parents, so list items inherit nothing. No
        // matches give an empty list, and only a failing expression gives null.
        List<ThemeObject> node_list = new ArrayList<ThemeObject>();

        try {
            XPath xpath = XPath.newInstance(path);
            List<?> nodes = xpath.selectNodes(contextNode);

            if (nodes != null) {
                for (Object node : nodes) {
                    node_list.add(new ThemeObjectImpl(baseTheme, componentName, node, null));
                }
            }

            // Add parent nodes
            if (parentList != null) {
                for (Object parent : parentList) {
                    nodes = xpath.selectNodes(parent);

                    if (nodes != null) {
                        for (Object node : nodes) {
                            node_list.add(new ThemeObjectImpl(baseTheme, componentName, node, null));
                        }
                    }
                }
            }

            return node_list;
        } catch (JDOMException ignored) {
            LOG.warn("Error getting list at path = \"" + path + "\"");
            return null;
        }
    }

    // Alternates between the two ends of the palette, so consecutive indexes get entries far
    // apart. With 5 entries, indexes 0 to 4 map to 0, 4, 1, 3, 2.
    @Nullable
    public PaletteEntry getOscillatingEntry(int index) {
        // Get Palette
        List<PaletteEntry> entries = getEntryListFromPalette();

        if (entries.isEmpty()) {
            return null;
        }

        // apply oscillating scheme to palette
        final int size = entries.size();

        int morphedIndex = index;
        if (morphedIndex >= size) {
            // Indexes past the end wrap first: with 5 entries, index 7 becomes 2, which then maps
            // to entry 1.
            morphedIndex %= size;
        }

        // Even k maps to k/2 and odd k maps to size - (k+1)/2, so 1 goes to size-1 and 3 goes to
        // size-2.
        if ((morphedIndex % 2) == 0) {
            // even indexes walk forward from the start
            morphedIndex /= 2;
        } else {
            // odd indexes walk backward from the end
            morphedIndex = (size - ((morphedIndex + 1) / 2));
        }

        // return appropriate palette entry
        return entries.get(morphedIndex);
    }

    @Nullable
    public List<PaletteEntry> getEntryListFromPalette() {
        return getEntryListFromPalette("palette");
    }

    @Nullable
    public List<PaletteEntry> getEntryListFromPalette(String path) {
        try {
            // Passes the same context node and parent list, so palette entries follow the same
            // fallback chain as other lookups.
            return ThemeUtils.getPaletteEntriesFromNode(baseTheme, componentName, contextNode, path, parentList);
        } catch (JDOMException ignored) {
            LOG.warn("Error getting list at path = \"" + path + "\"");
            return null;
        }
    }

    // Parallel arrays: the name at position i in fillPattern_xml_strings maps to
    // fillPattern_values[i], so "Gradient_Paint" maps to 14. Both arrays must keep the same length
    // and order.
    public static final int[] fillPattern_values =
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 14};

    public static final String[] fillPattern_xml_strings = {"None", "Solid", "Per_25", "Per_50",
                     "Per_75", "Horiz_Stripe", "Vert_Stripe", "Stripe_45", "Stripe_135",
                     "Diag_Hatched", "Cross_Hatched", "Gradient_Paint"};

    // Returns -1 when fill-pattern is absent or empty; any other text is converted by
    // JCTypeConverter.toEnum over the parallel arrays.
    public int getFillPattern() {
        int pattern = -1;

        String pattern_text = getString("fill-pattern");

        if (pattern_text != null) {
            if (pattern_text.length() > 0) {
                pattern = JCTypeConverter.toEnum(pattern_text, fillPattern_xml_strings, fillPattern_values,
                                                 1);
            }
        }

        return pattern;
    }

    @Nullable
    public ConfigDataObject getFillPatternAsEnum(ConfigType enumType) {
        ConfigDataObject patternEnum = null;

        String pattern_text = getString("fill-pattern");
        if (pattern_text != null) {
            if (pattern_text.length() > 0) {
                // The theme text is first translated by ThemeConversionUtils. A null translation,
                // or a type that is not an EnumConfigType, leaves the result null.
                String enumString = ThemeConversionUtils.getFillPatternEnumStringFromThemeString(pattern_text);
                if (enumString != null) {
                    if (enumType instanceof EnumConfigType) {
                        patternEnum = ((EnumConfigType) enumType).getEnumDataObject(enumString);
                    }
                }
            }
        }

        return patternEnum;
    }

    // fillStyle changes only when ThemeConversionUtils returns a translation for the fill-pattern
    // text; otherwise it keeps its current pattern.
    public void applyFillPattern(@NotNull JCFillStyle fillStyle) {
        String pattern_text = getString("fill-pattern");
        String enumText = ThemeConversionUtils.getFillPatternEnumStringFromThemeString(pattern_text);
        if (enumText != null) {
            ThemeConversionUtils.setFillPatternOnFillStyle(enumText, fillStyle);
        }
    }

    // Same parallel-array rule as the fill patterns, so "Dash_Dot" maps to 5.
    public static final int[] linePattern_values =
            {0, 1, 2, 3, 4, 5};

    public static final String[] linePattern_xml_strings = {"None", "Solid", "Long_Dash", "Short_Dash",
                     "LSL_Dash", "Dash_Dot"};

    // Returns -1 when line-pattern is absent or empty.
    public int getLinePattern() {
        int pattern = -1;

        String pattern_text = getString("line-pattern");

        if (pattern_text != null) {
            if (pattern_text.length() > 0) {
                pattern = JCTypeConverter.toEnum(pattern_text, linePattern_xml_strings, linePattern_values,
                                                 1);
            }
        }

        return pattern;
    }

    @Nullable
    public ConfigDataObject getLinePatternAsEnum(ConfigType enumType) {
        ConfigDataObject patternEnum = null;

        String pattern_text = getString("line-pattern");
        if (pattern_text != null) {
            if (pattern_text.length() > 0) {
                String enumString = ThemeConversionUtils.getLinePatternEnumStringFromThemeString(pattern_text);
                if (enumString != null) {
                    if (enumType instanceof EnumConfigType) {
                        patternEnum = ((EnumConfigType) enumType).getEnumDataObject(enumString);
                    }
                }
            }
        }

        return patternEnum;
    }

    // lineStyle changes only when the line-pattern text has a translation.
    public void applyLinePattern(@NotNull JCLineStyle lineStyle) {
        String pattern_text = getString("line-pattern");
        String enumText = ThemeConversionUtils.getLinePatternEnumStringFromThemeString(pattern_text);
        if (enumText != null) {
            ThemeConversionUtils.setLinePatternOnLineStyle(enumText, lineStyle);
        }
    }

    // These names are lower case and hyphenated, unlike the capitalised names that
    // applySymbolShape compares against.
    public static final int[] symbol_values =
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

    public static final String[] symbol_xml_strings = {"none", "dot", "box", "triangle", "diamond",
                     "star", "vertical-line", "horizontal-line", "cross", "circle", "square"};

    public int getSymbolShape() {
        int pattern = -1;

        String pattern_text = getString("point-style");

        if (pattern_text != null) {
            if (pattern_text.length() > 0) {
                pattern = JCTypeConverter.toEnum(pattern_text, symbol_xml_strings, symbol_values,
                                                 1);
            }
        }

        return pattern;
    }

    @Nullable
    public ConfigDataObject getSymbolShapeAsEnum(ConfigType enumType) {
        ConfigDataObject shapeEnum = null;

        // The raw point-style text goes straight to the enum type, without the
        // ThemeConversionUtils translation that the pattern getters use.
        String pointText = getString("point-style");
        if ((pointText != null) && (pointText.length() > 0)) {
            if (enumType instanceof EnumConfigType) {
                shapeEnum = ((EnumConfigType) enumType).getEnumDataObject(pointText);
            }
        }
        return shapeEnum;
    }

    // Matching is exact and case-sensitive against names such as "Vert_Line". An absent or
    // unmatched value leaves symbolStyle unchanged, and no branch sets shape 0.
    public void applySymbolShape(@NotNull JCSymbolStyle symbolStyle) {
        String enumText = getString("point-style");
        if (enumText != null) {
            if ("Dot".equals(enumText)) {
                symbolStyle.setShape(1);
            } else if ("Box".equals(enumText)) {
                symbolStyle.setShape(2);
            } else if ("Triangle".equals(enumText)) {
                symbolStyle.setShape(3);
            } else if ("Diamond".equals(enumText)) {
                symbolStyle.setShape(4);
            } else if ("Star".equals(enumText)) {
                symbolStyle.setShape(5);
            } else if ("Vert_Line".equals(enumText)) {
                symbolStyle.setShape(6);
            } else if ("Horiz_Line".equals(enumText)) {
                symbolStyle.setShape(7);
            } else if ("Cross".equals(enumText)) {
                symbolStyle.setShape(8);
            } else if ("Circle".equals(enumText)) {
                symbolStyle.setShape(9);
            } else if ("Square".equals(enumText)) {
                symbolStyle.setShape(10);
            }
        }
    }
}
