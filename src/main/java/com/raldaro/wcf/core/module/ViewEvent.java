package com.raldaro.wcf.core.module;

import java.util.EventObject;

import org.jetbrains.annotations.NotNull;

/**
 * A simple view event, describing a simple view modification (view changed,
 * view removed, new view, etc.).
 *
 */
public class ViewEvent extends EventObject {
    /**
     * Set only by the constructor and never null, so getView always returns the view given there.
     */
    private View view;

    public ViewEvent(@NotNull final Object source, @NotNull final View view) {
        super(source);
        this.view = view;
    }

    @NotNull
    public View getView() {
        return view;
    }
}
