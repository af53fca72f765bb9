/*
 * Wraps one card of a wizard deck. The constructor reads the card's view reference and its button
 * and flow settings from the association configuration, and asks the wizard to create the nested
 * view component. updateContext builds the card context on its first call and re-evaluates it on
 * later calls, then feeds the view's inputs into the nested component. A card can own a nested
 * deck, which reloadNestedDeck resolves from configuration and getNestedDeck caches.
 * Wizard2Component drives navigation through the inNested and passed flags and the button queries.
 */
package com.raldaro.wcf.components.wizard.wizard2;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.context.SimpleContext;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.association.BaseAssociation;
import com.raldaro.wcf.core.module.association.CardAssociation;
import com.raldaro.wcf.core.module.association.DeckAssociation;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.references.AssociationReference;
import com.raldaro.wcf.core.module.references.ViewReference;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.data.messages.StatusMessage;
import com.raldaro.wcf.datasupport.progress.HasProgressTracker;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.portal.util.SimpleWindow;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Nested class storing the internals of a card. Includes the nested view component and allow next evaluator.
 */
class Card {

    static final Log LOG = LogFactory.getLog(Card.class);

    /**
     * Suffix appended to the card id to form the element id of the summary header div.
     */
    static final String SUMMARY = "_summary";

    /**
     * Keys looked up in the card association's configuration.
     */
    static final String VIEW_PROPERTY_NAME = "view";
    static final String NESTED_DECK_PROPERTY_NAME = "nestedDeck";
    static final String PROCEED_NEXT_PROPERTY_NAME = "proceedToNextCardAfterNestedDeck";
    static final String ALLOW_PREV_PROPERTY_NAME = "allowPrev";
    static final String ALLOW_NEXT_PROPERTY_NAME = "allowNext";
    static final String ALLOW_FINISH_PROPERTY_NAME = "allowFinish";
    static final String VALIDATE_CARD_PROPERTY_NAME = "validateCard";
    static final String COMMIT_CARD_PROPERTY_NAME = "commitCard";

    final CardAssociation cardAssociation;
    final Wizard2Component wizard;
    final Deck containerDeck;
    final String id;

    /**
     * Stays null when the configuration names no view, because the constructor returns before
     * creating it.
     */
    ViewComponent nestedComponent;
    Deck nestedDeck;
    boolean allowPrev;
    /**
     * Raw configuration value, which is either a RuntimeValue evaluated on each query or a plain
     * value that hasButton converts to a boolean; allowFinish and proceedToNext are kept the same
     * way.
     */
    Object allowNext;
    Object allowFinish;
    Object proceedToNext;
    RuntimeValue validateCard;
    /**
     * Result of the last successful validateCard evaluation, read back by
     * getValidateStatusMessages.
     */
    List<StatusMessage> validateCardResult;
    RuntimeValue commitCard;
    /**
     * Set by the wizard while navigation is inside this card's nested deck.
     */
    boolean isInNested = false;
    boolean passed;
    /**
     * Empty placeholder until the first updateContext replaces it with the association context.
     */
    Context cardCtx = new SimpleContext();
    boolean initialized;
    /**
     * Nesting depth: 1 for cards of the root deck, plus one for each nested deck below that.
     */
    int level;

    Card(@NotNull final CardAssociation cardAssociation,
                @NotNull final Wizard2Component wizard,
                @NotNull final Deck containerDeck,
                final int level) {

        // Including the level gives the same association distinct ids at different depths, e.g.
        // "x.y:1" in the root deck and "x.y:2" one deck down.
        this.id = cardAssociation.getFullyQualifiedId() + ":" + level;
        this.cardAssociation = cardAssociation;
        this.containerDeck = containerDeck;
        this.level = level;
        this.wizard = wizard;

        final ConfigDataObject configuration = cardAssociation.getConfiguration();
        final ViewReference viewRef = (ViewReference )configuration.get(VIEW_PROPERTY_NAME);
        // Without a view the constructor stops here, so every flag keeps its default: allowPrev is
        // false and the other settings stay null.
        if (viewRef == null) {
            LOG.error("View not specified for card: \"" + id + "\".");
            return;
        }
        // Card does not override hashCode, so the identity hash in the window id separates two
        // Card instances that share an association and level.
        this.nestedComponent = wizard.createViewComponent(new SimpleWindow(id + ':' + hashCode(), viewRef.getViewId()), null, false);

        // allowPrev is fixed at construction, while the other three settings keep the raw object
        // so that runtime values are evaluated each time a button is queried.
        this.allowPrev = configuration.getBoolean(ALLOW_PREV_PROPERTY_NAME);
        this.allowNext = configuration.get(ALLOW_NEXT_PROPERTY_NAME);
        this.allowFinish = configuration.get(ALLOW_FINISH_PROPERTY_NAME);
        this.proceedToNext = configuration.get(PROCEED_NEXT_PROPERTY_NAME);

        this.commitCard = (RuntimeValue)configuration.get(COMMIT_CARD_PROPERTY_NAME);
        this.validateCard = (RuntimeValue)configuration.get(VALIDATE_CARD_PROPERTY_NAME);
    }

