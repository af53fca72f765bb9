/*
 * Maps each activity constant onto the data object of the same name in the registered
 * forge.ui.main.Activity type. That object is looked up lazily on first use, and its localized
 * name is read in the current runtime locale.
 */
package com.raldaro.forge.ui.views;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.context.ContextManager;
import com.raldaro.forge.ui.core.context.RuntimeContext;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data wrapper for forge.ui.main.Activity enum.
 */
@SuppressWarnings("UnusedDeclaration")
public enum Activity {
    SUMMARIZE, MONITOR, INVESTIGATE, OPTIMIZE, PLAN, REPORT, ADMINISTER;

    public static final Type TYPE = (Type) NameRegistry.getObject("forge.ui.main.Activity");

    private Structure dataObject;

    @Nullable
    public String getDisplayName() {
        // Falls back to the root locale when no runtime context is available, so the name can
        // still be read outside a context.
        Locale locale = Locale.ROOT;
        RuntimeContext context = ContextManager.getContextIfAvailable();
        if (context != null) locale = context.getLocale();
        return (String) getDataObject().get("name", locale);
    }

    @NotNull
    public Structure getDataObject() {
        if (dataObject == null) {
            dataObject = (Structure) TYPE.get(name());
            assert dataObject != null : "Missing activity in forge.ui.main.Activity: " + name();
        }
        return dataObject;
    }

}
