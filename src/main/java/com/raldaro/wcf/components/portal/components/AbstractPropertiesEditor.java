package com.raldaro.wcf.components.portal.components;

import com.raldaro.wcf.components.util.PanelHelper;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.ContextRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.AbstractContainer;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.WizardPanel;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableCellRenderer;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableState;
import com.raldaro.wcf.portal.editors.util.NoTooltipTreeTable;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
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
 * Base of the wizard panels that edit the properties a portlet shows: a table of the entries
 * (label, property, renderer...) over a model, and the actions to edit their renderers.
 * Subclasses write the edited entries back into the configuration in processConfig.
 */
public abstract class AbstractPropertiesEditor extends AbstractContainer implements WizardPanel {
    private static final Log LOG = LogFactory.getLog(AbstractPropertiesEditor.class);
    protected static final I18n I18N = I18n.getInstance("com.raldaro.wcf.components.portal");

    protected final boolean hasAddNode;
    protected final boolean allowDeletion;
    protected final ContextKeyMetaDataProvider provider;
    /** The configuration edited. */
    protected ConfigDataObject configuration;
    /** The value whose properties are shown, when entries may be added. */
    protected RuntimeValue generatedRV;
    /** The model of the entries; subclasses create it in getModel. */
    protected AbstractPropertiesEditorModel<?> valueListModel;
    protected final NoTooltipTreeTable valueList;

    protected AbstractPropertiesEditor(@NotNull String id, @NotNull String parentPath, boolean hasAddNode, boolean allowDeletion,
                                       @NotNull ContextKeyMetaDataProvider provider) {
        super(id, parentPath);
        this.hasAddNode = hasAddNode;
        this.allowDeletion = allowDeletion;
        this.provider = provider;
        valueList = createValueListTable();
        customizeTableConfig();
        addComponent(valueList);
    }

    /** Shows the properties at these paths. */
    public abstract void setPaths(@NotNull ComponentContext componentContext, @NotNull Set<String> paths);

    /** The view whose properties are edited. */
    @NotNull
    public abstract View getView();

    protected abstract AbstractPropertiesEditorModel<?> getModel();

    /** The metadata of an entry's value, or null for a row that has none. */
    @Nullable
    protected abstract ValueMetaData getMetaData(@NotNull ComponentContext componentContext, @NotNull Object node);

    /** Writes the edited entries, and the request's fields, into the configuration. */
    protected abstract void processConfig(@NotNull ComponentContext componentContext);

    /** Sets the cell renderers and options of the table. */
    protected abstract void customizeTableConfig();

    /** Renders the fields of the panel; by default only the table of entries. */
    protected void renderCenterSection(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        out.append("<div class=\"border center\" style=\"overflow: auto\">");
        valueList.render(renderContext);
        out.append("</div>");
    }

    @NotNull
    protected NoTooltipTreeTable createValueListTable() {
        return new NoTooltipTreeTable(path, id + "_ValuesTree", getModel());
    }

    /** A value of the input object's property, which a caller gives the path. */
    @NotNull
    protected static ContextRuntimeValue newContextRV(@NotNull ComponentContext componentContext) {
        return new ContextRuntimeValueImpl("inputObject");
    }

