/*
 * Drives the add-view wizard once a view kind has been chosen. getViewPanel builds the first panel
 * for the chosen AddOption, getNextPanel routes each panel to its successor, and enableNext and
 * enableFinish gate the buttons. Panels are kept in fields and compared by identity to tell which
 * step is current. The runtime value in generatedRv is never assigned in this class and must hold
 * a value before any panel is built; createView and getPreviewData resolve it into the actual
 * preview value and record the context input key in inputKey and the value in contextObject for
 * later panels.
 */
package com.raldaro.wcf.components.portal.wizards.directors;

import com.raldaro.wcf.components.portal.components.AbstractPropertiesEditor;
import com.raldaro.wcf.components.portal.components.KeyValuePropertiesEditor;
import com.raldaro.wcf.components.portal.components.LabelPropertiesEditor;
import com.raldaro.wcf.components.portal.components.PortletUtils;
import com.raldaro.wcf.components.portal.data.TypeInfo;
import com.raldaro.wcf.components.portal.models.AddOption;
import com.raldaro.wcf.components.portal.wizards.common.WizardContainer;
import com.raldaro.wcf.components.portal.wizards.panels.DataFilterPanel;
import com.raldaro.wcf.components.portal.wizards.panels.ExistingTemplatesPanel;
import com.raldaro.wcf.components.portal.wizards.panels.GeneralPreviewPanel;
import com.raldaro.wcf.components.portal.wizards.panels.MetricSelectionPanel;
import com.raldaro.wcf.components.portal.wizards.panels.PropertiesSelectionPanel;
import com.raldaro.wcf.components.portal.wizards.panels.QuestionReportletSelectorPanel;
import com.raldaro.wcf.components.portal.wrapper.MetricsWrapper;
import com.raldaro.wcf.components.portal.wrapper.PortletWrapper;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.providers.ProviderFromComponentEntity;
import com.raldaro.wcf.core.data.support.DataSupport;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.association.DomainAssociation;
import com.raldaro.wcf.core.module.association.QuestionAssociation;
import com.raldaro.wcf.core.module.base.ContextInputImpl;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.ContextRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.DataObjectRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.EmbeddedQueryRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.QuerySelectionRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl;
import com.raldaro.wcf.core.module.view.impl.ViewImpl;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.WizardDirector;
import com.raldaro.wcf.portal.components.WizardPanel;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is the abstract base class of the add-view wizard directors and provides concrete implementations for the
 * data filter, existing templates, table, metric selection, property selection and question panels.
 *
 */
public abstract class AbstractAddViewDirector implements WizardDirector {
    /**
     * Supplies the host view whose context inputs resolve context runtime values, and the domains
     * used for question selection.
     */
    protected final WizardContainer container;
    protected DataFilterPanel dataFilter;
    protected ExistingTemplatesPanel existingTemplates;
    /**
     * Created by getTableWizardPanel and reused while generatedRv stays the same object; it owns
     * the table's two panels.
     */
    protected RowTablePortalDirector tableDirector;
    protected MetricSelectionPanel metricSelection;
    /**
     * When set, it is pushed onto DataObjectRuntimeValue sources before their panels resolve data.
     */
    protected String extraPath;
    /**
     * Null marks a data view; getDataFilter and the table, metric, property and question builders
     * assert that it is present.
     */
    protected TypeInfo typeInfo;
    protected RuntimeValue generatedRv;
    /**
     * Chooses the first panel and the final view; getView and getViewPanel switch on it, and
     * switching on a null enum throws NullPointerException.
     */
    protected AddOption option;
    /**
     * Passed through unchanged to the question selector panel.
     */
    private final Calendar timeStamp;
    private static final String PROP_PANEL_ID = "wcf.selectPropertiesPanel";
    private PropertiesSelectionPanel propertiesSelection;
    /**
     * Reused across visits to the property selection step as long as its label or key-value kind
     * still matches the selected view.
     */
    private AbstractPropertiesEditor propertiesEditor;
    protected QuestionReportletSelectorPanel questionReportletSelector;
    /**
     * Current preview value fed to the template and metric panels; createView sets it from
     * getPreviewData, while getPropertySelectionPanel sets it to generatedRv itself.
     */
    private Object contextObject;
    /**
     * A single preview panel shared by the table and property paths; it is replaced when a
     * different id is requested.
     */
    private GeneralPreviewPanel tablePreview;
    /**
     * Key of the container context input that generatedRv reads from, recorded by getPreviewData
     * or getPropertySelectionPanel; null until such a key is found.
     */
    private String inputKey;

