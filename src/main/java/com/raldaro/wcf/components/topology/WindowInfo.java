/*
 * Result of a window lookup: the window for the requested zoom level, which may be null, a related
 * window from the miniscule or normal slot, and the matched type.
 */
package com.raldaro.wcf.components.topology;

import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.data.wcfdo.Type;

public class WindowInfo {
    protected Window window;
    protected Window relatedWindow;
    protected Type type;

    public WindowInfo(Window window, Window relatedWindow, Type type) {
        this.window = window;
        this.relatedWindow = relatedWindow;
        this.type = type;
    }

    public Window getWindow() {
        return window; }
}
