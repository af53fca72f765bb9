package com.raldaro.wcf.portal.components.filter;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.filter.BooleanValue;
import com.raldaro.wcf.core.filter.DateValue;
import com.raldaro.wcf.core.filter.EditorVisitor;
import com.raldaro.wcf.core.filter.EnumValue;
import com.raldaro.wcf.core.filter.FilterValue;
import com.raldaro.wcf.core.filter.NumberValue;
import com.raldaro.wcf.core.filter.StringValue;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.datasupport.datasource.DataSourceTypeUtils;

import java.io.IOException;
import java.io.Writer;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The fields that edit the value of a filter: each kind of filter value has its editor, which renders the value as form fields
 * named after the editor's identifier and reads them back from the request.
 */
public abstract class FilterValueEditor {

    /** The identifier of the editor; the names of its fields start with it. */
    @NotNull
    protected String id = "filterValue";

    /**
     * Creates the editor of a filter value.
     *
     * @param value The value edited, or <code>null</code> for an empty text value.
     *
     * @return The editor of the value's kind.
     */
    @NotNull
    public static FilterValueEditor createEditor(@Nullable FilterValue value) {
        final FilterValueEditor[] editor = new FilterValueEditor[1];
        (value != null ? value : new StringValue()).accept(new EditorVisitor() {
            public void visit(BooleanValue booleanValue) {
                editor[0] = new BooleanValueEditor(booleanValue);
            }

            public void visit(DateValue dateValue) {
                editor[0] = new DateValueEditor(dateValue);
            }

            public void visit(EnumValue enumValue) {
                editor[0] = new EnumValueEditor(enumValue);
            }

            public void visit(NumberValue numberValue) {
                editor[0] = new NumberValueEditor(numberValue);
            }

            public void visit(StringValue stringValue) {
                editor[0] = new StringValueEditor(stringValue);
            }
        });
        return editor[0];
    }

    public void setId(@NotNull String id) {
        this.id = id;
    }

    @NotNull
    public String getId() {
        return id;
    }

    /**
     * @return The value edited.
     */
    @NotNull
    public abstract FilterValue getValue();

    /**
     * Renders the fields of the value.
     *
     * @param renderContext The context of the rendering.
     * @param validators The scripts of the client's checks of the fields; an editor adds its own.
     *
     * @throws IOException An error occurred writing.
     */
    public abstract void renderFilter(@NotNull RenderContext renderContext, @NotNull List<String> validators) throws IOException;

    /**
     * Reads the fields of the value from the request into the value.
     *
     * @param componentContext The context of the request.
     */
    public abstract void populateFilter(@NotNull ComponentContext componentContext);

    /**
     * Parses a number entered in the user's format.
     *
     * @param text The text entered, or <code>null</code>.
     * @param componentContext The context of the request.
     *
     * @return The number, or <code>null</code> when the text is empty or no number.
     */
    @Nullable
    protected static Number parseNumber(@Nullable String text, @NotNull ComponentContext componentContext) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            return NumberFormat.getInstance(componentContext.getLocale()).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** The editor of a text value: a text field, and a check box for regular expressions where they are allowed. */
    static class StringValueEditor extends FilterValueEditor {
        private final StringValue value;

        StringValueEditor(@NotNull StringValue value) {
            this.value = value;
        }

        @NotNull
        public FilterValue getValue() {
            return value;
        }

        public void renderFilter(@NotNull RenderContext renderContext, @NotNull List<String> validators) throws IOException {
            Writer out = renderContext.getOut();
            RenderUtils.renderTextInput(out, id, id, "20", value.getString(), false, null);
            if (value.allowRegex()) {
                RenderUtils.renderCheckbox(out, id + "_regex", "true", value.useRegex(), false, null);
            }
        }

        public void populateFilter(@NotNull ComponentContext componentContext) {
            value.setUseRegex(value.allowRegex() && componentContext.getParameter(id + "_regex") != null);
            value.setString(StringUtils.trimToNull(componentContext.getParameter(id)));
        }
    }

