/*
 * Implements an icon module item that holds an optional configuration object on top of the shared
 * base entity state, and finds or rewrites the places that reference this icon. Usage scanning
 * runs through the getUsagesFrom* hooks: static values, runtime values and type mappings are each
 * compared with this icon's fully qualified id. On a match the usage is added to the caller's set,
 * and when a replacement entity is given the reference is pointed at the replacement's id. Copying
 * and property loading carry the config across and adjust localized runtime values according to
 * the target module. The static JiBX_* methods read and write the base entity content followed by
 * the optional config element, and JiBX_moduleIconImpl_access calls them.
 */
package com.raldaro.wcf.core.module.base;

import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.DefinitionUsage;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.Icon;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleItemUsage;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.TypeMapping;
import com.raldaro.wcf.core.module.config.ConfigDataObjectStaticValueIterator;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.references.IconReference;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueVisitor;
import com.raldaro.wcf.core.module.runtimevalue.util.RuntimeValueIconFinder;
import com.raldaro.wcf.core.module.util.DefinitionUsageImpl;
import com.raldaro.wcf.core.module.util.DependencyUtils;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.services.usage.Usage;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Icon entity whose only state beyond BaseEntity is an optional ConfigDataObject. It is read and
 * written as JiBX mapping "com.raldaro.wcf.core.module.base.IconImpl".
 */
public class IconImpl extends BaseEntity implements Icon, IUnmarshallable, IMarshallable
{
   /**
    * Looked up once by the name Icon when the class loads; both constructors pass it to the
    * superclass.
    */
   public static final Type TYPE = Metadata2NamespaceLoader.getType("Icon");
   /**
    * Null means the icon has no configuration: marshalling then writes no config element, and
    * unmarshalling sets it back to null when no config element is present.
    */
   protected ConfigDataObject config;

   public ConfigDataObject getConfiguration()
   {
      return config;
   }

   public void setConfiguration(ConfigDataObject config)
   {
      this.config = config;
   }

   /**
    * hide default constructor for JibX un-marshalling.
    */
   IconImpl()
   {
      // Passes false so no UUID is assigned here, unlike the public constructor, where the caller
      // chooses.
      super(ModuleItemType.icon, TYPE, false);
   }

   /**
    * setUuid is forwarded unchanged to BaseEntity together with the icon item type and TYPE.
    */
   public IconImpl(boolean setUuid)
   {
      super(ModuleItemType.icon, TYPE, setUuid);
   }

   @Override
   public void loadProperties(Definition definition)
   {
       // The definition must be an IconImpl or the cast below throws ClassCastException; the whole
       // copy sits between the pre- and post-load hooks.
       preLoadProperties();
       super.loadProperties(definition);
       IconImpl view = (IconImpl) definition;
       // The reference is assigned, not duplicated, so both icons hold the same ConfigDataObject
       // and later changes to it show in both.
       this.config = view.config;
       UUID originatingUuid = view.getOriginatingUuid();
       // Only a source with an originating UUID triggers the module notice, and module must be set
       // on this icon at that point or a NullPointerException follows.
       if( originatingUuid != null)
       {
             module.iconOriginatingUuidCleared(originatingUuid);
       }
       postLoadProperties();
   }

   @Override
   public Definition createCopy(@Nullable Module targetModule, @Nullable Locale locale) throws ModuleOperationException
   {
      // The base copy is fixed up only when both the target and this icon's module are known; with
      // either one null, localized runtime values are left as they are.
      IconImpl entity = (IconImpl) super.createCopy(targetModule, locale);
      if (targetModule != null && this.module != null)
      {
         // A user target gets localized values flattened into strings from this module's
         // translations; any other target gets them checked for copying from this module into the
         // target.
         if (targetModule.isUser())
         {
            entity.convertI18nRvsToString(this.module);
         }
         else
         {
            entity.checkForI18nRVsToCopy(this.module, targetModule);
         }
      }
      // Forward references are resolved only when the copy has a config, and only after the
      // localization step above.
      if (entity.config != null) {
         resolveViewForwardReference(entity.config);
      }

      return entity;
   }

   /**
    * Replaces any {@link I18nStringRuntimeValue}s referenced with {@link StringValue}s containing the expected translations.
    * @param expectedSrcModule the module to look for the localized strings in
    */
   @Override
   public void convertI18nRvsToString(@NotNull Module expectedSrcModule) {
      // Values held by the base entity are converted first, then those inside this icon's config,
      // using the same source module.
      super.convertI18nRvsToString(expectedSrcModule);
      checkConfigForI18nRvsToConvert(this.config, expectedSrcModule);
   }

