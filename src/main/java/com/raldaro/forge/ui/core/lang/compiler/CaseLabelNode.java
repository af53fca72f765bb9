/*
 * Parser node wrapping a single case label symbol; CaseNode holds a list of these.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import org.jetbrains.annotations.NotNull;

class CaseLabelNode extends Symbol
{
	private final Symbol label;
	
	public CaseLabelNode(@NotNull Symbol label)
	{
		this.label = label;
	}
	
	@NotNull
	public Symbol getLabel()
	{
		return label;
	}
}
