package com.raldaro.forge.ui.views.atomic.switchables;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.util.BaseEventEmitter;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.entities.PersistenceBundle;
import com.raldaro.forge.ui.core.entities.View;
import com.raldaro.forge.ui.views.atomic.BaseAtomicView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base functionality for {@code Switch}, and its ilk.
 *
 */
public abstract class BaseSwitchable extends BaseAtomicView implements Container {
    /**
     * The currently selected view.
     */
    protected View current;

    /**
     * Construct a new instance that is a child of its parent container, but not
     * part of layout.
     *
     * @param type      the type information for the view
     * @param id        the unique identifier of the view in its container
     * @param container the parent container, used for tracking
     */
    protected BaseSwitchable(@NotNull Type type,
                             @NotNull String id,
                             @NotNull Container container) {
        super(type, id, container);
    }

    /**
     * The bundle is passed down to the current child so that it persists under the same bundle as
     * this view.
     */
    @Override
    public void setPersistenceBundle(@NotNull final PersistenceBundle persistenceBundle) {
        super.setPersistenceBundle(persistenceBundle);
        if (current != null) {
            current.setPersistenceBundle(persistenceBundle);
        }
    }

    @Override
    public void repaintAll() {
        repaint();
        if (current != null) {
            current.repaintAll();
        }
    }

    /**
     * Only the current view can be found by id. Any other id, or having no current view, gives
     * null.
     */
    @Override
    @Nullable
    public View getChild(@NotNull String childId) {
        return current != null && current.getId().equals(childId) ? current : null;
    }

    /**
     * The child is suspended before this view, and resume below follows the same child-first
     * order.
     */
    @Override
    public void suspend() {
        if (current != null) {
            current.suspend();
        }
        super.suspend();
    }

    @Override
    public void resume() {
        if (current != null) {
            current.resume();
        }
        super.resume();
    }

    /**
     * The input reaches the current view as a "viewInputUpdated" event. That view must be a
     * BaseEventEmitter, or the cast throws ClassCastException. Without a current view the input is
     * dropped.
     */
    public void updateViewInput(@Nullable final Object input) {
        if (current != null) {
            ((BaseEventEmitter) current).emitEvent("viewInputUpdated", input);
        }
    }
}
