package com.raldaro.wcf.core.util;

import java.awt.Color;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The <code>RenderUtils</code> class assists with generating HTML widgets.
 */
public class RenderUtils
{
    /**
     * The Log instance.
     */
    protected static final Log LOG = LogFactory.getLog( RenderUtils.class );

    // content types
    public static final String HTML_CONTENT_TYPE = "text/html; charset=UTF-8";
    public static final String JAVASCRIPT_CONTENT_TYPE = "text/javascript; charset=UTF-8";
    public static final String TEXT_CONTENT_TYPE = "text/plain; charset=UTF-8";
    public static final String XML_CONTENT_TYPE = "text/xml; charset=UTF-8";
    public static final String PDF_CONTENT_TYPE = "application/pdf";
    public static final String CSV_CONTENT_TYPE = "text/csv; charset=UTF-8";

    /**
     * This prefix goes before every input ID and every label for value this class writes, so
     * labels and scripts find a field by input_ plus its name.
     */
    public static final String INPUT_ID_PREFIX = "input_";

    // script tags
    public static final String SCRIPT_OPEN_TAG = "<script type=\"text/javascript\" defer=\"defer\">\n";
    public static final String SCRIPT_CLOSE_TAG = "</script>";

    // style tags
    private static final String STYLE_OPEN_TAG = "<style type=\"text/css\">\n";
    private static final String STYLE_CLOSE_TAG = "</style>";

    // XML directives
    public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

    // string builder sizes
    public static final int SMALL_SB = 64;
    public static final int MEDIUM_SB = 256;
    public static final int LARGE_SB = 1024;

    // size constants
    public static final String TEXT_AREA_COLS = "30";
    public static final String TEXT_AREA_ROWS = "3";

    // language constants
    private static final I18n I18N = I18n.getInstance( "com.raldaro.wcf.core" );

    // style constants
    private static final String[][] WIDTH_STYLE_FULL = {{"style", "width: 100%"}};

    /**
     * Private constructor.
     */
    private RenderUtils()
    {
        // not used
    }

    /**
     * Renders a single JavaScript string constant.  The value of the string constant comes from an
     * <code>I18n</code> string.
     * @param scriptOut the appendable into which the JavaScript will be written
     * @param i18n the I18n instance from which to obtain the string value
     * @param locale the locale to use when getting the string value
     * @param name the name of the JavaScript constant to create
     * @param key the key (within the I18n instance's base package) to use when getting the string value
     * @throws IOException if an I/O error occurs
     */
    public static void renderScriptConstant( @NotNull Appendable scriptOut, @NotNull I18n i18n,
            @NotNull Locale locale, @NotNull String name, @NotNull String key )
            throws IOException
    {
        scriptOut.append( name );
        scriptOut.append( " = '" );
        // The looked-up text is JavaScript-escaped so quotes, backslashes and line breaks in it
        // cannot end the single-quoted literal written around it.
        scriptOut.append( StringEscapeUtils.escapeJavaScript( i18n.getString( locale, key ) ) );
        scriptOut.append( "';\n" );
    }

    /**
     * Renders multiple JavaScript string constants.  The value of each string constant comes from an
     * <code>I18n</code> string.
     * @param scriptOut the appendable into which the JavaScript will be written
     * @param i18n the I18n instance from which to obtain string values
     * @param locale the locale to use when getting string values
     * @param constants the constants to create (name, key pairs); see {@link #renderScriptConstant(Appendable,
     * I18n, Locale, String, String)}
     * @throws IOException if an I/O error occurs
     */
    public static void renderScriptConstants( @NotNull Appendable scriptOut, @NotNull I18n i18n,
            @NotNull Locale locale, String... constants )
            throws IOException
    {
        // constants is read as name, key, name, key and so on, so it must have an even length. An
        // empty array writes nothing. Each pair yields one line such as LABEL = 'text';
        for ( int i = 0; i < constants.length; i += 2 ) {
            renderScriptConstant( scriptOut, i18n, locale, constants[i], constants[i + 1] );
        }
    }

    /**
     * Renders a color specification as an image set to the color with the name of the color shown next to the image.
     * @param out the appendable to which the image and text will be written
     * @param contextPath the path to the Web application that is presenting the color
     * @param color the color to display
     * @throws IOException if an I/O error occurs
     */
    public static void renderColorAsHTML( @NotNull Appendable out, @NotNull String contextPath, @NotNull Color color )
            throws IOException
    {
        // The defaults are a 9 by 9 swatch, no title, the color name shown after it, and a 3 pixel
        // right margin between swatch and name.
        renderColorAsHTML( out, contextPath, color, null, "9", "9", true, "margin-right: 3px;" );
    }

    /**
     * Renders a color specification as an image set to the color with the name of the color optionally shown next to
     * the image.
     * @param out the appendable to which the image and text will be written
     * @param contextPath the path to the Web application that is presenting the color
     * @param color the color to display
     * @param title the image's title, or <code>null</code> if none
     * @param width the image's width
     * @param height the image's height
     * @param showName <code>true</code> if the name of the color should be shown, or <code>false</code> if it shouldn't
     * @param styles additional styling for the color image, or <code>null</code> if none
     * @throws IOException if an I/O error occurs
     */
    public static void renderColorAsHTML( @NotNull Appendable out, @NotNull String contextPath, @NotNull Color color,
            @Nullable String title, @NotNull String width, @NotNull String height, boolean showName,
            @Nullable String styles )
            throws IOException
    {
        // The same color name string serves as the CSS background color and as the visible text.
        String colorName = ColorUtils.fromColor( color );

        // The swatch is a transparent image whose background color shows through, framed by a
        // black border.
        out.append( "<img src=\"" ).append( contextPath ).append( "/images/transparent.png\" width=\"" )
                .append( width ).append( "\" height=\"" ).append( height );

        if ( title != null ) {
            out.append( "\" title=\"" ).append( title );
        }

        // The caller's styles follow the built-in ones, so a later declaration, such as a
        // different border, overrides the default.
        out.append( "\" style=\"background-color: " ).append( colorName ).append( "; border: 1px solid black; " );

        if ( styles != null ) {
            out.append( styles );
        }

        out.append( "\"/>" );

        // The name is written after the closing image tag, as plain text next to the swatch.
        if ( showName ) {
            out.append( colorName );
        }
    }

    /**
     * Renders a label.
     * @param out the appendable to which the label will be written
     * @param i18n the I18n instance to use for looking up the label text
     * @param locale the locale to use when selecting the label text
     * @param key the I18n key for the label's text
     * @throws IOException if an I/O error occurs
     */
    public static void renderLabel( @NotNull Appendable out, @Nullable I18n i18n, @Nullable Locale locale,
            @NotNull String key )
            throws IOException
    {
        // This renders without a for attribute and without formatting arguments.
        renderLabel( out, i18n, locale, key, null );
    }

    /**
     * Renders a label.
     * @param out the appendable to which the label will be written
     * @param labelText the label's text
     * @param forName the input field to which the label applies, or <code>null</code> if not applicable; note that the
     * "for" value will be prefixed with <code>input_</code>, the same way input field IDs are
     * @throws IOException if an I/O error occurs
     */
    public static void renderLabel( @NotNull Appendable out, @NotNull String labelText, @Nullable String forName )
            throws IOException
    {
        // The null i18n and locale make the text render literally, HTML-escaped.
        renderLabel( out, null, null, labelText, forName );
    }

