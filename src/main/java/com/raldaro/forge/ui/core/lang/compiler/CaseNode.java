/*
 * A case clause holding its list of labels; its statements and break flag go to BaseCaseNode.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import java.util.List;

import org.jetbrains.annotations.NotNull;

class CaseNode extends BaseCaseNode
{
	private final List<CaseLabelNode> labels;
	
	public CaseNode(@NotNull List<CaseLabelNode> labels, @NotNull List<Symbol> statements, boolean hasBreak)
	{
		super(statements, hasBreak);
		
		this.labels = labels;
	}
	
	@NotNull
	public List<CaseLabelNode> getLabels()
	{
		return labels;
	}
}
