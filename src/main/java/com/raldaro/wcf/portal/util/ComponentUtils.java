/*
 * Static helpers that portal view components use to build bookmark paths and mail links, write
 * HTML and JavaScript fragments to a Writer, read nested configuration objects, and turn values
 * into runtime values or display text. Several render methods begin their output with a closing
 * quote and leave their last attribute value open, so they must be called while the caller is
 * inside an open attribute of a tag, and the caller closes it afterwards. State is kept in static
 * fields only: the logger and services are resolved when the class initialises,
 * TIMERANGE_RENDERER_ID is read from global settings in the static initialiser, and the PNG
 * encoder is chosen on the first call to getPNGEncoder and cached.
 */
package com.raldaro.wcf.portal.util;

import com.raldaro.wcf.core.component.Background;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.ViewComponentContainer;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.datasource.TypeUtils;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.IconSize;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.Scrollbars;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.I18nRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl;
import com.raldaro.wcf.core.module.runtimevalue.impl.I18nRuntimeValueImpl;
import com.raldaro.wcf.core.module.runtimevalue.impl.ListRuntimeValueImpl;
import com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl;
import com.raldaro.wcf.core.module.sizing.ComponentSizing;
import com.raldaro.wcf.core.module.sizing.SizingOptions;
import com.raldaro.wcf.core.module.util.IconUtils;
import com.raldaro.wcf.core.settings.Bookmark;
import com.raldaro.wcf.core.settings.CustomConfig;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.theme.CustomURLHandler;
import com.raldaro.wcf.core.util.HasLocalizedSummary;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.IdUtils;
import com.raldaro.wcf.core.util.QName;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.help.JavaHelpManager;
import com.raldaro.wcf.jclass.util.swing.encode.JCEncodeComponent;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.services.AuthorizationService;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.RoleService;
import com.raldaro.wcf.services.role.Role;
import com.raldaro.wcf.services.role.RoleNotFoundException;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utilities for components
 *
 */
public class ComponentUtils
{

   /**
    * Logger for missing roles, runtime values that fail to evaluate, and the missing global time
    * range renderer setting.
    */
   private static final Log LOG = LogFactory.getLog(ComponentUtils.class);

   /**
    * Looked up from the Registry once, when the class initialises; renderRoles resolves each role
    * name through it.
    */
   private static final RoleService ROLE_SERVICE = Registry.getInstance(RoleService.class);

   /**
    * Resolved from the Registry once, when the class initialises, like ROLE_SERVICE.
    */
   public static final AuthorizationService AUTHORIZATION_SERVICE = Registry.getInstance(AuthorizationService.class);

   /**
    * The largest width or height, in pixels, that an image drawn for a client's request takes; a
    * larger size asked for is drawn at this one.
    */
   public static final int MAX_IMAGE_SIZE = 4096;

   /**
    * Null until the first getPNGEncoder call, then holds the encoder chosen there; it is read and
    * written only inside that synchronized method.
    */
   private static JCEncodeComponent.Encoding pngEncoder = null;

/**
 * Construct instance.
 */
   private ComponentUtils()
   {
   }

/**
 * Get servlet path relative portal context path for the specified bookmark.
 *
 * @param componentContext Component context.
 * @param bookmark         Bookmark.
 * @param user             User.
 *
 * @return Servlet path.
 */
   public static String getBookmarkPath(ComponentContext componentContext, Bookmark bookmark, String user)
   {
      // Builds the qualified id first and then the path. For example, user "u1" and bookmark id
      // "b1" give "bookmark:u1.b1", and with context path "/ctx" the result is
      // "/ctx/page/bookmark:u1.b1".
      return getBookmarkPath(componentContext, ComponentUtils.getQualifiedBookmarkId(user, bookmark.getId()));
   }

/**
 * Get servlet path relative portal context path for the specified bookmark.
 *
 * @param componentContext Component context.
 * @param bookmarkId       Bookmark ID.
 *
 * @return Servlet path.
 */
   public static String getBookmarkPath(ComponentContext componentContext, String bookmarkId)
   {
      // No encoding is applied, so the id appears in the path exactly as passed.
      return componentContext.getContextPath() + "/page" + '/' + bookmarkId;
   }

   /**
    * Produces "bookmark:" + user + "." + id; getBookmarkFromQualifiedId takes this form apart
    * again.
    */
   public static String getQualifiedBookmarkId(String user, String bookmarkId)
   {
      return "bookmark:" + user + '.' + bookmarkId;
   }

/**
 * Get bookmark from qualified id.
 *
 * @param bookmarkId Bookmark id.
 *
 * @return Bookmark.
 */
   @Nullable
   public static Bookmark getBookmarkFromQualifiedId(@NotNull String bookmarkId)
   {
      // Expects the form built by getQualifiedBookmarkId: the length of "bookmark:" is cut from
      // the front, and the rest is parsed as a QName whose prefix is used as the user and whose
      // postfix is used as the bookmark id.
      final QName name = new QName(bookmarkId.substring("bookmark:".length()));
      final CustomSettings settings = CustomSettings.getUserSettings(name.getPrefix());
      return settings.getBookmark(name.getPostfix());
   }