    /**
     * Renders a label.
     * @param out the appendable to which the label will be written
     * @param i18n the I18n instance to use for looking up label text, or <code>null</code> if the text should be
     * rendered literally (i.e. not used as an I18n key)
     * @param locale the locale to use when selecting the label text; if this value is <code>null</code> the labelText
     * will be rendered literally (i.e. not used as a message key)
     * @param key the text or I18n key (depending on whether or not i18n and locale are nonnull) for the label text
     * @param forName the input field to which the label applies, or <code>null</code> if not applicable; note that the
     * "for" value will be prefixed with <code>input_</code>, the same way input field IDs are
     * @param arguments the arguments to be formatted into the label text, or <code>null</code> if unformatted text is to
     * be used
     * @throws IOException if an I/O error occurs
     */
    public static void renderLabel( @NotNull Appendable out, @Nullable I18n i18n, @Nullable Locale locale,
            @NotNull String key, @Nullable String forName, Object... arguments )
            throws IOException
    {
        // render the label and render its text
        out.append( "<label" );
        // The for value gets the same input_ prefix the input renderers put on IDs, so passing a
        // field's name links the label to that field.
        if ( forName != null ) {
            out.append( " for=\"" );
            out.append( INPUT_ID_PREFIX );
            out.append( forName );
            out.append( "\"" );
        }
        out.append( ">" );
        // A lookup needs both i18n and locale. If either is null, the key itself becomes the label
        // text, HTML-escaped, and arguments are ignored.
        if ( i18n != null && locale != null ) {
            out.append( i18n.getHtmlString( locale, key, arguments ) );
        }
        else {
            out.append( StringEscapeUtils.escapeHtml( key ) );
        }
        out.append( "</label>" );
    }

    /**
     * Renders the first part of a select object.
     * @param out the appendable to which the select object should be written
     * @param name the input field's name
     * @param disabled <code>true</code> if the field is disabled, <code>false</code> otherwise
     * @param multiple <code>true</code> if the select field supports multiple selections, <code>false</code> otherwise
     * @param rows the number of visible rows (if greater than 1, this converts the select into a list)
     * @param otherAttrs other attributes, or <code>null</code> if none
     * @throws IOException if an I/O error occurs
     */
    public static void renderSelectOpen( @NotNull Appendable out, @NotNull String name, boolean disabled,
            boolean multiple, int rows, @Nullable String[][] otherAttrs )
            throws IOException
    {
        out.append( "<select name=\"" );
        out.append( name );
        out.append( "\" id=\"" );
        out.append( INPUT_ID_PREFIX );
        out.append( name );
        // The quote at the start of each attribute closes the previous value. renderAttributes and
        // the final "\">" follow the same convention.
        if ( disabled ) {
            out.append( "\" disabled=\"disabled" );
        }
        if ( multiple ) {
            out.append( "\" multiple=\"multiple" );
        }
        // A size over 1 turns the drop-down into a list box showing that many rows. A size of 1 or
        // less keeps the drop-down form.
        if ( rows > 1 ) {
            out.append( "\" size=\"" + rows );
        }
        renderAttributes( out, otherAttrs );
        out.append( "\">" );
    }

    /**
     * Renders the last part of a select object.
     * @param out the appendable to which the select object should be written
     * @throws IOException if an I/O error occurs
     */
    public static void renderSelectClose( @NotNull Appendable out )
            throws IOException
    {
        // This writes the same closing tag that the renderSelect methods append themselves.
        out.append( "</select>" );
    }

    /**
     * Renders a select box.
     * @param <E> the enum type of the options that make up the select box
     * @param out the appendable to which the select box should be written
     * @param i18n the I18n instance to use when retrieving the option text
     * @param locale the locale to use when choosing the option text
     * @param name the input field's name
     * @param prefix a prefix to prepend to each option's I18n "key" (the enum's name)
     * @param current the select box's current value, or <code>null</code> to show the first option
     * @param options the select box's options
     * @param disabled <code>true</code> if the field is disabled, <code>false</code> otherwise
     * @param otherAttrs other attributes, or <code>null</code> if none
     * @throws IOException if an I/O error occurs
     */
    public static <E extends Enum<E>> void renderSelect( @NotNull Appendable out, @NotNull I18n i18n,
            @NotNull Locale locale, @NotNull String name, @Nullable String prefix, @Nullable E current,
            @NotNull E[] options, boolean disabled, @Nullable String[][] otherAttrs )
            throws IOException
    {
        // start the select box
        renderSelectOpen( out, name, disabled, false, 1, otherAttrs );

        // render each option for the select box
        for ( E option : options ) {
            String optionName = option.name();
            String text = i18n.getString( locale, prefix == null ? optionName : prefix + optionName );
            // option.equals(current) is false for a null current, so no option is marked and the
            // browser shows the first one. The enum name is both the submitted value and, with the
            // prefix, the I18n key. For example, prefix "color." and RED look up "color.RED".
            renderOption( out, optionName, text, null, option.equals( current ) );
        }

        // end the select box
        out.append( "</select>" );
    }

    /**
     * Renders a select box using an options model.
     * @param <T> the class of the options that make up the select box
     * @param out the appendable to which the select box should be written
     * @param locale the locale to use when choosing option text
     * @param name the input field's name
     * @param current the select box's current value, or <code>null</code> to show the first option
     * @param model the select box's options model
     * @param disabled <code>true</code> if the field is disabled, <code>false</code> otherwise
     * @param otherAttrs other attributes, or <code>null</code> if none
     * @throws IOException if an I/O error occurs
     */
    public static <T> void renderSelect( @NotNull Appendable out, @NotNull Locale locale, @NotNull String name,
            @Nullable String current, @NotNull OptionsModel<T> model, boolean disabled,
            @Nullable String[][] otherAttrs )
            throws IOException
    {
        // start the select box
        renderSelectOpen( out, name, disabled, false, 1, otherAttrs );

        // render each option for the select box
        for ( T option : model.getOptions() ) {
            String value = model.getValue( option );
            String text = model.getText( locale, option );
            String tooltip = model.getTooltip( locale, option );
            // getValue must not return null, since equals is called on it. A null current selects
            // nothing.
            renderOption( out, value, text, tooltip, value.equals( current ) );
        }

        // end the select box
        out.append( "</select>" );
    }

    /**
     * Renders an option for a select box.
     * @param out the appendable to which the option object should be written
     * @param value the option's value
     * @param text the option's text
     * @param tooltip the text to use in the option's tooltip, or <code>null</code> if none
     * @throws IOException if an I/O error occurs
     */
    public static void renderOption( @NotNull Appendable out, @NotNull String value, @NotNull String text,
            @Nullable String tooltip )
            throws IOException
    {
        renderOption( out, value, text, tooltip, false );
    }

    /**
     * Renders an option for a select box.
     * @param out the appendable to which the option object should be written
     * @param value the option's value
     * @param text the option's text
     * @param tooltip the text to use in the option's tooltip, or <code>null</code> if none
     * @param selected <code>true</code> if the option is selected, <code>false</code> otherwise
     * @throws IOException if an I/O error occurs
     */
    public static void renderOption( @NotNull Appendable out, @NotNull String value, @NotNull String text,
            @Nullable String tooltip, boolean selected )
            throws IOException
    {
        // render the option
        out.append( "<option value=\"" );
        out.append( value );
        out.append( "\" " );
        if ( selected ) {
            out.append( " selected=\"selected\" " );
        }
        // A tooltip that is null, empty or only whitespace adds no handler at all.
        if ( StringUtils.isNotBlank( tooltip ) ) {
            out.append( " onmouseover=\"Tooltip.setupFromText(this, '" );
            // The tooltip is HTML-escaped first, so no raw double quote is left to end the
            // onmouseover attribute. The JavaScript escaping that follows then protects the
            // single-quoted literal passed to Tooltip.setupFromText. The browser decodes the
            // entities in the attribute before the handler runs.
            tooltip = StringEscapeUtils.escapeHtml( tooltip );
            out.append( StringEscapeUtils.escapeJavaScript( tooltip ) );
            out.append( "')\"" );
        }
        out.append( ">" );
        out.append( StringEscapeUtils.escapeHtml( text ) );
        out.append( "</option>" );
    }

