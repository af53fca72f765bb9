/*
 * Turns an object parsed from XML into a data object of a given type. It resolves the concrete
 * type, instantiates that type's instance class, assigns each recorded property value after
 * parsing it against that type, and finally calls setup. Failures along the way are logged and
 * yield null rather than an exception, and TypeHolder then leaves the object out.
 */
package com.raldaro.wcf.core.module.types;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SimpleType;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.LoadableDataObject;
import com.raldaro.wcf.datasupport.wcfdo.StdDataObject;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ObjectHolder {

    private static final Log LOG = LogFactory.getLog(ObjectHolder.class);
    /**
     * Signature of the preferred constructor, which receives the resolved type.
     */
    private static final Class<?>[] CONSTRUCTOR_PARAMS = {Type.class};

    /**
     * Null when the XML object had no type attribute.
     */
    private final String typeName;
    private final List<ValueHolder> propertyValues = new ArrayList<ValueHolder>();

    public ObjectHolder(String typeName) {
        this.typeName = typeName;
    }

    public void addPropertyValue(@NotNull ValueHolder value) {
        propertyValues.add(value);
    }

    @Nullable
    public DataObject createObject(@NotNull Namespace namespace, @NotNull Type type) {
        Type actualType;
        if (typeName == null) {
            actualType = type;
        } else {
            actualType = HolderUtils.findType(namespace, typeName);
            if (actualType == null) {
                LOG.warn("Object type not found: " + typeName);
                return null;
            }
            if (!TypeSupport.isSuperType((SimpleType) type, (SimpleType) actualType)) {
                LOG.warn("The object type: " + typeName + " must be a subtype of: " + type.getQualifiedName());
                return null;
            }
        }
        //noinspection unchecked
        Class<DataObject> instanceClass = (Class<DataObject>) actualType.getInstanceClass();
        LoadableDataObject dataObject;
        // A plain DataObject instance class gets the standard implementation. Any other class must
        // extend LoadableDataObject; otherwise asSubclass throws, and the catch below logs it and
        // returns null.
        if (instanceClass == DataObject.class) {
            dataObject = new StdDataObject(actualType);
        } else {
            try {
                try {
                    dataObject = instanceClass.asSubclass(LoadableDataObject.class).getConstructor(CONSTRUCTOR_PARAMS).newInstance(actualType);
                } catch (NoSuchMethodException ex) {
                    // fall back to the no-argument constructor
                    dataObject = instanceClass.asSubclass(LoadableDataObject.class).newInstance();
                }
            } catch (Exception ex) {
                LOG.warn("Error creating instance of " + instanceClass.getName(), ex);
                return null;
            }
        }
        // Values are resolved against actualType, not the declared type, so properties that only
        // the subtype adds can be set; unknown names are logged and skipped.
        for (ValueHolder valueHolder : propertyValues) {
            String name = valueHolder.getName();
            Property property = actualType.findProperty(name);
            if (property != null) {
                dataObject.set(property, valueHolder.getValue(namespace, actualType));
            } else {
                LOG.warn("Property " + name + " not found loading instance of " + actualType.getQualifiedName());
            }
        }
        // setup runs only after every found property has been assigned.
        dataObject.setup();
        return dataObject;
    }
}
