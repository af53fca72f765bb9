package com.raldaro.wcf.portal.editors.models.flow;

import com.raldaro.wcf.core.data.TypeSpec;
import com.raldaro.wcf.core.datasource.TypeUtils;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.portal.Constants;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A case of a choose-by-type reaction: the data type, and whether it is a list of it, that the
 * chosen value must have. Its case value is the type's key, a "*" first for a list.
 */
public class CaseTypeNode extends CaseNode {
    @Nullable
    private TypeSpec typeSpec;

    public CaseTypeNode(@NotNull String uniqueId, @Nullable String caseValue, @Nullable Reaction reaction,
                      boolean defaultCase) {
        super(uniqueId, caseValue == null ? "" : caseValue, reaction, defaultCase);
        this.typeSpec = caseValue == null ? null : TypeSpec.fromString(caseValue);
    }

    @Override
    @Nullable
    public String getCaseValue() {
        return typeSpec == null ? null : typeSpec.toString();
    }

    /** Sets the case's type; a null type name leaves the case without a type. */
    public void setCaseValue(@Nullable String dataSourceType, @Nullable String dataType, boolean list) {
        typeSpec = dataType == null ? null : new TypeSpec(dataSourceType, dataType, list);
    }

    @Nullable
    public String getQualifiedDataType() {
        return typeSpec == null ? null : typeSpec.getQualifiedName();
    }

    @Nullable
    public Type getDataType() {
        return typeSpec == null ? null : TypeRegistry.getType(typeSpec.getNamespace(), typeSpec.getName());
    }

    public boolean isList() {
        return typeSpec != null && typeSpec.isList();
    }

    @Override
    @NotNull
    public String getText(@NotNull Locale locale) {
        if (isDefaultCase()) {
            return Constants.I18N.getString(locale, "default");
        }
        if (typeSpec == null) {
            return "";
        }
        Type type = getDataType();
        String name = type == null ? typeSpec.getQualifiedName() : TypeUtils.getTypeDisplayName(type, locale);
        return typeSpec.isList() ? Constants.I18N.getString(locale, "listOfSomething", name) : name;
    }
}