   /**
    * Builds a mailto link with no recipient. The subject is the bookmark's display name, and the
    * body is the absolute link, which is the context's URL prefix followed by the bookmark path.
    * Both parts are percent-encoded.
    */
   public static String getBookmarkMailURL(ComponentContext componentContext, Bookmark bookmark, String bookmarkPath)
   {
      return "mailto:?" + "Subject=" + encodeMailtoPart(bookmark.getDisplayName()) + "&Body=" + encodeMailtoPart(componentContext.getURLPrefix() + bookmarkPath);
   }

   private static String encodeMailtoPart(String text)
   {
      try
      {
         // URLEncoder uses form encoding, which turns spaces into "+", so each "+" is then
         // replaced by "%20". For example, "My page" becomes "My+page" and then "My%20page". A
         // literal "+" in the text was already encoded as "%2B", so only spaces are affected by
         // the replacement.
         return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
      }
      catch (UnsupportedEncodingException e)
      {
         // UTF-8 is a charset that every Java platform must support, so this branch is not
         // expected to run; wrapping the exception keeps the checked exception out of callers'
         // signatures.
         throw new IllegalStateException(e);
      }
   }

/**
 * Render a url for an image resource. Images in configuration should use this method to render
 * paths.
 *
 * @param out       Out.
 * @param themePath Theme path.
 * @param image     Image path, optionally prefixed with THEME/.
 *
 * @throws IOException If writing fails.
 */
   public static void renderImagePath(Writer out, String themePath, String image)
      throws IOException
   {
      // substring(5) keeps the slash after "THEME". For example, theme path "/themes/blue" and
      // image "THEME/img/a.png" give "/themes/blue/img/a.png", so the theme path should not end
      // with a slash.
      if (image.startsWith("THEME/"))
         out.append(themePath).append(image.substring(5));
      else
         out.append(image);
   }

   @Nullable
   public static String getHelpScript(@NotNull String contextPath, @NotNull String key)
   {
      // url and hsKey are set by one of two lookups, and a script is built only when both are set.
      String url = null;
      String hsKey = null;
      final Pair<String, File> pair = JavaHelpManager.getURL(key);
      if (pair != null)
      {
         url = pair.getFirst();
         final String fn = pair.getSecond().getName();
         // The jar file name is expected to contain ".jar"; the help set key is everything before
         // its first occurrence. For example, "reports-help.jar" gives "reports-help".
         hsKey = fn.substring(0, fn.indexOf(".jar"));
      } else if (key.startsWith("component|") || key.startsWith("renderer|"))
      {
         // A fallback used for component and renderer keys only: every "|" and "." becomes "/".
         // For example, "component|a.b" gives "web-components/component/a/b/index.html".
         url = "web-components/" + key.replaceAll("[|.]", "/") + "/index.html";
         hsKey = "web-component-reference-help";
      }
      if (url != null && hsKey != null)
      {
         // The translated key replaces the original key in the URL; when translation yields null,
         // no script is returned.
         key = JavaHelpManager.translateHelpKey(url, hsKey, key);
         if (key != null)
            return "window.open('" + contextPath + "/page/help?_action=preSelect&id=" + key + "')";
      }
      return null;
   }

   public static void renderScrollbarsStyle(@NotNull Writer out, @NotNull ViewComponent viewComponent)
      throws IOException
   {
      // Vertical and horizontal each set the two axes separately. A null value hides overflow,
      // "always" maps to "scroll", and any other constant's name is written as the CSS overflow
      // value, so those names must be valid overflow keywords.
      Scrollbars scrollbars = viewComponent.getScrollbars();
      if (scrollbars == Scrollbars.vertical)
         out.append("overflow-x: hidden; overflow-y: auto; ");
      else if (scrollbars == Scrollbars.horizontal)
         out.append("overflow-x: auto; overflow-y: hidden; ");
      else
      {
         final String overflow;
         if (scrollbars == null)
            overflow = "hidden";
         else if (scrollbars == Scrollbars.always)
            overflow = "scroll";
         else
            overflow = scrollbars.name();
         out.append("overflow: ").append(overflow).append("; ");
      }
   }

   public static void renderFormAction(Writer out, String contextPath, AjaxDelegate component)
      throws IOException
   {
      //
      // If the view is in file upload mode, then submit the form to the
      // portal page handler servlet.  Otherwise, submit the form via an
      // ajax call.
      //
      out.append("\" action=\"");
      // In ajax mode the action attribute stays empty and the onsubmit handler's return value
      // decides whether the browser submits. In upload mode the form posts as multipart to "/page"
      // + path + ".act". In both cases the last attribute value is left open for the caller to
      // close.
      if (!component.getViewComponent().isFileUploadMode())
         out.append("\" onsubmit=\"return Portal.submitActionForm(this, '").append(component.getPath()).append(".act").append("')");
      else
         out.append(contextPath).append("/page").append(component.getPath()).append(".act").append("\" method=\"post\" enctype=\"multipart/form-data");
   }

