package com.raldaro.wcf.core.module;

/**
 * This is the contract that must be implemented for objects that hold property mapping data,
 * so that they may be handled in a type safe way.
 *
 */
public interface PropertyMapping {

    /**
     * The path to where this property mapping is to be applied
     *
     * @return a path String
     */
    String getPath();

    /**
     * Rendering style overrides to be applied by this mapping. Can be null.
     *
     * @return a styling object
     */
    Object getStyle();

    /**
     * The id of the renderer applied by this mapping. Can be null.
     *
     * @return a renderer id String
     */
    String getRendererId();

    /**
     * The id of the renderer applied by this mapping. Can be null.
     *
     * @param inRendererId a renderer id String
     */
    void setRendererId(String inRendererId);
}
