/*
 * Wizard view component. The constructor resolves the root deck from the "deck" property, builds
 * it eagerly, and stops with IllegalStateException if the deck definition cannot be found; an
 * optional finish reaction is also read. currentCard can sit in the root deck or in a card's
 * nested deck, and its deck is always found through its parent card. getNextCard and
 * getPreviousCard walk into and out of nested decks using the parent's inNested flag, and
 * setCurrentCard refreshes the contexts of the deck holding the new card. Whatever window id is
 * asked for, getViewComponent and the structure node expose the current card's nested component.
 */
package com.raldaro.wcf.components.wizard.wizard2;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.StructureNode;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.association.DeckAssociation;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.references.AssociationReference;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseStructureNode;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * View component for building wizards.
 */
public class Wizard2Component extends AtomicViewComponent {
    private static final Log LOG = LogFactory.getLog(Wizard2Component.class);

    static final String DECK_PROPERTY_NAME = "deck";
    static final String FINISH_REACTION_NAME = "finishReaction";

    private Deck rootDeck;
    private Reaction finishReaction;
    /**
     * May be a card of a nested deck; getCurrentDeck reaches that deck through the card's parent.
     */
    private Card currentCard;
    private boolean initialized;

    public Wizard2Component(final BaseViewComponent.Builder builder) {
        super(builder);

        final ConfigDataObject config = getConfiguration();
        try {
            // The asserts hold only with assertions enabled. Otherwise a missing property fails
            // with NullPointerException at getEntity, and a non-deck usage fails at the cast.
            final AssociationReference obj = (AssociationReference)config.get(DECK_PROPERTY_NAME);
            assert obj != null: "The root deck property is required";

            final Association association = obj.getEntity();
            assert Association.Usage.deck.equals(association.getUsage()): "Validation of the wizard 2 already assure this is true";

            rootDeck = new Deck((DeckAssociation)association, this, null);
            currentCard = rootDeck.getCurrentCard();
        } catch (DefinitionNotFoundException e) {
            LOG.error("Fail to find deck association", e);
            throw new IllegalStateException("Fail to find deck association", e);
        }

        // Values that are not a Reaction are ignored, which leaves finishReaction null.
        final Object obj = config.get(FINISH_REACTION_NAME);
        if (obj instanceof Reaction) {
            finishReaction = (Reaction)obj;
        }
    }

    /**
     * Runs the card selection only once, or again after reloadComponent clears the flag. Selecting
     * the root deck's current card also builds the root deck and card contexts.
     */
    protected void initComponentContext(@NotNull final ComponentContext componentContext) {
        super.initComponentContext(componentContext);
        if (!initialized) {
            initialized = true;
            setCurrentCard(componentContext, rootDeck.getCurrentCard());
        }
    }

    public @Nullable Reaction getFinishReaction() {
        return finishReaction;
    }

    public @NotNull StructureNode getStructureNode() {
        return new CardViewNode(this);
    }

    protected boolean hasFormBehaviour() {
        return true;
    }

    public boolean needsMargins() {
        return false;
    }

    /**
     * Refreshes the deck that holds the current card, and also the root deck when that deck is
     * nested; both receive the same ctx.
     */
    public void updateDeckContext(@NotNull final ComponentContext componentContext, @NotNull final Context ctx) {
        final Deck currentDeck = getCurrentDeck(componentContext);
        currentDeck.updateContext(componentContext, ctx);
        if (currentDeck != rootDeck) {
            rootDeck.updateContext(componentContext, ctx);
        }
    }

    @Nullable Deck getRootDeck() {
        return rootDeck;
    }

    @NotNull Card getCurrentCard() {
        return currentCard;
    }

    /**
     * Resets the root deck, then detaches the current card's parent from its nested deck before
     * reinitializing, which makes the root deck's first card current. The parent must be read from
     * currentCard before initComponentContext replaces it. Only the immediate parent is reset.
     */
    void reloadComponent(@NotNull final ComponentContext componentContext) {
        initialized = false;
        rootDeck.resetDeck();

        final Card parent = currentCard.getParent();
        if (parent != null) {
            parent.setInNested(false);
            parent.resetNestedDeck();
        }
        initComponentContext(componentContext);
    }

