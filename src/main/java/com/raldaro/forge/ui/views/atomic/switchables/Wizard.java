/*
 * Runs a pop-up wizard that shows one card view at a time from a deck of card definitions, with
 * nested sub-decks under a card. The "cards" property sets the top-level deck; createCardsList
 * filters it to usable cards and their renderLabel methods, and setCurrentCardInternal records
 * history and creates the card's view through ViewFactory. pushDeck and popDeck move down into and
 * back out of a card's sub-deck, saving the outer deck and card on paired stacks; parentCards and
 * childCards keep the card tree so the "previous" button can rebuild decks. Rendering is
 * incremental: renderItems collects the parts that need refreshing, and getViewData sends only
 * those and then clears them.
 */
package com.raldaro.forge.ui.views.atomic.switchables;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Method;
import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.util.BaseEventEmitter;
import com.raldaro.forge.ui.core.context.ContextManager;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.entities.RootContainer;
import com.raldaro.forge.ui.core.module.entitydefinitions.EntityDefinition;
import com.raldaro.forge.ui.core.runtime.ActionQueue;
import com.raldaro.forge.ui.core.runtime.ViewFactory;
import com.raldaro.forge.ui.core.util.ActionHandler;
import com.raldaro.forge.ui.core.util.I18n;
import com.raldaro.forge.ui.core.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Wizard extends BaseSwitchable {

    private static final Log LOG = LogFactory.getLog(TabManager.class);
    private static final I18n I18N = I18n.getInstance("com.raldaro.forge.ui.views", Wizard.class);

    /**
     * Resolved by name from the registry; a card must be assignable to this type to enter any
     * deck.
     */
    private static final Type CARD_TYPE = (Type) NameRegistry.getObject("forge.ui.core.WizardCard");

    /**
     * Parts of the client view that can be re-sent on their own; getViewData sends only the ones
     * in renderItems.
     */
    private enum RenderItem {
        labels,
        view,
        buttons,
        title
    }

    /**
     * Where a label stands relative to the current card; the nested states are used only for
     * sub-deck labels listed under subDeckLocation.
     */
    private enum LabelState {
        plain,
        visited,
        current,
        currentParent,

        nested,
        nestedVisited,
        nestedCurrent
    }
    /**
     * The card whose view is shown; setCurrentCardInternal only accepts a card that is in
     * currentDeck.
     */
    private EntityDefinition currentCard;
    /**
     * The card that owns the current sub-deck, or null while the top-level deck is current.
     */
    private EntityDefinition cardParent;

    private boolean nextButtonEnabled;
    private boolean previousButtonEnabled;
    private boolean finishButtonEnabled;

    private List<EntityDefinition> currentDeck = Collections.emptyList();
    /**
     * Visited cards. Every push first checks contains, so a card appears at most once, and
     * "previous" pops from the top.
     */
    private Stack<EntityDefinition> history = new Stack<EntityDefinition>();
    /**
     * Pushed and popped together with cardStack, so each level pairs the deck that was left with
     * the card that owned the new deck.
     */
    private Stack<List<EntityDefinition>> deckStack = new Stack<List<EntityDefinition>>();
    private Stack<EntityDefinition> cardStack = new Stack<EntityDefinition>();

    /**
     * Filled by pushDeck and keyed by the owning card; read when "previous" has to re-enter a
     * sub-deck.
     */
    private Map<EntityDefinition, List<EntityDefinition>> childCards = new HashMap<EntityDefinition, List<EntityDefinition>>();
    /**
     * Filled when a card becomes current inside a sub-deck; a missing entry means the card is on
     * the top level.
     */
    private Map<EntityDefinition, EntityDefinition> parentCards = new HashMap<EntityDefinition, EntityDefinition>();

    /**
     * Labels for the top-level deck, replaced only through the "cards" property.
     */
    private List<Pair<EntityDefinition, Method>> deckLabels = Collections.emptyList();
    /**
     * Labels only for the first level below the top; deeper decks are built with null labels, so
     * they show no labels.
     */
    private List<Pair<EntityDefinition, Method>> subDeckLabels;
    private EntityDefinition subDeckLocation;
    /**
     * Flat, ordered label list built by evaluateNavigationLabels and turned into client data by
     * renderLabelContent.
     */
    private List<Pair<LabelState, Object>> labelValues;

    private Object titleObject; // the title of the wizard, if set
    /**
     * Last input from updateViewInput, passed on to card views and to the onNext, onFinish and
     * onResume handlers.
     */
    private Object currentInput;

    /**
     * Parts waiting to be sent; repaint adds to it and getViewData removes from it.
     */
    private final Collection<RenderItem> renderItems = EnumSet.noneOf(RenderItem.class);

    public Wizard(@NotNull Type type, @NotNull String id, @NotNull Container container) {
        super(type, id, container);
    }

    @Override
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
        // Replaces only the top-level deck and its labels. History, the deck stacks and the
        // current card are left as they are.
        if ("cards".equals(propertyName)) {
            List<EntityDefinition> cardViews = (List<EntityDefinition>) value;
            if (cardViews != null && !cardViews.isEmpty()) {
                deckLabels = new ArrayList<Pair<EntityDefinition, Method>>(cardViews.size());
                createCardsList(cardViews, deckLabels);
            } else {
                currentDeck = Collections.emptyList();
                deckLabels = Collections.emptyList();
            }
            repaint();
        } else if ("currentCard".equals(propertyName)) {
            // A null value falls back to the first card of currentDeck, so the deck must not be
            // empty.
            setCurrentCard(value == null ? currentDeck.get(0) : (EntityDefinition) value);
        } else if ("title".equals(propertyName)) {
            titleObject = value;
            // Title and button changes only mark their own item and invalidate, so labels and the
            // card view are not re-sent.
            renderItems.add(RenderItem.title);
            ActionQueue.invalidate(this);
        } else if ("nextEnabled".equals(propertyName)) {
            // A null value means disabled.
            nextButtonEnabled = value == null ? false : (Boolean) value;
            renderItems.add(RenderItem.buttons);
            ActionQueue.invalidate(this);
        } else if ("previousEnabled".equals(propertyName)) {
            previousButtonEnabled = value == null ? false : (Boolean) value;
            renderItems.add(RenderItem.buttons);
            ActionQueue.invalidate(this);
        } else if ("finishEnabled".equals(propertyName)) {
            finishButtonEnabled = value == null ? false : (Boolean) value;
            renderItems.add(RenderItem.buttons);
            ActionQueue.invalidate(this);
        } else {
            super.setImpl(property, propertyName, value);
        }
    }

    /**
     * Rebuilds currentDeck from cardsList. A card that is not a card type, has no renderLabel
     * method or has an abstract one is logged and dropped, so the deck can be shorter than the
     * input; labels is null for decks whose labels are not shown.
     */
    private void createCardsList(@NotNull List<EntityDefinition> cardsList, @Nullable List<Pair<EntityDefinition, Method>> labels) {
        currentDeck = new ArrayList<EntityDefinition>(cardsList.size());
        for (EntityDefinition v : cardsList) {

            if (CARD_TYPE.isAssignableFrom(v)) {
                Method method = v.getType().getMethod("renderLabel");
                if (method == null) {
                    LOG.warn("Missing renderLabel method in " + v.getResolvablePath());
                } else if (method.get("abstract") == Boolean.TRUE) {
                    LOG.warn("The renderLabel method in " + v.getResolvablePath() + " is abstract");
                } else {
                    currentDeck.add(v);
                    if (labels != null) {
                        labels.add(new Pair<EntityDefinition, Method>(v, method));
                    }
                }

            } else {
                Type superType = v.getSuperType();
                assert superType != null: "The super type should not be null";
                LOG.warn("Specified wizard card " + v.getResolvablePath() + " is of an unexpected type, expecting " +
                        CARD_TYPE.getResolvablePath() + ", but got " + superType.getResolvablePath());
            }
        }
    }

    public void setCurrentCard(@NotNull EntityDefinition card) {
        setCurrentCardInternal(card, true);
    }

    /**
     * "previous" passes saveHistory as false so going back does not push the card being left.
     */
    private void setCurrentCardInternal(@NotNull EntityDefinition card, boolean saveHistory) {
        // A card from another level is ignored with a warning; it must first be brought into
        // currentDeck through pushDeck, popDeck or "previous".
        if (currentDeck.contains(card)) {
            if (currentCard != null && saveHistory && !history.contains(currentCard)) {
                    history.push(currentCard);
            }
            // Records which sub-deck the card was reached from, which "previous" later uses to
            // rebuild the decks.
            if (cardParent != null)  {
                parentCards.put(card, cardParent);
            }
            currentCard = card;
            repaint();

            // The old view is suspended before it is replaced.
            if (current != null) {
                current.suspend();
            }

            // Runs after currentCard is updated, so the label states already mark the new card as
            // current.
            evaluateNavigationLabels(currentInput);
            // The view is built from the card's path, with the card itself as its definition.
            current = ViewFactory.create(currentCard.getResolvablePath(), this, currentCard);

            // make ourselves available to the currently rendered view,
            // and pass it the data contained by this view.
            current.set("wizard", this);
            ((BaseEventEmitter) current).emitEvent("viewInputUpdated", new Object[]{currentInput});
        } else {
            LOG.warn("The specified card " + card.getName() + " is not found in the current deck.");
        }
    }

    @Override
    public void updateViewInput(@Nullable Object input) {
        // labels may depend on the input, so re-render them along with the view input.
        repaint(EnumSet.of(RenderItem.labels));

        // repaint above only marks labels; the label data is read later in getViewData, so filling
        // labelValues here still makes it in time.
        currentInput = input;
        evaluateNavigationLabels(input);
        if (current != null) {
            ((BaseEventEmitter) current).emitEvent("viewInputUpdated", new Object[]{input});
        }
    }

    @Override
    public void repaint() {
        repaint(EnumSet.allOf(RenderItem.class));
    }

    /**
     * Adds to the pending set rather than replacing it, so parts marked earlier and not yet sent
     * are still sent.
     */
    private void repaint(@NotNull Set<RenderItem> items) {
        renderItems.addAll(items);
        super.repaint();
    }


    // action listener
    @ActionHandler
    public void click(@NotNull Map<String, ?> args) {
        // Button key from the client: next, previous or finish. Any other value, including null,
        // closes the wizard.
        String index = (String) args.get("index");
        if ("next".equals(index)) {
            // The handler is looked up on the card definition but run on the current view with the
            // wizard and input; the wizard does not move to another card itself.
            Method next = currentCard.getMethod("onNext");
            if (next != null) {
                try {
                    next.invoke(current, null, new Object[]{this, currentInput});
                } catch (InvocationException ie) {
                    LOG.error("Error handling onNext action", ie);
                }
            }
        } else if ("previous".equals(index)) {
            // Needs a non-empty history.
            EntityDefinition previous = history.pop();

            // Null when the previous card was on the top level.
            EntityDefinition tmpParent = parentCards.get(previous);

            // the decks only have to be rebuilt if the parent changes.
            if (tmpParent != cardParent) {
                // Stepping back to the card that owns the current deck; the outer deck saved by
                // pushDeck is restored.
                if (cardParent == previous) {
                    // a jump from a child card back to its parent; just pop the deck
                    currentDeck = deckStack.pop();
                    EntityDefinition tmpCard = cardStack.pop();
                    assert tmpCard == previous: "Did not reach current card from its parent";


                } else {
                    // collect the path of parents from the previous card up to the current parent.
                    Stack<EntityDefinition> pStack = new Stack<EntityDefinition>();
                    // Example: on the top level (cardParent null) and going back to C, with C's
                    // parent B and B's parent A, pStack gets B and then A. A is popped first, so
                    // A's deck is built, then B's, leaving cardParent at B.
                    while (tmpParent != cardParent) {
                        pStack.push(tmpParent);
                        tmpParent = parentCards.get(tmpParent);
                    }


                    while (!pStack.empty()) {
                        tmpParent = pStack.pop();
                        // now push the deck of the given card level
                        List<EntityDefinition> previousDeck = childCards.get(tmpParent);
                        deckStack.push(currentDeck);
                        cardStack.push(tmpParent);
                        // cardParent holds the level above tmpParent here, as in pushDeck.
                        if (cardParent == null) {
                            subDeckLocation = tmpParent;
                            subDeckLabels = new ArrayList<Pair<EntityDefinition, Method>>(previousDeck.size());
                        }
                        createCardsList(previousDeck, cardParent == null ? subDeckLabels : null);
                        cardParent = tmpParent;

                    }
                }
                repaint(EnumSet.of(RenderItem.labels));
                // In the pop case this sets cardParent to the previous card's parent; after the
                // loop tmpParent is already the last level entered.
                cardParent = tmpParent;
            }
            // Back on the top level, so sub-deck labels are dropped.
            if (tmpParent == null) {
                subDeckLocation = null;
                subDeckLabels = null;
            }

            currentCard = null;
            // setting current card does a repaint
            setCurrentCardInternal(previous, false);

        } else if ("finish".equals(index)) {
            // Same pattern as "next": the card's onFinish runs on the current view.
            Method finish = currentCard.getMethod("onFinish");
            if (finish != null) {
                try {
                    finish.invoke(current, null, new Object[]{this, currentInput});
                } catch (InvocationException ie) {
                    LOG.error("Error handling onNext action", ie);
                }
            }
        } else {
            close();
        }
    }

    /**
     * Makes cards the current deck below currentCard. currentCard stays on the owning card, which
     * is not in the new deck, until setCurrentCard picks one of its cards; that call then records
     * the owner in parentCards.
     */
    public void pushDeck(@NotNull DataList<EntityDefinition> cards) {
        if (cards.isEmpty()) {
            LOG.error("Can't push an empty deck of cards");
            return;
        }
        deckStack.push(currentDeck);
        cardStack.push(currentCard);
        // Sub-deck labels are built only when descending from the top level.
        if (cardParent == null) {
            // moving down from the top level, this is a new sub-deck location.
            subDeckLocation = currentCard;
            subDeckLabels = new ArrayList<Pair<EntityDefinition, Method>>(cards.size());
        }
        createCardsList(cards, cardParent == null ? subDeckLabels : null);

        // remember the new deck as the children of the current card.
        childCards.put(currentCard, currentDeck);
        cardParent = currentCard;
    }

    /**
     * Returns to the card that owns the current deck and records the card being left in history.
     */
    public void popDeck() {
        if (deckStack.isEmpty()) {
            LOG.error("Can't pop the topmost deck.");
            return;
        }
        if (!history.contains(currentCard)) {
            history.push(currentCard);
        }
        currentDeck = deckStack.pop();
        currentCard = cardStack.pop();
        cardParent = parentCards.get(currentCard);
        if (cardParent == null) {
            subDeckLabels = null;
            subDeckLocation = null;
        }

        // current is not replaced here, so onResume runs on the view of the card that was left.
        Method resume = currentCard.getMethod("onResume");
        if (resume != null) {
            try {
                resume.invoke(current, null, new Object[]{this, currentInput});
            } catch (InvocationException ie) {
                LOG.error("Error handling onNext action", ie);
            }
        }
    }

    /**
     * Returns the card after currentCard in currentDeck. For deck [A, B, C], B gives C, and C
     * gives index 3, which equals the size, so it returns null. It also returns null right after
     * pushDeck, while currentCard is still the owner.
     */
    @Nullable
    public EntityDefinition nextCard() {
        int index = currentDeck.indexOf(currentCard);
        if (index == -1) {
            LOG.error("Error:  Current card is not in the current deck!");
            return null;
        }
        index++;
        return index == currentDeck.size() ? null : currentDeck.get(index);
    }

    @Override
    @Nullable
    protected Object getViewData() {
        // Each remove both tests and clears an item, so every marked part is sent once.
        Map<String, Object> data = new HashMap<String, Object>();

        if (renderItems.remove(RenderItem.labels)) {
            data.put("labels", renderLabelContent());
        }
        if (renderItems.remove(RenderItem.view)) {
            if (current ==  null) {
                data.put("empty", Boolean.TRUE);
            } else {
                data.put("spec", current.getClientSpec());
            }
        }
        // The title item is cleared even when titleObject is null, and then nothing is sent.
        if (renderItems.remove(RenderItem.title) && titleObject != null) {
            data.put("title", titleObject);
        }

        if (renderItems.remove(RenderItem.buttons)) {
            // States are sent in the fixed order next, previous, finish.
            List<Object> list = new ArrayList<Object>(3);
            data.put("buttonStates", list);
            addState(list, "next", nextButtonEnabled);
            addState(list, "previous", previousButtonEnabled);
            addState(list, "finish", finishButtonEnabled);
        }
        return data;
    }

    /**
     * Calls each label's renderLabel on its card definition with the wizard and input. A failure
     * becomes an "Error" text, so the other labels still render. The sub-deck labels are placed
     * right after the label of the card that owns them.
     */
    private void evaluateNavigationLabels(Object input) {
        labelValues = new ArrayList<Pair<LabelState, Object>>();

        for (Pair<EntityDefinition, Method> p : deckLabels) {
            EntityDefinition card = p.getFirst();
            Object value;

            try {
                value = p.getSecond().invoke(card, null, new Object[] {this, input});
            } catch (InvocationException ie) {
                LOG.warn("Error executing renderLabel", ie);
                value = renderText("Error", null);
            }

            // The order of the checks decides ties: the current card wins, then the sub-deck
            // owner, then visited; an owner that is also in history is shown as currentParent.
            LabelState state = card == currentCard ? LabelState.current :
                    card == subDeckLocation ? LabelState.currentParent :
                    history.contains(card) ? LabelState.visited : LabelState.plain;

            labelValues.add(new Pair<LabelState, Object>(state, value));

            // evaluate the sub-deck, if applicable.
            if (subDeckLabels != null && subDeckLocation != null && subDeckLocation == card) {
                for (Pair<EntityDefinition, Method> p2 : subDeckLabels) {
                    EntityDefinition subCard = p2.getFirst();

                    try {
                        value = p2.getSecond().invoke(subCard, null, new Object[] {this, input});
                    } catch (InvocationException ie) {
                        LOG.warn("Error executing renderLabel", ie);
                        value = renderText("Error", null);
                    }

                    state = subCard == currentCard ? LabelState.nestedCurrent :
                            history.contains(subCard) ? LabelState.nestedVisited : LabelState.nested;

                    labelValues.add(new Pair<LabelState, Object>(state, value));
                }
            }
        }
    }

    /**
     * Gives an empty list before labels have ever been evaluated. Each entry is a map with a
     * styles list and the label data.
     */
    private List<Object> renderLabelContent() {
        if (labelValues == null) {
            return Collections.emptyList();
        }
        List<Object> labels = new ArrayList<Object>(labelValues.size());
        for (Pair<LabelState, Object> p : labelValues) {
            Map<String, Object> e = new HashMap<String, Object>();
            List<String> styles = new ArrayList<String>();

            switch (p.getFirst()) {
                case nestedCurrent:
                    styles.add("nested");
                    styles.add("current");
                    break;
                case nestedVisited:
                    styles.add("nested");
                    styles.add("visited");
                    break;
                case nested:
                    styles.add("nested");
                    break;
                case current:
                    styles.add("current");
                    break;
                case currentParent:
                    styles.add("currentParent");
                    break;
                case visited:
                    styles.add("visited");
                    break;
                case plain:
                    break;
            }
            e.put("styles", styles);
            e.put("data", p.getSecond());
            labels.add(e);
        }
        return labels;
    }
    /**
     * The client gets a disabled flag, the inverse of the enabled state.
     */
    private static void addState(List<Object> list, String buttonName, boolean state) {
        Map<String, Object> button = new HashMap<String, Object>();
        button.put("index", buttonName);
        button.put("disabled", !state);
        list.add(button);
    }

    @Override
    @NotNull
    public Map<String, ?> getClientSpec() {

        // Adds the button texts, localized for the current context's locale, to the base client
        // spec.
        Map<String, Object> clientSpec = buildClientSpec("Wizard");

        // add the wizard config data
        Locale locale = ContextManager.getContext().getLocale();
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("previousButtonText", I18N.getString(locale, "previous"));
        config.put("nextButtonText", I18N.getString(locale, "next"));
        config.put("finishButtonText", I18N.getString(locale, "finish"));
        config.put("cancelButtonText", I18N.getString(locale, "cancel"));


        clientSpec.put("config", config);

        return clientSpec;
    }

    /**
     * The container must be a RootContainer; close removes the pop-up by this view's id.
     */
    public void show() {
        ((RootContainer) container).showPopUp(this);
    }

    public void close() {
        ((RootContainer) container).removePopUp(id);
    }
}
