/*
 * Renders a single-selection component as a group of HTML radio inputs that share the delegate's
 * guid as their name, with each input's value set to the item's index in the list from getItems.
 * renderComponent reads the configuration and writes an optional label. It then writes one input
 * per item, checking the input whose item equals the current item and attaching the selection
 * action script when one is defined. Form input is handed unchanged to the view component's
 * processFormInput.
 */
package com.raldaro.wcf.components.input;

import com.raldaro.wcf.core.component.ActionScriptHandler;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.data.messages.StatusMessage;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.ajax.SmartUpdateAjaxDelegate;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renders SingleSelectionComponents onto the page.
 */
public class AjaxRadioButtonList extends SmartUpdateAjaxDelegate<SingleSelectionComponent> {
    private static final Log LOG = LogFactory.getLog(AjaxRadioButtonList.class);

    public AjaxRadioButtonList(final SingleSelectionComponent viewComponent, final Container container) { super(viewComponent, container); }

    @Override
    public void processFormInput(@NotNull final ComponentContext componentContext, @Nullable final List<StatusMessage> messages) {
        viewComponent.processFormInput(componentContext, messages);
    }

    @Override
    protected void renderComponent(@NotNull final RenderContext renderContext) throws IOException {
        final ConfigDataObject config = getConfiguration();
        // Without a configuration nothing is written, not even the label.
        if (config == null) {
            return;
        }

        // Any layout other than "vertical", including a missing one, gives the horizontal layout
        // with two non-breaking spaces between entries.
        final boolean vertical = "vertical".equals(config.getEnumValue("layout"));
        // A read-only render context disables every input even when the component itself is
        // enabled.
        final boolean disabled = viewComponent.isDisabled() || renderContext.isReadOnly();
        // The guid is the name of every radio input, so they form one group and the browser keeps
        // at most one of them checked.
        final String guid = getGuid();

        final List<?> items = viewComponent.getItems(renderContext);
        final Object currentItem = viewComponent.getCurrentItem(renderContext);

        final Writer out = renderContext.getOut();

        // - Render a label
        boolean hasLabel = false;
        // The label is looked up only when the configuration's type declares the label property;
        // otherwise no label is written.
        final Object label = config.getType().hasProperty(InputComponent.LABEL) ? config.get(InputComponent.LABEL) : null;
        if (label != null) {
            hasLabel = true;

	        // A RuntimeValue label is evaluated into a DataPoint, which renders itself; any other
	        // value is rendered by the renderer RendererManager picks for it.
	        if (label instanceof RuntimeValue) {

                final DataPoint dp = ((RuntimeValue) label).getDataPoint(renderContext);

	            dp.renderHTML(renderContext, out);

	        } else {

	            final DataRenderer renderer = RendererManager.getRenderer(label, renderContext);
		        renderer.renderHTML(renderContext, out, label);
	        }
        }

        // - Render the inputs
        final int count = items.size();

        // - Determine whether or not we'll be doing some javascript
        final boolean actionDefined = viewComponent.isActionDefined("selection");
        // ah stays null when no selection action exists, and it is only used under the same
        // actionDefined check.
        ActionScriptHandler ah = null;
        if (actionDefined) {
            ah = getActionScriptHandler(ActionScriptHandler.Type.normal);
        }

        // A separator goes before every entry except the first, and before the first too when a
        // label was written; for example, a label with three horizontal items gives three
        // separators. A separator is written even for an item that is then skipped.
        for (int i = 0; i < count; i++) {

            // - Add a break or spaces between each entry
            if (i > 0 || hasLabel) {
	            if (vertical) {
		            out.append("<br/>");
	            } else {
		            out.append("&nbsp;&nbsp;");
	            }
            }

            final Object value = items.get(i);

            final String itemName = InputUtils.getItemLabel(renderContext, config, value);

            // An item without display text is skipped with a warning, but its index is still used
            // up, so the values of the other inputs stay equal to their positions in items.
            if (itemName != null) {

                final String iStr = String.valueOf(i);

                out.append("<input type=\"radio\" name=\"")
                      .append(guid)
                      .append("\" value=\"")
                      .append(iStr);

                // A null item, which String.valueOf gives a non-null label, is checked only when
                // the current item is null too.
                if (value == null ? currentItem == null : value.equals(currentItem)) {
                    // Each attribute closes the previous quoted value and leaves its own value
                    // open; the final "\">" closes whichever was written last.
                    out.append("\" checked=\"checked");
                }

                if (disabled) {
                    out.append("\" disabled=\"disabled");
                }

                // - If we have any action defined we will define a javascript handler with the item's index
                if (actionDefined) {
                    out.append("\" onclick=\"");
                    // The handler gets the guid parameter set to this item's index, so the script
                    // can report which position was picked.
                    ah.setParameter(getGuid(), iStr).render(out);
                }

                out.append("\">");

                // The escaped item text follows the input directly, without a label element.
                out.append(StringEscapeUtils.escapeHtml(itemName));

            } else {
                LOG.warn("unable to determine text to display for item: " + i);
            }
        }

    } //End of method renderComponent
}
