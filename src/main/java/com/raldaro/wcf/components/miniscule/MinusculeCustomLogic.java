/*
 * Validates a minuscule's configuration by appending localized messages to the errors list rather
 * than throwing. A configuration with no state property passes without messages. Otherwise the
 * state's renderer id must be set and must resolve to a renderer whose handler contains the
 * state-range state id. For such a renderer, states are checked for an icon at normal size, and
 * the renderer must be set never to show text. Several branches return early, so each call reports
 * only a subset of the possible problems.
 */
package com.raldaro.wcf.components.miniscule;

import com.raldaro.wcf.components.renderer.state.StateConfig;
import com.raldaro.wcf.components.renderer.state.StateRenderer;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.info.AbstractComponentCustomLogic;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.IconSize;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.renderer.TextDisplayOptions;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.util.IconUtils;
import com.raldaro.wcf.core.util.I18n;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Custom Logic for MinusculeComponent.
 *
 */
public class MinusculeCustomLogic extends AbstractComponentCustomLogic
{
    public void validate(@NotNull ComponentEntity componentEntity,
            @NotNull List<String> errors,
            @NotNull ComponentContext componentContext,
            @NotNull ContextKeyMetaDataProvider provider)
    {
        ConfigDataObject root = componentEntity.getConfiguration();

        I18n i18n = this.componentInfo.getI18n();
        Locale locale = componentContext.getLocale();

        RuntimeValue stateRV = (RuntimeValue) root.get("state");

        // Nothing else can be checked without a state value, so an absent state produces no error
        // here.
        if (stateRV == null)
        {
            return;
        }

        String rendererId = stateRV.getRendererId();

        if (rendererId == null)
        {
            String string = i18n.getString(locale, "mustHaveRenderer");
            errors.add(string);
        } else
        {
            RendererEntity rendererEntity;

            try
            {
                // An unknown renderer id ends validation with a single message, because the later
                // checks need the renderer entity.
                rendererEntity = ModuleManager.getRenderer(rendererId);
            } catch (DefinitionNotFoundException e)
            {
                String string = i18n.getString(locale, "noSuchRenderer", new Object[] { rendererId });
                errors.add(string);

                return;
            }

            String handler = rendererEntity.getHandler();

            // The handler is matched by substring, so any handler containing this id is treated as
            // a state renderer.
            if (handler.contains("wcf.state-range.state"))
            {
                // The cast relies on the handler check above having identified a StateRenderer.
                StateRenderer renderer = (StateRenderer) RendererManager.getRenderer(componentContext, rendererId);

                for (StateConfig entry : renderer.getAllStates())
                {
                    // See if there's an icon
                    IconUtils.ImageDetails entryImageDetails = entry.getEffectiveImageDetails(componentContext, IconSize.normal);
                    // The break means only one "mustHaveIcon" message is added, however many
                    // states lack an icon.
                    if (entryImageDetails == null)
                    {
                        errors.add(i18n.getString(locale, "mustHaveIcon"));
                        break;
                    }
                }

                // Returning here skips the default show-text check, so at most one of the two
                // show-text messages is reported.
                if (renderer.getShowText() != TextDisplayOptions.never)
                {
                    String string = i18n.getString(locale, "mustNotShowText");
                    errors.add(string);

                    return;
                }

                TextDisplayOptions defaultShowText = renderer.getDefaultShowText();

                // A null default show text is accepted; only an explicit value other than never is
                // an error.
                if ((defaultShowText != null)
                        && (defaultShowText != TextDisplayOptions.never))
                {
                    String string = i18n.getString(locale, "defaultMustNotShowText");
                    errors.add(string);
                }

                return;
            }

            // Reached only when the renderer's handler does not contain the state-range state id.
            String string = i18n.getString(locale, "mustBeStateRenderer");
            errors.add(string);
        }
    }
}
