/*
 * Represents an alarm-usage association whose property reads are routed by property name. The rule
 * id comes straight from the configuration and the description is evaluated from it. View, icon
 * and diagnosis properties are resolved from entity references. Diagnostics and remediations
 * become lists whose runtime values are evaluated inside a pushed evaluation context. Any other
 * property falls back to the superclass. Equality and hashing extend the superclass versions with
 * the configured rule id, so two associations that otherwise match but carry different rule ids
 * are unequal.
 */
package com.raldaro.wcf.core.module.association;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.ContextManager;
import com.raldaro.wcf.core.component.LogUtils;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.references.EntityReference;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AlarmAssociation extends BaseAssociation {

   /**
    * Type handed to the superclass by every constructor chain, looked up once when the class
    * loads.
    */
   public static final Type TYPE = Metadata2NamespaceLoader.getType("AlarmAssociation");
   private static final String RULE_ID_PROPERTY_NAME = "ruleId";
   private static final String DESCRIPTION_PROPERTY_NAME = "description";
   private static final String SDV_PROPERTY_NAME = "smallDetailView";
   private static final String LDV_PROPERTY_NAME = "largeDetailView";
   private static final String DDV_PROPERTY_NAME = "drilldownView";
   private static final String AGENT_DETAILS_PROPERTY_NAME = "agentDetailView";
   private static final String ICON_PROPERTY_NAME = "icon";
   private static final String DIAGNOSIS_PROPERTY_NAME = "diagnosis";
   private static final String DIAGNOSTICS_PROPERTY_NAME = "diagnostics";
   private static final String REMEDIATIONS_PROPERTY_NAME = "remediations";
   private static final Log LOG = LogFactory.getLog(AlarmAssociation.class);

   /**
    * Delegates with setUuid false and no id; being protected, this bare form can be created only
    * from the package or from subclasses.
    */
   protected AlarmAssociation()
   {
      this(false, (String) null);
   }

   public AlarmAssociation(boolean setUuid)
   {
      this(setUuid, (String) null);
   }
   
   public AlarmAssociation(
      boolean setUuid,
      String id
   )
   {
      // Fixes the type and the alarm usage, so callers choose only the setUuid flag and the id.
      super(
         setUuid,
         id,
         AlarmAssociation.TYPE,
         Association.Usage.alarm
      );
   }
   
   /**
    * Returns the raw configuration entry with no runtime evaluation; equals and hashCode both rely
    * on it, which keeps the two consistent.
    */
   private Object getRuleId() {
      return getConfiguration().get("ruleId");
   }

   public void accept(@NotNull AssociationVisitor visitor) {
      visitor.visit(this);
   }

   /**
    * Dispatches on the property's name; locale and time range are used only by the superclass
    * fallback.
    */
   protected Object get(@NotNull Property property,
                        @Nullable Locale locale,
                        final SpecificTimeRange timeRange) {
      final String propertyName = property.getName();

      if (RULE_ID_PROPERTY_NAME.equals(propertyName)) {
         return getRuleId();
     }
      else if (DESCRIPTION_PROPERTY_NAME.equals(propertyName)) {
         return evaluateProperty(getConfiguration(), propertyName);
      }
      else if (SDV_PROPERTY_NAME.equals(propertyName)
            || LDV_PROPERTY_NAME.equals(propertyName)
            || DDV_PROPERTY_NAME.equals(propertyName)
            || AGENT_DETAILS_PROPERTY_NAME.equals(propertyName)
            || ICON_PROPERTY_NAME.equals(propertyName)
            || DIAGNOSIS_PROPERTY_NAME.equals(propertyName)) {
         // Yields null when there is no configuration, when the entry is not an entity reference,
         // or when the reference cannot be resolved.
         return configuration == null ? null : getEntityObject(configuration.get(propertyName));
      }
      else if (DIAGNOSTICS_PROPERTY_NAME.equals(propertyName)
            || REMEDIATIONS_PROPERTY_NAME.equals(propertyName)) {
         // Never null: a missing or non-list value yields an empty list.
         return getValues(propertyName);
      }
      else
      {
         return super.get(property, locale, timeRange); 
      }
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof AlarmAssociation)) {
         return false;
      } else {
         AlarmAssociation assn = (AlarmAssociation) obj;
         Object ruleId = this.getRuleId();
         // Two null rule ids count as equal; a null and a non-null id do not.
         return super.equals(obj) && (ruleId == null ? assn.getRuleId() == null : ruleId.equals(assn.getRuleId()));
      }
   }

   @Override
   public int hashCode() {
      int result = super.hashCode();
      // Mixes the rule id in with the usual 31 multiplier, a null id adding 0, so objects that
      // equals accepts share a hash.
      result = 31 * result + (this.getRuleId() != null ? this.getRuleId().hashCode() : 0);
      return result;
   }

   @SuppressWarnings({ "unchecked" })
   @NotNull
   private List<?> getValues(@NotNull final String propertyName)
   {
      // evaluateProperty resolves the configured entry first, and only a List result is processed
      // element by element.
      final Object temp = (configuration == null) ? null : evaluateProperty(configuration, propertyName);
      if(temp instanceof List)
      {
         final List<Object> t = (List<Object>) temp;
         List<Object> resultList = new ArrayList<Object>();
         for(Object o : t) {
            Object obj = o;
            if(o instanceof RuntimeValue) {
               // The context is fetched for each runtime value. The evaluation context is pushed
               // so getValue sees it, and it is popped in finally so a failed evaluation does not
               // leave the stack unbalanced.
               final ComponentContext componentContext = ContextManager.getContext();
               final Context ctxt = getEvaluationContext(componentContext);
               componentContext.pushContext(ctxt);
               try {
                  obj = ((RuntimeValue)o).getValue(componentContext);
               } catch (RuntimeValueException e) {
                  // On failure obj still holds the unevaluated RuntimeValue, which is added to the
                  // result as it is.
                  LOG.warn("Error evaluating property \"" + propertyName + "\".", e);
               } finally {
                  componentContext.popContext();
               }
            }
            else if(o instanceof EntityReference)
            {
               obj = getEntityObject(o);
            }
            // Elements that are neither runtime values nor references are kept unchanged, so the
            // result keeps the configured list's order and size.
            resultList.add(obj);
         }
         return resultList;
      }
      else
      {
         return Collections.emptyList();
      }
   }

   @Nullable
   private static Object getEntityObject(@Nullable final Object obj) {
      if(obj instanceof EntityReference) {
         EntityReference<?> reference = (EntityReference<?>) obj;
         Object entity = null;
         try {
            entity = reference.getEntity();
         } catch (DefinitionNotFoundException e) {
           LOG.error(LogUtils.addViewAndUserToMessage("failed to resolve " + reference.getItemType() + ' ' + e.toString()));
         }

         return entity;
      } else {
         return null;
      }
   }
}