    /**
     * Renders a hidden input field.
     * @param out the appendable to which the hidden field should be written
     * @param name the field's name
     * @param value the hidden value, or <code>null</code> to leave it undefined
     * @throws IOException if an I/O error occurs
     */
    public static void renderHidden( @NotNull Appendable out, @NotNull String name, @Nullable String value )
            throws IOException
    {
        out.append( "<input type=\"hidden\" name=\"" );
        out.append( name );
        // Without a value, the attribute is omitted. The field gets no ID, only a name.
        if ( value != null ) {
            out.append( "\" value=\"" ).append( StringEscapeUtils.escapeHtml( value ) );
        }
        out.append( "\"/>" );
    }

    /**
     * Renders a text field.
     * @param out the appendable to which the text field should be written
     * @param name the field's name
     * @param id the field's ID
     * @param size the field's size, or <code>null</code> if undefined
     * @param value the field's value, or <code>null</code> if undefined
     * @param disabled <code>true</code> if the field is disabled, <code>false</code> otherwise
     * @param otherAttrs other attributes, or <code>null</code> if none
     * @throws IOException if an I/O error occurs
     */
    public static void renderTextInput( @NotNull Appendable out, @NotNull String name, @NotNull String id,
            @Nullable String size, @Nullable String value, boolean disabled, @Nullable String[][] otherAttrs )
            throws IOException
    {
        renderInput( out, "text", name, id, size, value, disabled, otherAttrs );
    }

    /**
     * Renders a text field.
     * @param out the appendable to which the text field should be written
     * @param name the field's name
     * @param size the field's size, or <code>null</code> if undefined
     * @param value the field's value, or <code>null</code> if undefined
     * @param disabled <code>true</code> if the field is disabled, <code>false</code> otherwise
     * @param otherAttrs other attributes, or <code>null</code> if none
     * @throws IOException if an I/O error occurs
     */
    public static void renderTextInput( @NotNull Appendable out, @NotNull String name, @Nullable String size,
            @Nullable String value, boolean disabled, @Nullable String[][] otherAttrs )
            throws IOException
    {
        // The name doubles as the ID, giving input_name.
        renderInput( out, "text", name, name, size, value, disabled, otherAttrs );
    }

    /**
     * Renders a password field.
     * @param out the appendable to which the password field should be written
     * @param name the field's name
     * @param size the field's size, or <code>null</code> if undefined
     * @param value the field's value, or <code>null</code> if undefined
     * @param disabled <code>true</code> if the field is disabled, <code>false</code> otherwise
     * @param otherAttrs other attributes, or <code>null</code> if none
     * @throws IOException if an I/O error occurs
     */
    public static void renderPasswordInput( @NotNull Appendable out, @NotNull String name, @Nullable String size,
            @Nullable String value, boolean disabled, @Nullable String[][] otherAttrs )
            throws IOException
    {
        renderInput( out, "password", name, name, size, value, disabled, otherAttrs );
    }

    /**
     * Renders an input field of the given type.  This method is generic enough to render the text, password and file
     * fields.
     * @param out the appendable to which the field should be written
     * @param inputType the field's type (e.g. text, password, file)
     * @param name the field's name
     * @param id the field's ID
     * @param size the field's size, or <code>null</code> if undefined
     * @param value the field's value, or <code>null</code> if undefined
     * @param disabled <code>true</code> if the field is disabled, <code>false</code> otherwise
     * @param otherAttrs other attributes, or <code>null</code> if none
     * @throws IOException if an I/O error occurs
     */
    private static void renderInput( @NotNull Appendable out, @NotNull String inputType, @NotNull String name,
            @NotNull String id, @Nullable String size, @Nullable String value, boolean disabled,
            @Nullable String[][] otherAttrs )
            throws IOException
    {
        // Each segment below starts with the quote that closes the previous attribute value, and
        // the final "\"/>" closes the last one. Any new optional attribute must follow the same
        // pattern. The ID is the input_ prefix plus id, which labels and scripts rely on to find
        // the field.
        out.append( "<input type=\"" ).append( inputType ).append( "\" name=\"" );
        out.append( name );
        out.append( "\" id=\"" );
        out.append( INPUT_ID_PREFIX );
        out.append( id );
        // size and value are HTML-escaped; name and id are written as given.
        if ( size != null ) {
            out.append( "\" size=\"" );
            out.append( StringEscapeUtils.escapeHtml( size ) );
        }
        if ( value != null ) {
            out.append( "\" value=\"" );
            out.append( StringEscapeUtils.escapeHtml( value ) );
        }
        if ( disabled ) {
            out.append( "\" disabled=\"disabled" );
        }
        renderAttributes( out, otherAttrs );
        out.append( "\"/>" );
    }

    /**
     * Renders a text area.  The standard per-column sizing is not used; instead, the <code>style</code>
     * attribute is used to set the width to 100%.
     * @param out the appendable to which the text area should be written
     * @param name the text area's name
     * @param rows the number of rows for the text area
     * @param text the current field text, or <code>null</code> if empty
     * @throws IOException if an I/O error occurs
     */
    public static void renderTextArea( @NotNull Appendable out, @NotNull String name, @NotNull String rows,
            @Nullable String text )
            throws IOException
    {
        // Columns are left out, so the width comes only from the 100% width style.
        renderTextArea( out, name, null, rows, text, false, WIDTH_STYLE_FULL );
    }

    /**
     * Renders a text area.
     * @param out the appendable to which the text area should be written
     * @param name the text area's name
     * @param cols the number of columns for the text area
     * @param rows the number of rows for the text area
     * @param text the current field text, or <code>null</code> if empty
     * @param disabled <code>true</code> if the field is disabled, <code>false</code> otherwise
     * @throws IOException if an I/O error occurs
     */
    public static void renderTextArea( @NotNull Appendable out, @NotNull String name, @NotNull String cols,
            @NotNull String rows, @Nullable String text, boolean disabled )
            throws IOException
    {
        renderTextArea( out, name, cols, rows, text, disabled, (String[][])null );
    }

    /**
     * Renders a text area.
     * @param out the appendable to which the text area should be written
     * @param name the text area's name
     * @param cols the number of columns for the text area, or <code>null</code> if not defined
     * @param rows the number of rows for the text area
     * @param text the current field text, or <code>null</code> if empty
     * @param disabled <code>true</code> if the field is disabled, <code>false</code> otherwise
     * @param otherAttrs other attributes, or <code>null</code> if none
     * @throws IOException if an I/O error occurs
     */
    public static void renderTextArea( @NotNull Appendable out, @NotNull String name, @Nullable String cols,
            @NotNull String rows, @Nullable String text, boolean disabled, @Nullable String[][] otherAttrs )
            throws IOException
    {
        out.append( "<textarea name=\"" );
        out.append( name );
        out.append( "\" id=\"" );
        out.append( INPUT_ID_PREFIX );
        out.append( name );
        // Without cols, that attribute is omitted; rows is always written.
        if ( cols != null ) {
            out.append( "\" cols=\"" );
            out.append( cols );
        }
        out.append( "\" rows=\"" );
        out.append( rows );
        if ( disabled ) {
            out.append( "\" disabled=\"disabled" );
        }
        renderAttributes( out, otherAttrs );
        out.append( "\">" );
        // A null text leaves the area empty. Any other text is HTML-escaped between the tags.
        if ( text != null ) {
            out.append( StringEscapeUtils.escapeHtml( text ) );
        }
        out.append( "</textarea>" );
    }

