/*
 * Renders a key-value component as an HTML table, writing CSS rules to the context's styles stream
 * and markup to its main output stream. renderComponent loads the configuration, writes scoped
 * styles, then walks each group's items. It wraps rows after itemsPerRow items and pads short
 * rows, and hands each item to renderItem. renderItem places the label, value and state cells
 * according to the layout style. Value and state content may be wrapped in an anchor or span
 * carrying selection or dwell script handlers, which writeActionEnd closes using the recorded
 * ActionRendered tag. A portlet editor is built lazily, returned for the "wcf.portletEditor" id
 * and dropped by resetEditor.
 */
package com.raldaro.wcf.components.keyvalue;

import com.raldaro.wcf.components.portal.components.KeyValuePortletEditor;
import com.raldaro.wcf.components.portal.data.CustomizablePortlet;
import com.raldaro.wcf.components.portal.data.DataPortletEditor;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ActionScriptHandler;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.ViewEvent;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.RenderConfigImpl;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.core.theme.CustomURLHandler;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.core.util.component.ActionRendererUtils;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.ajax.SmartUpdateAjaxDelegate;
import com.raldaro.wcf.portal.components.ProcessAction;

import java.awt.Color;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * This is an Ajax Delegate class for the Key Value component
 */
public class AjaxKeyValue extends SmartUpdateAjaxDelegate<KeyValueComponent> implements CustomizablePortlet {
    private static final Log LOG = LogFactory.getLog(AjaxKeyValue.class);
    /**
     * Cached editor; null until getEditor first builds it and again after resetEditor.
     */
    private DataPortletEditor editor;

    /**
     * Records which wrapper element renderActionHandlers opened, so that writeActionEnd closes the
     * matching tag; none means nothing was opened and nothing is closed.
     */
    private enum ActionRendered {
        none, onclick, onmouseover
    }

    /**
     * Constructs a new ajax key-value component.
     * 
     * @param keyValueComponent The key-value portlet.
     * @param container The container holding this portlet.
     */
    public AjaxKeyValue(KeyValueComponent keyValueComponent, Container container) {
        super(keyValueComponent, container);
    }

    @Override
    public Component getComponent(@NotNull String id) {
        // The editor id is answered here with the lazily built editor; every other id falls
        // through to the superclass lookup.
        if ("wcf.portletEditor".equals(id)) {
            return getEditor();
        }

        return super.getComponent(id);
    }

    @Override
    protected void renderComponent(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();

        // The configuration is loaded before renderComponentStyles and the reads below use it.
        this.viewComponent.loadConfig(renderContext);

        renderComponentStyles(renderContext, this.viewComponent.getConfiguration());

        // Component-level handlers exist only when portal editing is allowed. Selection is also
        // suppressed for a disabled component, while dwell is not, so either handler may stay
        // null.
        boolean hasPortalSelectedAction = this.viewComponent.allowPortalEditing() && this.viewComponent.isActionDefined("selection");
        boolean hasPortalDwellAction = this.viewComponent.allowPortalEditing() && this.viewComponent.isActionDefined("dwell");
        ActionScriptHandler selectionHandler = null;
        ActionScriptHandler dwellHandler = null;
        if (hasPortalSelectedAction && !this.viewComponent.isDisabled()) {
            selectionHandler = getActionScriptHandler(ActionScriptHandler.Type.normal, "selection");
        }

        if (hasPortalDwellAction) {
            dwellHandler = getActionScriptHandler(ActionScriptHandler.Type.dwell, "dwell");
        }

        // This single config, possibly holding null handlers, opens and closes the wrapping
        // element and is passed to every item for value rendering.
        RenderConfig renderConfig = new RenderConfigImpl().renderUnit(true).noWrapText(false).fragmentObjectCache(getFragmentObjectCache(renderContext))
                .clickRenderer(selectionHandler).dwellRenderer(dwellHandler);

        ActionRendererUtils.renderOpenElement(renderContext, renderConfig);

        // The class list grows from the flags; for example show-grid plus the overlay layout
        // yields "wcfTable grid centeredTable".
        out.write("<table class=\"wcfTable");
        if (this.viewComponent.getConfiguration().getBoolean("show-grid")) {
            out.write(" grid");
        }

        if (this.viewComponent.getConfiguration().getBoolean("show-border")) {
            out.write(" table-border");
        }

        if (this.viewComponent.layoutStyle == Layout.overlay) {
            out.write(" centeredTable");
        }

        out.append("\" id=\"").append(getGuid()).append("\">");
        // columns is the per-item cell count used in the colspan arithmetic below, and itemsPerRow
        // is the number of items per table row.
        int columns = this.viewComponent.numColumns;
        int itemsPerRow = this.viewComponent.itemsPerRow;
        List<KeyValueGroupConfig> groups = this.viewComponent.groups;
        for (int groupNum = 0; groupNum < groups.size(); ++groupNum) {
            KeyValueGroupConfig groupConfig = groups.get(groupNum);
            out.append("<tr>");
            int count = 0;

            for (KeyValueItemConfig itemConfig : groupConfig.items) {
                // The break is written before the item that would overflow the row. A row that
                // ends exactly full therefore leaves count equal to itemsPerRow and gets no filler
                // cell.
                if (count == itemsPerRow) {
                    out.append("</tr><tr>");
                    count = 0;
                }

                renderItem(renderContext, renderConfig, itemConfig);

                ++count;
            }

            // Pads a short last row. For example, with itemsPerRow 3, columns 2 and 4 items, the
            // second row holds 1 item and the filler spans 2*(3-1)=4 cells. An empty group gets
            // one filler spanning the whole row.
            if (count < itemsPerRow) {
                out.append("<td colspan=\"").append(String.valueOf(columns * (itemsPerRow - count))).append("\"/>");
            }
            out.append("</tr>");
            // A 15px spacer row spanning columns*itemsPerRow cells separates consecutive groups;
            // none follows the last group.
            if (groupNum < groups.size() - 1) {
                out.append("<tr><td colspan=\"").append(String.valueOf(columns * itemsPerRow)).append("\" style=\"height: 15px;\"/></tr>");
            }
        }

        out.append("</table>");

        // Closes the element opened by renderOpenElement, using the same render config.
        ActionRendererUtils.renderCloseElement(renderContext, renderConfig);
    }