   @Nullable
   public static ViewComponent findForm(@NotNull ViewComponent component)
   {
      ViewComponent vc = component;
      // Returns the component itself when it is a form; otherwise it climbs the container chain.
      // The climb stops with null when the chain reaches a container that is not a ViewComponent,
      // or a null container.
      while (vc != null && !vc.isForm())
      {
         final ViewComponentContainer vcc = vc.getContainer();
         vc = vcc instanceof ViewComponent ? (ViewComponent) vcc : null;
      }
      return vc;
   }

   public static void renderWindowDecoration(RenderContext renderContext, I18n i18n, String name, String tooltip, String onclick)
      throws IOException
   {
      // Passes a null action, so onclick must be non-null to satisfy the assertion in the full
      // overload.
      renderWindowDecoration(renderContext, i18n, name, tooltip, onclick, null);
   }

   public static void renderWindowDecoration(@NotNull RenderContext renderContext, @NotNull I18n i18n,
                                             @NotNull String name, @NotNull String tooltip,
                                             @Nullable String onclick, @Nullable String action)
      throws IOException
   {
      // Exactly one of the two must be given; this is checked only when assertions are enabled.
      assert (onclick == null) ^ (action == null) : "Only one of onclick or action can be specified";

      Writer out = renderContext.getOut();
      String contextPath = renderContext.getContextPath();
      Theme theme = renderContext.getTheme();
      String themePath = theme.getRequestUrl();
      // One size from the theme's component-title style is used for both the width and the height
      // of the icon.
      String imageSize = theme.getString("/theme/public/style[@name=\"component-title\"]/icon-size");
      String imageExt = renderContext.getUserAgent().getImageExt();
      final Locale locale = renderContext.getLocale();
      // The image URL is the context path, then the theme URL, then the window-decorations folder,
      // then the name and the user agent's image extension. The class attribute is left open so
      // that either branch below can add attributes after the closing quote.
      out.append("<img src=\"").append(contextPath).append(themePath).append("/images/window-decorations/").append(name).append(imageExt).append("\" width=\"").append(imageSize).append("\" height=\"").append(imageSize).append("\" title=\"").append(i18n.getHtmlString(locale, tooltip)).append("\" class=\"button");
      // Only the onclick form gets the hover handlers; the action form writes a wcf:action
      // attribute instead of a script.
      if (onclick != null)
         out.append("\" onmouseover=\"ImageHover.mouseOver(event)").append("\" onmouseout=\"ImageHover.mouseOut(event)").append("\" onclick=\"").append(onclick);
      else
         out.append("\" wcf:action=\"").append(action);
      out.append("\" />");
   }

   public static void renderRow(Writer out, Locale locale, String labelKey, String rhs)
      throws IOException
   {
      out.write("<tr><td class=\"labelColumn\">");
      // A null or empty key leaves the label cell empty; a null value leaves the value cell empty,
      // and any other value is HTML-escaped.
      if (labelKey != null && labelKey.length() > 0)
         RenderUtils.renderLabel(out, Constants.I18N, locale, labelKey);
      out.write("</td><td>");
      if (rhs != null)
         StringEscapeUtils.escapeHtml(out, rhs);
      out.write("</td></tr>");
   }

   public static void renderRowPreservingTextFormat(@NotNull Writer out, @NotNull Locale locale, @NotNull String labelKey, @Nullable String rhs) throws IOException
   {
      // A single cell spans both columns, and the value sits in an indented pre block so that its
      // line breaks and spacing show as given.
      out.write("<tr><td colspan=\"2\">");
      RenderUtils.renderLabel(out, Constants.I18N, locale, labelKey);
      if (rhs != null)
      {
         out.write("<pre class=\"grid\" style=\"margin: 0 0 0 2em\">");
         StringEscapeUtils.escapeHtml(out, rhs);
         out.write("</pre>");
      }
      out.write("</td></tr>");
   }

   public static void renderBooleanRow(@NotNull Writer out, @NotNull Locale locale, @NotNull String labelKey, boolean value)
         throws IOException
   {
      // The boolean is shown as the localized "yes" or "no" text.
      renderRow(out, locale, labelKey, Constants.I18N.getString(locale, value ? "yes" : "no"));
   }


   public static void renderRoles(Appendable out, Locale locale, boolean escape, Collection<String> roles) throws IOException
   {
      // first is cleared only after a role resolves, so an unknown role is skipped without leaving
      // a stray separator. For example, [a, missing, b] renders as "A, B" and logs one warning.
      boolean first = true;
      for (Iterator<String> it = roles.iterator(); it.hasNext();)
      {
         final String name = it.next();
         try
         {
            final Role role = ROLE_SERVICE.getRole(name);
            final String localizedName = role.getLocalizedName(locale);
            if (!first)
               out.append(", ");
            first = false;
            // With escape set, each localized name is HTML-escaped for markup output; otherwise it
            // is appended unchanged.
            if(escape)
            {
               out.append(StringEscapeUtils.escapeHtml(localizedName));
            }
            else
            {
               out.append(localizedName);
            }
         }
         catch (RoleNotFoundException e)
         {
            LOG.warn("Role not found: " + name);
         }
      }
   }

