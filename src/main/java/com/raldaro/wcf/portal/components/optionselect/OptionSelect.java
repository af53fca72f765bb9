/*
 * Renders a set of options as styled boxes inside a div keyed by the guid. Each box holds an icon,
 * a radio button that may be hidden, a bold label and a description. render emits the client
 * script first, then the container, then renderContents. renderContents adds an optional label and
 * calls renderOptions, which draws each displayed option. An icon comes from the model as a URL
 * string, or as a runtime value or icon reference resolved by getIconDetails, and falls back to an
 * empty image. renderScript and renderContents are public, so a caller can emit them apart with
 * its own id.
 */
package com.raldaro.wcf.portal.components.optionselect;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.IconSize;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.references.IconReference;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.util.IconUtils;
import com.raldaro.wcf.core.theme.CustomURLHandler;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.components.AbstractComponent;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OptionSelect<T> extends AbstractComponent 
{
  private static final Log LOG = LogFactory.getLog(OptionSelect.class);

  /**
   * The default onclick, used when no actionHandler is given.
   */
  private static final String DFT_CLICK = "OptionSelect.optionOnClick(this);";
  /**
   * Hides the radio input when the model turns radio buttons off; the input stays in the form.
   */
  private static final String[][] RADIO_BTN_ATTRS = {{ "style", "display: none" }};
  
  protected final OptionSelectModel<T> model;
  /**
   * When set, this replaces the default onclick script verbatim on every option.
   */
  private String actionHandler = null;

  public OptionSelect(@NotNull final String id, @NotNull final OptionSelectModel<T> model)
  {
    super(id);
    this.model = model;
  }
  
  public OptionSelect(@NotNull final String id, @NotNull final OptionSelectModel<T> model, @Nullable final String actionHandler)
  {
    this(id, model);
    this.actionHandler = actionHandler;
  }

  @Override
  public void render(@NotNull RenderContext renderContext) throws IOException
  {
    renderScript(renderContext, guid);
    Writer out = renderContext.getOut();
    
    out.append("<div id=\"").append(guid).append("\" style=\"position: relative;");
    // Only when a margin is needed does the container get the model's fixed width and height.
    if (model.needMargin()) {
      out.append(" width: ").append(String.valueOf(model.getWidth())).
          append("px; height: ").append(String.valueOf(model.getHeight())).append("px");
    }
    out.append("\">");
    renderContents(renderContext);
    out.append("</div>");
  }
  
  public void renderScript(@NotNull RenderContext renderContext, @NotNull String componentId) throws IOException
  {
    Writer scriptOut = renderContext.getScriptOut();
    // With no options, no client object is created, and renderOptions shows the empty message
    // instead.
    if (!model.getOptions().isEmpty()) {
      scriptOut.append("new OptionSelect('").append(componentId).
                append("', {width: ").append(String.valueOf(model.getWidth())).
                append(", height: ").append(String.valueOf(model.getHeight()));            
      if (model.needMargin()) {
        scriptOut.append(", setMargin: true");
      }
      scriptOut.append("});\n");
    }
  }
  
  public void renderContents(@NotNull RenderContext renderContext) throws IOException
  {
    String label = model.getLabel(renderContext.getLocale());
    // A null label skips the label block. Small boxes get an indented margin, others get vertical
    // spacing.
    if (label != null) {
      Writer out = renderContext.getOut();
      out.append("<div style=\"margin: ").
                append(model.isSmallBox() ? "3px 0px 0px 19px" : "9px 0px").    
                append("\"><label>");
      StringEscapeUtils.escapeHtml(out, label);
      out.append("</label></div>");
    }    
    renderOptions(renderContext);
  }
  
  private void renderOptions(@NotNull RenderContext renderContext) throws IOException
  {
    Writer out = renderContext.getOut();
    
    Collection<T> options = model.getOptions();
    if (options.isEmpty()) {      
      out.append("<em>");
      StringEscapeUtils.escapeHtml(out, model.getEmptyMessage(renderContext.getLocale()));
      out.append("</em>");
    } else {
      for (T option : options) {
        // Options rejected by isDisplayed are skipped. If all options are rejected, nothing is
        // written, not even the empty message.
        if (model.isDisplayed(option)) {
          renderOption(renderContext, option);
        }
      }
    }
  }
  
  private void renderOption(@NotNull RenderContext renderContext, T option) throws IOException
  {
    Writer out = renderContext.getOut();
    Locale locale = renderContext.getLocale();
    String contextPath = renderContext.getContextPath();
    final int optionHeight = model.getOptionHeight();
    // The value's string form is used both as the radio value and in the label's for attribute.
    final String value = model.getOptionValue(option).toString();
    final String title = model.getOptionTitle(option, locale);
    final boolean ie6 = (UserAgent.CssLevel.ie6).equals(renderContext.getUserAgent().getCssLevel());
    out.append("<div style=\"height: ").append(String.valueOf(optionHeight)).append("px;");
    if (ie6) {
      out.append(" position: relative");
    }
    out.append("\" class=\"optionStyle");
    if (model.isSmallBox()) {
      out.append(" smallBox");
    }
    // A disabled option never gets the selected class, even if the model reports it selected.
    if (model.isDisabled(option)) {
      out.append(" optionDisabled");
    } else if (model.isSelected(option)) {
      out.append(" optionSelected");
    }
    out.append("\" onclick=\"")
              .append(actionHandler == null ? DFT_CLICK : actionHandler)
              .append("\" onmouseover=\"OptionSelect.optionMouseOver(this)\" onmouseout=\"OptionSelect.optionMouseOut(this)");
    // Each branch opens with a quote that closes the previous attribute: the title branch closes
    // onmouseout, and otherwise the closing tag below does.
    if (title != null) {
      out.append("\" title=\"");
      StringEscapeUtils.escapeHtml(out, title);
    }
    out.append("\">");
    
    // Render the image
    Object icon = model.getIcon(renderContext, option);
    // An empty image with zero size is the fallback when the icon cannot be resolved.
    String imgSrc = contextPath + "/images/empty.png";
    int width = 0;
    int height = 0;
      
    // A string icon is used directly as the URL, sized by the model's image size rather than its
    // icon size.
    if (icon instanceof String) {
      imgSrc = (String)icon;
      Size imgSize = model.getImageSize();
      width = imgSize.getWidth().getValue();
      height = imgSize.getHeight().getValue();
    } else {
      // Any other icon object is resolved to image details. A null result keeps the fallback
      // image.
      final IconUtils.ImageDetails iconDetails = getIconDetails(renderContext, icon, model.getIconSize());
      if (iconDetails != null) {
        imgSrc = CustomURLHandler.checkAndProcessIfNeeded(renderContext, iconDetails.getImageReference().getImageString());
        width = iconDetails.getWidth();
        height = iconDetails.getHeight();
      }
    }
    boolean ie8 = (UserAgent.CssLevel.ie8).equals(renderContext.getUserAgent().getCssLevel());
    out.append("<img src=\"").append(imgSrc).
                  append("\" style=\"position: absolute; vertical-align: top;\" wcf:width=\"").
                  append(String.valueOf(width)).append("\" wcf:height=\"").append(String.valueOf(height)).append("\"/>");
    out.append("<div style=\"overflow: hidden; ");
    // The text area is absolutely positioned when a margin is needed or the browser is IE6.
    if (model.needMargin() || ie6) {
      out.append("position: absolute;");
    }
    out.append("\"><div style=\"overflow: hidden; text-overflow: ellipsis; white-space: noWrap;\">" );
    // All options share the radio name "option", so only one can be checked in the form.
    RenderUtils.renderRadio(out,"option", value, model.isSelected(option), model.isDisabled(option),
                            model.showRadioButton() ? (String[][]) null : RADIO_BTN_ATTRS);
    
    // The label points at the id "option_" plus the escaped value.
    out.append("<label style=\"padding-left: 3px; font-weight: bold; \" for=\"option_");
    StringEscapeUtils.escapeHtml(out, value);
    out.append("\">");
    StringEscapeUtils.escapeHtml(out, model.getOptionLabel(option, locale));
    
    out.append("</label>");
    // The left padding indents the description past the radio. With the radio shown it is 24 on
    // IE8 and 18 otherwise. With it hidden it is 24 - 20 = 4 and 18 - 15 = 3.
    int padding = ie8 ? 24 : 18;
    if (!model.showRadioButton()) {
      padding = padding - (ie8 ? 20 : 15);
    }
    // The description area is 20 pixels shorter than the option, e.g. 60 gives 40.
    out.append("</div><div style=\"overflow: hidden; position: relative; padding: 5px 0px 0px ").
                 append(String.valueOf(padding)).
                 append("px; height:").append(String.valueOf(optionHeight - 20)).
                 append("px\"><span>");
    Object obj = model.getOptionDescription(option, locale);
    // A DataPoint renders its own HTML and a string is escaped. Any other value, including null,
    // leaves the span empty.
    if (obj instanceof DataPoint) {
      ((DataPoint) obj).renderHTML(renderContext, out);
    } else if (obj instanceof String) {
      StringEscapeUtils.escapeHtml(out, obj.toString());
    }
    // This ellipsis label starts hidden.
    out.append("</span>").
              append("<label class=\"ellipsis\" style=\"display: none; right: 0px; width: 12px; position: absolute;\">...</label>");
    out.append("</div></div></div>");
    
   }
  
  /**
   * A RuntimeValue is evaluated first, so one that yields an IconReference still resolves.
   * Evaluation or lookup failures are logged and give null, as does any other object or null.
   */
  @Nullable
  private static IconUtils.ImageDetails getIconDetails(@NotNull RenderContext renderContext, @Nullable Object dpObject, @NotNull IconSize defaultIconSize)
  {
    if (dpObject instanceof RuntimeValue) {
      try {
        dpObject = ((RuntimeValue)dpObject).getValue(renderContext);
      } catch (RuntimeValueException e) {
        LOG.warn("Error evaluating icon RV", e);
        dpObject = null;
      }
    }
    
    if (dpObject instanceof IconReference) {
      try {
        return IconUtils.getImageDetails(renderContext, ((IconReference) dpObject).getEntity(), defaultIconSize);
      } catch (DefinitionNotFoundException e) {
        LOG.warn("Error finding icon reference", e);
        return null;
      }
    }    
    return null;      
  }

}
