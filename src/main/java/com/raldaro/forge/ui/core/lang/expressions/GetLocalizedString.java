/*
 * Looks up a fixed key in a StringBundle for the current context's locale; the evaluation
 * variables are not used.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import com.raldaro.forge.ui.core.context.ContextManager;
import com.raldaro.forge.ui.core.context.RuntimeContext;
import com.raldaro.forge.ui.core.data.StringBundle;

import org.jetbrains.annotations.NotNull;

public class GetLocalizedString implements Expression {

    private final StringBundle stringBundle;
    private final String key;

    public GetLocalizedString(@NotNull StringBundle stringBundle, @NotNull String key) {
        this.stringBundle = stringBundle;
        this.key = key;
    }

    @Override
    public Object getValue(@NotNull Object... variables) throws EvaluationException {
        // The context is read at each evaluation rather than stored, so the text follows the
        // locale that is current when getValue runs.
        RuntimeContext context = ContextManager.getContext();
        return stringBundle.getString(context.getLocale(), key);
    }

}
