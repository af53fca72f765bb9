/*
 * Edits a theme runtime value through two tabs: a tree table of theme-mapped entries, and a custom
 * tab with component, style and path text fields. init builds both the color tree and the palette
 * tree, then picks the current one from the value type. renderRVBody writes the tab markup, a
 * hidden field naming the initial tab and an init script. getValue reads the submitted tab id and
 * builds the value either from the selected node id, through the model's id-to-value map, or from
 * the three fields. The theme mapping XML is loaded once, when the class loads, into a static
 * field that every model instance reads during refresh.
 */
package com.raldaro.wcf.portal.editors.runtimevalue;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.theme.PaletteEntry;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.ThemeRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.ThemeRuntimeValueImpl;
import com.raldaro.wcf.core.theme.ThemeEntry;
import com.raldaro.wcf.core.theme.ThemeGroup;
import com.raldaro.wcf.core.theme.ThemeMap;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.Resource;
import com.raldaro.wcf.core.util.jibx.JiBXSerializer;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.table.Alignment;
import com.raldaro.wcf.portal.components.table.DefaultCellRenderer;
import com.raldaro.wcf.portal.components.table.SimplifiedColumnHandler;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableColumn;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableState;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;
import com.raldaro.wcf.portal.components.tree.TreeModelException;
import com.raldaro.wcf.portal.editors.models.EditorTreeModel;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.JiBXException;

public class ThemeRVEditor extends AbstractRuntimeValueEditor<ThemeRuntimeValue> {
    private static final Log LOG = LogFactory.getLog(ThemeRVEditor.class);

    /**
     * Request parameter names, shared by the rendered inputs and hidden fields and by getValue,
     * which reads them back.
     */
    private static final String COMPONENT_TEXT_NAME = "themeComponentText";
    private static final String STYLE_TEXT_NAME = "themeStyleText";
    private static final String PATH_TEXT_NAME = "themePathText";
    private static final String TREE_ID = "specificTree";
    private static final String SELECTED_NODE_ID = "selectedNodeId";
    private static final String SELECTED_TAB_ID = "selectedTabId";
    private static final String SPECIFIC_TAB_ID = "themeRVSpecific";
    private static final String CUSTOM_TAB_ID = "themeRVCustom";

    /**
     * Serializer bound to ThemeMap, used only by the static loadThemeMappings.
     */
    private static final JiBXSerializer SERIALIZER = new JiBXSerializer(ThemeMap.class);

    /**
     * Shared by all editors and models; stays null if the resource is absent or fails to load, and
     * refresh then adds no nodes.
     */
    private static ThemeMap mapping;

    private TreeTable colorTree;
    private TreeTable paletteTree;
    /**
     * Set together with currentModel in init; null means the value type is neither color nor
     * palette entry, and only the custom tab is rendered.
     */
    private TreeTable currentTree;
    /**
     * The second argument is the group type filter: this model keeps only groups whose type is
     * "Color", and the palette model keeps only "PaletteEntry" groups.
     */
    private final ThemeColorTreeNodeModel colorModel =
            new ThemeColorTreeNodeModel("valueTreeModel", "Color");
    private final ThemeColorTreeNodeModel paletteModel =
            new ThemeColorTreeNodeModel("paletteValueTreeModel", "PaletteEntry");
    private ThemeColorTreeNodeModel currentModel;

    static {
        // Runs once when the class is loaded, so the mapping is read before any instance exists.
        loadThemeMappings();
    }

    public ThemeRVEditor() {
        super("rvTheme");
    }

    @Override
    public void init(@NotNull String parentPath, Type currentType, @NotNull TriState currentList) {
        super.init(parentPath, currentType, currentList);

        // create and setup both palette and color tree
        createColorTree();
        createPaletteTree();

        // if value type matches color or palette, show relevant tree
        currentTree = null;
        // A missing type is treated like a color value.
        if ((type == null) || (type == TypeRegistry.WCF_COLOR)) {
            currentTree = colorTree;
            currentModel = colorModel;
        } else if (type == TypeRegistry.WCF_PALETTE_ENTRY) {
            currentTree = paletteTree;
            currentModel = paletteModel;
        }

        // add current component to children
        if (currentTree != null) {
            // Only the chosen tree becomes a child component; the other tree is built but not
            // added.
            addComponent(currentTree);
        }
    }

    private void createColorTree() {
        colorTree = new TreeTable(path, TREE_ID, colorModel, true);
        setupTree(colorTree);
    }

    private void createPaletteTree() {
        paletteTree = new TreeTable(path, TREE_ID, paletteModel, true);
        setupTree(paletteTree);
    }

