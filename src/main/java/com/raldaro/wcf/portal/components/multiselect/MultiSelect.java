/*
 * Renders a multi-selection component as an edit icon followed by a comma-separated summary of the
 * model's selected items. It also registers a client-side MultiSelect script object with the
 * component's guid and path. The "popup" part lays out every model item as a checkbox in a grid of
 * `columns` cells per row, with a hidden field that posts the "update" action. processUpdate hands
 * the values posted under the guid to the model and selects the "list" part. That part re-renders
 * only the summary, through the same helper that render uses.
 */
package com.raldaro.wcf.portal.components.multiselect;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

public class MultiSelect<T> extends AbstractComponent
{

  /**
   * Extra attributes for the edit icon: a pointer cursor, middle alignment and the client hover
   * handlers.
   */
  private static final String[][] ATTRS =
    { { "style", "cursor: pointer; vertical-align: middle;" },
      { "onmouseover", "ImageHover.mouseOver(event)" },
      { "onmouseout", "ImageHover.mouseOut(event)" }
    };

  private static final String LIST_PART = "list";

  protected final MultiSelectModel<T> model;
  protected final int columns;
  protected final String path;

  public MultiSelect(String parentPath, String id, MultiSelectModel<T> model)
  {
    this(parentPath, id, model, 3);
  }


  /**
   * columns sets the number of checkbox cells per popup row and must not be zero, because
   * renderPopup takes i % columns. path joins parent and id, e.g. "portal" and "tags" give
   * "portal/tags".
   */
  public MultiSelect(String parentPath, String id, MultiSelectModel<T> model, int columns)
  {
    super(id);
    this.model = model;
    this.columns = columns;
    path = parentPath + '/' + id;
  }


  @Override
  public void render(@NotNull RenderContext renderContext) throws IOException
  {
    // The path sent to the client here is the same value processUpdate returns.
    renderContext.getScriptOut().append("new MultiSelect('").append(guid).append("', '").append(path).append("');\n");

    Locale loc = renderContext.getLocale();
    String cpath = renderContext.getContextPath();
    String rurl = renderContext.getTheme().getRequestUrl();
    String ext = renderContext.getUserAgent().getImageExt();

    Writer out = renderContext.getOut();

    out.append("<span>");
    RenderUtils.renderImage(out, cpath, Constants.I18N, loc, rurl + "/images/actions/editItem" + ext,
                            "edit", guid, "16", "16", ATTRS);
    // The inner span wraps only the summary, which is the content the "list" part regenerates.
    out.append("<span>");
    renderSelectedItems(out, loc);
    out.append("</span></span>");
  }


  @ProcessAction("update")
  public String processUpdate(ActionContext actionContext) throws IOException
  {
    String[] selection = actionContext.getParameterValues(guid);
    // When nothing is posted under the guid, the model gets null rather than an empty list, which
    // setSelectedItems permits.
    model.setSelectedItems(selection == null ? null : Arrays.asList(selection));
    actionContext.setPart(LIST_PART);
    return path;
  }


  @RenderPart("popup")
  public void renderPopup(FragmentContext fragmentContext) throws IOException
  {
    Locale locale = fragmentContext.getLocale();
    Writer out = fragmentContext.getOut();

    out.append("<div><table>");

    Collection<T> selected = model.getSelectedItems();
    int i = 0;

    // Rows open when i % columns is 0 and close when it equals columns - 1. With 3 columns and 7
    // items, rows open at i = 0, 3 and 6 and close after i = 2 and 5. A null item still takes an
    // empty cell and counts toward i.
    for (T item : model.getAllItems(fragmentContext.getLocale()))
    {
      if (i % columns == 0)
        out.append("<tr>");

      out.append("<td style=\"padding-right: 2em; white-space: nowrap;\">");
      if (item != null)
      {
        // The checked state depends on the selected collection containing the item, so it relies
        // on T's equals.
        RenderUtils.renderCheckboxField(out, null, null, model.getLocalizedName(item, locale), guid,
                                        model.getName(item), model.getDescription(item, locale),
                                        selected.contains(item), false, (String[][])null);
      }

      out.append("</td>");
      if (i % columns == columns - 1)
        out.append("</tr>");

      i++;
    }

    // This pads an unfinished last row. With 7 items and 3 columns, 7 % 3 = 1, so one cell spans 2
    // columns and closes the row. With no items, nothing is added.
    if (i % columns != 0)
      out.append("<td colspan=\"").append(String.valueOf(columns - i % columns)).append("\"></td></tr>");


    out.append("</table></div><div class=\"popupButtons\">");
    // The hidden field names the "update" action, so submitting the popup reaches processUpdate.
    RenderUtils.renderHidden(out, "_action", "update");
    out.append("<input type=\"submit\" value=\"")
      .append(Constants.I18N.getHtmlString(locale, "apply"))
      .append("\"/><input type=\"button\" value=\"")
      .append(Constants.I18N.getHtmlString(locale, "cancel"))
      .append("\" onclick=\"Popup.hide()\"/></div>");
  }


  @RenderPart(LIST_PART)
  public void renderTree(FragmentContext fragmentContext) throws IOException
  {
    renderSelectedItems(fragmentContext.getOut(), fragmentContext.getLocale());
  }


  /**
   * The summary shows the escaped empty message in italics when nothing is selected. Otherwise it
   * shows the escaped localized names in the selection's iteration order, with a separator only
   * between names.
   */
  private void renderSelectedItems(Writer out, Locale loc) throws IOException
  {
    Collection<T> selected = model.getSelectedItems();

    if (selected.isEmpty())
    {
      out.append("<em>");
      StringEscapeUtils.escapeHtml(out, model.getEmptyMessage(loc));
      out.append("</em>");
    }
    else
    {
      for (Iterator<T> it = selected.iterator(); it.hasNext(); )
      {
        StringEscapeUtils.escapeHtml(out, model.getLocalizedName(it.next(), loc));

        if (it.hasNext())
          out.append(", ");
      }
    }
  }

}
