package com.raldaro.wcf.core.module.runtimevalue.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.ExcelContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.XmlContext;
import com.raldaro.wcf.core.module.renderer.RenderConfigImpl;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.BaseDataPoint;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A {@link com.raldaro.wcf.core.module.runtimevalue.DataPoint} implementation
 * that represents a list of values.
 *
 */
public class ListDataPoint extends BaseDataPoint<List<DataPoint>>
{
	/**
	 * Index-based lookups of the unit, property, parent and metric details behind each result.
	 * Every getResults method below passes its index through unchanged.
	 */
	protected interface ResultsMetadata
	{
		DataObject getUnit(int index);

		Property getProperty(int index);

		DataObject getParent(int index);

		Property getMetricProperty(int index);

		Property getMetricParentProperty(int index);

		DataObject getMetricObject(int index);
	}

	private final ResultsMetadata metadata;

	/**
	 * Creates a {@code ListDataPoint} from a list of other DataPoints
	 * @param value
	 */
	public ListDataPoint(@NotNull final List<DataPoint> value,
						 @NotNull DataRenderer renderer,
						 @NotNull ResultsMetadata metadata)
	{
		super(value, renderer, null);
		this.metadata = metadata;
	}

	@Nullable
	@Override
	public DataObject getResultsUnit(@NotNull ComponentContext componentContext)
	{
		// Asks the metadata for index -1 rather than a position in the list. The component context
		// is not used.
		return this.metadata.getUnit(-1);
	}

	@Nullable
	@Override
	public Property getResultsProperty(int index)
	{
		return this.metadata.getProperty(index);
	}

	@Nullable
	@Override
	public DataObject getResultsParent(int index)
	{
		return this.metadata.getParent(index);
	}

	@Nullable
	@Override
	public Property getResultsMetricProperty(int index)
	{
		return this.metadata.getMetricProperty(index);
	}

	@Nullable
	@Override
	public Property getResultsMetricParentProperty(int index)
	{
		return this.metadata.getMetricParentProperty(index);
	}

	@Nullable
	@Override
	public DataObject getResultsMetricObject(int index)
	{
		return this.metadata.getMetricObject(index);
	}

	/**
	 * Evaluates each contained DataPoint in the context provided in <code>componentContext</code>
	 * @param componentContext the context used to evaluate the contained values
	 * @return the list of values of the contained DataPoints
	 */
	@Override
	@NotNull
	public List<?> getValue(@NotNull final ComponentContext componentContext)
	{
		// Gives one result per contained point, in list order. Null values from contained points
		// are kept as entries.
		List<Object> returnList = new ArrayList<Object>(value.size());
		for (DataPoint dp : value)
		{
			returnList.add(dp.getValue(componentContext));
		}
		return returnList;
	}

	/**
	 * if this DataPoint represents an exception state, the exception is returned. It's up
	 * to the caller to decide how to handle this if it is not null
	 *
	 * @return an Exception to alert the caller of an exception state with this DataPoint
	 */
	@Override
	@Nullable
	public RuntimeValueException getException()
	{
		// Returns the first exception in list order. Any later ones are not reported.
		for (DataPoint dp : value)
		{
			RuntimeValueException rve = dp.getException();
			if (rve != null)
			{
				return rve;
			}
		}
		// no exception if we get here
		return null;
	}

	/**
	 * Renders the value the DataPoint represents as text
	 *
	 * @param componentContext the context from which this call is made
	 * @param renderConfig     extra knobs and whistles
	 * @return a String representing the rendered text of this DataPoint
	 */
	@Override
	@NotNull
	public String getRenderedText(@NotNull final ComponentContext componentContext,
								  @Nullable final RenderConfig renderConfig)
	{
		DataRenderer myRenderer = getRenderer(componentContext);
		// A renderer that handles whole lists gets the list as it is. Otherwise each point is
		// rendered on its own, and the other render methods follow the same split.
		if (myRenderer.rendersList(componentContext))
		{
			return myRenderer.getRenderedText(componentContext, value, renderConfig);
		}
		ArrayList<String> list = new ArrayList<String>(64);
		for (DataPoint tok : value)
		{
			list.add(tok.getRenderedText(componentContext, renderConfig));
		}
		// A single entry is returned bare. Otherwise the list's toString format applies, for
		// example [10, 20] for two entries and [] for none.
		if (list.size() == 1)
		{
			return list.get(0);
		}
		else
		{
			return list.toString();
		}
	}

	/**
	 * renders this DataPoint for excel output as a single cell
	 *
	 * @param excelContext provides access to output, service registry, etc...
	 */
	@Override
	public void renderExcel(@NotNull final ExcelContext excelContext)
	{
		renderExcel(excelContext, null, 1, 1);
	}