    protected AbstractAddViewDirector(@NotNull final WizardContainer container, @NotNull final Calendar timeStamp,
            @Nullable final AddOption option, @Nullable final TypeInfo typeInfo) {
        this.container = container;
        this.typeInfo = typeInfo;
        this.option = option;
        this.timeStamp = timeStamp;
    }

    @Override
    @NotNull
    public WizardPanel getNextPanel(@NotNull final ActionContext actionContext, @NotNull final WizardPanel current,
            @NotNull final String path) {
        // Label views get a LabelPropertiesEditor and all others a KeyValuePropertiesEditor, and
        // an existing editor is kept when its kind already fits. Example: if the editor is a
        // LabelPropertiesEditor and the new view is not a label, the second branch replaces it; if
        // both are labels, the old editor is kept and only its paths are updated.
        if (current == propertiesSelection) {
            final View view = propertiesSelection.getCurrentView();
            final boolean isLabel = view.getComponentId().equals("wcf.label");
            final ProviderFromComponentEntity provider = new ProviderFromComponentEntity(view);
            if (isLabel && ((propertiesEditor == null) || (propertiesEditor instanceof KeyValuePropertiesEditor))) {
                propertiesEditor = new LabelPropertiesEditor(path, view, false, false, provider);
            } else if ((propertiesEditor == null) || (!isLabel && propertiesEditor instanceof LabelPropertiesEditor)) {
                propertiesEditor = new KeyValuePropertiesEditor(path, view, false, false, provider);
            }
            propertiesEditor.setPaths(actionContext, propertiesSelection.getPaths());
            return propertiesEditor;
        }
        // Both editor kinds lead to the preview, keyed by the editor's id, so arriving from the
        // table preview builds a new preview panel.
        if (current == propertiesEditor) {
            return getPreview(actionContext, path, propertiesEditor.getId(), propertiesEditor.getView());
        }
        // Table path: first table panel, then second table panel, then the preview under id
        // "table", then the data filter; metric panels and list-typed template panels go straight
        // to the data filter.
        if ((tableDirector != null) && (tableDirector.isFirstPanel(current))) {
            return tableDirector.getSecondPanel(actionContext, path);
        } else if ((tableDirector != null) && (tableDirector.isSecondPanel(current))) {
            return getPreview(actionContext, path, "table", tableDirector.getView());
        } else if (current == tablePreview) {
            return getDataFilter(actionContext, path, tablePreview.getCurrentView());
        } else if (current == metricSelection) {
            return getDataFilter(actionContext, path, metricSelection.getCurrentView());
        } else if ((current == existingTemplates) && (typeInfo != null) && typeInfo.isList()) {
            return getDataFilter(actionContext, path, existingTemplates.getCurrentView());
        }
        // Reached for panels with no successor, such as the data filter, the question selector, or
        // a template panel for a non-list type.
        throw new IllegalStateException("Unknown current panel: " + current.getId());
    }

    @Override
    public boolean enableNext(@NotNull final WizardPanel current) {
        // Apart from the table panels and property selection, Next is offered only for list types
        // (metrics chosen, preview, templates) and for a key-value editor; a label editor, the
        // data filter and the question selector fall through to the last line and get false.
        if ((tableDirector != null) && (tableDirector.isFirstPanel(current))) {
            return tableDirector.enableNext(current);
        } else if (((tableDirector != null) && (tableDirector.isSecondPanel(current)))
                || ((typeInfo != null) && typeInfo.isList() && (((current == metricSelection)
                        && metricSelection.hasMetrics()) || ((current == tablePreview))
                || (current == existingTemplates)))) {
            return true;
        } else if (current == propertiesSelection) {
            return propertiesSelection.enableNext();
        }
        return propertiesEditor instanceof KeyValuePropertiesEditor && current == propertiesEditor;
    }

