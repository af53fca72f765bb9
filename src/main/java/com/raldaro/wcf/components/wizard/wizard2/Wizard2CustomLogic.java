/*
 * Validates a wizard component's "deck" configuration and appends a localized error for each deck
 * association that cannot be found or whose inputs the component's context inputs and context
 * cannot satisfy. The "deck" value is either a direct association reference or a function runtime
 * value. For a function runtime value, the function is looked up by id, and if it is a map
 * function each map value is checked as a deck association in turn. Problems go into the caller's
 * list instead of being thrown, so one run can report several of them.
 */
package com.raldaro.wcf.components.wizard.wizard2;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.info.AbstractComponentCustomLogic;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Function;
import com.raldaro.wcf.core.module.MapEntry;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.association.DeckAssociation;
import com.raldaro.wcf.core.module.function.MapFunction;
import com.raldaro.wcf.core.module.references.AssociationReference;
import com.raldaro.wcf.core.module.runtimevalue.FunctionRuntimeValue;
import com.raldaro.wcf.core.util.I18n;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class Wizard2CustomLogic extends AbstractComponentCustomLogic {

    public void validate(@NotNull ComponentEntity componentEntity, @NotNull List<String> errors, @NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider) {
        Locale locale = componentContext.getLocale();
        I18n i18n = componentInfo.getI18n();
        Map<String, Object> context = componentEntity.getContext();
        Map<String, ContextInput> inputs = componentEntity.getContextInputs();

        // If "deck" is neither an association reference nor a function runtime value (for example
        // when it is absent), nothing is checked and no error is added.
        Object obj = componentEntity.getConfiguration().get("deck");
        if (obj instanceof AssociationReference) {
            validateDeckAssociation(locale, i18n, context, inputs, (AssociationReference) obj, errors);
        } else if (obj instanceof FunctionRuntimeValue) {
            String functionId = ((FunctionRuntimeValue) obj).getFunctionId();
            try {
                Function function = ModuleManager.getFunction(functionId);
                // A function that resolves but is not a map function passes without any check.
                if (function instanceof MapFunction) {
                    for (MapEntry entry : ((MapFunction) function).getMapEntries()) {
                        Object value = entry.getValue();

                        // Map values are expected to be association references; with assertions
                        // disabled, any other value type fails at the cast on the next line
                        // instead.
                        assert value instanceof AssociationReference : "The map value must be AssociationReference";
                        validateDeckAssociation(locale, i18n, context, inputs, (AssociationReference) value, errors);
                    }
                }
            } catch (DefinitionNotFoundException e) {
                // Only the function lookup can reach this catch, because validateDeckAssociation
                // handles its own lookup failure, so a missing function gives exactly one error
                // naming its id.
                errors.add(i18n.getString(locale, "functionForDeckNotFound", functionId));
            }
        }
    }

    /**
     * Resolves the referenced association, treats it as a deck, and asks the deck whether the
     * given inputs and context satisfy it. A missing association becomes an error naming the
     * association id instead of propagating, so the caller's loop continues with the next entry.
     */
    private static void validateDeckAssociation(Locale locale, I18n i18n, Map<String, Object> context, Map<String, ContextInput> inputs, AssociationReference assoRef, @NotNull List<String> errors) {
        try {
            Association entity = assoRef.getEntity();
            // With assertions disabled, a non-deck association is not reported here and ends in a
            // ClassCastException on the next line.
            assert entity.getUsage().equals(Association.Usage.deck) : "This must be a deck association";
            DeckAssociation deck = (DeckAssociation) entity;
            if (!deck.areInputsSatisfiable(inputs, context)) {
                errors.add(i18n.getString(locale, "deckInputsNotSatisfied", deck.getFullyQualifiedId()));
            }
        } catch (DefinitionNotFoundException e) {
            errors.add(i18n.getString(locale, "deckAssociationNotFound", assoRef.getAssociationId()));
        }
    }
}
