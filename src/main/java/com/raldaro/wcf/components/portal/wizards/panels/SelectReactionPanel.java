/*
 * Lets the user choose one of four reactions for an action: popup, dialog, nextPage or external.
 * The constructor preselects the choice from an existing Reaction. processInput stores the posted
 * option name, and getOption turns it back into its index in OPTIONS.
 */
package com.raldaro.wcf.components.portal.wizards.panels;

import com.raldaro.wcf.components.portal.wizards.models.WizardOption;
import com.raldaro.wcf.components.portal.wizards.models.WizardOptionModel;
import com.raldaro.wcf.components.util.PanelHelper;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.flow.ExternalUrlReaction;
import com.raldaro.wcf.core.module.flow.NextPageReaction;
import com.raldaro.wcf.core.module.flow.PopupReaction;
import com.raldaro.wcf.core.module.flow.PopupType;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.WizardPanel;
import com.raldaro.wcf.portal.components.optionselect.OptionSelect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wizard panel to select an action's reaction.
 */
public class SelectReactionPanel extends AbstractComponent implements WizardPanel {
   /**
    * The order defines the value of getOption: 0 is popup, 1 dialog, 2 nextPage and 3 external.
    */
   private static final String[] OPTIONS = {"popup", "dialog", "nextPage", "external"};
   private static final I18n I18N = I18n.getInstance("com.raldaro.wcf.components.portal");

   private static final String ID = "wcf.reactionOption";
   private final String actionId;
   private final ComponentInfo info;
   private String option = OPTIONS[0];

   public SelectReactionPanel(@Nullable Reaction reaction, @NotNull String actionId, @NotNull ComponentInfo info) {
      super(ID);

      this.info = info;
      this.actionId = actionId;

      // A PopupReaction whose type is permanent maps to dialog. Any other PopupReaction, a null
      // reaction or any other reaction type keeps the default, popup.
      if (reaction instanceof PopupReaction && PopupType.permanent.equals(((PopupReaction)reaction).getPopupType())) {
         option = OPTIONS[1];
      } else if (reaction instanceof NextPageReaction) {
         option = OPTIONS[2];
      } else if (reaction instanceof ExternalUrlReaction) {
         option = OPTIONS[3];
      }
   }

   @Override
   public void render(@NotNull RenderContext renderContext) throws IOException {
      Locale locale = renderContext.getLocale();

      // The panel title names the action, looked up from the component info by actionId.
      PanelHelper.renderPanelSummary(renderContext, I18N.getHtmlString(locale, "selectReactionTitle", new Object[]{info.getActionName(locale, actionId)}),
         I18N.getHtmlString(locale, "selectReactionHelp"), "10", false);

      List<WizardOption> optionList = new ArrayList<WizardOption>();

      for (String opt : OPTIONS) {
         optionList.add(new WizardOption(opt));
      }

      WizardOptionModel viewOptionsModel = new ViewOptionModel(optionList);
      // Preselects the stored option. An unknown option gives -1.
      viewOptionsModel.setSelectedOption(Arrays.asList(OPTIONS).indexOf(option));
      OptionSelect<WizardOption> optionSelect = new OptionSelect<WizardOption>("optionSelect", viewOptionsModel);
      optionSelect.render(renderContext);
   }

   @Override
   public boolean processInput(@NotNull ComponentContext componentContext) {
      // Stored exactly as posted, without trimming. A missing or unrecognized value makes
      // getOption return -1 and the next render pass -1 to setSelectedOption.
      option = componentContext.getParameter("option");
      return true;
   }

   public int getOption() {
      return Arrays.asList(OPTIONS).indexOf(option);
   }

   /**
    * Fixed geometry for the reaction selector: not a small box, width 480 and height 280.
    */
   private static class ViewOptionModel extends WizardOptionModel {
      public ViewOptionModel(@NotNull List<WizardOption> options) {
         super(options, "reaction", null);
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
   }
}
