/*
 * Provides the editing form for a runtime value that creates a data object. The user picks a
 * data-object type through an embedded type selector, chooses a storage, and may give an object
 * id. renderRVBody loads the stored operation into the form and seeds the shared selectedType
 * field. The setType action replaces selectedType once the selector accepts the choice, and
 * answers with only the type's display name. validate requires a type, and an id unless storage is
 * none; updateRV writes storage, id and selectedType back into the operation, so a render or
 * setType must come before it for the type to be set.
 */
package com.raldaro.wcf.portal.editors.runtimevalue;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.data.factory.Storage;
import com.raldaro.wcf.core.datasource.TypeUtils;
import com.raldaro.wcf.core.module.runtimevalue.CreateDataObjectRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObject;
import com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObjectRuntimeValueImpl;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.Filter;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.editors.util.DataObjectTypeSelector;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Allows filling in an instance of a CreateDataObjectRuntimeValue
 */
public class CreateDataObjectRVEditor extends AbstractRuntimeValueEditor<CreateDataObjectRuntimeValue>
{
    private static final String STORAGE = "storage";
    private static final String OBJECT_ID = "objectId";
    private static final String TYPE_DISPLAY_NAME = "typeDisplayName";
    private DataObjectTypeSelector typeSelector;
    /**
     * Set from the operation on each render and by processSetType; read by validate, updateRV and
     * the display-name part. It stays null until one of those setters runs.
     */
    private Type selectedType;

    protected CreateDataObjectRVEditor()
    {
        super("rvCreateDataObject");
    }

    @Override
    public void init(@NotNull String parentPath, Type currentType, @NotNull TriState currentList)
    {
        super.init(parentPath, currentType, currentList);
        // Only data-object types that are neither enums nor reloadable are offered. The enum test
        // runs first, so an enum is rejected before TypeSupport is asked.
        typeSelector = new DataObjectTypeSelector(path, new Filter<Type>()
        {
            public boolean accept(Type type)
            {
                if (type.isEnum())
                {
                    return false;
                }
                return !type.isReloadable() && TypeSupport.isDataObject(type);
            }
        });
        addComponent(typeSelector);
    }

    @ProcessAction("setType")
    public String processSetType(ActionContext actionContext)
    {
        // A non-null result is a path to re-render because the type was not accepted, so it is
        // returned as is and selectedType keeps its previous value.
        String resultPath = typeSelector.validateType(actionContext);
        if (resultPath != null)
        {
            return resultPath;
        }
        selectedType = typeSelector.getType();
        // Names the part to render, so the response is produced by renderGetTypeDisplayName with
        // the newly chosen type.
        actionContext.setPart(TYPE_DISPLAY_NAME);
        return path;
    }

    @RenderPart(TYPE_DISPLAY_NAME)
    public void renderGetTypeDisplayName(@NotNull FragmentContext fragmentContext) throws IOException
    {
        fragmentContext.setContentType("text/plain; charset=UTF-8");
        // Written unescaped because the fragment is declared as plain text, not HTML.
        fragmentContext.getOut().write(TypeUtils.getTypeDisplayName(selectedType, fragmentContext.getLocale()));
    }

    @Override
    public void validate(@NotNull ActionContext actionContext, @NotNull LogBuffer log)
    {
        if (selectedType == null)
        {
            log.error(Constants.I18N.getString(actionContext.getLocale(), "typeNotSelected"));
            // Returns early so the base-class checks do not run while no type is chosen.
            return;
        }
        String objectId = actionContext.getParameter(OBJECT_ID);
        // A blank id is allowed only with storage none. With any other storage, objectIdMustBeSet
        // is logged and the base checks still run.
        if (StringUtils.isBlank(objectId))
        {
            Storage storage = Storage.valueOf(actionContext.getParameter(STORAGE));
            if (storage != Storage.none)
            {
                log.error(Constants.I18N.getString(actionContext.getLocale(), "objectIdMustBeSet"));
            }
        }
        super.validate(actionContext, log);
    }

