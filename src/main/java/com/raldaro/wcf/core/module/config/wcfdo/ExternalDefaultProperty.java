package com.raldaro.wcf.core.module.config.wcfdo;

/**
 * Lets a property have its default value assigned from outside through one setter.
 */
public interface ExternalDefaultProperty {
    public void setDefault(Object defaultValue);
}