    /**
     * Renders a checkbox.
     * @param out the appendable to which the checkbox should be written
     * @param name the checkbox's name
     * @param value the checkbox's value, or <code>null</code> if empty
     * @param checked <code>true</code> if the checkbox is checked, <code>false</code> otherwise
     * @param disabled <code>true</code> if the field is disabled, <code>false</code> otherwise
     * @param otherAttrs other attributes, or <code>null</code> if none
     * @throws IOException if an I/O error occurs
     */
    public static void renderCheckbox( @NotNull Appendable out, @NotNull String name, @Nullable String value,
            boolean checked, boolean disabled, @Nullable String[][] otherAttrs )
            throws IOException
    {
        // The name doubles as the ID.
        renderCheckbox( out, name, name, value, checked, disabled, otherAttrs );
    }

    /**
     * Renders a checkbox.
     * @param out the appendable to which the checkbox should be written
     * @param name the checkbox's name
     * @param id the field's ID
     * @param value the checkbox's value, or <code>null</code> if empty
     * @param checked <code>true</code> if the checkbox is checked, <code>false</code> otherwise
     * @param disabled <code>true</code> if the field is disabled, <code>false</code> otherwise
     * @param otherAttrs other attributes, or <code>null</code> if none
     * @throws IOException if an I/O error occurs
     */
    public static void renderCheckbox( @NotNull Appendable out, @NotNull String name, @NotNull String id,
            @Nullable String value, boolean checked, boolean disabled, @Nullable String[][] otherAttrs )
            throws IOException
    {
        out.append( "<input class=\"checkbox\" type=\"checkbox\" name=\"" );
        out.append( name );
        out.append( "\" id=\"" );
        out.append( INPUT_ID_PREFIX );
        out.append( id );
        // Without a value, the attribute is omitted entirely.
        if ( value != null ) {
            out.append( "\" value=\"" );
            out.append( StringEscapeUtils.escapeHtml( value ) );
        }
        if ( checked ) {
            out.append( "\" checked=\"checked" );
        }
        if ( disabled ) {
            out.append( "\" disabled=\"disabled" );
        }
        renderAttributes( out, otherAttrs );
        out.append( "\"/>" );
    }

    /**
     * Renders a radio button.
     * @param out the appendable to which the radio button should be written
     * @param name the radio button's name
     * @param value the radio button's value
     * @param checked <code>true</code> if the radio button is checked, <code>false</code> otherwise
     * @param disabled <code>true</code> if the field is disabled, <code>false</code> otherwise
     * @param otherAttrs other attributes, or <code>null</code> if none
     * @throws IOException if an I/O error occurs
     */
    public static void renderRadio( @NotNull Appendable out, @NotNull String name, @NotNull String value,
            boolean checked, boolean disabled, @Nullable String[][] otherAttrs )
            throws IOException
    {
        // render the radio button
        out.append( "<input type=\"radio\" name=\"" );
        // The radio's ID is input_name_value. For example, name "mode" with value "fast" gives
        // input_mode_fast, so buttons sharing a name get distinct IDs. renderRadioField builds its
        // label's for value the same way.
        out.append( name );
        out.append( "\" id=\"" );
        out.append( INPUT_ID_PREFIX );
        out.append( name );
        out.append( "_" );
        out.append( StringEscapeUtils.escapeHtml( value ) );
        out.append( "\" value=\"" );
        out.append( StringEscapeUtils.escapeHtml( value ) );

        if ( checked ) {
            out.append( "\" checked=\"checked" );
        }

        out.append( "\" class=\"smallRadio" );
        if ( disabled ) {
            out.append( "\" disabled=\"disabled" );
        }
        renderAttributes( out, otherAttrs );
        out.append( "\"/>" );
    }

    /**
     * Renders a text field with label.
     * @param out the appendable to which the text field should be written
     * @param i18n the I18n instance to use for looking up the label text
     * @param locale the locale to use when selecting the label text
     * @param labelKey the I18n key for the label's text
     * @param name the field's name
     * @param size the field's size, or <code>null</code> if undefined
     * @param value the field's value, or <code>null</code> if undefined
     * @param disabled <code>true</code> if the field is disabled, <code>false</code> otherwise
     * @param isInTable <code>true</code> if the field is in a table, <code>false</code> otherwise
     * @param attrs other attributes, or <code>null</code> if none
     * @throws IOException if an I/O error occurs
     */
    public static void renderTextField( @NotNull Appendable out, @Nullable I18n i18n, @Nullable Locale locale,
            @NotNull String labelKey, @NotNull String name, @Nullable String size, @Nullable String value,
            boolean disabled, boolean isInTable, @Nullable String[][] attrs )
            throws IOException
    {
        // render label
        if ( isInTable ) {
            // Inside a table, label and field get separate cells in one row. Outside a table, a
            // single space separates them.
            out.append( "<tr><td>" );
        }
        // Passing name as forName links the label to input_name, the ID that renderTextInput gives
        // the field, because that overload also uses name as the ID.
        renderLabel( out, i18n, locale, labelKey, name );

        // render field
        if ( isInTable ) {
            out.append( "</td><td>" );
        }
        else {
            out.append( ' ' );
        }

        renderTextInput( out, name, size, value, disabled, attrs );
        if ( isInTable ) {
            out.append( "</td></tr>" );
        }
    }

    /**
     * Renders an input field that accepts binary files.
     * @param out the appendable to which the field should be written
     * @param name the field's name
     * @param size the field's size, or <code>null</code> if undefined
     * @param value the field's value, or <code>null</code> if undefined
     * @param disabled <code>true</code> if the field is disabled, <code>false</code> otherwise
     * @param otherAttrs other attributes, or <code>null</code> if none
     * @throws IOException if an I/O error occurs
     */
    public static void renderFileInput( @NotNull Appendable out, @NotNull String name, @Nullable String size,
            @Nullable String value, boolean disabled, @Nullable String[][] otherAttrs )
            throws IOException
    {
        renderInput( out, "file", name, name, size, value, disabled, otherAttrs );
    }

    /**
     * Renders a checkbox field.
     * @param out the appendable to which the checkbox should be written
     * @param i18n the I18n instance to use for looking up the label text
     * @param locale the locale to use when selecting the label text
     * @param label the checkbox's label (a key from locale)
     * @param name the checkbox's name
     * @param value the checkbox's value, or <code>null</code> if empty
     * @param title the title of the label, or <code>null</code> if none
     * @param checked <code>true</code> if the checkbox is checked, <code>false</code> otherwise
     * @param disabled <code>true</code> if the field is disabled, <code>false</code> otherwise
     * @param attrs other attributes, or <code>null</code> if none
     * @throws IOException if an I/O error occurs
     */
    public static void renderCheckboxField( @NotNull Appendable out, @Nullable I18n i18n, @Nullable Locale locale,
            @NotNull String label, @NotNull String name, @Nullable String value, @Nullable String title,
            boolean checked, boolean disabled, @Nullable String[][] attrs )
            throws IOException
    {
        // Giving each checkbox the ID name_value keeps IDs distinct when several checkboxes share
        // one name. For example, name "types" with value "a" becomes input_types_a. Without a
        // value, the ID is just the name.
        String id = value == null ? name : name + '_' + value;

        // The label wraps both the checkbox and its text. Its for value and the checkbox's ID are
        // both built from id, so the two must stay in step.
        out.append( "<label for=\"" ).append( INPUT_ID_PREFIX ).append( id ).append( "\">" );
        renderCheckbox( out, name, id, value, checked, disabled, attrs );
        out.append( "<span" );

        // The span's title comes from the I18n bundle when both i18n and locale are given.
        // Otherwise it is escaped as literal text, the same rule used for the label text below.
        if ( title != null ) {
            out.append( " title=\"" );
            if ( i18n != null && locale != null ) {
                out.append( i18n.getHtmlString( locale, title ) );
            }
            else {
                out.append( StringEscapeUtils.escapeHtml( title ) );
            }
            out.append( '\"' );
        }

        out.append( '>' );

        if ( i18n != null && locale != null ) {
            out.append( i18n.getHtmlString( locale, label ) );
        }
        else {
            out.append( StringEscapeUtils.escapeHtml( label ) );
        }

        out.append( "</span></label>" );
    }