    @Override
    public boolean enableFinish(@NotNull final WizardPanel current) {
        // Finish defaults to true, so the preview, editor, data filter and question panels can
        // always end the wizard; only the listed panels can veto it.
        if ((tableDirector != null) && ((tableDirector.isFirstPanel(current)) || (tableDirector.isSecondPanel(current)))) {
            return tableDirector.enableFinish(current);
        } else if (current == metricSelection) {
            return metricSelection.hasMetrics();
        } else if (current == propertiesSelection) {
            return propertiesSelection.enableFinish();
        } else if (current == existingTemplates) {
            return existingTemplates.enableFinish();
        }
        return true;
    }

    @Override
    public String finish(@NotNull final ActionContext actionContext, @NotNull final WizardPanel current)
            throws IOException {
        // Returns null and does no work at this level.
        return null;
    }

    @NotNull
    public WizardPanel getDataFilter(@NotNull final ComponentContext componentContext, @NotNull final String path,
            @NotNull final View view) {
        // Requires generatedRv to be an EmbeddedQueryRuntimeValue, otherwise the cast throws
        // ClassCastException; the filter's preview data is resolved from its first parameter. A
        // new panel is built on every call, so earlier filter settings are not carried over.
        final EmbeddedQueryRuntimeValue eqrv = (EmbeddedQueryRuntimeValue) generatedRv;
        assert typeInfo != null : "data filter's typeInfo will never be null";
        dataFilter = new DataFilterPanel(path, eqrv, typeInfo.getType(), view);
        dataFilter.initialize(componentContext, inputKey,
                getPreviewData(generatedRv.getParameters().get(0), view, componentContext));
        return dataFilter;
    }

    public WizardPanel getExistingTemplatesPanel(@NotNull final ComponentContext componentContext,
            @NotNull final String path) {
        // The extra path is applied before createView so that the preview data resolved there
        // already reflects it.
        if (generatedRv instanceof DataObjectRuntimeValue) {
            if (extraPath != null) {
                ((DataObjectRuntimeValue) generatedRv).setExtraPath(extraPath);
            }
        }
        // create template preview view
        final View view = createView(PortletWrapper.INFO, componentContext);
        // The panel reads its input through a context runtime value for "inputObject", the key
        // under which createView stores generatedRv.
        existingTemplates =
                new ExistingTemplatesPanel(path, view, container, new ContextRuntimeValueImpl("inputObject"), typeInfo);
        // contextObject and inputKey here are the values createView has just set.
        existingTemplates.initialize(componentContext, inputKey, contextObject);
        return existingTemplates;
    }

    @NotNull
    public WizardPanel getTableWizardPanel(@NotNull final ComponentContext componentContext,
            @NotNull final String path) {
        // createView runs on every call and refreshes contextObject and inputKey, even when the
        // existing table director is reused and this view is discarded.
        final View view = createView(PortletUtils.ROW_TABLE_COMPONENT_INFO, componentContext);
        final Module module = componentContext.getWorkingModule();
        assert typeInfo != null : "table selection's typeInfo will never be null";
        // Identity comparison: the table director is rebuilt only when generatedRv has been
        // replaced by another object since the director was made.
        if ((tableDirector == null) || (generatedRv != tableDirector.getRv())) {
            final Locale locale = componentContext.getLocale();
            final ValueMetaData md = DataSupport.getMetaData(generatedRv, new ProviderFromComponentEntity(view),
                    componentContext);
            final Type dataObjectType = md.getDataObjectType();
            // Without a data object type the name stays null and the display name is formatted
            // with null.
            String typeName = null;
            if (dataObjectType != null) {
                typeName = dataObjectType.getName(locale);
            }
            view.setDisplayName(Constants.I18N.getString(locale, "listOfSomething", new Object[]{typeName}));
            tableDirector = new RowTablePortalDirector(view, generatedRv, typeInfo.getType(), module);
        }
        return tableDirector.getFirstPanel(componentContext, path);
    }

    @Nullable
    public WizardPanel getMetricWizardPanel(@NotNull final ComponentContext componentContext,
            @NotNull final String path) {
        final View view = createView(MetricsWrapper.INFO, componentContext);
        assert typeInfo != null : "metrics selection's typeInfo will never be null";
        // Report mode is chosen when the host container's view is the report builder component.
        final boolean forReport = "wcf.report-builder".equals(container.getView().getComponentId());
        metricSelection =
                new MetricSelectionPanel(path, view, generatedRv, typeInfo, forReport, extraPath);
        // contextObject holds the preview data that createView has just resolved.
        metricSelection.initialize(componentContext, inputKey, contextObject);
        return metricSelection;
    }

