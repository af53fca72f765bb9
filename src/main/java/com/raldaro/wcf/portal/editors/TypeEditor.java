package com.raldaro.wcf.portal.editors;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Editor for one value of a data type, shown in a value dialog: it is given the value and its
 * meta data, renders a form, reads the edited value back from the request and validates it.
 */
public interface TypeEditor<T> extends Container {
    void init(@NotNull String parentPath, Type type, @NotNull TriState list);

    void setRenderData(@NotNull ComponentContext componentContext, Object valueToRender, Object valueMetaData);

    T getValue(ComponentContext componentContext);

    void validate(@NotNull ActionContext actionContext, @NotNull LogBuffer log);

    /** Whether the value dialog offers its save button; an editor with nothing to pick hides it. */
    boolean renderSaveButton();

    void renderInlineEditor(@NotNull String parentId, @NotNull FragmentContext fragmentContext) throws IOException;
}
