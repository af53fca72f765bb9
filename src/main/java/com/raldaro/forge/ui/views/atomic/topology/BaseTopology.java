/*
 * Abstract view that holds node objects and tag strings. Both are written through setImpl, and
 * each accepted write repaints the view and then calls the subclass's buildGraph. getImpl exposes
 * the single-selection model under "singleNodeSelectionModel" and hands every other property to
 * the base view. removeListeners detaches nodeListener from that model's "propertyChanged" events.
 */
package com.raldaro.forge.ui.views.atomic.topology;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.datasupport.events.Listener;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.views.atomic.BaseAtomicView;
import com.raldaro.forge.ui.views.atomic.SelectableItemProvider;
import com.raldaro.forge.ui.views.atomic.SingleListSelectionModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for topology that implements SelectableItemProvider
 */
public abstract class BaseTopology extends BaseAtomicView implements SelectableItemProvider
    {

    /**
     * May be set to null by setAllNodes or setTags, so buildGraph has to cope with null.
     */
    protected List<Writable> allNodes = new ArrayList<Writable>();
    /**
     * setTags never leaves this null, because a null argument replaces it with a new empty list.
     */
    protected List<String> tags = new ArrayList<String>();
    protected SingleListSelectionModel singleNodeSelectionModel =
                                                                new SingleListSelectionModel(StandardType.OBJECT, this, false, false);
    /**
     * Not assigned in this class, so removeListeners passes whatever value it holds at call time.
     */
    protected Listener nodeListener;

    protected BaseTopology(@NotNull final Type type, @NotNull final String id, @NotNull final Container container)
        {
        super(type, id, container);
        }

    @Override
    protected Object getImpl(@NotNull final Property property, @NotNull final String propertyName, @Nullable final Locale locale)
        {
        if ("singleNodeSelectionModel".equals(propertyName))
            {
            return getSingleNodeSelectionModel();
            }
        return super.getImpl(property, propertyName, locale);
        }

    @NotNull
    public SingleListSelectionModel getSingleNodeSelectionModel()
        {
        return singleNodeSelectionModel;
        }

    public void removeListeners()
        {
        // Removal is keyed by the event name, so this must be the same name the listener was
        // registered under.
        singleNodeSelectionModel.removeListener("propertyChanged", nodeListener);
        }

    @Override
    public Object getFirstSelectableItem()
        {
        // No item is offered as the first selectable one.
        return null;
        }

    /**
     * Null clears the nodes. A value that is not a List keeps the previous list, but the view is
     * still repainted and rebuilt.
     */
    public void setAllNodes(@Nullable final Object allNodesObj)
        {
        if (allNodesObj == null)
            {
            allNodes = null;
            }
        else if (allNodesObj instanceof List)
            {
            // Because of erasure the elements are not checked here; a non-Writable element fails
            // with ClassCastException only when it is read as Writable.
            @SuppressWarnings("unchecked")
            final List<Writable> tmp = (List<Writable>) allNodesObj;
            allNodes = tmp;
            }
        // Runs for null, List and any other value alike, so buildGraph sees either the new list,
        // null, or the unchanged previous list.
        repaint();
        buildGraph();
        }

    /**
     * Null resets tags to empty and clears allNodes without rebuilding. A value that is not a List
     * is ignored entirely.
     */
    public void setTags(@Nullable final Object tagsObj)
        {
        if (tagsObj == null)
            {
            tags = new ArrayList<String>();
            allNodes = null;
            repaint();
            }
        else if (tagsObj instanceof List)
            {
            @SuppressWarnings("unchecked")
            final List<String> tmp = (List<String>) tagsObj;
            tags = tmp;
            repaint();
            buildGraph();
            }
        }

    @Override
    protected void setImpl(@NotNull final Property property, @NotNull final String propertyName, @Nullable final Object value)
        {
        // Raw values are passed on unchecked; setAllNodes and setTags decide what a null or
        // non-List value does.
        if ("allNodes".equals(propertyName))
            {
            setAllNodes(value);
            }
        else if ("tags".equals(propertyName))
            {
            setTags(value);
            }
        else
            {
            super.setImpl(property, propertyName, value);
            }
        }


    /**
     * Called on the caller's thread, right after repaint, from every accepted allNodes write and
     * every List tags write.
     */
    protected abstract void buildGraph();
    }
