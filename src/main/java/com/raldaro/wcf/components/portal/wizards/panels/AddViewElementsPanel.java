package com.raldaro.wcf.components.portal.wizards.panels;

import com.raldaro.wcf.components.portal.data.TypeInfo;
import com.raldaro.wcf.components.portal.models.AddOption;
import com.raldaro.wcf.components.portal.wizards.models.ContextInputDataSelectorModel;
import com.raldaro.wcf.components.portal.wizards.models.WizardOption;
import com.raldaro.wcf.components.portal.wizards.models.WizardOptionModel;
import com.raldaro.wcf.components.util.PanelHelper;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.association.DomainAssociation;
import com.raldaro.wcf.core.module.runtimevalue.DataObjectRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.datasupport.util.Filter;
import com.raldaro.wcf.portal.components.AbstractContainer;
import com.raldaro.wcf.portal.components.WizardPanel;
import com.raldaro.wcf.portal.components.optionselect.OptionSelect;
import com.raldaro.wcf.portal.components.table.treetable.NamePairTreeTableNodeRenderer;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.models.DataNode;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * First panel of the add-view wizard: the data to show, picked in a tree of the portal's inputs
 * and the application's data, and how to show it. The "(none)" node, or no selection, adds an
 * existing view as it stands.
 */
public class AddViewElementsPanel extends AbstractContainer implements WizardPanel {
    private static final I18n I18N = I18n.getInstance("com.raldaro.wcf.components.portal");
    private static final String ID = "wcf.addViewElements";
    private static final String TREE_ID = "tree";

    private final Filter<View> filter;
    private final List<DomainAssociation> domains;
    private final ContextInputDataSelectorModel model;
    private final TreeTable tree;
    private AddOption option = AddOption.view;

    public AddViewElementsPanel(@NotNull String wizardPath, @NotNull View view, @NotNull Filter<View> filter,
                                @Nullable List<DomainAssociation> domains) {
        super(ID, wizardPath);
        this.filter = filter;
        this.domains = domains;
        model = new ContextInputDataSelectorModel(new String[]{"name"}, view, filter, domains, null);
        tree = new TreeTable(path, TREE_ID, model);
        // The model names its nodes with (name, type) pairs.
        tree.setTreeColumnCellRenderer(new NamePairTreeTableNodeRenderer(tree));
        addComponent(tree);
    }

    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {
        Locale locale = renderContext.getLocale();
        Writer out = renderContext.getOut();
        PanelHelper.renderPanelSummary(renderContext, I18N.getHtmlString(locale, "addViewElementsTitle"),
                I18N.getHtmlString(locale, "addViewElementsHelp"), "10", false);
        out.append("<div class=\"border\" style=\"overflow: auto; height: 25em\">");
        tree.render(renderContext);
        out.append("</div>");
        List<WizardOption> options = new ArrayList<WizardOption>();
        Set<AddOption> offered = getOfferedOptions(renderContext);
        for (AddOption addOption : AddOption.values()) {
            options.add(new WizardOption(addOption.name(), !offered.contains(addOption)));
        }
        WizardOptionModel optionModel = new OptionModel(options);
        optionModel.setSelectedOption(option.ordinal());
        new OptionSelect<WizardOption>("optionSelect", optionModel).render(renderContext);
    }

    /**
     * Takes the chosen way of showing the data; one that the selected data does not offer is
     * refused. Without a choice, the first way the data offers is kept.
     */
    @Override
    public boolean processInput(@NotNull ComponentContext componentContext) {
        Set<AddOption> offered = getOfferedOptions(componentContext);
        String chosen = StringUtils.stripToNull(componentContext.getParameter("option"));
        if (chosen != null) {
            AddOption addOption;
            try {
                addOption = AddOption.valueOf(chosen);
            } catch (IllegalArgumentException e) {
                return false;
            }
            if (!offered.contains(addOption)) {
                return false;
            }
            option = addOption;
        } else if (!offered.contains(option)) {
            if (offered.isEmpty()) {
                return false;
            }
            option = offered.iterator().next();
        }
        return true;
    }

    /** How the data is to be shown; an existing view when no data is selected. */
    @NotNull
    public AddOption getOption() {
        return getSelectedNode() == null ? AddOption.view : option;
    }

    /** The type of the selected data, or null when an existing view is added as it stands. */
    @Nullable
    public TypeInfo getTypeInfo() {
        DataNode node = getSelectedNode();
        return node == null ? null : new TypeInfo(node.getType(), node.isList());
    }

    /** The value that yields the selected data. */
    @Nullable
    public RuntimeValue getRuntimeValue() {
        DataNode node = getSelectedNode();
        return node == null ? null : node.createRuntimeValue();
    }

    /** The path below the selected object that leads to the selected data, if any. */
    @Nullable
    public String getExtraPath() {
        RuntimeValue rv = getRuntimeValue();
        return rv instanceof DataObjectRuntimeValue ? ((DataObjectRuntimeValue) rv).getExtraPath() : null;
    }

    @NotNull
    private Set<AddOption> getOfferedOptions(@NotNull ComponentContext componentContext) {
        DataNode node = getSelectedNode();
        if (node == null) {
            return EnumSet.of(AddOption.view);
        }
        return AddOption.getOptionsForTypeAndList(componentContext, node.getType(), node.isList(), domains, filter);
    }

    @Nullable
    private DataNode getSelectedNode() {
        String nodeId = tree.getTableState().getTreeState().getTreeSelectedModel().getSelectedNodeId(null);
        if (nodeId == null) {
            return null;
        }
        Object node = model.getNode(nodeId);
        return node instanceof DataNode ? (DataNode) node : null;
    }

    private static final class OptionModel extends WizardOptionModel {
        private OptionModel(@NotNull List<WizardOption> options) {
            super(options, "addOption", null);
        }
    }
}
