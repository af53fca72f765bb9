/*
 * Holds the shared state and default behaviour of typed editor components. init builds the editor
 * path from the parent's path and stores the type and list mode, and setRenderData stores the
 * value. Both render entry points hand off to the subclass's renderBody. getPath returns null
 * until init has run.
 */
package com.raldaro.wcf.portal.editors;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.AbstractComponent;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the type editors: holds the editor's path, the edited type and list mode, and the value
 * given by setRenderData; subclasses render the form in renderBody and read the value back.
 */
public abstract class AbstractTypeEditor<T> extends AbstractComponent implements TypeEditor<T> {
    protected String path;
    protected Type type;
    /**
     * The list mode stays FALSE until init replaces it.
     */
    protected TriState list = TriState.FALSE;
    protected T valueToRender;

    protected AbstractTypeEditor(@NotNull String id) {
        super(id);
    }

    @Override
    public void init(@NotNull String parentPath, Type type, @NotNull TriState list) {
        // For example, a parent path "/form" and id "name" give "/form/name".
        this.path = parentPath + '/' + getId();
        this.type = type;
        this.list = list;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setRenderData(@NotNull ComponentContext componentContext, Object valueToRender, Object valueMetaData) {
        // Generics are erased, so this cast checks nothing here; a value of the wrong type fails
        // only where a subclass uses it as T.
        this.valueToRender = (T) valueToRender;
    }

    @Override
    @NotNull
    public String getPath() {
        return path;
    }

    @Override
    public Component getComponent(@NotNull String id) {
        // This base has no child components, so every id gives null.
        return null;
    }

    @Override
    public void validate(@NotNull ActionContext actionContext, @NotNull LogBuffer log) {
    }

    @Override
    public boolean renderSaveButton() {
        return true;
    }

    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {
        renderBody(renderContext);
    }

    @Override
    public void renderInlineEditor(@NotNull String parentId, @NotNull FragmentContext fragmentContext) throws IOException {
        // parentId is ignored, and the fragment context serves directly as the render context.
        renderBody(fragmentContext);
    }

    protected abstract void renderBody(@NotNull RenderContext renderContext) throws IOException;
}
