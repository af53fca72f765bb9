/*
 * Refers to an icon through a module name and an icon name kept as separate properties, rewriting
 * the inherited path whenever either one is set. Each construction logs a warning pointing to
 * reference properties.
 */
package com.raldaro.forge.ui.core.module.icons;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.module.base.BaseReference;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;

import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IconReference extends BaseReference<Icon> {

    public static final Type TYPE = NamespaceLoader.getType("IconReference");

    private static final Log LOG = LogFactory.getLog(IconReference.class);

    private String moduleName;
    private String iconName;

    public IconReference() {
        super(TYPE);

        LOG.warn("IconReference is deprecated, use a reference property instead");
    }

    public IconReference(@NotNull final String path) {
        super(TYPE, path);

        LOG.warn("IconReference is deprecated, use a reference property instead");
    }

    @Override
    protected Object getImpl(@NotNull final Property property, @NotNull final String name, @Nullable final Locale locale) {
        if ("moduleName".equals(name)) {
            return this.moduleName;
        } else if ("iconName".equals(name)) {
            return this.iconName;
        } else {
            // Any other property is passed on to the base reference.
            return super.getImpl(property, name, locale);
        }
    }

    @Override
    protected void setImpl(@NotNull final Property property, @NotNull final String name, @Nullable final Object value) {
        if ("moduleName".equals(name)) {
            this.moduleName = (String)value;
            // The path is rebuilt on every set, e.g. module "core" and icon "save" give
            // "core.save"; until both are set, the missing one appears as the text "null".
            updatePath();
        } else if ("iconName".equals(name)) {
            this.iconName = (String)value;
            updatePath();
        } else {
            super.setImpl(property, name, value);
        }
    }

    private void updatePath() {
        this.path = this.moduleName + '.' + this.iconName;
    }
}