	/**
	 * renders this DataPoint for Excel output
	 *
	 * @param excelContext provides access to output, service registry, etc...
	 * @param renderConfig config settings
	 * @param colspan      multicolumn cell span
	 * @param rowspan      multirow cell span
	 */
	@Override
	public void renderExcel(@NotNull final ExcelContext excelContext,
							@Nullable RenderConfig renderConfig,
							final int colspan,
							final int rowspan)
	{
		DataRenderer myRenderer = getRenderer(excelContext);
		if (myRenderer.rendersList(excelContext))
		{
			myRenderer.renderExcel(excelContext, value, renderConfig, colspan, rowspan);
		}
		else
		{
			if (renderConfig == null)
			{
				renderConfig = new RenderConfigImpl();
			}
			// Truncation is switched off on the supplied config object itself, so the change is
			// still visible to the caller after this returns.
			renderConfig.truncateText(false);
			StringBuilder sb = new StringBuilder(64);
			Iterator<DataPoint> it = value.iterator();
			while (it.hasNext())
			{
				DataPoint tok = it.next();
				sb.append(tok.getRenderedText(excelContext, renderConfig));
				// Values are joined with a bare comma and no trailing separator, for example
				// 10,20,30.
				if (it.hasNext())
				{
					sb.append(",");
				}
			}
			// The spanning overload is used only when a span larger than one cell is requested.
			if (colspan > 1 || rowspan > 1)
			{
				excelContext.addCell(sb.toString(), colspan, rowspan);
			}
			else
			{
				excelContext.addCell(sb.toString());
			}
		}
	}

	/**
	 * renders this DataPoint for XML output
	 *
	 * @param xmlContext contains the current cursor location the name of the rendered value.
	 * @throws IOException
	 */
	@Override
	public void renderXML(@NotNull final XmlContext xmlContext) throws IOException
	{
		DataRenderer myRenderer = getRenderer(xmlContext);
		if (myRenderer.rendersList(xmlContext))
		{
			myRenderer.renderXML(xmlContext, value);
		}
		else
		{
			for (DataPoint tok : value)
			{
				tok.renderXML(xmlContext);
			}
		}
	}

	/**
	 * renders this DataPoint for HTML output
	 *
	 * @param renderContext renderContext provides accessors to many parts of the render environment
	 * @param out           Appendable, can be the current Writer
	 * @param renderConfig  configuration flags
	 * @throws IOException can be thrown from many places during the rendering process
	 */
	@Override
	public void renderHTML(@NotNull final RenderContext renderContext,
						   @NotNull final Appendable out,
						   @Nullable final RenderConfig renderConfig) throws IOException
	{
		DataRenderer myRenderer = getRenderer(renderContext);
		if (myRenderer.rendersList(renderContext))
		{
			myRenderer.renderHTML(renderContext, out, value, renderConfig);
		}
		else
		{
			// The virtual space break is looked up only when the config and renderer allow it.
			// When present it follows each comma, so two points give a,<break>b.
			boolean insertWBR = canInsertWBR(renderConfig, myRenderer);
			String vsb = null;
			if (insertWBR)
			{
				vsb = getVirtualSpaceBreak(renderContext);
			}
			Iterator<DataPoint> it = value.iterator();
			while (it.hasNext())
			{
				DataPoint tok = it.next();
				tok.renderHTML(renderContext, out, renderConfig);
				if (it.hasNext())
				{
					out.append(",");
					if (vsb != null)
					{
						out.append(vsb);
					}
				}
			}
		}
	}


	/**
	 * renders this DataPoint for AJAX output
	 *
	 * @param renderContext renderContext provides accessors to many parts of the render environment
	 * @param renderConfig  configuration flags
	 * @throws IOException can be thrown from many places during the rendering process
	 */
	@Override
	public void renderAJAX(@NotNull final RenderContext renderContext,
						   @Nullable RenderConfig renderConfig) throws IOException
	{
		DataRenderer r = getRenderer(renderContext);
		if (r.rendersList(renderContext))
		{
			r.renderAJAX(renderContext, value, renderConfig);
		}
		else
		{
			// Separators go to the context's own writer, since this method has no appendable
			// parameter.
			final Writer out = renderContext.getOut();
			boolean insertWBR = canInsertWBR(renderConfig, r);
			String vsb = null;
			if (insertWBR)
			{
				vsb = getVirtualSpaceBreak(renderContext);
			}
			Iterator<DataPoint> it = value.iterator();
			while (it.hasNext())
			{
				DataPoint tok = it.next();
				tok.renderAJAX(renderContext, renderConfig);
				if (it.hasNext())
				{
					out.append(",");
					if (vsb != null)
					{
						out.append(vsb);
					}
				}
			}
		}
	}

	/**
	 * renders this  DataPoint for PDF content
	 *
	 * @param pdfContext   RenderPDFContext
	 * @param renderConfig configuration flags
	 * @throws IOException can be thrown from many places during the rendering process
	 */
	@Override
	public void renderPDF(@NotNull final RenderPDFContext pdfContext,
						  @Nullable RenderConfig renderConfig) throws IOException
	{
		DataRenderer myRenderer = getRenderer(pdfContext);
		if (myRenderer.rendersList(pdfContext))
		{
			myRenderer.renderPDF(pdfContext, value, renderConfig);
		}
		else
		{
			Iterator<DataPoint> it = value.iterator();
			while (it.hasNext())
			{
				DataPoint tok = it.next();
				tok.renderPDF(pdfContext, renderConfig);
				if (it.hasNext())
				{
					// If the comma does not fit in the frame, a localized error is rendered in its
					// place and the remaining points are still rendered.
					try
					{
						pdfContext.renderText(",");
					}
					catch (EndOfFrameException eofe)
					{
						final String msg = Constants.I18N.getString(pdfContext.getLocale(), "rendererPDFError");
						pdfContext.renderError(msg);
					}
				}
			}
		}
	}

	@Override
	public boolean isNull()
	{
		return isNull(value);
	}

	static boolean isNull(@NotNull List<DataPoint> listValue)
	{
		// Only emptiness counts here. A list that holds null data points is not itself null.
		return listValue.isEmpty();
	}
}