    @Nullable
    public WizardPanel getPropertySelectionPanel(@NotNull final ComponentContext componentContext,
            @NotNull final String path) {
        // Unlike the other builders, this one keeps the raw runtime value as contextObject with no
        // preview resolution, and it creates no view.
        contextObject = generatedRv;
        ContextInput input = null;
        if (contextObject instanceof ContextRuntimeValue) {
            inputKey = ((ContextRuntimeValue) contextObject).getInputKey();
            // input stays null when the container declares no input under this key, and for every
            // value that is not a context runtime value.
            input = container.getView().getContextInputs().get(inputKey);
        } else if (contextObject instanceof DataObjectRuntimeValue) {
            if (extraPath != null) {
                ((DataObjectRuntimeValue) contextObject).setExtraPath(extraPath);
            }
        }
        assert typeInfo != null : "property selection's typeInfo will never be null";
        propertiesSelection = new PropertiesSelectionPanel(PROP_PANEL_ID, path, generatedRv,
                typeInfo.getType(), null, input);
        return propertiesSelection;
    }

    @Nullable
    public WizardPanel getQuestionViewer(@NotNull final ComponentContext componentContext,
            @NotNull final String path) {
        // The extra path is set on the shared runtime value so that the wrapper configuration
        // below sees it.
        if (generatedRv instanceof DataObjectRuntimeValue) {
            final DataObjectRuntimeValue dataObjectRv = ((DataObjectRuntimeValue) generatedRv);
            if (extraPath != null) {
                dataObjectRv.setExtraPath(extraPath);
            }
        }
        final View view = createView(PortletWrapper.INFO, componentContext);
        // The preview view carries a portlet-wrapper configuration whose objects list holds only
        // generatedRv.
        final ConfigDataObject config = ConfigDataUtils.createComponentConfig("wcf.portlet-wrapper");
        assert config != null : "config should not be null";
        config.set("objects", Collections.singletonList(generatedRv));
        view.setConfiguration(config);
        assert typeInfo != null : "question reportlet selection's typeInfo will never be null";
        final List<DomainAssociation> domains = container.getDomains();
        assert domains != null : "Related domains should never be null";
        // Questions come from the container's domains, filtered by the data type and by whether it
        // is a list; the assertions require the domains and at least one match.
        final Set<QuestionAssociation> allDomainQuestions =
                AddOption.getQuestionsForTypeAndList(typeInfo.getType(), typeInfo.isList(),
                        domains);
        assert !allDomainQuestions.isEmpty() : "There must be at least one filtered question";
        questionReportletSelector =
                new QuestionReportletSelectorPanel(componentContext, path, view,
                        generatedRv, allDomainQuestions, timeStamp);
        return questionReportletSelector;
    }

    @NotNull
    public View getView(@NotNull final ConfigDataObject windowConfig) {
        // Reads the final view from the panel built for the option, so that panel must exist;
        // otherwise the field is null and a NullPointerException follows. Only the template panel
        // uses windowConfig.
        View view = null;
        switch (option) {
            case metric:
                view = metricSelection.getCurrentView();
                break;
            case table:
                view = tableDirector.getView();
                break;
            case property:
                view = propertiesSelection.getCurrentView();
                break;
            case view:
                view = existingTemplates.getView(windowConfig);
                break;
            case question:
                view = questionReportletSelector.getView();
                break;
            default:
                break;
        }
        assert view != null;
        return view;
    }

    public boolean isDataView() {
        // Because typeInfo is null here, the list checks in getNextPanel and enableNext treat a
        // data view as non-list.
        return (typeInfo == null);
    }

    @Override
    public void restart() {
        // Drops the built panels so the next visit rebuilds them; propertiesEditor,
        // questionReportletSelector, inputKey and contextObject keep their values, so getNextPanel
        // may reuse an existing editor.
        existingTemplates = null;
        dataFilter = null;
        tableDirector = null;
        propertiesSelection = null;
        metricSelection = null;
        tablePreview = null;
    }

