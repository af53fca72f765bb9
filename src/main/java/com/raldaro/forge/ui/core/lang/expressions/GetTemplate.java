/*
 * Fetches the template stored under a fixed key in a StringBundle for the current context's
 * locale, ignoring the evaluation variables.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import com.raldaro.forge.ui.core.context.ContextManager;
import com.raldaro.forge.ui.core.context.RuntimeContext;
import com.raldaro.forge.ui.core.data.StringBundle;

import org.jetbrains.annotations.NotNull;

/**
 * Expression for template getter
 */
public class GetTemplate implements Expression {

    private final StringBundle stringBundle;
    private final String key;

    public GetTemplate(@NotNull StringBundle stringBundle, @NotNull String key) {
        this.stringBundle = stringBundle;
        this.key = key;
    }

    @Override
    public Object getValue(@NotNull Object... variables) throws EvaluationException {
        // The context is taken on each evaluation, so a locale change between calls yields the
        // matching template.
        RuntimeContext context = ContextManager.getContext();
        return stringBundle.getTemplate(context.getLocale(), key);
    }
}
