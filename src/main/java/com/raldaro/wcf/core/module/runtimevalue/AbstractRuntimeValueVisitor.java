/*
 * Walks a tree of runtime values depth-first so subclasses can inspect or search it. Each visit
 * overload first calls the visitRuntimeValue hook on the value. Then, unless done is set, it
 * descends into the value's onNull value and then its RuntimeValue parameters. Each child is
 * visited by a visitor instance the subclass returns from getOnNullVisitor or getParameterVisitor.
 * A child's done flag is copied upward, so setting done anywhere ends the whole walk.
 */
package com.raldaro.wcf.core.module.runtimevalue;

import java.util.List;

public abstract class AbstractRuntimeValueVisitor implements RuntimeValueVisitor
{
	/** Subclasses should set this to true if they do not want the visitor to keep visiting */
	protected boolean done;

	@Override
	public void visit(final ContextRuntimeValue contextRV)
	{
		visitRuntimeValue(contextRV);

		// Checked after the hook so that visitRuntimeValue can stop the descent into this value's
		// children.
		if (!done)
		{
			visitParamsAndOnNull(contextRV);
		}
	}

	@Override
	public void visit(final CreateDataObjectRuntimeValue runtimeValue)
	{
		visitRuntimeValue(runtimeValue);

		if (!done)
		{
			visitParamsAndOnNull(runtimeValue);
		}
	}

	@Override
	public void visit(final DataObjectRuntimeValue dataObjectRV)
	{
		visitRuntimeValue(dataObjectRV);

		if (!done)
		{
			visitParamsAndOnNull(dataObjectRV);
		}
	}

	@Override
	public void visit(final I18nRuntimeValue i18nRV)
	{
		visitRuntimeValue(i18nRV);

		if (!done)
		{
			visitParamsAndOnNull(i18nRV);
		}
	}

	@Override
	public void visit(final IconRuntimeValue iconRV)
	{
		visitRuntimeValue(iconRV);

		if (!done)
		{
			visitParamsAndOnNull(iconRV);
		}
	}

	@Override
	public void visit(final ListRuntimeValue listRV)
	{
		visitRuntimeValue(listRV);

		if (!done)
		{
			visitParamsAndOnNull(listRV);
		}
	}

	@Override
	public void visit(final QuerySelectionRuntimeValue querySelectionRV)
	{
		visitRuntimeValue(querySelectionRV);

		if (!done)
		{
			visitParamsAndOnNull(querySelectionRV);
		}
	}

	@Override
	public void visit(final StringRuntimeValue stringRV)
	{
		visitRuntimeValue(stringRV);

		if (!done)
		{
			visitParamsAndOnNull(stringRV);
		}
	}

	@Override
	public void visit(final ThemeRuntimeValue themeRV)
	{
		visitRuntimeValue(themeRV);

		if (!done)
		{
			visitParamsAndOnNull(themeRV);
		}
	}

	@Override
	public void visit(final FunctionRuntimeValue functionRV)
	{
		visitRuntimeValue(functionRV);

		if (!done)
		{
			visitParamsAndOnNull(functionRV);
		}
	}

	@Override
	public void visit(final EmbeddedQueryRuntimeValue runtimeValue)
	{
		visitRuntimeValue(runtimeValue);
		if (!done)
		{
			visitParamsAndOnNull(runtimeValue);
		}
	}

	/**
	 * Hook run on every visited value before its children; the default does nothing.
	 */
	protected void visitRuntimeValue(final RuntimeValue rv)
	{
	}

	protected void visitParamsAndOnNull(final RuntimeValue rv)
	{
		// The onNull value is consulted only when the value allows it, and always before any
		// parameter.
		if (rv.allowsOnNull())
		{
			final RuntimeValue onNull = rv.getOnNull();
			if (onNull != null)
			{
				final AbstractRuntimeValueVisitor visitor = getOnNullVisitor();
				onNull.accept(visitor);
				if (visitor.done)
				{
					done = true;
					return;
				}
			}
		}

		final List<?> params = rv.getParameters();
		for (int i = 0; i < params.size(); i++)
		{
			final Object param = params.get(i);
			if (param instanceof RuntimeValue)
			{
				// i is the position in the full parameter list, so entries that are not
				// RuntimeValues still count; for example, params ["x", rv] visit rv with index 1.
				final AbstractRuntimeValueVisitor visitor = getParameterVisitor(i);
				((RuntimeValue) param).accept(visitor);
				if (visitor.done)
				{
					done = true;
					return;
				}
			}
		}
	}

	protected abstract AbstractRuntimeValueVisitor getOnNullVisitor();

	protected abstract AbstractRuntimeValueVisitor getParameterVisitor(final int i);
}
