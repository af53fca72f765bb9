/*
 * Holds the free-text value of one case of a choose-by-value reaction. The value also seeds the
 * node text, and getText shows the localized default label for the default case and an empty
 * string while no value is set.
 */
package com.raldaro.wcf.portal.editors.models.flow;

import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.portal.Constants;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A case of a choose-by-value reaction.
 */
public class CaseValueNode extends CaseNode {
    @Nullable
    private String caseValue;

    public CaseValueNode(@NotNull String uniqueId, @Nullable String caseValue, @Nullable Reaction reaction,
                      boolean defaultCase) {
        super(uniqueId, caseValue == null ? "" : caseValue, reaction, defaultCase);
        // Kept apart from the text given to the superclass, so setCaseValue changes what getText
        // and getCaseValue return.
        this.caseValue = caseValue;
    }

    @Override
    @Nullable
    public String getCaseValue() {
        return caseValue;
    }

    public void setCaseValue(@Nullable String caseValue) {
        this.caseValue = caseValue;
    }

    @Override
    @NotNull
    public String getText(@NotNull Locale locale) {
        return isDefaultCase() ? Constants.I18N.getString(locale, "default") : caseValue == null ? "" : caseValue;
    }
}
