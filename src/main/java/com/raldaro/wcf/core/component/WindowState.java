/*
 * A view state that also carries its own identifier string.
 */
package com.raldaro.wcf.core.component;

public interface WindowState extends ViewState {
	String getId();
}
