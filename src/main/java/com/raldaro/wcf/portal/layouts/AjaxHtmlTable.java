/*
 * Lays out nested components as an HTML table. Each child's window configuration supplies its row,
 * column, span, alignment and separators. Rendering walks the delegates in map order, opening new
 * rows as the configured row number rises and writing empty cells for unfilled columns to the
 * left. A grid of Boolean flags records which cells earlier children, including row-spanning ones,
 * already occupy. loadConfig runs at construction and after each view change; it caches the
 * stretch and title flags and counts visible children per row for rendering to consult.
 */
package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.ViewEvent;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.ajax.BaseAjaxContainer;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

public class AjaxHtmlTable extends BaseAjaxContainer<HtmlTableLayout>
{
	/**
	 * Cell edges that can carry a separator; a constant's name serves as the config key under
	 * "separators" and as the prefix of the CSS class and padding side written for the cell.
	 */
	public static enum Separator
	{
		left, right, top, bottom
	};

	private boolean stretch;
	private boolean centerTitle;
	/**
	 * Number of visible children per configured row, indexed by row number; loadConfig rebuilds
	 * it.
	 */
	private final List<AtomicInteger> cellCounts = new ArrayList<AtomicInteger>();

	public AjaxHtmlTable(HtmlTableLayout viewComponent, Container container)
	{
		super(viewComponent, container);
		loadConfig();
	}

	@Override
	public void viewChanged(@NotNull ViewEvent event)
	{
		super.viewChanged(event);
		loadConfig();
	}

	@Override
	protected boolean centerWindowTitle()
	{
		return centerTitle;
	}

	@Override
	protected boolean indentNestedWindowBody()
	{
		return !centerTitle;
	}

	@Override
	protected void renderComponent(@NotNull RenderContext renderContext) throws IOException
	{
		int currentRow = 0;
		// Occupancy grid where TRUE marks a taken cell and null a gap; it is local, so each render
		// starts from an empty grid.
		List<List<Boolean>> rows = new ArrayList<List<Boolean>>(16);
		List<Boolean> currentRowCells = getRow(rows, 0);
		Set<Separator> separators = EnumSet.noneOf(Separator.class);

		if (viewComponent.isForm())
		{
			registerValidators(renderContext);
		}

		Writer out = renderContext.getOut();

		String spacing = viewComponent.getSpacing();
		out.append("<table class=\"componentContainer\" cellpadding=\"0\" cellspacing=\"").append(spacing);

		if (stretch)
		{
			out.append("\" width=\"100%");
		}

		out.append("\"><tr valign=\"top\">");

		for (AjaxDelegate nestedComponent : components.values())
		{
			int row = 0;
			int column = 0;
			int colspan = 1;
			int rowspan = 1;
			String align = null;
			String valign = null;

			separators.clear();

			ConfigDataObject config = nestedComponent.getViewComponent().getWindowConfiguration();
			if (config != null)
			{
				row = config.getInt("row");
				column = config.getInt("column");
				colspan = config.getInt("colspan");
				// A colspan or rowspan of 0 is read as 1, so every cell spans at least one column
				// and one row.
				if (colspan == 0)
				{
					colspan = 1;
				}
				rowspan = config.getInt("rowspan");
				if (rowspan == 0)
				{
					rowspan = 1;
				}

				if (config.isSet("align"))
				{
					align = config.getDataObject("align").getString("value");
				}
				if (config.isSet("valign"))
				{
					valign = config.getDataObject("valign").getString("value");
				}

				loadSeparators(config, separators);
			}

			// Example: while at row 0 a child arrives with row 2, so two "</tr><tr>" pairs are
			// written and grid row 2 becomes current.
			if (row != currentRow)
			{
				while (currentRow < row)
				{
					currentRow++;
					out.write("</tr><tr valign=\"top\">");
				}
				currentRowCells = getRow(rows, currentRow);
			}

			// Writes empty cells only for unoccupied columns left of this one; for a child at
			// column 2 whose column 0 is already taken by an earlier rowspan, only column 1 gets
			// an empty td.
			for (int i = 0; i < column; i++)
			{
				if (i >= currentRowCells.size() || currentRowCells.get(i) == null)
				{
					markCell(currentRowCells, i);
					out.write("<td></td>");
				}
			}
			// Marks every cell this child covers, including rows below it, so later children in
			// those rows emit no filler cells there.
			for (int i = currentRow; i < currentRow + rowspan; i++)
			{
				List<Boolean> r = getRow(rows, i);
				for (int j = column; j < column + colspan; j++)
				{
					markCell(r, j);
				}
			}

			out.write("<td");
			if (colspan > 1)
			{
				out.append(" colspan=\"").append(String.valueOf(colspan)).append("\"");
			}
			if (rowspan > 1)
			{
				out.append(" rowspan=\"").append(String.valueOf(rowspan)).append("\"");
			}
			if (align != null)
			{
				out.append(" align=\"").append(align).append("\"");
			}
			if (valign != null)
			{
				out.append(" valign=\"").append(valign).append("\"");
			}
			if (!separators.isEmpty())
			{
				out.append(" class=\"");

				// EnumSet iterates in declaration order, so left plus top separators give class
				// "leftSeparator topSeparator " and then padding-left and padding-top, each equal
				// to the table spacing in px.
				for (Separator s : separators)
				{
					out.append(s.name()).append("Separator ");
				}

				out.append("\" style=\"");

				for (Separator s : separators)
				{
					out.append("padding-").append(s.name()).append(": ").append(spacing).append("px; ");
				}

				out.append("\"");
			}
			out.write(">");
			// The last argument is true only when cellCounts records exactly one visible child in
			// this child's row; a row past the counted ones gives false.
			renderChildDelegate(renderContext, nestedComponent, config != null && config.getBoolean("showBorder"),
					row < cellCounts.size() && cellCounts.get(row).intValue() == 1);
			out.write("</td>");
		}
		out.write("</tr></table>");
	}

