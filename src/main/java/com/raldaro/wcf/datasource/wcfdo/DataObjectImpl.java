/*
 * Data object whose optional handler may compute a property on demand before it is read or tested.
 * getInternal and isSetInternal both pass this object, the property and the time range to the
 * handler's evaluate, then answer from the values stored in the superclass. Without a handler,
 * stored values are used as they are.
 */
package com.raldaro.wcf.datasource.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.AbstractDataObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DataObjectImpl extends AbstractDataObject
{
    protected Handler<DataObject, Property> handler;

    protected DataObjectImpl()
    {
        // The no-argument form passes a null type to the superclass.
        super(null);
    }

    protected DataObjectImpl(@NotNull Type type, @NotNull String dataSourceType, @Nullable String dataSourceId)
    {
        super(type);
        this.dataSourceId = dataSourceId;
        this.dataSourceType = dataSourceType;
    }
    
    public Handler<? extends DataObject, ? extends Property>  getHandler()
    {
        return handler;
    }
    
    public void setHandler(Handler<? extends DataObject, ? extends Property> handler)
    {
        // The cast is unchecked, so the handler's type arguments are not verified here.
        this.handler = (Handler<DataObject, Property>) handler;
    }
    
    @Override
    @Nullable
    protected Object getInternal(@NotNull Property property, SpecificTimeRange timeRange)
    {
        if (handler != null)
        {
            // This runs before the stored value is read, so a value the handler sets is returned
            // by the same call.
            handler.evaluate(this, property, timeRange);
        }
        
        return super.getInternal(property, timeRange);
    }
    
    @Override
    protected boolean isSetInternal(@NotNull Property property, SpecificTimeRange timeRange)
            throws IllegalArgumentException
    {
        if (handler != null)
        {
            handler.evaluate(this, property, timeRange);
        }
        
        return super.isSetInternal(property, timeRange);
    }
}
