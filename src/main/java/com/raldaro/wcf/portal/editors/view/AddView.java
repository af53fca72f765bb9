/*
 * Runs a multi-step wizard that creates a window, either from an existing view or from a component
 * built out of several views. The existing path goes Chooser, SelectView, then EditContext when
 * the view has inputs the key provider does not already supply, then SetProperties. The nested
 * path goes Chooser, SelectComponent, then SelectContextInputs when the provider has usable keys,
 * then SetProperties. Each panel object lives as long as the wizard and keeps its selection across
 * requests until reset. finish reads those selections, hands them with the window to the editor,
 * and then resets every panel.
 */
package com.raldaro.wcf.portal.editors.view;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.base.ContextInputImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.sizing.ComponentSizing;
import com.raldaro.wcf.core.module.view.impl.WindowImpl;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.QName;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.AbstractContainer;
import com.raldaro.wcf.portal.components.WizardDirector;
import com.raldaro.wcf.portal.components.WizardPanel;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.components.tree.Tree;
import com.raldaro.wcf.portal.editors.ContextKeyProvider;
import com.raldaro.wcf.portal.editors.context.ContextEditor;
import com.raldaro.wcf.portal.models.AllComponentGroupsModel;
import com.raldaro.wcf.portal.models.AllViewsModel;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.portal.validators.ValidatorUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Wizard to create a window.
 * First a view is selected, either by selecting a view from the list of
 * existing views, or by selecting a component that is composed of multiple
 * view, combining them into a single view.
 */
public class AddView implements WizardDirector {

    /**
     * Field names of the two filter checkboxes that SelectView renders; whether each is checked
     * comes from the filter currently set on the AllViewsModel.
     */
    public static final String FILTER_BY_PURPOSE = "filterByPurpose";
    public static final String FILTER_BY_VALIDITY = "filterByValidity";

    private static final Log LOG = LogFactory.getLog(AddView.class);

    /**
     * Receives the finished window and supplies the window factory, the context editor and the
     * properties panel used by the panels below.
     */
    private final ComplexLayoutEditor editor;

    /**
     * Each panel is created once here and reused on every visit, so what it holds survives moving
     * back and forth between panels.
     */
    private final Chooser chooser;
    private final SelectView selectView;
    private final EditContext editContext;
    private final SelectComponent selectComponent;
    private final SelectContextInputs selectContextInputs;
    private final SetProperties setProperties;

    public AddView(@NotNull final ComplexLayoutEditor editor, @NotNull final ContextKeyProvider keyProvider,
                   final String parentPath, final TreeTable viewsTreeTable) {

        this.editor = editor;

        this.chooser = new Chooser();
        this.selectView = new SelectView(viewsTreeTable);
        this.editContext = new EditContext(editor, keyProvider);
        // The tree this panel builds later is parented under the editor path joined to parentPath
        // with '/', so editor path "/ed" and parentPath "add" give "/ed/add".
        this.selectComponent = new SelectComponent(editor.getPath() + '/' + parentPath);
        this.selectContextInputs = new SelectContextInputs(keyProvider);
        this.setProperties = new SetProperties(editor);
    }

    /** @{inheritDoc} */
    @Override
    public void restart() {

        // Panels are cleared before the editor is told to reset for a new add.
        reset();
        editor.resetOnAddView();
    }

    /** @{inheritDoc} */
    @Override
    @NotNull
    public WizardPanel getFirstPanel(@NotNull final ComponentContext componentContext, @NotNull final String componentId) {

        // The wizard always opens on the chooser, whatever the context or component id.
        return chooser;
    }

