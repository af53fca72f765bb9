/*
 * Base for conditions that combine a list of child conditions. It keeps the children in insertion
 * order and gathers the parameter names of each Parameterizable child, while subclasses supply
 * equality.
 */
package com.raldaro.wcf.core.conditions;

import com.raldaro.wcf.data.query.Condition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class Conditions implements Condition, Parameterizable
{

	private final List<Condition> conditionList;

	protected Conditions()
	{
		conditionList = new ArrayList<Condition>();
	}

	protected Conditions(@NotNull Condition... conditions)
	{
		// copied so that addCondition still works afterwards
		conditionList = new ArrayList<Condition>(Arrays.asList(conditions));
	}

	@NotNull
	protected Iterator<Condition> iterateConditions()
	{
		return conditionList.iterator();
	}

	public void addCondition(@NotNull Condition condition)
	{
		conditionList.add(condition);
	}

	@NotNull
	public List<Condition> getConditions()
	{
		// Returns the live list, so changes made through it affect this condition, including its
		// equality and hash code.
		return conditionList;
	}

	@Override
	@NotNull
	public Set<String> getReferencedParameterNames()
	{
		Set<String> names = new HashSet<String>();
		// Children that are not Parameterizable are skipped, and a name used by several children
		// appears once in the set.
		for (Condition cond : conditionList)
		{
			if (cond instanceof Parameterizable)
			{
				names.addAll(((Parameterizable) cond).getReferencedParameterNames());
			}
		}
		return names;
	}

	public abstract boolean equals(Object o);

	public abstract int hashCode();
}
