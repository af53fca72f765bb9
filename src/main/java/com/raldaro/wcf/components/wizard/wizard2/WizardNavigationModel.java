/*
 * Presents the wizard's cards as a navigation tree beneath a synthetic root, which is the "/"
 * string serving as both the root node and its id. refresh rebuilds the id index from the root
 * deck's cards plus the cards of each one's nested deck, and getNode resolves card ids only
 * through that index, so it sees cards only after a refresh. Children, parents and paths are read
 * live from the cards and decks. Selection and bold styling mark the root deck's current card, and
 * also a nested deck's current card when its parent card is in its nested deck. Root checks
 * compare by reference against ROOT.
 */
package com.raldaro.wcf.components.wizard.wizard2;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.portal.components.table.treetable.SimplifiedAbstractTreeTableModel;
import com.raldaro.wcf.portal.components.tree.TreeModelException;
import com.raldaro.wcf.portal.components.tree.TreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WizardNavigationModel extends SimplifiedAbstractTreeTableModel {

    private static final String[] COLUMN_NAMES = {"name"};
    private static final String ROOT = "/";
    /**
     * Insertion order follows deck order; a repeated id keeps its first position but maps to the
     * last card put.
     */
    private final Map<String, Card> cardMap = new LinkedHashMap<String, Card>();
    private final Wizard2Component viewComponent;

    public WizardNavigationModel(Wizard2Component viewComponent, @NotNull I18n i18n) {
        super(COLUMN_NAMES, i18n);
        this.viewComponent = viewComponent;
    }

    public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        return ((Card) node).getDisplayName(componentContext.getLocale());
    }

    public int getLevel(@NotNull Object node) {
        // The root is level 0; every other node reports the level stored on its card.
        return (node == ROOT) ? 0 : ((Card) node).getLevel();
    }

    /**
     * Clearing first means cards from an earlier refresh stop resolving. Only one nesting level is
     * indexed: cards of decks nested below nested cards are not added.
     */
    public void refresh(@NotNull ComponentContext componentContext) throws TreeModelException {
        cardMap.clear();

        Deck rootDeck = viewComponent.getRootDeck();
        assert rootDeck != null : "The root deck should not be null";
        for (Card card : rootDeck.getCards()) {
            cardMap.put(card.getId(), card);
            Deck nestedDeck = card.getNestedDeck(componentContext, false);
            if (nestedDeck != null) {
                for (Card cd : nestedDeck.getCards()) {
                    cardMap.put(cd.getId(), cd);
                }
            }
        }
    }

    public Object getRoot() {
        return ROOT;
    }

    public Object getNode(@NotNull String uniqueId) {
        // Any id not indexed by the last refresh yields null.
        return ROOT.equals(uniqueId) ? ROOT : cardMap.get(uniqueId);
    }

    @Nullable
    public Object getParentNode(@NotNull Object node) {
        if (node == ROOT) {
            return null;
        } else {
            Card parent = ((Card) node).getParent();
            // A card without a parent belongs to the root deck, so it hangs directly under ROOT.
            return parent == null ? ROOT : parent;
        }
    }

    /**
     * Walks parents upward from the card, then reverses the list, so it runs from the top-level
     * card down to the node and leaves out ROOT. For example, card B whose parent is A gives [A,
     * B].
     */
    public List<?> getNodePath(@NotNull Object node) {
        if (node == ROOT) {
            return Collections.singletonList(ROOT);
        }
        List<Object> pathList = new ArrayList<Object>();
        Card card = (Card) node;
        do {
            pathList.add(card);
            card = card.getParent();
        } while (card != null);
        Collections.reverse(pathList);
        return pathList;
    }

    @NotNull
    public String getUniqueId(@NotNull Object node) {
        return (node == ROOT) ? ROOT : ((Card) node).getId();
    }

    @NotNull
    public String getText(@NotNull Object node, @NotNull ComponentContext componentContext) {
        // The root's label is "/"; cards use their locale-specific display names.
        return (node == ROOT) ? ROOT : ((Card) node).getDisplayName(componentContext.getLocale());
    }

    @Nullable
    public String getTooltip(@NotNull Object node, @NotNull ComponentContext componentContext) {
        return null;
    }

    @NotNull
    public List<?> getChildren(@NotNull Object node, @NotNull ComponentContext componentContext) {
        if (node == ROOT) {
            Deck rootDeck = viewComponent.getRootDeck();
            assert rootDeck != null : "The root deck should not be null";
            return rootDeck.getCards();
        } else {
            Card currentCard = (Card) node;
            Deck nestedDeck = currentCard.getNestedDeck(componentContext, false);
            if (nestedDeck != null && currentCard.isInNested()) {
                return nestedDeck.getCards();
            } else {
                return ((TreeNode) node).getChildren();
            }
        }
    }

    /**
     * Matches only the nested-deck branch of getChildren, so a card whose children come from the
     * TreeNode fallback still reports false.
     */
    public boolean hasVisibleChildren(@NotNull Object node, @NotNull ComponentContext componentContext) {
        if (node == ROOT) {
            return true;
        } else {
            Card currentCard = (Card) node;
            Deck nestedDeck = currentCard.getNestedDeck(componentContext, false);
            return nestedDeck != null && currentCard.isInNested();
        }
    }

    @NotNull
    public Set<String> getStyles(@NotNull Object node, @NotNull ComponentContext componentContext) {
        if (node == ROOT) {
            return Collections.emptySet();
        } else {
            Card card = (Card) node;
            Deck rootDeck = viewComponent.getRootDeck();
            assert rootDeck != null : "The root deck should not be null";
            // Top-level cards are bold when they are the root deck's current card, compared by
            // reference.
            if (card == rootDeck.getCurrentCard()) {
                return STYLE_BOLD_SET;
            } else {
                Card parentCard = card.getParent();
                Deck nestedDeck = parentCard == null ? null : parentCard.getNestedDeck(componentContext, false);
                // A nested card is bold only while its parent card is in its nested deck and the
                // card is that deck's current card.
                if (nestedDeck != null && parentCard.isInNested() && card == nestedDeck.getCurrentCard()) {
                    return STYLE_BOLD_SET;
                } else {
                    return Collections.emptySet();
                }
            }
        }
    }

    public String getHeader(@NotNull ComponentContext componentContext, @NotNull Object columnElement) {
        return null;
    }

    /**
     * Follows the same rule as getStyles but compares with equals instead of identity, and it
     * chooses the deck by whether the card has a parent; the root is never selected.
     */
    public boolean isSelected(@NotNull Object node, @NotNull ComponentContext componentContext) {
        boolean isSelected;
        if (node == ROOT) {
            isSelected = false;
        } else {
            Card card = (Card) node;
            Card parentCard = card.getParent();
            if (parentCard == null) {
                Deck rootDeck = viewComponent.getRootDeck();
                assert rootDeck != null : "The root deck should not be null";
                isSelected = card.equals(rootDeck.getCurrentCard());
            } else {
                Deck nestedDeck = parentCard.getNestedDeck(componentContext, false);
                isSelected = parentCard.isInNested() && nestedDeck != null && card.equals(nestedDeck.getCurrentCard());
            }
        }
        return isSelected;
    }

    /**
     * The root is never passed; for cards, the card's own flag decides.
     */
    public boolean isPassed(@NotNull Object node) {
        boolean isPassed;
        if (node == ROOT) {
            isPassed = false;
        } else {
            Card card = (Card) node;
            isPassed = card.isPassed();
        }
        return isPassed;
    }
}
