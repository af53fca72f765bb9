/*
 * Dispatches on the concrete listener class: each definition's accept method calls the overload
 * matching its own class and returns that overload's result, which may be null.
 */
package com.raldaro.forge.ui.core.module.listeners;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ListenerDefinitionVisitor<T>
{
    @Nullable
    T visit(@NotNull EventListenerDefinition listener);

    @Nullable
    T visit(@NotNull PropertyChangeListenerDefinition listener);

    @Nullable
    T visit(@NotNull TimerListenerDefinition listener);

    @Nullable
    T visit(@NotNull TrackerListenerDefinition listener);

    @Nullable
    T visit(@NotNull TrackerFailedListenerDefinition listener);
}
