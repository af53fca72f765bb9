/*
 * Holds an editable type definition and its metatype, and manages editing, locking, indexing,
 * persistence and compilation of scripted members. Writes go through set, which optionally checks
 * the value when assertions are on. It then either calls the property's setter accessor or falls
 * back to setImpl, which sends each built-in property name to its field, localized properties to
 * the string bundle, and everything else to the values map. makeReadOnly, reached from
 * objectStored, locks the type and registers it and its type indexes in the shared INDEX_MANAGER.
 * loadProperties refreshes a locked type from another object, recompiles it and registers it
 * again. compile resolves imports and compiles accessors and scripts, lowering state to WARNING or
 * ERROR; deepClone copies non-transient set values into a fresh instance and its metatype.
 */
package com.raldaro.forge.ui.core.data.editable;

import com.raldaro.forge.data.Accessor;
import com.raldaro.forge.data.BlockRichText;
import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.NamespaceAware;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.datasupport.util.ObjectUtils;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.BaseTypeMember;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.data.StandardMethod;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.StringBundle;
import com.raldaro.forge.ui.core.data.index.IndexManager;
import com.raldaro.forge.ui.core.lang.compiler.CompilationLog;
import com.raldaro.forge.ui.core.serializers.CloneException;
import com.raldaro.forge.ui.core.serializers.ObjectReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The {@code EditableType} class extends {@code StandardType} to add support for persistence and for notification of
 * property changes.
 */
public class EditableType extends StandardType implements Editable, NamespaceAware {
    /**
     * Shared by every EditableType; addItemToIndexManager only adds objects that are valid at the
     * time of the call.
     */
    public static final IndexManager INDEX_MANAGER = new IndexManager();

    private static final Log LOG = LogFactory.getLog(EditableType.class);

    /**
     * Read once when the class loads; the private set method runs its value-type and nullability
     * checks only when this is true.
     */
    private static final boolean ASSERTIONS_ENABLED = EditableType.class.desiredAssertionStatus();

    /**
     * Signature deepClone looks up by reflection on subclasses; a subclass without a public
     * (String, Namespace, Type, boolean) constructor makes deepClone fail with a CloneException.
     */
    private static final Class<?>[] CLONE_PARAMS =  {String.class, Namespace.class, Type.class, boolean.class};

    /**
     * isValid compares states by ordinal, so VALID and WARNING count as valid while ERROR and
     * UNKNOWN do not.
     */
    protected ObjectState state = ObjectState.VALID;
    protected Date timestamp;
    /**
     * Set to true by makeReadOnly and never cleared in this class; while true, set and reset
     * throw, and loadProperties requires it.
     */
    protected boolean readOnly;

    public EditableType(@NotNull String name, @NotNull Namespace namespace, @NotNull Type superType) {
        super(name, namespace, superType);
    }

    public EditableType(@NotNull String name, @NotNull Namespace namespace, @NotNull Type superType,
            boolean clone) {
        // Used by deepClone with clone set to true; type parameters and the last argument before
        // clone are passed as null.
        super(name, namespace, null, superType, null, clone);
    }

    public EditableType(@NotNull String name, @NotNull Namespace namespace, @NotNull Type superType,
            @NotNull Class<?> instanceClass) {
        super(name, namespace, superType, instanceClass);
    }

    public EditableType(@NotNull String name, @NotNull Namespace namespace,
            @Nullable DataList<? extends Type> typeParameters, @NotNull Type superType,
            @Nullable String instanceClassName) {
        super(name, namespace, typeParameters, superType, instanceClassName);
    }

    /**
     * Used by buildMetaType, which passes this type's string bundle so the metatype shares it.
     */
    protected EditableType(@NotNull String name, @NotNull Namespace namespace, @NotNull StandardType type,
            @Nullable DataList<? extends Type> typeParameters, @Nullable Type superType,
            @Nullable Class<?> instanceClass, @Nullable StringBundle stringBundle) {
        super(name, namespace, type, typeParameters, superType, instanceClass, stringBundle);
    }

