package com.raldaro.forge.ui.core.module.associations;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.StandardEvent;
import com.raldaro.forge.ui.core.data.StandardProperty;
import com.raldaro.forge.ui.core.module.entitydefinitions.EntityDefinition;
import com.raldaro.forge.ui.core.module.entitydefinitions.PropertyExpression;
import com.raldaro.forge.ui.core.module.listeners.ListenerDefinition;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An entity definition that also carries listener definitions, read and written through the
 * "listeners" property.
 */
public class Association extends EntityDefinition {

	/**
	 * existing listenerDefinitions
	 */
	private List<? extends ListenerDefinition> listenerDefinitions;

	//  ======================================================================
	//  constructors
	//  ======================================================================

	/**
	 * @param name the id of the definition
	 * @param namespace the namespace which the definition is in.
	 * @param superType the type of from which {@link #getType()} could be subtype of
	 */
	public Association(@NotNull String name, @NotNull Namespace namespace, @NotNull Type superType) {
		super(name, namespace, superType);
	}


	/**
	 * @param name  the id of the definition
	 * @param namespace the namespace which the definition is in.
	 * @param superType the type of from which {@link #getType()} could be subtype of
	 */
	public Association(@NotNull String name, @NotNull Namespace namespace, @NotNull Type superType, boolean readOnly) {
		super(name, namespace, superType, readOnly);
	}

	public Association(@NotNull String name, @NotNull Namespace namespace, @Nullable DataList<? extends Type> superTypes,
			@NotNull Type superType, @Nullable String instanceClassName) {
		super(name, namespace, superTypes, superType, instanceClassName);
	}


	/**
	 * @param name the id of the association
	 * @param namespace the namespace which the association is in.
	 * @param superType the type of from which {@link #getType()} could be subtype of
	 * @param properties the list with the associations properties
	 * @param definitions the list with the associations listener definitions.
	 */
	public Association(@NotNull String name,
			@NotNull Namespace namespace,
			@NotNull Type superType,
			@Nullable List<StandardProperty> properties,
			@Nullable List<? extends ListenerDefinition> definitions) {
		// Passes no imports, event definitions or expressions, so only properties and listeners
		// are set.
		this(name, namespace, superType, null, properties, null, null, null, definitions);
	}

	//  ======================================================================
	//  constructors (for the binder)
	//  ======================================================================

	/**
	 * @param name the id of the association
	 * @param namespace the namespace which the association is in.
	 * @param superType the type of from which {@link #getType()} could be subtype of
	 * @param imports the list of imports used in the current association
	 * @param properties the list with the associations properties
	 * @param eventDefinitions the list of event defintions in the association
	 * @param initialExpressions the list of the initialization expression definitions for the association.
	 * @param registeredExpressions the list with {@link PropertyExpression}s, which will be registered on the properties of the association.
	 * @param definitions the list with the associations listener definitions.
	 */
	public Association(@NotNull String name,
			@NotNull Namespace namespace,
			@NotNull Type superType,
			@Nullable List<String> imports,
			@Nullable List<StandardProperty> properties,
			@Nullable List<StandardEvent> eventDefinitions,
			@Nullable List<? extends PropertyExpression> initialExpressions,
			@Nullable List<? extends PropertyExpression> registeredExpressions,
			@Nullable List<? extends ListenerDefinition> definitions) {
		super(name, namespace, superType, imports, properties, null, eventDefinitions,
				initialExpressions, registeredExpressions);
		// The given list is kept as is, not copied, and a null list stays null in the field.
		listenerDefinitions = definitions;
	}

	//  ======================================================================
	//  	public methods
	//  ======================================================================

	@NotNull
	public List<? extends ListenerDefinition> getListenerDefinitions() {
		// Never returns null. An unset list is answered with an empty list of the listener list
		// type, so callers can iterate without a check.
		return listenerDefinitions == null ? DataListUtils.empty(ListenerDefinition.LISTENER_LIST_TYPE) : listenerDefinitions;
	}

	//  ======================================================================
	//  	property access methods
	//  ======================================================================

	@Override
	public boolean isSet(@NotNull Property property) {
		if ("listeners".equals(property.getName())) {
			// An empty list reports unset, the same as null.
			return listenerDefinitions != null && !listenerDefinitions.isEmpty();
		} else {
			return super.isSet(property);
		}
	}

	@Override
	@Nullable
	protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
		if ("listeners".equals(propertyName)) {
			// Unlike getListenerDefinitions, this returns the raw field, which may be null.
			return listenerDefinitions;
		} else {
			return super.getImpl(property, propertyName, locale);
		}
	}

	@Override
	protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
		if ("listeners".equals(propertyName)) {
			// The cast is unchecked: a list of other elements is accepted here and fails only when
			// an element is used, while a value that is not a List throws ClassCastException.
			@SuppressWarnings({"unchecked"})
			List<? extends ListenerDefinition> tmp = (List<? extends ListenerDefinition>) value;
			listenerDefinitions = tmp;
		} else {
			super.setImpl(property, propertyName, value);
		}
	}

	//  ======================================================================
	//  	protected methods - overriding basic functionality  
	//  ======================================================================

	@Override
	protected void clearPropertyValues() {
		super.clearPropertyValues();
		// Listeners are cleared together with the other property values.
		listenerDefinitions = null;
	}

	@Override
	protected void compileScripts(@NotNull Map<String, Resolvable> resolvedImports, @NotNull Log log, boolean scriptErrorsAreFatal) {
		// The superclass scripts are compiled first. Each listener is then compiled with the same
		// resolved imports and log, and scriptErrorsAreFatal is not passed on to it.
		super.compileScripts(resolvedImports, log, scriptErrorsAreFatal);
		if (listenerDefinitions != null) {
			for (ListenerDefinition definition : listenerDefinitions) {
				compileListener(definition, resolvedImports, log);
			}
		}
	}
}
