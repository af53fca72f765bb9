/*
 * Edits an icon reference as a form field: a tree of non-deprecated icons to pick from, a hidden
 * input holding the chosen icon id, and a read-only text field showing the icon's localized
 * display name. init builds the tree once. setRenderData points the shared filter at the current
 * module before rendering. renderBody writes the fields and a client-side init call, and getValue
 * reads the hidden id back.
 */
package com.raldaro.wcf.portal.editors.type;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Icon;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.filter.NonDeprecatedEntityFilter;
import com.raldaro.wcf.core.module.references.IconReference;
import com.raldaro.wcf.core.module.references.impl.IconReferenceImpl;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.tree.Tree;
import com.raldaro.wcf.portal.editors.AbstractTypeEditor;
import com.raldaro.wcf.portal.editors.ConfigurationEditorMetaData;
import com.raldaro.wcf.portal.models.AllIconsModel;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

public class IconReferenceEditor extends AbstractTypeEditor<IconReference> {
   /**
    * Name of the hidden input that carries the icon id; getValue reads the same parameter back.
    */
   protected static final String VALUE_FIELD_NAME = "value";
   private Tree                  iconsTree;
   /**
    * Shared with the tree's model, so changing its current module in setRenderData changes which
    * icons the tree lists.
    */
   private NonDeprecatedEntityFilter<Icon> filter = new NonDeprecatedEntityFilter<Icon>();

   public IconReferenceEditor() {
      super("iconReference");
   }

   @Override
   public void init(@NotNull String parentPath, Type currentType, @NotNull TriState currentList) {
      super.init(parentPath, currentType, currentList);
      // Built only on the first init; later calls keep the existing tree and model, whose filter
      // setRenderData keeps updating.
      if(iconsTree == null) {
         AllIconsModel model = new AllIconsModel.Builder().filter(filter).build();
         iconsTree = new Tree(path, "iconsTree", model);
      }
   }

   @Override
   public void setRenderData(@NotNull ComponentContext componentContext, Object valueToRender, Object valueMetaData) {
      super.setRenderData(componentContext, valueToRender, valueMetaData);
      // The module comes either directly as metadata or from configuration metadata; any other
      // metadata leaves the filter's previous module in place.
      if(valueMetaData instanceof Module) {
         filter.setCurrentModule((Module)valueMetaData);
      } 
      else if(valueMetaData instanceof ConfigurationEditorMetaData) {
         ConfigurationEditorMetaData md = (ConfigurationEditorMetaData)valueMetaData;
         filter.setCurrentModule(md.getModule());
      }
   }

   @Override
   public Component getComponent(@NotNull String componentId) {
      // Only the icons tree is exposed as a child component; any other id yields null.
      if(iconsTree.getId().equals(componentId)) {
         return iconsTree;
      }
      return null;
   }

   @Override
   protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
      Locale locale = renderContext.getLocale();
      String iconId = null;
      if(valueToRender instanceof IconReference) {
         iconId = valueToRender.getIconId();
      }
      // With no icon, the text field shows an empty string rather than a display name.
      String iconName = (iconId == null) ? "" : ModuleManager.getIconDisplayName(iconId, locale);
      // render a table
      Writer out = renderContext.getOut();
      out.append("<table><tbody><tr><td><label for=\"").append(guid).append("_icon\">")
         .append(Constants.I18N.getHtmlString(locale, "iconReferenceValue"))
         .append("</label></td><td><input type=\"hidden\" name=\"").append(VALUE_FIELD_NAME);

            // The value attribute is written only for a known icon; without one the hidden input
            // has no value and getValue returns null.
            if (iconId != null) {
               out.append("\" value=\"").append(StringEscapeUtils.escapeHtml(iconId));
            }

            out.append("\"/>")
         .append("<input type=\"text\" name=\"iconText\" id=\"").append(guid).append("_icon")
         .append("\" class=\"dropDownField\" size=\"").append("50")
         .append("\" value=\"").append(StringEscapeUtils.escapeHtml(iconName))
         .append("\" readonly=\"readonly\" autocomplete=\"off\"/>")
         .append("</td></tr></tbody></table>");
      // add a listener to the dropdown field
      renderContext.getScriptOut().append("TypeEditor.initIconReferenceEditor('")
         .append(guid).append("', '").append(path).append("');\n");
   }

   @Override
   public IconReference getValue(ComponentContext componentContext) {
      String iconId = componentContext.getParameter(VALUE_FIELD_NAME);
      // A missing or empty id means no icon was chosen, so null is returned instead of a
      // reference.
      if (iconId != null && iconId.length() > 0) {
         return new IconReferenceImpl(iconId);
      }
      return null;
   }
}