    /**
     * Objects in ERROR or UNKNOWN state are skipped here; setState adds a read-only object later,
     * once it becomes valid.
     */
    public static void addItemToIndexManager(@NotNull Editable item) {
        if (item.isValid()) {
            INDEX_MANAGER.addObject(item);
        }
    }

    public static void removeItemFromIndexManager(@NotNull Editable item) {
        INDEX_MANAGER.removeObject(item);
    }

    @Override
    public @Nullable Date getTimestamp() {
        return timestamp;
    }

    @Override
    public void setTimestamp(@Nullable Date timestamp) {
        this.timestamp = timestamp;
        // The event is emitted after the field is assigned, so listeners reading the object see
        // the new timestamp.
        emitPropertyChanged("timestamp", timestamp);
    }

    @Override
    public @NotNull ObjectState getState() {
        return state;
    }

    @Override
    public void setState(@NotNull ObjectState state) {
        // Validity is captured before the change so that only a move from invalid to valid
        // registers the object, e.g. ERROR to WARNING on a read-only type, while VALID to WARNING
        // does nothing.
        boolean previousValid = isValid();
        this.state = state;
        if (!previousValid && isValid() && readOnly) {
            addItemToIndexManager(this);
        }
    }

    @Override
    public boolean isValid() {
        // Example: WARNING has ordinal 1 and ERROR has 2, so compareTo returns a negative value
        // and the object is valid.
        return state.compareTo(ObjectState.ERROR) < 0;
    }

    @Override
    public @NotNull <T extends Editable> T deepClone() throws CloneException {
        assert superType != null : "The super type should not be null";
        EditableType tmp;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends EditableType> definitionClass = (Class<? extends EditableType>) getClass();
            // The exact class is built directly; subclasses are built reflectively with the clone
            // flag set to true, and any failure, such as a missing constructor or a throwing one,
            // is wrapped in a CloneException.
            if (definitionClass == EditableType.class) {
                tmp = new EditableType(name, namespace, superType, true);
            } else {
                tmp = definitionClass.getConstructor(CLONE_PARAMS).
                        newInstance(name, namespace, superType, Boolean.valueOf(true));
            }
        } catch (Exception e) {
            throw new CloneException("Error creating subtype of '" + superType.getResolvablePath() + '\'', e);
        }

        // Must come before clonePropertyValues. Localized values are written into the bundle, and setImpl drops
        // them when no bundle exists. A new bundle keeps the clone's writes out of this type's
        // bundle.
        tmp.stringBundle = new TransientStringBundle((EditableNamespace) namespace);
        // The copy keeps the element type of the original list, and Writable items are deep-cloned
        // rather than shared.
        if (staticInstances != null) {
            tmp.staticInstances = deepCloneList(staticInstances.getType(), staticInstances);
        }

        @SuppressWarnings("unchecked")
        T clone = (T) tmp;
        // Copies go through clone.set, so setter accessors run and assertion checks apply; the
        // fresh clone is not read-only, so set does not throw.
        clonePropertyValues(this, clone);

        // Repeats the copy at the metatype level so the clone's metatype receives the values held
        // on this type's metatype.
        clonePropertyValues((Editable) type, (Editable) clone.getType());

