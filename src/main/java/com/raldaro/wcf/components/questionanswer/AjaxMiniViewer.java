/*
 * Wraps the mini viewer component in an Ajax delegate that owns a single MiniViewer child built
 * over the component's questions model. Each render refreshes that model, then emits the client
 * layout script and, unless the context is read-only, the viewer markup. getComponent routes the
 * id "miniView" to the child so its actions and parts can be found by path, and passes any other
 * id to the base delegate.
 */
package com.raldaro.wcf.components.questionanswer;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.ajax.BaseAjaxDelegate;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AjaxMiniViewer extends BaseAjaxDelegate<MiniViewerComponent> {

    private static final Log LOG = LogFactory.getLog(AjaxMiniViewer.class);

    private static final String MINI_VIEW_ID = "miniView";

    private MiniViewer miniViewer;

    /**
     * Creates a new AjaxMiniViewer
     *
     * @param viewComponent the static reference to the view component driving this
     * @param container     the enclosing container for the ajax wrapper
     */
    public AjaxMiniViewer(@NotNull MiniViewerComponent viewComponent, @NotNull Container container) {
        super(viewComponent, container);
        // The cast requires the component's model to be a MiniViewerQuestionsModel;
        // MiniViewerComponent installs one, and any other model type fails here with a
        // ClassCastException.
        miniViewer = new MiniViewer(MINI_VIEW_ID, getPath(), (MiniViewerQuestionsModel)viewComponent.getModel(), this);
    }

    /**
     * {@inheritDoc}
     */
    protected void renderComponent(@NotNull RenderContext renderContext) throws IOException {
        // The model is refreshed before MiniViewer.render reads categories and questions from it,
        // so the viewer shows current data.
        viewComponent.refreshModel(renderContext);
        Writer scriptOut = renderContext.getScriptOut();
        scriptOut.append("new SimpleContainerLayout('").append(getGuid()).append("_componentBody").append("');\n");
        // In read-only mode only the layout script is written and the body stays empty.
        if (!renderContext.isReadOnly()) {
            miniViewer.render(renderContext);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    public Component getComponent(@NotNull String componentId) {
        if (MINI_VIEW_ID.equals(componentId)) {
            return miniViewer;
        } else {
            return super.getComponent(componentId);
        }
    }
}
