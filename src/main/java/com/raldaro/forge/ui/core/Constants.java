package com.raldaro.forge.ui.core;

import com.raldaro.forge.ui.core.util.I18n;

public interface Constants
{
    String STRING_BUNDLE = "STRING_BUNDLE";

    /**
     * Classpath prefix that ends in a slash, so a file name can be appended directly.
     */
    String NAMESPACE_PATH = "META-INF/namespace/";

    /**
     * Strings are resolved for the package com.raldaro.forge.ui.core, loaded relative to this
     * interface.
     */
    I18n I18N = I18n.getInstance( "com.raldaro.forge.ui.core", Constants.class );
}
