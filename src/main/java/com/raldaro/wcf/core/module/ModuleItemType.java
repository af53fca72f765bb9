/*
 * Enumerates the kinds of item a module can hold, each carrying its plural form, singular and
 * plural suffixes, and an optional Definition class, absent for file and type. Constants resolve
 * lazily to their data object in the metadata namespace through TYPE, and can be found again from
 * their plural. Two fixed sets decide which kinds apply to user modules and which to other
 * modules.
 */
package com.raldaro.wcf.core.module;

import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Module item type.
 */

public enum ModuleItemType {
    view("views", "View", "Views", View.class),
    query("queries", "Query", "Queries", QueryEntity.class),
    function("functions", "Function", "Functions", Function.class),
    file("files", "File", "Files", null),
    icon("icons", "Icon", "Icons", Icon.class),
    association("associations", "Association", "Associations", Association.class),
    renderer("renderers", "Renderer", "Renderers", RendererEntity.class),
    type("types", "Type", "Types", null),
    typeMapping("typeMappings", "TypeMapping", "TypeMappings", TypeMapping.class),
    unitMapping("unitMappings", "UnitMapping", "UnitMappings", UnitMapping.class),
    task("tasks", "Task", "Tasks", Task.class);
    
    public static final Type TYPE = Metadata2NamespaceLoader.getType("ModuleItemType");

    /**
     * User modules get every kind except type; all other modules get the full set.
     */
    private static final EnumSet<ModuleItemType> USER_MODULE_TYPES = EnumSet.complementOf(EnumSet.of(type));
    private static final EnumSet<ModuleItemType> ALL_MODULE_TYPES = EnumSet.allOf(ModuleItemType.class);
    
    private final String plural;
    private final String singularSuffix;
    private final String pluralSuffix;
    private final Class<? extends Definition> superClass;
    private DataObject dataObject;

    ModuleItemType(String plural, String singularSuffix, String pluralSuffix, @Nullable Class<? extends Definition> superClass) {
        this.plural = plural;
        this.singularSuffix = singularSuffix;
        this.pluralSuffix = pluralSuffix;
        this.superClass = superClass;
    }

    public static EnumSet<ModuleItemType> getApplicableModuleType(boolean isUserModule) {
        return isUserModule ? USER_MODULE_TYPES : ALL_MODULE_TYPES;
    }

    public String getPlural() {
        return plural;
    }

    public String getSingularSuffix() {
        return singularSuffix;
    }

    public String getPluralSuffix() {
        return pluralSuffix;
    }

    @Nullable
    public Class<? extends Definition> getSuperClass() {
        return superClass;
    }

    @NotNull
    public DataObject getDataObject() {
        // Looked up on first call by the constant's name, so query looks up the instance named
        // "query" in TYPE, then cached; the assert only fires when assertions are enabled.
        if (dataObject == null) {
            dataObject = TYPE.getInstance(name());
            assert dataObject != null : "Missing module item type in the metadata namespace: " + name();
        }
        return dataObject;
    }

    @Nullable
    public static ModuleItemType getTypeFromPlural(String plural) {
        // Linear, case-sensitive scan over the plural values: "queries" yields query, while
        // "Queries" or null yields null.
        for (ModuleItemType type : values()) {
            if (type.getPlural().equals(plural)) {
                return type;
            }
        }
        return null;
    }
    
}