   public static ConfigDataObject getCustomConfig(CustomSettings settings, String stateId, String typeName)
   {
      final CustomConfig customConfig = settings.getCustomConfig(stateId);
      ConfigDataObject config = customConfig == null ? null : customConfig.getConfiguration();
      // This also covers a stored entry whose configuration is null. In either case a new empty
      // object of the named type in the "component.wcf" namespace is added under stateId, so later
      // calls return that same object.
      if (config == null)
      {
         final ConfigType type = ConfigTypeRegistry.getType("component.wcf", typeName);
         // The type must be registered; this is checked only when assertions are enabled.
         assert type != null;
         config = new ConfigDataObjectImpl(type);
         settings.addCustomConfig(stateId, config);
      }
      return config;
   }

   public static boolean belongsToCurrentUser(@NotNull ComponentContext componentContext, @NotNull Entity entity)
   {
      // The entity counts as the user's when its module's fully qualified id equals the id IdUtils
      // derives from the context's user module name.
      return entity.getModule().getFullyQualifiedId().equals(IdUtils.getUserModuleId(componentContext.getUserModuleName()));
   }

   public static void renderCalendar(@NotNull RenderContext renderContext, @NotNull String id, @Nullable String[][] attributes)
      throws IOException
   {
      final Writer out = renderContext.getOut();
      out.append("<table id=\"").append(id);
      // The closing quote of the id is written after the attributes, so renderAttributes is
      // entered while the id value's quote is still open.
      RenderUtils.renderAttributes(out, attributes);
      out.append("\"></table>");
   }

   public static void renderErrorsList(FragmentContext fragmentContext, List<String> errors) throws IOException
   {
      // The response is XML whose validation-errors element carries an HTML list inside a CDATA
      // section.
      fragmentContext.setContentType("text/xml; charset=UTF-8");
      final Writer out = fragmentContext.getOut();
      // escapeHtml turns '>' into "&gt;", so no error text can contain "]]>" and end the CDATA
      // section early.
      out.append("<validation-errors><![CDATA[<ul>");
      for (String error : errors)
         out.append("<li>").append(StringEscapeUtils.escapeHtml(error)).append("</li>");
      out.append("</ul>]]></validation-errors>");
   }
   
   public static void renderQAInfo(RenderContext renderContext, ViewComponent nestedViewComponent) throws IOException
   {
      // Data attributes are written only for the "qa-session" sub-session, using the same
      // open-quote convention, and they carry the component's path and its view's component id.
      if ("qa-session".equals(renderContext.getSubSessionId()))
      {
         Writer out = renderContext.getOut();
         out.append("\" data-vcpath=\"").append(nestedViewComponent.getPath())
            .append("\" data-component=\"").append(nestedViewComponent.getView().getComponentId());
      }
   }  

   public static void renderCustomizerExport(@NotNull RenderContext renderContext, @NotNull String path, boolean csv, boolean pdf, boolean excel, boolean xml, boolean image)
      throws IOException
   {
      // When no export type is enabled, nothing is written, not even the header.
      if (!csv && !pdf && !excel && !xml && !image)
         return;

      final Writer out = renderContext.getOut();
      final Locale locale = renderContext.getLocale();

      out.append("<div class=\"componentCustomizer\"><div class=\"componentCustomizerHeader\">");
      RenderUtils.renderLabel(out, Constants.I18N, locale, "actions");
      out.append("</div><div class=\"componentCustomizerBody\">");

      // The link opens a popup menu of its next sibling, so the ul must follow the anchor with no
      // text between them.
      out.append("<a href=\"#\" onclick=\"return PopupMenu.show(this, this.nextSibling)\">").append(Constants.I18N.getHtmlString(locale, "export...")).append("</a>").append("<ul style=\"display: none\" class=\"popupMenu\">");

      // One timestamp is taken per render and shared by every option as its stamp parameter.
      final String now = String.valueOf(System.currentTimeMillis());
      final String contextPath = renderContext.getContextPath();
      // PDF and XML open in a new window; CSV and Excel navigate the current page.
      if (pdf)
         renderExportOption(out, contextPath, locale, path, now, "pdf", "exportPDF...", true);
      if (csv)
         renderExportOption(out, contextPath, locale, path, now, "csv", "exportCSV...", false);
      if (excel)
         renderExportOption(out, contextPath, locale, path, now, "excel", "exportExcel...", false);
      if (xml)
         renderExportOption(out, contextPath, locale, path, now, "xml", "exportXML...", true);

      // The image option is written without a URL, only its label and the needsImageUrl class.
      if (image)
      {
         out.append("<li class=\"needsImageUrl\">").write(Constants.I18N.getHtmlString(locale, "exportImage..."));
         out.append("</li>");
      }

      out.append("</ul>");
      out.append("</div></div>");
   }