    /**
     * Column 0 is the name, column 1 the value swatch; this relies on the model's column order
     * (name, value, description) supplying at least two columns.
     */
    private static void setupTree(TreeTable tree) {
        tree.setCreateJsObject(false);
        // Selection is handled in the browser by ValueSelector.handleSelect.
        tree.setOption("onSelect", "ValueSelector.handleSelect");
        tree.getTableState().setSortable(true);
        tree.getTree().getTreeState().setRenderRoot(false);
        // Automatic refresh is off because renderTreeBody refreshes the model itself, before it
        // computes the preselected node.
        tree.getTableState().setRefreshOnRender(false);
        tree.getTableState().getColumns().get(0).setWidth("210px");
        tree.getTableState().getColumns().get(1).setWidth("50px");
        // The value column holds colors or palette entries, so sorting is disabled for it.
        tree.getTableState().getColumns().get(1).setSortable(false);

        Alignment cellAlignment = new Alignment();
        cellAlignment.setHorizontal("center");
        cellAlignment.setVertical("middle");
        tree.getTableState().getColumns().get(1).setCellAlignment(cellAlignment);
    }

    @Override
    protected boolean isExpectedClass(Object o) {
        return o instanceof ThemeRuntimeValue;
    }

    @Override
    protected ThemeRuntimeValue createRV() {
        return new ThemeRuntimeValueImpl();
    }

    @Override
    protected void renderRVBody(RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        out.write("<tr><td colspan=\"2\">"
                + "<div id=\"themeRVTab\" style=\"width: 60em; height: 34em; "
                + "margin-top: 2px;\"><div class=\"tabPanel\"></div>"
                + "<div class=\"tabPanelContainer\">");
        // The specific tab is written only when init found a tree for the value type.
        if (currentTree != null) {
            out.write("<div id=\"" + SPECIFIC_TAB_ID + "\">");
            renderTreeBody(renderContext, true);
            out.write("</div>");
        }
        out.write("<div id=\"" + CUSTOM_TAB_ID + "\">");
        renderCustomTab(renderContext);
        out.write("</div></div></div></td></tr>");

        // Records the initially shown tab in the hidden SELECTED_TAB_ID field; getValue picks its
        // branch from this parameter.
        if (currentTree != null) {
            RenderUtils.renderHidden(out, SELECTED_TAB_ID, SPECIFIC_TAB_ID);
        } else {
            RenderUtils.renderHidden(out, SELECTED_TAB_ID, CUSTOM_TAB_ID);
        }
        // The client script receives this editor's guid and path.
        renderContext.getScriptOut().append("ThemeRVEditor.init('").append(guid).append(
                "', '").append(path).append("');\n");
    }

    /**
     * Writes a label and the current tree, optionally inside a scrollable div; the only caller
     * passes true.
     */
    private void renderTreeBody(RenderContext renderContext, boolean renderDiv)
            throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        out.write("<label style=\"position: relative; top: 7px;\">");
        if (currentTree == colorTree) {
            out.write(Constants.I18N.getHtmlString(locale, "selectThemeColor"));
        } else {
            out.write(Constants.I18N.getHtmlString(locale, "selectThemePaletteEntry"));
        }
        out.write("</label>");
        if (renderDiv) {
            out.write("<div class=\"nested\" id=\"specificTreeDiv\" "
                    + "style=\"height: 29em; overflow: auto; width: 99%; "
                    + "margin-top: 12px;\">");
        }

        // Preselect the value
        TreeTableState tableState = currentTree.getTableState();
        // The refresh fills the root nodes and the model's id-to-value map, which the preselection
        // lookups below need. A failure is only logged, and rendering goes on with whatever nodes
        // exist.
        try {
            tableState.refreshModel(renderContext);
        } catch (TableModelException e) {
            LOG.error("Error refreshing treeModel: " + e.toString());
        }
        // Default selection: descend through first children from the root to the first leaf, for
        // example root to its first group to that group's first entry. If the root has no
        // children, the root's own id is used.
        String preselectId = currentModel.getFirstChildId(null);
        // A non-null current value overrides the default with the entry whose style and path
        // match; if nothing matches the id becomes null and no node is selected.
        if (!valueToRender.getDataPoint(renderContext).isNull()) {
            preselectId = currentModel.getUniqueId(valueToRender);
        }
        if (preselectId != null) {
            currentTree.getTree().setSelectedNodeId(preselectId);
            List<? extends SimpleTreeNode> rootChildren =
                    currentModel.getRoot().getChildren();
            // expandParents is called on each top-level group node.
            for (Object node : rootChildren) {
                tableState.getTreeState().expandParents(node);
            }
        }

