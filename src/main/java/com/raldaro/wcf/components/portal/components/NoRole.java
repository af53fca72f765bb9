/*
 * A Role named "!" whose localized name and description come from the portal's "noRole" and
 * "noRoleDescription" resource keys.
 */
package com.raldaro.wcf.components.portal.components;

import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.services.role.Role;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

class NoRole implements Role {
   private static final String NAME = "!";

   @Override
   @NotNull
   public String getName() {
      return NAME;
   }

   @Override
   @NotNull
   public String getLocalizedName(@NotNull Locale locale) {
      return Constants.I18N.getString(locale, "noRole");
   }

   @Override
   @NotNull
   public String getLocalizedDescription(@NotNull Locale locale) {
      return Constants.I18N.getString(locale, "noRoleDescription");
   }
}