    protected boolean isExpectedClass(Object o)
    {
        return o instanceof CreateDataObjectRuntimeValue;
    }

    protected CreateDataObjectRuntimeValue createRV()
    {
        return new CreateDataObjectRuntimeValueImpl();
    }

    protected void renderRVBody(RenderContext renderContext) throws IOException
    {
        CreateDataObjectRuntimeValueImpl rv = (CreateDataObjectRuntimeValueImpl) valueToRender;
        CreateDataObject operation = (CreateDataObject) rv.getOperation();

        Storage storage = operation.getStorage();
        String objectId = operation.getObjectId();

        // Each render overwrites selectedType from the stored operation, so a type picked by
        // setType but not yet saved through updateRV is replaced. A missing type falls back to
        // TypeRegistry.WCF_DATA_OBJECT, so the selector and the label always have a type to show.
        selectedType = operation.getObjectType();
        if (selectedType == null)
        {
            selectedType = TypeRegistry.WCF_DATA_OBJECT;
        }
        Locale locale = renderContext.getLocale();


        // Keeps the selector in step with selectedType, so its later validation starts from the
        // type being displayed.
        typeSelector.setType(selectedType, renderContext);

        // Get the user-friendly type name
        String typeName = TypeUtils.getTypeDisplayName(selectedType, locale);

        Writer out = renderContext.getOut();
        out.append("<tr><td colspan=\"2\"><label>").append(Constants.I18N.getHtmlString(locale, "createDataObjectRVLabel")).append("</label></td></tr>");
        // The guid prefix gives the label's for attribute and the text field's id a value unique
        // to this editor instance.
        out.append("<tr><td><label for=\"").append(guid).append("_type\">").append(Constants.I18N.getHtmlString(locale, "type")).append("</label></td><td>");
        // Render "hidden" field for form submit
        out.append("<input type=\"hidden\" name=\"typeName\"/><input type=\"text\" name=\"typeNameText\" id=\"").append(guid).append("_type\" class=\"popupField\" size=\"30\" value=\"").append(StringEscapeUtils.escapeHtml(typeName))
                .append("\" readonly=\"readonly\" autocomplete=\"off\"/>");

        out.append("</td></tr><tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, STORAGE);
        out.append("</td><td>");
        // Offers every Storage constant with the operation's storage preselected. STORAGE is also
        // the parameter name read back in validate and updateRV.
        RenderUtils.renderSelect(out, Constants.I18N, locale, STORAGE, null, storage, Storage.values(), false, null);
        out.append("</td></tr>");

        RenderUtils.renderTextField(out, Constants.I18N, locale, OBJECT_ID, OBJECT_ID, "30", objectId, false, true, null);

        renderRendererOptions(renderContext);

        // Binds the client-side CreateDataObjectRVEditor script to this instance's guid and
        // component path.
        renderContext.getScriptOut().append("new CreateDataObjectRVEditor('").append(guid).append("', '").append(path).append("');\n");
    }

    protected void updateRV(CreateDataObjectRuntimeValue rv, ComponentContext componentContext)
    {
        String source = componentContext.getParameter(STORAGE);
        // trimToNull stores a blank or whitespace-only id as null rather than as an empty string.
        String objectId = StringUtils.trimToNull(componentContext.getParameter(OBJECT_ID));

        CreateDataObject operation = (CreateDataObject) ((CreateDataObjectRuntimeValueImpl) rv).getOperation();
        operation.setStorage(Storage.valueOf(source));
        operation.setObjectId(objectId);
        // Saves whatever selectedType holds at this moment, which is the type from the last render
        // or setType action.
        operation.setObjectType(selectedType);
        // The base class applies the common attributes after the operation-specific fields are
        // set.
        setCommonRVAttributes(rv, componentContext);
    }


}
