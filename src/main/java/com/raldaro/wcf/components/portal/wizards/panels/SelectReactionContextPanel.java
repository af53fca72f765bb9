/*
 * Offers a "noInput" choice plus every generated context key that the view's component declares
 * for the action. A key is disabled when no view would accept the context it produces. ViewFilter
 * holds the chosen key and the TypeInfo derived from it. render probes each key by calling
 * filter.setKey and listing the matching views through ModuleUtils, so after a render the filter
 * holds the last key probed until processInput sets the chosen one. The filter accepts any view
 * when no key is set, and otherwise only views whose primary context input matches the key's type
 * and cardinality.
 */
package com.raldaro.wcf.components.portal.wizards.panels;

import com.raldaro.wcf.components.portal.data.TypeInfo;
import com.raldaro.wcf.components.portal.wizards.models.WizardOption;
import com.raldaro.wcf.components.portal.wizards.models.WizardOptionModel;
import com.raldaro.wcf.components.util.PanelHelper;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.component.providers.ProviderFromComponentEntity;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.ViewInfo;
import com.raldaro.wcf.core.module.util.ModuleUtils;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.Filter;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.WizardPanel;
import com.raldaro.wcf.portal.components.optionselect.OptionSelect;
import com.raldaro.wcf.portal.validators.AbstractViewFlowFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wizard panel to select a context key to pass given the current action.
 */
public class SelectReactionContextPanel extends AbstractComponent implements WizardPanel {
   private static final I18n I18N = I18n.getInstance("com.raldaro.wcf.components.portal");

   /**
    * The component id of this panel.
    */
   private static final String ID = "wcf.reactionContextOption";
   /**
    * Serves both as an option name and as the value that ViewFilter.setKey maps to a null key.
    */
   private static final String NO_INPUT = "noInput";
   /**
    * Message key for the tooltip on a disabled option; it takes the purpose, the qualified type
    * name and the is/isNot text.
    */
   private static final String FOUND_NO_VIEW = "noViews";

   private final ComponentInfo info;
   /**
    * NO_INPUT comes first, followed by the generated keys in the order the component info returns
    * them. Positions in this list are the option indexes used in render.
    */
   private final List<String> contextKeys = new ArrayList<String>();
   private ViewFilter filter;
   /**
    * Starts as NO_INPUT, so index 0 is preselected on the first render. processInput then replaces
    * it with the posted option.
    */
   private String contextKey = NO_INPUT;

   public SelectReactionContextPanel(@NotNull final ViewFilter filter) {
      super(ID);
      this.filter = filter;
      // The component info is looked up from the filter's view. The assert runs only when
      // assertions are enabled.
      info = ComponentManager.getViewComponentInfo(filter.getView().getComponentId());
      assert info != null : "incorrect assumption that the component info is null";

      contextKeys.add(NO_INPUT);
      contextKeys.addAll(info.getGeneratedContextForInput(filter.getActionId()));
   }

   @Override
   public void render(@NotNull RenderContext renderContext) throws IOException {
      Locale locale = renderContext.getLocale();

      PanelHelper.renderPanelSummary(renderContext, I18N.getHtmlString(locale, "selectReactionContextTitle"),
            I18N.getHtmlString(locale, "selectReactionContextHelp"), "10", false);

      List<WizardOption> optionList = new ArrayList<WizardOption>();

      for (String key : contextKeys) {
         // NO_INPUT is never disabled. Any other key is disabled when hasViewsForType finds no
         // view for it. The RenderContext is passed where a ComponentContext is expected.
         boolean disabled = !NO_INPUT.equals(key) && !hasViewsForType(renderContext, key);
         WizardOption wizardOption = new WizardOption(key, disabled);

         if (disabled) {
            // The purpose text depends on whether the filter targets a popup or a page. typeInfo
            // here belongs to the key just probed, and when it is null the disabled option gets no
            // tooltip.
            String purpose = I18N.getHtmlString(locale, filter.getFilterType().equals(AbstractViewFlowFilter.FilterType.popup)
                  ? "popupPurpose" : "pagePurpose");
            TypeInfo typeInfo = filter.getTypeInfo();
            if (typeInfo != null) {
               String title = StringEscapeUtils.escapeHtml(I18N.getHtmlString(locale, FOUND_NO_VIEW, new Object[]{purpose,
                     typeInfo.getType().getQualifiedName(), I18N.getHtmlString(locale, typeInfo.isList() ? "is" : "isNot")}));
               wizardOption.setTitle(title);
            }
         }

         optionList.add(wizardOption);
      }

      WizardOptionModel viewOptionsModel = new ViewOptionModel(optionList);
      // If contextKey is not in the list, for example null after a submit with no option, indexOf
      // yields -1 for setSelectedOption.
      viewOptionsModel.setSelectedOption(contextKeys.indexOf(contextKey));
      OptionSelect<WizardOption> optionSelect = new OptionSelect<WizardOption>("optionSelect", viewOptionsModel);
      optionSelect.render(renderContext);
   }

   @Override
   public boolean processInput(@NotNull ComponentContext componentContext) {
      // stripToNull turns a blank option into null. Rekeying the filter replaces whatever key
      // render's probing left there.
      contextKey = StringUtils.stripToNull(componentContext.getParameter("option"));
      filter.setKey(contextKey, componentContext);

      return true;
   }

