/*
 * Callback for being told when a cartridge becomes enabled or disabled.
 */
package com.raldaro.wcf.prototype;

import org.jetbrains.annotations.NotNull;

public interface CartridgeNotifier {
  void cartridgeEnabled(@NotNull Cartridge cartridge);
  void cartridgeDisabled(@NotNull Cartridge cartridge);
}