	@Override
	protected void renderComponentWindowStyle(Writer out, ViewComponent childComponent) throws IOException
	{
		// Only auto-width children get a width rule; alignment counts as left when there is no
		// window config or no align object.
		if (childComponent.getSize().isAutoWidth())
		{
			ConfigDataObject configRoot = childComponent.getWindowConfiguration();
			String align = "left";
			if (configRoot != null)
			{
				ConfigDataObject alignDO = configRoot.getDataObject("align");
				if (alignDO != null)
				{
					align = alignDO.getString("value");
				}
			}

			if ("left".equals(align))
			{
				// Remove extraneous white-space when child component has an
				// automatic width. Once the html table
				// has been stretched all stretchable children to be stretched
				// to the full available width as well.
				out.write("width: 100%;");
			}
		}
	}

	public static void loadSeparators(ConfigDataObject config, Set<Separator> separators)
	{
		// Clears the set first, then adds each edge whose boolean is set under "separators";
		// without that object the set stays empty.
		ConfigDataObject sdo = config.getDataObject("separators");

		separators.clear();

		if (sdo != null)
		{
			for (Separator s : Separator.values())
			{
				if (sdo.getBoolean(s.name()))
				{
					separators.add(s);
				}
			}
		}
	}

	/**
	 * Appends empty rows until index i exists, so a row below the current one can be marked before
	 * it is reached.
	 */
	private static List<Boolean> getRow(List<List<Boolean>> rows, int i)
	{
		for (int j = rows.size(); j <= i; j++)
		{
			rows.add(new ArrayList<Boolean>());
		}
		return rows.get(i);
	}

	/**
	 * Pads with null up to i before appending TRUE; with a row of size 1 and i = 3, nulls go in at
	 * 1 and 2 and TRUE at 3.
	 */
	private static void markCell(List<Boolean> row, int i)
	{
		if (i < row.size())
		{
			row.set(i, Boolean.TRUE);
		} else
		{
			while (row.size() < i)
			{
				row.add(null);
			}
			row.add(Boolean.TRUE);
		}
	}

	private void loadConfig()
	{
		// Resets the cached values first, so a missing configuration leaves both flags false and
		// the counts empty.
		this.stretch = false;
		this.centerTitle = false;
		cellCounts.clear();

		ConfigDataObject config = getConfiguration();
		if (config != null)
		{
			this.stretch = config.getBoolean("stretch");
			this.centerTitle = "center".equals(config.getEnumValue("nestedTitleLayout"));
		}

		for (ViewComponent nestedComponent : viewComponent.getComponents())
		{
			// Hidden children are not counted, and a child without window config counts toward row
			// 0.
			if (!nestedComponent.isHidden())
			{
				int row = 0;
				ConfigDataObject configRoot = nestedComponent.getWindowConfiguration();
				if (configRoot != null)
				{
					row = configRoot.getInt("row");
				}

				for (int j = cellCounts.size(); j <= row; j++)
				{
					cellCounts.add(new AtomicInteger());
				}

				cellCounts.get(row).incrementAndGet();
			}
		}
	}
}
