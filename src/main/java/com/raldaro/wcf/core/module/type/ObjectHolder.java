package com.raldaro.wcf.core.module.type;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.StdDataObject;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A data object holder used by the data objects module while parsing data object module files.
 *
 */
public class ObjectHolder {

    /**
     * The log.
     */
    private static final Log LOG = LogFactory.getLog(ObjectHolder.class);

    /**
     * The constructor parameter types.
     */
    private static final Class<?>[] CONSTRUCTOR_PARAMS = new Class[]{Type.class};

    /**
     * The name of the {@link Type}.
     */
    private final String typeName;

    /**
     * The value holder list of the {@link DataObject}'s properties.
     */
    private final List<ValueHolder> propertyValues = new ArrayList<ValueHolder>();

    /**
     * Constructs a new {@link ObjectHolder}.
     *
     * @param typeName the name of the {@link Type} for {@link DataObject} created by this holder.
     */
    public ObjectHolder(String typeName) {
        this.typeName = typeName;
    }

    /**
     * Add a {@link com.raldaro.wcf.data.wcfdo.Property} value to this holder.
     *
     * @param value The {@link ValueHolder} to add.
     */
    public void addPropertyValue(@NotNull ValueHolder value) {
        propertyValues.add(value);
    }

    /**
     * Create the {@link DataObject}.
     *
     * @param namespace The {@link Namespace} to use to lookup required types.
     * @param type      The {@link Type} to create this {@link DataObject} with.
     * @return a new {@link DataObject}.
     */
    @Nullable
    public DataObject createObject(@NotNull Namespace namespace, @NotNull Type type) {
        Type actualType;
        // Without a type name, the declared type is used. A named type must resolve and be a
        // subtype of the declared type; otherwise the object is skipped with a warning and null is
        // returned.
        if (typeName == null) {
            actualType = type;
        } else {
            actualType = HolderUtils.findType(namespace, typeName);
            if (actualType == null) {
                LOG.warn("Object type not found: " + typeName);
                return null;
            }
            if (!TypeSupport.isAssignableFrom(type, actualType)) {
                LOG.warn("The object type: " + typeName + " must be a subtype of: " + type.getQualifiedName());
                return null;
            }
        }

        Class<?> instanceClass = actualType.getInstanceClass();
        StdDataObject object;
        // The DataObject interface class means a plain StdDataObject. Any other instance class
        // must extend StdDataObject and have a public constructor taking a Type.
        if (instanceClass == DataObject.class) {
            object = new StdDataObject(actualType);
        } else {
            try {
                // asSubclass throws ClassCastException for a class outside StdDataObject; the
                // catch below logs it and returns null.
                object = instanceClass.asSubclass(StdDataObject.class).getConstructor(CONSTRUCTOR_PARAMS)
                        .newInstance(actualType);
            } catch (Exception e) {
                LOG.warn("Error creating instance of " + instanceClass.getName(), e);
                return null;
            }
        }

        // Values are parsed against actualType's properties, so a subtype's own properties can be
        // set. setup runs only after every value is set.
        for (ValueHolder valueHolder : propertyValues) {
            object.set(valueHolder.getName(), valueHolder.getValue(namespace, actualType));
        }
        object.setup();
        return object;
    }
}
