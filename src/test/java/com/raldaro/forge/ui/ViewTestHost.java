package com.raldaro.forge.ui;

import com.raldaro.forge.ui.core.actions.Action;
import com.raldaro.forge.ui.core.entities.ClientCounterpart;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.entities.Entity;
import com.raldaro.forge.ui.core.entities.View;
import com.raldaro.forge.ui.core.runtime.ActionQueue;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the action queue and the page container that the web layer gives the views in the
 * program; it records what the views append and invalidate.
 */
public class ViewTestHost extends ActionQueue implements Container {
    public final List<Action> actions = new ArrayList<Action>();
    public final List<ClientCounterpart> invalidated = new ArrayList<ClientCounterpart>();

    public static ViewTestHost install() {
        ForgeTestTypes.install();
        ViewTestHost host = new ViewTestHost();
        instance = host;
        return host;
    }

    public String getPath() {
        return "/page";
    }

    public View getChild(String identifier) {
        return null;
    }

    protected void appendImpl(int priority, List<? extends Action> entries, Object[] args) {
        actions.addAll(entries);
    }

    protected void addPendingEntityImpl(Entity entity) {
    }

    protected void invalidateImpl(ClientCounterpart inv) {
        invalidated.add(inv);
    }
}
