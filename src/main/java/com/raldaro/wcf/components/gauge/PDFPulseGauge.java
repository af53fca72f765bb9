/*
 * Draws a pulse gauge into the current PDF frame as an image snapshot. The gauge is built and made
 * transparent, and the configuration properties are applied. When history is shown, the graph is
 * sized to the gauge and placed inside it. The frame is then sized two points larger than the
 * gauge in each direction, and the snapshot is embedded.
 */
package com.raldaro.wcf.components.gauge;

import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.portal.pdf.BasePDFDelegate;
import com.raldaro.wcf.portal.pdf.ChildPDFComponent;

import java.awt.GridLayout;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class PDFPulseGauge extends BasePDFDelegate<PulseGaugeComponent> {
	
	public PDFPulseGauge(@NotNull PulseGaugeComponent viewComponent, @NotNull ChildPDFComponent container) {
		super(viewComponent, container);
	}

	/** {@inheritDoc} */
	@Override
	public void renderComponent(@NotNull RenderPDFContext pdfContext) throws IOException, EndOfFrameException {
		viewComponent.getGauge(pdfContext);
		viewComponent.pulseGauge.setTransparent();
		final ConfigDataObject config = viewComponent.getConfiguration();
		if (config != null) {
			viewComponent.setPropertiesFromConfig(pdfContext, config);

			if (viewComponent.showHistory) {
				viewComponent.getGraph(pdfContext);
			}
		}

		// The graph is made non-opaque and placed as the only child in a 1x1 GridLayout, so it
		// fills the whole gauge and the transparent gauge shows behind it.
		if (viewComponent.showHistory) {
			viewComponent.prepareGraphForRender(pdfContext, viewComponent.pulseGauge.getSize());
			viewComponent.graph.setOpaque(false);
			viewComponent.pulseGauge.setLayout(new GridLayout(1, 1));
			viewComponent.pulseGauge.add(viewComponent.graph);
		}

		pdfContext.getPDFCurrentFrame().setSize(
			new JCUnit.Dimension(
				JCUnit.POINTS,
				viewComponent.pulseGauge.getSize().width + 2,
				viewComponent.pulseGauge.getSize().height + 2));
		pdfContext.getPDFCurrentFrame().embedImage(pdfContext.getPDFTextStyle(), viewComponent.pulseGauge.snapshot());
	}

}