    /**
     * The first call creates cardCtx from the association; later calls refresh it in place through
     * updateAssociationContext. Pushing the nested component makes the copy and initContext act on
     * that component's context, and the pop restores the stack for the caller.
     */
    void updateContext(@NotNull final ComponentContext componentContext, @NotNull final Context ctx) {
        if (!initialized) {
            initialized = true;
            cardCtx = BaseAssociation.createAssociationContext(componentContext, ctx, cardAssociation);
        } else {
            updateAssociationContext(componentContext, ctx);
        }

        componentContext.pushViewComponent(nestedComponent);
        final View cardView = nestedComponent.getView();
        // Copies from cardCtx only the entries the view declares as context inputs.
        ContextUtils.copyValidEntries(cardView.getContextInputs(), cardCtx, componentContext.getContext());
        nestedComponent.initContext(componentContext);
        componentContext.popViewComponent();
    }

    /**
     * Copies the entries of ctx that the association declares as inputs into a temporary context
     * and pushes it so that runtime values can read them. The values are evaluated into the
     * existing cardCtx, and the push is matched by the pop.
     */
    public void updateAssociationContext(@NotNull final ComponentContext componentContext, @NotNull final Context ctx) {
        final Context ctxt = new SimpleContext();
        ContextUtils.copyValidEntries(cardAssociation.getContextInputs(), ctx, ctxt);
        componentContext.pushContext(ctxt);
        ContextUtils.evaluateRuntimeValues(componentContext, ctxt, cardCtx);
        componentContext.popContext();
    }


    @NotNull String getId() {
        return id;
    }

    @Nullable
    Card getParent() {
        return containerDeck.getParentCard();
    }

    int getLevel() {
        return level;
    }

    @NotNull ViewComponent getNestedComponent() {
        return nestedComponent;
    }

    @NotNull Context getContext() {
        return cardCtx;
    }

    void setInNested(final boolean inNested) {
        isInNested = inNested;
    }

    boolean isInNested() {
        return isInNested;
    }

    /**
     * With reload false this returns the cached deck, which is null until reloadNestedDeck has
     * resolved one or after resetNestedDeck. With reload true it re-resolves the deck first.
     */
    @Nullable Deck getNestedDeck(@NotNull final ComponentContext componentContext, boolean reload) {
        if (!reload) {
            return nestedDeck;
        }

        reloadNestedDeck(componentContext);
        return nestedDeck;
    }


    /**
     * The header is 30px high with only a title and 69px when a description is present. The help
     * icon is added only when a help script exists.
     */
    void renderSummary(@NotNull final RenderContext renderContext) throws IOException {
        final Writer out = renderContext.getOut();
        final Locale locale = renderContext.getLocale();
        final String contextPath = renderContext.getContextPath();
        final String description = getContextHelp(locale);

        // Help is keyed by "card|" plus the association's fully qualified id.
        String helpScript = ComponentUtils.getHelpScript(contextPath, "card|" + cardAssociation.getFullyQualifiedId());

        out.append("<div id=\"").append(id).append(SUMMARY)
                .append("\" class=\"pageTitle\" style=\"margin-bottom: 0px; height: ")
                .append(description == null ? "30" : "69")
                .append("px\">")

                .append("<div class=\"summaryTitle\">")
                .append(this.getDisplayName(locale));
        if (helpScript != null) {
            out.append("<img src=\"")
                    .append(contextPath)
                    .append(renderContext.getTheme().getRequestUrl())
                    .append("/images/window-decorations/help")
                    .append(renderContext.getUserAgent().getImageExt())
                    .append("\" alt=\"\" style=\"cursor: pointer; float: right\"")
                    .append("onmouseover=\"ImageHover.mouseOver(event)\" ")
                    .append("onmouseout=\"ImageHover.mouseOut(event)\" ")
                    .append("onclick=\"");
            // The script is HTML-escaped because it is written inside an onclick attribute value.
            StringEscapeUtils.escapeHtml(out, helpScript);
            out.append("\"/>");
        }
        out.append("</div>");

        if (description != null) {
            out.append("<div class=\"summaryDescription\">")
                    .append(description)
                    .append("</div>");
        }

        out.append("</div>");
    }

    /**
     * Sends the sizing-pane script to the script output and opens two wrapper divs whose ids are
     * the component guid plus "_sp" and "_componentBody". It then pushes the nested component so
     * that the delegate renders that component inside them.
     */
    void renderContent(@NotNull final RenderContext renderContext, @NotNull final AjaxDelegate delegate) throws IOException {
        final Writer out = renderContext.getOut();
        final String cGuid = nestedComponent.getGuid();

        ComponentUtils.renderSizingPane(renderContext.getScriptOut(), cGuid, nestedComponent);
        out.append("<div style=\"margin: 8px 12px\" id=\"").append(cGuid).append("_sp\">")
                .append("<div id=\"").append(cGuid).append("_componentBody").append("\">");
        renderContext.pushViewComponent(nestedComponent);
        delegate.render(renderContext);
        renderContext.popViewComponent();
        out.append("</div></div>");
    }

