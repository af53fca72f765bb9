/*
 * Orders tree nodes alphabetically by their text in one fixed locale, using that locale's Collator
 * so that letters compare by language rules rather than by raw character codes.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class TreeNodeByText implements Comparator<SimpleTreeNode>
{
	private final Locale locale;
	private final Collator collator;

	public TreeNodeByText( @NotNull Locale locale )
	{
		this.locale = locale;
		this.collator = Collator.getInstance( locale );
	}

	public int compare(SimpleTreeNode o1, SimpleTreeNode o2)
	{
		String text1 = o1.getText( locale );
		String text2 = o2.getText( locale );
		return collator.compare( text1, text2 );
	}
}
