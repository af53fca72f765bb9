/*
 * Renders the map view in one of two ways, chosen by a per-user option read from the portal
 * session. If the option is not Boolean.TRUE, including when it is unset, the HTML output gets a
 * localized message and an enable button. Otherwise the script output gets JavaScript that builds
 * a marker array from GoogleMapComponent.getMarkerStyles and constructs a client-side
 * GoogleMapComponent on the element whose id is the GUID plus "_componentBody". The
 * enableGoogleMap action sets that same option to TRUE and asks for the "refresh" part, so the
 * next render takes the map branch.
 */
package com.raldaro.wcf.components.googlemap;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.PortalComponentContext;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.ajax.BaseAjaxDelegate;
import com.raldaro.wcf.portal.components.ProcessAction;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

public class AjaxGoogleMap extends BaseAjaxDelegate<GoogleMapComponent> {

    /**
     * Action name for the handler below; the user setting itself is stored under the separate key
     * "enableGoogleMaps".
     */
    private static final String ENABLE_GOOGLE_MAP = "enableGoogleMap";

    public AjaxGoogleMap(GoogleMapComponent viewComponent, Container container) {
        super(viewComponent, container);
    }

    @Override
    protected void renderComponent(@NotNull RenderContext renderContext) throws IOException {
        PortalComponentContext pcc = (PortalComponentContext) renderContext;
        PortalSession ps = pcc.getPortalSession();
        if (!Boolean.TRUE.equals(ps.getUserSettings().getOptions().get("enableGoogleMaps"))) {
            Locale locale = renderContext.getLocale();
            Writer out = renderContext.getOut();
            out.append("<div class=\"errorMessage\">").append(getI18n().getString(locale, "needToEnableGoogleMap")).append("</div>");
            out.append("<p></p>");
            // The button's client call receives this component's fragment URL; for example,
            // context path "/app" and path "/p/map" give "/app/fragment/p/map".
            String action = "GoogleMapComponent.enableGoogleMap('" + renderContext.getContextPath() + "/fragment" + path + "')";
            RenderUtils.renderButton(out, getI18n(), locale, "EnableButton", "enable", action, false, new String[][] {{"style", "vertical-align:middle"}});
        } else {
            Writer scriptOut = renderContext.getScriptOut();
            List<GoogleMapMarker> markers = viewComponent.getMarkerStyles(renderContext);
            if (markers.isEmpty()) {
                // With no markers an empty array literal is passed, and no marker variables are
                // declared.
                scriptOut.append("new GoogleMapComponent('").append(getGuid()).append("_componentBody").append("', []);\n");
            } else {
                scriptOut.append("var markers = [];\n");
                int index = 0;
                for(GoogleMapMarker marker: markers) {
                    // values are embedded in JavaScript string literals
                    String address = StringEscapeUtils.escapeJavaScript(marker.getLocation().getAddress());
                    String url = StringEscapeUtils.escapeJavaScript(marker.getUrl());
                    // The third array entry tells the client whether the address text is a
                    // "lat,lng" pair: "yes" only for coordinate locations, "no" for address and
                    // named ones. For example, a coordinate at 43.65, -79.38 emits var marker =
                    // ['43.65,-79.38','<icon url>','yes']; followed by markers[0] = marker;.
                    String isPoint = "no";
                    if (marker.getLocation().getLocationType().equals(GoogleMapMarker.GeolocationType.coordinate)) {
                        isPoint = "yes";
                    }
                    scriptOut.append("var marker = ['").append(address).append("','").append(url).append("','")
                             .append(isPoint)
                             .append("'];\n")
                             .append("markers[").append(String.valueOf(index++)).append("] = marker;\n");
                }
                scriptOut.append("new GoogleMapComponent('").append(getGuid()).append("_componentBody").append("', markers);\n");
            }
        }
    }

    @ProcessAction(ENABLE_GOOGLE_MAP)
    public String enableGoogleMap(ActionContext actionContext) {
        PortalComponentContext pcc = (PortalComponentContext) actionContext;
        PortalSession ps = pcc.getPortalSession();
        // Stored as Boolean.TRUE because renderComponent tests with Boolean.TRUE.equals, so a
        // value such as the string "true" would still show the enable button.
        ps.getUserSettings().getOptions().set("enableGoogleMaps", Boolean.TRUE);
        actionContext.setPart("refresh");
        // Returns the component path, the same value used to build the fragment URL for the enable
        // button.
        return path;
    }
}
