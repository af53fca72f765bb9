package com.raldaro.forge.ui.core.entities;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This object has a counterpart in client side with rendering
 * and event handling code. The counterpart is always built
 * on client side using a string identifying the object type on client
 * side and finally arguments passed to the
 * client code built on the object which it can use to build
 * objects that must be bound to server mirror side.
 */
public interface View extends Entity, ClientCounterpart {

    /**
     * Returns the unique identifier of this object. The identifier
     * is unique in the same program and identified by its main
     * container path.
     *
     * @return The identifier of the object.
     */
    @NotNull
    String getId();

    /**
     * Returns the container of the view.
     *
     * @return The container of this view.
     */
    @NotNull
    Container getViewContainer();

    /**
     * Creates the client specification of the view. It must be called
     * after its creation and before ant child view is added: this
     * ensures that the client side specs is created in the correct
     * order when required.
     *
     * @return The client specification of the object.
     */
    @NotNull
    Map<String, ?> getClientSpec();

    /**
     * Sets this view to loading.
     *
     * @param loading {@code true} to set the view to loading.
     */
    void setLoading(boolean loading);

    /**
     * Sets a progress object to this view.
     *
     * @param progress The progress to show.
     */
    void setProgress(@Nullable Object progress);

    /**
     * Repaints this view.
     */
    void repaint();

    /**
     * Repaints this view and all its descendants.
     */
    void repaintAll();

    /**
     * Suspends the view so that its changes are not processed until
     * {@link #resume()} is called. A call to this method can optionally
     * be performed before composing complex UIs that should not be
     * presented to the user with partial changes.
     *
     * @see #resume()
     */
    void suspend();

    /**
     * Ends suspension and call the initialization function of a suspended
     * view. This provokes the suspended UI to be built and its changes
     * to be processed by the client. The behavior is undefined if
     * the view is not suspended.
     *
     * @see #suspend()
     */
    void resume();

    /**
     * Sets the persistence bundle to automatically persist data.
     *
     * @param bundle The bundle to use for persisting changes.
     */
    void setPersistenceBundle(@NotNull PersistenceBundle bundle);
}
