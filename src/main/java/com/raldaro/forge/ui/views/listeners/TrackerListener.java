/*
 * Bridges an EventEmitter's lifecycle events to a View's loading and progress display and, on
 * completion, to a CodeBlock's statements. attach registers this listener under five event names
 * and detach removes the same five. handleEvent maps each event to a prebuilt list of actions and
 * hands that list to ActionQueue with a frame. Started and progress events pass a frame of entity
 * plus progress value, which SetProgress reads at index 1. Finished passes the locals built by the
 * code block, and cancelled and failed only clear the loading flag.
 */
package com.raldaro.forge.ui.views.listeners;

import com.raldaro.forge.datasupport.events.EventEmitter;
import com.raldaro.forge.ui.core.actions.Action;
import com.raldaro.forge.ui.core.actions.ExecutionEnvironment;
import com.raldaro.forge.ui.core.entities.Entity;
import com.raldaro.forge.ui.core.entities.View;
import com.raldaro.forge.ui.core.lang.statements.CodeBlock;
import com.raldaro.forge.ui.core.lang.statements.Statement;
import com.raldaro.forge.ui.core.runtime.ActionQueue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.mutable.MutableObject;
import org.jetbrains.annotations.NotNull;

class TrackerListener implements ManagedListener {
  private final EventEmitter tracker;
  private final Entity entity;
  private final CodeBlock code;
  private final List<? extends Action> startedActions;
  private final List<SetProgress> setProgressActions;
  private final List<Action> finishedActions;
  private final List<SetLoading> failedActions;

  protected TrackerListener(@NotNull final EventEmitter tracker, @NotNull final View view, @NotNull final Entity entity, @NotNull final CodeBlock code) {
    this.tracker = tracker;
    this.entity = entity;
    this.code = code;

    // The action lists are built once here and reused for every event, so each event only
    // allocates its frame.
    this.startedActions = Arrays.asList(new SetProgress(view), new SetLoading(view, true));
    this.setProgressActions = Collections.singletonList(new SetProgress(view));

    List<? extends Statement> statements = code.getStatements();
    // The capacity covers the statements plus the leading SetLoading(false). Putting that action
    // first places the loading flag's reset ahead of the code block's statements in the list
    // handed to the queue.
    finishedActions = new ArrayList<>(statements.size() + 1);
    finishedActions.add(new SetLoading(view, false));
    finishedActions.addAll(statements);

    this.failedActions = Collections.singletonList(new SetLoading(view, false));
  }

  public void attach() {
    tracker.addListener("started", this);
    tracker.addListener("progressChanged", this);
    tracker.addListener("finished", this);
    tracker.addListener("cancelled", this);
    tracker.addListener("failed", this);
  }

  public void detach() {
    tracker.removeListener("started", this);
    tracker.removeListener("progressChanged", this);
    tracker.removeListener("finished", this);
    tracker.removeListener("cancelled", this);
    tracker.removeListener("failed", this);
  }

  public void handleEvent(@NotNull final String eventName, final Object... arguments) {
    if ("started".equals(eventName)) {
      Object initialProgress = null;
      // The started event may carry no arguments. The progress slot then stays null, so
      // SetProgress skips its update while SetLoading still runs.
      if (arguments.length > 0) {
        initialProgress = arguments[0];
      }
      ActionQueue.append(-1, startedActions, new Object[] { entity, initialProgress });
    } else if ("progressChanged".equals(eventName)) {
      ActionQueue.append(0, setProgressActions, new Object[] {entity, arguments[0]});
    } else if ("finished".equals(eventName)) {
      // This frame comes from setupLocals rather than a two-slot array because the statements work
      // on the block's locals. SetLoading ignores its frame, so it is unaffected.
      ActionQueue.append(1, finishedActions, code.setupLocals(entity, arguments));
    } else if ("cancelled".equals(eventName) || "failed".equals(eventName)) {
      // Cancellation and failure share one path: the view stops loading, but the code block's
      // statements are not queued.
      ActionQueue.append(1, failedActions, new Object[] {entity});
    }
  }

  private static class SetLoading implements Action {
    private final View view;
    private final boolean loading;

    public SetLoading(@NotNull final View view, final boolean loading) {
      this.view = view;
      this.loading = loading;
    }

    public MutableObject execute(@NotNull final ExecutionEnvironment environment, @NotNull final Object[] frame) {
      view.setLoading(loading);
      return null;
    }

    /**
     * Returns false even when compared with itself, so a SetLoading never matches another action
     * by this test.
     */
    public boolean equalsInQueue(@NotNull final Action other) {
      return false;
    }

    public int hashCodeInQueue() {
      return hashCode();
    }

    @Override
    public String toString() {
      return "SetLoading: " + view.getPath();
    }
  }

  private static class SetProgress implements Action {
    private final View view;

    public SetProgress(@NotNull final View view) {
      this.view = view;
    }

    public MutableObject execute(@NotNull final ExecutionEnvironment environment, @NotNull final Object[] frame) {
      // Every frame that handleEvent builds for SetProgress holds the entity at index 0 and the
      // progress value at index 1.
      Object progress = frame[1];
      if (progress != null) {
        view.setProgress(progress);
      }
      return null;
    }

    /**
     * Two SetProgress actions match when they target the same View instance. hashCodeInQueue uses
     * that view's hash, so the two methods stay consistent.
     */
    public boolean equalsInQueue(@NotNull final Action other) {
      if (other == this) {
        return true;
      }
      if (!(other instanceof SetProgress)) {
        return false;
      }
      SetProgress setProgress = (SetProgress)other;
      return view == setProgress.view;
    }

    public int hashCodeInQueue() {
      return view.hashCode();
    }

    @Override
    public String toString() {
      return "SetProgress: " + view.getPath();
    }
  }
}
