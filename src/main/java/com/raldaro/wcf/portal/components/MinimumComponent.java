package com.raldaro.wcf.portal.components;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The least a portal component holds: its identifier, and the dispatch of actions to its {@link ProcessAction} methods and of fragment
 * parts to its {@link RenderPart} methods.
 */
public abstract class MinimumComponent implements Component
{
	/**
	 * The identifier of this component within its container.
	 */
	protected String id;

	protected MinimumComponent(@Nullable String id)
	{
		this.id = id;
	}

	@Override
	public String getId()
	{
		return id;
	}

	/**
	 * Calls the public method of this component annotated with {@link ProcessAction} for the given action.
	 */
	@Nullable
	@Override
	public String processAction(@NotNull ActionContext actionContext, @Nullable String actionName) throws IOException
	{
		if (actionName == null) {
			return actionParameterMissing(actionContext);
		}
		// An override that does not repeat the annotation is found through the method that it overrides.
		for (Class<?> type = getClass(); type != null; type = type.getSuperclass()) {
			for (Method method : type.getMethods()) {
				ProcessAction annotation = method.getAnnotation(ProcessAction.class);
				if (annotation != null && annotation.value().equals(actionName)) {
					Object result = invoke(method, actionContext);
					return result instanceof String ? (String) result : null;
				}
			}
		}
		return actionProcessorNotFound(actionContext, actionName);
	}

	/**
	 * Calls the public method of this component annotated with {@link RenderPart} for the given part, with the fragment context
	 * followed by the arguments; without one, the default part renders the whole component.
	 */
	@Override
	public void renderFragment(@NotNull FragmentContext fragmentContext, @NotNull String part, @Nullable Object[] args) throws IOException
	{
		// An override that does not repeat the annotation is found through the method that it overrides.
		for (Class<?> type = getClass(); type != null; type = type.getSuperclass()) {
			for (Method method : type.getMethods()) {
				RenderPart annotation = method.getAnnotation(RenderPart.class);
				if (annotation != null && annotation.value().equals(part)) {
					int count = args == null ? 0 : args.length;
					Object[] parameters = new Object[method.getParameterTypes().length];
					parameters[0] = fragmentContext;
					for (int i = 1; i < parameters.length && i <= count; i++) {
						parameters[i] = args[i - 1];
					}
					invoke(method, parameters);
					return;
				}
			}
		}
		if (Constants.DEFAULT_PART.equals(part)) {
			render(fragmentContext);
			RenderUtils.renderScript(fragmentContext.getOut(), fragmentContext.getScriptOut(), false);
			return;
		}
		renderPartNotFound(fragmentContext, part);
	}

	/**
	 * Called when no method handles the given action.
	 *
	 * @return The path to render, or <code>null</code>.
	 */
	protected String actionProcessorNotFound(@NotNull ActionContext actionContext, @NotNull String action) throws IOException
	{
		throw new IllegalArgumentException("No action \"" + action + "\" in component " + getClass().getName());
	}

	/**
	 * Called when an action request names no action.
	 *
	 * @return The path to render, or <code>null</code>.
	 */
	protected String actionParameterMissing(@NotNull ActionContext actionContext) throws IOException
	{
		throw new IllegalArgumentException("No action named for component " + getClass().getName());
	}

	/**
	 * Called when no method renders the given part.
	 */
	protected void renderPartNotFound(@NotNull FragmentContext fragmentContext, @NotNull String part) throws IOException
	{
		throw new IllegalArgumentException("No part \"" + part + "\" in component " + getClass().getName());
	}

	private Object invoke(Method method, Object... parameters) throws IOException
	{
		try {
			method.setAccessible(true);
			return method.invoke(this, parameters);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof IOException) {
				throw (IOException) cause;
			}
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new IOException(cause);
		}
	}
}
