/*
 * Rewrites or inserts the package declaration of script text. The new package name is used as the
 * whole declaration text, for example "package a.b;".
 */
package com.raldaro.forge.ui.core.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class GroovyUtils {
    private static final Pattern PKG_DECLARATION = Pattern.compile("(^|\\n)(\\s*)(package\\s+[^;]*;)");

    private GroovyUtils() {

    }

    public static String fixPackage(@NotNull String scriptText, @NotNull String newPackageName) {

        Matcher m = PKG_DECLARATION.matcher(scriptText);
        if (m.find()) {
            String packageName = m.group(3);

            if (!newPackageName.equals(packageName))
                scriptText = scriptText.substring(0, m.start()) + m.group(1) + m.group(2) + newPackageName + scriptText.substring(m.end());
        } else {
            // With no declaration found, the new text is prepended on its own line.
            scriptText = newPackageName + "\n" + scriptText;
        }

        return scriptText;
    }
}