    /** The configuration with the edits of the request applied. */
    @NotNull
    public ConfigDataObject getConfiguration(@NotNull ActionContext actionContext) {
        processConfig(actionContext);
        return configuration;
    }

    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        renderContext.getScriptOut().append("new BorderLayout('").append(guid).append("')\n");
        out.append("<div id=\"").append(guid).append("\" class=\"maximized\">");
        PanelHelper.renderPanelSummary(renderContext, I18N.getHtmlString(locale, getId() + "Title"),
                I18N.getHtmlString(locale, getId() + "Help"), "10", true);
        renderCenterSection(renderContext);
        out.append("</div>");
    }

    @Override
    public boolean processInput(@NotNull ComponentContext componentContext) {
        processConfig(componentContext);
        return true;
    }

    @RenderPart("editRenderer")
    public void renderEditRenderer(@NotNull FragmentContext fragmentContext) throws IOException {
        Object node = getNode(fragmentContext);
        renderRendererFragment(fragmentContext, getMatchingRenderers(fragmentContext, node));
    }

    @ProcessAction("applyRenderer")
    @Nullable
    public String processApplyRenderer(@NotNull ActionContext actionContext) {
        applyRenderer(actionContext, getNode(actionContext));
        actionContext.setPart("rows");
        return valueList.getPath();
    }

    /** Sets the renderer chosen in the request ("value", empty for the default) on the entry's value. */
    protected void applyRenderer(@NotNull ActionContext actionContext, @NotNull Object node) {
        RuntimeValue rv = (RuntimeValue) ((ConfigDataObject) node).get("value");
        assert rv != null;
        rv.setRendererId(StringUtils.trimToNull(actionContext.getParameter("value")));
    }

    /** The choices of a renderer list: the default, then the given renderers. */
    protected void renderRendererFragment(@NotNull FragmentContext fragmentContext, @NotNull List<RendererEntity> renderers)
            throws IOException {
        Writer out = fragmentContext.getOut();
        Locale locale = fragmentContext.getLocale();
        out.append("<li wcf:option=\"\">").append(I18N.getHtmlString(locale, "(systemDefault)")).append("</li>");
        for (RendererEntity renderer : renderers) {
            out.append("<li wcf:option=\"").append(StringEscapeUtils.escapeHtml(renderer.getFullyQualifiedId())).append("\">")
                .append(StringEscapeUtils.escapeHtml(renderer.getDisplayName(locale))).append("</li>");
        }
    }

    /** The renderers of all modules that render values of the entry's type. */
    @NotNull
    protected List<RendererEntity> getMatchingRenderers(@NotNull ComponentContext componentContext, @NotNull Object node) {
        List<RendererEntity> renderers = new ArrayList<RendererEntity>();
        ValueMetaData metaData = getMetaData(componentContext, node);
        if (metaData == null) {
            return renderers;
        }
        Property property = metaData.getProperty();
        Type type = property != null ? property.getValueType() : metaData.getNonPathType();
        boolean list = TriState.TRUE.equals(metaData.getList());
        for (Module module : ModuleManager.getModules()) {
            for (RendererEntity renderer : module.getRenderers()) {
                Type valueType = renderer.getValueType();
                if (renderer.isValueList() == list && (valueType == null || TypeSupport.isAssignableFrom(valueType, type))) {
                    renderers.add(renderer);
                }
            }
        }
        return renderers;
    }

    @NotNull
    private Object getNode(@NotNull ComponentContext componentContext) {
        String nodeId = componentContext.getParameter("nodeId");
        assert nodeId != null;
        Object node = getModel().getNode(nodeId);
        assert node != null : "Node not found " + nodeId;
        return node;
    }

    /** Shows an entry's label, in italics when it is the default one. */
    protected class LabelCellRenderer implements TableCellRenderer {
        public void render(@NotNull Table table, @Nullable Object object, @NotNull Appendable out, @NotNull RenderContext renderContext,
                           int row, int column, @NotNull RenderConfig renderConfig) throws IOException {
            if (!(object instanceof Pair)) {
                return;
            }
            Pair<?, ?> label = (Pair<?, ?>) object;
            out.append(Boolean.TRUE.equals(label.getSecond()) ? "<span style=\"font-style: italic\">" : "<span>");
            out.append(StringEscapeUtils.escapeHtml(String.valueOf(label.getFirst()))).append("</span>");
        }
    }

    /** Shows the name of an entry's renderer, or the default when none is set. */
    protected class RendererCellRenderer implements TableCellRenderer {
        protected RendererCellRenderer() {
        }

        public void render(@NotNull Table table, @Nullable Object object, @NotNull Appendable out, @NotNull RenderContext renderContext,
                           int row, int column, @NotNull RenderConfig renderConfig) throws IOException {
            Object node = ((TreeTableState) table.getTableState()).getTreeState().getNodeFromRow(row, renderContext);
            if (node == null || getModel().isAddNode(node)) {
                return;
            }
            Locale locale = renderContext.getLocale();
            String text = I18N.getHtmlString(locale, "(systemDefault)");
            if (object instanceof String && !getMatchingRenderers(renderContext, node).isEmpty()) {
                try {
                    text = StringEscapeUtils.escapeHtml(ModuleManager.getRenderer((String) object).getDisplayName(locale));
                } catch (DefinitionNotFoundException e) {
                    LOG.warn("Renderer not found: " + object);
                }
            }
            out.append("<span>").append(text).append("</span>");
        }

        /** The renderers offered for the entry. */
        @NotNull
        protected List<RendererEntity> getMatchingRenderers(@NotNull RenderContext renderContext, @NotNull Object node) {
            return AbstractPropertiesEditor.this.getMatchingRenderers(renderContext, node);
        }
    }
}
