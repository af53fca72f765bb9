package com.raldaro.wcf.core.component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Thread local holder of the component context for the running request.
 *
 */
public class ContextManager
{
    /** Thread Local Instance of Component Context for this running request. */
    private static final ThreadLocal<ComponentContext> THREAD_LOCAL = new ThreadLocal<>();

    /** Private constructor, only static access is allowed */
    private ContextManager()
    {
    }
    
    /**
     * Returns the current context for this running thread.
     * @return The component context for this thread.
     * @throws IllegalStateException if {@link #setContext(ComponentContext)} has not been called for
     * this thread.
     */
    @NotNull
    public static ComponentContext getContext() throws IllegalStateException
    {
        // ThreadLocal.get returns null when nothing was set on this thread or the context was
        // cleared. Throwing here keeps the @NotNull promise instead of handing out null.
        ComponentContext componentContext = THREAD_LOCAL.get();
        if (componentContext == null) {
            throw new IllegalStateException("The component context has not been set");
        }
        return componentContext;
    }

    /**
     * Set the context for the current request. Once this
     * request has been completed, it should be cleared
     * @param componentContext The context for the active thread.
     * @return The previous context that was set for the thread.
     */
    @Nullable
    public static ComponentContext setContext(@Nullable ComponentContext componentContext)
    {
        // The previous value is read before overwriting so a caller can nest contexts: keep the
        // return value and pass it back to setContext to restore it.
        ComponentContext previous = THREAD_LOCAL.get();
        THREAD_LOCAL.set(componentContext);
        return previous;
    }

    /**
     * Clears the current active context for this particular thread.
     */
    public static void clearContext()
    {
        // After this, getContext throws IllegalStateException on this thread until setContext is
        // called again. Clearing at the end of a request stops a reused thread from seeing the old
        // context.
        THREAD_LOCAL.set(null);
    }
}
