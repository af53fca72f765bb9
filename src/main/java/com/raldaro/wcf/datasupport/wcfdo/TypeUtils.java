/*
 * Tests whether one type equals, or is an ancestor of, another by walking the subtype's supertype
 * chain and checking the interfaces at each level.
 */
package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.Type;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

class TypeUtils {

    private TypeUtils() {
    }

    public static boolean isSuperType(@NotNull Type superType, @NotNull Type subType) {
        Type type = subType;
        while (type != null) {
            if (type.equals(superType))
                return true;
            Collection<Type> interfaces = type.getInterfaces();
            if (!interfaces.isEmpty()) {
                // Each interface is searched with this same method before the walk moves up, so
                // ancestors of interfaces also count as matches.
                for (Type interfac : interfaces) {
                    if (isSuperType(superType, interfac))
                        return true;
                }
            }
            type = type.getSuperType();
        }

        return false;
    }

}
