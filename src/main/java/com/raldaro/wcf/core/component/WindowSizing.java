/*
 * Lists the three ways a window's size can be determined.
 */
package com.raldaro.wcf.core.component;

public enum WindowSizing {
    none, absolute, auto
}
