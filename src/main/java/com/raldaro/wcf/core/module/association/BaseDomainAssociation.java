package com.raldaro.wcf.core.module.association;

import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This base class can be used for {@link Association}s that have a domain name. This name can be accessed
 * as a property -- {@code canonicalName}.
 */
public abstract class BaseDomainAssociation extends BaseAssociation {
   /**
    * Every domain subclass reports this same type, whatever its usage.
    */
   public static final Type TYPE = Metadata2NamespaceLoader.getType("DomainAssociation");

   protected BaseDomainAssociation(boolean setUuid, String id, @NotNull Usage usage) {
      super(setUuid, id, TYPE, usage);
   }

   public String getName() {
      // Reads the name string from the configuration; the same value is served as the
      // canonicalName property.
      return getConfiguration().getString("name");
   }

   @Override
   protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange timeRange) {
      String propertyName = property.getName();
      if ("canonicalName".equals(propertyName)) {
         return getName();
      }
      else {
         return super.get(property, locale, timeRange);
      }
   }
}
