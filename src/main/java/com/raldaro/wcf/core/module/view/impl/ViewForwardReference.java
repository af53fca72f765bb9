/*
 * Stands in for another view, identified by a forward-reference id. It delegates each read to that
 * target, which it looks up lazily and caches. While the target cannot be found, reads fall back
 * to false, zero, null, "unknown" or empty collections. Writes to view content are rejected with
 * IllegalStateException. It also reports the target as a dependency and records, or repoints,
 * windows that name this reference. Static JiBX helpers read and write it through
 * BaseForwardReference's mapping.
 */
package com.raldaro.wcf.core.module.view.impl;

import com.raldaro.wcf.core.module.ContextEntry;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.DefinitionUsage;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleItemUsage;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.SearchCriteria;
import com.raldaro.wcf.core.module.SearchResult;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.ViewListener;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.base.BaseForwardReference;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Flow;
import com.raldaro.wcf.core.module.util.DefinitionUsageImpl;
import com.raldaro.wcf.core.util.IdUtils;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.core.util.ViewPriority;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.services.AuthorizationService;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.usage.Usage;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class ViewForwardReference
      extends BaseForwardReference<View>
      implements View, IUnmarshallable, IMarshallable {

   //~ Static fields/initializers .................................................................................................................

   public static final Type TYPE = Metadata2NamespaceLoader.getType("ViewForwardReference");

   /**
    * Fetched from the Registry once, at class initialisation. It is used only to authorise access
    * while the target view is unresolved.
    */
   private static final AuthorizationService AUTHORIZATION_SERVICE = Registry.getInstance(AuthorizationService.class);

   public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";

   //~ Instance/static variables ..................................................................................................................

   private View resolvedView;

   //~ Methods ....................................................................................................................................

   ViewForwardReference() {
      // Package-private no-argument constructor, used by JiBX_module_newinstance_6_0 when
      // unmarshalling. The fields are filled in afterwards by the unmarshal helpers.
      super(ModuleItemType.view, TYPE);
      setPublic(true);
   }

   public ViewForwardReference(@NotNull View viewToReplace,
                               @NotNull View viewToReference) {
      super(TYPE, viewToReplace, viewToReference);
      setPublic(true);
   }

   @Override
   public void matches(@NotNull SearchCriteria criteria,
                       List<SearchResult> results,
                       @NotNull Locale locale) {
      // Hands itself to the criteria's view matching, so a reference is searched like any other
      // view.
      criteria.matchesView(this, results, locale);
   }

   /**
    * Nested views are checked through checkView. A nested view that cannot be found counts as no
    * usage. A non-nested window matches when its view id equals this reference's fully qualified
    * id. The usage is then recorded and, if a replacement is given, the window is repointed at the
    * replacement's id. Returns true only when a usage was found.
    */
   @Override
   protected boolean getUsagesFromWindow(Window window,
                                         Entity replacementEntity,
                                         DefinitionUsage<? extends Definition> usageInfo,
                                         Set<Usage> usageInfos) {
      if (window.isViewNested()) {
         View windowView;
         try {
            windowView = window.getView();
         }
         catch (DefinitionNotFoundException e) {
            return false;
         }
         return checkView(windowView, replacementEntity, usageInfo, usageInfos);
      }
      else {
         if (window.getViewId().equals(fullyQualifiedId)) {
            usageInfos.add(DefinitionUsageImpl.getUsageInfo(usageInfo));
            if (replacementEntity != null) {
               window.setViewId(replacementEntity.getFullyQualifiedId());
            }
            return true;
         }
      }
      return false;
   }

   @SuppressWarnings("unchecked")
   @Override
   public Collection<ModuleItemUsage> getDependencies() {
      // The inherited dependencies are extended with the referenced view, tagged as a
      // forwardreference usage. This uses ModuleManager.getView, not the resolved view. If that
      // lookup fails, the inherited collection is returned unchanged.
      Collection<ModuleItemUsage> dependencies = super.getDependencies();
      String fwdRefId = getForwardReferenceId();
      try {
         DefinitionUsageImpl<View> dependencyInfo =
               new DefinitionUsageImpl<View>(ModuleManager.getView(fwdRefId),
                                             DefinitionUsage.EntityUsageType.forwardreference);
         dependencies.add(dependencyInfo);
      }
      catch (DefinitionNotFoundException e) {
         // Do nothing here
      }
      return dependencies;
   }

   @Nullable
   private View getResolvedView() {
      if (resolvedView == null) {
         try {
            resolvedView = ModuleManager.getResolvedView(getForwardReferenceId());
         }
         catch (DefinitionNotFoundException e) {
            // do nothing
         }
      }
      return resolvedView;
   }
   
   @Override
   public boolean isPublic() {
      // Always true, whatever setPublic stored, matching the setPublic(true) calls in both
      // constructors.
      return true;
   }

   /**
    * False while the target is unresolved.
    */
   public boolean isLegacyContext() {
      View view = getResolvedView();
      return view != null && view.isLegacyContext();
   }

   public void setLegacyContext(boolean legacyContext) {
      // This setter, like every other View setter and adder in this class, throws
      // IllegalStateException, because the content belongs to the referenced view.
      throw new IllegalStateException("setting legacy context not applicable");
   }

   public boolean isAllowed(@NotNull String user,
                            @NotNull String userModuleName) {
      // A resolved target decides access itself. Otherwise access is granted if the current caller
      // holds the changeSystemModules permission, or if this reference's fully qualified id starts
      // with the id IdUtils derives from userModuleName.
      View view = getResolvedView();
      if (null != view) {
         return view.isAllowed(user, userModuleName);
      }
      else {
         // Unresolved reference: allow system module editors or the owning user module
         if (AUTHORIZATION_SERVICE.checkPermission("changeSystemModules")) {
            return true;
         }
         String userModuleId = IdUtils.getUserModuleId(userModuleName);
         String fqId = getFullyQualifiedId();
         // A plain prefix test on the ids; no separator is checked after the prefix.
         if (fqId.startsWith(userModuleId)) {
            return true;
         }
      }
      return false;
   }

   public boolean isPreferred(@NotNull String user,
                              @NotNull String userModuleName) {
      View view = getResolvedView();
      return view != null && view.isPreferred(user, userModuleName);
   }

   public boolean isNested() {
      // A reference is never nested, whatever its target is.
      return false;
   }

   /**
    * Null when unresolved, so callers comparing priorities must handle null.
    */
   public ViewPriority getPriority() {
      View view = getResolvedView();
      return view != null ? view.getPriority() : null;
   }

   public void setPriority(ViewPriority priority) {
      throw new IllegalStateException("setting priority not applicable");
   }

   /**
    * Falls back to 0 when the target is unresolved; the per-user overload below does the same.
    */
   public int getRefreshInterval() {
      View view = getResolvedView();
      return view != null ? view.getRefreshInterval() : 0;
   }

   public void setRefreshInterval(int refreshInterval) {
      throw new IllegalStateException("setting refresh interval not applicable");
   }

   public int getRefreshInterval(@NotNull String user) {
      View view = getResolvedView();
      return view != null ? view.getRefreshInterval(user) : 0;
   }

   public boolean hasPurpose(View.Purpose purpose) {
      View view = getResolvedView();
      return view != null && view.hasPurpose(purpose);
   }

   @NotNull
   public Set<Purpose> getPurposes() {
      View view = getResolvedView();
      if (view != null) {
         return view.getPurposes();
      }
      return Collections.emptySet();
   }

   public void setPurposes(@NotNull Collection<Purpose> purposes) {
      throw new IllegalStateException("setting purposes not applicable");
   }

   @NotNull
   public Collection<String> getCustomPurposes() {
      View view = getResolvedView();
      if (view != null) {
         return view.getCustomPurposes();
      }
      return Collections.emptySet();
   }

   public void setCustomPurposes(Collection<String> customPurposes) {
      throw new IllegalStateException("setting custom purposes not applicable");
   }

   public boolean hasRelevantRole(String roleName) {
      View view = getResolvedView();
      return view != null && view.hasRelevantRole(roleName);
   }

   @NotNull
   public Set<String> getRelevantRoles() {
      View view = getResolvedView();
      if (view != null) {
         return view.getRelevantRoles();
      }
      return Collections.emptySet();
   }

   public void setRelevantRoles(@Nullable Collection<String> relevantRoles) {
      throw new IllegalStateException("setting relevant roles not applicable");
   }

   public boolean hasAllowedRole(@NotNull String roleName) {
      View view = getResolvedView();
      return view != null && view.hasAllowedRole(roleName);
   }

   @NotNull
   public Set<String> getAllowedRoles() {
      View view = getResolvedView();
      if (view != null) {
         return view.getAllowedRoles();
      }
      return Collections.emptySet();
   }

   public void setAllowedRoles(@Nullable Collection<String> allowedRoles) {
      throw new IllegalStateException("setting allowed roles not applicable");
   }

   /**
    * Unlike the other getters, this one throws on every call, whether or not the target resolves.
    */
   public boolean getShowTimeRangeMenu() {
      throw new IllegalStateException("getShowTimeRangeMenu not applicable");
   }

   public ContextInput getPrimaryContextInput() {
      View view = getResolvedView();
      return view != null ? view.getPrimaryContextInput() : null;
   }

   public boolean hasDefaultTimeRange() {
      View view = getResolvedView();
      return view != null && view.hasDefaultTimeRange();
   }

   /**
    * Listeners cannot be attached to a reference, so getListeners is always empty and touch and
    * fireViewChangedEvent do nothing. Listeners belong on the view from
    * ModuleManager.getResolvedView.
    */
   public void addListener(@NotNull ViewListener listener) {
      throw new IllegalStateException("adding listener not applicable. If this View was obtained via ModuleManager.getView(), " +
                                      "consider using ModuleManager.getResolvedView() instead");
   }

   @NotNull
   public Collection<ViewListener> getListeners() {
      return Collections.emptyList();
   }

   public void touch() {
      // do nothing
   }

   public void fireViewChangedEvent(@NotNull Object source) {
      // do nothing
   }

   @NotNull
   public String getComponentId() {
      View view = getResolvedView();
      if (view == null) {
         return "unknown";
      }
      return view.getComponentId();
   }

   public void setComponentId(@NotNull String componentId) {
      throw new IllegalStateException("setting componentId not applicable");
   }

   @NotNull
   public Map<String, ContextInput> getContextInputs() {
      View view = getResolvedView();
      if (view != null) {
         return view.getContextInputs();
      }
      return Collections.emptyMap();
   }

   public void setContextInputs(@NotNull Map<String, ContextInput> contextInputs) {
      throw new IllegalStateException("setting context inputs not applicable");
   }

   public void addContextInput(@NotNull ContextInput input) {
      throw new IllegalStateException("adding context inputs not applicable");
   }

   @NotNull
   public Map<String, Object> getContext() {
      View view = getResolvedView();
      if (view != null) {
         return view.getContext();
      }
      return Collections.emptyMap();
   }

   public Collection<ContextEntry> getContextEntries() {
      View view = getResolvedView();
      if (view != null) {
         return view.getContextEntries();
      }
      return Collections.emptyList();
   }

   public void setContextEntries(Collection<ContextEntry> entries) {
      throw new IllegalStateException("setting context not applicable");
   }

   public ConfigDataObject getConfiguration() {
      View view = getResolvedView();
      return view != null ? view.getConfiguration() : null;
   }

   public void setConfiguration(ConfigDataObject configuration) {
      throw new IllegalStateException("setting configuration not applicable");
   }

   @Nullable
   public String getGeneratedContextMapping(@NotNull String key,
                                            @Nullable String actionId) {
      View view = getResolvedView();
      return view != null ? view.getGeneratedContextMapping(key, actionId) : null;
   }

   /**
    * Returns null rather than an empty map when unresolved, unlike getContextInputs and
    * getContext.
    */
   public Map<String, String> getGlobalGeneratedContextMappings() {
      View view = getResolvedView();
      return view != null ? view.getGlobalGeneratedContextMappings() : null;
   }

   public void setGlobalGeneratedContextMappings(Map<String, String> mappings) {
      throw new IllegalStateException("setting global generared context mappings not applicable");
   }

   @Nullable
   public String getStandardGeneratedContextKey(String customKey,
                                                String actionId) {
      View view = getResolvedView();
      return view != null ? view.getStandardGeneratedContextKey(customKey, actionId) : null;
   }

   public Flow getFlow() {
      View view = getResolvedView();
      return view != null ? view.getFlow() : null;
   }

   public void setFlow(Flow flow) {
      throw new IllegalStateException("setting flow not applicable");
   }

   /**
    * The "view" property exposes the resolved target, which may be null. Every other property is
    * served by the base class.
    */
   protected Object get(@NotNull Property property,
                        @Nullable Locale locale,
                        SpecificTimeRange timeRange) {
      String propertyName = property.getName();
      if ("view".equals(propertyName)) {
         return getResolvedView();
      }
      else {
         return super.get(property, locale, timeRange);
      }
   }

   /**
    * JiBX factory hook that returns the given reference, or a new one from the package-private
    * constructor when null.
    */
   public static ViewForwardReference JiBX_module_newinstance_6_0(ViewForwardReference reference,
                                                                  UnmarshallingContext ctx)
         throws JiBXException {
      ViewForwardReference result = (reference);
      if (result == null) {
         result = new ViewForwardReference();
      }
      return result;
   }

   /**
    * Registers the object as tracked on the context stack while BaseForwardReference reads its
    * attributes, then pops it. The same object is returned.
    */
   public static ViewForwardReference JiBX_module_unmarshalAttr_6_0(ViewForwardReference reference,
                                                                    UnmarshallingContext ctx)
         throws JiBXException {
      ctx.pushTrackedObject(reference);

      BaseForwardReference.JiBX_module_unmarshalAttr_5_0(reference, ctx);
      ctx.popObject();
      return reference;
   }

   /**
    * Reads child content through BaseForwardReference's mapping, with the object pushed on the
    * context stack for that call.
    */
   public static ViewForwardReference JiBX_module_unmarshal_6_0(ViewForwardReference reference,
                                                                UnmarshallingContext ctx)
         throws JiBXException {
      ctx.pushObject(reference);
      BaseForwardReference.JiBX_module_unmarshal_5_0(reference, ctx);
      ctx.popObject();
      return reference;
   }


   public String JiBX_className() {
      return "com.raldaro.wcf.core.module.view.impl.ViewForwardReference";
   }

   // implementation of org.jibx.runtime.IUnmarshallable
   public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
      ctx.getUnmarshaller("com.raldaro.wcf.core.module.view.impl.ViewForwardReference").unmarshal(this, ctx);

   }

   public String JiBX_getName() {
      return "com.raldaro.wcf.core.module.view.impl.ViewForwardReference";
   }


   /**
    * Writes attributes through the base mapping. The push and pop keep the context's object stack
    * balanced around that call.
    */
   public static void JiBX_module_marshalAttr_6_0(ViewForwardReference reference,
                                                  MarshallingContext ctx)
         throws JiBXException {
      ctx.pushObject(reference);
      BaseForwardReference.JiBX_module_marshalAttr_5_0(reference, ctx);
      ctx.popObject();
   }

   public static void JiBX_module_marshal_6_0(ViewForwardReference reference,
                                              MarshallingContext ctx)
         throws JiBXException {
      ctx.pushObject(reference);
      BaseForwardReference.JiBX_module_marshal_5_0(reference, ctx);
      ctx.popObject();
   }


   // implementation of org.jibx.runtime.IMarshallable
   public void marshal(IMarshallingContext ctx) throws JiBXException {
      ctx.getMarshaller("com.raldaro.wcf.core.module.view.impl.ViewForwardReference").marshal(this, ctx);
   }

}