   public static void renderCustomizerExportToWizard(@NotNull RenderContext renderContext, @NotNull String path) throws IOException
   {
      final Writer out = renderContext.getOut();
      final Locale locale = renderContext.getLocale();

      out.append("<div class=\"componentCustomizer\"><div class=\"componentCustomizerHeader\">");
      RenderUtils.renderLabel(out, Constants.I18N, locale, "actions");
      out.append("</div><div class=\"componentCustomizerBody\">");
      // A single link that passes the fragment URL ("/fragment" + path under the context path) to
      // the export wizard script.
      out.append("<a href=\"#\" onclick=\"WizardComponent.invokeExportWizard('").append(renderContext.getContextPath()).append("/fragment").append(path).append("')\">").append(Constants.I18N.getHtmlString(locale, "export...")).append("</a>");
      out.append("</div></div>");
   }

   public static void renderExportOption(@NotNull Writer out, @NotNull String contextPath,
                                         @NotNull Locale locale, @NotNull String path,
                                         @NotNull String now, @NotNull String type,
                                         @NotNull String label, boolean openWindow)
      throws IOException
   {

      // For example, context path "/ctx", path "/v1", type "csv" and openWindow false give
      // onmouseup "location = '/ctx/fragment/v1?_part=csv&stamp=<now>&_export'"; with openWindow
      // true the same URL is passed to window.open instead.
      out.append("<li onmouseup=\"").append(openWindow ? "window.open('" : "location = '").append(contextPath).append("/fragment").append(path).append("?_part=").append(type).append("&stamp=").append(now).append("&_export").append(openWindow ? "')" : "'").append("\">").append(Constants.I18N.getHtmlString(locale, label)).append("</li>");
   }

   public static void renderInputsSelector(@NotNull RenderContext renderContext, @NotNull Collection<ContextInput> inputs, @NotNull Set<String> selectedKeys, String width, String height)
      throws IOException
   {
      final Locale locale = renderContext.getLocale();
      final Writer out = renderContext.getOut();

      // width and height are written as raw CSS values, so they must include their units, for
      // example "300px".
      out.append("<div class=\"nested\" style=\"width: ").append(width).append("; height: ").append(height).append("; overflow: auto;\">").append("<table style=\"width: 100%\" class=\"grid wcfTable\"><thead><tr><th>").append(Constants.I18N.getHtmlString(locale, "key")).append("</th><th>").append(Constants.I18N.getHtmlString(locale, "dataSourceType")).append("</th><th>").append(Constants.I18N.getHtmlString(locale, "dataType")).append("</th></tr></thead><tbody>");

      for (ContextInput input : inputs)
      {
         final String key = input.getName();
         // info[0] fills the data source type column and info[1] fills the data type column,
         // matching the header order.
         final String[] info = TypeUtils.getDisplayTypeInfo(locale, input.getValueType(), input.getList());

         out.append("<tr><td>");
         // Each row has a checkbox keyed by the input's name, checked when selectedKeys contains
         // that name.
         RenderUtils.renderCheckboxField(out, null, null, key, "input", key, null, selectedKeys.contains(key), false, (String[][]) null);
         out.append("</td><td>").append(StringEscapeUtils.escapeHtml(info[0])).append("</td><td>").append(StringEscapeUtils.escapeHtml(info[1])).append("</td></tr>");
      }

      out.append("</tbody></table></div>");
   }

   @NotNull
   public static ConfigDataObject renderToolbarButton(@NotNull Association association, @NotNull ComponentContext componentContext, @NotNull Writer out, @NotNull String actionId)
      throws IOException
   {
      // The action configuration is returned in every case, including when nothing is rendered or
      // evaluation fails, so callers always get it back.
      final ConfigDataObject action = association.getConfiguration();
      try
      {
         //use runtime value for visibility checking
         if (PropertyAccessor.getBoolean(componentContext, action, "display"))
         {
            final DataPoint label = PropertyAccessor.getDataPoint(componentContext, action, "label");
            if (!label.isNull())
            {
               // Every runtime value is evaluated before the first write, so a
               // RuntimeValueException thrown by any of them leaves the output untouched.
               final IconUtils.ImageDetails details = IconUtils.getImageDetails(componentContext, action.get("icon"), IconSize.normal);

               final boolean disabled = PropertyAccessor.getBoolean(componentContext, action, "disabled");
               final DataPoint description = PropertyAccessor.getDataPoint(componentContext, action, "description");
               final String descriptionText = description.isNull() ? null : description.getRenderedText(componentContext);
               final String labelText = label.getRenderedText(componentContext);

               out.append("<span class=\"button");
               if (disabled)
                  out.append(" disabled");
               // A title is added only when the description is non-empty; it is HTML-escaped.
               if (descriptionText != null && descriptionText.length() > 0)
               {
                  out.append("\" title=\"");
                  StringEscapeUtils.escapeHtml(out, descriptionText);
               }

               out.append("\" wcf:action=\"").append(actionId).append("\">");
               if (details != null)
               {
                  final int width = details.getWidth();
                  final int height = details.getHeight();
                  out.append("<img src=\"").append(CustomURLHandler.checkAndProcessIfNeeded(componentContext, details.getImageReference().getImageString())).append("\" alt=\"");
                  // Width and height attributes are written only when positive, and alt is always
                  // left empty.
                  if (width > 0)
                     out.append("\" width=\"").append(String.valueOf(width));
                  if (height > 0)
                     out.append("\" height=\"").append(String.valueOf(height));
                  out.append("\"/>");
               }
               out.append("<span style=\"white-space: nowrap\">");
               StringEscapeUtils.escapeHtml(out, labelText);
               out.append("</span></span>");
            }
         }
      }
      catch (RuntimeValueException e)
      {
         LOG.warn("Error evaluating runtime value", e);
      }
      return action;
   }

