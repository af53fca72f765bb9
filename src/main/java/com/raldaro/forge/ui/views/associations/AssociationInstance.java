/*
 * Holds the live state of one association: its property values, its listeners and the events it
 * emits. Construction builds listeners from the definition and attaches them. initialize then
 * loads defaults, runs the initial expressions and announces initialized. Property writes notify
 * observers only on real changes, and suspend and resume detach and reattach the same listener
 * list.
 */
package com.raldaro.forge.ui.views.associations;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.ui.core.context.Environment;
import com.raldaro.forge.ui.core.lang.statements.Emitter;
import com.raldaro.forge.ui.core.module.associations.Association;
import com.raldaro.forge.ui.core.module.listeners.ListenerDefinition;
import com.raldaro.forge.ui.core.util.TimeAwareUtils;
import com.raldaro.forge.ui.views.base.BaseEntity;
import com.raldaro.forge.ui.views.listeners.ListenerFactory;
import com.raldaro.forge.ui.views.listeners.ManagedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Entity representing an instance of association.
 */
public class AssociationInstance extends BaseEntity implements Emitter {
  private final Map<String, Object> propertyValues = new HashMap<String, Object>();
  private final List<ManagedListener> listeners;

  public AssociationInstance(@NotNull Association definition) {
    super(definition);
    List<? extends ListenerDefinition> listenerDefs = definition.getListenerDefinitions();
    ListenerFactory listenerFactory = new ListenerFactory(this);
    List<ManagedListener> tmpListeners = new ArrayList<ManagedListener>(listenerDefs.size());
    for (ListenerDefinition def : listenerDefs) {
      // Each definition produces its listener through the factory visitor; a null result means no
      // listener, so nothing is attached or kept for it.
      ManagedListener listener = def.accept(listenerFactory);
      if (listener != null) {
        listener.attach();
        tmpListeners.add(listener);
      }
    }
    listeners = tmpListeners;
  }

  public void initialize() {
    loadDefaultValues();
    Association definition = (Association) type;
    // Runs after the defaults are loaded, so the initial expressions see them and can override
    // them before the initialized event.
    evaluateExpressions(this, definition.getInitialExpressions());
    emitEvent("initialized");
  }

  @Nullable
  @Override
  protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
    if ("environment".equals(propertyName)) return Environment.INSTANCE;
    // A declared property that was never set, or was set to null, returns null; an undeclared name
    // other than environment throws.
    if (type.getProperty(propertyName) != null) return propertyValues.get(propertyName);
    throw new IllegalArgumentException("Unknown property requested: " + propertyName + ", type: " + type.getResolvablePath());
  }

  @Override
  protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
    Object previous = propertyValues.get(propertyName);
    // The comparison is time-aware, and a null value removes the entry, so writing the same value
    // or clearing an absent one emits no change.
    if (!TimeAwareUtils.equalsTimeAware(previous, value)) {
      if (value == null) {
        propertyValues.remove(propertyName);
      } else {
        propertyValues.put(propertyName, value);
      }
      emitPropertyChanged(propertyName, value);
    }
  }

  public void suspend() {
    for (ManagedListener listener : listeners) listener.detach();
  }

  public void resume() {
    for (ManagedListener listener : listeners) listener.attach();
  }

  @Override
  public void processChanges() {
    emitEvent("groupedChangesApplied");
  }
}
