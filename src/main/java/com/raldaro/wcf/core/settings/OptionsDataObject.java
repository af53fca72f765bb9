/*
 * Holds settings values that can fall back to a parallel defaults object, and notifies weakly held
 * listeners of each write. Nested settings objects are linked to the matching child of the
 * fallback whenever they are stored or the fallback is set, so the chain of defaults follows the
 * property tree. Reading a missing property whose type is in the wcf.settings namespace creates
 * and stores an empty nested object, so such a read also writes and fires a change event.
 */
package com.raldaro.wcf.core.settings;

import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.SimpleWritableDataObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OptionsDataObject extends SimpleWritableDataObject {
	//Listeners are held weakly and notified of property changes on this object
    private final List<WeakReference<PropertyChangeListener>> changeListeners = new ArrayList<WeakReference<PropertyChangeListener>>();  
    /**
     * Source of defaults: getDefault reads from it, and nested settings values are linked to its
     * same-named children.
     */
    private OptionsDataObject fallback;

    public OptionsDataObject(@NotNull Type type) {
        super(type);
    }

    protected OptionsDataObject(@NotNull Type type, @Nullable String id) {
        super(type, id);
    }

    @Override
    public void set(@NotNull String propertyName, @Nullable Object value) {
        super.set(propertyName, value);
        // Links a stored nested settings object to the fallback's value for the same property, so
        // defaults follow the nesting one level at a time.
        if (fallback !=null && value instanceof OptionsDataObject) {
            ((OptionsDataObject)value).setFallback((OptionsDataObject)fallback.get(propertyName));
        }
        // A null write reports whatever get now returns for the name, rather than null.
        firePropertyChanged(propertyName, value!=null ? value : get(propertyName));
    }

    public void addPropertyChangeListener(@NotNull PropertyChangeListener listener) {
        synchronized(changeListeners) {
            // There is no duplicate check, so a listener added twice is notified twice per change.
            changeListeners.add(new WeakReference<PropertyChangeListener>(listener));
        }
    }

    public void removePropertyChangeListener(@NotNull PropertyChangeListener listener) {
        synchronized(changeListeners) {
            Iterator<WeakReference<PropertyChangeListener>> it = changeListeners.iterator();
            while (it.hasNext()) {
                WeakReference<PropertyChangeListener> ref = it.next();
                PropertyChangeListener l = ref.get();
                if (l==null) {
                    it.remove();
                } else if (l==listener) {
                    it.remove();
                    // Stops at the first match, so each call removes one registration; cleared
                    // references seen before the match are pruned.
                    return;
                }
            }
        }
    }
    
    /**
     * Checks whether this object holds no values other than nested options objects that are themselves empty.
     * @return true if we have no data
     */
    boolean isEmpty() {
        // For example, a map holding only an empty nested settings object counts as empty, while a
        // map holding a string, or a nested object with data, does not.
        if (!values.isEmpty()) {
            for (Object value : values.values()) {
                if (!(value instanceof OptionsDataObject && ((OptionsDataObject)value).isEmpty()))
                    return false;
            }
        }
        return true;
    }

    void setFallback(OptionsDataObject defaults) {
        fallback = defaults;
        // Re-links nested settings objects that are already present, so children created before
        // the fallback was set also inherit from it.
        for (Map.Entry<String,Object> e : values.entrySet()) {
            Object value = e.getValue();
            if (value instanceof OptionsDataObject) {
                ((OptionsDataObject)value).setFallback((OptionsDataObject)fallback.get(e.getKey()));
            }
        }
    }

    @Override
    @Nullable
    protected Object getValue(@NotNull Property property, @Nullable SpecificTimeRange timeRange) {
        Type valueType = property.getValueType();
        if ("wcf.settings".equals(valueType.getNamespace())) {
            String propertyName = property.getName();
            // A missing nested settings property is created, linked to the fallback and stored
            // through set, which also fires a change event; the first read therefore returns a new
            // empty object rather than nothing.
            if (!values.containsKey(propertyName)) {
                OptionsDataObject value = new OptionsDataObject(valueType);
                if (fallback !=null)
                    value.setFallback((OptionsDataObject)fallback.get(property, null, null));
                set(propertyName, value);
                return value;
            }
        }
        return super.getValue(property, timeRange);
    }

    @Nullable
    protected Object getDefault(@NotNull Property property) {
        // With a fallback, the default is the fallback's value for the property; the property's
        // declared default applies only when there is no fallback.
        return fallback !=null ? fallback.get(property, null, null) : property.getDefault();
    }

    /**
     * Fires a propertyChanged event to all our registered PropertyChangeListeners
     * @param name the name of the property that changed
     * @param value the new value of the property
     */
    private void firePropertyChanged(@NotNull String name, @Nullable Object value) {
        // Listeners run while the list lock is held; cleared references are removed in the same
        // pass.
        synchronized(changeListeners) {
            PropertyChangeEvent event = new PropertyChangeEvent(this, name, value);
            Iterator<WeakReference<PropertyChangeListener>> it = changeListeners.iterator();
            while (it.hasNext()) {
                WeakReference<PropertyChangeListener> ref = it.next();
                PropertyChangeListener l = ref.get();
                if (l==null)
                    it.remove();
                else
                    l.optionChanged(event);
            }
        }
    }
}