    @NotNull
    @Override
    public Set<OutputType> getSupportedOutputTypes() {
        return this.viewComponent.getInfo().getSupportedOutputTypes();
    }

    @Override
    public boolean canEdit() {
        return this.viewComponent.allowPortalEditing();
    }

    @Override
    public boolean canPreview() {
        return false;
    }

    @Override
    public boolean hasFlow() {
        return true;
    }

    @Override
    public void resetEditor() {
        // The next getEditor call builds a fresh KeyValuePortletEditor.
        this.editor = null;
    }

    @Override
    public void viewChanged(@NotNull ViewEvent evt) {
        super.viewChanged(evt);
        // The view configuration is reloaded after the superclass has handled the event.
        this.viewComponent.reloadViewConfiguration();
    }

    /**
     * Process action to export the component in the requested format.
     * 
     * @param actionContext The action context.
     * 
     * @return the path of this component
     */
    @ProcessAction("export")
    public String processExport(ActionContext actionContext) {
        // The request's format parameter becomes the context part, and this component's path is
        // returned as the result.
        actionContext.setPart(actionContext.getParameter("format"));
        return getPath();
    }

    /**
     * Every rule is scoped under this instance's guid selector. The label and value rules also
     * cover links inside those cells, while the state rule covers only the cell class.
     */
    private void renderComponentStyles(RenderContext renderContext, ConfigDataObject config) throws IOException {
        String guid = getGuid();
        Writer styleOut = renderContext.getStylesOut();

        if (this.viewComponent.labelStyle != null) {
            styleOut.append("#").append(guid).append(" .kvLabel, ").append("#").append(guid).append(" .kvLabel a {\n").append(this.viewComponent.labelStyle).append("}\n");
        }

        if (this.viewComponent.valueStyle != null) {
            styleOut.append("#").append(guid).append(" .kvValue, ").append("#").append(guid).append(" .kvValue a {\n").append(this.viewComponent.valueStyle).append("}\n");
        }

        if (this.viewComponent.stateStyle != null) {
            styleOut.append("#").append(guid).append(" .kvState {\n").append(this.viewComponent.stateStyle).append("}\n");
        }

        // A missing width defaults to 100% except in popups. An empty configured width, or a
        // missing width in a popup, writes no width rule.
        String width = config.getString("width");
        if (width == null && !this.viewComponent.isPopup()) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("using default width: 100%");
            }
            width = "100%";
        }

        if ((width != null) && (width.length() > 0)) {
            styleOut.append("#").append(guid).append(" {\n");
            styleOut.append("\twidth: ").append(width).append(";\n}\n");
        }

    }

    /**
     * Cell order depends on the layout: grid2 writes state, label, value; the other layouts write
     * label then value, and grid adds a state cell after a non-error, non-null value. In overlay,
     * renderLabel leaves its td open, so the value goes into a div and both tags are closed here.
     */
    private void renderItem(@NotNull RenderContext renderContext, @NotNull RenderConfig renderConfig, @NotNull KeyValueItemConfig keyValueItem) throws IOException {
        Writer out = renderContext.getOut();
        // Clears the state left from a previous render, because this pass sets it only when a
        // state cell or overlay state image is produced.
        keyValueItem.setState(null);
        ConfigDataObject itemConfig = keyValueItem.getConfig();

        // Render label first for layouts other than grid2
        if (this.viewComponent.layoutStyle != Layout.grid2) {
            renderLabel(renderContext, keyValueItem, itemConfig);
        }

        // Render state for grid2
        if (this.viewComponent.layoutStyle == Layout.grid2 && this.viewComponent.isStateDefined) {
            renderStateCell(renderContext, keyValueItem, itemConfig);
        }

        // Render label for grid2
        if (this.viewComponent.layoutStyle == Layout.grid2) {
            renderLabel(renderContext, keyValueItem, itemConfig);
        }
        //
        // Keep the data point on the item
        //
        DataPoint value = PropertyAccessor.getDataPoint(renderContext, itemConfig, "value");

        keyValueItem.setValue(value);

        //
        // if data has an error or no value, display it with the cell error or null renderer
        //
        RuntimeValueException valueException = value.getException();
        // Error or null value path. In grid with 3 columns, the cell spans 2, since the grid state
        // cell is rendered only on the non-null path below.
        if (valueException != null || value.isNull()) {
            if (this.viewComponent.layoutStyle != Layout.overlay) {
                out.append("<td");
                if ((this.viewComponent.numColumns == 3) && (this.viewComponent.layoutStyle == Layout.grid)) {
                    out.append(" colspan=\"2\"");
                }
            } else {
                // In overlay the td opened by renderLabel is still open, so only a spotlight div
                // is opened here and both are closed below.
                out.append("<div class=\"kvSpotlight\"");
            }

            out.append(">");

            if (valueException != null) {
                ErrorRenderer itemErrorRenderer = keyValueItem.getCellErrorRenderer();
                outputErrorRenderer(renderContext, itemErrorRenderer, valueException, true, "Key-Value Listing");
            } else {
                NullRenderer itemNullRenderer = keyValueItem.getCellNullRenderer();
                outputNullRenderer(renderContext, itemNullRenderer, true);
            }

            if (this.viewComponent.layoutStyle != Layout.overlay) {
                out.append("</td>");
            } else {
                out.append("</div>");
                out.append("</td>");
            }
        } else {
            // The LinkedHashSet keeps class order and drops duplicates. styles go on the cell
            // element, and innerStyle goes on the action wrapper inside it.
            Set<String> classes = new LinkedHashSet<String>();
            StringBuilder styles = new StringBuilder(64);
            StringBuilder innerStyle = new StringBuilder(64);

            if (this.viewComponent.layoutStyle != Layout.overlay) {
                out.append("<td");
            } else {
                out.append("<div");

                classes.add("kvSpotlight");

                if (this.viewComponent.isStateDefined) {
                    String state = null;

                    // Render icon for state
                    try {
                        // Each failing state lookup (URL, size, color) is logged, and rendering
                        // continues without that part.
                        state = PropertyAccessor.getImageUrl(renderContext, itemConfig, "state");
                    } catch (RuntimeValueException e) {
                        LOG.error(e.getMessage(), e);
                    }

                    if (state != null) {
                        state = CustomURLHandler.checkAndProcessIfNeeded(renderContext, state);
                    }

                    // In overlay the item's state holds the processed image URL string, or null
                    // when there is none.
                    keyValueItem.setState(state);

                    if (state != null) {
                        // The state image becomes the cell background, sized from the image when a
                        // size resolves.
                        styles.append("background-image: url(").append(state).append(");");

                        try {
                            Size imageSize = PropertyAccessor.getImageSize(renderContext, itemConfig, "state");
                            if (imageSize != null) {
                                styles.append("width: ").append(imageSize.getWidth()).append("; ");
                                styles.append("line-height: ").append(imageSize.getHeight()).append("; ");
                            }
                        } catch (RuntimeValueException e) {
                            LOG.error(e.getMessage(), e);
                        }
                        try {
                            Color color = PropertyAccessor.getColor(renderContext, itemConfig, "state");
                            if (color != null) {
                                String textColor = ColorUtils.fromColor(color);
                                styles.append("color: ").append(textColor).append(";");
                                // The state color is applied to the cell and also passed as the
                                // wrapper style, so an anchor or span around the value carries it
                                // too.
                                innerStyle.append("color: ").append(textColor).append(";");
                            }
                        } catch (RuntimeValueException e) {
                            LOG.error(e.getMessage(), e);
                        }
                    }
                }
            }

            if (this.viewComponent.valueStyle != null) {
                classes.add("kvValue");
            }

            // Overlay items with a state definition get an extra class, whether or not an image
            // URL resolved.
            if (this.viewComponent.isStateDefined && (this.viewComponent.layoutStyle == Layout.overlay)) {
                classes.add("kvSpotlightState");
            }

            if (!classes.isEmpty()) {
                out.append(" class=\"");
                out.append(StringUtils.join(classes.iterator(), " "));
                out.append("\"");
            }

            if (styles.length() > 0) {
                out.append(" style=\"").append(styles).append("\"");
            }

            out.append(">");

            // The wrapper opens right after the cell's start tag; its returned tag closes it after
            // the value content.
            ActionRendered actionURLRendered = renderActionHandlers(renderContext, keyValueItem.itemNumber, "value", innerStyle.toString());

            //
            // render the data point into a buffer so that a blank result can be
            // replaced with a non-breaking space.
            //
            StringBuilder sb = new StringBuilder(64);
            // With portal editing, the shared render config carrying the component handlers is
            // used for the value.
            if (this.viewComponent.allowPortalEditing()) {
                value.renderHTML(renderContext, sb, renderConfig);
            } else {
                value.renderHTML(renderContext, sb);
            }

            // Blank output, including whitespace only, is replaced by a non-breaking space.
            out.append(StringUtils.isNotBlank(sb.toString()) ? sb : "&nbsp;");

            writeActionEnd(out, actionURLRendered);

            if (this.viewComponent.layoutStyle != Layout.overlay) {
                out.append("</td>");
            } else {
                out.append("</div>");
                out.append("</td>");
            }

            // Render icon for state
            if ((this.viewComponent.layoutStyle == Layout.grid) && this.viewComponent.isStateDefined) {
                renderStateCell(renderContext,  keyValueItem, itemConfig);
            }
        }
    }

    /**
     * Writes one state cell and stores the state DataPoint on the item. An exception goes to the
     * item's error renderer and a null value to its null renderer. Otherwise the state is wrapped
     * in action handlers with column "state" and no inner style.
     */
    private void renderStateCell(RenderContext renderContext, KeyValueItemConfig keyValueItem, ConfigDataObject itemConfig) throws IOException {
        Writer out = renderContext.getOut();

        out.append("<td");

        if (this.viewComponent.stateStyle != null) {
            out.append(" class=\"kvState\"");
        }

        out.append('>');

        DataPoint state = PropertyAccessor.getDataPoint(renderContext, itemConfig, "state");
        keyValueItem.setState(state);

        RuntimeValueException valueException = state.getException();
        if (valueException != null) {
            ErrorRenderer itemErrorRenderer = keyValueItem.getCellErrorRenderer();
            outputErrorRenderer(renderContext, itemErrorRenderer, state.getException(), true, "Key-Value Listing");
        } else if (state.isNull()) {
            NullRenderer itemNullRenderer = keyValueItem.getCellNullRenderer();
            outputNullRenderer(renderContext, itemNullRenderer, true);
        } else {
            ActionRendered actionURLRendered = renderActionHandlers(renderContext, keyValueItem.itemNumber, "state", null);

            state.renderHTML(renderContext, out);

            writeActionEnd(out, actionURLRendered);
        }

        out.append("</td>");
    }

    /**
     * Writes the label cell. In overlay it is centered, and its td is left open for the value div
     * that renderItem appends.
     */
    private void renderLabel(RenderContext renderContext, KeyValueItemConfig keyValueItem, ConfigDataObject itemConfig) throws IOException {
        Writer out = renderContext.getOut();
        out.append("<td");

        if (this.viewComponent.layoutStyle == Layout.overlay) {
            out.append(" align=\"center\"");
        }

        out.append("><div");

        Set<String> classes = new LinkedHashSet<String>();

        if (this.viewComponent.labelStyle != null) {
            classes.add("kvLabel");
        }

        if (this.viewComponent.layoutStyle == Layout.overlay) {
            classes.add("kvSpotlight");
        }

        if (!classes.isEmpty()) {
            out.append(" class=\"");
            out.append(StringUtils.join(classes.iterator(), ' '));
            out.append("\"");
        }

        out.append(">");

        // The label source is the configured label if set. Otherwise, under portal editing, it is
        // the value data point's results label. Otherwise it is a SimpleDataPoint of null.
        DataPoint dataPoint = new SimpleDataPoint(null);
        if (itemConfig.isSet("label")) {
            dataPoint = PropertyAccessor.getDataPoint(renderContext, itemConfig, "label");
        } else if (this.viewComponent.allowPortalEditing()) {
            dataPoint = new SimpleDataPoint(PropertyAccessor.getDataPoint(renderContext, itemConfig, "value").getResultsLabel(renderContext));
        }

        RuntimeValueException labelException = dataPoint.getException();
        if (labelException != null) {
            ErrorRenderer itemErrorRenderer = keyValueItem.getCellErrorRenderer();
            outputErrorRenderer(renderContext, itemErrorRenderer, dataPoint.getException(), true, "Key-Value Listing");
        } else if (!dataPoint.isNull()) {
            dataPoint.renderHTML(renderContext, out);
        } else if (itemConfig.isSet("label") || this.viewComponent.allowPortalEditing()) {
            NullRenderer itemNullRenderer = keyValueItem.getCellNullRenderer();
            outputNullRenderer(renderContext, itemNullRenderer, true);
        }

        out.append("</div>");

        if (this.viewComponent.layoutStyle != Layout.overlay) {
            out.append("</td>");
        }
    }

    /**
     * Applies only when cellSelection or dwell is defined and the context is not read-only.
     * Selection wins the element: an anchor with onclick, plus onmouseover if dwell is also
     * defined. Dwell alone gives a span. Both handlers receive the item number as row and the
     * column name as col.
     */
    private ActionRendered renderActionHandlers(RenderContext renderContext, int itemNumber, String columnName, String style) throws IOException {
        ActionRendered actionURLRendered = ActionRendered.none;
        Writer out = renderContext.getOut();

        boolean enableSelection = this.viewComponent.isActionDefined("cellSelection");
        boolean enableDwell = this.viewComponent.isActionDefined("dwell");

	    if ((enableSelection || enableDwell) && !renderContext.isReadOnly()) {
            if (enableSelection) {
                actionURLRendered = ActionRendered.onclick;
                out.append("<a href=\"#\"");
            } else {
                actionURLRendered = ActionRendered.onmouseover;
                out.append("<span");
            }

            // The style attribute is written only for a non-blank style; state cells pass null.
            if (StringUtils.isNotBlank(style)) {
                out.append(" style=\"").append(style).append("\" ");
            }
            if (enableSelection) {
                out.append(" onclick=\"");
                getActionScriptHandler(ActionScriptHandler.Type.normal, "cellSelection").setParameter("row", String.valueOf(itemNumber)).setParameter("col", columnName)
                        .render(out);
                out.append("\"");
            }
            if (enableDwell) {
                out.append(" onmouseover=\"");
                getActionScriptHandler(ActionScriptHandler.Type.dwell, "dwell").setParameter("row", String.valueOf(itemNumber)).setParameter("col", columnName).render(out);
                out.append("\"");
            }
            out.append(">");
        }

        return actionURLRendered;
    }

    private static void writeActionEnd(Writer out, ActionRendered actionURLRendered) throws IOException {
        if (actionURLRendered == ActionRendered.onclick) {
            out.append("</a>");
        } else if (actionURLRendered == ActionRendered.onmouseover) {
            out.append("</span>");
        }
    }

    /**
     * Created on first request and reused until resetEditor clears it.
     */
    private DataPortletEditor getEditor() {
        if (this.editor == null) {
            this.editor = new KeyValuePortletEditor(this);
        }

        return this.editor;
    }
}
