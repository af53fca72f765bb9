/*
 * Filters views for a node association by checking whether a view's primary context input can take
 * the association's "currentNode" input. setEntity must run first because it caches that source
 * input; before then, or when the association has no such input, no input is treated as primary
 * and satisfied.
 */
package com.raldaro.wcf.portal.editors.util;

import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.association.NodeAssociation;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import org.jetbrains.annotations.NotNull;

/**
 * Viewer filter that takes into account the primary context input of the source
 * when filtering the views.
 */
public class NodeAssociationViewFilter extends ContextManagingEntityViewFilter<NodeAssociation> {
	private ContextInput primarySource;

	@Override
	public void setEntity(@NotNull NodeAssociation entity) {
		super.setEntity(entity);
		primarySource = entity.getContextInputs().get("currentNode");
	}

	@Override
	protected boolean isPrimaryAndSatisfied(@NotNull View view, @NotNull ContextInput input) {
		ContextInput primaryTarget = view.getPrimaryContextInput();

		if (primarySource != null && primaryTarget != null) {
			if (input.getName().equals(primaryTarget.getName())) {
				Type primarySourceType = primarySource.getValueType();

				if (primarySourceType != null) {
					// Both the list setting, compared as TriState, and the value type must be
					// compatible; a source without a value type falls through to false.
					return TriState.isAssignable(primaryTarget.getList(), primarySource.getList())
						&& TypeSupport.isAssignableFrom(primaryTarget.getValueType(),
						primarySourceType);
				}
			}
		}

		return false;
	}
}