   public static void loadScript(Writer scriptOut, String contextPath, String script)
      throws IOException
   {
      // Writes one statement per script. For example, context path "/ctx" and script "js/a.js"
      // give "AjaxHelper.loadScript('/ctx/js/a.js');", so script names are given without a leading
      // slash.
      scriptOut.append("AjaxHelper.loadScript('").append(contextPath).append("/").append(script).append("');\n");
   }

   public static void loadScripts(Writer scriptOut, String contextPath, Set<String> scripts)
      throws IOException
   {
      // Scripts are written in the set's iteration order.
      for (String name : scripts)
         loadScript(scriptOut, contextPath, name);
   }

   @Nullable
   public static ConfigDataObject getInitialPortletDecoration(@NotNull View view)
   {
      final ConfigDataObject vc = view.getConfiguration();
      // The path is configuration, then portletOptions, then decoration; a missing step at any
      // point gives null.
      if (vc != null)
      {
         final ConfigDataObject po = vc.getDataObject("portletOptions");
         if (po != null)
         {
            return po.getDataObject("decoration");
         }
      }
      return null;
   }

   public static void checkPortletOptions(@NotNull ViewComponent viewComponent, boolean autoHeight)
   {
      final ConfigDataObject config = viewComponent.getConfiguration();
      if (config != null)
      {
         final ConfigDataObject options = config.getDataObject("portletOptions");
         if (options != null)
         {
            // The window is resized to the preferred sizing only when both the option and the
            // caller's autoHeight flag are set; the preferred width is applied along with the
            // height.
            if (options.getBoolean("usePreferredHeight") && autoHeight)
            {
               // A configuration with portletOptions is expected to carry sizing too; this is
               // checked only when assertions are enabled.
               final ComponentSizing sizing = (ComponentSizing) config.get("sizing");
               assert sizing != null : "The value of sizing should not be null";
               viewComponent.getWindow().setSize(new Size(sizing.getPreferredWidth(), sizing.getPreferredHeight()));
            }

            //set scrollbars from the portlet options
            viewComponent.setScrollbars((Scrollbars) options.getEnum("scrollbars"));
         }
      }
   }

   @NotNull
   public static String getFilename(@NotNull ViewComponent viewComponent)
   {
      final View view = viewComponent.getView();
      // Without a view, the component's guid is used as the file name.
      if (view == null)
         return viewComponent.getGuid();
      String tmp = IdUtils.getIdFromName(view.getDisplayName());
      // The id derived from the display name is cut to at most 128 characters.
      if (tmp.length() > 128)
         tmp = tmp.substring(0, 128);
      return tmp;
   }

   @Nullable
   public static ConfigDataObject getPageOptions(ViewComponent viewComponent)
   {
      ConfigDataObject config = viewComponent.getConfiguration();
      // The property is checked on the type before it is read, so configurations whose type lacks
      // pageOptions give null.
      if (config != null && config.getType().hasProperty("pageOptions"))
      {
         config = config.getDataObject("pageOptions");
      } else
      {
         config = null;
      }
      return config;
   }

   public static String getText(@NotNull ComponentContext componentContext, @Nullable Object value)
   {
      if (value == null)
      {
         // A null value gives the literal text "null", not an empty string.
         return "null";
      }
      if (value instanceof HasLocalizedSummary)
      {
         return ((HasLocalizedSummary) value).getShortSummary(componentContext.getLocale());
      }

      if (value instanceof DataObject)
      {
         // The label is built from the context's locale and a time range created from the
         // context's time range at the context's timestamp.
         return ((DataObject) value).getLabel(componentContext.getLocale(), componentContext.getTimeRange().createTimeRange(componentContext.getTimestamp()));
      }

      if (value instanceof List)
      {
         List list = (List) value;
         int size = list.size();
         // At most three elements are shown, each through this method, so nested lists and data
         // objects are shortened the same way. For example, [1, 2, 3, 4] gives "[1, 2, 3, …]" and
         // [1, 2] gives "[1, 2]".
         int n = size > 3 ? 3 : size;
         final StringBuilder sb = new StringBuilder(256);
         sb.append('[');
         for (int i = 0; i < n; ++i)
         {
            if (i > 0)
               sb.append(", ");
            sb.append(getText(componentContext, list.get(i)));
         }
         if (size > 3)
            sb.append(", \u2026");
         sb.append(']');
         return sb.toString();
      }
      return value.toString();
   }

