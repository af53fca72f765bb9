package com.raldaro.forge.ui.views.listeners;

import com.raldaro.forge.datasupport.events.Listener;

/**
 * Interface for listeners of instantiated views.
 *
 */
public interface ManagedListener extends Listener
{
	/**
	 * Attaches the listener to the objects that emit the relevant events.
	 */
	void attach();

	/**
	 * Prepares the listener to be removed from the entity.
	 */
	void detach();
}
