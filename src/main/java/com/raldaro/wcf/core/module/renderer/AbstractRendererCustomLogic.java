/*
 * Keeps the RendererInfo handed to init in a protected field for subclasses to read.
 */
package com.raldaro.wcf.core.module.renderer;

public abstract class AbstractRendererCustomLogic implements  RendererCustomLogic {

    protected RendererInfo rendererInfo;

    @Override
    public void init(RendererInfo rendererInfo) {
        this.rendererInfo = rendererInfo;
    }

}
