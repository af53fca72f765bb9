/*
 * Renders a perspectives viewer whose tiles are drawn client-side. The server emits a script call
 * with the selected definition id, the selected severity, one object per perspective (name, icon
 * URLs, formatted severity counts) and the worst severity across all tiles, followed by control
 * markup and the current child delegate. A full render records that child in lastComponent. Later
 * incremental renders reload only the tile data and re-render the same child, or render the whole
 * component in a fragment if the child changed. The selection action stores the chosen perspective
 * and severity in the context that the next render reads.
 */
package com.raldaro.wcf.components.perspectives;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Icon;
import com.raldaro.wcf.core.module.IconSize;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.util.IconUtils;
import com.raldaro.wcf.core.renderers.NumberUnitRenderer;
import com.raldaro.wcf.core.theme.CustomURLHandler;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.util.severity.Severity;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.layouts.BaseAjaxSwitchable;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class AjaxPerspectivesViewer extends BaseAjaxSwitchable<PerspectivesViewer> {
    private static final Log LOG = LogFactory.getLog(AjaxPerspectivesViewer.class);

    private static final Integer ZERO = 0;
    /**
     * Written as the order of any perspective whose definition has no order.
     */
    private static final String MAX_INT = String.valueOf(Integer.MAX_VALUE);

    private static final NumberUnitRenderer COUNT_RENDERER;

    static {
        Type type = TypeRegistry.UNITS.getType("Count");
        // With assertions disabled, a missing type is not caught here and fails at
        // type.getInstance during class initialization instead.
        assert type != null : "Count unit type not fount";
        COUNT_RENDERER = NumberUnitRenderer.getInstance(null, null, type.getInstance("count"), null, null);
        // One renderer is shared by every instance and request; it is configured once here to
        // scale values and show the unit whenever a value is scaled.
        COUNT_RENDERER.setScaling(true);
        COUNT_RENDERER.setShowUnitWhenScaled(true);
    }

    public AjaxPerspectivesViewer(@NotNull PerspectivesViewer viewComponent, @NotNull Container container) {
        super(viewComponent, container);
    }

    @Override
    protected void renderComponent(@NotNull RenderContext renderContext) throws IOException {
        Writer scriptOut = renderContext.getScriptOut();

        // Opens the constructor call and leaves a quote open. renderTileDetails fills in the
        // arguments from the definition id to the worst severity, and the disableZero flag closes
        // the call, e.g. new PerspectivesViewer('g_componentBody', 'p', 'id', 'warning', [...],
        // 'critical', false).
        scriptOut.append("new PerspectivesViewer('").append(getGuid()).append("_componentBody").append(
                "', '").append(getPath()).append("', '");

        renderTileDetails(renderContext);

        boolean disableZero = viewComponent.isZeroDisabled();
        scriptOut.append("', ").append(String.valueOf(disableZero)).append(")\n");

        Writer out = renderContext.getOut();

        out.append(
                "<div class=\"perspectivesControls\"><div class=\"perspectivesControlsBox\"><div class=\"perspectivesUp\"></div><div class=\"tileHorizontalSeparator\"></div><div class=\"perspectivesDown\"></div><div class=\"tileHorizontalSeparator\"></div><div class=\"perspectivesPopupButton\"></div></div></div><div class=\"perspectivesTiles\"></div>");

        // Remembered so renderChildrenIfChanged can tell whether the current child is still the
        // one rendered here.
        lastComponent = currentDelegate;

        if (currentDelegate != null) {
            renderChildDelegate(renderContext, currentDelegate, false, false, false, false, false,
                    null);
        }

        out.append("<div class=\"miniTilePopup popup\"></div>");
    }

    @Override
    public void renderChildrenIfChanged(@NotNull RenderContext renderContext,
            boolean maximizeBrowserPerformance) throws IOException {
        // The incremental path applies only when a child exists and is the same delegate the last
        // full render emitted; otherwise the whole component is rendered again in a fragment.
        if (currentDelegate != null && lastComponent == currentDelegate) {
            Writer scriptOut = renderContext.getScriptOut();

            // Produces Component.forElement('g_componentBody').reloadTiles('id', 'sev', [...],
            // 'worst'), which has the constructor's argument layout without the trailing flag.
            scriptOut.append("Component.forElement('").append(getGuid()).append("_componentBody").append("')").append(
                    ".reloadTiles('");

            renderTileDetails(renderContext);

            scriptOut.append("')\n");

            viewComponent.loadDisabledProperty(renderContext);

            ViewComponent childViewComponent = currentDelegate.getViewComponent();

            // The child must be the current view component while its title, background and
            // contents render; the pop afterwards restores the stack.
            renderContext.pushViewComponent(childViewComponent);

            if (childViewComponent.hasTitle()) {
                currentDelegate.renderTitleIfChanged(renderContext, maximizeBrowserPerformance, true);
            }

            currentDelegate.renderBackgroundIfChanged(renderContext);
            currentDelegate.renderContentsIfChanged(renderContext, maximizeBrowserPerformance);

            renderContext.popViewComponent();

            registerMonitor(renderContext);
        } else {
            renderInFragment(renderContext);
        }
    }

    @ProcessAction("selection")
    public String processSelection(ActionContext actionContext) {
        // set the parameters
        String definitionId = actionContext.getParameter("id");

        // With assertions disabled, a missing id is passed on as null to
        // perspectiveFromDefinitionId.
        assert definitionId != null : "Missing parameter id";

        DataObject perspective = viewComponent.perspectiveFromDefinitionId(actionContext, definitionId);
        String severityName = actionContext.getParameter("severity");
        // A missing severity parameter selects Severity.none; otherwise the parameter must be the
        // name of a Severity constant.
        Severity severity = (severityName == null ? Severity.none : Severity.valueOf(severityName));

        Context context = actionContext.getContext();

        context.put("perspective", perspective);
        // renderTileDetails reads the selected definition and the severity back from these context
        // keys.
        context.put("perspectiveDefinition",
                perspective == null ? null : perspective.get("definition", PerspectivesViewer.STR));
        context.put("severity", severity.getDataObject());

        viewComponent.contextUpdated(actionContext, null);

        // The action's result is the path of the root component's container.
        return getRootComponent().getContainer().getPath();
    }

    /**
     * Writes the middle of the constructor or reloadTiles call. The caller supplies the opening
     * quote before the definition id and the closing quote after the worst severity name.
     */
    private void renderTileDetails(RenderContext renderContext) throws IOException {
        Context context = viewComponent.getContext();
        String severity = "none";

        DataObject definition = (DataObject) context.get("perspectiveDefinition");
        if (definition != null) {
            // The stored severity is read only when a definition is selected; otherwise "none" is
            // sent and the definition id is left empty between its quotes.
            severity = (String) ((DataObject) context.get("severity")).get("value", PerspectivesViewer.STR);
        }

        List<DataObject> perspectives = viewComponent.getPerspectives(renderContext);
        Writer scriptOut = renderContext.getScriptOut();

        if (definition != null) {
            StringEscapeUtils.escapeJavaScript(scriptOut, definition.getUniqueId());
        }

        scriptOut.append("', '").append(severity).append("', [");

        // Starts at normal and can only rise, so an empty list, or tiles with no warning, critical
        // or fatal items, still report normal.
        Severity worst = Severity.normal;
        boolean first = true;

        for (DataObject p : perspectives) {
            if (first) {
                first = false;
            } else {
                scriptOut.append(", ");
            }

            Severity s = renderPerspectiveDetails(renderContext, p);
            if (s.compareTo(worst) > 0) {
                worst = s;
            }
        }

        scriptOut.append("], '").append(worst.name());
    }

    // TODO: Need to find a way to cache these.
    private static String getIconURL(RenderContext renderContext, Icon icon, IconSize size) {
        // Without image details the URL is the empty string rather than null, so the script still
        // gets a quoted value.
        IconUtils.ImageDetails details = IconUtils.getImageDetails(renderContext, icon, size);
        if (details == null) {
            return StringUtils.EMPTY;
        }

        String url = details.getImageReference().getImageString();
        return CustomURLHandler.checkAndProcessIfNeeded(renderContext, url);
    }

    private static Severity renderPerspectiveDetails(RenderContext renderContext, DataObject perspective) throws IOException {
        Writer scriptOut = renderContext.getScriptOut();

        DataObject def = (DataObject) perspective.get("definition", PerspectivesViewer.STR);
        // A perspective with no definition becomes a literal null array entry and does not raise
        // the worst severity.
        if (def == null) {
            LOG.warn("Malformed perspective found, the definition should never be null.");
            scriptOut.append("null");
            return Severity.normal;
        }

        String uniqueId = def.getUniqueId();
        String name = (String) def.get("name", PerspectivesViewer.STR);
        Integer order = (Integer) def.get("order", PerspectivesViewer.STR);
        String icon_id = (String) def.get("iconId", PerspectivesViewer.STR);

        // Icon fallback order: the definition's icon, then the icon registered for the
        // perspective's type, then the built-in default perspective icon.
        Icon icon = loadIcon(icon_id);
        if (icon == null) {
            String typeName = perspective.getType().getName();
            icon_id = ModuleManager.getTypeIcon(typeName, false);
            icon = loadIcon(icon_id);
        }
        if (icon == null) {
            icon_id = "system:wcf_common.DefaultPerspectiveIcon";
            icon = loadIcon(icon_id);
            assert (icon != null) : "The default icon was not loaded.";
        }

        SpecificTimeRange str = TimeRangeUtils.getSpecificTimeRange(renderContext);
        // Counts are read for the current specific time range, and any missing count becomes zero.
        Integer normal = getCount(perspective, "normalCount", str);
        Integer warning = getCount(perspective, "warningCount", str);
        Integer critical = getCount(perspective, "criticalCount", str);
        Integer fatal = getCount(perspective, "fatalCount", str);
        Integer total = getCount(perspective, "allCount", str);

        scriptOut.append("{id:'");
        StringEscapeUtils.escapeJavaScript(scriptOut, uniqueId);
        scriptOut.append("', name:'");
        StringEscapeUtils.escapeJavaScript(scriptOut, name);
        // The counts array is ordered worst first: fatal, critical, warning, normal.
        scriptOut.append("', order:").
                append(order == null ? MAX_INT : order.toString()).
                append(", iconL:'").
                append(getIconURL(renderContext, icon, IconSize.large)).
                append("', iconS:'").
                append(getIconURL(renderContext, icon, IconSize.normal)).
                append("', total:'").
                append(format(renderContext, total)).
                append("', counts:['").
                append(format(renderContext, fatal)).
                append("', '").
                append(format(renderContext, critical)).
                append("', '").
                append(format(renderContext, warning)).
                append("', '").
                append(format(renderContext, normal)).
                append("']}");

        // Neither the total nor the normal count affects the returned severity.
        return findWorst(warning, critical, fatal);
    }

    private static Icon loadIcon(String iconId) {
        try {
            // Null or empty ids return null without a lookup, so the caller moves to its next
            // fallback.
            if (!StringUtils.isNotEmpty(iconId)) {
                return null;
            }
            assert iconId != null;
            return ModuleManager.getIcon(iconId);
        } catch (DefinitionNotFoundException dnfe) {
            // The icon doesn't exist
            LOG.warn("Icon \"" + iconId + "\" not found:", dnfe);
            return null;
        }
    }

    private static Integer getCount(DataObject perspective, String name, SpecificTimeRange str) {
        Integer count = (Integer) perspective.get(name, str);

        return count == null ? ZERO : count;
    }

    private static String format(RenderContext renderContext, Integer count) {
        return COUNT_RENDERER.getRenderedText(renderContext, count);
    }

    /**
     * Checks from most to least severe and returns the first non-zero level, e.g. warning=3,
     * critical=0, fatal=0 gives warning; all zero gives normal.
     */
    private static Severity findWorst(Integer warning, Integer critical, Integer fatal) {
        if (!ZERO.equals(fatal)) {
            return Severity.fatal;
        } else if (!ZERO.equals(critical)) {
            return Severity.critical;
        } else if (!ZERO.equals(warning)) {
            return Severity.warning;
        } else {
            return Severity.normal;
        }
    }

    /**
     * The child delegate from the last full renderComponent call, or null if there was none.
     */
    protected AjaxDelegate lastComponent;
}
