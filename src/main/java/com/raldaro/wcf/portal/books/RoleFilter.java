/*
 * Shows a multi-select of roles as a single clickable filter icon, with the selection kept in a
 * CustomSettings object. render copies the stored roles into the model and registers a client-side
 * MultiSelect script in image-only mode with Portal.roleFilterUpdated as callback. It then writes
 * the img tag. The "update" action copies the submitted selection back into settings and requests
 * the "image" part. renderImage then rewrites only the icon source, which switches between the
 * plain and "Set" filter images.
 */
package com.raldaro.wcf.portal.books;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.multiselect.MultiSelect;
import com.raldaro.wcf.portal.models.RoleMultiSelectModel;
import com.raldaro.wcf.services.role.Role;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class RoleFilter extends MultiSelect<Role>
{
  /**
   * Holds the chosen roles: render reads them into the model, processUpdate writes them, and
   * renderImagePath picks the icon variant from whether they are empty.
   */
  private final CustomSettings settings;

  public RoleFilter(@NotNull final String parentPath,
                    @NotNull final String id,
                    @NotNull final String user,
                    @NotNull final CustomSettings settings)
  {
    // The model is a RoleMultiSelectModel built for the given user; processUpdate relies on this
    // when it casts model back to that type.
    super(parentPath, id, new RoleMultiSelectModel(false, user));
    this.settings = settings;
  }

  @Override
  public void render(@NotNull final RenderContext renderContext) throws IOException
  {
    // Reloaded on every render so the client always starts from the roles currently stored in
    // settings.
    model.setSelectedItems(settings.getRoles());

    final Writer scriptOut = renderContext.getScriptOut();
    // The guid passed to the script must match the img id written below, and path lets the client
    // post actions back to this component.
    scriptOut.append("new MultiSelect('").append(guid).append("', '").append(path).append("', {imageOnly: true, onUpdate: Portal.roleFilterUpdated});\n");

    final Locale locale = renderContext.getLocale();
    final Writer out = renderContext.getOut();
    
    out.append("<img id=\"").append(guid).append("\" src=\""); 

    // The src value comes from renderImagePath, the same code the "image" part uses, so the
    // initial and refreshed icons stay consistent.
    renderImagePath(renderContext);
    
    out.append("\" alt=\"\" width=\"10\" height=\"10\" title=\"")
      .append(Constants.I18N.getHtmlString(locale, "setPreferredRoles"))
      .append("\" style=\"cursor: pointer; display: block; padding-top: 2px;\" onmouseover=\"ImageHover.mouseOver(event)\" onmouseout=\"ImageHover.mouseOut(event)\"/>");
  }

  @Override
  @ProcessAction("update")
  public String processUpdate(final ActionContext actionContext) throws IOException
  {
    // The superclass update runs first so the model already holds the submitted selection before
    // it is copied into settings.
    super.processUpdate(actionContext);
    final RoleMultiSelectModel m = (RoleMultiSelectModel) model;
    settings.setRoles(m.getSelected());

    // Marks only the "image" part for re-rendering and returns this component's path, so the
    // client refreshes just the icon.
    actionContext.setPart("image");
    return path;
  }
  
  @RenderPart("image")
  public void renderImage(final FragmentContext fragmentContext) throws IOException
  {
    renderImagePath(fragmentContext);
  }

  private void renderImagePath(final RenderContext renderContext) throws IOException
  {
    final Writer out = renderContext.getOut();
    final String themePath = renderContext.getTheme().getRequestUrl();
    final String imageExt = renderContext.getUserAgent().getImageExt();
    final String contextPath = renderContext.getContextPath();
    // Example: with no stored roles the source ends in window-decorations/filter followed by the
    // user agent's image extension; with any role stored it ends in filterSet followed by that
    // extension.
    out.append(contextPath).append(themePath).append("/images/window-decorations/filter");
    if (!settings.getRoles().isEmpty())
    {
      out.append("Set");
    }
    out.append(imageExt);
  }
}