    /**
     * Entry point for the option-specific steps; each builder records its panel in a field so that
     * getNextPanel and getView can recognise it later.
     */
    protected WizardPanel getViewPanel(@NotNull final ComponentContext componentContext, @NotNull final String path) {
        switch (option) {
            case metric:
                return getMetricWizardPanel(componentContext, path);
            case table:
                return getTableWizardPanel(componentContext, path);
            case property:
                return getPropertySelectionPanel(componentContext, path);
            case view:
                return getExistingTemplatesPanel(componentContext, path);
            case question:
                return getQuestionViewer(componentContext, path);
            default:
                throw new IllegalStateException("Unknown option: " + option);
        }
    }

    /*
     * For an EmbeddedQueryRuntimeValue the preview data is resolved from its first parameter, otherwise from
     * generatedRv itself.
     */
    private View createView(@NotNull final ComponentInfo info, @NotNull final ComponentContext componentContext) {
        // Builds a nested view with the default time range input. As a side effect it updates
        // contextObject and, through getPreviewData, may set inputKey and add a required context
        // input to this view.
        final View view = new ViewImpl(info.getId(), "nested", false);
        view.addContextInput(ContextInputImpl.createDefaultTimeRangeInput());
        contextObject = getPreviewData(
                generatedRv instanceof EmbeddedQueryRuntimeValue ? generatedRv.getParameters().get(0) : generatedRv,
                view, componentContext);
        // Stored under "inputObject" so panels can bind to it through a context runtime value of
        // that name.
        view.getContext().put("inputObject", generatedRv);
        return view;
    }

    @Nullable
    private Object getPreviewData(@Nullable final Object obj, @Nullable final View view,
            @NotNull final ComponentContext componentContext) {
        // Finds the context runtime value behind obj: either obj itself or the first parameter of
        // a query selection. A query selection with no parameters is returned unchanged.
        ContextRuntimeValue crv = null;
        if (obj instanceof QuerySelectionRuntimeValue) {
            final List<?> params = ((RuntimeValue) obj).getParameters();
            if (params.isEmpty()) {
                return obj;
            }
            final Object rv = params.get(0);
            if (rv instanceof ContextRuntimeValue) {
                crv = (ContextRuntimeValue) rv;
            }
        } else if (obj instanceof ContextRuntimeValue) {
            crv = (ContextRuntimeValue) obj;
        }
        // inputKey is overwritten whenever a context runtime value is found, even if the container
        // lacks that input.
        if (crv != null) {
            inputKey = crv.getInputKey();
            final ContextInput input = container.getView().getContextInputs().get(inputKey);
            if (input != null) {
                // Mirrors the container's input on the preview view as required, keeping its value
                // type and list flag.
                if (view != null) {
                    view.addContextInput(
                            new ContextInputImpl(inputKey, input.getValueType(), input.getList(),
                                    TypedInput.Usage.required, false));
                }
                final ViewComponent vc = componentContext.getViewComponent();
                // Prefers the live value from the current view component's context and uses the
                // input's default only when there is no view component. Example: for key "k"
                // declared by the container, with a view component present, the result is that
                // component's context value for "k"; with no component it is the declared default.
                return (vc != null) ? vc.getContext().get(inputKey) : input.getDefaultValue();
            }
        }
        // Anything not backed by a declared container input is returned as it is.
        return obj;
    }

    private WizardPanel getPreview(@NotNull final ActionContext actionContext, @NotNull final String path,
            @NotNull final String id, @NotNull final View view) {
        // The preview panel is reused only while the same id is requested, for example "table"
        // twice; switching to an editor's id creates a new panel.
        if (tablePreview == null || !tablePreview.getId().equals(id)) {
            tablePreview = new GeneralPreviewPanel(path, id, null);
        }
        tablePreview.setCurrentView(view);
        // A value in the action context under inputKey takes precedence; otherwise the value is
        // resolved as in createView, but with no view, so no context input is added.
        final Object obj = actionContext.getContext().get(inputKey);
        tablePreview
                .initialize(actionContext, inputKey, obj != null ? obj : getPreviewData(
                        generatedRv instanceof EmbeddedQueryRuntimeValue ? generatedRv.getParameters().get(0)
                                : generatedRv, null, actionContext));
        return tablePreview;
    }
}
