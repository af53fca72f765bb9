/*
 * Edits a list runtime value with three settings: merge, remove nulls and remove duplicates.
 * renderRVBody shows a checkbox for merge. For each tri-state setting it shows a select when the
 * stored state is INDETERMINATE and a checkbox otherwise. getValue builds a new ListRuntimeValue
 * from the request: processTriStateParam maps checkbox or select input back to a TriState, and
 * setCommonRVAttributes then applies the shared attributes. updateRV only sets the renderer. When
 * edit modes are supplied, they replace the default menu options.
 */
package com.raldaro.wcf.portal.editors.runtimevalue;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.runtimevalue.ListRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.ListRuntimeValueImpl;
import com.raldaro.wcf.core.util.OptionsModel;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.menu.Menu;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renders a ListRuntime value as follows:
 * <ul>
 * <li/>A checkbox for merging and a checkbox or select for removing nulls and duplicates.
 * </ul>
 */
public class ListRVEditor extends AbstractRuntimeValueEditor<ListRuntimeValue> {

    private static final String MERGE_NAME = "merge";
    private static final String REMOVE_NULLS_NAME = "removeNulls";
    private static final String REMOVE_DUPS_NAME = "removeDups";
    /**
     * Select options for the tri-state fields; each option's value is the enum name, so
     * processTriStateParam can parse it with valueOf, and INDETERMINATE is labelled with the
     * "intelligent" string.
     */
    private static final OptionsModel<TriState> REMOVE_OPTIONS = new OptionsModel<TriState>() {
        private Collection<TriState> options = Arrays.asList(TriState.INDETERMINATE, TriState.TRUE, TriState.FALSE);

        @NotNull
        @Override
        public Collection<TriState> getOptions() {
            return options;
        }

        @NotNull
        @Override
        public String getValue(@NotNull TriState option) {
            return option.name();
        }

        @NotNull
        @Override
        public String getText(@NotNull Locale locale, @NotNull TriState option) {
            switch (option) {
                case INDETERMINATE:
                    return Constants.I18N.getString(locale, "intelligent");
                case TRUE:
                    return Constants.I18N.getString(locale, "true");
                case FALSE:
                    return Constants.I18N.getString(locale, "false");
                default:
                    // Never reached for the three options listed in getOptions.
                    throw new IllegalStateException("unexpected TriState: " + option);
            }
        }

        @Nullable
        @Override
        public String getTooltip(@NotNull Locale locale, TriState option) {
            // No option has a tooltip.
            return null;
        }
    };

    /**
     * Null means addParameterRvEditOptions falls back to the superclass's default edit modes.
     */
    private final Set<EditMode> editModes;

    public ListRVEditor() {
        this(null);
    }

    public ListRVEditor(Set<EditMode> editModes) {
        super("rvList");
        this.editModes = editModes;
    }

    @Override
    protected boolean isExpectedClass(Object o) {
        return o instanceof ListRuntimeValue;
    }

    @Override
    protected ListRuntimeValue createRV() {
        // A value with the builder's default settings.
        return new ListRuntimeValueImpl.Builder().build();
    }

    @Override
    protected void renderRVBody(RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();

        boolean merge = valueToRender.isMerge();

        TriState removeNulls = valueToRender.getRemoveNulls();
        TriState removeDups = valueToRender.getRemoveDupsOnMerge();

        out.write("<tr><td colspan=\"2\">");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "listRVLabel");
        out.write("</td></tr><tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "merge", "merge");
        out.write("</td><td>");
        RenderUtils.renderCheckbox(out, MERGE_NAME, null, merge, false, null);
        out.write("</td></tr><tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "removeNulls", "removeNulls");
        out.write("</td><td>");
        // The select, with INDETERMINATE preselected, is shown only while the stored state is
        // INDETERMINATE; once TRUE or FALSE is stored, a checkbox is shown, and it can only submit
        // TRUE or FALSE.
        if (removeNulls == TriState.INDETERMINATE) {
            RenderUtils.renderSelect(out, locale, REMOVE_NULLS_NAME, removeNulls.name(), REMOVE_OPTIONS, false, null);
        } else {
            RenderUtils.renderCheckbox(out, REMOVE_NULLS_NAME, null, removeNulls == TriState.TRUE, false, null);
        }
        out.write("</td></tr><tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "removeDuplicates", "removeDups");
        out.write("</td><td>");
        if (removeDups == TriState.INDETERMINATE) {
            RenderUtils.renderSelect(out, locale, REMOVE_DUPS_NAME, removeDups.name(), REMOVE_OPTIONS, false, null);
        } else {
            RenderUtils.renderCheckbox(out, REMOVE_DUPS_NAME, null, removeDups == TriState.TRUE, false, null);
        }
        out.write("</td></tr>");

        renderRendererOptions(renderContext);

        renderContext.getScriptOut().append("new ListRVEditor('").append(guid).append("', '").append(path).append("');\n");
    }

    @Override
    protected void updateRV(ListRuntimeValue rv, ComponentContext componentContext) {
        // Only the renderer is set here; the list settings are read in getValue.
        setRenderer(rv, componentContext);
    }

    /**
     * Builds a new value instead of updating an existing one; merge is true whenever the merge
     * parameter is present at all, because a checked checkbox submits it and an unchecked one does
     * not.
     */
    @Override
    public ListRuntimeValue getValue(ComponentContext componentContext) {
        TriState removeNulls = processTriStateParam(REMOVE_NULLS_NAME, componentContext);
        TriState removeDups = processTriStateParam(REMOVE_DUPS_NAME, componentContext);

        ListRuntimeValue rv =
                new ListRuntimeValueImpl.Builder().merge(componentContext.getParameter(MERGE_NAME) != null)
                        .removeNulls(removeNulls)
                        .removeDuplicatesOnMerge(removeDups).build();
        setCommonRVAttributes(rv, componentContext);
        return rv;
    }

    /**
     * An absent parameter gives FALSE (unchecked checkbox) and "on" gives TRUE (checked checkbox);
     * any other string is parsed as an enum name from the select, e.g. "INDETERMINATE", and an
     * unknown name makes valueOf throw IllegalArgumentException.
     */
    private static TriState processTriStateParam(String paramName, ComponentContext componentContext) {
        String param = componentContext.getParameter(paramName);
        if (param == null) {
            return TriState.FALSE;
        } else if ("on".equals(param)) {
            return TriState.TRUE;
        } else {
            return TriState.valueOf(param);
        }
    }

    @Override
    protected void addParameterRvEditOptions(Object value, boolean isUserModule, Menu menu, Locale locale) {
        // With no edit modes set, the superclass chooses; otherwise only the given modes are
        // offered, with null as the fourth argument.
        if (editModes == null) {
            super.addParameterRvEditOptions(value, isUserModule, menu, locale);
        } else {
            addRVEditOptions(value, editModes, menu, null, isUserModule, locale);
        }
    }
}
