/*
 * Runs table work on a task thread inside the runtime context that was current when the action was
 * built. cancel sets a flag and interrupts the running thread. A RequestCancelled exception ends
 * the run quietly, and onRunEnd clears the context afterwards. In the queue, two actions count as
 * equal only if they are the same instance.
 */
package com.raldaro.forge.ui.views.atomic.table;

import com.raldaro.wcf.data.RequestCancelled;
import com.raldaro.forge.ui.core.actions.Action;
import com.raldaro.forge.ui.core.context.ContextManager;
import com.raldaro.forge.ui.core.context.RuntimeContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseTableAction implements Action,Runnable {
  protected BaseSimpleTable table;
  private final RuntimeContext context;
  private volatile Thread thread;
  protected volatile boolean cancelled;

  protected BaseTableAction(@Nullable BaseSimpleTable table){
    this.table = table;
    context=ContextManager.getContext();
  }

  /**
   * The thread is read once into a local, so a run ending concurrently cannot null it between the
   * check and the interrupt.
   */
  public void cancel() {
    cancelled=true;
    Thread t = thread;
    if(t != null) {
      t.interrupt();
    }
  }

  protected abstract void runThread();

  public void run() {
    thread = Thread.currentThread();
    ContextManager.setContext(context);
    try {
      runThread();
    }
    catch(RequestCancelled e) {// ok to break here
    }finally {
      thread = null;
      onRunEnd();
    }
  }

  protected void onRunEnd() {
    ContextManager.clearContext();
  }


  public boolean equalsInQueue(@NotNull Action other) {
    return other == this;
  }

  public int hashCodeInQueue() {
    return hashCode();
  }
}
