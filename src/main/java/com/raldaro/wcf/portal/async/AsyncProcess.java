/*
 * Runs a subclass's execute step on the calling thread inside a derived component context. That
 * context stays bound to the thread while execute runs, and stop can halt it from elsewhere.
 */
package com.raldaro.wcf.portal.async;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextManager;
import com.raldaro.wcf.core.util.component.DerivedComponentContext;
import com.raldaro.wcf.data.RequestCancelled;

import org.jetbrains.annotations.NotNull;

/**
 * Convenience base class for process which are asynchronous.
 *
 */
public abstract class AsyncProcess implements Runnable {

    protected final DerivedComponentContext bcc;


    protected AsyncProcess(@NotNull ComponentContext componentContext) {
        this.bcc = new DerivedComponentContext(componentContext);
    }


    public void stop() {
        bcc.stop();
    }

    protected abstract void execute(@NotNull ComponentContext componentContext);


    public void run() {
        Thread thread = Thread.currentThread();
        bcc.setCurrentThread(thread);
        ContextManager.setContext(bcc);
        try {
            execute(bcc);
        } catch (RequestCancelled e) {
            // do nothing
        } finally {
            // Cleared in finally so the thread does not keep this process's context after execute
            // returns or throws.
            ContextManager.clearContext();
        }
    }

}
