/*
 * Base class for named definitions that live in a namespace. Each carries a name, a namespace, a
 * derived qualified path, a timestamp, a state, an access object and a deprecated flag, all read
 * and written through the name-keyed getImpl, setImpl and isSet dispatch. A definition becomes
 * read-only once setup runs or its namespace reports it added; after that the public set methods
 * throw, and only loadProperties may refresh its values. Being added to a namespace also registers
 * it with the type index manager, and removal or a namespace unload takes it out again.
 */
package com.raldaro.forge.ui.core.module.base;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.NamespaceAware;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.util.BaseWritable;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.editable.Editable;
import com.raldaro.forge.ui.core.data.editable.EditableNamespace;
import com.raldaro.forge.ui.core.data.editable.EditableType;
import com.raldaro.forge.ui.core.data.editable.MutableStringBundle;
import com.raldaro.forge.ui.core.data.editable.ObjectState;
import com.raldaro.forge.ui.core.data.editable.TransientStringBundle;
import com.raldaro.forge.ui.core.serializers.CloneException;
import com.raldaro.forge.ui.core.serializers.NeedsSetup;
import com.raldaro.forge.ui.core.serializers.ObjectReader;

import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Definition extends BaseWritable implements Editable, NeedsSetup, NamespaceAware {

	//  ======================================================================
	//  Instance fields
	//  ======================================================================

	/**
	 * The name of the current definition.
	 */
	protected String name;

	/**
	 * The namespace the definition is added to.
	 */
	protected EditableNamespace namespace;

	/**
	 * The qualifiedName of the current definition(namespace.name)
	 */
	protected String qualifiedName;

	/**
	 * The last modification time of the definition
	 */
	protected Date timestamp;

	/**
	 * State of the definition
	 */
	protected ObjectState state = ObjectState.VALID;

	/**
	 * Whether the definition is read-only.
	 */
	protected boolean readOnly;

	/**
	 * the {@link KeyedObject} representing the access right of the current definition.
	 */
	protected KeyedObject access;

	/**
	 * If the definition is deprecated or not.*
	 */
	protected boolean deprecated;
	/**
	 * The map with the localized strings in the current definition
	 */
	protected MutableStringBundle stringBundle;

	//  ======================================================================
	//  Constructors
	//  ======================================================================

	protected Definition(@NotNull Type type) {
		super(type);
	}

	protected Definition(@NotNull Type type, @NotNull String name) {
		super(type);
		this.name = name;
		// Lets subclasses build their keys from the name straight away; the prefix is "object."
		// plus the name plus a dot, so the name "save" gives "object.save.".
		updateKeys();
	}

	//  ======================================================================
	//  NameAware interface methods
	//  ======================================================================

	@Override
	@NotNull
	public String getResolvableName() {
		return name;
	}

	//  ======================================================================
	//  Public methods
	//  ======================================================================

	/**
	 * Returns this definitions name.
	 *
	 * @return the definitions name
	 */
	@NotNull
	public String getName() {
		return name;
	}

	/**
	 * Sets this definitions namespace and takes over its string bundle.
	 *
	 * @param namespace the new namespace of this definition
	 */
	public void setNamespace(@NotNull EditableNamespace namespace) {
		this.namespace = namespace;
		// Must come after the namespace assignment, because the qualified name is built from the
		// new namespace's path plus the name.
		updateQualifiedName();
		// From here on, localized strings go through whatever bundle the namespace returns rather
		// than a bundle owned by this definition.
		stringBundle = namespace.getStringBundle();
	}

	@NotNull
	public Definition deepClone(@NotNull Type targetType) throws CloneException {
		// This is checked only when assertions are enabled; the clone comes from the no-argument
		// deepClone whatever targetType is.
		assert targetType.isAssignableFrom(type) : "The target type '" + targetType + "' is not assignable from '" + type + '\'';
		return (Definition) deepClone();
	}

	//  ======================================================================
	//  Resolvable interface methods
	//  ======================================================================

	@Override
	@NotNull
	public EditableNamespace getNamespace() {
		return namespace;
	}

	@Override
	@NotNull
	public String getResolvablePath() {
		// Returns the value built by updateQualifiedName, so namespace path "app.ui" and name
		// "logo" give "app.ui.logo". It stays null until a namespace has been set.
		return qualifiedName;
	}

	@Override
	@Nullable
	public Date getTimestamp() {
		return timestamp;
	}

	@Override
	public void setTimestamp(@Nullable Date timestamp) {
		this.timestamp = timestamp;
		// A change event fires on every call, even when the new timestamp equals the old one.
		emitPropertyChanged("timestamp", timestamp);
	}

	@Override
	@NotNull
	public ObjectState getState() {
		return state;
	}

	@Override
	public void setState(@NotNull ObjectState state) {
		boolean previousValid = isValid();
		this.state = state;
		// The definition goes back into the index manager only on a change from invalid to valid,
		// and only when it is read-only, which setup and objectAdded make it.
		if (!previousValid && isValid() && readOnly) {
			EditableType.addItemToIndexManager(this);
		}
	}

	@Override
	public boolean isValid() {
		// Valid means the state sorts before ERROR in enum order, so ERROR and any constant
		// declared after it count as invalid.
		return state.compareTo(ObjectState.ERROR) < 0;
	}

	/**
	 * Stores the current definition to its namespace.
	 *
	 * @return boolean which indicates if the definition is stored successfully.
	 * @see com.raldaro.forge.ui.core.module.base.Definition#objectStored()
	 */
	public boolean store() {
		// The namespace must be set before this call, or it fails with a NullPointerException.
		return namespace.storeObject(this);
	}

	/**
	 * Removes the current definition from its namespace.
	 *
	 * @return boolean which indicates if the definition is deleted successfully.
	 */
	public boolean delete() {
		return namespace.removeObject(this);
	}

	//  ======================================================================
	//  Editable interface methods
	//  ======================================================================

	@Override
	@NotNull
	public <T extends Editable> T deepClone() throws CloneException {
		// Copies through the object reader, then reattaches the original namespace, which also
		// recomputes the qualified name.
		final Definition clone = ObjectReader.deepClone(this);
		if (namespace != null) {
			clone.setNamespace(namespace);
		}
		// Replaces the bundle that setNamespace just assigned with a new transient bundle built on
		// this namespace, which may be null.
		clone.stringBundle = new TransientStringBundle(namespace);
		for (Property property : type.getProperties()) {
			if (property.get("localized") == Boolean.TRUE) {
				String propertyName = property.getName();
				// Each localized property is read from this object at Locale.ROOT and set on the
				// clone through setImpl, so its values reach the clone's new bundle.
				clone.setImpl(property, propertyName, getImpl(property, propertyName, Locale.ROOT));
			}
		}
		//noinspection unchecked
		return (T) clone;
	}

	/**
	 * This is used to (re)load an object.
	 *
	 * @param definition the definition which will be loaded to this.
	 */
	@Override
	public void loadProperties(@NotNull Editable definition) {
		// Only a read-only definition of exactly the same type can be reloaded; because equals is
		// used, a subtype counts as a different type.
		if (!definition.getType().equals(type)) {
			throw new IllegalArgumentException("The definition is from a different type");
		} else if (!readOnly) {
			throw new IllegalStateException("This method is valid only on read-only objects");
		}
		// Taken out of the index before its values change and put back afterwards, so the index
		// manager sees it leave with the old values and return with the new ones.
		EditableType.removeItemFromIndexManager(this);
		for (Property property : type.getAllProperties()) {
			Object accessValue = property.get("access");
			// Properties whose access attribute holds anything other than READ_WRITE are left
			// untouched.
			if (accessValue == null || accessValue == StandardType.READ_WRITE) {
				// Only do this for read-write or default properties. Make sure we set nulls
				setImpl(property, property.getName(), definition.isSet(property) ? definition.get(property) : null);
			}
		}
		EditableType.addItemToIndexManager(this);
	}

	//  ======================================================================
	//  NeedSetup interface methods
	//  ======================================================================

	@Override
	public void setup(@Nullable Object setupData) {
		// After setup, the public set overloads throw; values then change only through setImpl,
		// for example in loadProperties.
		readOnly = true;
	}

	//  ======================================================================
	//  NamespaceAware interface methods
	//  ======================================================================
	@Override
	public void objectAdded(@NotNull Namespace ns) {
		// A definition with no namespace adopts the one it is added to. One already bound must be
		// added to an equal namespace, or it throws before it is marked read-only or indexed.
		if (namespace == null) {
			setNamespace((EditableNamespace) ns);
		} else if (!namespace.equals(ns)) {
			throw new IllegalStateException("Definition added to the wrong namespace: " + ns.getResolvablePath());
		}
		readOnly = true;
		EditableType.addItemToIndexManager(this);
	}

	public void objectStored() {
		// Nothing to do by default
	}

	@Override
	public void objectRemoved() {
		// Removal only takes the definition out of the index; the fields keep their values.
		EditableType.removeItemFromIndexManager(this);
	}

	public void namespaceUnloaded() {
		EditableType.removeItemFromIndexManager(this);
	}

	//  ======================================================================
	//  TypedObject interface methods  
	//  ======================================================================

	@Override
	public void set(@NotNull Property property, @Nullable Object value) {
		// Both set overloads guard against read-only; internal setImpl calls go around this check.
		if (readOnly) {
			throw new IllegalStateException("This object is read-only");
		}
		super.set(property, value);
	}

	@Override
	public void set(@NotNull String propertyName, @Nullable Object value) {
		if (readOnly) {
			throw new IllegalStateException("This object is read-only");
		}
		super.set(propertyName, value);
	}

	//  ======================================================================
	//  Protected methods
	//  ======================================================================

	protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
		if ("name".equals(propertyName)) {
			name = (String) value;
			updateKeys();
			if (namespace != null) {
				updateQualifiedName();
			}
		} else if ("timestamp".equals(propertyName)) {
			setTimestamp((Date) value);
		} else if ("state".equals(propertyName)) {
			// A null state resets to VALID. Otherwise the value is a structure whose "value" field
			// names an ObjectState constant, so a value of "ERROR" makes isValid return false.
			setState(value == null ? ObjectState.VALID : ObjectState.valueOf((String) ((Structure) value).get("value")));
		} else if ("namespace".equals(propertyName)) {
			// Clearing the namespace leaves qualifiedName and stringBundle as they were; only a
			// non-null value goes through setNamespace.
			if (value == null) {
				namespace = null;
			} else {
				setNamespace((EditableNamespace) value);
			}
		} else if ("resolvablePath".equals(propertyName)) {
			// Just ignore
		} else if ("access".equals(propertyName)) {
			access = (KeyedObject) value;
		} else if ("deprecated".equals(propertyName)) {
			// Only Boolean.TRUE sets the flag; null, FALSE or a value that is not a Boolean clear
			// it.
			deprecated = Boolean.TRUE == value;
		} else {
			throw new IllegalArgumentException("Unknown property: " + propertyName + ", type: " + type.getResolvablePath());
		}
	}

	@Override
	public boolean isSet(@NotNull Property property) {
		String propertyName = property.getName();
		if ("name".equals(propertyName)) {
			return name != null;
		} else if ("namespace".equals(propertyName)) {
			return namespace != null;
		} else if ("resolvablePath".equals(propertyName)) {
			return qualifiedName != null;
		} else if ("timestamp".equals(propertyName)) {
			return timestamp != null;
		} else if ("state".equals(propertyName)) {
			// State counts as set only when it differs from the VALID default.
			return state != null && state != ObjectState.VALID;
		} else if ("access".equals(propertyName)) {
			return access != null;
		} else if ("deprecated".equals(propertyName)) {
			return deprecated;
		} else {
			throw new IllegalArgumentException("Unknown property requested: " + propertyName + ", type: " + type.getResolvablePath());
		}
	}

	protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
		if ("name".equals(propertyName)) {
			return name;
		} else if ("namespace".equals(propertyName)) {
			return namespace;
		} else if ("resolvablePath".equals(propertyName)) {
			return qualifiedName;
		} else if ("timestamp".equals(propertyName)) {
			return timestamp;
		} else if ("state".equals(propertyName)) {
			return state.getDataObject();
		} else if ("access".equals(propertyName)) {
			// When no access object is stored, the property's default value is returned, while
			// isSet still reports false.
			return access != null ? access : property.getDefaultValue();
		} else if ("deprecated".equals(propertyName)) {
			return deprecated;
		} else {
			throw new IllegalArgumentException("Unknown property requested: " + propertyName + ", type: " + type.getResolvablePath());
		}
	}

	/**
	 * Runs from the Definition constructor and after each name change made through setImpl. When
	 * it runs from the constructor, subclass fields are not yet initialized.
	 */
	protected void updateKeys(@NotNull String prefix) {
		// Default implementation does nothing
	}
	//  ======================================================================
	//  Private methods
	//  ======================================================================

	private void updateKeys() {
		updateKeys("object." + name + '.');
	}

	private void updateQualifiedName() {
		// Requires a non-null namespace; callers either check for one or set it first.
		qualifiedName = namespace.getResolvablePath() + '.' + name;
	}
}
