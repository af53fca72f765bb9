/*
 * Renders a filter input and handles its "apply" and "clear" actions. Any filter style other than
 * property gets a text field plus a script that configures the client drop out. The property style
 * renders the nested advanced form inline instead. Actions run under the action handler's lock and
 * always save the model state. The nested AdvancedFilterForm is created on first use and
 * registered as a child. The fields inputText and hasInvalidRegex carry the result of the last
 * action into the next render.
 */
package com.raldaro.wcf.portal.components.filter2;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.AbstractContainer;
import com.raldaro.wcf.portal.components.Dialog;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.menu.ActionItem;
import com.raldaro.wcf.portal.menu.PopupMenu;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * This the Filter Form: The subcomponents like the input field or the drop out menu are all in the same
 * form and submitted with just one JavaScript call.
 */
@SuppressWarnings({"SynchronizationOnLocalVariableOrMethodParameter"})
public class FilterForm extends AbstractContainer {

    public static final String ID = "filterForm";
    private static final Log LOG = LogFactory.getLog(FilterForm.class);

    // Appended to SEARCH_FIELD to name the regex checkbox parameter, for example "searchField" +
    // "_regex" gives "searchField_regex".
    private static final String REGEX_FIELD = "_regex";
    private static final String SEARCH_FIELD = "searchField";
    // Serves as both the nested dialog's component id and the key that getComponent checks, so a
    // lookup by this id reaches the lazily created form.
    private static final String ADV_FORM_ID = "advFilterForm";

    // message strings from the properties resources
    private static final String ADVANCED_SEARCH = "advancedSearch";

    /** Provides access to the data model. */
    private final FilterModel model;

    /** Invoked when the filter is applied or cleared. */
    private final FilterActionHandler actionHandler;

    /** Is set to the advanced form if it is used, or null */
    private AdvancedFilterForm advancedFilterForm;

    // Set by processTextFilter when the model throws PatternSyntaxException. The next simple
    // render then shows an error instead of the text. It is reset by the next text apply or by
    // clear().
    private boolean hasInvalidRegex;

    /** The text shown in the input field. */
    private String inputText;

    /** The width of the search text field (in "em") */
    private final String width;

    /** The JavaScript options of the filter object */
    private final List<Pair<String, String>> options = new ArrayList<Pair<String, String>>();

    public FilterForm(@NotNull String parentPath, @NotNull FilterModel model,
                      @NotNull FilterActionHandler actionHandler) {
        super(ID, parentPath);
        this.model = model;
        // Read once here; because the field is final, later changes to the model's width are not
        // seen by this form.
        this.width = model.getSearchFieldWidth();
        this.actionHandler = actionHandler;
    }

    @NotNull
    public FilterModel getModel() {
        return model;
    }

    /** Reset to default. */
    public void clear() {
        // The model is cleared before saving so the persisted state is the empty filter. Dropping
        // advancedFilterForm makes the next access build a fresh one from the model.
        model.clearFilter();
        model.saveFilterState();
        inputText = null;
        hasInvalidRegex = false;
        advancedFilterForm = null;
        options.clear();
    }

    public Component getComponent(@NotNull String componentId) {
        // Lookups by the advanced form id create that form on demand rather than failing when it
        // does not exist yet.
        if (ADV_FORM_ID.equals(componentId)) {
            return getAdvancedFilterForm();
        }
        return super.getComponent(componentId);
    }

    public void render(@NotNull RenderContext renderContext) throws IOException {
        // model.addJSOptions appends to this list, so it must be emptied each render or the
        // options would repeat in the script.
        options.clear();
        // Both text and textWithProperty take the simple input path; only the property style
        // renders the advanced form directly.
        if (!model.getFilterStyle().equals(FilterModel.FilterStyle.property)) {
            renderSimpleFilter(renderContext, false);
        } else {
            getAdvancedFilterForm().renderInFragment(renderContext);
        }
    }

