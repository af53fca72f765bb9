/*
 * Provides a portal editor for one module data type that shows the committed type read-only or
 * edits a separate working copy of it. The constructor picks one of two layouts: an enum-value
 * table, or a property table plus a type-annotation table. processEditItem (or the add path)
 * creates workingCopy and binds the models to it. The @ProcessAction handlers then change the
 * models row by row through a shared value dialog, a type selector and popup menus, and request
 * re-rendering of the "rows" part. processSave pushes model state into workingCopy and validates
 * it; commitChanges stores the namespace and resource-bundle strings, swaps workingCopy into type,
 * and cleanup resets the working state.
 */
package com.raldaro.wcf.portal.editors.moduletype;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.datasource.TypeUtils;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.strings.WritableStringLoader;
import com.raldaro.wcf.core.module.types.ModuleNamespace;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.datasource.DataSourceTypeUtils;
import com.raldaro.wcf.datasupport.wcfdo.DataObjectMarshaller;
import com.raldaro.wcf.datasupport.wcfdo.StdDataObject;
import com.raldaro.wcf.datasupport.wcfdo.StdProperty;
import com.raldaro.wcf.datasupport.wcfdo.StdType;
import com.raldaro.wcf.datasupport.wcfdo.TypeMarshaller;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.table.Alignment;
import com.raldaro.wcf.portal.components.table.DefaultCellRenderer;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableCellRenderer;
import com.raldaro.wcf.portal.components.table.TableColumn;
import com.raldaro.wcf.portal.components.table.treetable.TreeForTreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeForTreeTableState;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableModel;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableState;
import com.raldaro.wcf.portal.components.table.treetable.ViewMode;
import com.raldaro.wcf.portal.components.tree.TreeModel;
import com.raldaro.wcf.portal.editors.TypeEditorUtils;
import com.raldaro.wcf.portal.editors.models.IndexedListTreeTableModel;
import com.raldaro.wcf.portal.editors.moduleitem.ModuleItemEditorContainer;
import com.raldaro.wcf.portal.editors.moduleitem.ModuleItemModalEditor;
import com.raldaro.wcf.portal.editors.type.BaseStringEditor;
import com.raldaro.wcf.portal.editors.util.BooleanCellRenderer;
import com.raldaro.wcf.portal.editors.util.IconsCellRenderer;
import com.raldaro.wcf.portal.editors.util.ItemTypeSelector;
import com.raldaro.wcf.portal.editors.util.NameCellRenderer;
import com.raldaro.wcf.portal.editors.util.NoTooltipTreeTable;
import com.raldaro.wcf.portal.editors.util.TypeRenderer;
import com.raldaro.wcf.portal.editors.util.ValueCellRenderer;
import com.raldaro.wcf.portal.menu.ActionItem;
import com.raldaro.wcf.portal.menu.PopupMenu;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.portal.util.DefinitionUtils;
import com.raldaro.wcf.portal.validators.TypeValidator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeEditor extends ModuleItemModalEditor
{
    /**
     * Request parameter name that carries a row identifier. Handlers pass it to getNode to find
     * the entry, and parse it with Integer.valueOf as the row index for updateField, so a
     * non-numeric value throws NumberFormatException there.
     */
    static final String ROW = "row";
    static final String DESCRIPTION_ATTRIBUTE_NAME = "description";

    private static final Log LOG = LogFactory.getLog(TypeEditor.class);

    private static final String[][] TYPE_ATTRS = new String[TypeRenderer.ATTRS.length + 1][];

    static {
        System.arraycopy(TypeRenderer.ATTRS, 0, TYPE_ATTRS, 0, TypeRenderer.ATTRS.length);
        TYPE_ATTRS[TypeRenderer.ATTRS.length] = new String[]{ "wcf:action", "editType" };
    }

    /**
     * Annotation names that setAnnotatedElement is told to leave out of the editable
     * type-annotation tree. Name, description and supertype are already shown in the header rows
     * of the display and edit views.
     */
    private static final Set<String> ANNOTATIONS_TO_EXCLUDE;

    static {
        ANNOTATIONS_TO_EXCLUDE = new HashSet<>();
        ANNOTATIONS_TO_EXCLUDE.add("uniqueId");
        ANNOTATIONS_TO_EXCLUDE.add("name");
        ANNOTATIONS_TO_EXCLUDE.add(DESCRIPTION_ATTRIBUTE_NAME);
        ANNOTATIONS_TO_EXCLUDE.add("supertype");
        ANNOTATIONS_TO_EXCLUDE.add("namespace");
    }

    /**
     * Form attribute for the value-type selector dialog: submitting calls setType on the client
     * script object, whose name matches getScriptObjectName.
     */
    private static final String[][] TYPE_DIALOG_ATTRS =
        new String[][]{{ "onsubmit", "return ModuleTypeEditor.setType(this)" }};

    /**
     * Extra attributes for the list checkbox column and the reference checkbox, naming the client
     * actions "listFieldChanged" and "referenceFieldChanged" that toggling them raises.
     */
    private static final String[][] LIST_ATTR = new String[][]{{ "wcf:action", "listFieldChanged" }};
    private static final String[][] REFERENCE_ATTR = new String[][]{{ "wcf:action", "referenceFieldChanged" }};
    
    private static final String DISPLAY_NAME_NAME = "displayName";
    private static final String DESCRIPTION_NAME = "description";

    private static final String SET_DEFAULT_VALUE = "setDefaultValue";
    private static final String SET_DESCRIPTION = "setDescription";
    private static final String SET_ANNOTATION_VALUE = "setAnnotationValue";
    private static final String MENU_OPTIONS = "menuOptions";
    private static final String ENUM_MENU_OPTIONS = "enumMenuOptions";

    /**
     * The constructor creates only one set of these fields. The properties set is propertiesModel,
     * propertiesList, valueTypeSelectorDialog, annotationsDialog, annotationsList and
     * annotationsModel; the enum set is enumsModel and enumsList. The set not chosen stays null,
     * so code that touches either set must first branch on isEnum.
     */
    private PropertiesModel propertiesModel;
    private TreeTable propertiesList;
    private ItemTypeSelector valueTypeSelectorDialog;
    private final ValueEditDialog valueEditDialog;

    private AnnotationsDialog annotationsDialog;
    private TreeTable annotationsList;
    private AnnotationsModel annotationsModel;

    private EnumsModel enumsModel;
    private TreeTable enumsList;
    
    /**
     * The module namespace that commitChanges adds the type to and deleteItem removes it from, and
     * then stores.
     */
    private final ModuleNamespace namespace;
    /**
     * type is the committed definition used by display mode, validation and delete checks.
     * workingCopy is the editable copy that processSave validates and commitChanges swaps in;
     * cleanup sets it back to null.
     */
    private StdType type;
    private StdType workingCopy;
    /**
     * Trimmed form values for the localized display name and description; trimToNull turns blank
     * input into null, which commitChanges writes to the resource bundle unchanged.
     */
    private String workingDisplayName;
    private String workingDescription;

    private static final String MENU_ITEM_CLEAR = "clear";
    private static final String TYPE_ANNOTATE_MENU_ITEM_PREFIX = "typeAnnotate.";

    /**
     * When add is true, the new type itself becomes workingCopy with no copy made, and the editor
     * starts in add mode. Otherwise the properties or enum model stays unbound until
     * processEditItem builds a copy. The shared value dialog is added first, then the list and
     * dialogs of the chosen layout.
     */
    public TypeEditor(@NotNull String id, @NotNull ModuleItemEditorContainer container, @NotNull Module module,
        @NotNull ModuleNamespace namespace, @NotNull StdType type, boolean auth, boolean add)
    {
        super(id, container.getPath(), container, module, ModuleItemType.type);
        this.namespace = namespace;
        this.type = type;
        this.auth = auth;

        boolean isEnumType = type.isEnum();
        if (isEnumType) {
            this.enumsModel = new EnumsModel();
        }
        else {
            this.propertiesModel = new PropertiesModel();
        }
        if (add) {
            mode = Mode.add;
            workingCopy = type;
            if (isEnumType) {
                enumsModel.setType(workingCopy);
            }
            else {
                // new types start out as not reloadable
                if (workingCopy.getType().findProperty("reloadable") != null) {
                    workingCopy.setAnnotation("reloadable", Boolean.FALSE);
                }
                propertiesModel.setType(workingCopy);
            }
        }

        // One dialog serves every value edit in both layouts (descriptions, default values and
        // type annotation values); setAction decides which handler receives its submit.
        this.valueEditDialog = new ValueEditDialog(path);
        addComponent(valueEditDialog);
        if (isEnumType) {
            enumsList = new NoTooltipTreeTable(path, "enumsTree", enumsModel);
            enumsList.setCreateJsObject(false);
            // Column 0 holds add and delete icons with the actions "addEnum" and "deleteEnum". The
            // tableColumns.get(3) call below requires the enums model to expose at least four
            // columns.
            enumsList.setColumnCellRenderer(0, new IconsCellRenderer("addEnum", "deleteEnum", true));
            enumsList.setColumnCellRenderer(1, new TextCellRenderer());
            enumsList.setColumnCellRenderer(2, new TextCellRenderer());
            enumsList.setColumnCellRenderer(3, new DescriptionCellRenderer(enumsModel));
            // Table view mode with sorting and selection highlighting turned off shows the rows as
            // a flat, unsortable grid.
            TreeForTreeTableState treeSupport = enumsList.getTree().getTreeState();
            treeSupport.setViewMode(ViewMode.TABLE);
            TreeTableState tableState = enumsList.getTableState();
            tableState.setSortable(false);
            enumsList.setHighlightSelected(false);
            List<TableColumn> tableColumns = tableState.getColumns();
            tableColumns.get(0).setCellNowrap(Boolean.TRUE);
            tableColumns.get(1).setCellNowrap(Boolean.TRUE);
            tableColumns.get(2).setCellNowrap(Boolean.TRUE);
            tableColumns.get(3).setCellNowrap(Boolean.TRUE);
            addComponent(enumsList);
        }
        else {
            propertiesList = new NoTooltipTreeTable(path, "propertiesTree", propertiesModel);
            propertiesList.setCreateJsObject(false);
            // Property columns, in the same order as the headers renderProperties writes for
            // display mode: 0 add/delete icons, 1 name, 2 display name, 3 value type, 4 list
            // checkbox, 5 description, 6 reference, 7 default value, 8 annotations. The get(8)
            // call below needs nine columns from the model.
            propertiesList.setColumnCellRenderer(0, new IconsCellRenderer("addProperty", "deleteProperty", false));
            propertiesList.setColumnCellRenderer(1, new NameCellRenderer());
            propertiesList.setColumnCellRenderer(2, new TextCellRenderer());
            propertiesList.setColumnCellRenderer(3, new PropertyTypeRenderer(propertiesModel));
            propertiesList.setColumnCellRenderer(4, new BooleanCellRenderer(LIST_ATTR));
            propertiesList.setColumnCellRenderer(5, new DescriptionCellRenderer(propertiesModel));
            propertiesList.setColumnCellRenderer(6, new ReferenceCellRenderer());
            propertiesList.setColumnCellRenderer(7, new DefaultValueRenderer(propertiesModel));
            propertiesList.setColumnCellRenderer(8, new AnnotationsCellRenderer(propertiesModel));
            TreeForTreeTableState treeSupport = propertiesList.getTree().getTreeState();
            treeSupport.setViewMode(ViewMode.TABLE);
            TreeTableState tableState = propertiesList.getTableState();
            tableState.setSortable(false);
            propertiesList.setHighlightSelected(false);
            List<TableColumn> tableColumns = tableState.getColumns();
            tableColumns.get(0).setCellNowrap(Boolean.TRUE);
            tableColumns.get(1).setCellNowrap(Boolean.TRUE);
            tableColumns.get(2).setCellNowrap(Boolean.TRUE);
            tableColumns.get(3).setCellNowrap(Boolean.TRUE);
            tableColumns.get(4).setCellAlignment(Alignment.HORIZONTAL_CENTRE);
            tableColumns.get(5).setCellNowrap(Boolean.TRUE);
            tableColumns.get(6).setCellAlignment(Alignment.HORIZONTAL_CENTRE);
            tableColumns.get(7).setCellNowrap(Boolean.TRUE);
            tableColumns.get(8).setCellNowrap(Boolean.TRUE);
            addComponent(propertiesList);

            // These exist only in the properties layout. processEditType and processSetType drive
            // the type selector. processEditAnnotations opens annotationsDialog, which is given
            // the properties list path.
            valueTypeSelectorDialog = new ItemTypeSelector(path, TYPE_DIALOG_ATTRS);
            addComponent(valueTypeSelectorDialog);

            annotationsDialog = new AnnotationsDialog(path, propertiesList.getPath());
            addComponent(annotationsDialog);

            // Bound to the committed type at construction; processEditItem rebinds it to
            // workingCopy, and in add mode the two are the same object.
            annotationsModel = new AnnotationsModel(true);
            annotationsModel.setAnnotatedElement(type, ANNOTATIONS_TO_EXCLUDE);
            annotationsList = new TreeTable(path, "typeAnnotationsTree", annotationsModel);
            annotationsList.setColumnCellRenderer(1, new TypeAnnotationValueCellRenderer(annotationsModel));
            EditAnnotationUtils.configureAnnotationsTree(annotationsList);
            annotationsList.setCreateJsObject(false);
            addComponent(annotationsList);
        }
    }

    /**
     * Uses the committed type, not workingCopy, for the localized tab title.
     */
    @NotNull
    @Override
    public String getTitle(@NotNull Locale locale)
    {
        return type.getName(locale);
    }

    @Override
    protected String canWriteResources(Locale locale)
    {
        return module.canStoreNamespace(locale);
    }

    /**
     * Read-only view of the committed type. A two-column table of header rows (module, name,
     * display name, namespace-qualified reference id, supertype, description) is followed by one
     * full-width cell holding either the enum values or the properties and type annotations.
     */
    @Override
    protected void renderDisplayMode(RenderContext renderContext) throws IOException
    {
        Locale locale = renderContext.getLocale();
        Writer out = renderContext.getOut();
        out.write("<table><col width=\"20%\"/><col width=\"80%\"/><tbody>");
        renderModuleName(out, locale);

        ComponentUtils.renderRow(out, locale, "name", type.getName());
        ComponentUtils.renderRow(out, locale, DISPLAY_NAME_NAME, type.getName(locale));
        // Example: a type named Order in namespace sales shows the reference id "sales:Order".
        ComponentUtils.renderRow(out, locale, "refId", type.getNamespace() + ":" + type.getName());
        Type superType = type.getSuperType();
        String[] info = TypeUtils.getDisplayTypeInfo(locale, superType, TriState.FALSE);
        ComponentUtils.renderRow(out, locale, "superType", info[0] + ":" + info[1]);
        ComponentUtils.renderRow(out, locale, DESCRIPTION_ATTRIBUTE_NAME, type.getDescription(locale));
        out.write("<tr><td colspan=\"2\">");
        if (type.isEnum()) {
            renderEnums(renderContext);
        }
        else {
            renderProperties(renderContext);
            renderTypeAnnotations(renderContext);
        }
        out.write("</td></tr></tbody></table>");
    }

    /**
     * Lists the committed enum instances in a value, name and description grid. Names and
     * descriptions are looked up with Locale.ROOT, not the viewer's locale, and a null description
     * leaves its cell empty. Each instance's "value" field is expected to be a String.
     */
    private void renderEnums(RenderContext renderContext) throws IOException
    {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        Collection<DataObject> enums = type.getInstances();
        if (enums.isEmpty()) {
            out.write(Constants.I18N.getString(locale, "noEnums"));
        }
        else {
            RenderUtils.renderLabel(out, Constants.I18N, locale, "enumValues");
            out.write("<table class=\"grid\" style=\"margin-left: 2em;\"><thead><tr><th>");
            out.write(Constants.I18N.getHtmlString(locale, "value"));
            out.write("</th><th>");
            out.write(Constants.I18N.getHtmlString(locale, "name"));
            out.write("</th><th>");
            out.write(Constants.I18N.getHtmlString(locale, DESCRIPTION_NAME));
            out.write("</th></tr></thead><tbody>");
            for (DataObject anEnum : enums) {
                out.write("<tr><td>");
                String value = (String)anEnum.get("value", null);
                out.write(StringEscapeUtils.escapeHtml(value));
                out.write("</td><td>");
                String name = DataSourceTypeUtils.getEnumName(anEnum, Locale.ROOT);
                out.write(StringEscapeUtils.escapeHtml(name));
                out.write("</td><td>");
                String description = DataSourceTypeUtils.getEnumDescription(anEnum, Locale.ROOT);
                if (description != null) {
                    out.write(StringEscapeUtils.escapeHtml(description));
                }
                out.write("</td></tr>");
            }
            out.write("</tbody></table>");
        }
    }

    /**
     * Renders the properties in a grid whose eight headers match the cells written per row. A
     * property whose value type cannot be found is logged and skipped, so the grid can have fewer
     * rows than the collection. The display name and description cells stay blank when the
     * Locale.ROOT text equals the internal name.
     */
    private void renderProperties(RenderContext renderContext) throws IOException
    {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        Collection<Property> properties = type.getDeclaredProperties();
        if (properties.isEmpty()) {
            out.write(Constants.I18N.getString(locale, "noProperties"));
        }
        else {
            RenderUtils.renderLabel(out, Constants.I18N, locale, "properties");
            out.write("<table class=\"grid\" style=\"margin-left: 2em;\"><thead><tr><th>");
            out.write(Constants.I18N.getHtmlString(locale, "name"));
            out.write("</th><th>");
            out.write(Constants.I18N.getHtmlString(locale, DISPLAY_NAME_NAME));
            out.write("</th><th>");
            out.write(Constants.I18N.getHtmlString(locale, "dataType"));
            out.write("</th><th>");
            out.write(Constants.I18N.getHtmlString(locale, "list"));
            out.write("</th><th>");
            out.write(Constants.I18N.getHtmlString(locale, DESCRIPTION_NAME));
            out.write("</th><th>");
            out.write(Constants.I18N.getHtmlString(locale, "reference"));
            out.write("</th><th>");
            out.write(Constants.I18N.getHtmlString(locale, "defaultValue"));
            out.write("</th><th>");
            out.write(Constants.I18N.getHtmlString(locale, "annotations"));
            out.write("</th></tr></thead><tbody>");
            String actionPath = container.getPath();
            for (Property property : properties) {
                Type valueType = property.getValueType();
                if (valueType == null) {
                    LOG.error("Value type not found for property: '" + property.getName() + "' of type: '" +
                        type.getQualifiedName() + "'");
                    continue;
                }
                out.write("<tr><td>");
                String name = property.getName();
                out.write(StringEscapeUtils.escapeHtml(name));
                out.write("</td><td>");
                String displayName = property.getName(Locale.ROOT);
                if (!displayName.equals(name)) {
                    out.write(StringEscapeUtils.escapeHtml(displayName));
                }
                out.write("</td><td>");
                String[] typeInfo = TypeUtils.getDisplayTypeInfo(locale, valueType, TriState.FALSE);
                out.append(StringEscapeUtils.escapeHtml(typeInfo[0])).append(':')
                    .append(StringEscapeUtils.escapeHtml(typeInfo[1]));
                out.write("</td><td>");
                // The list and reference cells print the raw booleans as "true" or "false", not
                // localized text.
                out.write(String.valueOf(property.isMany()));
                out.write("</td><td>");
                String description = property.getDescription(Locale.ROOT);
                if (!description.equals(name)) {
                    out.write(StringEscapeUtils.escapeHtml(description));
                }
                out.write("</td><td>");
                out.write(String.valueOf(property.isReference()));
                out.write("</td><td>");
                DefinitionUtils.renderValueAsHTML(property.getDefault(), out, module, actionPath, renderContext);
                out.write("</td><td>");
                renderPropertyAnnotations((StdProperty)property, renderContext);
                out.write("</td></tr>");
            }
            out.write("</tbody></table>");
        }
    }

    /**
     * Builds a comma-separated "Label=value" list of the property's non-null annotations, skipping
     * names in AnnotationsDialog.ANNOTATIONS_TO_EXCLUDE, which is a different set from this
     * class's field. The separator is written before every entry except the first. Example: labels
     * Min and Max with values 1 and null give "Min=1". The whole list is written in one call.
     */
    private void renderPropertyAnnotations(StdProperty property, RenderContext renderContext) throws IOException
    {
        Locale locale = renderContext.getLocale();
        String actionPath = container.getPath();
        StringBuilder builder = new StringBuilder(64);
        boolean isFirst = true;
        for (Property aProperty : property.getAnnotationProperties()) {
            String name = aProperty.getName();
            if (AnnotationsDialog.ANNOTATIONS_TO_EXCLUDE.contains(name)) {
                continue;
            }
            Object value = property.getAnnotation(name);
            if (value != null) {
                if (isFirst) {
                    isFirst = false;
                }
                else {
                    builder.append(", ");
                }
                builder.append(StringEscapeUtils.escapeHtml(aProperty.getName(locale))).append('=');
                DefinitionUtils.renderValueAsHTML(value, builder, module, actionPath, renderContext);
            }
        }
        renderContext.getOut().write(builder.toString());
    }

    /**
     * Writes the type's annotation table only when at least one single-valued, non-private
     * annotation property has a value.
     */
    private void renderTypeAnnotations(RenderContext renderContext) throws IOException
    {
        Collection<Property> properties = type.getAnnotationProperties();
        if (properties.isEmpty()) {
            return;
        }
        Locale locale = renderContext.getLocale();
        Appendable appendable = new StringBuilder(256);
        RenderUtils.renderLabel(appendable, Constants.I18N, locale, "annotations");
        appendable.append("<table class=\"grid\" style=\"margin-left: 2em;\"><thead><tr><th>")
            .append(Constants.I18N.getHtmlString(locale, "name"))
            .append("</th><th>")
            .append(Constants.I18N.getHtmlString(locale, "value"))
            .append("</th></tr></thead><tbody>");
        // The label and header sit in a StringBuilder. On the first value found, that buffer is
        // written out and appendable switches to the real writer, so later rows stream straight to
        // the output.
        boolean actuallyWriting = false;
        String actionPath = container.getPath();
        for (Property property : properties) {
            if (!property.isMany() && !property.isPrivate()) {
                Object value = type.getAnnotation(property.getName());
                if (value == null) {
                    continue;
                }
                if (!actuallyWriting) {
                    // the buffered header is only written once there is an annotation value to show
                    Writer out = renderContext.getOut();
                    out.write(appendable.toString());
                    appendable = out;
                    actuallyWriting = true;
                }
                appendable.append("<tr><td>")
                    .append(StringEscapeUtils.escapeHtml(property.getName(locale)))
                    .append("</td><td>");
                DefinitionUtils.renderValueAsHTML(value, appendable, module, actionPath, renderContext);
                appendable.append("</td></tr>");
            }
        }
        // If no value was found, appendable is still the local StringBuilder, so these closing
        // tags are dropped along with the header and the section leaves no output at all.
        appendable.append("</tbody></table>");
    }

    /**
     * Name of the client script object; TYPE_DIALOG_ATTRS calls setType on the same object.
     */
    @Override
    protected String getScriptObjectName()
    {
        return "ModuleTypeEditor";
    }

    /**
     * Validates the committed type, not workingCopy, collecting the findings in a new LogBuffer on
     * each call.
     */
    @Override
    protected LogBuffer validateModuleItem(ComponentContext componentContext)
    {
        LogBuffer buffer = new LogBuffer();
        TypeValidator validator = new TypeValidator(type, buffer);
        validator.validate(componentContext);
        return buffer;
    }

    /**
     * Appends ", true" or ", false" after the base editor's script arguments to tell the client
     * whether the working copy is an enum; workingCopy must be set, so this applies only in add or
     * edit mode.
     */
    @Override
    protected void renderExtraEditArgs(@NotNull RenderContext renderContext) throws IOException
    {
        renderContext.getScriptOut().append(", ").append(String.valueOf(workingCopy.isEnum()));
    }

    /**
     * Edit form built from workingCopy and the working strings. onsubmit returns false so the
     * browser does not post it itself, and the hidden _action field names "save". The type name is
     * fixed text; the display name and description are editable fields.
     */
    @Override
    protected void renderEditMode(RenderContext renderContext) throws IOException
    {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        out.write("<form id=\"general\" action=\"\" accept-charset=\"UTF-8\" class=\"editorTab\" " +
            "onsubmit=\"return false\">");

        RenderUtils.renderHidden(out, "_action", "save");

        out.write("<div style=\"padding: 6px;\"><table>");
        renderModuleName(out, locale);
        ComponentUtils.renderRow(out, locale, "name", workingCopy.getName());
        RenderUtils.renderTextField(out, Constants.I18N, locale, DISPLAY_NAME_NAME, DISPLAY_NAME_NAME, "50", workingDisplayName, false, true, null);
        Type superType = workingCopy.getSuperType();
        String[] info = TypeUtils.getDisplayTypeInfo(locale, superType, TriState.FALSE);
        ComponentUtils.renderRow(out, locale, "superType", info[0] + ':' + info[1]);
        out.write("</table><div style=\"padding-left: 4px;\">");
        RenderUtils.renderLabel(out, Constants.I18N, locale, DESCRIPTION_NAME, DESCRIPTION_NAME);
        out.write("</div><div style=\"padding: 4px;\">");
        RenderUtils.renderTextArea(out, DESCRIPTION_NAME, "10", workingDescription);
        out.write("</div><div style=\"padding-left: 4px;\">");
        // The branch is chosen by assignability from WCF_ENUM; it has to agree with the
        // constructor's isEnum choice, because only that layout's list was created.
        if (TypeSupport.isAssignableFrom(TypeRegistry.WCF_ENUM, workingCopy)) {
            RenderUtils.renderLabel(out, Constants.I18N, renderContext.getLocale(), "enumValues");
            out.write("</div><div style=\"padding: 4px;\">");
            enumsList.render(renderContext);
        }
        else {
            RenderUtils.renderLabel(out, Constants.I18N, renderContext.getLocale(), "properties");
            out.write("</div><div style=\"padding: 4px;\">");
            propertiesList.render(renderContext);
            out.write("</div><div style=\"padding-left: 4px;\">");
            RenderUtils.renderLabel(out, Constants.I18N, renderContext.getLocale(), "annotations");
            annotationsList.render(renderContext);
        }
        out.write("</div></div></form>");
    }

    /**
     * Matches only when item equals the committed type; the module argument is not consulted.
     */
    @Override
    public boolean isForItem(Module itemModule, Object item)
    {
        return type.equals(item);
    }

    /**
     * Fills the shared delete confirmation. If any other type extends or references this one, the
     * submit button is hidden and the message lists each blocker. Otherwise the message asks for
     * confirmation, naming the localized item type. Returns the confirmation dialog's path.
     */
    @Override
    protected String checkDelete(ActionContext actionContext)
    {
        confirmDelete.setItemType(itemType);
        Locale locale = actionContext.getLocale();
        List<String> messages = new ArrayList<>();
        checkTypeRemoveable(messages, actionContext.getLocale());
        if (!messages.isEmpty()) {
            confirmDelete.setShowSubmitButton(false);
            confirmDelete.setMessage(buildErrorMessage(messages, locale));
        } else {
            confirmDelete.setShowSubmitButton(true);
            String definitionType = Constants.I18N.getString(locale, itemType.name());
            String msg = Constants.I18N.getString(locale, "deleteEntityConfirm", definitionType);
            confirmDelete.setMessage(msg);
        }

        return confirmDelete.getPath();
    }

    /**
     * Walks every registered namespace but inspects only ModuleNamespace instances, so types in
     * other kinds of namespace never block a delete.
     */
    private void checkTypeRemoveable(List<String> messages, Locale locale)
    {
        Collection<Namespace> namespaces = TypeRegistry.getNamespaces();
        for (Namespace ns: namespaces) {
            if (ns instanceof ModuleNamespace) {
                checkModuleNamespace((ModuleNamespace)ns, messages, locale);
            }
        }
    }

    private void checkModuleNamespace(ModuleNamespace moduleNamespace, List<String> messages, Locale locale)
    {
        for (Type mType: moduleNamespace.getTypes()) {
            checkModuleType((StdType)mType, messages, locale);
        }
    }

    /**
     * Adds the reasons stdType blocks deletion of this type; the type itself is skipped. A direct
     * subtype adds one message and returns without its properties being checked. Otherwise, each
     * property whose value type is this type adds its own message. Example: A extends this type
     * and B has two properties of this type, giving three messages. Messages are escaped here
     * because buildErrorMessage inserts them as HTML.
     */
    private void checkModuleType(StdType stdType, List<String> messages, Locale locale)
    {
        if (type.equals(stdType)) {
            return;
        }

        String[] info = TypeUtils.getDisplayTypeInfo(locale, stdType, TriState.FALSE);
        if (type.equals(stdType.getSuperType())) {
            messages.add(StringEscapeUtils.escapeHtml(Constants.I18N.getString(locale, "typeIsSuperType",
                                                                                    info[0], info[1])));
            return;
        }

        for (Property property: stdType.getDeclaredProperties()) {
            if (type.equals(property.getValueType())) {
                messages.add(StringEscapeUtils.escapeHtml(Constants.I18N.getString(locale, "typeIsPropertyType",
                                                                property.getName(locale), info[0], info[1])));
            }
        }
    }

    /**
     * Puts the localized heading before an HTML list item for each message; the messages must
     * already be escaped.
     */
    private static String buildErrorMessage(List<String> messages, Locale locale)
    {
        StringBuilder sb = new StringBuilder(256);
        sb.append(Constants.I18N.getString(locale, "typeNotRemoveable"));
        sb.append("<ul>");
        for (String message: messages) {
            sb.append("<li>").append(message).append("</li>");
        }
        sb.append("</ul>");

        return sb.toString();
    }

    /**
     * Removes the type from the namespace and stores it. It then nulls the type's name and
     * description keys, plus the keys of each enum instance or property, and stores the bundle.
     * The audit entry is written only when both stores succeed; an IOException from either adds a
     * localized error and is logged.
     */
    @Override
    protected void deleteItem(ActionContext actionContext)
    {
        namespace.removeType(type.getName());
        try {
            namespace.store();
            WritableStringLoader resourceBundle = module.getResourceBundle();
            String name = type.getName();
            // Key example: a type named Order uses "type.Order.name" and "type.Order.description".
            resourceBundle.setString("type." + name + ".name", null);
            resourceBundle.setString("type." + name + '.' + DESCRIPTION_NAME, null);
            if (type.isEnum()) {
                clearEnumNames(resourceBundle);
            }
            else {
                clearPropertyNames(resourceBundle);
            }
            resourceBundle.store();
            AUDIT_SERVICE.audit(actionContext.getUser(), itemType.name(), type.getQualifiedName(),
                "delete");
        }
        catch (IOException e) {
            actionContext.getErrors().add(
                Constants.I18N.getString(actionContext.getLocale(), "errorDeleting" + itemType.getSingularSuffix()));
            LOG.error("Error deleting " + itemType.name() + ": " + type.getQualifiedName() + " for user: " +
                actionContext.getUser(), e);
        }
    }

    /**
     * Starts editing. If the registry no longer has the type, it reports "definitionRemoved" and
     * leaves the mode unchanged. Otherwise it writes the type with TypeMarshaller and reads the
     * bytes back into a new StdType tied to this namespace and the module's bundle. Edits then
     * change that copy, not the registered type, until commitChanges. The matching model is
     * rebound, the working strings are seeded for the current locale, and the tab is pinned.
     */
    @ProcessAction("editItem")
    public String processEditItem(ActionContext actionContext) throws IOException
    {
        Locale locale = actionContext.getLocale();
        List<String> errors = actionContext.getErrors();
        if (TypeRegistry.getType(type.getNamespace(), type.getName()) == null) {
            errors.add(Constants.I18N.getString(locale, "definitionRemoved", type.getName(locale)));
        }
        else {
            ByteArrayOutputStream os = new ByteArrayOutputStream(256);
            try {
                TypeMarshaller.write(os, type);
                workingCopy = TypeMarshaller.read(new ByteArrayInputStream(os.toByteArray()), namespace,
                    module.getResourceBundle());
                if (workingCopy.isEnum()) {
                    enumsModel.setType(workingCopy);
                }
                else {
                    propertiesModel.setType(workingCopy);
                    annotationsModel.setAnnotatedElement(workingCopy, ANNOTATIONS_TO_EXCLUDE);
                }
                workingDisplayName = type.getName(locale);
                workingDescription = type.getDescription(locale);
                container.pinTab(this);
                mode = Mode.edit;
            }
            catch (XMLStreamException e) {
                errors.add(Constants.I18N.getString(locale, "copyOnEditFailed"));
                LOG.error("Copy of type failed", e);
            }
        }
        return container.getPath();
    }

    /**
     * In add mode the new type's tab is closed and TypeSupport's cached matches are cleared; in
     * either mode cleanup drops the working copy and the model state.
     */
    @ProcessAction("cancel")
    public String processCancel(ActionContext actionContext) throws IOException
    {
        if (mode == Mode.add) {
            container.removeTab(this);
            TypeSupport.clearCachedMatches();
        }
        cleanup();
        return container.getPath();
    }

    /**
     * Copies the form's display name and description into the working strings without saving
     * anything; returns null instead of a path.
     */
    @ProcessAction("load")
    public String processLoad(ActionContext actionContext) throws IOException
    {
        loadChanges(actionContext);
        return null;
    }

    /**
     * Handles an inline cell change. For "dataType" the value is the type selector's current type
     * and the value parameter is ignored; every other field passes the raw string. A "list" or
     * "dataType" change re-renders all rows, because ReferenceCellRenderer and
     * DefaultValueRenderer.showEditImage depend on isMany and the value type. Other fields return
     * null.
     */
    @ProcessAction("updatePropertyField")
    public String processUpdatePropertyField(ActionContext actionContext) throws DataSourceException
    {
        String field = actionContext.getParameter("field");
        String rowIndex = actionContext.getParameter(ROW);
        String value = actionContext.getParameter("value");
        if ("dataType".equals(field)) {
            propertiesModel.updateField(field, Integer.valueOf(rowIndex), valueTypeSelectorDialog.getType());
        }
        else {
            propertiesModel.updateField(field, Integer.valueOf(rowIndex), value);
        }
        if ("list".equals(field) || "dataType".equals(field)) {
            actionContext.setPart("rows", new Object[]{});
            return propertiesList.getPath();
        }
        return null;
    }

    /**
     * Readies the selector for inline type editing by clearing its filter and setting it to the
     * row's current value type; returns null.
     */
    @ProcessAction("startTypeInlineEditor")
    public String processStartTypeInlineEditor(@NotNull ActionContext actionContext) throws DataSourceException
    {
        valueTypeSelectorDialog.clearFilterModel();
        String row = actionContext.getParameter(ROW);
        assert row != null;
        PropertiesModel.Entry entry = (PropertiesModel.Entry)propertiesModel.getNode(row);
        assert entry != null;
        valueTypeSelectorDialog.setType(entry.getProperty().getValueType(), actionContext);
        return null;
    }

    /**
     * Opens the value-type selector dialog for the row and stores the row in the dialog's
     * uniqueId; processSetType reads the row from the "uniqueId" parameter.
     */
    @ProcessAction("editType")
    public String processEditType(ActionContext actionContext) throws IOException
    {
        String row = actionContext.getParameter(ROW);
        assert row != null;
        PropertiesModel.Entry entry = (PropertiesModel.Entry)propertiesModel.getNode(row);
        assert entry != null;
        valueTypeSelectorDialog.setType(entry.getProperty().getValueType(), actionContext);
        valueTypeSelectorDialog.setUniqueId(row);

        return valueTypeSelectorDialog.getPath();
    }

    /**
     * A non-null path from validateType means the chosen type was rejected, and that path is
     * returned unchanged. Otherwise the selected type becomes the row's dataType and all rows
     * re-render.
     */
    @ProcessAction("setType")
    public String processSetType(ActionContext actionContext)
    {
        String resultPath = valueTypeSelectorDialog.validateType(actionContext);
        if (resultPath != null) {
            return resultPath;
        }

        String row = actionContext.getParameter("uniqueId");
        Type value = valueTypeSelectorDialog.getType();
        propertiesModel.updateField("dataType", Integer.valueOf(row), value);
        actionContext.setPart("rows", new Object[]{});

        return propertiesList.getPath();
    }

    /**
     * Opens the shared dialog with a large string editor seeded with the row's current
     * description; its action is routed to processSetDescription. getDescriptionFields lets the
     * same handler serve enum rows and property rows.
     */
    @ProcessAction("editDescription")
    public String processEditDescription(@NotNull ActionContext actionContext)
    {
        Locale locale = actionContext.getLocale();
        String row = actionContext.getParameter(ROW);
        assert row != null;
        Pair<String, String> descriptionFields = getDescriptionFields(row, locale);

        boolean hasString = DataObjectMarshaller.getMarshallableTypes().contains(TypeRegistry.WCF_STRING);
        assert hasString;
        com.raldaro.wcf.portal.editors.TypeEditor editor = getEditor(actionContext, TypeRegistry.WCF_STRING,
            descriptionFields.getFirst(), path, BaseStringEditor.FieldSize.large);
        valueEditDialog.setAction(SET_DESCRIPTION);
        valueEditDialog.setEditor(editor);
        valueEditDialog.setTitleText(Constants.I18N.getString(locale, "descriptionFor", descriptionFields.getSecond()));
        valueEditDialog.setRow(row);

        return valueEditDialog.getPath();
    }

    /**
     * Returns the row's current description and a localized dialog-title label: "enumValuePrefix"
     * with the enum value for enums, or "quotedParameter" with the property's localized name for
     * properties.
     */
    private Pair<String, String> getDescriptionFields(String row, Locale locale)
    {
        if (type.isEnum()) {
            EnumsModel.Entry entry = (EnumsModel.Entry)enumsModel.getNode(row);
            assert entry != null;
            return new Pair<>(entry.getDescription(),
                Constants.I18N.getString(locale, "enumValuePrefix", entry.getEnumValue()));
        }
        PropertiesModel.Entry entry = (PropertiesModel.Entry)propertiesModel.getNode(row);
        assert entry != null;
        return new Pair<>(entry.getDescription(),
            Constants.I18N.getString(locale, "quotedParameter", entry.getProperty().getName(locale)));
    }

    /**
     * Chooses how a default value is edited. An enum-typed property gets a popup of its enum
     * values through the enumMenuOptions part. A property that already has a default gets an
     * edit/clear menu through menuOptions. Only an unset, non-enum default opens the editor dialog
     * at once, flagged by the "X-WCF-ResponseContent: editor" header.
     */
    @ProcessAction("editDefaultValue")
    public String processEditDefaultValue(ActionContext actionContext)
    {
        String row = actionContext.getParameter(ROW);
        assert row != null;
        PropertiesModel.Entry entry = (PropertiesModel.Entry)propertiesModel.getNode(row);
        assert entry != null;
        StdProperty property = entry.getProperty();
        Type valueType = property.getValueType();
        if (valueType != null && valueType.isEnum()) {
            actionContext.setPart(ENUM_MENU_OPTIONS, new Object[]{property});
            return path;
        }
        Object value = property.getDefault();
        if (value != null) {
            actionContext.setPart(MENU_OPTIONS, new Object[]{});
            return path;
        }
        actionContext.addHeader("X-WCF-ResponseContent", "editor");
        return prepareEditorForDefaultValue(property, row, actionContext);
    }

    /**
     * Calls getEditor for each marshallable type that the property's value type is assignable to,
     * each call replacing the previous editor. When several match, the one later in
     * getMarshallableTypes order wins. The property itself is passed as the editor's metadata.
     */
    private String prepareEditorForDefaultValue(StdProperty property, String row, ActionContext actionContext)
    {
        Type valueType = property.getValueType();
        Object value = property.getDefault();
        for (Type mType : DataObjectMarshaller.getMarshallableTypes()) {
            if (TypeSupport.isAssignableFrom(mType, valueType)) {
                valueEditDialog.setEditor(getEditor(actionContext, mType, value, valueEditDialog.getPath(), property));
            }
        }
        Locale locale = actionContext.getLocale();
        valueEditDialog.setAction(SET_DEFAULT_VALUE);
        valueEditDialog.setTitleText(
            Constants.I18N.getString(locale, "defaultValueFor", property.getName(locale)));
        valueEditDialog.setRow(row);

        return valueEditDialog.getPath();
    }

    /**
     * Menu for a property that already has a default, with the options "edit" and "clear".
     */
    @RenderPart(MENU_OPTIONS)
    public void renderMenuOptions(FragmentContext fragmentContext) throws IOException
    {
        PopupMenu menu = new PopupMenu();
        menu.addMenuItem(new ActionItem(Constants.I18N, "edit", "edit"));
        menu.addMenuItem(new ActionItem(Constants.I18N, TypeEditor.MENU_ITEM_CLEAR, MENU_ITEM_CLEAR));
        menu.render(fragmentContext);
    }

    /**
     * An option ending in "clear" sets the default to null and re-renders the rows; any other
     * option opens the default-value editor for the row.
     */
    @ProcessAction("defaultValueOption")
    public String processDefaultValueOption(ActionContext actionContext) throws IOException
    {
        String row = actionContext.getParameter(ROW);
        assert row != null;
        String option = actionContext.getParameter("option");
        assert option != null;
        if (option.endsWith(MENU_ITEM_CLEAR)) {
            propertiesModel.updateField("defaultValue", Integer.valueOf(row), null);
            actionContext.setPart("rows", new Object[]{});
            return propertiesList.getPath();
        }
        PropertiesModel.Entry entry = (PropertiesModel.Entry)propertiesModel.getNode(row);
        assert entry != null;
        return prepareEditorForDefaultValue(entry.getProperty(), row, actionContext);
    }

    /**
     * Adds the value type's enum instances as options, telling addEnumOptions whether a default is
     * set; a "clear" item is added only when a default exists.
     */
    @RenderPart(ENUM_MENU_OPTIONS)
    public void renderEnumMenuOptions(@NotNull FragmentContext fragmentContext, @NotNull StdProperty property)
        throws IOException
    {
        PopupMenu mainMenu = new PopupMenu();
        Object value = property.getDefault();
        Type valueType = property.getValueType();
        if (valueType != null) {
            Collection<? extends DataObject> enums = valueType.getInstances();
            TypeEditorUtils.addEnumOptions(enums, mainMenu, null, value != null, fragmentContext.getLocale());
        }
        if (value != null) {
            mainMenu.addMenuItem(new ActionItem(Constants.I18N, MENU_ITEM_CLEAR, MENU_ITEM_CLEAR));
        }
        mainMenu.render(fragmentContext);
    }

    /**
     * Static, package-visible factory for value editors. It looks up the editor class for the
     * marshallable type and returns null when there is none. Otherwise it creates the editor at
     * the given path and seeds it with the value and a metadata object; this class passes a field
     * size or a property.
     */
    static com.raldaro.wcf.portal.editors.TypeEditor getEditor(
        ComponentContext componentContext, Type marshallableType, Object value, String path, Object valueMetaData)
    {
        Class<?> editorClass = TypeEditorUtils.getEditorClass(marshallableType);
        if (editorClass == null) {
            return null;
        }
        com.raldaro.wcf.portal.editors.TypeEditor editor = TypeEditorUtils
                                            .createEditor(editorClass, path, marshallableType, TriState.FALSE);
        editor.setRenderData(componentContext, value, valueMetaData);
        return editor;
    }

    @ProcessAction(SET_DESCRIPTION)
    public String processSetDescription(ActionContext actionContext)
    {
        return updateField("description", actionContext);
    }

    @ProcessAction(SET_DEFAULT_VALUE)
    public String processSetDefaultValue(ActionContext actionContext)
    {
        return updateField("defaultValue", actionContext);
    }

    /**
     * Reads the value from the dialog's current editor, requests re-rendering of all rows, and
     * writes the value into the active model at the row index, returning that list's path. The row
     * parameter must parse as an integer.
     */
    private String updateField(String field, ActionContext actionContext)
    {
        String row = actionContext.getParameter(ROW);
        Object value = valueEditDialog.getEditor().getValue(actionContext);
        actionContext.setPart("rows", new Object[]{});
        if (type.isEnum()) {
            enumsModel.updateField(field, Integer.valueOf(row), value);
            return enumsList.getPath();
        }
        propertiesModel.updateField(field, Integer.valueOf(row), value);
        return propertiesList.getPath();
    }

    /**
     * Handles an enum default picked from the menu. "clear" nulls the default and returns null.
     * Any other option must be "enum." followed by the instance value; for example "enum.RED"
     * looks up the instance "RED" with getInstance. That instance becomes the default, and the
     * rows re-render.
     */
    @ProcessAction("setEnumDefaultValue")
    public String processSetEnumDefaultValue(ActionContext actionContext)
    {
        String row = actionContext.getParameter(ROW);
        String option = actionContext.getParameter("option");
        if (MENU_ITEM_CLEAR.equals(option)) {
            propertiesModel.updateField("defaultValue", Integer.valueOf(row), null);
            return null;
        }

        assert row != null : "invalid assumption that ROW is always available";
        PropertiesModel.Entry entry = (PropertiesModel.Entry)propertiesModel.getNode(row);
        assert entry != null;
        Type valueType = entry.getProperty().getValueType();
        assert option != null : "invalid assumption that 'option' parameter is always available";
        String enumValue = option.substring("enum.".length());
        assert valueType != null : "invalid assumption that valueType is not null";
        DataObject enumDO = valueType.getInstance(enumValue);
        propertiesModel.updateField("defaultValue", Integer.valueOf(row), enumDO);
        actionContext.setPart("rows", new Object[]{});
        return propertiesList.getPath();
    }

    /**
     * Opens the property annotations dialog for the row's property.
     */
    @ProcessAction("editAnnotations")
    public String processEditAnnotations(ActionContext actionContext) throws IOException
    {
        String row = actionContext.getParameter(ROW);
        assert row != null;
        PropertiesModel.Entry entry = (PropertiesModel.Entry)propertiesModel.getNode(row);
        assert entry != null;
        annotationsDialog.setProperty(entry.getProperty());
        return annotationsDialog.getPath();
    }

    /**
     * Stores an inline enum cell edit as the raw string and returns null.
     */
    @ProcessAction("updateEnumField")
    public String processUpdateEnumField(ActionContext actionContext) throws DataSourceException
    {
        String field = actionContext.getParameter("field");
        String rowIndex = actionContext.getParameter(ROW);
        String value = actionContext.getParameter("value");
        enumsModel.updateField(field, Integer.valueOf(rowIndex), value);
        return null;
    }

    /**
     * Type-annotation editing is delegated to EditAnnotationUtils. setAction runs first so the
     * dialog's submit reaches processSetAnnotationValue.
     */
    @ProcessAction("editTypeAnnotation")
    public String processEditTypeAnnotation(ActionContext actionContext)
    {
        valueEditDialog.setAction(SET_ANNOTATION_VALUE);
        return EditAnnotationUtils.processEditAnnotationValue(annotationsModel, path, valueEditDialog, actionContext);
    }

    @ProcessAction(SET_ANNOTATION_VALUE)
    public String processSetAnnotationValue(ActionContext actionContext)
    {
        EditAnnotationUtils.processSetAnnotationValue(valueEditDialog, annotationsModel, actionContext);
        actionContext.setPart("rows", new Object[]{});
        return annotationsList.getPath();
    }

    @RenderPart("annotationMenuOptions")
    public void renderAnnotationMenuOptions(FragmentContext fragmentContext) throws IOException
    {
        EditAnnotationUtils.renderMenuOptions(TYPE_ANNOTATE_MENU_ITEM_PREFIX, true, fragmentContext);
    }

    @RenderPart("annotationEnumOptions")
    public void renderEnumOptions(FragmentContext fragmentContext, Type enumType, boolean isSet)
        throws IOException
    {
        EditAnnotationUtils.renderEnumMenuOptions(enumType, isSet, TYPE_ANNOTATE_MENU_ITEM_PREFIX, true, fragmentContext);
    }

    @ProcessAction("typeAnnotationValueOption")
    public String processTypeAnnotationValueOption(ActionContext actionContext) throws IOException
    {
        // Menu choices use the "typeAnnotate." prefix that renderAnnotationMenuOptions and
        // renderEnumOptions put on their items.
        return EditAnnotationUtils.processMenuOption(annotationsModel, annotationsList, TYPE_ANNOTATE_MENU_ITEM_PREFIX,
            valueEditDialog, actionContext);
    }

    /**
     * Saves the edit. The log is cleared, model edits are pushed into workingCopy with problems
     * written to the log, and TypeValidator then checks workingCopy. commitChanges runs only when
     * the log has no errors. The tab closes only when the request carries "_close" and the commit
     * added no errors. When errors occur, workingCopy and the models are left in place.
     */
    @ProcessAction("save")
    public String processSave(ActionContext actionContext) throws IOException
    {
        if (loadChanges(actionContext)) {
            log.clear();
            Locale locale = actionContext.getLocale();
            if (workingCopy.isEnum()) {
                enumsModel.updateType(log, locale);
            }
            else {
                propertiesModel.updateType(log, locale);
                annotationsModel.updateAnnotatedElement();
            }

            TypeValidator validator = new TypeValidator(workingCopy, log);
            validator.validate(actionContext);

            if (!log.hasErrors()) {
                commitChanges(actionContext);
                if ((actionContext.getParameter("_close") != null) && actionContext.getErrors().isEmpty()) {
                    container.removeTab(this);
                }
            }
        }

        return container.getPath();
    }

    /**
     * Copies the trimmed display name and description into the working fields, turning blank input
     * into null; it returns true in every case.
     */
    private boolean loadChanges(@NotNull ActionContext actionContext)
    {
        workingDisplayName = StringUtils.trimToNull(actionContext.getParameter(DISPLAY_NAME_NAME));
        workingDescription = StringUtils.trimToNull(actionContext.getParameter(DESCRIPTION_NAME));
        return true;
    }

    /**
     * Adds workingCopy to the namespace, stores it, then writes the type's name and description
     * strings. Enum or property keys are cleared through type, which still holds the committed
     * definition here, before the model sets the current strings. This way, keys of removed
     * properties or enum values do not linger. After the bundle store and an audit tagged with the
     * mode, type becomes workingCopy and cleanup runs; an IOException adds an error and returns
     * false.
     */
    private boolean commitChanges(@NotNull ActionContext actionContext)
    {
        Locale locale = actionContext.getLocale();
        try {
            namespace.addType(workingCopy);
            namespace.store();
            WritableStringLoader resourceBundle = module.getResourceBundle();
            String name = workingCopy.getName();
            resourceBundle.setString("type." + name + ".name", workingDisplayName);
            resourceBundle.setString("type." + name + '.' + DESCRIPTION_NAME, workingDescription);
            if (workingCopy.isEnum()) {
                clearEnumNames(resourceBundle);
                enumsModel.setStrings(resourceBundle, locale);
                setReadOnly(workingCopy);
            }
            else {
                clearPropertyNames(resourceBundle);
                propertiesModel.setStrings(resourceBundle, locale);
            }
            resourceBundle.store();
            AUDIT_SERVICE.audit(actionContext.getUser(), itemType.name(), type.getQualifiedName(), mode.name());
            type = workingCopy;
            cleanup();
            return true;
        }
        catch (IOException e) {
            actionContext.getErrors().add(
                Constants.I18N.getString(locale, "errorSaving" + itemType.getSingularSuffix()));
            LOG.error("Error saving " + itemType.name() + " for user: " + actionContext.getUser(), e);
            return false;
        }
    }

    /**
     * Calls setup on each enum instance of the copy; every instance must be a StdDataObject or the
     * cast fails.
     */
    private static void setReadOnly(StdType workingCopy)
    {
        assert workingCopy.isEnum() : "setReadOnly() only applies to enums";
        workingCopy.getInstances();
        for (DataObject instance: workingCopy.getInstances()) {
            StdDataObject anEnum = (StdDataObject)instance;
            anEnum.setup();
        }
    }

    /**
     * Nulls the name and description keys of each enum instance of type, built from the instance's
     * localized value keys.
     */
    private void clearEnumNames(WritableStringLoader resourceBundle)
    {
        for (DataObject anEnum: type.getInstances()) {
            StdDataObject stdDataObject = (StdDataObject)anEnum;
            String key = stdDataObject.getLocalizedValueKey("name");
            resourceBundle.setString(key, null);
            key = stdDataObject.getLocalizedValueKey(DESCRIPTION_NAME);
            resourceBundle.setString(key, null);
        }
    }

    /**
     * Nulls the name and description keys of each property of type.
     */
    private void clearPropertyNames(WritableStringLoader resourceBundle)
    {
        for (Property property: type.getDeclaredProperties()) {
            StdProperty stdProperty = (StdProperty)property;
            resourceBundle.setString(stdProperty.getNameI18nKey(), null);
            resourceBundle.setString(stdProperty.getDescriptionI18nKey(), null);
        }
    }

    /**
     * Resets the editor: mode, workingCopy and the working strings become null, the log is
     * cleared, and each model or dialog that exists is cleaned. The null checks are needed because
     * only one layout's components are created.
     */
    private void cleanup()
    {
        mode = null;
        workingCopy = null;
        workingDescription = null;
        workingDisplayName = null;
        log.clear();
        if (propertiesModel != null) {
            propertiesModel.cleanup();
        }
        if (annotationsModel != null) {
            annotationsModel.cleanup();
        }
        if (annotationsDialog != null) {
            annotationsDialog.cleanup();
        }
        if (enumsModel != null) {
            enumsModel.cleanup();
        }
    }

    // renders nothing for the add node and a "not set" placeholder for empty text
    private static class TextCellRenderer extends DefaultCellRenderer
    {
        /**
         * Looks up the node for the row to detect the placeholder add row, which gets an empty
         * cell; on other rows the value must be a String.
         */
        @Override
        public void render(@NotNull Table table, @Nullable Object object, @NotNull Appendable out,
            @NotNull RenderContext renderContext, int row, int column, @NotNull RenderConfig renderConfig)
            throws IOException
        {
            TreeForTreeTable tree = ((TreeTable)table).getTree();
            Object node = tree.getTreeState().getNodeFromRow(row, renderContext);
            assert node != null;
            TreeTableModel treeTableModel = tree.getModel();
            if (!treeTableModel.isAddNode(node)) {
                if (StringUtils.isEmpty((String)object)) {
                    object = Constants.I18N.getString(renderContext.getLocale(), "notSet");
                }
                super.render(table, object, out, renderContext, row, column, renderConfig);
            }
        }
    }

    /**
     * Description cell that adds an "editDescription" action, handled by processEditDescription.
     * The edit icon is hidden on the add row, and a null description gives an empty cell because
     * outputNullValue writes nothing.
     */
    private static class DescriptionCellRenderer extends ValueCellRenderer
    {
        /**
         * The base ATTRS are copied with one extra action pair appended; the other value renderers
         * below build their edit attributes the same way.
         */
        private static final String[][] EDIT_ATTRS = new String[DescriptionCellRenderer.ATTRS.length + 1][];

        static {
            System.arraycopy(DescriptionCellRenderer.ATTRS, 0, EDIT_ATTRS, 0, ATTRS.length);
            EDIT_ATTRS[ATTRS.length] = new String[]{"wcf:action", "editDescription"};
        }

        private final IndexedListTreeTableModel<?> model;

        private DescriptionCellRenderer(IndexedListTreeTableModel<?> model)
        {
            super(EDIT_ATTRS);
            this.model = model;
        }

        @Override
        protected boolean showEditImage(Object node)
        {
            return !model.isAddNode(node);
        }

        @Override
        protected void outputNullValue(@NotNull Appendable out, @NotNull Table table,
            @NotNull RenderContext renderContext, int row, int column, @NotNull RenderConfig renderConfig)
            throws IOException
        {
        }
    }

    /**
     * Reference column. Enum value types show the localized "true". Data-object types get a
     * checkbox bound to "referenceFieldChanged", unchecked when the value is null. All other types
     * show the localized "false". The add row stays empty.
     */
    private static class ReferenceCellRenderer implements TableCellRenderer
    {
        @Override
        public void render(@NotNull Table table, @Nullable Object object, @NotNull Appendable out,
            @NotNull RenderContext renderContext, int row, int column, @NotNull RenderConfig renderConfig)
            throws IOException
        {
            TreeForTreeTable tree = ((TreeTable)table).getTree();
            TreeForTreeTableState treeSupport = tree.getTreeState();
            Object node = treeSupport.getNodeFromRow(row, renderContext);
            assert node != null;
            if (!treeSupport.getModel().isAddNode(node)) {
                PropertiesModel.Entry entry = (PropertiesModel.Entry)node;
                StdProperty property = entry.getProperty();
                Type valueType = property.getValueType();
                assert valueType != null : "invalid assumption that valueType is not null";
                if (valueType.isEnum()) {
                    out.append(Constants.I18N.getString(renderContext.getLocale(), "true"));
                }
                else if (TypeSupport.isDataObject(valueType)) {
                    RenderUtils.renderCheckbox(out, "boolean", null, object == null ? false : (Boolean)object, false,
                        REFERENCE_ATTR);
                }
                else {
                    out.append(Constants.I18N.getString(renderContext.getLocale(), "false"));
                }
            }
        }
    }

    /**
     * Default-value cell that adds an "editDefaultValue" action, handled by
     * processEditDefaultValue; an unset default gives an empty cell because outputNullValue writes
     * nothing.
     */
    private static class DefaultValueRenderer extends ValueCellRenderer
    {
        private static final String[][] EDIT_ATTRS = new String[DefaultValueRenderer.ATTRS.length + 1][];

        static {
            System.arraycopy(DefaultValueRenderer.ATTRS, 0, EDIT_ATTRS, 0, ATTRS.length);
            EDIT_ATTRS[ATTRS.length] = new String[]{"wcf:action", "editDefaultValue"};
        }

        private final PropertiesModel model;

        public DefaultValueRenderer(PropertiesModel model)
        {
            super(EDIT_ATTRS);
            this.model = model;
        }

        /**
         * The edit icon appears only on a single-valued property whose value type is either an
         * enum carrying a "keyProperty" annotation or assignable to a marshallable type. Example:
         * a list of strings shows no icon, because isMany is checked before the type.
         */
        @Override
        protected boolean showEditImage(Object node)
        {
            if (model.isAddNode(node)) {
                return false;
            }
            PropertiesModel.Entry entry = (PropertiesModel.Entry)node;
            StdProperty property = entry.getProperty();
            if (property.isMany()) {
                return false;
            }
            Type type = property.getValueType();
            assert type != null : "invalid assumption that valueType is not null";
            if (type.isEnum()) {
                return type.getAnnotation("keyProperty") != null;
            }
            return isMarshallable(type);
        }

        @Override
        protected void outputNullValue(@NotNull Appendable out, @NotNull Table table,
            @NotNull RenderContext renderContext, int row, int column, @NotNull RenderConfig renderConfig)
            throws IOException
        {
        }

        /**
         * True when any marshallable type is assignable from the given type; false for an empty
         * marshallable set.
         */
        private static boolean isMarshallable(Type type)
        {
            for (Type mType : DataObjectMarshaller.getMarshallableTypes()) {
                if (TypeSupport.isAssignableFrom(mType, type)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Annotations cell that adds an "editAnnotations" action, handled by processEditAnnotations;
     * only the add row hides the edit icon.
     */
    private static class AnnotationsCellRenderer extends ValueCellRenderer
    {
        private static final String[][] EDIT_ATTRS = new String[AnnotationsCellRenderer.ATTRS.length + 1][];

        static {
            System.arraycopy(AnnotationsCellRenderer.ATTRS, 0, EDIT_ATTRS, 0, ATTRS.length);
            EDIT_ATTRS[ATTRS.length] = new String[]{"wcf:action", "editAnnotations"};
        }

        private final PropertiesModel model;

        public AnnotationsCellRenderer(PropertiesModel model)
        {
            super(EDIT_ATTRS);
            this.model = model;
        }

        @Override
        protected boolean showEditImage(Object node)
        {
            return !model.isAddNode(node);
        }
    }

    /**
     * Value-type cell drawn by TypeRenderer with no edit icon on any row, including the add row.
     */
    private static class PropertyTypeRenderer extends TypeRenderer
    {
        private PropertyTypeRenderer(@NotNull TreeModel model)
        {
            super(model, null);
        }

        @Override
        protected boolean showEditImage(Object node)
        {
            return false;
        }
    }

    /**
     * Value cell of the type-annotation tree that adds an "editTypeAnnotation" action, handled by
     * processEditTypeAnnotation; the add row shows no edit icon.
     */
    private static class TypeAnnotationValueCellRenderer extends ValueCellRenderer
    {
        private static final String[][] EDIT_ATTRS = new String[TypeAnnotationValueCellRenderer.ATTRS.length + 1][];

        static {
            System.arraycopy(TypeAnnotationValueCellRenderer.ATTRS, 0, EDIT_ATTRS, 0, ATTRS.length);
            EDIT_ATTRS[ATTRS.length] = new String[]{"wcf:action", "editTypeAnnotation"};
        }

        private final AnnotationsModel model;

        public TypeAnnotationValueCellRenderer(AnnotationsModel model)
        {
            super(EDIT_ATTRS);
            this.model = model;
        }

        @Override
        protected boolean showEditImage(Object node)
        {
            return !model.isAddNode(node);
        }
    }
}
