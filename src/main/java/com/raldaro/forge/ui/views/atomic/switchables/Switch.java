package com.raldaro.forge.ui.views.atomic.switchables;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.entities.CustomView;
import com.raldaro.forge.ui.core.runtime.ViewFactory;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Switch show only one view at a time. The host can switch between the set
 * of views.
 */
public class Switch extends BaseSwitchable {
    /**
     * Construct a new instance that is a child of its parent container, but not
     * part of layout.
     *
     * @param type      the type information for the view
     * @param id        the unique identifier of the view in its container
     * @param container the parent container, used for tracking
     */
    public Switch(@NotNull final Type type,
                  @NotNull final String id,
                  @NotNull final Container container) {
        super(type, id, container);
    }

    /**
     * Set the current child in this {@code Switch}.
     *
     * @param definition the definition for the child
     */
    public void setView(@Nullable final Type definition) {
        // The repaint comes first so the client is asked for fresh view data with the new child's
        // spec.
        repaint();

        if (current != null) {
            current.suspend();
        }
        // A null definition leaves the Switch with no current view.
        if (definition == null) {
            current = null;
        } else {
            // The old view is only suspended. The new one is created with this Switch as its
            // container.
            current = ViewFactory.create(definition.getResolvablePath(), Switch.this, definition);

            // A child created after the bundle was set gets it here. An earlier child got it
            // through setPersistenceBundle.
            if (persistenceBundle != null) {
                current.setPersistenceBundle(persistenceBundle);
            }
        }
    }

   /**
    * Only CustomView children have persisted state to load. Anything else is ignored.
    */
   public void loadViewPersistedState(){
       if(current instanceof CustomView){
           ((CustomView)current).loadPersistedState();
       }
   }

    @Override
    protected void setImpl(@NotNull final Property property,
                           @NotNull final String propertyName,
                           @Nullable final Object value) {
        if ("view".equals(propertyName)) {
            setView((Type) value);
        } else {
            super.setImpl(property, propertyName, value);
        }
    }

    @Override
    @NotNull
    public Map<String, ?> getClientSpec() {
        return buildClientSpec("Switch");
    }

    @Override
    protected Object getViewData() {
        final Map<String, Object> data = new HashMap<>();
        // With no current view an empty map is sent, without a "spec" entry.
        if (current != null) {
            data.put("spec", current.getClientSpec());
        }
        return data;
    }
}
