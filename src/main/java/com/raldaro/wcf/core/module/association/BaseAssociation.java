package com.raldaro.wcf.core.module.association;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.ContextManager;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.context.SimpleContext;
import com.raldaro.wcf.core.data.support.DataSupport;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.DefinitionUsage;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.base.BaseEntity;
import com.raldaro.wcf.core.module.base.ComponentEntityContext;
import com.raldaro.wcf.core.module.base.ContextInputImpl;
import com.raldaro.wcf.core.module.base.ContextManagingEntityImpl;
import com.raldaro.wcf.core.module.config.ConfigDataObjectStaticValueIterator;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.references.AssociationReference;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.util.DefinitionUsageImpl;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Common state for every association kind: a usage, context inputs with an optional primary key,
 * and its own JiBX reading and writing. Subclasses supply accept and any extra properties.
 */
public abstract class BaseAssociation extends ContextManagingEntityImpl
      implements Association, IUnmarshallable, IMarshallable {
   private static final Log LOG = LogFactory.getLog(BaseAssociation.class);
   public static final String DISPLAY_PROPERTY_NAME = "display";
   /**
    * Built from the context inputs on first use by getRequiredInputs. Null means it has not been
    * computed yet.
    */
   private List<ContextInput> requiredInputs;
   private Usage usage;
   private String primaryInputKey;
   public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";

   protected BaseAssociation(boolean setUuid, @Nullable String id, @NotNull Type type, @NotNull Usage usage) {
      super(ModuleItemType.association, type, id, setUuid);
      this.usage = usage;
   }

   /**
    * Creates an evaluated {@link Context} for {@link Association} in the provided {@code sourceContext}.
    *
    * @param componentContext the {@link ComponentContext}
    * @param sourceContext    the {@link Context}
    * @param association      the {@link Association}
    * @return the evaluated context
    */
   @NotNull
   public static Context createAssociationContext(@NotNull ComponentContext componentContext,
                                                  @NotNull Context sourceContext,
                                                  @NotNull Association association) {
      // Copy relevant inputs to local context to be used later.
      Context ctxt = new SimpleContext();
      ContextUtils.copyValidEntries(association.getContextInputs(), sourceContext, ctxt);

      // Evaluate the association's custom context variables against the context we just created.
      componentContext.pushContext(ctxt);
      // Runtime values are evaluated while ctxt is on top of the stack, so the association's
      // variables can refer to the copied inputs. The pop afterwards leaves the caller's stack as
      // it was.
      try {
         ContextUtils.evaluateRuntimeValues(componentContext, association.getContext(), ctxt);
      }
      finally {
         componentContext.popContext();
      }

      return ctxt;
   }

   public Usage getUsage() {
      return usage;
   }

   public abstract void accept(@NotNull AssociationVisitor visitor);

   public boolean supportsPrimaryContextInput() {
      return false;
   }

   /**
    * Returns the primary {@link ContextInput} on the association
    *
    * @return the primary {@link ContextInput} on the association
    */
   @Nullable
   public ContextInput getPrimaryContextInput() {
      return getPrimaryContextInput(this.primaryInputKey, this.getContextInputs());
   }

   /**
    * Get primary input key
    * Return null if primaryInputKey was not set or no input exists for it.
    *
    * @return the name of the primary input, or null
    */
   @Nullable
   public String getPrimaryInputKey() {
      // Returns the matched input's name rather than the stored key. Returns null when no input is
      // registered under that key.
      String inputName = null;
      if (null != this.primaryInputKey) {
         Map<String, ContextInput> inputs = getContextInputs();
         ContextInput input = inputs.get(this.primaryInputKey);
         if (null != input) {
            inputName = input.getName();
         }
      }
      return inputName;
   }

   public void setPrimaryInputKey(String primaryInputKey) {
      this.primaryInputKey = primaryInputKey;
   }

   public List<String> getReservedInputKeys() {
      return Collections.singletonList("");
   }

   @Override
   public void loadProperties(Definition definition) {
      // preLoadProperties and postLoadProperties bracket the whole copy, including the superclass
      // part.
      preLoadProperties();
      super.loadProperties(definition);

      // Copy all state information from the definition.
      BaseAssociation association = (BaseAssociation) definition;
      // The cast means the definition must be a BaseAssociation; any other Definition throws
      // ClassCastException.
      this.usage = association.usage;
      primaryInputKey = association.primaryInputKey;
      // Let the module know the originating UUID of the copied association is cleared.
      UUID uuid = association.getOriginatingUuid();
      if (uuid != null) {
         module.associationOriginatingUuidCleared(uuid);
      }

      // Reset the cached required inputs so they are recalculated from the current context inputs.
      requiredInputs = null;
      postLoadProperties();
   }

   public String getGuid() {
      // Example: a node association whose hashCode is 42 gives "node42". The value changes
      // whenever the usage or the superclass state behind hashCode changes.
      return usage.name() + hashCode();
   }

   @NotNull
   private List<ContextInput> getRequiredInputs() {
      // Built on first use and reused until loadProperties resets it to null. Only inputs
      // reporting isRequired are kept, in the key order of contextInputs.
      if (requiredInputs == null) {
         requiredInputs = new ArrayList<ContextInput>();
         for (String key : contextInputs.keySet()) {
            ContextInput ci = contextInputs.get(key);
            if (ci.isRequired()) {
               requiredInputs.add(ci);
            }
         }
      }
      return requiredInputs;
   }

   /**
    * Creates an {@link Association} with given {@code usage}.
    *
    * @param usage the usage of the {@link Association} to create
    * @return the created {@link Association}
    */
   @NotNull
   public static Association create(@NotNull Usage usage) {
      // Each usage maps to one concrete class, and only summary is created without a UUID. A usage
      // missing from this switch throws IllegalStateException.
      switch (usage) {
         case action:
            return new ActionAssociation(true);
         case alarm:
            return new AlarmAssociation(true);
         case category:
            return new CategoryAssociation(true);
         case customizable:
            return new CustomizableAssociation(true);
         case domain:
            return new DomainAssociation(true);
         case domainActivity:
            return new DomainActivityAssociation(true);
         case edge:
            return new EdgeAssociation(true);
         case mapElement:
            return new MapElementAssociation(true);
         case mapNode:
            return new MapNodeAssociation(true);
         case message:
            return new MessageAssociation(true, usage);
         case node:
            return new NodeAssociation(true);
         case question:
            return new QuestionAssociation(true);
         case summary:
            return new SummaryAssociation(false);
         case tab:
            return new TabAssociation(true);
         case card:
            return new CardAssociation(true);
         case deck:
        	return new DeckAssociation(true);
         default:
            throw new IllegalStateException("Usage not handled: " + usage);
      }
   }

   /**
    * Creates an Association for the usage attribute found in the provided {@link IUnmarshallingContext}.
    *
    * @param ctx the context
    * @return the created {@link Association}
    * @throws JiBXException if anything goes wrong.
    */
   @NotNull
   static Association create(@NotNull IUnmarshallingContext ctx) throws JiBXException {
      // Requires the UnmarshallingContext implementation. A missing usage attribute makes valueOf
      // throw NullPointerException, and an unknown name throws IllegalArgumentException.
      return create(Usage.valueOf(((UnmarshallingContext) ctx).attributeText(null, "usage")));
   }

   protected boolean hasUsagesInWindows() {
      return false;
   }

   public boolean hasUsagesInRuntimeValues() {
      return false;
   }

   protected boolean getUsagesFromStaticValues(ConfigDataObject checkConfig,
                                               @Nullable Entity replacementEntity,
                                               @NotNull DefinitionUsage<? extends Definition> usageInfo,
                                               @NotNull Set<com.raldaro.wcf.services.usage.Usage> usageInfos) {
      boolean referenceFound = super.getUsagesFromStaticValues(checkConfig, replacementEntity, usageInfo,
                                                               usageInfos);

      // Check to see if this configuration has an Association reference pointing to this association.
      for (AssociationReference reference : new ConfigDataObjectStaticValueIterator<AssociationReference>(checkConfig,
                                                                                                           AssociationReference.class)) {
         // Each matching reference adds one usage entry. Without a replacement the scan stops at
         // the first match; with one, every matching reference is repointed to the replacement's
         // fully qualified id.
         if (reference.getAssociationId().equals(getFullyQualifiedId())) {
            referenceFound = true;
            usageInfos.add(DefinitionUsageImpl.getUsageInfo(usageInfo));
            if (replacementEntity == null) return true;
            reference.setAssociationId(replacementEntity.getFullyQualifiedId());
         }
      }

      return referenceFound;
   }

   protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange timeRange) {
      String propertyName = property.getName();
      // Only usage and requiredInputs are answered here; every other property goes to the
      // superclass.
      if ("usage".equals(propertyName)) {
         return usage.getDataObject();
      }
      if ("requiredInputs".equals(propertyName)) {
         return getRequiredInputs();
      }
      else { return super.get(property, locale, timeRange); }
   }

   /**
    * Gets an evaluated context using the given {@link ComponentContext}.
    *
    * @param componentContext the context
    * @return the evaluated context
    */
   @NotNull
   protected Context getEvaluationContext(@NotNull ComponentContext componentContext) {
      Context parentContext;
      // Without a ViewComponent the parent is an empty context, so only the association's own
      // variables are available.
      if (componentContext.getViewComponent() != null) {
         // With a ViewComponent present, use the current context hierarchy as the parent.
         parentContext = componentContext.getContext();
      }
      else {
         parentContext = new SimpleContext();
      }

      Context ctxt = new SimpleContext(parentContext);
      // Association custom context can use other custom context, so this is done in three steps.
      // First getting all of what's in parentContext as well as the variables defined in this Association's custom context.
      ContextUtils.evaluateRuntimeValues(componentContext, parentContext, ctxt);
      ContextUtils.evaluateRuntimeValues(componentContext, getContext(), ctxt);

      // Second, find any Context Input names that are already in the context
      // and copy them into our ctxt variable, since they may be referenced in this Association's custom context.
      Set<String> keys = ctxt.keySet();
      for (ContextInput input : getContextInputs().values()) {
         String key = input.getName();
         if (ctxt.containsKey(key) && !keys.contains(key)) {
            ctxt.put(key, ctxt.get(key));
         }
      }

      // Lastly, put the Association custom context variables into the context once again, so that they will override anything
      // by the same name that was inserted in the second step.
      ContextUtils.evaluateRuntimeValues(componentContext, getContext(), ctxt);

      return ctxt;
   }

   @Nullable
   protected Object evaluateProperty(@NotNull ConfigDataObject config, @NotNull String property) {
      // The evaluation context is pushed for the property read and popped in finally, so the stack
      // is restored even when evaluation throws.
      ComponentContext componentContext = ContextManager.getContext();
      Context ctxt = getEvaluationContext(componentContext);
      componentContext.pushContext(ctxt);
      try {
         return PropertyAccessor.get(componentContext, config, property);
      }
      catch (RuntimeValueException rve) {
         LOG.warn("Error evaluating property \"" + property + "\".", rve);
         return null;
      }
      finally {
         componentContext.popContext();
      }
   }

   public boolean equals(Object obj) {
      if (this == obj) return true;
      if (!(obj instanceof BaseAssociation)) return false;

      BaseAssociation assn = (BaseAssociation) obj;
      // Equality adds the usage to the superclass check, and hashCode mixes in the same field,
      // keeping the two consistent.
      return super.equals(obj) && usage == assn.usage;
   }

   public int hashCode() {
      int result = super.hashCode();
      // Example: super.hashCode() of 5 and a usage hash of 7 give 31 * 5 + 7 = 162. Large values
      // wrap around silently as int arithmetic.
      result = 31 * result + usage.hashCode();
      return result;
   }

   /**
    * Determines if the inputs of the association are satisfied by the Context: each input must be present,
    * and a non-null, non-empty value must match the input's type and list attribute.
    *
    * @param ctxt the Context
    * @return Return true if all input requirements in the Context are met.  If an input is missing or its value
    *         is of the wrong type, return false.
    */
   public boolean areInputsSatisfied(@NotNull Context ctxt) {
      Map<String, ContextInput> inputs = getContextInputs();
      // Every declared input is checked, required or not, and one missing key fails the whole
      // check.
      for (String key : inputs.keySet()) {
         ContextInput ci = inputs.get(key);
         // Must have input with appropriate name.
         if (!ctxt.containsKey(key)) return false;
         Object value = ctxt.get(key);
         // A null value or an empty list counts as present and skips the type and list checks.
         if (value == null) continue;
         if (value instanceof List) {
            if (((List) value).isEmpty()) continue;
         }
         // Must match the type.
         Type inputType;
         TriState isList = TriState.FALSE;
         if (value instanceof List) {
            // For a list, the element types are reduced to one common type and the value counts as
            // a list.
            inputType = TypeSupport.getCommonTypeFromObjectList((List) value);
            isList = TriState.TRUE;
         }
         else {
            if (value instanceof DataObject) {
               DataObject dObj = (DataObject) value;
               inputType = dObj.getType();
            }
            else {
               ValueMetaData metaData = DataSupport.getAtomicObjectMetaData(value);
               // A value with no atomic metadata gets a null type, which is passed to
               // isAssignableFrom as is.
               inputType = metaData == null ? null : metaData.getDataObjectType();
            }
         }
         // The type check comes first. After it, an INDETERMINATE input accepts single values and
         // lists alike, while TRUE or FALSE must match the value exactly.
         if (!TypeSupport.isAssignableFrom(ci.getValueType(), inputType)) return false;
         // Must match the list attribute.
         if (ci.getList() != TriState.INDETERMINATE && (ci.getList() != isList)) return false;
      }
      return true;
   }

   /**
    * @param entityInputs  the entity's context inputs to override
    * @param entityContext the entity's context entries to augment
    * @return Returns true if the Association is either without inputs; the Type of each input is compatible with the source entity;
    *         and the entity must guarantee that a value will be provided, whether by the Input or in the Context
    */
   public boolean areInputsSatisfiable(@NotNull Map<String, ContextInput> entityInputs,
                                       @NotNull Map<String, Object> entityContext) {
      Map<String, ContextInput> inputs = getContextInputs();
      // An association with no inputs is satisfiable by any entity.
      if (inputs.isEmpty()) return true;
      for (ContextInput input : inputs.values()) {
         // Only required inputs are checked; optional ones never cause a false result.
         if (input.isRequired()) {
            Type iType = input.getValueType();
            TriState iList = input.getList();
            String key = input.getName();
            ContextInput ci = entityInputs.get(key);
            // An entity input with a compatible type and list flag settles this input. Otherwise a
            // non-null context entry must supply it, and an entry that refers back to the same key
            // does not count.
            if (ci != null && areTypesCompatible(ci.getValueType(), ci.getList(), iType, iList)) {
               // Input is compatible
            }
            else {
               Object ce = entityContext.get(key);
               if (ce != null) {
                  if (ContextUtils.isSelfReferencingContextRV(ce, key)) {
                     return false;
                  }
               }
               else {
                  return false;
               }
            }
         }
      }
      return true;
   }

   private static boolean areTypesCompatible(Type type1, TriState list1, Type type2, TriState list2) {
      // Compatibility is checked in both directions, so a supertype and its subtype match either
      // way round. A null first type never matches.
      return (type1 != null) && (TriState.isAssignable(list1, list2) || TriState.isAssignable(list2, list1)) &&
             (TypeSupport.isAssignableFrom(type1, type2) || TypeSupport.isAssignableFrom(type2, type1));
   }

   public static BaseAssociation JiBX_module_newinstance_6_0(BaseAssociation association,
                                                             UnmarshallingContext ctx) throws JiBXException {
      // When JiBX passes an existing instance it is reused; only otherwise is a new one built from
      // the usage attribute.
      if (association == null) {
         association = (BaseAssociation) create(ctx);
      }

      return association;
   }

   public static BaseAssociation JiBX_module_unmarshalAttr_6_0(BaseAssociation association,
                                                               UnmarshallingContext ctx) throws JiBXException {
      ctx.pushTrackedObject(association);

      // A missing usage attribute leaves usage null, and primary-input-key is optional with a null
      // default. This class's attributes are read before the BaseEntity ones.
      String usage = ctx.attributeText(null, "usage");
      association.usage = (usage == null) ? null : Usage.valueOf(usage);
      String primaryInputKey = ctx.attributeText(null, "primary-input-key", null);
      association.setPrimaryInputKey(primaryInputKey);
      BaseEntity.JiBX_module_unmarshalAttr_4_0(association, ctx);
      ctx.popObject();
      return association;
   }

   public static BaseAssociation JiBX_module_unmarshal_6_0(BaseAssociation association,
                                                           UnmarshallingContext ctx) throws JiBXException {
      ctx.pushObject(association);

      // Child elements are read in the order JiBX_module_marshal_6_0 writes them: base entity
      // content, inputs, context, configuration.
      BaseEntity.JiBX_module_unmarshal_4_0(association, ctx);

      // The inputs wrapper is optional. Inside it, inputs are added one by one until no
      // ContextInputImpl element follows.
      if (ctx.isAt(null, "inputs")) {
         ctx.parsePastStartTag(null, "inputs");

         while (ctx.getUnmarshaller("com.raldaro.wcf.core.module.base.ContextInputImpl").isPresent(ctx)) {
            association
               .addContextInput((ContextInputImpl) ctx
                  .getUnmarshaller("com.raldaro.wcf.core.module.base.ContextInputImpl").unmarshal(
                     null, ctx));
         }
         ctx.parsePastCurrentEndTag(null, "inputs");
      }

      // context and configuration are each optional, and an absent element sets the field to null.
      association.setContext((!ctx
         .getUnmarshaller("com.raldaro.wcf.core.module.base.ComponentEntityContext-1").isPresent(ctx))
                             ? null : (ComponentEntityContext) ctx.getUnmarshaller(
                                "com.raldaro.wcf.core.module.base.ComponentEntityContext-1")
                                                                  .unmarshal(association.context,
                                                                             ctx));

      association.configuration = (!ctx
         .getUnmarshaller("com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject").isPresent(
         ctx)) ? null : (ConfigDataObject) ctx
         .getUnmarshaller("com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject").unmarshal(
            association.configuration, ctx);
      ctx.popObject();
      return association;
   }

   public String JiBX_className() {
      return "com.raldaro.wcf.core.module.association.BaseAssociation";
   }

   public void unmarshal(IUnmarshallingContext ictx) throws JiBXException {
      ictx.getUnmarshaller("com.raldaro.wcf.core.module.association.BaseAssociation")
                                    .unmarshal(this, ictx);
   }

   public String JiBX_getName() {
      return "com.raldaro.wcf.core.module.association.BaseAssociation";
   }

   public static void JiBX_module_marshalAttr_6_0(BaseAssociation association,
                                                  MarshallingContext ctx) throws JiBXException {
      ctx.pushObject(association);

      {
         // usage must be set, since toString is called on it without a null check. The written
         // primary key is the matched input's name, and the attribute is left out when
         // getPrimaryInputKey returns null.
         MarshallingContext attributes = ctx.attribute(0, "usage", association.usage.toString());
         if (association.getPrimaryInputKey() != null) {
            attributes.attribute(0, "primary-input-key", association.getPrimaryInputKey());
         }
      }

      BaseEntity.JiBX_module_marshalAttr_4_0(association, ctx);
      ctx.popObject();
   }

   public static void JiBX_module_marshal_6_0(BaseAssociation association,
                                              MarshallingContext ctx) throws JiBXException {
      ctx.pushObject(association);

      BaseEntity.JiBX_module_marshal_4_0(association, ctx);

      // The inputs wrapper is written only when contextInputTest allows it, so reading treats it
      // as optional.
      if ((association.contextInputTest())) {
         ctx.startTag(0, "inputs");

         for (Iterator iter = association.contextInputIterator(); iter.hasNext(); ) {
            ContextInputImpl obj = (ContextInputImpl) iter.next();
            ctx.getMarshaller("com.raldaro.wcf.core.module.base.ContextInputImpl").marshal(obj,
                                                                                                ctx);
         }
         ctx.endTag(0, "inputs");
      }

      // A null context or configuration is not written at all, matching the optional reads when
      // unmarshalling.
      if (association.context != null) {
         ctx.getMarshaller("com.raldaro.wcf.core.module.base.ComponentEntityContext-1").marshal(association.context,
                                                                                                    ctx);
      }

      if (association.configuration != null) {
         ConfigDataObject configuration = association.configuration;
         ctx.getMarshaller("com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject").marshal(
            configuration, ctx);
      }
      ctx.popObject();
   }

   public void marshal(IMarshallingContext ictx) throws JiBXException {
      ictx.getMarshaller("com.raldaro.wcf.core.module.association.BaseAssociation")
                                  .marshal(this, ictx);
   }
}
