package com.raldaro.wcf.core.module.references;

import com.raldaro.wcf.core.module.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Used by entities that store an Icon id.
 */
public interface IconReference extends EntityReference<Icon>
{
    /**
     * Id of the referenced icon; never null.
     */
    @NotNull
    String getIconId();

    /**
     * The id must not be null.
     */
    void setIconId( @NotNull String iconId );
}
