package com.raldaro.wcf.portal.pdf;

import org.jetbrains.annotations.Nullable;

/**
 * Interface for component which are children of other components.
 * Useful during pdf generation for walking the hiarchy of components in the page.
 */
public interface ChildPDFComponent {
    /**
     * Returns the container for this component.  Nested components may exist within other components
     * recursively, since containers may also be contained within other containing components We may
     * need to refer to parent containers.
     * Recursive structure of {@link ChildPDFComponent#getContainer()} will always terminate at a {@link RootPDFComponent}.
     *
     * @return the direct container of this component.
     */
    @Nullable
    ChildPDFComponent getContainer();
}
