/*
 * Hosts at most one child editor view, picked by looking up an editor type for the current
 * valueType and recreated whenever valueType changes. Writes to value, namespace, validatorClosure
 * and resolvedImports are buffered in the tmp fields and flagged in changes. processChanges then
 * pushes them to the child, while reads of those properties go straight to the child. The child's
 * valueChanged and finished events are re-emitted as this view's own. suspend, resume, the
 * persistence bundle and repaintAll are passed down to it.
 */
package com.raldaro.forge.ui.views.atomic.inputs;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.events.Listener;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.entities.PersistenceBundle;
import com.raldaro.forge.ui.core.entities.View;
import com.raldaro.forge.ui.core.runtime.ViewFactory;
import com.raldaro.forge.ui.views.atomic.BaseAtomicView;
import com.raldaro.forge.ui.views.functions.LookupFunctions;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ValueEditorContainer extends BaseAtomicView implements Container, Listener {

    /**
     * The child editor, or null when no valueType is set or no editor type is found for it.
     */
    private View current;
    private Type valueType;

    /**
     * Held until processChanges runs; reads never return these fields, since getImpl asks the
     * child.
     */
    private Object  tmpValue;
    private Namespace tmpNamespace;
    private Function tmpValidatorClosure;
    private Map<String, Object> tmpResolvedImports;

    protected static enum Changes {
        value,
        namespace,
        validatorClosure,
        resolvedImports,
    }

    /**
     * Names the buffered properties still waiting to reach the child; each is cleared once
     * processChanges handles it.
     */
    protected final EnumSet<Changes> changes = EnumSet.noneOf(Changes.class);

    public ValueEditorContainer(@NotNull final Type type, @NotNull final String id, @NotNull final Container container) {
        super(type, id, container);
    }

    @Nullable
    public View getChild(@NotNull final String childId) {
        // Only the current child can be found, and only by its own id.
        return current != null && current.getId().equals(childId) ? current : null;
    }

    @Override
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
        if("valueType".equals(propertyName)) {
            // The same type instance is a no-op, so the child and its state are kept.
            if (this.valueType == value) return;
            this.valueType = (Type)value;
            // The old child is unhooked before it is dropped, so its events no longer reach this
            // container.
            if(this.current != null) {
                this.current.removeListener("valueChanged", this);
                this.current.removeListener("finished", this);
                this.current = null;
            }
            if (value != null) {
                final Type t = LookupFunctions.getValueEditorForType(valueType);
                if (t != null) {
                    // The new child is hooked to valueChanged and finished so handleEvent can
                    // forward them.
                    current = ViewFactory.create("valueEditor", this, t);
                    current.addListener("valueChanged", this);
                    current.addListener("finished", this);
                }
            }
            repaint();
        } else if("value".equals(propertyName)) {
            // Stored rather than sent to the child at once; processChanges delivers it.
            this.tmpValue = value;
            this.changes.add(Changes.value);
            repaint();
            addGroupedChange();
        } else if ("namespace".equals(propertyName)) {
            this.tmpNamespace = (Namespace)value;
            this.changes.add(Changes.namespace);
            repaint();
            addGroupedChange();
        } else if ("validatorClosure".equals(propertyName)) {
            this.tmpValidatorClosure = (Function)value;
            this.changes.add(Changes.validatorClosure);
            repaint();
            addGroupedChange();
        } else if ("resolvedImports".equals(propertyName)) {
            @SuppressWarnings("unchecked") Map<String, Object> tmp = (Map<String, Object>)value;
            this.tmpResolvedImports = tmp;
            this.changes.add(Changes.resolvedImports);
            repaint();
            addGroupedChange();
        } else {
            super.setImpl(property, propertyName, value);
        }
    }

    @Override
    public void processChanges() {
        super.processChanges();
        // Each flag is removed before the child check, so with no child the buffered change is
        // discarded rather than kept for a later child.
        if(this.changes.remove(Changes.value) && current != null) {
            this.current.set("value", this.tmpValue);
        }
        if(this.changes.remove(Changes.namespace) && this.current != null) {
            this.current.set("namespace", this.tmpNamespace);
        }
        if(this.changes.remove(Changes.validatorClosure) && this.current != null) {
            this.current.set("validatorClosure", this.tmpValidatorClosure);
        }
        if(this.changes.remove(Changes.resolvedImports) && this.current != null) {
            this.current.set("resolvedImports", this.tmpResolvedImports);
        }
    }

    protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
        // These properties are read from the child, not the tmp fields, so a value set but not yet
        // processed reads back the child's old one; with no child the answer is null.
        if("value".equals(propertyName) || "namespace".equals(propertyName) || "validatorClosure".equals(propertyName) || "resolvedImports".equals(propertyName)) {
            if(current != null) {
                return current.get(propertyName);
            } else {
                return null;
            }
        } else if ("valueEditor".equals(propertyName)) {
            return current;
        } else {
            return super.getImpl(property, propertyName, locale);
        }
    }

    @Override
    public void suspend() {
        // The child is suspended and unhooked along with this view, and resume restores both, so
        // nothing is forwarded while suspended.
        if (this.current != null) {
            this.current.suspend();
            this.current.removeListener("valueChanged", this);
            this.current.removeListener("finished", this);
        }
        super.suspend();
    }

    @Override
    public void resume() {
        if (this.current != null) {
            this.current.resume();
            this.current.addListener("valueChanged", this);
            this.current.addListener("finished", this);
        }
        super.resume();
    }

    @Override
    @Nullable
    protected Object getViewData() {
        // A fresh map is built on each call, and "spec" is present only while a child exists.
        final Map<String, Object> data = new HashMap<String, Object>();
        if (current != null) {
            data.put("spec", current.getClientSpec());
        }
        return data;
    }

    @NotNull
    @Override
    public Map<String, ?> getClientSpec() {
        return buildClientSpec("Switch");
    }

    @Override
    public void handleEvent(@NotNull final String eventName, final Object... arguments) {
        // The event name and arguments are passed on unchanged.
        emitEvent(eventName, arguments);
    }

    @Override
    public void setPersistenceBundle(@NotNull final PersistenceBundle persistenceBundle) {
        super.setPersistenceBundle(persistenceBundle);
        if (this.current != null) {
            this.current.setPersistenceBundle(persistenceBundle);
        }
    }

    @Override
    public void repaintAll() {
        repaint();
        if (current != null) {
            current.repaintAll();
        }
    }
}
