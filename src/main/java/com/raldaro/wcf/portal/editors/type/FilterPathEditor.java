/*
 * Edits a FilterPath, which is a property path picked from a tree of the configured input type's
 * properties plus an initial filter value. That value is edited by a FilterValueEditor matched to
 * the path's property. setRenderData captures the configuration metadata and builds the property
 * tree. renderBody resolves the input type from the current definition's "filterValues" runtime
 * value and renders the read-only path field and the value editor. When a new path is submitted,
 * processChoosePath swaps the value editor if the property needs a different value class, and
 * getValue builds a fresh FilterPath from the request.
 */
package com.raldaro.wcf.portal.editors.type;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.data.support.DataSupport;
import com.raldaro.wcf.core.filter.FilterPath;
import com.raldaro.wcf.core.filter.FilterValue;
import com.raldaro.wcf.core.filter.StringValue;
import com.raldaro.wcf.core.module.ConfigurableEntity;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SimpleType;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.filter.DateValueEditor;
import com.raldaro.wcf.portal.components.filter.FilterValueEditor;
import com.raldaro.wcf.portal.components.tree.Tree;
import com.raldaro.wcf.portal.editors.AbstractTypeEditor;
import com.raldaro.wcf.portal.editors.ConfigurationEditorMetaData;
import com.raldaro.wcf.portal.editors.ContextKeyProvider;
import com.raldaro.wcf.portal.models.FilterPathPropertyTreeModel;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Type Editor for FilterPaths. Interesting,
 * the Filters themselves get edited by a {@link FilterValueEditor},
 * which can be specialised
 *
 */
public class FilterPathEditor extends AbstractTypeEditor<FilterPath> {

    /**
     * Id of the property tree. setRenderData registers the tree under it so getComponent can find
     * it.
     */
    private final static String PROPERTIES_TREE_ID = "propertiesTree";
    private final static String EDITOR = "editor";
    private static final String FILTER_PATH_NAME = "filterPath";
    /**
     * Size attribute of the path input field.
     */
    protected static final String INPUT_FIELD_WIDTH = "50";

    /**
     * Child components by id, filled through addComponent and read by getComponent. Each
     * setRenderData call stores a new tree under the same id, replacing the previous one.
     */
    private final Map<String, Component> components = new HashMap<String, Component>();

    /**
     * Set by the cast in setRenderData. getFilterObjectType dereferences it, so setRenderData must
     * run before rendering, path lookups or actions.
     */
    private ConfigurationEditorMetaData configMetaData;
    /**
     * Created lazily and kept across requests. processChoosePath replaces it only when the new
     * path's property calls for a different FilterValue class.
     */
    private FilterValueEditor filterValueEditor;

    /**
     * Starts with no paths and a null type. renderBody sets its data type on every render.
     */
    private FilterPathPropertyTreeModel treeModel;

    /**
     * The path shown or last chosen. processChoosePath compares against it so that re-selecting
     * the same path does nothing.
     */
    private String currentPathStr;

    public FilterPathEditor() {
        super("filterEditor");
    }

    @Override
    public void setRenderData(@NotNull ComponentContext componentContext, Object valueToRender, Object valueMetaData) {
        super.setRenderData(componentContext, valueToRender, valueMetaData);
        // Metadata of another kind throws ClassCastException here, and null passes the cast.
        configMetaData = (ConfigurationEditorMetaData) valueMetaData;
        treeModel = new FilterPathPropertyTreeModel(ArrayUtils.EMPTY_STRING_ARRAY, null);
        final Tree propertiesTree = new Tree(path, PROPERTIES_TREE_ID, treeModel);
        addComponent(propertiesTree);
    }

    protected void addComponent(@NotNull final Component component) {
        components.put(component.getId(), component);
    }

    @Override
    public final Component getComponent(@NotNull String componentId) {
        // Unknown ids yield null.
        final Component component = components.get(componentId);
        if (component != null) {
            return component;
        }
        return null;
    }

