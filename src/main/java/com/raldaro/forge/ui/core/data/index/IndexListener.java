/*
 * Callbacks an Index makes after an add or remove changed its sets, while holding its listener
 * lock.
 */
package com.raldaro.forge.ui.core.data.index;

import com.raldaro.forge.data.Structure;

import java.util.EventListener;

import org.jetbrains.annotations.NotNull;

public interface IndexListener<T extends Structure> extends EventListener
{
    void objectAdded(@NotNull IndexEvent<T> event);
    void objectRemoved(@NotNull IndexEvent<T> event);
}