    /** @{inheritDoc} */
    @Override
    @NotNull
    public WizardPanel getNextPanel(@NotNull final ActionContext actionContext, @NotNull final WizardPanel current, @NotNull final String componentId) {

        if (current == chooser) {
            if (chooser.isExisting()) {
                return selectView;
            }
            // Clear the window to default
            setProperties.setView(null);
            return selectComponent;
        }

        if (current == selectView) {

            // Null when no node has been chosen or the chosen id could not be found, so the panel
            // is shown again.
            final View selectedView = selectView.getSelectedView();
            if (selectedView == null) {
                return selectView;
            } else {
                setProperties.setView(selectedView);
                // The context is rebuilt only when this view differs from the last one, so going
                // back and forward with the same view keeps any values already entered.
                editContext.updateEditor(actionContext, selectedView);
                if (editContext.hasMissingKeys()) {
                    return editContext;
                } else {
                    return setProperties;
                }
            }
        }

        if (current == editContext) {

            // Errors stay in the panel's log, so redisplaying editContext shows them next to the
            // fields.
            if (editContext.validateContext(actionContext.getLocale()).hasErrors()) {
                return editContext;
            } else {
                return setProperties;
            }
        }

        if (current == selectComponent) {

            // This loads and caches the provider's keys on the first call; later calls reuse that
            // list until reset.
            if (selectContextInputs.hasAvailableKeys(actionContext)) {
                return selectContextInputs;
            } else {
                return setProperties;
            }
        }

        if (current == selectContextInputs) {
            return setProperties;
        }

        // Reached for setProperties as well, but enableNext returns false there, so the wizard
        // should not ask for a panel after it.
        throw new IllegalStateException("Unknown current panel: " + current.getId());
    }

    /** @{inheritDoc} */
    @Override
    public boolean enableNext(@NotNull final WizardPanel current) {

        // Next stays disabled on the two selection panels until something is selected.
        if (current == selectView) {
            return selectView.getSelectedView() != null;
        } else if (current == selectComponent) {
            return selectComponent.getSelectedNodeId() != null;
        } else {
            // Chooser, EditContext and SelectContextInputs always allow Next; setProperties never
            // does, since it is the last step.
            return current != setProperties;
        }
    }

    /** @{inheritDoc} */
    @Override
    public boolean enableFinish(@NotNull final WizardPanel current) {

        // Finish is offered only on the properties panel, which both paths end on.
        return current == setProperties;
    }

    /** @{inheritDoc} */
    @Override
    public String finish(@NotNull final ActionContext actionContext, @NotNull WizardPanel current) throws IOException {
        
        // The window was created by setView and filled in by SetProperties.processInput.
        final WindowImpl window = setProperties.getWindow();

        final String path;
        if (chooser.isExisting()) {

            // The context map comes from the context editor as edited on the EditContext panel, or
            // as built for the view when that panel was skipped.
            path = editor.createWindowForExistingView(actionContext, selectView.getSelectedView(), editContext.getContext(), window);

        } else {

            final String nodeId = selectComponent.getSelectedNodeId();
            // Only the part QName returns as postfix, after splitting the tree node id on ':', is
            // passed on as the component id.
            final String componentId = new QName(nodeId, ':').getPostfix();

            path = editor.createWindowForNestedView(actionContext, componentId, selectContextInputs.getSelectedKeys(), window);
        }

        // Reset happens only after a successful create; if the editor throws IOException, every
        // panel keeps its state.
        reset();
        return path;
    }

    private void reset() {

        chooser.reset();
        selectView.reset();
        editContext.reset();
        selectComponent.reset();
        selectContextInputs.reset();
        setProperties.reset();
    }

    /**
     * Two radio buttons that choose between the existing-view path and the nested-component path.
     */
    private static class Chooser extends AbstractComponent implements WizardPanel {

        /**
         * Starts on the existing-view option, as the first radio is rendered checked.
         */
        private boolean existing = true;

        private boolean isExisting() {
            return this.existing;
        }

        private void reset() {
            this.existing = true;
        }

        @Override
        public boolean processInput(@NotNull final ComponentContext componentContext) {

            // Any value other than "existing", including a missing parameter, switches to the
            // nested path.
            this.existing = "existing".equals(componentContext.getParameter("select"));
            return true;
        }

        @Override
        public void render(@NotNull final RenderContext renderContext) throws IOException {

            final Locale locale = renderContext.getLocale();
            final Writer out = renderContext.getOut();

            out.append("<div>");
            // Both radios share the name "select", so a request carries only one of the two
            // values.
            RenderUtils.renderRadioField(out, Constants.I18N, locale, "selectExisting", "select", "existing", this.existing, false, (String[][]) null);
            out.append("</div><div>");
            RenderUtils.renderRadioField(out, Constants.I18N, locale, "createNested", "select", "nested", !this.existing, false, (String[][]) null);
            out.append("</div>");
        }
    }

