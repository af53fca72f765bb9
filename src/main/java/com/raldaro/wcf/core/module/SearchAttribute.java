/*
 * Lists the attributes a definition search can match on, each with a simple, non-list value type
 * and an i18n key from which its label and description are built.
 */
package com.raldaro.wcf.core.module;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SimpleType;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.Locale;

/**
 * An attribute used when searching for definitions.
 *
 */
public enum SearchAttribute {
    MODULE_ITEM_IDENTIFIER(TypeRegistry.WCF_STRING, "moduleItemIdentifier"),
    MODULE_IDENTIFIER(TypeRegistry.WCF_STRING, "moduleIdentifier"),
    COMPONENT(TypeRegistry.WCF_STRING, "component"),
    TEXT(TypeRegistry.WCF_STRING, "definitionText"),
    COMMENTS(TypeRegistry.WCF_STRING, "comments"),
    CONTEXT_HELP(TypeRegistry.WCF_STRING, "contextHelp"),
    LAST_MODIFIED_TIME(TypeRegistry.WCF_DATE, "lastModifiedTime"),
    PUBLIC(TypeRegistry.WCF_BOOLEAN, "public"),
    DEPRECATED(TypeRegistry.WCF_BOOLEAN, "deprecated");

    private final TypeSupport.TypeAndIsList<Type, Property> typeInfo;
    private final String nameI18nKey;
    private final String descriptionI18nKey;

    SearchAttribute(Type type, String i18nKey) {
        // The cast needs a SimpleType; each constant passes a TypeRegistry string, date or boolean
        // type, and isList is always false.
        this.typeInfo = new TypeSupport.TypeAndIsList((SimpleType) type, false);
        this.nameI18nKey = i18nKey;
        // TEXT, for example, uses "definitionText" for its name and "definitionTextDescription"
        // for its description.
        this.descriptionI18nKey = i18nKey + "Description";
    }

    public TypeSupport.TypeAndIsList<Type, Property> getTypeInfo() {
        return typeInfo;
    }

    public String getDisplayName(Locale locale) {
        // Labels are resolved on every call against Constants.I18N for the given locale; nothing
        // is cached.
        return Constants.I18N.getString(locale, nameI18nKey);
    }

    public String getDescription(Locale locale) {
        return Constants.I18N.getString(locale, descriptionI18nKey);
    }
}
