/*
 * Edits a string or, when list is TRUE, a list of strings written one per line. setRenderData
 * takes options from configuration metadata (non-blank, non-empty, pattern, size), from a
 * property's editorOptions annotation (size only), or takes a FieldSize directly. The options set
 * the nested validator's rules and the field size. The rendering hooks add a localisation warning,
 * a caption and a client-side required check. getTextToEdit joins list values with newlines and
 * getValue splits the submitted text back; validate checks the raw submitted text and logs one
 * message for the first rule it breaks.
 */
package com.raldaro.wcf.portal.editors.type;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.editors.ConfigurationEditorMetaData;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Editor for rendering a single string value or a list of string value to
 * a simple text input field or multi-line text area field based on the property configuration.
 */
public class StringEditor extends BaseStringEditor {

    /**
     * Safe private logger
     */
    private static final Log LOG = LogFactory.getLog(StringEditor.class);
    /**
     * Starts with every rule off and no pattern, so without configuration metadata this validator
     * accepts any text.
     */
    private final StringValidator validator = new StringValidator();

    private ConfigProperty configProperty;

    /**
     * True only for configuration metadata from a non-user module whose property is not in
     * staticValue edit mode. renderHeader reads it to decide on the warning.
     */
    private boolean localizable;

    /**
     * Creates string editor.
     */
    public StringEditor() {
        this("string");
    }

    /**
     * Constructor for sub-classes
     *
     * @param id component id
     */
    protected StringEditor(String id) {
        super(id);
    }

    @Override
    public void setRenderData(@NotNull ComponentContext componentContext,
                              Object valueToRender, Object valueMetaData) {
        // The base state is set first, and the metadata-specific settings below are applied after
        // it.
        super.setRenderData(componentContext, valueToRender, valueMetaData);
        if (valueMetaData instanceof ConfigurationEditorMetaData) {
            ConfigurationEditorMetaData md = (ConfigurationEditorMetaData) valueMetaData;
            this.configProperty = md.getProperty();
            this.localizable = !md.getModule().isUser() &&
                    (this.configProperty.getEditMode() != ConfigProperty.EditMode.staticValue);

            final String nb = configProperty.getEditorOption("non-blank");
            // Boolean.valueOf gives false for a missing option and for any text other than true in
            // any letter case.
            this.validator.setNonBlank(Boolean.valueOf(nb));
            final String ne = configProperty.getEditorOption("non-empty");
            this.validator.setNonEmpty(Boolean.valueOf(ne));
            final String pat = configProperty.getEditorOption("pattern");
            // A missing pattern option leaves any pattern set earlier on this validator in place.
            if (pat != null) {
                this.validator.setPattern(pat);
            }
            final String size = configProperty.getEditorOption("size");
            if (size != null) {
                // FieldSize.valueOf throws IllegalArgumentException unless the option names a
                // constant exactly.
                this.fieldSize = FieldSize.valueOf(size);
            }
        } else if (valueMetaData instanceof Property) {
            Property p = (Property) valueMetaData;
            final DataObject options = (DataObject) p.getAnnotation("editorOptions");
            if (options != null) {
                String size = (String) options.get("size", null);
                if (size != null) {
                    this.fieldSize = FieldSize.valueOf(size);
                }
            }
        } else if (valueMetaData instanceof FieldSize) {
            this.fieldSize = (FieldSize) valueMetaData;
        }
    }

    @Override
    protected void renderHeader(final Writer out, final Locale locale) throws IOException {
        // The warning appears only for localizable values edited in a field that is not large.
        if (localizable && (fieldSize != FieldSize.large)) {
            out.append("<div class=\"warning\">").append(Constants.I18N.getHtmlString(locale, "stringEditorWarning"))
                .append("</div>");
        }
    }

    @Override
    protected void renderCaption(final Writer out, final Locale locale) throws IOException {
        if (list == TriState.TRUE) {
            out.write("<caption>");
            out.write(Constants.I18N.getHtmlString(locale, "stringsCaption"));
            out.write("</caption>");
        }
    }
    
    @Override
    protected void renderValidators(@NotNull final Writer scriptOut) throws IOException {
    	// The client-side required check is added unless the configured value type is the string
    	// type. With no configuration property, it is always added.
    	if (configProperty == null || !ConfigDataUtils.WCF_STRING_TYPE.equals(configProperty.getValueType())) {
    		scriptOut.append("new ValidateRequired()");
    	}
    }
    
    @Override
    protected String getLabelKey() {
    	if (list == TriState.TRUE) {
            return "stringsList";
        }
        return "stringValue";
    }

