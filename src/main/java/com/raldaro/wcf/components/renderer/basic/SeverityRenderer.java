/*
 * Shows a severity state as localized text, an HTML icon, an AJAX icon that can pulse, or an icon
 * embedded in a PDF. Each render method takes its value from the configured severity runtime value
 * when one is set, and otherwise from its argument, then maps a DataObject to a Severity. Any
 * other value goes to the configured or default null renderer. Evaluation errors go to the error
 * renderer for the same output form. The icon's pixel size comes from convertSizeToPixels, which
 * combines the theme size with the configured icon size.
 */
package com.raldaro.wcf.components.renderer.basic;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.module.IconSize;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.NullRendererReference;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.renderers.BaseRenderer;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.util.component.ActionRendererUtils;
import com.raldaro.wcf.core.util.severity.Severity;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.jclass.sreport.ObjectWillNotFitException;

import java.awt.Image;
import java.io.IOException;
import java.io.Writer;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SeverityRenderer extends BaseRenderer
{
	private static final Log LOG = LogFactory.getLog(SeverityRenderer.class);

	private static final String SIZE_PROPERTY = "size";
	private static final String SEVERITY_PROPERTY = "severity";
	private static final String NULL_RENDERER_PROPERTY = "nullRenderer";

	/**
	 * Key of a user option: when its value is true, fatal icons do not pulse in AJAX output.
	 */
	public static final String DISABLE_PULSE_ON_FATAL = "disablePulseOnFatal";

	private IconSize size;
	private DataRenderer nullRenderer;
	/**
	 * Optional. When set, its value replaces the value passed to each render method.
	 */
	private RuntimeValue severityRV;

	@Override
	protected void setPropertiesFromTreeConfigRoot(@NotNull final ComponentContext componentContext, @NotNull final ConfigDataObject rootConfig)
	{
		size = rootConfig.getEnumValue(SIZE_PROPERTY, IconSize.class);

		if (rootConfig.isSet(SEVERITY_PROPERTY))
		{
			severityRV = (RuntimeValue) rootConfig.get(SEVERITY_PROPERTY);
		}

		final NullRendererReference nullRef = (NullRendererReference) rootConfig.get(NULL_RENDERER_PROPERTY);
		// If no null renderer is configured, the manager's default is used.
		nullRenderer = nullRef == null ? RendererManager.getNullRenderer(componentContext, null, false, false) : nullRef.getRenderer(componentContext);
	}

	@NotNull
	protected String getRenderedTextImpl(@NotNull final ComponentContext componentContext, @Nullable Object rawValue, @Nullable final RenderConfig renderConfig)
	{
		if (severityRV != null)
		{
			try
			{
				// The passed value is overwritten, so while severityRV is set the caller's value
				// is never used.
				rawValue = severityRV.getValue(componentContext);
			}
			catch (final RuntimeValueException rve)
			{
				final ErrorRenderer errorRenderer = RendererManager.getErrorRenderer(componentContext, null, true);
				return errorRenderer.getRenderedText(componentContext, rve);
			}
		}

		if (rawValue != null && rawValue instanceof DataObject)
		{
			final Severity severity = Severity.stateToSeverity((DataObject) rawValue, componentContext);

			// Severity none renders as empty text rather than as a name.
			return (severity == Severity.none) ? "" : severity.getLocalizedName(componentContext.getLocale());
		}
		else
		{
			return nullRenderer.getRenderedText(componentContext, null);
		}
	}

	protected void renderHTMLImpl(@NotNull final RenderContext renderContext, @NotNull final Appendable out, @Nullable Object rawValue, @Nullable final RenderConfig renderConfig)
		throws IOException
	{
		if (severityRV != null)
		{
			try
			{
				rawValue = severityRV.getValue(renderContext);
			}
			catch (final RuntimeValueException rve)
			{
				final ErrorRenderer errorRenderer = RendererManager.getErrorRenderer(renderContext, null, true);
				errorRenderer.renderHTML(renderContext, out, rve);
				return;
			}
		}

		if (rawValue != null && rawValue instanceof DataObject)
		{
			final Severity severity = Severity.stateToSeverity((DataObject) rawValue, renderContext);
			final String img_size = String.valueOf(SeverityRenderer.convertSizeToPixels(renderContext, size));
			// The closing quote of the height attribute is written by whichever append comes next:
			// the alt attribute or the end of the tag.
			out.append("<img src=\"").append(severity.getIconURL(renderContext, img_size)).append("\" class=\"image-rendering\" width=\"")
				.append(img_size).append("\" height=\"").append(img_size);

			// Severity none gets no alt attribute.
			if (severity != Severity.none)
			{
				out.append("\" alt=\"").append(severity.getLocalizedName(renderContext.getLocale()));
			}
			out.append("\"/>");
		}
		else
		{
			nullRenderer.renderHTML(renderContext, out, null);
		}
	}

	protected void renderAJAXImpl(@NotNull final RenderContext renderContext, @Nullable final RenderConfig renderConfig, @Nullable Object rawValue)
		throws IOException
	{
		if (severityRV != null)
		{
			try
			{
				rawValue = severityRV.getValue(renderContext);
			}
			catch (final RuntimeValueException rve)
			{
				final ErrorRenderer errorRenderer = RendererManager.getErrorRenderer(renderContext, null, true);
				errorRenderer.renderAJAX(renderContext, rve);
				return;
			}
		}

		if (rawValue != null && rawValue instanceof DataObject)
		{
			ActionRendererUtils.renderOpenElement(renderContext, renderConfig);
			final Severity severity = Severity.stateToSeverity((DataObject) rawValue, renderContext);
			final String img_size = String.valueOf(SeverityRenderer.convertSizeToPixels(renderContext, size));
			// A random id for each render lets the script below find this image.
			final String guid = UUID.randomUUID().toString();

			final Writer out = renderContext.getOut();
			out.append("<img id=\"").append(guid).append("\" src=\"").append(severity.getIconURL(renderContext, img_size))
				.append("\" class=\"image-rendering\" width=\"").append(img_size).append("\" height=\"").append(img_size);

			if (severity != Severity.none)
			{
				out.append("\" alt=\"").append(severity.getLocalizedName(renderContext.getLocale()));
			}
			out.append("\"/>");

			final Writer scriptOut = renderContext.getScriptOut();
			// Only fatal severities pulse, and only when the user has not turned pulsing off.
			if (isPulsing(renderContext, severity))
			{
				scriptOut.append("new SeverityIndicator('").append(guid).append("', ").append("true").append(");\n");
			}

			ActionRendererUtils.renderCloseElement(renderContext, renderConfig);
		}
		else
		{
			nullRenderer.renderAJAX(renderContext, null);
		}
	}

	private static boolean isPulsing(final ComponentContext componentContext, final Severity severity)
	{
		// Reads the disablePulseOnFatal option from the settings of the current user's module.
		final CustomSettings settings = CustomSettings.getUserSettings(componentContext.getUserModuleName());
		final boolean doPulseOnFatal = !(Boolean) settings.getOptions().get(SeverityRenderer.DISABLE_PULSE_ON_FATAL);
		return doPulseOnFatal && (Severity.fatal == severity);
	}

	@Override
	protected void renderPDFImpl(@NotNull final RenderPDFContext pdfContext, @Nullable Object rawValue, @Nullable final RenderConfig renderConfig)
		throws IOException
	{
		if (severityRV != null)
		{
			try
			{
				rawValue = severityRV.getValue(pdfContext);
			}
			catch (final RuntimeValueException rve)
			{
				final ErrorRenderer errorRenderer = RendererManager.getErrorRenderer(pdfContext, null, true);
				errorRenderer.renderPDF(pdfContext, rve);
				return;
			}
		}

		if (rawValue != null && rawValue instanceof DataObject)
		{
			final Severity severity = Severity.stateToSeverity((DataObject) rawValue, pdfContext);
			final int pixels = SeverityRenderer.convertSizeToPixels(pdfContext, size);
			final String img_size = String.valueOf(pixels);
			// A null icon logs a warning and puts nothing in the PDF.
			final Image image = severity.getIcon(pdfContext, img_size, false);

			if (image == null)
			{
				LOG.warn("Icon " + id + ": Image is null");
				return;
			}

			// The pixel count is used directly as points for both width and height.
			final JCUnit.Dimension dim = new JCUnit.Dimension(JCUnit.POINTS, pixels, pixels);

			try
			{
				pdfContext.renderEmbedImage(image, dim);
			}
			catch (final ObjectWillNotFitException ownfe)
			{
				// An icon too large for the space renders a does-not-fit message, while a frame
				// overflow renders the general PDF error.
				LOG.warn("Error rendering: " + this.id, ownfe);
				final String msg = Constants.I18N.getString(pdfContext.getLocale(), "iconRendererPDFDoesNotFit");
				pdfContext.renderError(msg);
			}
			catch (final EndOfFrameException eofe)
			{
				LOG.warn("Error rendering: " + this.id, eofe);
				final String msg = Constants.I18N.getString(pdfContext.getLocale(), "rendererPDFError");
				pdfContext.renderError(msg);
			}
		}
		else
		{
			nullRenderer.renderPDF(pdfContext, null);
		}

	}

	/**
	 * Indexed by the theme offset plus the icon size offset.
	 */
	private static final int[] ICON_SIZES = { 9, 9, 11, 16, 32, 32 };

	/**
	 * The index is -1, 0 or 1 for a small, default or large theme, plus 4, 3, 2 or 1 for
	 * extraLarge, large, normal or small icons. For example, a default theme with a normal icon
	 * gives index 2 and 11 pixels, a large theme with extraLarge gives 5 and 32 pixels, and a
	 * small theme with small gives 0 and 9 pixels.
	 */
	private static int convertSizeToPixels(final ComponentContext componentContext, final IconSize size)
	{
		int size_index = 0;
		final Theme.Size ts = componentContext.getTheme().getSize();
		switch (ts)
		{
			case SMALL:
				size_index = -1;
				break;
			case LARGE:
				size_index = 1;
				break;
			default:
				break;
		}

		switch (size)
		{
			case extraLarge:
				size_index += 4;
				break;
			case large:
				size_index += 3;
				break;
			case normal:
				size_index += 2;
				break;
			case small:
				size_index += 1;
				break;
			default:
				break;
		}

		return SeverityRenderer.ICON_SIZES[size_index];
	}

}
