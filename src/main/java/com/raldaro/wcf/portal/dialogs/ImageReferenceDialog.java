/*
 * Hosts an image selector in a dialog and renders the form inputs that open it. Both input
 * renderers wire their onclick to ImageReferenceEditor.showDialog with this dialog's path, so the
 * browser opens this dialog and the chosen image lands in the target input. renderSelectorWithIcon
 * also seeds the selector with the background image read from the given configuration and with the
 * module from setModule. setModule should therefore be called before it for the selector to
 * receive a module.
 */
package com.raldaro.wcf.portal.dialogs;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.types.ImageReference;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.components.Dialog;
import com.raldaro.wcf.portal.components.imageselector.ImageSelector;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImageReferenceDialog extends Dialog implements Container {
    private final ImageSelector imageSelector;
    /**
     * Handed to the selector on each renderSelectorWithIcon call; may be null.
     */
    private Module module;

    public ImageReferenceDialog(String parentPath, String id) {
        super(parentPath, id, Constants.I18N, "selectImage", null, null);
        this.elementId = guid;

        imageSelector = new ImageSelector(this, "selector", true);
    }

    public void setModule(@Nullable Module module) {
        this.module = module;
    }

    @Override
    public @Nullable Component getComponent(@NotNull String componentId) {
        // Every component id resolves to the image selector, the dialog's single child.
        return imageSelector;
    }

    public void updateImage(@NotNull String imgString) {
        // Replaces the selector's reference with one parsed from the given image string.
        imageSelector.setReference(new ImageReference(imgString));
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
    	    imageSelector.render(renderContext);
    }

	public void renderSelector(@NotNull Writer out, @NotNull String name, @NotNull String size, @Nullable String value, boolean disabled) throws IOException {
	    // Each optional attribute begins by closing the previous attribute's quote, so quoting
	    // stays well formed whether or not value and disabled are present.
	    out.append("<input type=\"text\" name=\"").append(name).append("\" class=\"popupField\" size=\"").append(size);
	    if (value != null)
	        out.append("\" value=\"").append(StringEscapeUtils.escapeHtml(value));
	
	    if (disabled)
	        out.append("\" disabled=\"disabled");
	
	    // The field is read-only; clicking it passes the form field of the same name to the editor
	    // script, which fills it from the dialog.
	    out.append("\" readonly=\"readonly\" style=\"cursor: default")
	        .append("\" onclick=\"").append("ImageReferenceEditor.showDialog(form.").append(name).append(", '").append(path).append("')")
	        .append("\"/>");
	}

	public void renderSelectorWithIcon(@NotNull RenderContext renderContext, @Nullable ConfigDataObject configDataObject) throws IOException {
		Writer out = renderContext.getOut();
		Locale locale = renderContext.getLocale();
		out.write("<tr><td valign=\"top\" width=\"1\" style=\"white-space: noWrap\">");
		RenderUtils.renderLabel(out, i18n, locale, "backgroundImage", null);
		out.append("</td><td style=\"white-space: normal;\">");
		String contextPath = renderContext.getContextPath();
		String imageExt = renderContext.getUserAgent().getImageExt();
		String themePath = renderContext.getTheme().getRequestUrl();
		out.append("<img style=\"cursor: pointer; vertical-align: middle;\" alt=\"\" width=\"16\" height=\"16\" src=\"")
		   .append(contextPath).append(themePath).append("/images/actions/editItem").append(imageExt)
		   .append("\" onmouseover=\"ImageHover.mouseOver(event)\" onmouseout=\"ImageHover.mouseOut(event)\" onclick=\"ImageReferenceEditor.showDialog(this.parentNode.lastChild, '")
		   .append(path).append("')\"/>");
		ImageReference img = null;
		// The image comes from the image entry of the background data object; with no
		// configuration or no background object it stays null.
		if (configDataObject != null) {
			ConfigDataObject cdo = configDataObject.getDataObject("background");
			if (cdo != null) {
				img = (ImageReference) cdo.get("image");
			}
		}
		// Always write content into this span, using &nbsp; when there is no image. The onchange
		// handler below reads its firstChild.
		out.append("<span id=\"backgroundImageInfo\">");
		if (img != null) {
			out.append(StringEscapeUtils.escapeHtml(img.getShortSummary(locale)));
		} else {
			out.append("&nbsp;");
		}
		out.append("</span><input type=\"hidden\" name=\"backgroundImage\" ");
		// With no image, the hidden input gets no value attribute and the selector is reset to
		// null below.
		if (img != null) {
			out.append(" value=\"").append(StringEscapeUtils.escapeHtml(img.getImageString())).append("\" ");
		}
		imageSelector.setReference(img);
		imageSelector.setModule(module);
		// When the hidden input changes, the script updates the summary text node inside the span,
		// which is why the span always has a first child.
		out.append(" onchange=\"ImageReferenceEditor.onChangeBackgroundImagePropertiesDialog(this, document.getElementById('backgroundImageInfo').firstChild)\"/>")
		   .append("</td></tr>");
	}
}