    /**
     * Example: in list mode, a list of a and b gives a, newline, b, newline, ending with a
     * newline. An empty list, a non-list value in list mode, or a null single value all give the
     * empty string.
     */
    @Override
    protected String getTextToEdit() {
        String text = "";

        if (list == TriState.TRUE) {
            Object valueList = valueToRender;
            if (valueList instanceof List) {
                List<?> listObj = (List<?>) valueList;
                if (!listObj.isEmpty()) {
                    StringBuilder builder = new StringBuilder(64);
                    for (Object o : listObj) {
                        // StringBuilder.append(Object) writes a null element as the text null.
                        builder.append(o).append("\n");
                    }
                    text = builder.toString();
                }
            }
        } else {
            if (this.valueToRender != null) {
                text = String.valueOf(this.valueToRender);
            }
        }
        return text;
    }

    /**
     * Extracts string or list of strings from request.
     * Returns empty list if nothing.
     *
     * @param componentContext component context
     * @return string or list of strings
     */
    @Override
    public Object getValue(ComponentContext componentContext) {
        String value = componentContext.getParameter("value");
        if (list == TriState.TRUE) {
            // A blank submission in list mode gives an immutable empty list rather than a list
            // holding one blank string.
            if (StringUtils.isBlank(value)) {
                return Collections.emptyList();
            }
            assert (value != null);
            UserAgent userAgent = componentContext.getUserAgent();
            String lineSeparator;
            // Gecko splits on "\n" or "\r\n". Other agents split on those or the server's line separator.
            // String.split drops trailing empty strings, so "a\nb\n" gives [a, b]. The result of
            // Arrays.asList has a fixed size.
            if (userAgent.getType() == UserAgent.Type.gecko) {
                lineSeparator = "\r?\n";
            } else {
                lineSeparator = "\r?\n|" + IOUtils.LINE_SEPARATOR;
            }
            // Lines are kept as submitted, including surrounding spaces. Two lines with an empty
            // line between them give three elements, the middle one empty.
            String[] strings = value.split(lineSeparator);

            return Arrays.asList(strings);
        }
        // Outside list mode the raw parameter is returned unchanged, possibly null.
        return value;

    }

    /**
     * The whole submitted text is checked, even in list mode, so a pattern applies to all lines at
     * once. The message checks follow StringValidator.validate in the same order: empty, then
     * blank, then pattern. Only the first rule that fails is logged.
     */
    @Override
    public void validate(@NotNull ActionContext actionContext, @NotNull LogBuffer log) {

    	super.validate(actionContext, log);
        final String value = actionContext.getParameter("value");
        if (!validator.validate(value)) {
            Locale locale = actionContext.getLocale();
            if (StringUtils.isEmpty(value) && validator.isNonEmpty()) {
                log.error(Constants.I18N.getString(locale,"stringNotEmpty"));
            } else if (StringUtils.isBlank(value) && validator.isNonBlank()) {
                log.error(Constants.I18N.getString(locale,"stringNotBlank"));
            } else {
                final Pattern pattern = validator.getMatchPattern();
                if (pattern != null) {
                    final Matcher m = pattern.matcher(StringUtils.defaultString(value));
                    // find succeeds on a match anywhere in the text, so an unanchored pattern such
                    // as [0-9] accepts abc1.
                    if (!m.find()) {
                        log.error(Constants.I18N.getString(locale,"stringNotMatchPattern",
                                new Object[]{validator.getPattern()}));
                    }
                }
            }
        }
    }

    /**
     * Holds the configured rules. matchPattern is the compiled form of patternString and is null
     * when no pattern has compiled, which turns the pattern check off.
     */
    private static class StringValidator {
        private boolean nonBlank;
        private boolean nonEmpty;
        private String patternString;
        private Pattern matchPattern;

        private boolean isNonBlank() {
            return this.nonBlank;
        }

        private void setNonBlank(final boolean nonBlank) {
            this.nonBlank = nonBlank;
        }

        private boolean isNonEmpty() {
            return this.nonEmpty;
        }

        private void setNonEmpty(final boolean nonEmpty) {
            this.nonEmpty = nonEmpty;
        }

        private String getPattern() {
            return patternString;
        }

        /**
         * The raw text is always stored for the error message, but a blank pattern is not
         * compiled. A syntax error is logged and clears the compiled pattern.
         */
        private void setPattern(final String pattern) {
            this.patternString = pattern;
            if (!StringUtils.isBlank(pattern)) {
                try {
                    this.matchPattern = Pattern.compile(pattern);
                } catch (PatternSyntaxException pse) {
                    LOG.warn("Invalid regular expression for string pattern: ", pse);
                    this.matchPattern = null;
                }
            }
        }

        private Pattern getMatchPattern(){
            return this.matchPattern;
        }

        /**
         * Example: with only nonEmpty set, three spaces pass; with nonBlank set they fail.
         * StringUtils counts null as both empty and blank.
         */
        private boolean validate(final String value) {
            if (StringUtils.isEmpty(value) && this.nonEmpty) {
                return false;
            }
            if (StringUtils.isBlank(value) && this.nonBlank) {
               return false;
            }
            if (matchPattern != null){
                // Null is matched as the empty string.
                final Matcher m = this.matchPattern.matcher(StringUtils.defaultString(value));
                return m.find();
            }
            return true;
        }
    }
}