    /**
     * Renders a radio button field.
     * @param out the appendable to which the radio button should be written
     * @param i18n the I18n instance to use for looking up the label text
     * @param locale the locale to use when selecting the label text
     * @param labelKey the I18n key for the label's text
     * @param name the radio button's name
     * @param value the radio button's value
     * @param checked <code>true</code> if the radio button is checked, <code>false</code> otherwise
     * @param disabled <code>true</code> if the field is disabled, <code>false</code> otherwise
     * @param attrs other attributes, or <code>null</code> if none
     * @throws IOException if an I/O error occurs
     */
    public static void renderRadioField( @NotNull Appendable out, @Nullable I18n i18n, @Nullable Locale locale,
            @NotNull String labelKey, @NotNull String name, @NotNull String value, boolean checked, boolean disabled,
            @Nullable String[][] attrs )
            throws IOException
    {
        // the value is escaped the same way renderRadio escapes it in the button's ID
        out.append( "<label for=\"" ).append( INPUT_ID_PREFIX ).append( name ).append( '_' )
                .append( StringEscapeUtils.escapeHtml( value ) ).append( "\">" );
        // The label wraps the button and its text, so clicking the text selects the button.
        renderRadio( out, name, value, checked, disabled, attrs );
        out.append( "<span>" );
        if ( i18n != null && locale != null ) {
            out.append( i18n.getHtmlString( locale, labelKey ) );
        }
        else {
            out.append( StringEscapeUtils.escapeHtml( labelKey ) );
        }
        out.append( "</span></label>" );
    }

    /**
     * Renders a button.
     * @param out the appendable to which the button should be written
     * @param i18n the I18n instance to use for looking up the button text
     * @param locale the locale to use when selecting the button text
     * @param name the field's name, or <code>null</code> if none
     * @param valueKey the I18n key for the button's text
     * @param action the action to take when the button is pushed
     * @param disabled <code>true</code> if the field is disabled, <code>false</code> otherwise
     * @param otherAttrs other attributes, or <code>null</code> if none
     * @throws IOException if an I/O error occurs
     */
    public static void renderButton( @NotNull Appendable out, @Nullable I18n i18n, @Nullable Locale locale,
            @Nullable String name, @NotNull String valueKey, @NotNull String action, boolean disabled,
            @Nullable String[][] otherAttrs )
            throws IOException
    {
        // The type value stays open so that the name, if given, can follow after the closing
        // quote.
        out.append( "<input type=\"button" );
        if ( name != null ) {
            out.append( "\" name=\"" ).append( name );
        }
        out.append( "\" value=\"" );
        // The button text follows the same rule as labels: an I18n lookup when i18n and locale are
        // both set, otherwise the key, HTML-escaped.
        if ( i18n != null && locale != null ) {
            out.append( i18n.getHtmlString( locale, valueKey ) );
        }
        else {
            out.append( StringEscapeUtils.escapeHtml( valueKey ) );
        }
        if ( disabled ) {
            out.append( "\" disabled=\"disabled" );
        }
        // action is written into onclick as given.
        out.append( "\" onclick=\"" ).append( action );
        renderAttributes( out, otherAttrs );
        out.append( "\"/>" );
    }

    /**
     * Renders a drop-down field's elements: a hidden field holding the ID value and a text field showing the text.
     * @param out the appendable to which the drop-down should be written
     * @param idName the name of the hidden field containing the drop-down's ID value
     * @param textName the drop-down's name for the text field containing the drop-down's text value
     * @param size the field's size, or <code>null</code> if undefined
     * @param idValue the drop-down's current ID value, or <code>null</code> if undefined
     * @param textValue the drop-down's current text value, or <code>null</code> if undefined
     * @param onclick the JavaScript to execute when clicked (usually sets the drop-down's content)
     * @param onchange the JavaScript to execute when the content changes, or <code>null</code> if none
     * @param disabled <code>true</code> if the field is disabled, <code>false</code> otherwise
     * @param textReadOnly <code>true</code> if the text field is readonly, <code>false</code> otherwise
     * @throws IOException if an I/O error occurs
     */
    public static void renderDropDown( @NotNull Appendable out, @NotNull String idName, @NotNull String textName,
            @Nullable String size, @Nullable String idValue, @Nullable String textValue, @NotNull String onclick,
            @Nullable String onchange, boolean disabled, boolean textReadOnly )
            throws IOException
    {
        // render hidden input containing the ID value
        renderHidden( out, idName, idValue );

        // render the text field showing the entry's name and opening the drop-down
        out.append( "<input type=\"text" ).append( "\" name=\"" ).append( textName );
        // The visible text field carries the input_ ID. The hidden field written above has only a
        // name and no ID.
        out.append( "\" id=\"" ).append( INPUT_ID_PREFIX ).append( textName ).append( "\" class=\"dropDownField" );
        if ( size != null ) {
            out.append( "\" size=\"" );
            out.append( size );
        }
        if ( textValue != null ) {
            out.append( "\" value=\"" );
            out.append( StringEscapeUtils.escapeHtml( textValue ) );
        }
        if ( disabled ) {
            out.append( "\" disabled=\"disabled" );
        }
        // A read-only text field also gets a default cursor. The style value is left open, and the
        // next segment's quote closes it.
        if ( textReadOnly ) {
            out.append( "\" readonly=\"readonly\" style=\"cursor: default" );
        }
        // onclick is always written; onchange is written only when given.
        out.append( "\" autocomplete=\"off\" onclick=\"" ).append( onclick );
        if ( onchange != null ) {
            out.append( "\" onchange=\"" ).append( onchange );
        }
        out.append( "\"/>" );
    }

    /**
     * Renders a combo box field's elements with a fixed list of options.
     * @param out the appendable to which the combo box should be written
     * @param scriptOut the appendable to which the combo box's JavaScript should be written
     * @param name the text field's name containing the combo box's text value
     * @param size the field's size, or <code>null</code> if undefined
     * @param value the combo box's current text value, or <code>null</code> if undefined
     * @param options the combo box's options
     * @throws IOException if an I/O error occurs
     */
    public static void renderStaticComboBox( @NotNull Appendable out, @NotNull Appendable scriptOut,
            @NotNull String name, @Nullable String size, @Nullable String value, @NotNull List<String> options )
            throws IOException
    {
        // render the combo box's editable portion
        out.append( "<input type=\"text" ).append( "\" name=\"" ).append( name ).append( "\" id=\"" )
                .append( INPUT_ID_PREFIX ).append( name ).append( "\" class=\"dropDownField" );

        if ( size != null ) {
            out.append( "\" size=\"" );
            out.append( StringEscapeUtils.escapeHtml( size ) );
        }
        if ( value != null ) {
            out.append( "\" value=\"" );
            out.append( StringEscapeUtils.escapeHtml( value ) );
        }
        // The tag is closed here, so this field takes no disabled state or extra attributes.
        out.append( "\" autocomplete=\"off\"/>" );

        // render the combo box's JavaScript for the dynamic portion of the control
        scriptOut.append( "new StaticComboBox('" ).append( INPUT_ID_PREFIX ).append( name ).append( "', [" );

        // Writing the separator only when another option follows keeps a trailing comma out of the
        // array literal. An empty list yields new StaticComboBox('input_x', []);
        for ( Iterator<String> it = options.iterator(); it.hasNext(); ) {
            // Each option is JavaScript-escaped because it sits inside a single-quoted literal.
            scriptOut.append( "'" ).append( StringEscapeUtils.escapeJavaScript( it.next() ) ).append( "'" );

            if ( it.hasNext() ) {
                scriptOut.append( ", " );
            }
        }

        scriptOut.append( "]);\n" );
    }

