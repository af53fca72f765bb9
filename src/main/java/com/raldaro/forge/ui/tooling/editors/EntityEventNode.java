/*
 * Table row for one event together with its listener, as built by EntityEventModel. The
 * propertyName field holds the child spec name the event belongs to, or null for the entity's own
 * events, and getImpl exposes both fields as the "propertyName" and "listener" properties.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.Event;
import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.module.listeners.EventListenerDefinition;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class represents an entity event with its listener.
 */
public class EntityEventNode extends BaseTableNode<Event> {
    private final static Type TYPE =
            (Type) Constants.NAMESPACE.getObject("EntityEventNode");

    private String propertyName;
    /**
     * EntityEventModel.updateListener replaces this when the script changes; null means no
     * listener.
     */
    private EventListenerDefinition listener;

    /**
     * Constructs an {@code EntityEventNode}.
     * @param event        the event to show
     */
    public EntityEventNode(@NotNull Event event, @Nullable String propertyName,
                           @Nullable EventListenerDefinition listener) {
        super(TYPE, event);
        this.propertyName = propertyName;
        this.listener = listener;
    }

    @Override
    @Nullable
    protected Object getPropertyValue(@NotNull String property, @NotNull Locale locale) {
        // The "name" column reads the event's name directly.
        if("name".equals(property)) {
            return object.getName();
        } else {
            return super.getPropertyValue(property, locale);
        }
    }

    public void setListener(@Nullable EventListenerDefinition listener) {
        this.listener = listener;
    }

    @Nullable
    public EventListenerDefinition getListener() {
        return listener;
    }

    @Override
    public Type getTypeEditor() {
        // The DeclaredEventEditor type is resolved once and cached in typeEditor;
        // getEventNodeActions offers its extra action only when this returns non-null.
        if (typeEditor == null) {
            typeEditor = (Type) NameRegistry.getObject("forge.ide.editor.entity.DeclaredEventEditor");
        }
        return typeEditor;
    }

    @Override
    protected Object getImpl(@NotNull Property property, @NotNull String pName, @Nullable Locale locale) {
        if  ("propertyName".equals(pName)) {
            return propertyName;
        } else if  ("listener".equals(pName)) {
            return listener;
        }
        return super.getImpl(property, pName, locale);
    }
}
