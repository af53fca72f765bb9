/*
 * Base class for inputs bound to a property of a data object that the component context holds
 * under the key given by beanSupport. The property is found by the "pathToValue" configuration,
 * evaluated on each call. Form processing goes through a BeanInputComponentSupport made for this
 * instance. Every action is handled by processing the form input and answering with UPDATE. The
 * "store" and "validate" entries are read straight from configuration. The property's type and
 * class are derived from the data object's type and the path.
 */
package com.raldaro.wcf.components.input.bean;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.data.messages.StatusMessage;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SimpleType;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseBeanInputComponent extends AtomicViewComponent implements BeanInputComponent
{
    private static final Log LOG = LogFactory.getLog(BaseBeanInputComponent.class);
    /**
     * Each component owns its own support object, created with this component, which supplies the
     * input key and does the form processing.
     */
    protected BeanInputComponentSupport beanSupport = new BeanInputComponentSupport(this);

    protected BaseBeanInputComponent(BaseViewComponent.Builder builder)
    {
        super(builder);
    }

    @Override
    public boolean isActionDefined(@NotNull String actionName)
    {
        ConfigDataObject root = getConfiguration();
        // The action name is ignored. The answer is true only when the configuration's type
        // declares "updatePolicy" and its value is immediate; checking findProperty first avoids
        // reading an enum the type does not declare.
        if (root.getType().findProperty("updatePolicy") != null)
        {
            UpdatePolicy p = (UpdatePolicy) root.getEnum("updatePolicy");
            return p == UpdatePolicy.immediate;
        }

        return false;
    }

    @Override
    public void processFormInput(@NotNull ComponentContext componentContext,
                                 @Nullable List<StatusMessage> messages)
    {
        beanSupport.processFormInput(componentContext, messages);
    }

    /**
     * By default, components handle an action by processing the form input
     * and returning an UPDATE.
     */
    @Override
    @Nullable
    public Reaction handleAction(@NotNull ActionContext actionContext,
                                 @Nullable String action) throws IOException
    {
        // Passing null for messages means status messages produced by the processing are not
        // collected here.
        processFormInput(actionContext, null);
        return BeanInputComponentSupport.UPDATE;
    }

    /**
     * @see com.raldaro.wcf.components.input.bean.BeanInputComponent
     */
    @Override
    @Nullable
    public RuntimeValue getStore()
    {
        ConfigDataObject configuration = getConfiguration();
        // The configured value must be a RuntimeValue or null; any other type makes this cast
        // throw ClassCastException.
        return (RuntimeValue) configuration.get("store");
    }

    /**
     * @see com.raldaro.wcf.components.input.bean.BeanInputComponent
     */
    @Override
    @Nullable
    public RuntimeValue getValidate()
    {
        ConfigDataObject configuration = getConfiguration();
        return (RuntimeValue) configuration.get("validate");
    }

    @Nullable
    protected Type getPropertyType(@NotNull ComponentContext componentContext)
    {
        Object obj = componentContext.getContext().get(beanSupport.getInputKey());
        // The instanceof test already rules out null. A missing input, a non-DataObject input or a
        // null path all give null.
        if (obj != null && obj instanceof DataObject)
        {
            DataObject dataObject = (DataObject) obj;
            String pathToValue = getPathToValue(componentContext);
            if (pathToValue != null)
            {
                // The path is resolved against the data object's own type, which is cast to
                // SimpleType.
                return (Type) TypeSupport.getTypeOfPath((SimpleType) dataObject.getType(), pathToValue);
            }
        }
        return null;
    }

    /**
     * @return The data object class of this property if the data object input exists
     *         and the pathToValue evaluates correctly.
     */
    @Nullable
    protected Class<?> getExactClass(@NotNull ComponentContext componentContext)
    {
        Type propertyType = getPropertyType(componentContext);
        if (propertyType != null)
        {
            return propertyType.getInstanceClass();
        }
        return null;
    }

    /**
     * @see com.raldaro.wcf.components.input.bean.BeanInputComponent
     */
    @Override
    @Nullable
    public String getPathToValue(@NotNull ComponentContext componentContext)
    {
        ConfigDataObject configuration = getConfiguration();
        String pathToValue = null;
        try
        {
            // The path is evaluated against the component context on each call, so it can change
            // from one context to another. Both a null result and a RuntimeValueException are
            // logged and end in a null return.
            pathToValue = PropertyAccessor.getString(componentContext, configuration, "pathToValue");
            if (pathToValue == null)
            {
                LOG.error("path evaluated to null");
            }
        } catch (RuntimeValueException e)
        {
            LOG.error("failed to evaluate path", e);
        }
        return pathToValue;
    }
}