    /**
     * Lets the user pick one view from the shared views tree table.
     */
    private static class SelectView extends AbstractComponent implements WizardPanel {

        private final TreeTable viewsTree;
        private View selectedView;

        private SelectView(final TreeTable viewsTree) {

            super("selectView");
            this.viewsTree = viewsTree;
        }

        private View getSelectedView() {
            return this.selectedView;
        }

        private void reset() {

            // Clears the tree highlight too, so a reopened wizard does not show the old selection.
            viewsTree.getTree().getTreeState().getTreeSelectedModel().clearSelection();
            this.selectedView = null;
        }

        @Override
        public boolean processInput(@NotNull final ComponentContext componentContext) {

            // When the request carries no selected node, the view chosen earlier is kept.
            final String viewId = viewsTree.getTree().getSelectedNodeId(componentContext);
            if (viewId != null) {
                try {
                    // A failed lookup is only logged; selectedView keeps its previous value,
                    // possibly null.
                    this.selectedView = ModuleManager.getView(viewId);
                } catch (DefinitionNotFoundException e) {
                    LOG.warn("View not found: " + viewId, e);
                }
            }
            return true;
        }

        @Override
        public void render(@NotNull final RenderContext renderContext) throws IOException {

            // The tree publishes 'addViewItemSelected' through BroadcastManager whenever a node is
            // selected.
            viewsTree.setOption("onSelect", "function() { BroadcastManager.publish('addViewItemSelected') }");

            final Locale locale = renderContext.getLocale();

            // The cast requires the table's original model to be an AllViewsModel; any other model
            // throws ClassCastException here.
            final View.FilterBy filterBy = ((AllViewsModel)viewsTree.getTableState().getOriginalTreeTableModel()).getFilterBy();

            final Writer out = renderContext.getOut();
            out.write("<div>");
            RenderUtils.renderLabel(out, Constants.I18N, locale, "filterBy");
            final String[][] filterPurposeAttrs = new String[][] {
                    { "title", Constants.I18N.getString(locale, "filterPurposeTitle")}
            };
            // The purpose box is checked when the filter is purpose or all; the validity box below
            // follows the same rule with validity.
            RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "purpose", FILTER_BY_PURPOSE, null, null, (filterBy == View.FilterBy.all || filterBy == View.FilterBy.purpose), false, filterPurposeAttrs);
            final String[][] filterValidityAttrs = new String[][] {
                    { "title", Constants.I18N.getString(locale, "filterValidityTitle")}
            };
            RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "validity", FILTER_BY_VALIDITY, null, null, (filterBy == View.FilterBy.all || filterBy == View.FilterBy.validity), false, filterValidityAttrs);
            out.write("</div><div>");
            RenderUtils.renderLabel(out, Constants.I18N, locale, "view");
            out.write("</div><div id=\"viewsTreeContainer\" class=\"nested\" style=\"height: 30em; overflow: auto;\">");
            viewsTree.render(renderContext);
            out.write("</div>");
        }
    }

    /**
     * Lets the user fill in values for view inputs that the key provider does not already supply.
     */
    private static class EditContext extends AbstractComponent implements WizardPanel {

        private final ContextKeyProvider provider;
        private final ContextEditor contextEditor;
        /**
         * Holds validation errors from validateContext; it is cleared again whenever a different
         * view is loaded.
         */
        private final LogBuffer log = new LogBuffer();
        /**
         * The view the current context was built for, compared by identity to decide whether to
         * rebuild.
         */
        private View currentView;
        private boolean missingKeys;

        private EditContext(final ComplexLayoutEditor editor, final ContextKeyProvider keyProvider) {

            this.provider = keyProvider;
            this.contextEditor = editor.getWindowContextEditor();
        }

        private boolean hasMissingKeys() {
            return this.missingKeys;
        }

        private Map<String, Object> getContext() {
            return this.contextEditor.getContext();
        }

        private void updateEditor(final ComponentContext componentContext, final View view) {

            if (view != this.currentView) {

                this.currentView = view;
                this.log.clear();

                // Keys the provider already supplies, which the view's inputs do not need again.
                final Set<String> contextKeys = provider.getContextKeys(componentContext, false);

                final Map<String, Object> context = new LinkedHashMap<String, Object>();
                final Collection<ContextInput> inputs = view.getContextInputs().values();
                for (ContextInput input : inputs) {

                    // Only required or optional inputs not already provided need a value
                    final String key = input.getName();
                    final TypedInput.Usage usage = input.getUsage();

                    // For inputs a (required), b (optional) and c (any other usage) with provider
                    // keys {b}, only a is added, so missingKeys becomes true.
                    if ((usage == TypedInput.Usage.required || usage == TypedInput.Usage.optional) && !contextKeys.contains(key)) {
                        context.put(key, null);
                    }
                }
                // Each missing key starts with a null value for the user to fill in.
                this.contextEditor.setContext(context);
                // When every input is supplied or none is required or optional, the wizard skips
                // this panel.
                this.missingKeys = !context.isEmpty();
            }
        }

        private void reset() {

            // currentView is also cleared, so the next updateEditor rebuilds the context even for
            // the same view.
            this.contextEditor.cleanup();
            this.currentView = null;
            this.missingKeys = false;
        }

        @Override
        public void render(@NotNull final RenderContext renderContext) throws IOException {

            final Locale locale = renderContext.getLocale();
            final Writer out = renderContext.getOut();

            RenderUtils.renderLabel(out, Constants.I18N, locale, "instanceContext");
            out.append("<div class=\"nested\" style=\"height: 30em; overflow: auto;\">");
            contextEditor.render(renderContext);
            out.append("</div>");

            // Errors appear only after a failed validateContext, since the log is cleared whenever
            // it is refilled.
            if (log.hasErrors()) {
                final String themeUrlPrefix = renderContext.getTheme().getRequestUrl();
                final String imageExt = renderContext.getUserAgent().getImageExt();
                RenderUtils.renderErrors(out, renderContext.getContextPath(), themeUrlPrefix, imageExt, locale, log.getErrors());
            }
            contextEditor.renderInitScript(renderContext);
        }

        @Override
        public boolean processInput(@NotNull final ComponentContext componentContext) {
            // Reads no parameters itself and always accepts the request.
            return true;
        }

        private LogBuffer validateContext(final Locale locale) {

            this.log.clear();
            // Checks the map held by the context editor, not a copy, and collects problems in the
            // shared log.
            ValidatorUtils.validateContext(this.contextEditor.getContext(), true, this.log, locale);
            return this.log;
        }
    }

    /**
     * Shows a tree of all component groups for the nested-view path.
     */
    private static class SelectComponent extends AbstractContainer implements WizardPanel {

        /**
         * Created on first render, so it stays null until this panel has been shown.
         */
        private Tree tree;

        private SelectComponent(final String parentPath) {

            super("select", parentPath);
        }

        private String getSelectedNodeId() {
            // Null before the panel has been rendered; the tree is asked for its selection with a
            // null context.
            return tree == null ? null : tree.getSelectedNodeId(null);
        }

        private void reset() {

            if (tree != null) {
                tree.getTreeState().getTreeSelectedModel().clearSelection();
            }
        }

        @Override
        public void render(@NotNull final RenderContext renderContext) throws IOException {

            if (tree == null) {

                // Built with the container's path, the id "groups" and a fresh
                // AllComponentGroupsModel, then registered as a child of this container.
                tree = new Tree(path, "groups", new AllComponentGroupsModel());
                tree.setOption("onSelect", "function() { BroadcastManager.publish('addViewItemSelected') }");
                addComponent(tree);
            }

            final Locale locale = renderContext.getLocale();
            final Writer out = renderContext.getOut();

            RenderUtils.renderLabel(out, Constants.I18N, locale, "addViewLabel");
            out.append("<div class=\"nested\" style=\"height: 30em; overflow: auto;\">");
            tree.render(renderContext);
            out.append("</div>");
        }

        @Override
        public boolean processInput(@NotNull final ComponentContext componentContext) {

            return true;
        }
    }

    /**
     * Lets the user pick which of the provider's context keys the nested view should take as
     * inputs.
     */
    private static class SelectContextInputs extends AbstractComponent implements WizardPanel {

        private final ContextKeyProvider provider;
        /**
         * Insertion order matches the submitted order, and a key submitted twice is stored once.
         */
        private final Set<String> selectedKeys = new LinkedHashSet<String>();
        /**
         * Null means not loaded yet; an empty list means loaded with no usable keys.
         */
        private Collection<ContextInput> inputs;

        private SelectContextInputs(final ContextKeyProvider provider) {

            this.provider = provider;
        }

        private Set<String> getSelectedKeys() {
            return selectedKeys;
        }

        private boolean hasAvailableKeys(final ComponentContext componentContext) {

            loadAvailableKeys(componentContext);

            // loadAvailableKeys has just run, so inputs is non-null here.
            return !this.inputs.isEmpty();
        }

        private void reset() {

            this.selectedKeys.clear();
            this.inputs = null;
        }

        @Override
        public boolean processInput(@NotNull final ComponentContext componentContext) {

            // Cleared first so a request with no checked boxes leaves an empty set instead of the
            // old choice.
            selectedKeys.clear();
            
            final String[] values = componentContext.getParameterValues("input");
            if (values != null) {
                selectedKeys.addAll(Arrays.asList(values));
            }
            return true;
        }

        @Override
        public void render(@NotNull final RenderContext renderContext) throws IOException {

            loadAvailableKeys(renderContext);

            final Locale locale = renderContext.getLocale();
            final Writer out = renderContext.getOut();

            RenderUtils.renderLabel(out, Constants.I18N, locale, "contextInputs");
            ComponentUtils.renderInputsSelector(renderContext, inputs, selectedKeys, "45em", "30em");
        }

        private void loadAvailableKeys(final ComponentContext componentContext) {

            // Loaded once per wizard run; keys the provider gains later are not seen until reset.
            if (this.inputs == null) {

                this.inputs = new ArrayList<ContextInput>();
                final Set<String> keys = provider.getContextKeys(componentContext, false);
                
                for (String key : keys) {

                    final ValueMetaData metaData = provider.getMetaData(key, componentContext);
                    // Keys whose metadata reports an error are left out; each remaining key
                    // becomes an optional input with the type and list flag from its metadata.
                    if (metaData.getErrorMessage() == null) {
                        inputs.add(new ContextInputImpl(key, metaData.getDataObjectType(), metaData.getList(), TypedInput.Usage.optional, false));
                    }
                }
            }
        }
    }

    /**
     * Last panel on both paths; shows and collects the properties of the window being created.
     */
    private static class SetProperties extends AbstractComponent implements WizardPanel {

        private final ComplexLayoutEditor editor;
        /**
         * Null until setView first runs, and again after reset.
         */
        private WindowImpl window;

        private SetProperties(final ComplexLayoutEditor editor) {

            super("setProperties");
            this.editor = editor;
        }

        private void setView(final View view) {

            // The same window is reused on later calls, so only its size is overwritten and
            // entered properties stay.
            if (this.window == null) {
                this.window = editor.createWindow();
            }

            // Nested components and views without a configuration keep the empty size.
            Size size = Size.EMPTY_SIZE;
            if (view != null) {
                final ConfigDataObject config = view.getConfiguration();
                if (config != null) {
                    // The assert only runs when assertions are enabled; without them a missing
                    // sizing fails on the next line with a NullPointerException.
                    final ComponentSizing sizing = (ComponentSizing)config.get("sizing");
                    assert sizing != null : "The value of sizing should not be null";
                    // The preferred width and height are narrowed to int, so a sizing of 300 by
                    // 200 gives a 300 by 200 window.
                    size = new Size(sizing.getPreferredWidth().intValue(), sizing.getPreferredHeight().intValue());
                }
            }
            window.setSize(size);
        }

        private WindowImpl getWindow() {
            return window;
        }

        private void reset() {

            // The next setView call then creates a new window from the editor.
            window = null;
        }

        @Override
        public boolean processInput(@NotNull final ComponentContext componentContext) {

            // Requires a window; getNextPanel always calls setView before returning this panel, so
            // it is set by the time the panel is reached.
            editor.updateWindow(componentContext, window);
            return true;
        }

        @Override
        public void render(@NotNull final RenderContext renderContext) throws IOException {

            final Writer out = renderContext.getOut();
            final Locale locale = renderContext.getLocale();
            // The editor draws the fields from the current window, which was sized by setView.
            editor.renderPropertiesPanel(out, locale, this.window);
        }
    }


}