   public static void renderPair(@NotNull RenderContext renderContext, @NotNull Pair<String, String> pair)
      throws IOException
   {
      final Writer out = renderContext.getOut();
      // Both parts are HTML-escaped. The second part is dimmed, and the " - " separator appears
      // only when both parts are present. For example, ("A", "B") gives "A<span class="dim"> -
      // B</span>".
      if (pair.getFirst() != null)
         out.append(StringEscapeUtils.escapeHtml(pair.getFirst()));
      if (pair.getSecond() != null)
      {
         out.append("<span class=\"dim\">");
         if (pair.getFirst() != null)
            out.append(" - ");
         out.append(StringEscapeUtils.escapeHtml(pair.getSecond()));
         out.append("</span>");
      }
   }

   public static void renderHelpButton(@NotNull RenderContext renderContext, @NotNull String fqId)
      throws IOException
   {
      final Writer out = renderContext.getOut();
      // The help key is "view|" followed by the fully qualified id; no button is written when no
      // help script is found.
      final String helpScript = ComponentUtils.getHelpScript(renderContext.getContextPath(), "view|" + fqId);
      if (helpScript != null)
      {
         final Locale locale = renderContext.getLocale();
         // The script is HTML-escaped because it sits inside the onclick attribute value.
         out.append("<input type=\"button\" name=\"help\" value=\"").append(Constants.I18N.getHtmlString(locale, "help")).append("\" onclick=\"").append(StringEscapeUtils.escapeHtml(helpScript)).append("\"/>");
      }
   }

   @NotNull
   public static Color getUnconfiguredColor(@NotNull ComponentContext componentContext)
   {
      // The theme must define an "unconfigured" style with a color; both conditions are checked
      // only by assertions.
      final ThemeObject themeObject = componentContext.getTheme().get("/theme/style[@name=\"unconfigured\"]");
      assert themeObject != null : "Missing style: unconfigured";
      final Color color = themeObject.getColor();
      assert color != null : "Missing color in style: unconfigured";
      return color;
   }

   @Nullable
   public static Background getBackground(@NotNull ComponentContext componentContext, @NotNull View view)
   {
      final ConfigDataObject config = view.getConfiguration();
      if (config == null)
      {
         return null;
      }
      final ConfigDataObject backgroundDO = config.getDataObject("background");
      if (backgroundDO == null)
      {
         return null;
      }
      // Each of the three properties is evaluated on its own, and a failure is logged and treated
      // as unset, so one bad property does not hide the others.
      Color color = null;
      try
      {
         color = PropertyAccessor.getColor(componentContext, backgroundDO, "color");
      }
      catch (RuntimeValueException e)
      {
         LOG.warn("Can't evaluate background color property", e);
      }
      catch (RuntimeException e)
      {
         LOG.warn("Can't evaluate background color property", e);
      }
      Color minusculeColor = null;
      try
      {
         minusculeColor = PropertyAccessor.getColor(componentContext, backgroundDO, "minusculeColor");
      }
      catch (RuntimeValueException e)
      {
         LOG.warn("Can't evaluate minuscule color property", e);
      }
      catch (RuntimeException e)
      {
         LOG.warn("Can't evaluate minuscule color property", e);
      }      
      String url = null;
      try
      {
         url = PropertyAccessor.getImageUrl(componentContext, backgroundDO, "image");
      }
      catch (RuntimeValueException e)
      {
         LOG.warn("Can't evaluate background image property", e);
      }
      catch (RuntimeException e)
      {
         LOG.warn("Can't evaluate background image property", e);
      }
      // Null is returned only when the color, the minuscule color and the image URL are all unset.
      if (color == null && url == null && minusculeColor == null)
      {
         return null;
      }
      // Reached only when at least one property is set; the repeat setting is read from the nested
      // repeat object's "value" string.
      final String repeat = backgroundDO.getDataObject("repeat").getString("value");
      return new BackgroundImpl(url, repeat, color, minusculeColor);
   }

   public static synchronized JCEncodeComponent.Encoding getPNGEncoder()
   {
      // The system property is read only on the first call. "jclass" selects the JClass encoder,
      // and any other value or no value selects the default PNG encoder. The method is
      // synchronized, so concurrent first calls agree on one choice, and later changes to the
      // property are ignored.
      if (pngEncoder == null)
      {
         final String encoderString = System.getProperty("com.raldaro.wcf.PNGEncoder");
         if ("jclass".equals(encoderString))
         {
            pngEncoder = JCEncodeComponent.PNG_JCLASS;
            if (LOG.isTraceEnabled())
               LOG.trace("Using jclass PNG encoder");
         }
         else
         {
            pngEncoder = JCEncodeComponent.PNG;
            if (LOG.isTraceEnabled())
               LOG.trace("Using sun PNG encoder");
         }
      }
      
      return pngEncoder;
   }
   
