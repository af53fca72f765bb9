/*
 * Supplies a list model of one module's views for a list component. The module must be set with
 * setModule before nodes are requested. getNodes drops views rejected by the optional filter,
 * sorts the rest for the caller's locale, and puts a null entry first. Every other method treats
 * null as the "none" choice, which has an empty id and localized "(none)" text.
 */
package com.raldaro.wcf.portal.editors.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.filter.EntityFilter;
import com.raldaro.wcf.core.module.util.DefinitionComparator;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.listview.ListModel;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * List model of a module's views, optionally filtered, with a leading 'none' entry.
 */
public class ModuleViewsModel implements ListModel<View> {
    /**
     * When null, as with the no-argument constructor, every view of the module is listed.
     */
    private final EntityFilter<View> filter;

    private Module module;

    public ModuleViewsModel() {
        this.filter = null;
    }

    public ModuleViewsModel(@NotNull EntityFilter<View> filter) {
        this.filter = filter;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    @Nullable
    @Override
    public View getNode(@NotNull String nodeId) {
        try {
            // A view id that the module does not define gives null rather than an exception.
            return this.module.getView(nodeId);
        } catch (DefinitionNotFoundException e) {
            return null;
        }
    }

    @NotNull
    @Override
    public Collection<View> getNodes(@NotNull ComponentContext componentContext) {
        List<View> views = this.module.getViews();
        if (this.filter != null) {
            for (Iterator<View> it = views.iterator(); it.hasNext(); ) {
                View view = it.next();
                if (!this.filter.accept(view, componentContext))
                    it.remove();
            }
        }

        // Sorting happens before the null entry is added, so the comparator never sees null and
        // "none" stays at index 0.
        Collections.sort(views, DefinitionComparator.getInstance(componentContext.getLocale()));
        views.add(0, null);    // add 'none' option
        return views;
    }

    @NotNull
    @Override
    public String getUniqueId(@Nullable View node) {
        // The "none" entry's id is the empty string, and getNode looks up this id like any other.
        return (node == null) ? "" : node.getId();
    }

    @NotNull
    @Override
    public String getText(@Nullable View node, ComponentContext componentContext) {
        Locale locale = componentContext.getLocale();
        return (node == null) ? Constants.I18N.getString(locale, "(none)") : node.getDisplayName(locale);
    }

    @Nullable
    @Override
    public String getTooltip(@Nullable View node, @NotNull ComponentContext componentContext) {
        // The "none" entry has no tooltip.
        return (node == null) ? null : node.getContextHelp(componentContext.getLocale());
    }

    @NotNull
    @Override
    public String getEmptyMessage(@NotNull Locale locale) {
        return Constants.I18N.getString(locale, "noViewsInModule");
    }

    @NotNull
    @Override
    public String[] getStyles(@Nullable View node) {
        return NO_STYLES;
    }
}