    /** The editor of a number value: the comparison and the number. */
    static class NumberValueEditor extends FilterValueEditor {
        private final NumberValue value;

        NumberValueEditor(@NotNull NumberValue value) {
            this.value = value;
        }

        @NotNull
        public FilterValue getValue() {
            return value;
        }

        public void renderFilter(@NotNull RenderContext renderContext, @NotNull List<String> validators) throws IOException {
            Writer out = renderContext.getOut();
            RenderUtils.renderSelectOpen(out, id + "_comparator", false, false, 1, null);
            for (NumberValue.Comparator comparator : NumberValue.Comparator.values()) {
                RenderUtils.renderOption(out, comparator.name(), comparator.getText(), null, comparator == value.getComparator());
            }
            RenderUtils.renderSelectClose(out);
            Number number = value.getNumber();
            RenderUtils.renderTextInput(out, id, id, "10",
                    number == null ? null : NumberFormat.getInstance(renderContext.getLocale()).format(number), false, null);
            validators.add("new ValidateNumber()");
        }

        public void populateFilter(@NotNull ComponentContext componentContext) {
            String comparator = componentContext.getParameter(id + "_comparator");
            value.setComparator(comparator == null ? NumberValue.Comparator.unset : NumberValue.Comparator.valueOf(comparator));
            value.setNumber(parseNumber(componentContext.getParameter(id), componentContext));
        }
    }

    /** The editor of a boolean value: a check box for each of true and false. */
    static class BooleanValueEditor extends FilterValueEditor {
        private final BooleanValue value;

        BooleanValueEditor(@NotNull BooleanValue value) {
            this.value = value;
        }

        @NotNull
        public FilterValue getValue() {
            return value;
        }

        public void renderFilter(@NotNull RenderContext renderContext, @NotNull List<String> validators) throws IOException {
            Writer out = renderContext.getOut();
            RenderUtils.renderCheckbox(out, id + "_true", "true", value.isMatchTrue(), false, null);
            out.append(StringEscapeUtils.escapeHtml(String.valueOf(true))).append(' ');
            RenderUtils.renderCheckbox(out, id + "_false", "true", value.isMatchFalse(), false, null);
            out.append(StringEscapeUtils.escapeHtml(String.valueOf(false)));
        }

        public void populateFilter(@NotNull ComponentContext componentContext) {
            value.setMatchTrue(componentContext.getParameter(id + "_true") != null);
            value.setMatchFalse(componentContext.getParameter(id + "_false") != null);
        }
    }

    /** The editor of an enumeration value: a list of the enumeration's states, several of which may be chosen. */
    static class EnumValueEditor extends FilterValueEditor {
        private final EnumValue value;

        EnumValueEditor(@NotNull EnumValue value) {
            this.value = value;
        }

        @NotNull
        public FilterValue getValue() {
            return value;
        }

        public void renderFilter(@NotNull RenderContext renderContext, @NotNull List<String> validators) throws IOException {
            Writer out = renderContext.getOut();
            Collection<DataObject> states = value.getEnumStates();
            Collection<DataObject> selected = value.getSelectedStates();
            RenderUtils.renderSelectOpen(out, id, false, true, Math.min(Math.max(states.size(), 1), 6), null);
            for (DataObject state : states) {
                RenderUtils.renderOption(out, DataSourceTypeUtils.getEnumValue(state), state.getLabel(renderContext.getLocale(), null), null,
                        selected.contains(state));
            }
            RenderUtils.renderSelectClose(out);
        }

        public void populateFilter(@NotNull ComponentContext componentContext) {
            String[] names = componentContext.getParameterValues(id);
            List<String> chosen = names == null ? new ArrayList<String>() : Arrays.asList(names);
            List<DataObject> states = new ArrayList<DataObject>();
            for (DataObject state : value.getEnumStates()) {
                if (chosen.contains(DataSourceTypeUtils.getEnumValue(state))) {
                    states.add(state);
                }
            }
            value.clear();
            value.getSelectedStates().addAll(states);
            value.copySelectedStates();
        }
    }
}