    /**
     * Initialize this form for the popup menu rendering.
     *
     * @param fragmentContext the fragment fragmentContext
     */
    public void renderAsPopup(FragmentContext fragmentContext) throws IOException {
        Writer out = fragmentContext.getOut();
        out.append("<ul id=\"popupMenuFilter\" class=\"popupMenu\">");
        options.clear();
        renderSimpleFilter(fragmentContext, true);
        // The regex checkbox is only offered when the model allows it. Its parameter name matches
        // the one processTextFilter checks.
        boolean regex = model.isRegexAllowed();

        if (regex) {
            // render regular expression drop out
            out.append("<div>");
            RenderUtils.renderCheckboxField(out, Constants.I18N, fragmentContext.getLocale(), "useRegularEx",
                    SEARCH_FIELD + REGEX_FIELD, null, null,
                    model.isRegexUsed(), false, (String[][]) null);
            out.append("</div>");
        }
        // The text style has no advanced mode, so no menu is rendered for it.
        PopupMenu menu = model.getFilterStyle() != FilterModel.FilterStyle.text ? getFilterMenu() : null;
        if (menu != null) {
            menu.render(fragmentContext);
        }
        out.append("</ul>");
        Writer scriptOut = fragmentContext.getScriptOut();
        // The component path is passed so the client popup can address this form when posting
        // actions.
        scriptOut.append("new PopupMenuFilter('popupMenuFilter', null, '").append(path).append("', {")
                .append("removeOnHide: true, noTimeout: true").append("});\n");
        // Styles and scripts collected in the fragment context are emitted into the output after
        // the markup they refer to.
        RenderUtils.renderStyle(out, fragmentContext.getStylesOut());
        RenderUtils.renderScript(out, fragmentContext.getScriptOut(), false);
    }

    /**
     * Apply the new filter settings.
     *
     * @param actionContext to fetch the model and data
     * @return the event data for the client if there is an update in the client. If not <code>null</code> is returned.
     */
    @ProcessAction("apply")
    public String processApply(@NotNull ActionContext actionContext) throws IOException {
        // preFilterHandling runs before the lock is taken; the model changes and the post handler
        // run inside it.
        actionHandler.preFilterHandling();
        synchronized (actionHandler.getLockObject()) {
            // A request without the search field parameter comes from the advanced form. Otherwise
            // the text filter replaces any earlier filter, which is why clearFilter runs first.
            if ((actionContext.getParameter(SEARCH_FIELD)) == null) {
                getAdvancedFilterForm().processFields(actionContext);
            } else {
                model.clearFilter();
                processTextFilter(actionContext);
            }
            // Saved even when processTextFilter caught an invalid regex, so the model's state
            // after the failed setSimpleCondition is what gets persisted.
            model.saveFilterState();
            return actionHandler.postHandleApplyFilter(actionContext);
        }
    }

    /**
     * Clears the form and the current filter settings.
     *
     * @param actionContext provides the request data
     * @return the event data for the client if there is an update in the client. If not <code>null</code> is returned.
     */
    @ProcessAction("clear")
    public String processClear(@NotNull ActionContext actionContext) throws IOException {
        actionHandler.preFilterHandling();
        synchronized (actionHandler.getLockObject()) {
            // Resets both the model and this form's state under the same lock that apply uses.
            clear();
            return actionHandler.postHandleClearFilter(actionContext);
        }
    }

    @RenderPart("advancedSearch")
    public void renderAdvancedSearch(@NotNull FragmentContext fragmentContext) throws IOException {
        Writer out = fragmentContext.getOut();
        getAdvancedFilterForm().renderInFragment(fragmentContext);
        RenderUtils.renderStyle(out, fragmentContext.getStylesOut());
        RenderUtils.renderScript(out, fragmentContext.getScriptOut(), false);
    }


    private void renderSimpleFilter(@NotNull RenderContext renderContext, boolean inPopup) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        boolean readOnly = renderContext.isReadOnly();
        String searchCtx = Constants.I18N.getString(locale, "searchContext",
                new Object[]{model.getSearchContext(renderContext)});
        String advHint = Constants.I18N.getString(locale, "advancedFilterOn");

