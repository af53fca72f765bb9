/*
 * Renders a Bing map's markers and handles clicks and dwells on them. On each render it asks the
 * view component for the current marker list and keeps it. It writes a JavaScript array describing
 * each marker, then a call that builds the client-side map. When the browser later reports a
 * marker click or dwell by index, the kept list maps that index back to its source data object.
 * That object is handed to the matching flow action's reaction.
 */
package com.raldaro.wcf.components.bingmap;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.flow.Action;
import com.raldaro.wcf.core.module.flow.Flow;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.ajax.BaseAjaxDelegate;
import com.raldaro.wcf.portal.components.ProcessAction;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

public class AjaxBingMap extends BaseAjaxDelegate<BingMapComponent> {

    /**
     * Replaced on every render and read by the click and dwell actions, so an incoming index means
     * a position in the list from the most recent render; an action that arrives before any render
     * finds this list empty.
     */
    List <BingMapMarker> markers = new ArrayList <BingMapMarker>();

    public AjaxBingMap (BingMapComponent viewComponent,
                        Container container) {
        super(viewComponent, container);
    }

    @Override protected void renderComponent(@NotNull RenderContext renderContext) throws IOException {
        Writer scriptOut = renderContext.getScriptOut();
        markers = viewComponent.getMarkerStyles(renderContext);

        scriptOut.append("var markers = [];\n");
        for (BingMapMarker marker : markers) {
            // escaped so the values stay inside the single-quoted script literals
            String address = StringEscapeUtils.escapeJavaScript(marker.getLocation().getAddress());
            String url = StringEscapeUtils.escapeJavaScript(marker.getUrl());

            // Only coordinate locations are flagged 'yes', so the client can tell a "lat,long"
            // string apart from an address or a name to look up.
            String isPoint = "no";
            if (marker.getLocation().getLocationType().equals(BingMapMarker.GeolocationType.coordinate)) {
                isPoint = "yes";
            }
            // Width and height go out as quoted strings, so a 32 by 32 icon becomes width: '32',
            // height: '32' in the script.
            scriptOut.append("markers.push({").append("address: '").append(address).append("',").append("url: '").append(
                    url).append("',").append("width: '").append(Integer.toString(marker.getWidth())).append("',").append(
                    "height: '").append(Integer.toString(marker.getHeight())).append("',").append("isPoint: '").append(
                    isPoint).append("'").append("});\n");
        }

        // The client is told whether the flow defines "selection" and "dwell" actions, presumably
        // so it only reports those events when something will handle them; with no flow both flags
        // stay false.
        boolean selection = false;
        boolean dwell = false;
        Flow flow = viewComponent.getView().getFlow();
        if (flow != null) {
            if (flow.getAction("selection") != null) {
                selection = true;
            }
            if (flow.getAction("dwell") != null) {
                dwell = true;
            }
        }

        // The client map is bound to the element whose id is the delegate's GUID plus
        // "_componentBody"; it also gets the delegate path and the "bingMapsLicense" site option.
        scriptOut.append("new BingMapComponent('").append(getGuid()).append("_componentBody").append("', ").append("'").append(
                getPath()).append("', ").append("'").append((String) CustomSettings.getSiteSettings().getOptions().get("bingMapsLicense")).append("', ").append(
                "markers, ").append(Boolean.toString(selection)).append(", ").append(Boolean.toString(
                dwell)).append(");\n");
    }

    @ProcessAction("clickMarker")
    public String clickMarker(ActionContext actionContext) throws IOException {
        return processClickDwell(actionContext, true);
    }

    @ProcessAction("dwellMarker")
    public String dwellMarker(ActionContext actionContext) throws IOException {
        return processClickDwell(actionContext, false);
    }

    /**
     * Shared by both actions: true selects the "selection" flow action and false selects "dwell".
     * If the index is missing or negative, or there is no flow or no such action, nothing runs and
     * the current path is returned.
     */
    public String processClickDwell(ActionContext actionContext,
                                    boolean clickOrDwell) throws IOException {
        String indexStr = actionContext.getParameter("index");
        // -1 stands for "no index given", so a request without an "index" parameter skips the
        // reaction.
        int markerIndex = -1;
        if (indexStr != null) {
            markerIndex = Integer.valueOf(indexStr);
        }

        if (markerIndex >= 0) {
            Flow flow = viewComponent.getView().getFlow();
            if (flow != null) {
                Action action;
                if (clickOrDwell) {
                    action = flow.getAction("selection");
                } else {
                    action = flow.getAction("dwell");
                }
                if (action != null) {
                    // The selected marker's source data object is published only when the action
                    // maps "selectedMarker" to a context key. The reaction runs whether or not
                    // that mapping exists.
                    String key = action.getGeneratedContextMapping("selectedMarker");
                    if (key != null) {
                        actionContext.getContext().put(key, markers.get(markerIndex).getSource());
                    }
                    Reaction reaction = action.getReaction();
                    return executeReaction(actionContext, reaction);
                }
            }
        }
        return path;
    }

}
