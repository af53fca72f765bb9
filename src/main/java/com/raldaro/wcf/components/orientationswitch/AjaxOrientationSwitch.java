package com.raldaro.wcf.components.orientationswitch;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.RootComponent;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.layouts.AjaxSwitch;
import com.raldaro.wcf.portal.layouts.BaseSwitchableContainer;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

/**
 * Ajax delegate for {@link com.raldaro.wcf.components.orientationswitch.OrientationSwitch}.
 */
public class AjaxOrientationSwitch extends AjaxSwitch {
    private static final String CONTENT = "content";

    /**
     * Default constructor.
     *
     * @param viewComponent to attach delegate
     * @param container     to attach delegate
     */
    public AjaxOrientationSwitch(final BaseSwitchableContainer<?> viewComponent, final Container container) {
        super(viewComponent, container);
    }

    /**
     * Creates the client-side orientation switch script object.
     *
     * @param renderContext for this request
     * @throws IOException if an I/O error occurred
     */
    @Override
    public void render(@NotNull final RenderContext renderContext)
            throws IOException {
        clearFragmentObjectCache();
        final Writer scriptOut = renderContext.getScriptOut();
        // The element id is the GUID plus "_componentBody", the same id rendercontent targets, so
        // the client script and the fragment address one element.
        scriptOut.append("new OrientationSwitch('")
                .append(getGuid())
                .append("_componentBody")
                .append("', '")
                .append(path)
                .append("');\n");
    }

    /**
     * Switch to another view.
     *
     * @param actionContext for this request
     * @return path to this ajax delegate
     * @throws IOException declared to provide a consistent view with other process actions.
     */
    @ProcessAction("setOrientation")
    public String processSetOrientation(@NotNull final ActionContext actionContext)
            throws IOException {
        ((OrientationSwitch)viewComponent).setOrientation(actionContext, Orientation.valueOf(actionContext.getParameter("orientation")));
        // Reached only when the parameter exactly matches a constant name; valueOf above throws on
        // a missing value or any other spelling, case included.
        actionContext.setPart(CONTENT);
        return path;
    }

    /**
     * Render the ajax content part
     *
     * @param fragmentContext the ajax fragment context
     * @throws IOException if rendering failed due to an I/O error
     */
    @RenderPart(CONTENT)
    public void rendercontent(@NotNull final FragmentContext fragmentContext)
            throws IOException {
        final Writer out = fragmentContext.getOut();
        fragmentContext.setContentType("text/xml; charset=UTF-8");
        final String guid = getGuid();
        // Body HTML is wrapped in CDATA so markup passes through the XML fragment unparsed.
        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fragment><html target=\"").append(guid).append(
            "_componentBody").append("\"><![CDATA[");
        renderComponent(fragmentContext);
        out.append("]]></html>");
        // The title block is sent only for a root container or a titled component; otherwise the
        // client keeps its current title.
        if (container instanceof RootComponent || viewComponent.hasTitle()) {
            out.append("<title target=\"").append(guid).append("_componentTitle").append("\"><![CDATA[");
            renderTitle(fragmentContext, true);
            out.append("]]></title>");
        }
        // Scripts go last, after the body and title have rendered, so script output produced while
        // rendering them is included.
        RenderUtils.renderScript(out, fragmentContext.getScriptOut(), true);
        out.write("</fragment>");
    }

    /**
     * Scripting not needed here
     *
     * @param renderContext for this request
     */
    @Override
    protected void renderScript(final RenderContext renderContext) {
        // this is empty on purpose
    }
}