   @NotNull
   @Override
   public RuntimeValueVisitor checkForI18nRVsToCopy(@NotNull Module srcModule, @NotNull Module targetModule) {
      // The visitor from the base pass is reused for the config, so both passes collect into one
      // visitor, which is returned to the caller.
      RuntimeValueVisitor visitor = super.checkForI18nRVsToCopy(srcModule, targetModule);
      checkConfigForI18nRVsToCopy(this.config, visitor);
      return visitor;
   }

   @Override
   protected boolean getUsagesFromStaticValues(ConfigDataObject config, @Nullable Entity replacementEntity, @NotNull DefinitionUsage<? extends Definition> usageInfo, @NotNull Set<Usage> usageInfos)
   {
      // Results are OR-ed, so one match anywhere makes the result true. replacementEntity must be
      // an Icon or null, or the cast in the loop throws. With a replacement the loop runs to the
      // end so that every matching reference is repointed. For example, with two references to
      // this icon, both are rewritten and true is returned.
      boolean valueFound = super.getUsagesFromStaticValues(config, replacementEntity, usageInfo, usageInfos);
      for (IconReference sv : new ConfigDataObjectStaticValueIterator<IconReference>(config, IconReference.class))
      {
         valueFound |= checkIconReferenceForReference(sv, (Icon) replacementEntity, usageInfo, usageInfos);
         if (valueFound && replacementEntity == null)
         {
            // we have a confirmed reference we can't replace, no need to check further
            return true;
         }
      }
      return valueFound;
   }

   @Override
   protected boolean getUsagesFromRV(RuntimeValue rv, @Nullable Entity replacementEntity, DefinitionUsage<? extends Definition> usageInfo, Set<Usage> usageInfos) {
      // The replacement must be an IconImpl or null, or the cast throws; the finder receives it
      // along with this icon's fully qualified id.
      RuntimeValueIconFinder visitor = new RuntimeValueIconFinder(fullyQualifiedId, (IconImpl)replacementEntity);
      rv.accept(visitor);
      if (visitor.isFound()) {
         // The value type is set on the shared usageInfo before it is turned into a Usage, so the
         // recorded entry is tagged as a runtime value usage.
         usageInfo.setValueType(DefinitionUsage.ValueUsageType.runtimevalue);
         usageInfos.add(DefinitionUsageImpl.getUsageInfo(usageInfo));
         return true;
      } else {
         return false;
      }
   }

   @Override
   protected boolean getUsagesFromStaticValue(Object value, @Nullable Entity replacementEntity, DefinitionUsage<? extends Definition> usageInfo, Set<Usage> usageInfos) {
      // Only IconReference values are checked, and they are tagged as static value usages; any
      // other value counts as no match.
      if (value instanceof IconReference) {
         usageInfo.setValueType(DefinitionUsage.ValueUsageType.staticvalue);
         return checkIconReferenceForReference((com.raldaro.wcf.core.module.references.IconReference) value, (Icon) replacementEntity, usageInfo, usageInfos);
      }
      return false;
   }

   /**
    * Compares this icon's fully qualified id with the reference's icon id and, on a match, records
    * the usage and then rewrites the reference in place if a replacement is given. Example: for
    * icon m.a, a reference to m.a with replacement m.b adds one usage, leaves the reference
    * pointing at m.b and returns true.
    */
   private boolean checkIconReferenceForReference(IconReference iconRef, Icon replacementEntity, DefinitionUsage<? extends Definition> usageInfo, Set<Usage> usageInfos) {
      boolean valueFound;
      if (getFullyQualifiedId().equals(iconRef.getIconId()))
      {
         usageInfos.add(DefinitionUsageImpl.getUsageInfo(usageInfo));
         if (replacementEntity != null)
         {
            iconRef.setIconId(replacementEntity.getFullyQualifiedId());
         }
         valueFound = true;
      }
      else
      {
         valueFound = false;
      }
      return valueFound;
   }