   @Nullable
   public static Object getObjectForContext(@Nullable Object object, boolean skipNonDataObject)
   {
      // Only a non-empty list is wrapped; an empty list falls through and is treated like any
      // other value.
      if (object instanceof List && !((List) object).isEmpty())
          return new ListRuntimeValueImpl.Builder()
            .parameters(((List) object)).build();
            
      //TimeRange is excluded from data object runtime values
      if (object instanceof DataObject && !(object instanceof TimeRange) && ((DataObject) object).getDataSourceType() != null)
         return new DataObjectRuntimeValueImpl((DataObject) object);
      
      // Values that are neither wrapped lists nor data objects with a data source type are
      // returned unchanged, or null when skipNonDataObject is set.
      return skipNonDataObject ? null : object;
   }

   @NotNull
   public static RuntimeValue createRuntimeValueForText(@NotNull String text, @NotNull Module module)
   {
      // User modules keep the text as a plain string value; other modules store it as a module
      // string with the "plain." key prefix and refer to it by key.
      if (module.isUser())
      {
         return new StringRuntimeValueImpl(text);
      }
      // The key is the module's fully qualified id, a dot, and the key returned by
      // addStringWithKeyPrefix. For example, module id "m" and returned key "plain.k" give
      // "m.plain.k".
      final String key = module.getFullyQualifiedId() + '.' + module.addStringWithKeyPrefix("plain.", text);
      final I18nRuntimeValue rv = new I18nRuntimeValueImpl();
      rv.setKey(key);
      return rv;
   }

   @NotNull
   public static Dimension parseSizeParameters(@NotNull ComponentContext componentContext, @NotNull ViewComponent viewComponent)
   {
      int width = 0;
      int height = 0;

      // Parameters go through Integer.parseInt, so non-numeric text throws NumberFormatException.
      // A value above MAX_IMAGE_SIZE gives MAX_IMAGE_SIZE. A missing, zero or negative value falls
      // back to the preferred size. Without a config, it stays 0.
      final String wide = componentContext.getParameter("width");
      if (wide != null)
         width = Math.min(Integer.parseInt(wide), MAX_IMAGE_SIZE);
      final String high = componentContext.getParameter("height");
      if (high != null)
         height = Math.min(Integer.parseInt(high), MAX_IMAGE_SIZE);

      final ConfigDataObject config = viewComponent.getConfiguration();
      if (config != null)
      {
         final ComponentSizing sizing = (ComponentSizing) config.get("sizing");
         assert sizing != null : "The value of sizing should not be null";
         // The preferred size replaces only a non-positive value. For example, width=300 with no
         // height gives 300 by the preferred height.
         if (width <= 0)
            width = sizing.getPreferredWidth();
         if (height <= 0)
            height = sizing.getPreferredHeight();
      }

      return new Dimension(width, height);
   }

   public static void renderSizingPane(@NotNull Writer scriptOut, @NotNull String guid, @NotNull ViewComponent viewComponent)
      throws IOException
   {
      // Uses "_sp" as the default suffix for the pane id.
      ComponentUtils.renderSizingPane(scriptOut, guid, "_sp", viewComponent);
   }

   public static void renderSizingPane(@NotNull Writer scriptOut, @NotNull String guid, @NotNull String suffix, @NotNull ViewComponent viewComponent)
      throws IOException
   {
      final ConfigDataObject config = viewComponent.getConfiguration();
      ComponentSizing sizing = null;
      if (config != null && config.getType().hasProperty("sizing"))
         sizing = (ComponentSizing) config.get("sizing");

      // Writes "new SizingPane('<guid><suffix>', {width options}, {height options})" and a
      // newline. Both option objects stay empty when the configuration has no sizing property.
      scriptOut.append("new SizingPane('").append(guid).append(suffix).append("', {");

      if (sizing != null)
         renderSizingOptions(scriptOut, sizing.getWidthOptions());
      scriptOut.append("}, {");
      if (sizing != null)
         ComponentUtils.renderSizingOptions(scriptOut, sizing.getHeightOptions());

      scriptOut.append("})\n");
   }

   private static void renderSizingOptions(@NotNull Writer scriptOut, @NotNull SizingOptions options)
      throws IOException
   {
      // Enum constants are written as quoted names, and the sizes as numbers; maximum is added
      // only when it is set.
      scriptOut.append("behaviour: '").append(options.getBehaviour().name()).append("', ").append("alignment: '").append(options.getAlignment().name()).append("', ").append("preferred: ").append(options.getPreferred().toString()).append(", ").append("minimum: ").append(options.getMinimum().toString());
      final Integer maximum = options.getMaximum();
      if (maximum != null)
      {
         scriptOut.append(", ").append("maximum: ").append(maximum.toString());
      }
   }   
   
   /**
    * Read once, in the static initialiser when the class is loaded, and null when the global
    * setting is missing.
    */
   public static final String TIMERANGE_RENDERER_ID;
   static
   {
      // LOG is declared above this block, so it is already initialised when the error is logged;
      // static initialisers run in textual order.
      final CustomSettings globalSettings = CustomSettings.getGlobalSettings();
      TIMERANGE_RENDERER_ID = globalSettings.getOption("default_report_builder_timerange_renderer");
      if (TIMERANGE_RENDERER_ID == null)
         LOG.error("Configuration Error:  Global setting for default timeRange renderer not found.");
   }

}
