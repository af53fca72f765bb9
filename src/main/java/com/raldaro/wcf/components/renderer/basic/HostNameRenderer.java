/*
 * Renders a host name through the StringRenderer base for both HTML and PDF. When a runtime value
 * is configured, it replaces the value passed in, and dotted names are then shortened. The
 * hostOnly style keeps the first segment; the trim style keeps the first trimSegmentCount
 * segments. Style and count are read during configuration, so configuration must run before
 * rendering.
 */
package com.raldaro.wcf.components.renderer.basic;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.renderers.StringRenderer;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HostNameRenderer extends StringRenderer
{
	private static final Log LOG = LogFactory.getLog(HostNameRenderer.class);

	private static final String HOST_NAME_PROPERTY_NAME = "host-name";
	private RuntimeValue hostNameRv;
	private int trimSegmentCount;

	/**
	 * Host name style:
	 * <ul>
	 * <li>trim: if the host name has more than trimSegmentCount segments, keep
	 * only the first trimSegmentCount
	 * <li>hostOnly: keep only the first segment, for host.domain.example
	 * return only host
	 * </ul>
	 */
	private Style style;

	private enum Style {
		trim,
		hostOnly
	}

	@Override
	protected void setPropertiesFromTreeConfigRoot(final @NotNull ComponentContext componentContext,
			final @NotNull ConfigDataObject rootConfig) {
		// When host-name is not set, hostNameRv stays null and the value passed to the render call
		// is used.
		if (rootConfig.isSet(HOST_NAME_PROPERTY_NAME)) {
			hostNameRv = (RuntimeValue) rootConfig.get(HOST_NAME_PROPERTY_NAME);
		}

		trimSegmentCount = rootConfig.getInt("trim-segment-count");
		style = rootConfig.getEnumValue("style", Style.class);
		super.setPropertiesFromTreeConfigRoot(componentContext, rootConfig);
		// This is assigned after the super call, so it overrides whatever the base configuration
		// set.
		forHTML = true;
	}

	@Override
	protected void renderHTMLImpl(@NotNull RenderContext renderContext, @NotNull Appendable out,
			@Nullable Object value, @Nullable RenderConfig renderConfig) throws IOException {
		super.renderHTMLImpl(renderContext, out, getHostName(value, renderContext), renderConfig);
	}

	@Override
	protected void renderPDFImpl(@NotNull RenderPDFContext pdfContext, @Nullable Object value,
			@Nullable RenderConfig renderConfig) throws IOException {
		super.renderPDFImpl(pdfContext, getHostName(value, pdfContext), renderConfig);
	}

	/**
	 * Reports no string as containing HTML, whatever its content.
	 */
	protected boolean containsHTML(String s) {
		return false;
	}

	private String getHostName(Object value, ComponentContext componentContext) {
		// When evaluation fails, a warning is logged and the value passed in is kept.
		if (hostNameRv != null) {
			try {
				value = hostNameRv.getValue(componentContext);
			} catch (RuntimeValueException e) {
				LOG.warn("Error evaluating hostName property", e);
			}
		}

		if (value == null) {
			return null;
		}

		String hostName = value.toString();

		// A name without a dot is returned unchanged.
		if (hostName.indexOf('.') != -1) {
			String[] tokens = hostName.split("\\.");

			// The split drops trailing empty strings, so an input made only of dots yields no
			// tokens and is returned as it is.
			if (tokens.length == 0) {
				return hostName;
			}

			// With hostOnly, "host.domain.example" gives "host".
			if (style.equals(Style.hostOnly)) {
				hostName = tokens[0];
			} else {
				//keep only the leading segments of the host name
				//(e.g. with a count of 3, alpha.beta.gamma.corp.example becomes alpha.beta.gamma)
				if (tokens.length > this.trimSegmentCount) {
					StringBuilder sb = new StringBuilder(1024);

					// Dots are added only between kept segments, so a count of 2 on "a.b.c" gives
					// "a.b"; a name with no more segments than the count is left unchanged.
					for (int j = 0; j < this.trimSegmentCount; j++) {
						sb.append(tokens[j]);
						if (j != this.trimSegmentCount - 1) {
							sb.append(".");
						}
					}
					hostName = sb.toString();
				}
			}
		}

		return hostName;
	}
}