    /**
     * Renders a date/time field, a combo box with a picker.
     * @param out the appendable to which the date/time field should be written
     * @param scriptOut the appendable to which the date time's JavaScript should be written
     * @param name the combo box's text field's name
     * @param size the field's size
     * @param value the combo box's current text value
     * @param disabled <code>true</code> if the field is disabled, <code>false</code> otherwise
     * @param dateFormat the selected date format, or <code>null</code> if none selected
     * @param onchange the JavaScript to execute when the combo box's value changes, or <code>null</code> if none
     * @throws IOException if an I/O error occurs
     */
    public static void renderDateTimeComboBox( @NotNull Appendable out, @NotNull Appendable scriptOut,
            @NotNull String name, @NotNull String size, @NotNull String value, boolean disabled,
            @Nullable SimpleDateFormat dateFormat, @Nullable String onchange )
            throws IOException
    {
        // render the combo box
        out.append( "<input type=\"" ).append( "text" ).append( "\" name=\"" ).append( name ).append( "\" id=\"" )
                .append( INPUT_ID_PREFIX ).append( name ).append( "\" class=\"dateTimeField" );
        // disabledDateTime is added as a second class inside the still open class value, before
        // the size segment closes it.
        if ( disabled ) {
            out.append( " disabledDateTime" );
        }
        // The field is always read-only, so its text changes only through the DateTimeField picker
        // attached in the script below.
        out.append( "\" size=\"" ).append( StringEscapeUtils.escapeHtml( size ) ).append( "\" value=\"" )
                .append( StringEscapeUtils.escapeHtml( value ) ).append( "\" readonly=\"readonly" );
        // A disabled field gets no onchange handler, and below, no picker script either.
        if ( disabled ) {
            out.append( "\" disabled=\"disabled" );
        }
        else if ( onchange != null ) {
            out.append( "\" onchange=\"" ).append( onchange );
        }
        out.append( "\"/>" );

        // Only enabled fields get a DateTimeField. When a format is given, its pattern string is
        // passed along, e.g. new DateTimeField('input_due', new DateFormat('yyyy-MM-dd'));
        if ( !disabled ) {
            scriptOut.append( "new DateTimeField('" ).append( INPUT_ID_PREFIX ).append( name ).append( "'" );
            if ( dateFormat != null ) {
                scriptOut.append( ", new DateFormat('" )
                        .append( StringEscapeUtils.escapeJavaScript( dateFormat.toPattern() ) ).append( "')" );
            }
            scriptOut.append( ");\n" );
        }
    }

    /**
     * Renders a standard image.
     * @param out the appendable to which the image tag should be written
     * @param contextPath the Web application's context path
     * @param i18n the I18n instance to use for looking up the title text
     * @param locale the locale to use when selecting the title text
     * @param name the image's name
     * @param title the image's title, or <code>null</code> if there is none
     * @param id the image's element ID, or <code>null</code> if there is none
     * @param width the image's width, or <code>null</code> if it is not defined
     * @param height the image's height, or <code>null</code> if it is not defined
     * @param otherAttrs other attributes, or <code>null</code> if none
     * @throws IOException if an I/O error occurs
     */
    public static void renderImage( @NotNull Appendable out, @NotNull String contextPath, @Nullable I18n i18n,
            @NotNull Locale locale, @NotNull String name, @Nullable String title, @Nullable String id,
            @Nullable String width, @Nullable String height, @Nullable String[][] otherAttrs )
            throws IOException
    {
        // The title is looked up only when i18n is given; otherwise it is used exactly as passed.
        if ( title != null && i18n != null ) {
            title = i18n.getHtmlString( locale, title );
        }
        renderImage( out, contextPath, name, title, id, width, height, otherAttrs );
    }

    /**
     * Renders a standard image.
     * @param out the appendable to which the image tag should be written
     * @param contextPath the Web application's context path
     * @param name the image's name
     * @param title the image's title, or <code>null</code> if there is none
     * @param id the image's element ID, or <code>null</code> if there is none
     * @param width the image's width, or <code>null</code> if it is not defined
     * @param height the image's height, or <code>null</code> if it is not defined
     * @param otherAttrs other attributes, or <code>null</code> if none
     * @throws IOException if an I/O error occurs
     */
    public static void renderImage( @NotNull Appendable out, @NotNull String contextPath, @NotNull String name,
            @Nullable String title, @Nullable String id, @Nullable String width, @Nullable String height,
            @Nullable String[][] otherAttrs )
            throws IOException
    {
        // The image source is contextPath followed directly by name, so name must begin with its
        // own path separator.
        out.append( "<img src=\"" ).append( contextPath ).append( name );
        if ( id != null ) {
            out.append( "\" id=\"" ).append( id );
        }
        // alt is always present and empty; the optional title follows it.
        out.append( "\" alt=\"" );
        if ( title != null ) {
            out.append( "\" title=\"" ).append( title );
        }
        if ( width != null ) {
            out.append( "\" width=\"" ).append( width );
        }
        if ( height != null ) {
            out.append( "\" height=\"" ).append( height );
        }
        renderAttributes( out, otherAttrs );
        out.append( "\"/>" );
    }

    /**
     * Renders an input image.
     * @param out the appendable to which the image tag should be written
     * @param i18n the I18n instance to use for looking up the title text
     * @param locale the locale to use when selecting the title text
     * @param title the button's title, or <code>null</code> if none
     * @param name the button's name
     * @param contextPath the Web application's context path
     * @param imageName the button's image name
     * @param width the image's width, or <code>null</code> if it is not defined
     * @param height the image's height, or <code>null</code> if it is not defined
     * @param disabled <code>true</code> if the field is disabled, <code>false</code> otherwise
     * @param otherAttrs other attributes, or <code>null</code> if none
     * @throws IOException if an I/O error occurs
     */
    public static void renderInputImage( @NotNull Appendable out, @NotNull I18n i18n, @NotNull Locale locale,
            @Nullable String title, @NotNull String name, @NotNull String contextPath, @NotNull String imageName,
            @Nullable String width, @Nullable String height, boolean disabled, @Nullable String[][] otherAttrs )
            throws IOException
    {
        // i18n is used for the title whenever one is given, so it must be non-null in that case.
        out.append( "<input type=\"image\" name=\"" ).append( name ).append( "\" id=\"" ).append( INPUT_ID_PREFIX );
        out.append( name );
        if ( title != null ) {
            out.append( "\" title=\"" ).append( i18n.getHtmlString( locale, title ) );
        }
        if ( disabled ) {
            out.append( "\" disabled=\"disabled" );
        }
        // src is contextPath plus imageName, and alt is always empty.
        out.append( "\" src=\"" ).append( contextPath ).append( imageName ).append( "\" alt=\"" );
        if ( width != null ) {
            out.append( "\" width=\"" ).append( width );
        }
        if ( height != null ) {
            out.append( "\" height=\"" ).append( height );
        }
        renderAttributes( out, otherAttrs );
        out.append( "\"/>" );
    }

    /**
     * Renders a button suitable for use in a toolbar.
     * @param out the appendable to which the button should be written
     * @param contextPath the Web application's context path
     * @param themePath the theme path
     * @param i18n the I18n instance to use for looking up the button text
     * @param locale the locale to use when selecting the button text
     * @param baseImageName the button's base image name, or <code>null</code> if there is none
     * @param imageExt the image extension
     * @param key the key to the button's text
     * @param action the action to take when the button is pushed
     * @param showText <code>true</code> if the text should be shown, <code>false</code> if it shouldn't (if the text
     * is not shown, it is used as the image's title)
     * @param disabled <code>true</code> if the field is disabled, <code>false</code> otherwise
     * @throws IOException if an I/O error occurs
     */
    public static void renderToolbarButton( @NotNull Appendable out, @Nullable String contextPath,
            @Nullable String themePath, @NotNull I18n i18n, @NotNull Locale locale, @Nullable String baseImageName,
            @Nullable String imageExt, @NotNull String key, @Nullable String action, boolean showText, boolean disabled )
            throws IOException
    {
        // This passes no tooltip, so a hidden text still becomes the image's title.
        renderToolbarButton( out, contextPath, themePath, i18n, locale, baseImageName, imageExt, key, action, showText,
                null, disabled );
    }

