/*
 * Edits a view's configuration as a table of key/value items. The constructor reads the view's
 * configuration, takes the first entry of its "groups" list, and uses that group's "items" list as
 * the data of the nested table model. The model fills four columns: an empty one, a label (falling
 * back to the property name, then to "auto"), the context path, and the renderer id. It also adds
 * items by path without creating duplicates. When hasAddNode is false, the editor also shows a
 * title field and stores the trimmed "title" value. processConfig writes the model's list back
 * into the group and replaces "groups" with a one-element list.
 */
package com.raldaro.wcf.components.portal.components;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.providers.ProviderFromView;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.ContextRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.portal.components.ProcessAction;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class KeyValuePropertiesEditor extends AbstractPropertiesEditor
{
    /**
     * Source of the configuration. It also backs the ProviderFromView used for item metadata, and
     * getView returns it.
     */
    @NotNull
    private View view;

    /**
     * The only group edited. Its "items" list is the model's data, and processConfig writes the
     * edited list back into it.
     */
    @NotNull
    private ConfigDataObject firstGroup;

    /**
     * Used only when hasAddNode is false. setPaths loads it from the configuration, and
     * processConfig loads it from the request.
     */
    private String title;

    private static final String ID = "wcf.keyValuePropertiesPanel";

    /**
     * @param parentPath  parent component path
     * @param view        get configuration from here
     */
    public KeyValuePropertiesEditor(@NotNull String parentPath, @NotNull View view, boolean hasAddNode, boolean allowDeletion,
                                    @NotNull ContextKeyMetaDataProvider provider)
    {
        super(ID, parentPath, hasAddNode, allowDeletion, provider);
        this.view = view;

        // The inherited configuration field is assigned here, so later reads and writes go
        // straight to the view's configuration object.
        this.configuration = view.getConfiguration();
        List groups = configuration.getList("groups");
        // Only the first group is used, and get(0) throws if "groups" is empty.
        firstGroup = (ConfigDataObject) groups.get(0);
        assert firstGroup != null;

        // In add-node mode the model is filled and the context's "inputObject" is kept now. In the
        // other mode setPaths fills the model.
        if (hasAddNode)
        {
            getModel().setData(firstGroup.getList("items"));
            this.generatedRV = (RuntimeValue) view.getContext().get("inputObject");
        }
    }

    @ProcessAction("updateLabel")
    public @Nullable String processUpdateLabel(@NotNull ActionContext actionContext)
    {
        String nodeId = actionContext.getParameter("nodeId");
        assert nodeId != null;

        ConfigDataObject configDataObject = (ConfigDataObject) getModel().getNode(nodeId);
        assert configDataObject != null;
        String value = actionContext.getParameter("value");
        // The comparison is against the displayed label, which may be a fallback such as the
        // property name or "auto". Resubmitting that fallback text unchanged therefore does not
        // store it as an explicit label.
        Pair<String, Boolean> pair = (Pair<String, Boolean>) getModel().getValueAt(actionContext, configDataObject, 1);
        assert pair != null;
        String labelValue = pair.getFirst();
        assert labelValue != null;
        // note: avoid setting modify if unchanged.
        if (!labelValue.equals(value))
        {
            configDataObject.set("label", value);
        }
        return null;
    }

    @Override
    public void setPaths(@NotNull ComponentContext componentContext, @NotNull Set<String> paths)
    {
        // The model is rebound to the group's current items list each time paths are set.
        getModel().setData(firstGroup.getList("items"));
        if (!hasAddNode)
        {
            Object obj = null;
            try
            {
                // Evaluation errors are ignored. If evaluation fails or yields null, title keeps
                // its previous value.
                obj = PropertyAccessor.get(componentContext, configuration, "title");
            }
            catch (RuntimeValueException e)
            {
            }
            if (obj != null)
            {
                title = obj.toString();
            }
        }
    }

    @Override
    public @NotNull View getView()
    {
        return view;
    }

    @Override
    protected void renderCenterSection(@NotNull RenderContext renderContext) throws IOException
    {
        Writer out = renderContext.getOut();
        if (!hasAddNode)
        {
            // The title row is shown only when hasAddNode is false, and the input is pre-filled
            // with the current title.
            out.append("<div style=\"height: 30px\" class=\"center\"><label style=\"margin: 10px 18px 10px 0px;\">").append(I18N.getHtmlString(renderContext.getLocale(), "title")).append("</label>");
            RenderUtils.renderTextInput(out, "title", "45", title, false, (String[][]) null);
            out.append("</div>");
        }

        // The class becomes "border south" with a fixed 37em scrolling height under the title row
        // when hasAddNode is false. Otherwise it is "border center" with no fixed height.
        out.append("<div class=\"border");
        if (!hasAddNode)
        {
            out.append(" south\" style=\"overflow: auto; height: 37em;\">");
        }
        else
        {
            out.append(" center\" style=\"overflow: auto\">");
        }
        valueList.render(renderContext);
        out.append("</div>");
    }

    protected AbstractPropertiesEditorModel<ConfigDataObject> getModel()
    {
        // The model is created once and cached in valueListModel. hasAddNode, allowDeletion and
        // provider are captured at that first call.
        if (valueListModel == null)
        {
            valueListModel = new NameValuePropertiesEditorModel(hasAddNode, allowDeletion, provider);
        }

        return (NameValuePropertiesEditorModel) valueListModel;
    }

    @Override
    protected ValueMetaData getMetaData(@NotNull ComponentContext componentContext, @NotNull Object node)
    {
        // Only configuration items carry metadata, and any other node gets null. Metadata here
        // comes from a ProviderFromView over the view, not from the model's provider.
        if (node instanceof ConfigDataObject)
        {
            ConfigDataObject config = (ConfigDataObject) node;
            RuntimeValue rv = (RuntimeValue) config.get("value");
            assert rv != null;
            return rv.getMetaData(componentContext, new ProviderFromView(view), false);
        }
        return null;
    }

    protected void processConfig(@NotNull ComponentContext componentContext)
    {
        // Writes the model's list back and replaces "groups" with an immutable single-element
        // list, so any groups after the first are dropped.
        firstGroup.set("items", getModel().getList());
        configuration.set("groups", Collections.singletonList(firstGroup));

        if (!hasAddNode)
        {
            // A blank or whitespace-only title becomes null and is stored as null.
            title = StringUtils.trimToNull(componentContext.getParameter("title"));
            configuration.set("title", title);
        }
    }

    protected void customizeTableConfig()
    {
        // Custom renderers are set only for columns 1 (label) and 3 (renderer), matching the two
        // entries in the column options.
        valueList.setColumnCellRenderer(1, new LabelCellRenderer());
        valueList.setColumnCellRenderer(3, new RendererCellRenderer());

        valueList.setOption("columnOptions", "{cols: [[1,'Label',true], [3,'Renderer']]}");
    }

    private static class NameValuePropertiesEditorModel extends AbstractPropertiesEditorModel<ConfigDataObject>
    {
        static final Log LOG = LogFactory.getLog(NameValuePropertiesEditorModel.class);

        /**
         * Indexes match the column numbers handled in getValueAt: 0 is empty, 1 is label, 2 is
         * path, 3 is renderer.
         */
        static final String[] COLUMN_NAMES = {"", "label", "property", "renderer"};
        final ContextKeyMetaDataProvider provider;

        private NameValuePropertiesEditorModel(boolean hasAddNode, boolean allowDeletion, @NotNull ContextKeyMetaDataProvider provider)
        {
            super(COLUMN_NAMES, I18N, hasAddNode, allowDeletion);
            this.provider = provider;
        }

        @Nullable
        public ConfigDataObject addNode(@NotNull String parentId, @NotNull ComponentContext componentContext)
        {
            String path = componentContext.getParameter("path");
            assert path != null;

            // Deduplicates by context path. If an existing item's value has the same path, that
            // item is returned and nothing is added. For example, adding "a.b" twice leaves one
            // item.
            for (ConfigDataObject column : objects)
            {
                ContextRuntimeValue rv = (ContextRuntimeValue) column.get("value");
                assert rv != null;
                if (path.equals(rv.getPath()))
                {
                    return column;
                }
            }

            // A new item is created only for an unseen path, and it is appended at the end of the
            // list.
            ConfigDataObject configDataObject = PortletUtils.createNewItem(componentContext, path, provider);

            objects.add(configDataObject);
            return configDataObject;
        }

        @Nullable
        public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column)
        {
            if (node instanceof ConfigDataObject)
            {
                ConfigDataObject aNode = (ConfigDataObject) node;

                if (column == 0)
                {
                    return null;
                }
                else if (column == 1)
                {
                    // The label is resolved in order: explicit "label" property, then the metadata
                    // property's localized name, then "auto". For example, with no label and a
                    // property named "Price", the result is Pair("Price", true). An explicit label
                    // gives a flag of false.
                    String result = null;
                    boolean defaultValue = false;
                    try
                    {
                        Object value = PropertyAccessor.get(componentContext, aNode, "label");
                        if (value != null)
                        {
                            result = value.toString();
                        }
                    }
                    catch (RuntimeValueException e)
                    {
                        // An evaluation failure is only logged, and resolution continues with the
                        // fallbacks below.
                        LOG.warn("failed to evaluate label" + e.toString());
                    }

                    if (result == null)
                    {
                        ContextRuntimeValue rv = (ContextRuntimeValue) aNode.get("value");
                        assert rv != null;
                        ValueMetaData metaData = rv.getMetaData(componentContext, provider, false);
                        Property prop = metaData.getProperty();
                        if (prop != null)
                        {
                            result = prop.getName(componentContext.getLocale());
                            defaultValue = true;
                        }
                    }

                    if (result == null)
                    {
                        result = "auto";
                        defaultValue = true;
                    }

                    return new Pair(result, defaultValue);
                }
                else if (column == 2)
                {
                    ContextRuntimeValue rv = (ContextRuntimeValue) aNode.get("value");
                    assert rv != null;
                    return rv.getPath();
                }
                else if (column == 3)
                {
                    ContextRuntimeValue rv = (ContextRuntimeValue) aNode.get("value");
                    assert rv != null;
                    return rv.getRendererId();
                }
            }
            // A String node in column 1 yields null. Every other non-item node yields an empty
            // string, as does an item with a column outside 0 to 3.
            return node instanceof String && column == 1 ? null : "";
        }
    }
}
