/*
 * Renders an iterator layout that repeats a child window once per object in the collection given
 * by the "objects" runtime value. Rendering first emits a script that constructs the client-side
 * IteratorLayout with count, column and sizing settings. It then replicates the window for the
 * objects, rebuilds the delegates and renders each one, optionally alternating background colours
 * and forcing read-only mode during component selection. Children get absolute positioning for the
 * client script to place them, and any change re-renders the whole fragment.
 */
package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.ViewEvent;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.sizing.ComponentSizing;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.ajax.BaseAjaxContainer;
import com.raldaro.wcf.portal.util.BackgroundImpl;

import java.awt.Color;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class AjaxIterator extends BaseAjaxContainer<IteratorLayout>
{
	private static final Log LOG = LogFactory.getLog(AjaxIterator.class); // NOPMD
	/**
	 * Set by loadConfig from the nestedTitleLayout enum; it turns on title centring and turns off
	 * body indentation.
	 */
	private boolean centerTitle;

    public AjaxIterator(IteratorLayout viewComponent, Container container)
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
		// Saved so the finally block can restore the caller's read-only state, which component
		// selection mode overrides.
		boolean readOnly = renderContext.isReadOnly();
		try
		{
			ConfigDataObject config = viewComponent.getConfiguration();

			RuntimeValue objectsRV = (RuntimeValue) config.get("objects");
			Object value = objectsRV.getValue(renderContext);
			Collection<?> objects;
			// Anything other than a Collection, null included, is treated as an empty set, so
			// count becomes 0.
			if (value instanceof Collection<?>)
			{
				objects = (Collection<?>) value;
			} else
			{
				objects = Collections.emptySet();
			}

			int count = objects.size();
			String spacing = config.getString("spacing");
			int columns = config.getInt("columns");
			Boolean autoColumns = config.getBoolean("autoColumns");
			String collapse = config.getEnumValue("collapseBehaviour");

			// With autoColumns the column argument is the quoted script string 'auto', otherwise
			// the configured number; the collapse decision below compares against the same string.
			String columnStr = autoColumns ? "'auto'" : String.valueOf(columns);
			String fitColumns = config.getEnumValue("fitColumns");
			Boolean compactColumns = config.getBoolean("compactColumns");
			String compactStr = compactColumns.toString();
			// Yields "true" when the first child view component has an explicit width.
			String fixedChildWidth = String.valueOf(viewComponent.getFirstViewComponent().getSize().getWidth() != null);

			boolean showBorder = viewComponent.getWindowHasBorder();
			
			Writer scriptOut = renderContext.getScriptOut();
			
			boolean componentSelection = config.getBoolean("componentSelectionMode");

            ComponentSizing sizing = (ComponentSizing) config.get("sizing");
            assert sizing != null: "The value of sizing should not be null";
            int preferredWidth = sizing.getPreferredWidth();
            int preferredHeight = sizing.getPreferredHeight();
			
			// Spacing is passed twice, as two consecutive arguments.
			scriptOut.append("new IteratorLayout('")
					.append(getGuid()).append("_componentBody")
					.append("', '").append(getPath())
					.append("', ")
					.append(spacing).append(", ").append(spacing).append(", ")
					.append(String.valueOf(count)).append(", ")
					.append(columnStr).append(", '").append(fitColumns)
					.append("', ").append(compactStr).append(", ")
					.append(fixedChildWidth).append(", ")
					.append(String.valueOf(preferredWidth)).append(", ")
					.append(String.valueOf(preferredHeight)).append(", ")
					.append(String.valueOf(componentSelection)).append(");\n");
			
			boolean renderStateControl = !"none".equals(collapse);
			viewComponent.replicateWindow(renderContext, objects);

			// The delegates are cleared and rebuilt after replicateWindow, so they correspond to
			// the windows just replicated for the objects.
			components.clear();
			createDelegates();

			int index = 1;
			Color base_colour = viewComponent.viewBgColor;
			Color alt_colour = viewComponent.alternateViewBgColor;

			// The alternate colour falls back to the theme's table-alternate background only when
			// alternation is on and no colour was configured.
			if (viewComponent.enableAlternateViewBgColor && alt_colour == null)
			{
				//Retrieve the theme colour for the table iterator from the theme
				alt_colour = renderContext.getTheme().get("/theme/public/style[@name=\"table-alternate\"]").getColor("background-color");
			}
			
			if (componentSelection)
			{
				renderContext.setReadOnly(true);
			}
			
			for (AjaxDelegate nestedComponent : components.values())
			{
				if (viewComponent.enableAlternateViewBgColor)
				{
					// Index starts at 1, so the first, third and fifth children take the base
					// colour and even ones the alternate; a null colour leaves that child's
					// background unchanged.
					Color bg_colour = (index % 2 != 0 ? base_colour : alt_colour);
					if (bg_colour != null)
					{
						BackgroundImpl iterator_bg = new BackgroundImpl(null, null, bg_colour, null);
						nestedComponent.getViewComponent().setBackground(iterator_bg);
					}
				}

				// A child renders collapsed unless a collapse behaviour other than none is set and
				// the child has a fixed width, or columns are stretched while the column count is
				// a number rather than auto.
				boolean renderCollapsed = true;
				if (renderStateControl)
				{
					Size size = nestedComponent.getViewComponent().getSize();
					if (size.getWidth() != null || (("stretch").equals(fitColumns) && !("'auto'").equals(columnStr)))
					{
						renderCollapsed = false;
					}
				}
				nestedComponent.setRenderCollapsed(renderCollapsed);
				renderChildDelegate(renderContext, nestedComponent, showBorder, renderStateControl);
				index++;
			}
		} catch (RuntimeValueException e)
		{
			// If the objects value cannot be evaluated, the warning is logged and the rest of
			// rendering is skipped.
			LOG.warn("Error getting value of objects property", e);
		} finally
		{
			// Runs on every exit path, IOException included, so read-only mode forced for
			// component selection does not carry over to later rendering.
			renderContext.setReadOnly(readOnly);
		}
	}

	@Override
	protected void renderComponentWindowStyle(Writer out, ViewComponent childComponent) throws IOException
	{
		// Children are stacked with absolute positioning; the client-side
		// IteratorLayout places them.
		out.append("position: absolute;");
	}

	@Override
	public void renderComponentIfChanged(@NotNull RenderContext renderContext, boolean maximizeBrowserPerformance)
		throws IOException
	{
		// Always re-renders the whole fragment rather than only changed children; renderComponent
		// rebuilds the delegates on every render.
		renderInFragment(renderContext);
	}

	private void loadConfig()
	{
		// Called from the constructor and after each view change, so the title flag follows
		// configuration changes.
		this.centerTitle = "center".equals(getConfiguration().getEnumValue("nestedTitleLayout"));
	}
}
