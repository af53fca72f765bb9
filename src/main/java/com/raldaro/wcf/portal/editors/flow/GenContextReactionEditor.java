package com.raldaro.wcf.portal.editors.flow;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.runtimevalue.ContextRuntimeValue;
import com.raldaro.wcf.portal.editors.ContextKeyProvider;
import com.raldaro.wcf.portal.editors.models.flow.ReactionNode;
import com.raldaro.wcf.portal.editors.models.flow.ReactionsTreeModel;
import com.raldaro.wcf.portal.validators.AbstractTaskFlowFilter;
import com.raldaro.wcf.portal.validators.AbstractViewFlowFilter;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Reaction editor of a flow whose definition generates context: the keys under which the
 * generated context is put are shown with the reaction, as rows of key and name.
 *
 * @param <I> the info of the definition's kind that names the generated context keys
 */
public abstract class GenContextReactionEditor<I> extends ReactionEditor {
    protected final ReactionsTreeModel<?> model;

    public GenContextReactionEditor(@NotNull String parentPath, @NotNull ReactionsTreeModel<?> model,
                                    @NotNull AbstractViewFlowFilter viewFilter, @NotNull AbstractTaskFlowFilter taskFilter,
                                    @NotNull ContextKeyProvider provider, @NotNull Module module) {
        super(parentPath, viewFilter, taskFilter, provider, module);
        this.model = model;
    }

    /** The generated context mappings of the definition. */
    protected Map<String, String> getAllMappings() {
        return new LinkedHashMap<String, String>(model.getGlobalGeneratedContext());
    }

    /** Writes one row for each generated context key: the key it is put under and its name. */
    protected void renderGCRows(@NotNull Writer out, boolean global, @NotNull Set<String> keys,
                                @NotNull Map<String, String> mappings, @NotNull I info, @NotNull Locale locale)
            throws IOException {
        for (String key : keys) {
            String mapped = mappings.get(key);
            out.append("<tr class=\"").append(global ? "global" : "action").append("\"><td>");
            if (mapped != null) {
                out.append(StringEscapeUtils.escapeHtml(mapped));
            }
            out.append("</td><td title=\"")
               .append(StringEscapeUtils.escapeHtml(getGeneratedContextDescription(info, key, locale))).append("\">")
               .append(StringEscapeUtils.escapeHtml(getGeneratedContextName(info, key, locale))).append("</td></tr>");
        }
    }

    protected abstract String getGeneratedContextName(I info, String key, Locale locale);

    protected abstract String getGeneratedContextDescription(I info, String key, Locale locale);

    /** Whether the node's reaction, or a reaction above it, reads the key from the context. */
    protected static boolean checkNodeForGCReference(@NotNull ComponentContext componentContext, ReactionNode node,
                                                     @NotNull String key) {
        Object current = node;
        while (current instanceof ReactionNode) {
            Reaction reaction = ((ReactionNode) current).getReaction();
            if (reaction != null) {
                for (Object value : reaction.getContext().values()) {
                    if (value instanceof ContextRuntimeValue && key.equals(((ContextRuntimeValue) value).getInputKey())) {
                        return true;
                    }
                }
            }
            current = ((ReactionNode) current).getParent();
        }
        return false;
    }
}
