package com.raldaro.forge.ui.views.atomic.table;

import com.raldaro.wcf.data.RequestCancelled;
import com.raldaro.forge.ui.core.runtime.ActionQueue;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * This is a parent class for actions which execute dynamically on the FreeTable.
 */
public abstract class FreeTableAction extends BaseTableAction {
   
   private boolean resultChecked; //protected by lock on "this"
   protected boolean resultUsed; //set to true by doWork if a result other than table.getContainer() is obtained

   protected FreeTableAction(@NotNull BaseSimpleTable table) {
      super(table);
   }
   
    // marks the result as checked and wakes the thread waiting for it
   protected synchronized void resultChecked() {
      resultChecked = true;
      this.notify();
   }
   
   /**
    * The loop re-checks the flag after every wakeup. An interrupt while waiting is turned into
    * RequestCancelled.
    */
   private synchronized void waitResultToBeChecked() {
      try {
         while (!resultChecked) {
            this.wait();
         }
      }
      catch (InterruptedException e) {
         throw new RequestCancelled(e.toString());
      }
   }
   
   /**
    * Runs the work, waits until its result has been checked and, if the result
    * was not used, reports the table container back to the ActionQueue.
    */
   @Override
   protected void runThread() {
      // Cancellation is checked only before doWork starts. A cancel that arrives later does not
      // stop the wait or the report below.
      if (cancelled) {
         return;
      }
      doWork();
      // Blocks until another thread calls resultChecked(). If that never happens, this thread
      // waits indefinitely.
      waitResultToBeChecked();
      
      if (!resultUsed) {
         //report back to automatically free the table
         ActionQueue.append(-1, Collections.singletonList(this), new Object[]{table.getContainer()});
      }
   }
   
   protected abstract void doWork();
}