    /**
     * Renders a button suitable for use in a toolbar.
     * @param out the appendable to which the button should be written
     * @param contextPath the Web application's context path
     * @param themePath the theme path
     * @param i18n the I18n instance to use for looking up the button text
     * @param locale the locale to use when selecting the button text
     * @param baseImageName the button's base image name, or <code>null</code> if there is none
     * @param imageExt the image extension
     * @param key the key to the button's text
     * @param action the action to take when the button is pushed
     * @param showText <code>true</code> if the text should be shown, <code>false</code> if it shouldn't
     * @param tooltip the button's tooltip, or <code>null</code> if none (if the text is not shown and there is no
     * tooltip, the text is used as the image's title)
     * @param disabled <code>true</code> if the field is disabled, <code>false</code> otherwise
     * @throws IOException if an I/O error occurs
     */
    public static void renderToolbarButton( @NotNull Appendable out, @Nullable String contextPath,
            @Nullable String themePath, @NotNull I18n i18n, @NotNull Locale locale, @Nullable String baseImageName,
            @Nullable String imageExt, @NotNull String key, @Nullable String action, boolean showText,
            @Nullable String tooltip, boolean disabled )
            throws IOException
    {
        // get the text key's evaluated value
        String text = i18n.getHtmlString( locale, key );

        // render the button and render its image
        out.append( "<span class=\"button" );
        // The disabled marker is a second CSS class inside the still open class value, so it must
        // come before the quote that closes that value.
        if ( disabled ) {
            out.append( " disabled" );
        }
        if ( action != null ) {
            // wcf:action is a custom attribute on the span; the span gets no onclick of its own.
            out.append( "\" wcf:action=\"" ).append( action );
        }
        if ( tooltip != null ) {
            out.append( "\" title=\"" ).append( StringEscapeUtils.escapeHtml( tooltip ) );
        }
        out.append( "\">" );
        if ( baseImageName != null ) {
            out.append( "<img src=\"" ).append( contextPath ).append( themePath ).append( "/images/" )
                    .append( baseImageName );
            // A disabled button uses a sibling image whose name carries a -disabled suffix before
            // the extension. With baseImageName "save" and imageExt ".png", the source ends in
            // /images/save-disabled.png. imageExt is appended directly, so it must carry its own
            // dot.
            if ( disabled ) {
                out.append( "-disabled" );
            }
            // A non-null baseImageName requires a non-null imageExt. The assert checks this only
            // when assertions are enabled.
            assert imageExt != null;
            out.append( imageExt );
            out.append( "\" alt=\"" );
            // The image takes the button text as its title only when the text is hidden and no
            // tooltip is set. This way an icon-only button still has hover text, and the span's
            // tooltip is never doubled by an image title.
            if ( !showText && tooltip == null ) {
                out.append( "\" title=\"" ).append( text );
            }
            out.append( "\"/>" );
        }

        // render the button's text, if required
        if ( showText ) {
            // text is written exactly as getHtmlString returned it, as is the image title above.
            out.append( "<span>" ).append( text ).append( "</span>" );
        }

        // close out the container
        out.append( "</span>" );
    }

    /**
     * Renders a collapsible header using an expand or collapse indicator.
     * @param out the appendable to which the header should be written
     * @param contextPath the Web application's context path
     * @param themePath the theme path
     * @param imageExt the image extension
     * @param i18n the I18n instance to use for looking up header text
     * @param locale the locale to use when selecting header text
     * @param key the key to the header's contents
     * @param path the path passed to <code>Collapsible.toggle</code>, or <code>null</code> if none
     * @param collapsed <code>true</code> if the element should be shown as collapsed, <code>false</code> if the element
     * should be shown as expanded
     * @param arguments optional arguments for the header's text
     * @throws IOException if an I/O error occurs
     */
    public static void renderCollapsibleHeader( @NotNull Appendable out, @NotNull String contextPath,
            @NotNull String themePath, @NotNull String imageExt, @Nullable I18n i18n, @Nullable Locale locale,
            @NotNull String key, @Nullable String path, boolean collapsed, Object... arguments )
            throws IOException
    {
        // render the container and the expand/collapse indicator
        out.append( "<div class=\"collapsibleHeader\"><img src=\"" ).append( contextPath ).append( themePath )
                .append( "/images/common/" ).append( collapsed ? "expand" : "collapse" ).append( imageExt )
                .append( "\" alt=\"\" width=\"9\" height=\"9\" style=\"cursor: pointer\" " +
                        "onmouseover=\"ImageHover.mouseOver(event)\" onmouseout=\"ImageHover.mouseOut(event)\" " +
                        "onclick=\"Collapsible.toggle(this" );

        // When collapsed, the image shows the expand icon; when expanded, it shows the collapse
        // icon. With a path the call becomes Collapsible.toggle(this, 'path'); without one it
        // becomes Collapsible.toggle(this). The path sits inside single quotes, so it must not
        // contain one.
        if ( path != null ) {
            out.append( ", '" ).append( path ).append( "'" );
        }

        // This closes both the toggle call and the image tag.
        out.append( ")\"/>" );

        // render the header's message
        renderLabel( out, i18n, locale, key, null, arguments );

        // render the container's closure
        out.append( "</div>" );
    }

    /**
     * Renders errors from a collection of errors.
     * @param out the appendable to which the errors should be written
     * @param contextPath the Web application's context path
     * @param themePath the theme path
     * @param imageExt the image extension
     * @param locale the locale to use when getting user-specific messages
     * @param errors the errors to render
     * @throws IOException if an I/O error occurs
     */
    public static void renderErrors( @NotNull Appendable out, @NotNull String contextPath, @NotNull String themePath,
            @NotNull String imageExt, @NotNull Locale locale, @NotNull Collection<String> errors )
            throws IOException
    {
        out.append( "<div class=\"error\">" );
        // The heading comes from this class's own core bundle under the key "errorsFound" and is
        // rendered expanded. renderErrorContents writes the same heading and list, but without
        // this error div.
        RenderUtils.renderMessages( out, contextPath, themePath, imageExt, I18N, locale, "errorsFound", errors );
        out.append( "</div>" );
    }

    /**
     * Renders errors from a collection of errors.
     * @param out the appendable to which the errors should be written
     * @param errors the errors to render
     * @throws IOException if an I/O error occurs
     */
    public static void renderErrors( @NotNull Appendable out, @NotNull Collection<String> errors )
            throws IOException
    {
        // This form has no heading; only the list goes inside the error container.
        out.append( "<div class=\"error\">" );
        RenderUtils.renderMessageList( out, errors );
        out.append( "</div>" );
    }

    /**
     * Renders warnings from a collection of warnings.
     * @param out the appendable to which the warnings should be written
     * @param warnings the warnings to render
     * @throws IOException if an I/O error occurs
     */
    public static void renderWarnings( @NotNull Appendable out, @NotNull Collection<String> warnings )
            throws IOException
    {
        out.append( "<div class=\"warning\">" );
        RenderUtils.renderMessageList( out, warnings );
        out.append( "</div>" );
    }
    /**
     * Renders the contents of an error area (a heading and the errors) without an enclosing container.
     * @param out the appendable to which the errors should be written
     * @param contextPath the Web application's context path
     * @param themePath the theme path
     * @param imageExt the image extension
     * @param locale the locale to use when getting user-specific messages
     * @param errors the errors to render
     * @throws IOException if an I/O error occurs
     */
    public static void renderErrorContents( @NotNull Appendable out, @NotNull String contextPath,
            @NotNull String themePath, @NotNull String imageExt, @NotNull Locale locale, @NotNull List<String> errors )
            throws IOException
    {
        // This writes the "errorsFound" heading from the core bundle and the list, with no
        // enclosing error div.
        renderMessageContents( out, contextPath, themePath, imageExt, I18N, locale, "errorsFound", errors );
    }