        return clone;
    }

    @Override
    public void loadProperties(@NotNull Editable object) {
        if (!readOnly) throw new IllegalStateException("This method is valid only on read-only objects");

        // The type is removed first and added again at the end, after its new values are loaded
        // and compiled.
        removeItemFromIndexManager(this);

        clearPropertyValues();

        // type holds the metatype; this cast assumes an EditableType metatype, which is what
        // buildMetaType creates.
        EditableType metaType = (EditableType) type;
        // Member caches in subtypes of both the type and its metatype are cleared because the
        // declared members are about to be replaced.
        clearCachedMembersInSubTypes();
        metaType.clearCachedMembersInSubTypes();

        // Loads this level from the source object, then the metatype level from the source's own
        // type.
        loadOwnProperties(object);
        metaType.loadOwnProperties((EditableType)object.getType());
        // Must follow loadOwnProperties, which may replace superType.
        metaType.superType = superType.getType();

        // Each source instance is rebuilt as a KeyedObject owned by this type, without its
        // localized values, and then locked when it is a KeyedObject.
        for (Structure instance : ((Type)object).getStaticInstances()) {
            instance = cloneInstance(instance);
            addStaticInstance((Writable) instance);

            if (instance instanceof KeyedObject) {
                ((KeyedObject) instance).makeReadOnly();
            }
        }

        // State is reset before compiling so errors from earlier loads do not carry over; compile
        // may lower it again.
        state = ObjectState.VALID;
        compile();

        // Re-registration happens only if compile left the type valid.
        addItemToIndexManager(this);
    }

    /**
     * Sets the value of the property specified by the name supplied. The name passed must represent a property in this
     * object's {@code Type} else an exception will be thrown.
     *
     * @param propertyName The name of the property who's value should be set.
     * @param value The new value for the property.
     * @throws IllegalStateException If this object is read only.
     */
    @Override
    public void set(@NotNull String propertyName, @Nullable Object value) {
        // By-name lookup is done on the metatype; an unknown name throws IllegalArgumentException
        // with the metatype's path.
        if (readOnly) throw new IllegalStateException("This object is read-only");

        Property property = type.getProperty(propertyName);
        if (property == null) throw new IllegalArgumentException("Property '" + propertyName + "' not found in type '" +
                type.getResolvablePath() + '\'');

        set(property, propertyName, value);
    }

    /**
     * Sets the value of the property passed to the value supplied.
     * 
     * @param property The property who's value should be set.
     * @param value The new value for the property.
     */
    @Override
    public void set(@NotNull Property property, @Nullable Object value) {
        if (readOnly) throw new IllegalStateException("This object is read-only");

        set(property, property.getName(), value);
    }

    /**
     * Resets the value of the property passed.
     *
     * @param property The property who's value should be reset.
     */
    public void reset(@NotNull Property property) {
        if (readOnly) throw new IllegalStateException("This object is read-only");

        // Calls setImpl with null directly, skipping assertion checks and setter accessors. It
        // clears the field, removes the bundle key or drops the values entry; for abstract, null
        // gives false.
        setImpl(property, property.getName(), null);
    }

    /**
     * Determines if the property passed has been set.
     *
     * @param property The property.
     * @return {@code true} if the property passed has been set else {@code false}.
     */
    @Override
    public boolean isSet(@NotNull Property property) {
        // Built-in names are checked against fields. Derived names (resolvablePath, properties,
        // methods, events, staticInstances, subtypes) report false, so clonePropertyValues and
        // loadOwnProperties skip them; deepClone and loadProperties copy static instances on their
        // own.
        String propertyName = property.getName();

        if ("name".equals(propertyName)) {
            return name != null;
        }
        if ("abstract".equals(propertyName)) {
            // false counts as unset, so only abstract types carry this property into clones and
            // reloads.
            return abstractType;
        }
        if ("access".equals(propertyName)) {
            return access != null;
        }
        if ("imports".equals(propertyName)) {
            return imports != null && !imports.isEmpty();
        }
        if ("description".equals(propertyName)) {
            // Description lives in the bundle under the root locale, e.g. a type named Order uses
            // key object.Order.description.
            return stringBundle != null &&
                    stringBundle.getBlockRichText(Locale.ROOT, "object." + name + ".description") != null;
        }
        if ("typeParameters".equals(propertyName)) {
            return typeParameters != null && !typeParameters.isEmpty();
        }
        if ("superType".equals(propertyName)) {
            // superType always counts as set, so clones and reloads always copy it.
            return true;
        }
        if ("interfaces".equals(propertyName)) {
            return interfaces != null && !interfaces.isEmpty();
        }
        if ("namespace".equals(propertyName)) {
            return namespace != null;
        }
        if ("resolvablePath".equals(propertyName)) {
            return false;
        }
        if ("instanceClass".equals(propertyName)) {
            return instanceClassName != null;
        }
        if ("properties".equals(propertyName)) {
            return false;
        }
        if ("declaredProperties".equals(propertyName)) {
            return properties != null && !properties.isEmpty();
        }
        if ("methods".equals(propertyName)) {
            return false;
        }
        if ("declaredMethods".equals(propertyName)) {
            return methods != null && !methods.isEmpty();
        }
        if ("events".equals(propertyName)) {
            return false;
        }
        if ("declaredEvents".equals(propertyName)) {
            return events != null && !events.isEmpty();
        }
        if ("staticInstances".equals(propertyName)) {
            return false;
        }
        if ("subtypes".equals(propertyName)) {
            return false;
        }
                
        // Localized values are read from the bundle in the root locale; the value type decides
        // whether a block rich text or a plain string is looked up.
        if (property.get("localized") == Boolean.TRUE) {
            String key = getPropertyKey(propertyName);

            return stringBundle != null &&
                    (property.getValueType() == BLOCK_RICH_TEXT ? stringBundle.getBlockRichText(Locale.ROOT, key) != null :
                    stringBundle.getString(Locale.ROOT, key) != null);
        }

        // setImpl removes keys instead of storing null, so a key present here means a non-null
        // value.
        return values != null && values.containsKey(propertyName);
    }

    public boolean store() {
        // Persistence is delegated to the namespace, which must be an EditableNamespace or the
        // cast throws ClassCastException.
        return ((EditableNamespace) namespace).storeObject(this);
    }

    public boolean delete() {
        return namespace.removeObject(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void objectAdded(@NotNull Namespace ns) {
    }

    /**
     * Pending bundle changes are written before locking; makeReadOnly then indexes the type.
     */
    public void objectStored() {
        if (stringBundle != null) ((MutableStringBundle) stringBundle).store();
        if (!readOnly) {
            makeReadOnly();
        }
    }

    /**
     * Clears both the object's entry and its type indexes, then deletes its localized keys and
     * persists the bundle so the removal is saved.
     */
    @Override
    public void objectRemoved() {
        //Remove the EditableType being removed
        removeItemFromIndexManager(this);
        //Remove the type indexes of this EditableType
        INDEX_MANAGER.removeTypeIndexes(this);

        //Delete the localized properties.
        if (stringBundle != null) {
            deleteLocalizedProperties();
            ((MutableStringBundle) stringBundle).store();
        }
    }

    /**
     * Drops index entries like objectRemoved, but leaves the string bundle untouched.
     */
    public void namespaceUnloaded() {
        removeItemFromIndexManager(this);
        INDEX_MANAGER.removeTypeIndexes(this);
    }

    public @Nullable List<String> getImports() {
        return imports;
    }

    public @NotNull Map<String, Resolvable> resolveImports(@NotNull Log log) {
        // The wrapper records whether resolution logged any error or warning, which decides the
        // state change below.
        LogWrapper lw = new LogWrapper(log);
        Map<String, Resolvable> resolved = com.raldaro.forge.ui.core.lang.compiler.Compiler.resolveImports(lw, imports,
                namespace, name);
        // An error sets ERROR; a warning sets WARNING unless the state is already ERROR; a clean
        // run leaves the state as it was and never raises it to VALID.
        if (lw.hasError()) {
            state = ObjectState.ERROR;
        } else if (lw.hasWarn() && state != ObjectState.ERROR) {
            state = ObjectState.WARNING;
        }
        return resolved;
    }

    /**
     * Determines if this object is read only.
     *
     * @return {@code true} if this object is read only, else {@code false}.
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * The metatype is locked together with the type, so neither level accepts set calls
     * afterwards.
     */
    public void makeReadOnly() {
        readOnly = true;
        ((EditableType) type).readOnly = true;

        if (staticInstances != null) {
            for (Structure instance : staticInstances) {
                if (instance instanceof KeyedObject) {
                    ((KeyedObject) instance).makeReadOnly();
                }
            }
        }

        //Adds the type indexes of this object and the object itself to INDEX_MANAGER
        INDEX_MANAGER.addTypeIndexes(this, namespace.getClassLoader());
        // Type indexes are added even when the type is invalid, but the type itself is added only
        // when valid.
        addItemToIndexManager(this);
    }

    /**
     * Only getters and setters that are AccessorImpl instances are compiled; other Accessor
     * implementations are skipped.
     */
    public void compile() {
        List<AccessorImpl> accessors;
        if (properties == null) {
            accessors = Collections.emptyList();
        } else {
            accessors = new ArrayList<AccessorImpl>();
            for (Property property : properties.values()) {
                Accessor getter = property.getGetter();
                if (getter instanceof AccessorImpl) {
                    accessors.add((AccessorImpl) getter);
                }
                Accessor setter = property.getSetter();
                if (setter instanceof AccessorImpl) {
                    accessors.add((AccessorImpl) setter);
                }
            }
        }

        // Methods declared on the metatype are compiled with the same resolved imports as the
        // type's own methods.
        Collection<StandardMethod> typeMethods = type.getDeclaredMethods();

        // Imports are resolved, and state possibly changed, only when there is something to
        // compile; a non-null but empty methods map still triggers resolution.
        if (!accessors.isEmpty() || methods != null || !typeMethods.isEmpty()) {
            Map<String, Resolvable> resolvedImports = resolveImports(LOG);

            if (!accessors.isEmpty()) {
                compileAccessors(resolvedImports, accessors);
            }

            if (methods != null) {
                compileMethods(resolvedImports, methods.values());
            }

            if (!typeMethods.isEmpty()) {
                compileMethods(resolvedImports, typeMethods);
            }
        }
    }

    public @NotNull Set<String> getDeclaredPropertyNames() {
        // Returns the map's key set view, not a copy.
        return properties == null ? Collections.<String>emptySet() : properties.keySet();
    }

    @Override
    protected @NotNull StandardType buildMetaType() {
        // Example: a type named Order gets a metatype named MetaOrder, whose supertype is the
        // super type's metatype and which shares this type's bundle.
        return new EditableType("Meta" + name, namespace, METATYPE, typeParameters, superType.getType(), null, stringBundle);
    }

    public @NotNull Set<String> getDeclaredMethodNames() {
        return methods == null ? Collections.<String>emptySet() : methods.keySet();
    }

    /**
     * Raw write with no read-only check and no value checks; set, reset and loadOwnProperties
     * reach it after their own checks.
     */
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
        if ("name".equals(propertyName)) {
            name = (String) value;
        } else if ("abstract".equals(propertyName)) {
            // Compared by identity with Boolean.TRUE, so null or any other object gives false.
            abstractType = value == Boolean.TRUE;
        } else if ("access".equals(propertyName)) {
            access = (KeyedObject) value;
        } else if ("imports".equals(propertyName)) {
            @SuppressWarnings("unchecked")
            List<String> tmp = (List<String>) value;
            imports = tmp;
        } else if ("description".equals(propertyName)) {
            // The key is built from the current name, so it depends on any name change made
            // earlier; with no bundle the value is dropped.
            if (stringBundle != null) {
                MutableStringBundle sb = (MutableStringBundle) stringBundle;
                String key = "object." + name + ".description";
                if (value == null) {
                    sb.removeKey(key);
                } else {
                    sb.setBlockRichText(key, (BlockRichText) value);
                }
            }
        } else if ("typeParameters".equals(propertyName)) {
            @SuppressWarnings("unchecked")
            DataList<Type> tmp = (DataList<Type>) value;
            typeParameters = tmp;
        } else if ("superType".equals(propertyName)) {
            superType = (Type) value;
        } else if ("interfaces".equals(propertyName)) {
            @SuppressWarnings("unchecked")
            DataList<Type> tmp = (DataList<Type>) value;
            interfaces = tmp;
        } else if ("namespace".equals(propertyName)) {
            namespace = (Namespace) value;
        } else if ("resolvablePath".equals(propertyName)) {
        } else if ("instanceClass".equals(propertyName)) {
            instanceClassName = (String) value;
        } else if ("properties".equals(propertyName)) {
        } else if ("declaredProperties".equals(propertyName)) {
            // buildMap turns the list into a map keyed by member name, and null clears the field.
            properties = buildMap(value);
        } else if ("methods".equals(propertyName)) {
        } else if ("declaredMethods".equals(propertyName)) {
            methods = buildMap(value);
        } else if ("events".equals(propertyName)) {
        } else if ("declaredEvents".equals(propertyName)) {
            events = buildMap(value);
        } else if ("staticInstances".equals(propertyName)) {
            @SuppressWarnings("unchecked")
            DataList<Structure> tmp = (DataList<Structure>) value;
            staticInstances = tmp;
        } else if (property.get("localized") == Boolean.TRUE) {
            if (stringBundle != null) {
                MutableStringBundle sb = (MutableStringBundle) stringBundle;
                String key = getPropertyKey(propertyName);

                if (value == null) {
                    sb.removeKey(key);
                } else if (value instanceof  BlockRichText) {
                    sb.setBlockRichText(key, (BlockRichText) value);
                } else {
                    sb.setString(key, (String) value);
                }
            }
        } else {
            // The values map is created lazily; null removes the key, so isSet then reports false.
            if (value == null) {
                if (values != null) values.remove(propertyName);
            } else {
                if (values == null) values = new HashMap<String, Object>();
                values.put(propertyName, value);
            }
        }
    }

    protected void emitPropertyChanged(@NotNull String name, @Nullable Object value) {
        // Listeners receive the arguments in the order value, property name, source object.
        emitEvent("propertyChanged", new Object[]{value, name, this});
    }

    @Override
    protected void clearOwnPropertyValues() {
        // Localized values live in the bundle rather than in the field state that the superclass
        // clears, so they are removed here first.
        deleteLocalizedProperties();

        super.clearOwnPropertyValues();
    }

    /**
     * When assertions are on, the value's runtime type must be assignable to the property's value
     * type, and null is rejected for non-nullable properties.
     */
    private void set(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
        if (ASSERTIONS_ENABLED) {
            Type objectType = ObjectUtils.getType(value);
            Type valueType = property.getValueType();
            if (!valueType.isAssignableFrom(objectType)) {
                throw new IllegalArgumentException("Incorrect type for value of property '" + property +
                        "', expecting '" + valueType + "' found '" + objectType + '\'');
            }

            if (value == null && !property.isNullable()) {
                throw new IllegalArgumentException("Incorrect assignment of null value to non-nullable property '" +
                        property + '\'');
            }
        }

        // A setter accessor takes over the write completely, so setImpl is not called for that
        // property.
        Accessor accessor = property.getSetter();
        if (accessor != null) {
            accessor.invoke(this, new Object[]{value});
        } else {
            // A getter without a setter marks a computed, read-only property, which cannot be
            // stored directly.
            if (property.getGetter() != null) {
                throw new IllegalStateException("The property '" + propertyName + "' is read-only");
            }

            setImpl(property, propertyName, value);
        }
    }

    /**
     * Removes the description key and every localized key of the metatype's properties; callers
     * must call store on the bundle to persist the removal.
     */
    private void deleteLocalizedProperties() {
        if (stringBundle != null) {
            MutableStringBundle sb = (MutableStringBundle) stringBundle;

            sb.removeKey("object." + name + ".description");

            for (Property p : type.getAllProperties()) {
                if (p.get("localized") == Boolean.TRUE) {
                    sb.removeKey(getPropertyKey(p.getName()));
                }
            }
        }
    }

    /**
     * Transient, null and unset properties are skipped. Unless a property is marked reference,
     * lists are deep-copied through deepCloneList and Writable values through ObjectReader;
     * references and other values are shared.
     */
    private static void clonePropertyValues(@NotNull Editable original, @NotNull Editable clone) throws CloneException {
        for (Property p : original.getType().getAllProperties()) {
            if (p.get("transient") == Boolean.TRUE) continue;

            Type valueType = p.getValueType();
            Object value = original.get(p);

            if (value == null || !original.isSet(p)) continue;

            if (p.get("reference") != Boolean.TRUE) {
                if (value instanceof List) {
                    value = deepCloneList(valueType, (List<?>) value);
                } else if (value instanceof Writable) {
                    Writable w = (Writable) value;

                    value = ObjectReader.deepClone(w);
                }

            }

            clone.set(p, value);
        }
    }

    @NotNull
    private static <T> DataList<T> deepCloneList(@NotNull Type valueType, @NotNull List<?> list)
            throws CloneException {
        // The new list takes the given element type and the source size as its initial capacity;
        // items that are not Writable are shared, not copied.
        DataList<T> copy = new ArrayDataList<T>(valueType, list.size());

        @SuppressWarnings("unchecked")
        T tmp;
        for (Object item : list) {
            if (item instanceof Writable) {
                item = ObjectReader.deepClone((Writable) item);
            }

            tmp = (T) item;

            copy.add(tmp);
        }

        return copy;
    }

    @NotNull
    private Writable cloneInstance(@NotNull Structure instance) {
        // The new instance belongs to this type, so its properties come from this type's property
        // list, not the source instance's type.
        KeyedObject clone = new KeyedObject(this);

        // Localized properties are skipped because their values live in string bundles; every
        // other property is copied as returned by get, including null.
        for (Property property : getAllProperties()) {
            if (property.get("localized") == Boolean.TRUE) {
                continue;
            }
            clone.set(property, instance.get(property));
        }

        return clone;
    }

    private void loadOwnProperties(@NotNull Writable object) {
        //The source type and this type might be different. All non-transient set properties from the source type are
        //copied to this object.
        Type type = object.getType();

        for (Property property : type.getAllProperties()) {
            if (property.get("transient") != Boolean.TRUE && object.isSet(property)) {
                // Calls setImpl directly because set would throw on this read-only type.
                setImpl(property, property.getName(), object.get(property));
            }
        }
    }

    private void compileAccessors(@NotNull Map<String, Resolvable> resolvedImports,
            @NotNull Collection<AccessorImpl> collection) {
        for (AccessorImpl accessor : collection) {
            // Accessors compile against the imports resolved once in compile; any log entry, error
            // or warning, is logged.
            CompilationLog log = accessor.compile(resolvedImports);
            List<String> entries = log.getEntries();
            // Each accessor is compiled even after an earlier one fails. An ERROR state is never
            // replaced by a later warning.
            if (!entries.isEmpty()) {
                if (log.hasErrors()) {
                    state = ObjectState.ERROR;
                } else if (log.hasWarnings() && state != ObjectState.ERROR) {
                    state = ObjectState.WARNING;
                }

                // The character is joined to etter, giving setter or getter, e.g. setter for
                // property 'total'; problems are logged at warn level even when they are errors.
                LOG.warn("Errors compiling " + (accessor.isSetter() ? 's' : 'g') + "etter for property '" +
                        accessor.getProperty().getName() + "' in '" + getResolvablePath() + "':\n\t" +
                        StringUtils.join(entries, "\n\t"));
            }
        }
    }

    private void compileMethods(@NotNull Map<String, Resolvable> resolvedImports,
            @NotNull Collection<StandardMethod> collection) {
        for (StandardMethod method : collection) {
            // Methods without a script are skipped and keep their current handler.
            String script = method.getScript();
            if (script != null) {
                ScriptMethodHandler handler = new ScriptMethodHandler(method);
                // The handler is installed before compiling, so the method keeps the new handler
                // even when compilation reports errors.
                method.setMethodHandler(handler);

                CompilationLog log = handler.compile(resolvedImports);
                List<String> entries = log.getEntries();

                if (!entries.isEmpty()) {
                    if (log.hasErrors()) {
                        state = ObjectState.ERROR;
                    } else if (log.hasWarnings() && state != ObjectState.ERROR) {
                        state = ObjectState.WARNING;
                    }

                    LOG.warn("Errors compiling method '" + method.getName() + "' in '" + getResolvablePath() +
                            "':\n\t" + StringUtils.join(entries, "\n\t"));
                }
            }
        }
    }

    @Nullable
    private <T extends BaseTypeMember> Map<String, T> buildMap(@Nullable Object value) {
        // null yields null so that setImpl clears the member map.
        if (value == null) return null;

        @SuppressWarnings("unchecked")
        List<T> tmp = (List<T>) value;
        Map<String, T> map = new LinkedHashMap<String, T>();
        for (T item : tmp) {
            updateContainer(item);
            // For duplicate names the later item replaces the earlier value but keeps the first
            // item's position in insertion order.
            map.put(item.getName(), item);
        }

        return map;
    }

    /**
     * Passes every call to the wrapped log; only warn and error calls set the flags that
     * resolveImports reads afterwards.
     */
    private static class LogWrapper implements Log {
        private final Log wrappedLog;
        private boolean hasError;
        private boolean hasWarn;

        public LogWrapper(@NotNull Log log) {
            this.wrappedLog = log;
        }

        public boolean hasError() {
            return hasError;
        }

        public boolean hasWarn() {
            return hasWarn;
        }

        @Override
        public boolean isDebugEnabled() {
            return wrappedLog.isDebugEnabled();
        }

        @Override
        public boolean isErrorEnabled() {
            return wrappedLog.isErrorEnabled();
        }

        @Override
        public boolean isFatalEnabled() {
            return wrappedLog.isFatalEnabled();
        }

        @Override
        public boolean isInfoEnabled() {
            return wrappedLog.isInfoEnabled();
        }

        @Override
        public boolean isTraceEnabled() {
            return wrappedLog.isTraceEnabled();
        }

        @Override
        public boolean isWarnEnabled() {
            return wrappedLog.isWarnEnabled();
        }

        @Override
        public void trace(Object o) {
            wrappedLog.trace(o);
        }

        @Override
        public void trace(Object o, Throwable throwable) {
            wrappedLog.trace(o, throwable);
        }

        @Override
        public void debug(Object o) {
            wrappedLog.debug(o);
        }

        @Override
        public void debug(Object o, Throwable throwable) {
            wrappedLog.debug(o, throwable);
        }

        @Override
        public void info(Object o) {
            wrappedLog.info(o);
        }

        @Override
        public void info(Object o, Throwable throwable) {
            wrappedLog.info(o, throwable);
        }

        @Override
        public void warn(Object o) {
            // The flag is set before delegating, so a warning is recorded even when the wrapped
            // log has warn level disabled.
            hasWarn = true;
            wrappedLog.warn(o);
        }

        @Override
        public void warn(Object o, Throwable throwable) {
            hasWarn = true;
            wrappedLog.warn(o, throwable);
        }

        @Override
        public void error(Object o) {
            // Only error calls set hasError; fatal calls just delegate.
            hasError = true;
            wrappedLog.error(o);
        }

        @Override
        public void error(Object o, Throwable throwable) {
            hasError = true;
            wrappedLog.error(o, throwable);
        }

        @Override
        public void fatal(Object o) {
            wrappedLog.fatal(o);
        }

        @Override
        public void fatal(Object o, Throwable throwable) {
            wrappedLog.fatal(o, throwable);
        }
    }
}
