/*
 * Loads the "metadata2" type namespace once, at class initialization, using this class's loader.
 */
package com.raldaro.wcf.core.util;

import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.XmlTypeLoader;

import org.jetbrains.annotations.NotNull;

/**
 * Loads the metadata2 objects once.
 *
 */
public class Metadata2NamespaceLoader {
    public static final Namespace NS = XmlTypeLoader.loadTypes("metadata2", Metadata2NamespaceLoader.class.getClassLoader());

    private Metadata2NamespaceLoader() {
    }

    // utility methods

    @NotNull
    public static Type getType(@NotNull final String typeName) {
        final Type type = NS.getType(typeName);
        // A missing type trips only this assertion; with assertions disabled, null is returned
        // despite @NotNull.
        assert type != null : "Type not found: metadata2:" + typeName;
        return type;
    }
}