   /**
    * Checks if a view will be returned for the current filter if the key is its generated context.
    *
    * @param componentContext used to get the user and modules.
    * @param key is the generated context key filter by.
    * @return true if there is at least one view to pick for the key, false otherwise.
    */
   private boolean hasViewsForType(@NotNull ComponentContext componentContext, @NotNull String key) {
      // The probe changes the shared filter, so the filter's key and typeInfo afterwards reflect
      // this key.
      filter.setKey(key, componentContext); // Filter also resets the type information.

      TypeInfo typeInfo = filter.getTypeInfo();

      if (typeInfo != null) {
         // Lists the views that fit the key's type and list flag for the current user and module,
         // narrowed by the filter's accept. A key without type information counts as having no
         // views.
         List<ViewInfo> infoList = ModuleUtils.getViewsForTypeAndList(typeInfo.getType(), typeInfo.isList(), componentContext
               .getUser(), componentContext.getUserModuleName(), componentContext.getLocale(), filter);

         return !infoList.isEmpty();
      }

      return false;
   }

   /**
    * Not static, because the label and description of every option except NO_INPUT come from the
    * panel's component info.
    */
   private class ViewOptionModel extends WizardOptionModel {
      public ViewOptionModel(@NotNull List<WizardOption> options) {
         super(options, "reactionContext", null);
      }

      @Override
      public boolean isSmallBox() {
         return false;
      }

      @Override
      public int getWidth() {
         return 480;
      }

      @Override
      public int getHeight() {
         return 280;
      }

      @Override
      public int getOptionHeight() {
         return 45;
      }

      @Override
      @NotNull
      public String getOptionLabel(@NotNull WizardOption option, @NotNull Locale locale, @Nullable Object... arguments) {
         return NO_INPUT.equals(option.getName()) ? I18N.getHtmlString(locale, "noInput") :
               info.getGeneratedContextName(option.getName(), locale);
      }

      @Override
      public Object getOptionDescription(@NotNull WizardOption option, @NotNull Locale locale) {
         return NO_INPUT.equals(option.getName()) ? I18N.getHtmlString(locale, "noInputHelp") :
               info.getGeneratedContextDescription(option.getName(), locale);
      }
   }

   /**
    * View filter to find all suitable views for a specified action context.
    */
   public static class ViewFilter extends AbstractViewFlowFilter implements Filter<View> {
      /**
       * ctx is set by init and used by accept. A null key means no input. typeInfo is recomputed
       * by each setKey call.
       */
      private final View view;
      private final String actionId;
      private ComponentContext ctx;
      private String key;
      private TypeInfo typeInfo;

      /**
       * Creates a view filter that filters on all possible input types for the action.
       *
       * @param userModule for the current user.
       * @param view the view in question.
       * @param actionId of the action to filter for.
       */
      public ViewFilter(@NotNull Module userModule, @NotNull View view, @NotNull String actionId) {
         super(userModule);
         this.view = view;
         this.actionId = actionId;
      }

      @Override
      public void init(ComponentContext componentContext) {
         ctx = componentContext;
      }

      /**
       * Non-primary inputs never reject a view.
       */
      @Override
      protected boolean isValidInput(@NotNull ContextInput contextInput, @Nullable ContextKeyMetaDataProvider contextKeyMetaDataProvider,
                                     @Nullable Map<String, Object> map, @NotNull ComponentContext componentContext) {
         // We are only interested in the primary context.
         return true;
      }

      @Override
      protected boolean isValidPrimaryContextInput(@Nullable ContextInput input) {
         // With a null key, any primary input is accepted, including none. With a key set, the
         // view must have a primary input.
         if (key == null) {
            // No input
            return true;
         }

         if (input == null) {
            return false;
         }

         Type targetType = input.getValueType();

         // Only allow assignments where the cardinality matches and where the source type is assignable to the type of the target.
         return targetType != null && typeInfo != null && TriState.isAssignable(typeInfo.isList(), input.getList()) &&
               TypeSupport.isAssignableFrom(targetType, typeInfo.getType());
      }

      @Override
      public boolean accept(View o) {
         // Uses the context supplied by init; if init was never called, ctx is null.
         return super.isValid(o, null, null, ctx);
      }

      @Nullable
      public TypeInfo getTypeInfo() {
         return typeInfo;
      }

      @Nullable
      public String getKey() {
         return key;
      }

      public View getView() {
         return view;
      }

      public String getActionId() {
         return actionId;
      }

      public void setKey(@Nullable String key, @NotNull ComponentContext componentContext) {
         // Cleared first so that every path that finds no usable metadata leaves typeInfo null.
         typeInfo = null;

         if (NO_INPUT.equals(key)) {
            this.key = null;
            return;
         }

         // Apart from NO_INPUT, the key is expected to be non-null; the assert only fires when
         // assertions are enabled.
         assert key != null : "wrong assumption that the context key is null";
         this.key = key;
         ComponentInfo info = ComponentManager.getViewComponentInfo(view.getComponentId());

         if (info != null) {
            ValueMetaData metaData = info.getGeneratedContextKeyMetaData(actionId, key, view, new ProviderFromComponentEntity(view),
                  componentContext);

            if (metaData != null) {
               Type type = metaData.getDataObjectType();

               if (type != null) {
                  // typeInfo is set only when the key is among the action's generated context
                  // keys. The list flag is true only for TriState.TRUE, so any other list value is
                  // treated as a single value.
                  for (String gcKey : info.getGeneratedContextForInput(actionId)) {
                     if (gcKey.equals(key)) {
                        typeInfo = new TypeInfo(type, TriState.TRUE.equals(metaData.getList()));
                        return;
                     }
                  }
               }
            }
         }
      }
   }
}