    /**
     * The assignment must come before getCurrentDeck, which locates the deck through the new
     * card's parent. For a nested card, that parent's nested deck must already be loaded.
     */
    void setCurrentCard(@NotNull final ComponentContext componentContext, @NotNull final Card currentCard) {
        this.currentCard = currentCard;
        getCurrentDeck(componentContext)
                .updateContext(componentContext, componentContext.getContext());
    }

    /**
     * Returns the candidate next card without assigning it to currentCard, though deck cursors
     * move on the way. If the current card has a loaded nested deck, that deck is entered at its
     * current card, or advanced if the card is already inside it. Otherwise, inside a nested deck,
     * the method advances there, and at the end clears the parent's flag and falls back to the
     * root deck. Example: root [A, B], A nested [N1, N2] gives A, then N1, then N2, then B.
     */
    @Nullable Card getNextCard(@NotNull final ComponentContext componentContext) {
        assert currentCard != null: "The current card of this wizard should not be null";

        Deck nestedDeck = currentCard.getNestedDeck(componentContext, false);
        if (nestedDeck != null) {
            final Card nextCard;
            if (currentCard.isInNested()) {
                nextCard = nestedDeck.getNextCard(componentContext);
            } else {
                nextCard = nestedDeck.getCurrentCard();
            }

            // A null here is logged and returned with no fallback to the root deck.
            if (nextCard != null) {
                currentCard.setInNested(true);
                return nextCard;
            } else {
                LOG.error("Deck " + nestedDeck.getId() + "is missing cards");
                return null;
            }
        }

        final Card parent = currentCard.getParent();
        if (parent != null) {
            nestedDeck = parent.getNestedDeck(componentContext, false);
            assert nestedDeck != null: "nested deck should not be null here";
            final Card nextCard = nestedDeck.getNextCard(componentContext);
            if (nextCard != null) {
                return nextCard;
            }
            parent.setInNested(false);
        }

        return rootDeck.getNextCard(componentContext);
    }

    /**
     * Inside a nested deck this steps back, and from the first nested card it returns the parent
     * card, clearing the parent's inNested flag and the current card's passed flag. In the root
     * deck it steps back, or returns null at the first card.
     */
    @Nullable Card getPreviousCard(@NotNull final ComponentContext componentContext) {
        final Card parent = currentCard.getParent();
        if (parent != null) {
            final Deck nestedDeck = parent.getNestedDeck(componentContext, false);
            assert nestedDeck != null: "nested deck should not be null here";
            final Card previousCard = nestedDeck.getPreviousCard();
            if (previousCard == null) {
                parent.setInNested(false);
                currentCard.setPassed(false);
                return parent;
            } else {
                return previousCard;
            }
        }
        return rootDeck.getPreviousCard();
    }

    /**
     * The window id is ignored; the current card's component is always returned.
     */
    public ViewComponent getViewComponent(@NotNull final String windowId) {
        return currentCard.getNestedComponent();
    }

    /**
     * Relies on the parent's cached nested deck and does not reload it.
     */
    private @NotNull Deck getCurrentDeck(@NotNull final ComponentContext componentContext) {
        final Deck currentDeck;
        final Card parent = currentCard.getParent();
        if (parent != null) {
            final Deck nestedDeck = parent.getNestedDeck(componentContext, false);
            assert nestedDeck != null: "the nested deck here should not be null";
            currentDeck = nestedDeck;
        } else {
            currentDeck = rootDeck;
        }
        return currentDeck;
    }

    /**
     * Exposes exactly one child, the current card's component node. The node is looked up on each
     * call, so it follows navigation.
     */
    private static class CardViewNode extends BaseStructureNode<Wizard2Component> {
        public CardViewNode(@NotNull final Wizard2Component viewComponent) {
            super(viewComponent);
        }

        public boolean hasVisibleChildren() {
            return true;
        }

        public @NotNull List<? extends StructureNode> getChildren() {
            final ViewComponent nestedComponent = viewComponent.getViewComponent("current");
            return Collections.singletonList(nestedComponent.getStructureNode());
        }
    }
}