    /**
     * Renders a collection of messages.
     * @param out the appendable to which the messages should be written
     * @param contextPath the Web application's context path
     * @param themePath the theme path
     * @param imageExt the image extension
     * @param i18n the I18n instance to use for looking up message text
     * @param locale the locale to use when selecting message text
     * @param headingKey the I18n key for the header's text
     * @param errors the errors to render
     * @throws IOException if an I/O error occurs
     */
    private static void renderMessages( @NotNull Appendable out, @NotNull String contextPath, @NotNull String themePath,
            @NotNull String imageExt, @Nullable I18n i18n, @Nullable Locale locale, @NotNull String headingKey,
            @NotNull Collection<String> errors )
            throws IOException
    {
        // This only delegates; the heading and the list are both written by renderMessageContents.
        renderMessageContents( out, contextPath, themePath, imageExt, i18n, locale, headingKey, errors );
    }

    /**
     * Renders a collapsible heading followed by a list of messages.
     * @param out the appendable to which the messages should be written
     * @param contextPath the Web application's context path
     * @param themePath the theme path
     * @param imageExt the image extension
     * @param i18n the I18n instance to use for looking up message text
     * @param locale the locale to use when selecting message text
     * @param headingKey the I18n key for the header's text
     * @param errors the errors to render
     * @throws IOException if an I/O error occurs
     */
    private static void renderMessageContents( @NotNull Appendable out, @NotNull String contextPath,
            @NotNull String themePath, @NotNull String imageExt, @Nullable I18n i18n, @Nullable Locale locale,
            @NotNull String headingKey, @NotNull Collection<String> errors )
            throws IOException
    {
        // render the messages' heading and current error messages
        RenderUtils.renderCollapsibleHeader( out, contextPath, themePath, imageExt, i18n, locale, headingKey, null,
                false );
        // The heading is always expanded and has no toggle path.
        RenderUtils.renderMessageList( out, errors );
    }

    /**
     * Renders a message list without any headers.
     * @param out the appendable to which the messages should be written
     * @param messages the messages to render
     * @throws IOException if an I/O error occurs
     */
    public static void renderMessageList( @NotNull Appendable out, @NotNull Collection<String> messages )
            throws IOException
    {
        // Each message is HTML-escaped. An empty collection still writes an empty list element.
        out.append( "<ul style=\"margin-top: 0px\">" );
        for ( String error : messages ) {
            out.append( "<li>" ).append( StringEscapeUtils.escapeHtml( error ) ).append( "</li>" );
        }
        out.append( "</ul>" );
    }

    /**
     * Renders a collection of selection handles.  This is normally used to add a selection indicator to HTML elements.
     * @param out the appendable into which the selection handles will be written
     * @throws IOException if an I/O error occurs
     */
    public static void renderSelectionHandles( @NotNull Appendable out )
            throws IOException
    {
        // There are eight handles: three along the top, two at the middle sides and three along
        // the bottom, with no middle centre handle.
        out.append( "<div class=\"selectionHandles\">" )
                .append( "<div class=\"selectionHandle topHandle leftHandle\"></div>" )
                .append( "<div class=\"selectionHandle topHandle centerHandle\"></div>" )
                .append( "<div class=\"selectionHandle topHandle rightHandle\"></div>" )
                .append( "<div class=\"selectionHandle middleHandle leftHandle\"></div>" )
                .append( "<div class=\"selectionHandle middleHandle rightHandle\"></div>" )
                .append( "<div class=\"selectionHandle bottomHandle leftHandle\"></div>" )
                .append( "<div class=\"selectionHandle bottomHandle centerHandle\"></div>" )
                .append( "<div class=\"selectionHandle bottomHandle rightHandle\"></div>" ).append( "</div>" );
    }

    /**
     * Renders additional attributes.
     * @param out the appendable to which the attributes should be written
     * @param attrs the attributes to render to the field, or <code>null</code> to render no additional attributes.
     * Each element within the array should contain two entries, where the first is the attribute name and the second
     * is the attribute value; if the attribute value is <code>null</code>, the attribute is rendered with an empty value
     * @throws IOException if an I/O error occurs
     */
    public static void renderAttributes( @NotNull Appendable out, @Nullable String[][] attrs )
            throws IOException
    {
        // Every caller leaves the previous attribute value open before calling this and writes the
        // closing quote afterwards. Each pass closes that open value with a quote and a space,
        // starts the next attribute, and leaves its value open in turn. With attrs {{"class",
        // "wide"}} following id="input_x, the output reads id="input_x" class="wide, and the
        // caller's "\"/>" finishes the tag.
        if ( attrs != null ) {
            for ( String[] attr : attrs ) {
                out.append( "\" " );
                // Each entry must hold at least two elements. The name at index 0 is written as
                // given; only the value at index 1 is HTML-escaped.
                out.append( attr[0] );
                out.append( "=\"" );
                // A null value still produces the attribute, with an empty value, because its
                // opening quote is already written.
                if ( attr[1] != null ) {
                    out.append( StringEscapeUtils.escapeHtml( attr[1] ) );
                }
            }
        }
    }

    /**
     * Renders the contents of a script tag.  This method will surround the passed in <code>script</code> value with
     * script tags (the type depending upon the passed in parameters) and render them; nothing is rendered if the
     * script is empty.
     * @param out the appendable to which the script should be written
     * @param script the script to render
     * @param asCdata <code>true</code> if the script output should be wrapped with a CDATA section, <code>false</code>
     * if it shouldn't
     * @throws IOException is an I/O error occurs
     */
    public static void renderScript( @NotNull Appendable out, @NotNull Object script, boolean asCdata )
            throws IOException
    {
        // script may be any object whose toString yields the text, such as a StringBuilder or a
        // CharArrayWriter.
        String scriptText = script.toString();

        // An empty script writes no tag at all.
        if ( scriptText.length() != 0 ) {
            // The CDATA form is for output parsed as XML, where a bare script body containing < or
            // & would break parsing. The plain form uses the shared deferred open tag.
            out.append( asCdata ? "<script><![CDATA[" : SCRIPT_OPEN_TAG ).append( scriptText )
                    .append( asCdata ? "]]>" : "" ).append( SCRIPT_CLOSE_TAG );
        }
    }

    /**
     * Renders the contents of a page's style tag.  This method will surround the passed in <code>style</code> value with
     * style tags, render them, and then reset the <code>style</code> value to an empty value if it is a
     * <code>CharArrayWriter</code>.
     * @param out the appendable to which the script should be written
     * @param style the styles to render
     * @throws IOException is an I/O error occurs
     */
    public static void renderStyle( @NotNull Appendable out, @NotNull Object style )
            throws IOException
    {
        String styleText = style.toString();
        // Text made only of whitespace still counts as content and is wrapped in style tags.
        if ( StringUtils.isNotEmpty( styleText ) ) {
            out.append( STYLE_OPEN_TAG ).append( styleText ).append( STYLE_CLOSE_TAG );
            // Clearing a CharArrayWriter once its styles are written keeps a later call with the
            // same buffer from emitting them again. Other objects are left as they are, and
            // nothing is cleared when the text is empty.
            if ( style instanceof CharArrayWriter ) {
                ( (CharArrayWriter)style ).reset();
            }
        }
    }
}