   @Override
   protected boolean getUsagesFromTypeMapping(TypeMapping mapping, Entity replacementEntity, DefinitionUsage<? extends Definition> usageInfo, Set<Usage> usageInfos) {
      // Follows the same match, record and replace steps for the icon id of a type mapping; a null
      // mapping, or a mapping with no icon id, counts as no match.
      if( mapping == null ) { return false; }
      String iconId = mapping.getIconId();
      if (iconId != null && getFullyQualifiedId().equals(iconId)) {
         usageInfos.add(DefinitionUsageImpl.getUsageInfo(usageInfo));
         if(replacementEntity != null){
            mapping.setIconId(replacementEntity.getFullyQualifiedId());
         }
         return true;
      }
      return false;
   }

   public Collection<ModuleItemUsage> getDependencies()
   {
      // Starts from the base entity's dependencies and passes that collection to the config
      // search, tagging what it finds as config usages with an unknown value type.
      Collection<ModuleItemUsage> usages = super.getDependencies();
      DependencyUtils.findDependenciesFromConfigDataObject(config, usages, DefinitionUsage.EntityUsageType.config,
                                                                        DefinitionUsage.ValueUsageType.unknown);
      return usages;
   }

   public static void JiBX_module_marshalAttr_5_0(IconImpl instance, MarshallingContext ctx) throws org.jibx.runtime.JiBXException
   {
      // The icon has no attributes of its own, so only the base entity attributes are written
      // while the instance is pushed on the context.
      ctx.pushObject(instance);
      com.raldaro.wcf.core.module.base.BaseEntity.JiBX_module_marshalAttr_4_0(instance, ctx);
      ctx.popObject();
   }

   public static void JiBX_module_marshal_5_0(IconImpl instance, MarshallingContext ctx) throws org.jibx.runtime.JiBXException
   {
      // Base entity content comes first, then the config element only when config is set;
      // JiBX_module_unmarshal_5_0 reads in this same order.
      ctx.pushObject(instance);
      com.raldaro.wcf.core.module.base.BaseEntity.JiBX_module_marshal_4_0(instance, ctx);
      if (instance.config != null) {
         ctx.getMarshaller("com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject").marshal(instance.config, ctx);
      }
      ctx.popObject();
   }

   public void marshal(IMarshallingContext ctx) throws org.jibx.runtime.JiBXException
   {
      // Delegates to the marshaller registered under this class's mapping name, which writes the
      // whole icon element.
      ctx.getMarshaller("com.raldaro.wcf.core.module.base.IconImpl").marshal(this, ctx);
   }

   public static IconImpl JiBX_module_newinstance_5_0(IconImpl instance, UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException
   {
      // A new instance comes from the package-private constructor only when the caller supplied
      // none, so an existing object can be filled in place.
      if (instance == null) {
         instance = new IconImpl();
      }
      return instance;
   }

   public static IconImpl JiBX_module_unmarshalAttr_5_0(IconImpl instance, UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException
   {
      ctx.pushTrackedObject(instance);
      // Reads only the base entity attributes, since the icon defines none of its own.
      com.raldaro.wcf.core.module.base.BaseEntity.JiBX_module_unmarshalAttr_4_0(instance, ctx);
      ctx.popObject();
      return instance;
   }

   public static IconImpl JiBX_module_unmarshal_5_0(IconImpl instance, UnmarshallingContext ctx) throws org.jibx.runtime.JiBXException
   {
      ctx.pushObject(instance);
      com.raldaro.wcf.core.module.base.BaseEntity.JiBX_module_unmarshal_4_0(instance, ctx);
      // The config element is optional: when it is not at the current position, config is set to
      // null, so a reused instance does not keep an earlier config.
      if (ctx.getUnmarshaller("com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject").isPresent(ctx))
      {
         // The current config is handed to the config unmarshaller as the object to fill.
         instance.config = (ConfigDataObject)ctx.getUnmarshaller("com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject").unmarshal(instance.config, ctx);
      }
      else
      {
         instance.config = null;
      }
      ctx.popObject();
      return instance;
   }

   /**
    * Returns the same mapping name that marshal and unmarshal use to look up this class's
    * marshaller and unmarshaller.
    */
   public String JiBX_className() {
      return "com.raldaro.wcf.core.module.base.IconImpl";
   }

   public void unmarshal(IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException
   {
      // Fills this existing object from the current element through the unmarshaller registered
      // under the icon mapping name.
      ctx.getUnmarshaller("com.raldaro.wcf.core.module.base.IconImpl").unmarshal(this, ctx);
   }

   public String JiBX_getName()
   {
      return "com.raldaro.wcf.core.module.base.IconImpl";
   }

   /**
    * Names the binding factory class that this class is bound by.
    */
   public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";
}
