/*
 * Keeps the chosen domains as canonical-name references and builds the choices by scanning every
 * module's associations for named domain associations. The scan in getDomains runs again on each
 * call of getAllItems, getLocalizedName and getDescription, so the choices always reflect the
 * modules present at that moment. A chosen name that no module defines stays selected, is labelled
 * with its canonical name and has no description.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.association.DomainAssociation;
import com.raldaro.wcf.core.module.references.AssociationCanonicalNameReference;
import com.raldaro.wcf.core.module.references.impl.AssociationCanonicalNameReferenceImpl;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.multiselect.MultiSelectModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The domains a view relates to, by canonical name, for choosing them in the view's properties; the choices are the domains
 * of all modules.
 */
public class DomainMultiSelectModel implements MultiSelectModel<AssociationCanonicalNameReference> {

    /**
     * Starts as a copy of the constructor's list, and setSelectedItems replaces its contents.
     * getSelectedItems hands out this list itself, so changes made through it change the
     * selection.
     */
    private final List<AssociationCanonicalNameReference> selected = new ArrayList<AssociationCanonicalNameReference>();

    /**
     * @param domains The domains selected at first, or <code>null</code> for none.
     */
    public DomainMultiSelectModel(@Nullable List<AssociationCanonicalNameReference> domains) {
        if (domains != null) {
            selected.addAll(domains);
        }
    }

    /** The domains of all modules, by canonical name. */
    @NotNull
    private static Map<String, DomainAssociation> getDomains() {
        // Insertion order follows the modules, then each module's associations. When two modules
        // define the same name, put keeps the first position but stores the later association:
        // "net" from module A and then module B gives one entry, at A's position, holding B's
        // association.
        Map<String, DomainAssociation> domains = new LinkedHashMap<String, DomainAssociation>();
        for (Module module : ModuleManager.getModules()) {
            for (Association association : module.getAssociations()) {
                // Only domain associations with a name are collected; every other association is
                // ignored.
                if (association instanceof DomainAssociation && ((DomainAssociation) association).getName() != null) {
                    domains.put(((DomainAssociation) association).getName(), (DomainAssociation) association);
                }
            }
        }
        return domains;
    }

    @NotNull
    public Collection<AssociationCanonicalNameReference> getAllItems(@NotNull Locale locale) {
        // One new reference per domain, in getDomains order, so the choices never repeat a name.
        List<AssociationCanonicalNameReference> items = new ArrayList<AssociationCanonicalNameReference>();
        for (String name : getDomains().keySet()) {
            items.add(new AssociationCanonicalNameReferenceImpl(name));
        }
        return items;
    }

    @NotNull
    public Collection<AssociationCanonicalNameReference> getSelectedItems() {
        return selected;
    }

    /**
     * Duplicate names become separate entries. Null clears the selection.
     */
    public void setSelectedItems(@Nullable Collection<String> names) {
        selected.clear();
        if (names != null) {
            for (String name : names) {
                selected.add(new AssociationCanonicalNameReferenceImpl(name));
            }
        }
    }

    @NotNull
    public String getName(@NotNull AssociationCanonicalNameReference item) {
        return item.getCanonicalName();
    }

    @NotNull
    public String getLocalizedName(@NotNull AssociationCanonicalNameReference item, @NotNull Locale locale) {
        DomainAssociation domain = getDomains().get(item.getCanonicalName());
        return domain == null ? item.getCanonicalName() : domain.getLocalizedName(locale);
    }

    public String getDescription(@NotNull AssociationCanonicalNameReference item, @NotNull Locale locale) {
        DomainAssociation domain = getDomains().get(item.getCanonicalName());
        return domain == null ? null : domain.getDescription(locale);
    }

    @NotNull
    public String getEmptyMessage(@NotNull Locale locale) {
        return Constants.I18N.getString(locale, "(none)");
    }
}
