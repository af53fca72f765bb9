package com.raldaro.wcf.portal.components;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.FramePanel;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A panel at a side of a frame (the navigation panel on the left, the page panel on the right): a column of collapsible sections,
 * and tabs beside it. Whether the panel is shown is kept in its configuration.
 */
public class FloatingPanel extends AbstractContainer implements FramePanel {

    /** The name of the configuration property that keeps the panel hidden. */
    private static final String COLLAPSED = "collapsed";

    /** Set to <code>true</code> for a panel on the right side of the frame. */
    private final boolean east;

    /** The configuration of the panel. */
    @NotNull
    private final ConfigDataObject config;

    /** The sections of the panel. */
    @NotNull
    private final CollapsibleContainer sections;

    /** The tab labels, in the order of the tabs: the strings and the keys of the labels. */
    private final List<Object[]> tabs = new ArrayList<Object[]>();

    /**
     * Constructs an empty panel.
     *
     * @param parentPath The path of the frame.
     * @param id The identifier of the panel.
     * @param east Set to <code>true</code> for a panel on the right side of the frame.
     * @param config The configuration of the panel.
     */
    public FloatingPanel(@NotNull String parentPath, @NotNull String id, boolean east, @NotNull ConfigDataObject config) {
        super(id, parentPath);
        this.east = east;
        this.config = config;
        this.sections = new CollapsibleContainer("sections", path, config);
        addComponent(sections);
    }

    public void addSection(@Nullable I18n i18n, @NotNull String sectionId, @NotNull Component contents) {
        sections.addSection(i18n, sectionId, contents);
    }

    public void addSection(@Nullable I18n i18n, @NotNull String titleKey, @NotNull Component component, @Nullable Component header) {
        sections.addSection(i18n, titleKey, component, header);
    }

    public void addSection(@Nullable I18n i18n, @NotNull String titleKey, @NotNull Component component, @Nullable Component header,
            @Nullable String cssClass) {
        sections.addSection(i18n, titleKey, component, header, cssClass);
    }

    public void addSection(@NotNull Component contents) {
        sections.addSection(contents);
    }

    public boolean isComponentAreaVisible() {
        return !(config.getType().hasProperty(COLLAPSED) && config.getBoolean(COLLAPSED));
    }

    @NotNull
    public ConfigDataObject getConfig() {
        return config;
    }

    public void addTab(@NotNull I18n i18n, @NotNull String tabId, @NotNull Component contents) {
        addComponent(contents);
        tabs.add(new Object[] {i18n, tabId, contents});
    }

    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        renderContext.getScriptOut().append("new FloatingPanel('").append(guid).append("', '").append(path).append("', ")
                .append(String.valueOf(isComponentAreaVisible())).append(");\n");
        out.append("<div id=\"").append(guid).append("\" class=\"floatingPanel ").append(east ? "east" : "west").append("\">");
        if (!tabs.isEmpty()) {
            out.append("<div class=\"tabs\">");
            for (Object[] tab : tabs) {
                out.append("<div class=\"tab\" tabId=\"").append((String) tab[1]).append("\">")
                        .append(((I18n) tab[0]).getHtmlString(renderContext.getLocale(), (String) tab[1])).append("</div>");
            }
            out.append("</div>");
        }
        out.append("<div class=\"sections\">");
        sections.render(renderContext);
        out.append("</div>");
        for (Object[] tab : tabs) {
            out.append("<div class=\"tabContents\" tabId=\"").append((String) tab[1]).append("\">");
            ((Component) tab[2]).render(renderContext);
            out.append("</div>");
        }
        out.append("</div>");
    }
}