    @Override
    protected void renderBody(@NotNull final RenderContext renderContext) throws IOException {

        FilterValue initial;
        // With no value, the field starts empty and the filter value is a plain StringValue.
        if (valueToRender == null) {
            currentPathStr = "";
            initial = new StringValue();
        } else {
            currentPathStr = valueToRender.getPath();
            initial = valueToRender.getInitialValue();
            // If the path resolves to a property, the stored initial value is bound to it, or a
            // new value is made from it when none is stored. If the path does not resolve, a new
            // StringValue replaces any stored value.
            Property prop = getPathProperty(renderContext, currentPathStr);
            if (prop != null) {
                if (initial == null) {
                    initial = FilterValue.createFilterValue(prop);
                } else {
                    initial.setProperty(prop);
                }
            } else {
                initial = new StringValue();
            }
        }

        // Only the first render creates the editor. A later render with a different value keeps
        // the existing editor and its state.
        if (filterValueEditor == null) {
            filterValueEditor = FilterValueEditor.createEditor(initial);
        }
        filterValueEditor.setId(getId() + "_filterValue");

        // This is null when the definition is not configurable or lacks a filterValues entry. The
        // label then shows the localized "unknown" text.
        final Type inputType = getFilterObjectType(renderContext);
        treeModel.setDataType(inputType);

        renderContext.getScriptOut().append("FilterPathEditor.init('").append(guid).append("', '").append(path).append("');\n");
        final Writer out = renderContext.getOut();
        final Locale locale = renderContext.getLocale();
        out.write("<table><tbody><tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "filterInputType");
        out.append("</td><td>").
                append(StringEscapeUtils.escapeHtml(inputType == null ?
                Constants.I18N.getString(locale, "unknown") : inputType.getName(locale))).
                append("</td></tr><tr><td>");
        // The input is read-only, so its value changes only through client script. It is submitted
        // as the filterPath parameter that processChoosePath, updateFilter and validate read.
        out.append("<label for=\"").append(guid).append("_path\">").
                append(Constants.I18N.getHtmlString(locale, "path")).
                append("</label></td><td><input type=\"text\" name=\"").
                append(FILTER_PATH_NAME).append("\" id=\"").append(guid).
                append("_path\" class=\"dropDownField\" size=\"").
                append(INPUT_FIELD_WIDTH);
        // A value whose path is null renders the field without a value attribute.
        if (currentPathStr != null) {
              out.append("\" value=\"").append(StringEscapeUtils.escapeHtml(currentPathStr));
        }
        out.append("\" readonly=\"readonly\" autocomplete=\"off\"/>").append("</td></tr><tr><td>");
        out.append("<label>").
                append(Constants.I18N.getHtmlString(locale, "filterInitialValue")).
                append("</label></td><td><div id=\"").append(guid).append("_filter\">");
        final List<String> validators = new ArrayList<String>();
        filterValueEditor.renderFilter(renderContext, validators);
        out.write("</div></td></tr></tbody></table>");
    }

    @ProcessAction("calendarExpanded")
    public String processCalendarExpanded(@NotNull final ActionContext actionContext) throws IOException {
        // Only a date value editor keeps a calendar expanded state. Boolean.valueOf makes any
        // state other than "true" (ignoring case) false.
        if (filterValueEditor instanceof DateValueEditor) {
            final boolean calendarState = Boolean.valueOf(actionContext.getParameter("state"));
            ((DateValueEditor) filterValueEditor).setCalendarExpanded(calendarState);
        }
        return null;
    }

    @ProcessAction("choosePath")
    public String processChoosePath(@NotNull final ActionContext actionContext) throws IOException {

        final String pathStr = actionContext.getParameter(FILTER_PATH_NAME);
        assert (pathStr != null) : "Path has been unselected; this shouldn't happen!";
        // An unchanged path returns at once, with no editor swap and no part request.
        if (pathStr.equals(currentPathStr)) {
            return null;
        }
        // Example: the old path gave a StringValue and the new property yields another FilterValue
        // subclass, so the editor is recreated and the entered value is dropped. If both give the
        // same class, the existing editor and its entered value stay.
        final Property prop = getPathProperty(actionContext, pathStr);
        final FilterValue curr_val = filterValueEditor.getValue();
        final FilterValue new_val = FilterValue.createFilterValue(prop);
        if (!(new_val.getClass().equals(curr_val.getClass()))) {
            filterValueEditor = FilterValueEditor.createEditor(new_val);
            filterValueEditor.setId(getId() + "_filterValue");
        }
        currentPathStr = pathStr;
        // Requests the EDITOR part, served by renderEditor, and returns this editor's path as the
        // action result.
        actionContext.setPart(EDITOR);
        return path;
    }

    @RenderPart(EDITOR)
    public void renderEditor(@NotNull final RenderContext renderContext) throws IOException {
        // Nothing is written until renderBody or updateFilter has created a value editor.
        if (filterValueEditor == null) {
            return;
        }
        final List<String> validators = new ArrayList<String>();
        filterValueEditor.renderFilter(renderContext, validators);
        // Styles and scripts queued by the value editor are flushed into this part's own output.
        RenderUtils.renderStyle(renderContext.getOut(), renderContext.getStylesOut());
        RenderUtils.renderScript(renderContext.getOut(), renderContext.getScriptOut(), false);
    }

    private Property getPathProperty(@NotNull ComponentContext componentContext, String pathStr) {
        final Type inputType = getFilterObjectType(componentContext);
        if (inputType == null) {
            return null;
        }

        // The input type is cast to SimpleType, so another Type kind throws ClassCastException.
        // The path lookup result is cast to Property.
        return (Property) TypeSupport.getPropertyOfPath(((SimpleType) inputType), pathStr);
    }

    private Type getFilterObjectType(@NotNull ComponentContext componentContext) {
        // The chain runs from the current definition to its configuration, then the "filterValues"
        // runtime value, then metadata resolved with the context key provider, then the data
        // object type. A missing link before the metadata step gives null.
        Definition definition = configMetaData.getCurrentDefinition();
        if (!(definition instanceof ConfigurableEntity)) {
            return null;
        }

        final ConfigDataObject root = ((ConfigurableEntity) definition).getConfiguration();
        final RuntimeValue inputRV = (RuntimeValue) root.get("filterValues");
        if (inputRV == null) {
            return null;
        }

        final ContextKeyProvider provider = configMetaData.getContextKeyProvider();
        final ValueMetaData metaData = DataSupport.getMetaData(inputRV, provider, componentContext);
        return metaData.getDataObjectType();
    }

    private void updateFilter(FilterPath fp, ComponentContext componentContext) {
        String pathStr = componentContext.getParameter(FILTER_PATH_NAME);
        // An empty or missing path is stored as null rather than as an empty string.
        if (StringUtils.isEmpty(pathStr)) {
            pathStr = null;
        }
        fp.setPath(pathStr);
        // Without an earlier render, the editor is built from the FilterPath's own initial value.
        if (filterValueEditor == null) {
            filterValueEditor = FilterValueEditor.createEditor(fp.getInitialValue());
        }
        // The value editor first reads its own request parameters, and only then is its value
        // copied into the FilterPath.
        filterValueEditor.populateFilter(componentContext);
        fp.setInitialValue(filterValueEditor.getValue());
    }

    @Override
    public FilterPath getValue(@NotNull ComponentContext componentContext) {
        // A new object is built each call, so the value that was rendered is never modified.
        final FilterPath fp = new FilterPath();
        updateFilter(fp, componentContext);
        return fp;
    }

    @Override
    public void validate(@NotNull ActionContext actionContext, @NotNull LogBuffer log) {
        final String pathStr = actionContext.getParameter(FILTER_PATH_NAME);
        // Only the path is checked here. The initial value's parameters are not examined.
        if (StringUtils.isEmpty(pathStr)) {
            log.error(Constants.I18N.getString(actionContext.getLocale(), "pathStringUnset"));
        }
    }

}
