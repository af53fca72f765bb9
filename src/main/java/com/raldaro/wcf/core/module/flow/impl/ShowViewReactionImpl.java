/*
 * Abstract base for reactions that display a view, holding the target view id, a diagnostic flag
 * and an optional reaction to run when the view cannot be found. Its summary is the view's display
 * name from ModuleManager, and equality and hashing extend the superclass's with these three
 * fields.
 */
package com.raldaro.wcf.core.module.flow.impl;

import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.ShowViewReaction;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public abstract class ShowViewReactionImpl extends ReactionImpl implements ShowViewReaction {
	// <editor-fold desc="Fields">

	protected String viewId;
	protected boolean diagnostic;
	/**
	 * Optional fallback reaction; null means none is set, which onViewNotFoundTest reports as
	 * false.
	 */
	protected Reaction onViewNotFound;

	// </editor-fold>

	// <editor-fold desc="Getters and Setters">

	@Override
	public String getViewId() {
		return viewId;
	}

	@Override
    public void setViewId(String id) {
		viewId = id;
	}

	@Override
	public boolean isDiagnostic() {
		return diagnostic;
	}

	@Override
    public void setDiagnostic(boolean diagnostic) {
		this.diagnostic = diagnostic;
	}

	@Override
	public Reaction getOnViewNotFound() {
		return onViewNotFound;
	}

	@Override
    public void setOnViewNotFound(Reaction onViewNotFound) {
		this.onViewNotFound = onViewNotFound;
	}

	// </editor-fold>

	protected boolean onViewNotFoundTest() {
		return onViewNotFound != null;
	}

	@Override
	@NotNull
	public String getSummaryWithoutName(@NotNull Locale locale) {
		return ModuleManager.getViewDisplayName(viewId, locale);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;

		// Requires the exact same runtime class, so instances of two different subclasses are
		// never equal even when all fields match.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		if (!super.equals(o)) {
			return false;
		}

		final ShowViewReactionImpl r = (ShowViewReactionImpl) o;

		// onViewNotFound is compared null-safely: two null fallbacks count as equal, while a null
		// and a non-null one do not.
		return viewId.equals(r.viewId)
				&& diagnostic == r.diagnostic
				&& ((onViewNotFound == null) ? (r.onViewNotFound == null) : onViewNotFound.equals(r.onViewNotFound));
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();

		result = 31 * result + viewId.hashCode();
		result = 31 * result + (diagnostic ? 1 : 0);
		result = 31 * result + (onViewNotFound != null ? onViewNotFound.hashCode() : 0);

		return result;
	}
}
