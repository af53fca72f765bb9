package com.raldaro.wcf.components.portal.data;

import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.portal.AjaxDelegate;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A portlet that provides additional methods to give information about its current state.
 */
public interface CustomizablePortlet extends AjaxDelegate {

    /**
     * Interface fields are implicitly public, static and final, so every implementation shares
     * this constant and none can reassign it.
     */
    static final String EXPORT = "export";

    /**
     * This will return a set of output types that are supported by this portlet.
     * @return a set of supported outputs.
     */
    @NotNull Set<OutputType> getSupportedOutputTypes();

    /**
     * Whether this portlet can be edited or not.
     * @return true if it can be edited.
     */
    boolean canEdit();

    /**
     * Whether this portlet can render a preview or not.
     * @return true if it has a preview.
     */
    boolean canPreview();

    /**
     * Quick test for detecting whether this has a flow set or not.
     * @return true if it does.
     */
    boolean hasFlow();

    /**
     * Reset the state of this customizable portlet so that it is in its initial state.
     */
    void resetEditor();
}
