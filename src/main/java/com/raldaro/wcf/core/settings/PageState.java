/*
 * Holds per-page state: a LinkedContext created with the object and kept for its lifetime, plus a
 * view state that can be replaced; subclasses define deepClone. reset clears only the context and
 * keeps the view state.
 */
package com.raldaro.wcf.core.settings;

import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.ViewState;
import com.raldaro.wcf.core.context.LinkedContext;

import org.jetbrains.annotations.NotNull;

public abstract class PageState {

    private final Context context = new LinkedContext();
    private ViewState viewState;

    protected PageState() {
        this((ViewState)null);
    }

    protected PageState(ViewState viewState) {
        this.viewState = viewState;
    }

    @NotNull
    public Context getContext() {
        return context;
    }

    public ViewState getViewState() {
        return viewState;
    }

    public void setViewState(ViewState viewState) {
        this.viewState = viewState;
    }

    @NotNull
    public abstract PageState deepClone();

    protected boolean hasViewStateData() {
        // Requires any view state set here to be a ViewStateImpl; another implementation causes a
        // ClassCastException.
        return viewState!=null && ((ViewStateImpl)viewState).analyzeData();
    }

    public void reset() {
        context.clear();
    }
}
