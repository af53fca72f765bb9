/*
 * Builds a JavaScript "return ..." expression that calls a Portal client function with a path and
 * a query string of parameters, optionally guarded by a confirm dialog. The type picks the
 * function: fireAction, setupDwell or submitActionForm. Parameters are kept in call order in a map
 * created lazily, and setParameter can be chained. render and toEscapedString join parameters with
 * "&amp;" for use inside HTML attributes, while toString joins them with a plain "&".
 */
package com.raldaro.wcf.portal.util;

import com.raldaro.wcf.core.component.ActionScriptHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class PortalActionScriptHandler implements ActionScriptHandler {
   private static final Log LOG = LogFactory.getLog(PortalActionScriptHandler.class);

   private final Type type;
   private final String path;
   private String confirmation;
   /**
    * Null until the first setParameter. Because it is a LinkedHashMap, a repeated name overwrites
    * the value but keeps its first position.
    */
   private Map<String, Parameter> parameters;

   public PortalActionScriptHandler(@NotNull Type type, @NotNull String path) {
      this.type = type;
      this.path = path;
   }

   public PortalActionScriptHandler(@NotNull Type type, @NotNull String path, @NotNull String action) {
      this.type = type;
      this.path = path;
      // Storing the action under "_action" also stops render from adding ".act" to the path.
      setParameter("_action", action);
   }

   public void setConfirmation(String confirmation) {
      this.confirmation = confirmation;
   }

   @NotNull
   public ActionScriptHandler setParameter(@NotNull String name, @NotNull String value) {
      return setParameter(name, value, false);
   }

   @NotNull
   public ActionScriptHandler setParameter(@NotNull String name, @NotNull String value, boolean scriptExpression) {
      if (parameters == null) parameters = new LinkedHashMap<String, Parameter>();
      parameters.put(name, new Parameter(name, value, scriptExpression));
      return this;
   }

   public void clearParameters() {
      if (parameters != null) parameters.clear();
   }

   public void removeParameter(@NotNull String name) {
      if (parameters != null) parameters.remove(name);
   }

   public void render(@NotNull Appendable out) throws IOException {
      // Parameters are separated by "&amp;" so the script can sit inside an HTML attribute;
      // toString uses a plain "&" instead.
      render(out, "&amp;");
   }

   public String toString() {
      StringBuilder sb = new StringBuilder(80);
      try {
         render(sb, "&");
      } catch (IOException e) {
         // StringBuilder shouldn't throw
      }
      return sb.toString();
   }

   @NotNull
   public String toEscapedString() {
      StringBuilder sb = new StringBuilder(80);
      try {
         render(sb, "&amp;");
      } catch (IOException e) {
         // StringBuilder shouldn't throw
      }
      return sb.toString();
   }

   private void render(Appendable out, String sep) throws IOException {
      String start = null;
      switch (type) {
      case normal:
         start = "Portal.fireAction('";
         break;
      case dwell:
         start = "Portal.setupDwell(this, '";
         break;
      case form:
         start = "Portal.submitActionForm(form, '";
         break;
      }

      out.append("return ");

      if (confirmation != null) {
         // escape for the JavaScript string literal first, then for the surrounding HTML
         out.append("confirm('").append(StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript(confirmation))).append("') && ");
      }

      out.append(start).append(path);
      // Example: path "reports/view" with no "_action" parameter becomes "reports/view.act"; once
      // "_action" is set, the path is written unchanged.
      if (parameters == null || !parameters.containsKey("_action")) out.append(".act");
      out.append("', '");

      // Example: type normal, path "a" and parameter x = "1 2" render as "return
      // Portal.fireAction('a.act', 'x=1+2', event)", since URLEncoder turns a space into "+".
      if (parameters != null) {
         Iterator<Parameter> it = parameters.values().iterator();
         while (it.hasNext()) {
            Parameter p = it.next();
            p.render(out);
            // The separator goes only between parameters, so the query string never ends with one.
            if (it.hasNext()) {
               out.append(sep);
            }
         }
      }

      out.append("', event)");
   }

   private static class Parameter {
      private static final String ENCODING = "UTF-8";
      private final String name;
      private final String value;
      private final boolean scriptExpression;

      public Parameter(String name, String value, boolean scriptExpression) {
         this.name = name;
         this.value = value;
         this.scriptExpression = scriptExpression;
      }

      public void render(Appendable out) throws IOException {
         try {
            // The name is always URL-encoded, even when the value is a script expression.
            String n = URLEncoder.encode(name, ENCODING);
            if (scriptExpression) {
               // This closes the surrounding string literal, concatenates the expression and
               // reopens the literal. Example: name "id" with value "row.id" produces "id=' +
               // row.id + '".
               out.append(n).append("=' + ").append(value).append(" + '");
            } else {
               String v = URLEncoder.encode(value, ENCODING);
               out.append(n).append('=').append(v);
            }
         } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support; if this path were taken,
            // nothing would be written for this parameter.
            LOG.error("Error encoding URL parameter: " + name, e);
         }
      }
   }
}