        tableState.getColumns().get(0).setCellNowrap(true);
        tableState.getColumns().get(1).setCellNowrap(true);

        // Column 1 gets a renderer that draws colors as swatches.
        currentTree.setColumnCellRenderer(1, new ColorCellRenderer());
        currentTree.render(renderContext);
        // The hidden field carries the selected node id, which getValue reads when the specific
        // tab is submitted.
        RenderUtils.renderHidden(out, SELECTED_NODE_ID,
                currentTree.getTree().getSelectedNodeId(renderContext));
        if (renderDiv) {
            out.write("</div>");
        }
    }

    /**
     * Prefills the three custom fields from the current value; the field names are the parameter
     * names read in getValue.
     */
    private void renderCustomTab(RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        String componentName = valueToRender.getComponentName();
        String styleName = valueToRender.getStyleName();
        String valuePath = valueToRender.getValuePath();
        out.write("<table><tr><td colspan=\"2\">");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "themeRVLabel");
        out.write("</td></tr><tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "component");
        out.write("</td><td>");
        RenderUtils.renderTextInput(out, COMPONENT_TEXT_NAME, "50",
                componentName, false, (String[][]) null);
        out.write("</td></tr><tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "styleName");
        out.write("</td><td>");
        RenderUtils.renderTextInput(out, STYLE_TEXT_NAME, "50",
                styleName, false, (String[][]) null);
        out.write("</td></tr><tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "valuePath");
        out.write("</td><td>");
        RenderUtils.renderTextInput(out, PATH_TEXT_NAME, "50",
                valuePath, false, (String[][]) null);
        out.write("</td></tr></table>");
    }

    /**
     * Left empty because getValue builds the whole value from request parameters.
     */
    @Override
    protected void updateRV(ThemeRuntimeValue rv, ComponentContext componentContext) {
    }

    @Override
    public ThemeRuntimeValue getValue(ComponentContext componentContext) {
        ThemeRuntimeValue rv;
        // The hidden tab field decides the source: the tree selection, the custom fields, or an
        // empty value when the parameter matches neither tab.
        String currentTabId = componentContext.getParameter(SELECTED_TAB_ID);
        if (SPECIFIC_TAB_ID.equals(currentTabId)) {
            String selectedNodeId =
                    componentContext.getParameter(SELECTED_NODE_ID);
            // Looks up the selected node id in the map filled during refresh; group ids and
            // unknown ids have no entry and yield null.
            rv = currentModel.getThemeRV(selectedNodeId);
        } else if (CUSTOM_TAB_ID.equals(currentTabId)) {
            String componentName =
                    componentContext.getParameter(COMPONENT_TEXT_NAME);
            String styleName =
                    componentContext.getParameter(STYLE_TEXT_NAME);
            String valuePath =
                    componentContext.getParameter(PATH_TEXT_NAME);
            // The three field values are passed as submitted.
            rv = new ThemeRuntimeValueImpl(componentName, styleName, valuePath);
        } else {
            rv = new ThemeRuntimeValueImpl();
        }

        setCommonRVAttributes(rv, componentContext);
        return rv;
    }

    /**
     * Writes the label for the specific tab, "colors" or "paletteEntries", and nothing when no
     * tree was chosen.
     */
    @RenderPart("specificString")
    public void renderSpecificString(RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        if (currentTree == colorTree) {
            out.append(
                    Constants.I18N.getHtmlString(renderContext.getLocale(), "colors"));
        } else if (currentTree == paletteTree) {
            out.append(
                    Constants.I18N.getHtmlString(renderContext.getLocale(), "paletteEntries"));
        }
    }

    /**
     * Loads the first classpath resource at the fixed theme-mappings path. If none exists, mapping
     * silently stays null. Parse and IO errors are logged, and the stream is closed in finally in
     * every case.
     */
    private static void loadThemeMappings() {
        final Resource resource =
                Resource.firstMatching("META-INF/wcf-metadata/theme-mappings/theme-mappings.xml");
        if (resource != null) {
            InputStream is = null;
            final String name = resource.getName();
            try {
                is = resource.getInputStream();
                mapping = (ThemeMap) SERIALIZER.load(name, is);
            } catch (JiBXException e) {
                LOG.error("JiBX Error found when loading theme mapping: " + name, e);
            } catch (IOException e) {
                LOG.error("IO Error found when loading theme mapping: " + name, e);
            } finally {
                IOUtils.closeQuietly(is);
            }
        }
    }

    /**
     * Tree model holding two levels, group nodes and entry nodes, built from the static mapping
     * and filtered by group type. It also maps each entry id to a ThemeRuntimeValue made from the
     * entry's component, style and path.
     */
    private static class ThemeColorTreeNodeModel extends EditorTreeModel {
        /**
         * Keys are entry ids of the form "group.<type>.<groupKey>.<entryKey>". Values are added
         * only when their key is absent, so a repeated refresh reuses the instances already
         * stored.
         */
        private HashMap<String, ThemeRuntimeValue> themeRVMap =
                new HashMap<String, ThemeRuntimeValue>();
        private String filterGroupType;
        /**
         * This order fixes the column indices used in getValueAt: 0 name, 1 value, 2 description.
         */
        private static final String[] COLUMN_NAMES = new String[]{"name", "value", "description"};
        private SimplifiedColumnHandler columnHandler;

        protected ThemeColorTreeNodeModel(String id, String groupType) {
            super(id);
            filterGroupType = groupType;
            columnHandler = new SimplifiedColumnHandler(COLUMN_NAMES);
        }

        @Override
        @NotNull
        public List<?> getTopColumnElements() {
            return columnHandler.getTopColumnElements();
        }

        @Override
        @NotNull
        public List<?> getChildColumnElements(@NotNull Object columnElement) {
            return columnHandler.getChildColumnElements(columnElement);
        }

        @Override
        @NotNull
        public Object getColumnElement(@NotNull String id) {
            return columnHandler.getColumnElement(id);
        }

        @Override
        @NotNull
        public String getColumnElementId(@NotNull Object columnElement) {
            return columnHandler.getColumnElementId(columnElement);
        }

        @Override
        @Nullable
        public String getHeaderTooltip(@NotNull ComponentContext componentContext,
                                       @NotNull Object columnElement) {
            return null;
        }

        @Override
        @Nullable
        public String getHeader(@NotNull ComponentContext componentContext,
                                @NotNull Object columnElement) {
            // A non-blank header text is used as an I18N key and replaced by its translation.
            String text = columnHandler.getHeader(componentContext, columnElement);
            if (StringUtils.isNotBlank(text)) {
                assert text != null;
                text = Constants.I18N.getString(componentContext.getLocale(), text);
            }
            return text;
        }

        @Override
        public void refresh(@NotNull ComponentContext componentContext)
                throws TreeModelException {
            // Without a loaded mapping the tree stays empty.
            if (ThemeRVEditor.mapping == null) {
                return;
            }
            Locale locale = componentContext.getLocale();
            I18n themeMappingI18n = I18n.getInstance("META-INF/wcf-metadata/theme-mappings");
            for (ThemeGroup group : ThemeRVEditor.mapping.getGroups()) {
                if (this.filterGroupType == null ||
                        this.filterGroupType.equals(group.getType())) {
                    // Example: type "Color" with key "base" gives the id "group.Color.base", which
                    // also serves as the i18n key for the group name.
                    String groupId = "group." + group.getType() + "." + group.getKey();
                    String groupName = themeMappingI18n.getString(locale, groupId);
                    SimpleTreeTableNode groupNode =
                            new SimpleTreeTableNode(groupId, groupName, "", false);
                    for (ThemeEntry entry : group.getEntries()) {
                        String entryId = groupId + "." + entry.getKey();
                        if (!themeRVMap.containsKey(entryId)) {
                            ThemeRuntimeValue trv = new ThemeRuntimeValueImpl(
                                    entry.getComponent(), entry.getStyle(), entry.getPath());
                            themeRVMap.put(entryId, trv);
                        }

                        String entryName =
                                themeMappingI18n.getString(locale, entryId + ".name");
                        String entryDesc;
                        // The description is optional: a missing bundle key gives an empty
                        // description, while the name is looked up with getString.
                        try {
                            entryDesc = themeMappingI18n.getStringFromBundle(locale, entryId + ".description");
                        } catch (MissingResourceException e) {
                            entryDesc = "";
                        }
                        SimpleTreeTableNode entryNode =
                                new SimpleTreeTableNode(entryId, entryName, entryDesc, true);
                        groupNode.addChild(entryNode);
                    }
                    if (groupNode.allowsChildren(componentContext)) {
                        root.addChild(groupNode);
                    }
                }
            }
        }

        /**
         * Resolves ids by their dot count. Three parts is a group id, looked up on the root. Four
         * parts is an entry id: for example, "group.Color.base.text" yields the group
         * "group.Color.base", then the entry within it. Keys that contain dots change the count
         * and fall through to super.
         */
        @Override
        public Object getNode(@NotNull String uniqueId) {
            String[] parts = uniqueId.split("\\.");
            if (parts.length == 3) {
                return root.getChild(uniqueId);
            } else if (parts.length == 4) {
                String groupId =
                        uniqueId.substring(0, uniqueId.lastIndexOf('.'));
                return root.getChild(groupId).getChild(uniqueId);
            }
            return super.getNode(uniqueId);
        }

        /**
         * Column 1 evaluates the stored runtime value; group nodes have no map entry and show "",
         * and evaluation failures are logged and also give "".
         */
        @Override
        public Object getValueAt(@NotNull ComponentContext componentContext,
                                 @NotNull Object node, int column) {
            switch (column) {
                case 0:
                    return ((SimpleTreeTableNode) node).getText(componentContext.getLocale());
                case 1:
                    String uid = ((SimpleTreeTableNode) node).getUniqueId();
                    ThemeRuntimeValue trv = getThemeRV(uid);
                    if (trv == null) {
                        return "";
                    }
                    try {
                        return trv.getValue(componentContext);
                    } catch (RuntimeValueException e) {
                        LOG.warn("Error evaluating runtime values", e);
                        return "";
                    }
                case 2:
                    return ((SimpleTreeTableNode) node).getTooltip(componentContext.getLocale());
                default:
                    // The unexpected column is logged here, then falls out of the switch to the
                    // exception below.
                    LOG.error("Unexpected column " + column);
            }
            throw new IllegalArgumentException("Unexpected column " + column);
        }

        @Override
        public Object getTooltip(@NotNull ComponentContext componentContext,
                                 @NotNull Object node, int column) {
            return ((SimpleTreeTableNode) node).getTooltip(componentContext.getLocale());
        }

        @Override
        public int getLevel(@NotNull Object node) {
            return ((SimpleTreeTableNode) node).getLevel();
        }

        @Override
        public String getEmptyMessage(@NotNull ComponentContext componentContext) {
            return "";
        }

        /**
         * Sorting compares the same values that are displayed.
         */
        @Override
        public Object getValueForSortingAt(@NotNull ComponentContext componentContext,
                                           @NotNull Object node, int column) {
            return getValueAt(componentContext, node, column);
        }

        private ThemeRuntimeValue getThemeRV(String uniqueId) {
            return this.themeRVMap.get(uniqueId);
        }

        /**
         * Linear scan matching style name and value path only, ignoring the component name. If
         * several entries match, the first in HashMap iteration order wins, and that order is not
         * defined; null means no match.
         */
        private String getUniqueId(ThemeRuntimeValue trv) {
            for (Map.Entry<String, ThemeRuntimeValue> entry : themeRVMap.entrySet()) {
                String style = entry.getValue().getStyleName();
                String path = entry.getValue().getValuePath();
                if (style.equals(trv.getStyleName()) && path.equals(trv.getValuePath())) {
                    return entry.getKey();
                }
            }
            return null;
        }

        /**
         * Recurses through first children until it reaches a node without children, and returns
         * that node's id.
         */
        private String getFirstChildId(@Nullable SimpleTreeNode node) {
            if (node == null) {
                node = root;
            }
            List<?> nodes = node.getChildren();
            if (!nodes.isEmpty()) {
                return getFirstChildId((SimpleTreeNode) nodes.get(0));
            }
            return node.getUniqueId();
        }
    }

    /**
     * A Color value becomes a 12x12 swatch, and a PaletteEntry becomes a swatch of its color, or
     * nothing when that color is null. Any other value falls back to the default rendering.
     */
    private static class ColorCellRenderer extends DefaultCellRenderer {
        @Override
        protected void renderValue(@NotNull Object value,
                                   @NotNull RenderContext renderContext, @NotNull Appendable out,
                                   @NotNull Table table, int row, int column,
                                   @NotNull RenderConfig renderConfig) throws IOException {
            if (value instanceof Color) {
                Color color = (Color) value;
                RenderUtils.renderColorAsHTML(out,
                        renderContext.getContextPath(), color, ColorUtils.fromColor(color), "12", "12", false,
                        "margin: 2px; vertical-align: middle;");

            } else if (value instanceof PaletteEntry) {
                PaletteEntry entry = (PaletteEntry) value;
                Color color = entry.getColor();
                if (color != null) {
                    RenderUtils.renderColorAsHTML(out,
                            renderContext.getContextPath(), color, ColorUtils.fromColor(color), "12", "12", false,
                            "margin: 2px; vertical-align: middle;");
                }
            } else {
                super.renderValue(value, renderContext, out, table, row, column, renderConfig);
            }
        }
    }
}
