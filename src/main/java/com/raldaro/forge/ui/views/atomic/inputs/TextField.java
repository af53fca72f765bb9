/*
 * Text input with a password mode that can be set directly or through the "passwordMode" property.
 * A change triggers a repaint, and the flag reaches the client in the view data. The client spec
 * is built as "TextField", with cellEditorMode under "config".
 */
package com.raldaro.forge.ui.views.atomic.inputs;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.entities.Container;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextField extends BaseTextInput
{
    protected boolean passwordMode;

    public TextField(@NotNull final Type type, @NotNull final String id, @NotNull final Container container) {
        super(type, id, container);
    }

    public void setPasswordMode(final boolean passwordMode)
    {
        // Setting the same value again does not repaint.
        if (this.passwordMode != passwordMode) {
            this.passwordMode = passwordMode;
            repaint();
        }
    }

    @Override
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value)
    {
        // Only Boolean.TRUE turns the mode on; null or any other value turns it off.
        if ("passwordMode".equals(propertyName))
            setPasswordMode(Boolean.TRUE.equals(value));
        else
            super.setImpl(property, propertyName, value);
    }

    @Override
    protected Map<String, Object> getViewData()
    {
        Map<String, Object> data = super.getViewData();
        if (data == null)
            data = new HashMap<String, Object>();
        // The key is sent only while the mode is on, so the client finds it absent rather than
        // false.
        if (passwordMode)
            data.put("passwordMode", true);

        return data;
    }

    @Override
    @NotNull
    public Map<String, ?> getClientSpec()
    {
        final Map<String, Object> viewSpec = buildClientSpec("TextField");
        viewSpec.put("config", cellEditorMode);
        return viewSpec;
    }}