    /**
     * The property may be a runtime value, so it is evaluated with cardCtx on the stack. The
     * finally block keeps the stack balanced even when evaluation throws.
     */
    void reloadNestedDeck(@NotNull final ComponentContext componentContext) {
        try {
            // have to push our context in order to get NESTED_DECK property
            componentContext.pushContext(cardCtx);
            final Object obj;
            try {
                obj = PropertyAccessor.get(componentContext, cardAssociation.getConfiguration(), NESTED_DECK_PROPERTY_NAME);
            } finally {
                componentContext.popContext();
            }

            // Only an association reference whose usage is deck yields a nested deck, built with
            // this card as its parent. Every other outcome falls through and clears nestedDeck:
            // another value type, another usage, a missing definition, or a failed evaluation.
            if (obj instanceof AssociationReference) {
                try {
                    final Association association = ((AssociationReference)obj).getEntity();
                    if (Association.Usage.deck.equals(association.getUsage())) {
                        final Deck deck = new Deck((DeckAssociation)association, wizard, this);
                        if (!deck.equals(nestedDeck)) {
                            nestedDeck = deck;
                            // A newly adopted deck gets its context built from this card's context
                            // right away.
                            nestedDeck.updateContext(componentContext, cardCtx);
                        }
                        return;
                    }
                } catch (DefinitionNotFoundException e) {
                    LOG.error("Fail to find deck association", e);
                }
            }
        } catch (RuntimeValueException e) {
            LOG.error("Failed to evaluate runtime value", e);
        }
        nestedDeck = null;
    }

    /**
     * After this, getNestedDeck(false) returns null until the deck is reloaded.
     */
    void resetNestedDeck() {
        nestedDeck = null;
    }


    /**
     * The first card of the root deck, which has no parent card, never shows Previous even when
     * allowPrev is set. In a nested deck the first card keeps Previous, because the wizard steps
     * back from it to the parent card.
     */
    boolean hasPrevButton() {
        if (allowPrev && containerDeck.getParentCard() == null && containerDeck.getCards().indexOf(this) == 0) {
            return false;
        }

        return allowPrev;
    }

    /**
     * The last card of the root deck never shows Next. For example, with three root cards the card
     * at index 2 equals size-1, so this returns false. The last card of a nested deck keeps Next,
     * because the wizard continues in the parent's deck.
     */
    boolean hasNextButton(@NotNull final ComponentContext componentContext) {
        final boolean next = hasButton(componentContext, allowNext);

        if (next && containerDeck.getParentCard() == null && containerDeck.getCards().indexOf(this) == containerDeck.getCards().size()-1) {
            return false;
        }

        return next;
    }

    /**
     * Unlike Next and Previous, Finish has no position rule.
     */
    boolean hasFinishButton(@NotNull final ComponentContext componentContext) {
        return hasButton(componentContext, allowFinish);
    }

    @NotNull String getDisplayName(final @NotNull Locale locale) {
        return cardAssociation.getDisplayName(locale);
    }

    @Nullable String getContextHelp(final @NotNull Locale locale) {
        return cardAssociation.getContextHelp(locale);
    }

    boolean isProceedToNext(@NotNull final ComponentContext componentContext) {
        return hasButton(componentContext, proceedToNext);
    }

    @Nullable RuntimeValue getCommitCard() {
        return commitCard;
    }

    /**
     * Empty until a validation has been evaluated.
     */
    @NotNull List<StatusMessage> getValidateStatusMessages() {
        return validateCardResult != null ? validateCardResult : Collections.<StatusMessage>emptyList();
    }

    /**
     * Evaluates validateCard on every call and caches the list for getValidateStatusMessages. A
     * tracker is returned only when the result implements HasProgressTracker. If evaluation fails,
     * the previous cached result is left unchanged.
     */
    @Nullable ProgressTracker getValidateCardTracker(@NotNull final ComponentContext componentContext) {
        if (validateCard != null) {
            try {
                validateCardResult = (List<StatusMessage>) validateCard.getValue(componentContext);

                if (!(validateCardResult instanceof HasProgressTracker)) {
                    return null;
                }

                return ((HasProgressTracker)validateCardResult).getProgressTracker();

            } catch (RuntimeValueException e) {
                LOG.warn("Error getting progress tracker: ", e);
            }
        }
        return null;
    }

    void setPassed(final boolean passed) {
        this.passed = passed;
    }

    boolean isPassed() {
        return passed;
    }

    /**
     * Evaluates a RuntimeValue against the component context first, then converts the result to a
     * boolean. A failure in either step counts as false, and the same log wording is used for
     * every flag.
     */
    private static boolean hasButton(@NotNull final ComponentContext componentContext, @NotNull Object value) {
        if (value instanceof RuntimeValue) {
            try {
                value = ((RuntimeValue)value).getValue(componentContext);
            } catch (RuntimeValueException rve) {
                LOG.warn("Allow Next enabler could not be evaluated", rve);
                return false;
            }
        }

        try {
            return ConversionUtils.convertToBoolean(value);
        } catch (IllegalArgumentException iae) {
            LOG.warn("Allow Next enabler does not convert to boolean", iae);
            return false;
        }
    }
}
