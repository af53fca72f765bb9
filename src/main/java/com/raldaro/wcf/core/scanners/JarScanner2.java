/*
 * Adds a finish step, which JarManager calls once after every resource has been scanned.
 */
package com.raldaro.wcf.core.scanners;

import org.jetbrains.annotations.NotNull;

public interface JarScanner2 extends JarScanner {
    void finish(@NotNull ClassLoader classLoader);
}
