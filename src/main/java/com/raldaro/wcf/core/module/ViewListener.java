package com.raldaro.wcf.core.module;

import java.util.EventListener;

import org.jetbrains.annotations.NotNull;

/**
 * An listener registered on views.
 *
 */
public interface ViewListener extends EventListener {
   /**
    * Receives a non-null event whose getView is the view concerned.
    */
   void viewChanged(@NotNull final ViewEvent viewEvent);
}
