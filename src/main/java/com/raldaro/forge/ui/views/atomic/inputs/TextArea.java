/*
 * Text input that adds two flags, tab handling and wrapping, which are set as properties and sent
 * to the client in the view data. Its client spec is built as "TextArea", with cellEditorMode
 * under "config".
 */
package com.raldaro.forge.ui.views.atomic.inputs;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.entities.Container;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextArea extends BaseTextInput
    {

        private boolean handleTabs;
        private boolean allowWrap;

        public TextArea(@NotNull final Type type, @NotNull final String id, @NotNull final Container container) {
            super(type, id, container);
        }

        protected void setImpl(@NotNull final Property property, @NotNull final String propertyName, @Nullable final Object value)
        {
            // null gives false, and a non-Boolean value fails the cast.
            if ("handleTabs".equals(propertyName))
                handleTabs = value != null && ((Boolean) value);
            else if ("allowWrap".equals(propertyName))
                allowWrap = Boolean.TRUE == value;
            else
                super.setImpl(property, propertyName, value);
        }

        protected Map<String, Object> getViewData()
        {
            Map<String, Object> data = super.getViewData();
            // The parent may return no map, and then a fresh one carries the flags.
            if (data == null)
                data = new HashMap<String, Object>();

            // Both flags are always sent, false included.
            data.put("handleTabs", handleTabs);
            data.put("allowWrap", allowWrap);

            return data;
        }

        @NotNull
        public Map<String, ?> getClientSpec()
        {
            final Map<String, Object> viewSpec = buildClientSpec("TextArea");
            viewSpec.put("config", cellEditorMode);
            return viewSpec;
        }
    }
