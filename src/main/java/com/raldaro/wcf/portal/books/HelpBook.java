/*
 * Renders the help page. The page is a border layout with an iframe that shows a help document, a
 * floating panel holding a search section and a contents section, and a footer. The constructor
 * builds the panel from the user's saved panel state, and getComponent resolves child ids for the
 * container. A preSelect action or setPreSelectId records an id that the next renderContents
 * passes to getProperUrlPath, which picks the frame URL from the contents tree or from
 * JavaHelpManager, preferring a video id when one applies. The id is then cleared, so it affects a
 * single render.
 */
package com.raldaro.wcf.portal.books;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.help.JavaHelpManager;
import com.raldaro.wcf.help.MapItem;
import com.raldaro.wcf.portal.BookType;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.components.FloatingPanel;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.config.StdFooter;
import com.raldaro.wcf.portal.help.ContentsHelp;
import com.raldaro.wcf.portal.help.ContentsHelpTreeModel;
import com.raldaro.wcf.portal.help.SearchHelp;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HelpBook extends BaseBook implements Container {
    /**
     * Prefix placed between the context path and the frame path, e.g. context "/app" and frame
     * "intro.html" give "/app/help/intro.html".
     */
    private static final String RESOURCE_PATH = "/help/";

    private static final String PAGE_PANEL_ID = "pagePanel";
    private static final String HELP_SEARCH_ID = "helpSearch";
    private static final String HELP_CONTENTS_ID = "helpContents";
    private static final String HELP_PANEL_STATE_ID = "wcf.helpPanelState";
    private static final String HELP_PANEL_TYPE = "HelpPanelState";

    private final Component footer;
    private final FloatingPanel pagePanel;
    /**
     * One-shot selection request. getProperUrlPath may replace it with an alias, and
     * renderContents resets it to null at the end of every render.
     */
    private String preSelectId;
    private ContentsHelp contentsHelp;
    private SearchHelp searchHelp;

    public HelpBook(@NotNull String id, @NotNull final PortalSession portalSession) {
        super(id, portalSession);
        footer = new StdFooter(this, false);

        final CustomSettings settings = portalSession.getUserSettings();
        // Saved open/closed state of the floating panel, read from the user's custom settings
        // under a fixed id and type.
        final ConfigDataObject helpPanelConfig = ComponentUtils.getCustomConfig(settings, HELP_PANEL_STATE_ID, HELP_PANEL_TYPE);

        searchHelp = new SearchHelp(HELP_SEARCH_ID, path);
        contentsHelp = new ContentsHelp(HELP_CONTENTS_ID, path);

        pagePanel = new FloatingPanel(path, PAGE_PANEL_ID, false, helpPanelConfig);
        // Internet Explorer gets no CSS class on the sections; every other agent gets
        // "helpSection".
        final String cssClass = portalSession.getUserAgent().getType() == UserAgent.Type.ie ? null : "helpSection";
        // Sections are added search first, then contents, which fixes their order in the panel.
        pagePanel.addSection(Constants.I18N, searchHelp.getId(), searchHelp, null, cssClass);
        pagePanel.addSection(Constants.I18N, contentsHelp.getId(), contentsHelp, null, cssClass);
    }

    /**
     * Resolves only the three child ids. Any other id, the footer's included, yields null.
     */
    public Component getComponent(@NotNull final String componentId) {
        if (HELP_SEARCH_ID.equals(componentId)) {
            return searchHelp;
        } else if (HELP_CONTENTS_ID.equals(componentId)) {
            return contentsHelp;
        } else if (PAGE_PANEL_ID.equals(componentId)) {
            return pagePanel;
        }
        return null;
    }

    @ProcessAction("preSelect")
    public String processPreSelect(final ActionContext actionContext) throws IOException{
        preSelectId = actionContext.getParameter("id");
        return path;
    }

    public void setPreSelectId(@Nullable final String preSelectId){
        this.preSelectId = preSelectId;
    }

    protected void renderContents(@NotNull final RenderContext renderContext) throws IOException {
        final String contextPath = renderContext.getContextPath();
        final String themePath = renderContext.getTheme().getRequestUrl();
        final String imageExt = renderContext.getUserAgent().getImageExt();
        final Locale locale = renderContext.getLocale();
        final Writer out = renderContext.getOut();

        final List<String> errors = renderContext.getErrors();
        assert contentsHelp != null;
        // A missing table of contents adds a localized message to the shared error list. Any
        // error, from here or added earlier, switches the render to the error branch.
        if (!contentsHelp.isDataAvailable(renderContext)) {
            final String error = Constants.I18N.getString(locale, "noHelpAvailable");
            errors.add(error);
        }

        // The script's 'bookBody' matches the div id below, and the north, center and east classes
        // are the regions that layout arranges.
        renderContext.getScriptOut().append("new BorderLayout('bookBody');\n");
        out.append("<div id=\"bookBody\" class=\"maximized\">");
        if (errors.isEmpty()) {
            out.append("<div id=\"header\" class=\"north thin\">&nbsp;</div>");

            final String framePath = getProperUrlPath(renderContext);

            // Render help frame
            out.append("<div id=\"portalContents\" class=\"center\" style=\"overflow: auto;\">")
                .append("<iframe border=\"0\" style=\"width: 100%; height: 100%\" ")
                .append("name=\"HelpFrame\" id=\"helpFrame\" src=\"");
            // A null path leaves src empty. Otherwise the full URL is escaped so quotes or angle
            // brackets in a help path cannot end the attribute.
            out.append(framePath == null ? "" : escapeAttribute(contextPath + RESOURCE_PATH + framePath));
            out.append("\"></iframe></div>");

            // Render the remaining pieces of UI
            pagePanel.render(renderContext);
            // Static east bar placed beside the panel; its inline style removes the expand image
            // and pointer cursor.
            out.append("<div class=\"floatingPanel east\">")
                .append("<div class=\"expandBar\" ")
                .append("style=\"background-image: none; cursor: default;\">")
                .append("</div></div>");
        } else {
            out.append("<div id=\"portalContents\" class=\"center portalMargin\">");
            out.append("<div class=\"contentsMargin\" style=\"overflow: auto\">");
            RenderUtils.renderErrors(out, contextPath, themePath, imageExt, locale, errors);
            out.append("</div></div>");
        }

        footer.render(renderContext);

        // Close bookBody div
        out.append("</div>");

        // Cleared on both branches, so a later render without a new preselection falls back to the
        // tree's current selection.
        preSelectId = null;
    }

    public void prepareForRender() {

    }

    public BookType getType() {
        return BookType.help;
    }

    @NotNull public String getTheme() {
        return "application_default";
    }

    public String getTitle(final Locale locale) {
        return Constants.I18N.getString(locale, "help");
    }

    public void suspend() {

    }

    // Escapes a value for use inside a double-quoted HTML attribute
    private static String escapeAttribute(final String value) {
        // "&" must be replaced first, or the entities added by the later replacements would be
        // escaped again: a"b must become a&quot;b, not a&amp;quot;b.
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;")
            .replace("<", "&lt;").replace(">", "&gt;");
    }

    private String getProperUrlPath(@NotNull final ComponentContext componentContext) {
        // Get selected node
        final TreeTable tocTree = contentsHelp.getTocTree();
        // Assumes the tree's original model is a ContentsHelpTreeModel; any other model fails this
        // cast.
        final ContentsHelpTreeModel model = (ContentsHelpTreeModel) tocTree.getTableState().getOriginalTreeTableModel();
        String videoId = null;
        if(preSelectId != null){
            // A "video|" id is kept as the video to show, while the tree selection uses the alias
            // JavaHelpManager maps it to.
            if(preSelectId.startsWith("video|")){
                videoId = preSelectId;
                preSelectId = JavaHelpManager.getAliasId(preSelectId, null);
            }
        }
        if (preSelectId != null) {
            // Verify that the selected node is part of this model, if it is not
            // locate it from the JavaHelpManager
            final MapItem node = (MapItem) model.getNode(preSelectId);
            // An id outside this model is looked up globally. When found, the tree selection is
            // cleared and that URL is returned at once, ignoring any video id set above. When not
            // found, the id is still selected below.
            if(node == null){
                final Pair<String, File> pair = JavaHelpManager.getURL(preSelectId);
                if(pair != null){
                    tocTree.getTree().setSelectedNodeId(null);
                    return pair.getFirst();
                }
            }
            tocTree.getTree().setSelectedNodeId(preSelectId);
        } else {
            // Without a preselection the existing selection is kept, and only an empty selection
            // falls back to the model's first child.
            final String oldNodeId = tocTree.getTree().getSelectedNodeId(componentContext);
            if (oldNodeId == null) {
                // If there is no selected, select first child node
                tocTree.getTree().setSelectedNodeId(model.getFirstChildId());
            }
        }

        final String selectedNodeId = tocTree.getTree().getSelectedNodeId(componentContext);
        // Video lookup from the tree runs only without a preselection. With one, videoId comes
        // solely from a "video|" prefix.
        if ((preSelectId == null) && (selectedNodeId != null)) {
            // Use the video id of the currently selected node, if it has one
            final Object currentNode = model.getNode(selectedNodeId);
            if (currentNode != null) {
                videoId = model.getVideoId(currentNode);
            }
        }

        // A video id takes precedence over the node's URL and is returned unchanged, so it ends up
        // after the "/help/" prefix in the frame src.
        if(videoId != null){
            return videoId;
        }
        // Yields the selected node's document URL. A null result renders as an empty frame src.
        return model.getURL(selectedNodeId);
    }

}