        // The guid is used for filter-id and as a prefix of the element id, for example guid "g1"
        // gives id "g1searchField". The name stays "searchField", which is the parameter
        // processApply checks.
        out.append("<input type=\"text\" autocomplete=\"off\" filter-id=\"").append(guid)
                .append("\" id=\"").append(guid).append(SEARCH_FIELD).append("\" name=\"").append(SEARCH_FIELD)
                .append("\" size=\"").append(StringUtils.isNotEmpty(width) ? width : "1")
                .append("\" style=\"vertical-align: middle\"");
        // the text depends on the current state
        if (model.isAdvancedMode()) {
            // show advanced mode hint
            inputText = advHint;
        } else {
            // The shown text follows a fixed priority: the advanced hint in advanced mode, else
            // the model's text, else the search context hint when the model returns null.
            inputText = model.getInputText();
            if (inputText == null) {
                // show context hint
                inputText = searchCtx;
            }
        }
        // render input text
        if (hasInvalidRegex) {
            // An invalid regex replaces the typed text with the localized message in braces and
            // marks the field with the error class.
            out.append(" class=\"error\" value=\"{")
                    .append(Constants.I18N.getHtmlString(renderContext.getLocale(), "invalidRegex"))
                    .append("}");
        } else {
            // The text is HTML-escaped because it may come straight from the request parameter.
            out.append(" value=\"").append(StringEscapeUtils.escapeHtml(inputText));
        }
        if (readOnly) {
            // This closes the open value quote and starts the disabled attribute; the closing
            // quote is supplied by the final "\"/>".
            out.append("\" disabled=\"disabled");
        }
        out.append("\"/>");
        // render JavaScript to configure drop out
        if (!readOnly) {
            Writer scriptOut = renderContext.getScriptOut();
            // Emits a constructor call of the form new Cls('g1searchField', 'path', { ... }); the
            // options object is opened here and closed after the options are rendered.
            scriptOut.append("new ").append(model.getFilterJSClassName()).append("('")
                .append(guid).append(SEARCH_FIELD).append("', '").append(path).append("', {");
            scriptOut.append("simpleHint: \"").append(StringEscapeUtils.escapeJavaScript(searchCtx))
                .append("\", advancedHint: \"").append(StringEscapeUtils.escapeJavaScript(advHint))
                .append("\", advMode: ").append(String.valueOf(model.isAdvancedMode()));

            if (model.isRegexAllowed()) {
                String useRegexLabel = Constants.I18N.getString(locale, "useRegularEx");
                scriptOut.append(", useRegexLabel: \"").append(StringEscapeUtils.escapeJavaScript(useRegexLabel))
                        .append("\", regexOn: ").append(String.valueOf(model.isRegexUsed())).append("");
            }
            // allowAdvanceMode is true only for the textWithProperty style.
            scriptOut.append(", allowAdvanceMode: ")
                    .append(String.valueOf(model.getFilterStyle() == FilterModel.FilterStyle.textWithProperty));

            if (inPopup) {
                scriptOut.append(", inPopup: true");
            }
            // The model's options are added after the built-in keys and are written without
            // escaping, so each value must already be a valid script literal.
            model.addJSOptions(options);
            renderOptions(scriptOut, options);
            scriptOut.append("});\n");
        }
    }

    private void processTextFilter(@NotNull ComponentContext componentContext) {
        // Reset first so that a successful apply clears an earlier regex error.
        hasInvalidRegex = false;
        try {
            inputText = componentContext.getParameter(SEARCH_FIELD);
            // The regex flag is the mere presence of the checkbox parameter; its value is ignored.
            model.setSimpleCondition(
                inputText, componentContext.getParameter(SEARCH_FIELD + REGEX_FIELD) != null);
        } catch (PatternSyntaxException pse) {
            LOG.warn("Invalid regular expression: ", pse);
            hasInvalidRegex = true;
        }
    }

    private AdvancedFilterForm getAdvancedFilterForm() {
        // Created lazily because the model's advanced filter model is only needed for the property
        // or advanced paths. addComponent registers it as a child of this container.
        if (advancedFilterForm == null) {
            advancedFilterForm = new AdvancedFilterForm(path, guid, model);
            addComponent(advancedFilterForm);
        }
        return advancedFilterForm;
    }


    // Each option is prefixed with ", " because it follows keys already written, for example the
    // pair ("a", "1") appends ", a: 1".
    private static void renderOptions(@NotNull Appendable appendable, @NotNull List<Pair<String, String>> options)
        throws IOException {
        for (Pair<String, String> option : options) {
            appendable.append(", ").append(option.getFirst()).append(": ").append(option.getSecond());
        }
    }


    @NotNull
    private static PopupMenu getFilterMenu() {
        PopupMenu menu = new PopupMenu();
        menu.addMenuItem(null);
        menu.addMenuItem(new ActionItem(Constants.I18N, ADVANCED_SEARCH + "...", ADVANCED_SEARCH));
        return menu;
    }


    /** The advanced filter form */
    private static class AdvancedFilterForm extends Dialog implements Container {

        private final AdvancedFilter filter;
        private List<Pair<String, String>> options = new ArrayList<Pair<String, String>>();
        private final AdvancedFilterModel advancedFilterModel;
        private final String parentPath;


        /**
         * The dialog element id is derived from the outer form's guid, for example guid "g1" gives
         * "g1_advanced".
         */
        protected AdvancedFilterForm(@NotNull String parentPath, @NotNull String parentId, @NotNull FilterModel filterModel) {
            super(parentPath, ADV_FORM_ID, Constants.I18N, ADVANCED_SEARCH, null,
                    parentId + "_advanced", null, (String[][]) null);
            this.parentPath = parentPath;
            advancedFilterModel = filterModel.getAdvancedFilterModel();
            // Only checked when assertions are enabled. FilterModel promises a non-null advanced
            // model only for the textWithProperty style.
            assert advancedFilterModel != null : "The advanced filter model should not be null";

            // Filled once at construction, unlike the outer form's list, which is rebuilt on every
            // render.
            filterModel.addJSOptions(options);
            // set properties of the current filter to the filter
            this.filter = new AdvancedFilter(this.path, advancedFilterModel);
        }

        /**
         * Does not fall back to the superclass: ids ending in "Tree" are delegated to the filter,
         * and any other id except "advancedFilter" yields null.
         */
        public Component getComponent(@NotNull String componentId) {
            if ("advancedFilter".equals(componentId)) {
                return filter;
            }
            if (componentId.endsWith("Tree")) {
                return filter.getComponent(componentId);
            }
            return null;
        }

        @Override
        protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
            Writer out = renderContext.getOut();

            // The wrapper div takes the filter's guid; renderScript passes the same guid as
            // filterId so the client can find this block.
            out.append("<div id=\"").append(filter.getGuid())
                .append("\" class=\"advancedSearch\" style=\"width: 68em\">");
            filter.render(renderContext);
            out.append("</div>");
        }

        @Override
        protected void renderDialog(@NotNull RenderContext renderContext) throws IOException {
            // The client script is only created for editable contexts, matching renderInFragment.
            super.renderDialog(renderContext);
            if (!renderContext.isReadOnly()) {
                renderScript(renderContext);
            }
        }

        /**
         * Renders the filter form with its subcomponents. This is used for the pure advanced drop out.
         *
         * @param renderContext the render context
         * @throws IOException on I/O errors with the fragment
         */
        public void renderInFragment(@NotNull RenderContext renderContext) throws IOException {
            // Renders the dialog's body and buttons without the dialog frame. The form's onsubmit
            // returns false so the browser never posts it, leaving submission to the script
            // created in renderScript.
            Writer out = renderContext.getOut();
            boolean readOnly = renderContext.isReadOnly();
            if (!readOnly) {
                out.append("<form action=\"\" onsubmit=\"return false\" id=\"").append(elementId).append("\">");
            }

            // render body
            out.append("<div class=\"contents\">");
            renderBody(renderContext);
            out.append("</div><div class=\"buttons\">");

            // render buttons
            renderButtons(renderContext);
            out.append("</div>");
            if (!readOnly) {
                out.append("</form>");
                renderScript(renderContext);
            }
        }

        public void processFields(@NotNull ComponentContext componentContext) {
            // Delegates entirely to the filter; processApply calls this when the request has no
            // search field parameter.
            filter.processFields(componentContext);
        }

        @Override
        protected void renderSubmitButton(@NotNull RenderContext renderContext) throws IOException {
            Writer out = renderContext.getOut();
            // The button label is HTML-escaped by getHtmlString. The disabled attribute uses the
            // same quote splicing as the outer search field.
            out.append("<input type=\"submit\" name=\"submit\" value=\"")
                .append(Constants.I18N.getHtmlString(renderContext.getLocale(), "search"));
            if (renderContext.isReadOnly()) {
                out.append("\" disabled=\"disabled");
            }
            out.append("\"/>");
        }

        @Override
        protected void renderCancelButton(@NotNull RenderContext renderContext) throws IOException {
            RenderUtils.renderButton(renderContext.getOut(), Constants.I18N, renderContext.getLocale(),
                    "cancel", "clear", "", renderContext.isReadOnly(), (String[][]) null);
        }

        private void renderScript(RenderContext renderContext) throws IOException {
            Writer scriptOut = renderContext.getScriptOut();
            // Emits new Cls('elementId', 'path', 'parentPath', {validators}, {"filterId": "guid",
            // options});. Validators go into the first object and the model's options follow
            // filterId in the second.
            scriptOut.append("new ").append(advancedFilterModel.getFilterJSClassName()).append("('")
                .append(elementId).append("', '").append(path).append("', '").append(parentPath).append("', {");
            this.filter.renderValidators(renderContext);
            scriptOut.append("}, {\"filterId\": \"").append(filter.getGuid()).append("\"");
            renderOptions(scriptOut, options);
            scriptOut.append("});\n");
        }
    }
}
