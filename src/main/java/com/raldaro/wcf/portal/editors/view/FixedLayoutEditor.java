/*
 * Edits a layout in which each window sits at a free left/top position with its own width and
 * height. renderPropertiesPanel writes inputs named left, top, width and height, and the
 * "updateFixedWindow" action reads those same names back through updateWindowFields. That method
 * puts the size on the Window and left/top into its configuration object. The "toFront" and
 * "toBack" actions only reorder the inherited windows map, and the toolbar shows buttons named
 * after those two actions. writeConfiguration turns a configuration into a comma-separated
 * key:value list.
 */
package com.raldaro.wcf.portal.editors.view;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.editors.moduleitem.ModuleItemEditorContainer;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class FixedLayoutEditor extends ComplexLayoutEditor
{
    public FixedLayoutEditor(@NotNull String id, @NotNull String parentPath,
                             @NotNull ModuleItemEditorContainer container, @NotNull Module module)
    {
        super(id, parentPath, container, module);
    }

    protected String getLayoutEditorName()
    {
        return "FixedLayoutEditor";
    }

    @ProcessAction("updateFixedWindow")
    public String processUpdateFixedWindow(ActionContext actionContext) throws IOException
    {
        // The id parameter must name a window already in the map, because the lookup result is
        // passed on without a check.
        Window window = windows.get(actionContext.getParameter("id"));
        updateWindowFields(actionContext, window);
        return null;
    }

    @ProcessAction("toFront")
    public String processToFront(ActionContext actionContext) throws IOException
    {
        String windowId = actionContext.getParameter("id");
        // Removing and then re-putting, rather than a plain put, is what moves the entry. In an
        // insertion-ordered map, putting an existing key keeps its old position, while a fresh
        // insert goes last.
        Window window = windows.remove(windowId);
        windows.put(windowId, window);
        return null;
    }

    @ProcessAction("toBack")
    public String processToBack(ActionContext actionContext) throws IOException
    {
        Window window = windows.remove(actionContext.getParameter("id"));
        // The remaining windows are copied in their current order and the chosen one is placed at
        // index 0. Clearing and refilling the map then makes it the first entry: order A,B,C with
        // id C becomes C,A,B.
        List<Window> wl = new ArrayList<Window>(windows.values());
        wl.add(0, window);
        windows.clear();
        for (Window w : wl)
        {
            windows.put(w.getId(), w);
        }
        return null;
    }

    public void renderPropertiesPanel(@NotNull Writer out, @NotNull Locale locale, @NotNull Window window) throws IOException
    {
        // These defaults are shown when the window has no width, no height or no configuration.
        String left = "0";
        String top = "0";
        String width = "0";
        String height = "0";

        Size size = window.getSize();
        // Each dimension on Size may be null, so width and height are filled in independently.
        if (size.getWidth() != null)
        {
            width = String.valueOf(size.getWidth().getValue());
        }
        if (size.getHeight() != null)
        {
            height = String.valueOf(size.getHeight().getValue());
        }

        ConfigDataObject config = window.getConfiguration();
        if (config != null)
        {
            // left and top are read as strings and go straight into the input values.
            left = config.getString("left");
            top = config.getString("top");
        }

        out.write("<table cellpadding=\"0\" cellspacing=\"0\"><tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "x");
        out.write("</td><td style=\"padding-left: 5px\">");
        // The field names "left", "width", "top" and "height" must match the parameter names
        // parsed in updateWindowFields.
        RenderUtils.renderTextInput(out, "left", "3", left, false, (String[][])null);
        out.write("</td><td style=\"padding-left: 5px\">");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "width");
        out.write("</td><td style=\"padding-left: 5px\">");
        RenderUtils.renderTextInput(out, "width", "3", width, false, (String[][])null);

        out.write("</td></tr><tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "y");
        out.write("</td><td style=\"padding-left: 5px\">");
        RenderUtils.renderTextInput(out, "top", "3", top, false, (String[][])null);
        out.write("</td><td style=\"padding-left: 5px\">");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "height");
        out.write("</td><td style=\"padding-left: 5px\">");
        RenderUtils.renderTextInput(out, "height", "3", height, false, (String[][])null);
        out.write("</td></tr></table>");

        CompositeViewEditor.renderCommonWindowFields(out, locale, window);
    }

    protected void updateWindowFields(ComponentContext componentContext, Window window)
    {
        ConfigDataObject config = window.getConfiguration();
        // A window without a configuration gets a new one attached before any parsing, so it keeps
        // that configuration even if a parse below fails.
        if (config == null)
        {
            config = ConfigDataUtils.createWindowConfig(getWorkingCopy().getComponentId());
            assert config != null;
            window.setConfiguration(config);
        }

        // Integer.parseInt throws NumberFormatException for a missing or non-numeric value. Every
        // parse runs before any setter, so such input leaves the size and the stored position
        // unchanged.
        int width = Integer.parseInt(componentContext.getParameter("width"));
        int height = Integer.parseInt(componentContext.getParameter("height"));
        int left = Integer.parseInt(componentContext.getParameter("left"));
        int top = Integer.parseInt(componentContext.getParameter("top"));

        window.setSize(new Size(width, height));
        config.set("left", left);
        config.set("top", top);
    }

    protected void renderToolbarButtons(RenderContext renderContext) throws IOException
    {
        Writer out = renderContext.getOut();
        String contextPath = renderContext.getContextPath();
        String themePath = renderContext.getTheme().getRequestUrl();
        Locale locale = renderContext.getLocale();
        String imageExt = renderContext.getUserAgent().getImageExt();

        RenderUtils.renderToolbarButton(out, contextPath, themePath, Constants.I18N, locale,
            "toolbar/toFront", imageExt, "toFront", "windowToFront", true, true);
        RenderUtils.renderToolbarButton(out, contextPath, themePath, Constants.I18N, locale,
            "toolbar/toBack", imageExt, "toBack", "windowToBack", true, true);

    }

    protected void renderScriptConstants(Writer out, Locale locale) throws IOException
    {
        // Entries are listed in pairs, so adding a message means adding two strings.
        RenderUtils.renderScriptConstants(out, Constants.I18N, locale,
            new String[] {
                "LEFT_NOT_VALID", "xNotValid",
                "TOP_NOT_VALID", "yNotValid",
            }
        );
    }

    protected void writeConfiguration(Writer out, ConfigDataObject configuration) throws IOException
    {
        int left = 0;
        int top = 0;
        boolean showTitle = false;
        boolean showBorder = false;

        // With no configuration the output falls back to 0 and false: "left:0, top:0,
        // showTitle:false, showBorder:false". With left 10 and top 20 it starts "left:10, top:20".
        if (configuration != null)
        {
            left = configuration.getInt("left");
            top = configuration.getInt("top");
            showTitle = configuration.getBoolean("showTitle");
            showBorder = configuration.getBoolean("showBorder");
        }

        out.write("left:");
        out.write(String.valueOf(left));
        out.write(", top:");
        out.write(String.valueOf(top));
        out.write(", showTitle:");
        out.write(String.valueOf(showTitle));
        out.write(", showBorder:");
        out.write(String.valueOf(showBorder));
    }
}
