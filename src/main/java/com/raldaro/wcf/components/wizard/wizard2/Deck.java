/*
 * Holds the Card objects built from a deck association, all at one level: 1 for the root deck, or
 * the parent card's level plus one. It also keeps a cursor to the current card. getNextCard and
 * getPreviousCard move that cursor and return null at either end. updateContext mirrors Card,
 * building the deck context once and refreshing it afterwards, and passes the result on to the
 * current card only.
 */
package com.raldaro.wcf.components.wizard.wizard2;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.context.SimpleContext;
import com.raldaro.wcf.core.module.association.BaseAssociation;
import com.raldaro.wcf.core.module.association.CardAssociation;
import com.raldaro.wcf.core.module.association.DeckAssociation;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Nested class storing the internals of a deck.
 */
class Deck {
    private final String id;
    private final Card parentCard;
    private final RuntimeValue commitDeck;
    private final DeckAssociation deckAssociation;
    private Card currentCard; // first card is current by default
    private List<Card> cards = new ArrayList<Card>();
    private boolean initialized;
    /**
     * Empty placeholder until the first updateContext builds the association context.
     */
    private Context deckCtx = new SimpleContext();

    Deck(@NotNull final DeckAssociation deckAssociation, @NotNull final Wizard2Component wizard, @Nullable final Card parentCard) {
        id = deckAssociation.getFullyQualifiedId();
        this.deckAssociation = deckAssociation;
        this.parentCard = parentCard;
        // Optional runtime value under the "commitDeck" key; the cast fails for any other non-null
        // type.
        this.commitDeck = (RuntimeValue)deckAssociation.getConfiguration().get("commitDeck");

        final List<CardAssociation> list = deckAssociation.getCards();
        final int level = (parentCard == null) ? 1 : parentCard.getLevel() + 1;

        for (final CardAssociation assn : list) {
            this.cards.add(new Card(assn, wizard, this, level));
        }

        // The assert applies only with assertions enabled. Otherwise an empty deck throws
        // IndexOutOfBoundsException on the next line.
        assert !cards.isEmpty(): "A deck should not have empty cards";
        currentCard = cards.get(0);
    }


    /**
     * Only the current card's context is refreshed. Other cards get theirs when the wizard makes
     * them current through setCurrentCard.
     */
    void updateContext(@NotNull final ComponentContext componentContext, @NotNull final Context ctx) {
        if (!initialized) {
            deckCtx = BaseAssociation.createAssociationContext(componentContext, ctx, deckAssociation);
            initialized = true;
        } else {
            updateAssociationContext(componentContext, ctx);
        }
        currentCard.updateContext(componentContext, deckCtx);
    }

    public void updateAssociationContext(@NotNull final ComponentContext componentContext, @NotNull final Context ctx) {
        final Context ctxt = new SimpleContext();
        ContextUtils.copyValidEntries(deckAssociation.getContextInputs(), ctx, ctxt);
        componentContext.pushContext(ctxt);
        ContextUtils.evaluateRuntimeValues(componentContext, ctxt, deckCtx);
        componentContext.popContext();
    }

    public @NotNull Context getContext() {
        return deckCtx;
    }

    /**
     * Clearing initialized makes the next updateContext rebuild deckCtx from scratch. The passed
     * flags are cleared and the cursor goes back to the first card, but nested decks held by the
     * cards are left as they are.
     */
    public void resetDeck() {
        initialized = false;
        for (final Card card : cards)
            card.setPassed(false);
        currentCard = cards.get(0);
    }

    String getId() {
        return id;
    }

    @NotNull List<Card> getCards() {
        return Collections.unmodifiableList(cards);
    }

    @Nullable Card getParentCard() {
        return parentCard;
    }

    @NotNull Card getCurrentCard() {
        return currentCard;
    }

    /**
     * Moves the cursor as a side effect. With three cards and the cursor at index 1, the card at
     * index 2 becomes current; at index 2 it returns null and the cursor stays. The
     * componentContext argument is not used.
     */
    @Nullable Card getNextCard(@NotNull final ComponentContext componentContext) {
        final int index = cards.indexOf(currentCard);
        if (index > -1 && cards.size() > index + 1) {
            currentCard = cards.get(index + 1);
            return currentCard;
        }
        return null;
    }

    @Nullable Card getPreviousCard() {
        final int index = cards.indexOf(currentCard);
        // At index 0, or when the current card is not found (index -1), the result is null and the
        // cursor stays.
        if (index - 1 >= 0) {
            currentCard = cards.get(index - 1);
            return currentCard;
        }
        return null;
    }

    public @Nullable RuntimeValue getCommitDeck() {
        return commitDeck;
    }
}
