/*
 * Turns SQL text into syntax-highlighted HTML markup or styled PDF text. Settings are read from
 * the tree config root into fields, and each render call gets its text either from the evaluated
 * sql property or from the passed value, with list values joined by newlines. SQLParser.parseSQL
 * turns that text into XML made of CHUNK, TOKEN and COMMENT elements, and a streaming reader walks
 * it while keeping line and column counters, so that breaks and spacing are rebuilt from the line,
 * col and size attributes. A shared contents buffer mirrors the emitted plain text to enforce
 * maxChars. When the parser returns nothing, HTML falls back to escaped raw text and PDF falls
 * back to plain lines.
 */
package com.raldaro.wcf.components.renderer.sql;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.renderers.BaseRenderer;
import com.raldaro.wcf.core.theme.ThemeUtils;
import com.raldaro.wcf.core.types.FontSize;
import com.raldaro.wcf.core.types.FontStyle;
import com.raldaro.wcf.datasupport.util.XMLStreamUtils;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;
import com.raldaro.wcf.portal.sqlparser.SQLParser;
import com.raldaro.wcf.services.sqlparser.DatabaseType;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renders SQL text with syntax highlighting as HTML or PDF.
 *
 */
public class SqlRenderer extends BaseRenderer {
   private static final Log  LOG = LogFactory.getLog(SqlRenderer.class);

   /** Maps the color palette to the sql parser components. */
   private static final String[][] CATALOGUE = new String[][] {
      { "1", "identifier" },
      { "10", "punctuation" },
      { "12", "literal" },
      { "9", "label" },
      { "8", "text" },
      { "3", "other" }
   };
   /**
    * Tokens of this category keep the base PDF style, with no theme composition.
    */
   private static final String    KEYWORD    = "keyword";
   /**
    * Category used for COMMENT elements, which carry their text in the element body rather than in
    * a value attribute.
    */
   private static final String    COMMENT    = "comment";
   /**
    * Category given to the " ... " placeholder that stands in for an abbreviated list.
    */
   private static final String    ABBREVIATION    = "abbreviation";
   /**
    * Serves both as the config key for the SQL runtime value and as the prefix of HTML class
    * names, so the keyword category gives the class "sqlkeyword".
    */
   private static final String    SQL_PROPERTY       = "sql";


   /**
    * Passed unchanged to every parseSQL call.
    */
   private Map<String, String> formatOptions = new HashMap<String, String>();

   /**
    * When set, its evaluated value replaces whatever value the caller passes in.
    */
   private RuntimeValue sql;

   private DatabaseType dataBaseType;

   /**
    * A non-normal font size or style adds a theme palette in PDF output and a CSS class in HTML
    * output.
    */
   private FontSize     fontSize;
   private FontStyle    fontStyle;

   /**
    * Cap on the characters counted in the contents buffer; zero or a negative value means no
    * limit.
    */
   private int                maxChars   = 0;
   private boolean            useAbbreviation;
   /**
    * When true, a gap of any number of lines between tokens becomes a single space, and the HTML
    * output is not wrapped in pre.
    */
   private boolean            singleLine = true;
   private boolean            reportFormatError;
   /**
    * When true, every CHUNK is rendered; when false, only chunks whose status attribute is "ok"
    * are rendered. The flag is also passed to the parser.
    */
   private boolean            partialRendering = true;

   /*
    * (non-Javadoc)
    *
    * @see
    * com.raldaro.wcf.core.renderers.BaseRenderer#setPropertiesFromTreeConfigRoot
    * (com.raldaro.wcf.core.component.ComponentContext,
    * com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject)
    */
   @Override
   protected void setPropertiesFromTreeConfigRoot(@NotNull final ComponentContext componentContext,
                                                  @NotNull final ConfigDataObject rootConfig) {
      // The sql field is only assigned when the property is set, so an earlier value survives a
      // config that lacks it.
      if (rootConfig.isSet(SQL_PROPERTY)) {
         sql = (RuntimeValue) rootConfig.get(SQL_PROPERTY);
      }
      this.fontSize = rootConfig.getEnumValue("font-size", FontSize.class);
      this.fontStyle = rootConfig.getEnumValue("font-style", FontStyle.class);
      this.dataBaseType = rootConfig.getEnumValue("databaseType", DatabaseType.class);

      // Optional properties are read only when the config type declares them; otherwise the field
      // initialisers apply, namely maxChars 0, singleLine true and partialRendering true.
      final ConfigType type = rootConfig.getType();
      if (type.hasProperty("reportFormatError")) {
         this.reportFormatError = rootConfig.getBoolean("reportFormatError");
      }
      if (type.hasProperty("maxChars")) {
         this.maxChars = rootConfig.getInt("maxChars");
      }
      if (rootConfig.getType().hasProperty("partialRendering")) {
         this.partialRendering = rootConfig.getBoolean("partialRendering");
      }
      if (type.hasProperty("singleLine")) {
         try {
            // Read through PropertyAccessor with the component context; if evaluation fails, the
            // warning is logged and singleLine keeps its previous value.
            this.singleLine = PropertyAccessor.getBoolean(componentContext, rootConfig, "singleLine");
         } catch (final RuntimeValueException e) {
            LOG.warn("Error accessing property static boolean singleLine value ", e);
         }
      }
      if (type.hasProperty("useAbbreviation")) {
         try {
            this.useAbbreviation = PropertyAccessor.getBoolean(componentContext, rootConfig, "useAbbreviation");
         } catch (final RuntimeValueException e) {
            LOG.warn("Error accessing property static boolean useAbbreviation value ", e);
         }
      }
   }

   /**
    * Returns the SQL text, taken from the sql property when set, with list elements joined by new lines.
    */
   @NotNull
   protected String getRenderedTextImpl(@NotNull final ComponentContext componentContext,
                                        @Nullable Object value, @Nullable final RenderConfig renderConfig) {
      // The sql property is evaluated on every call; if evaluation throws, the value passed by the
      // caller is used instead.
      if (this.sql != null) {
         try {
            value = this.sql.getValue(componentContext);
         } catch (final RuntimeValueException e) {
            LOG.warn("Error evaluating sql property", e);
         }
      }
      final String text;
      // List elements go through renderOneTextElement, so ["SELECT 1", null, 5] becomes "SELECT
      // 1\n\n5".
      if (value instanceof List) {
         final StringBuilder listSB = new StringBuilder(256);
         boolean first = true;
         for (final Object listValue: ((List<Object>) value)) {
            if (first) {
               first = false;
            } else {
               listSB.append("\n");
            }
            listSB.append(renderOneTextElement(listValue));
         }
         text = listSB.toString();
      } else {
         text = renderOneTextElement(value);
      }
      return text;
   }

   /**
    * Renders the SQL as highlighted HTML.
    */
   protected void renderHTMLImpl(@NotNull final RenderContext renderContext,
                                 @NotNull final Appendable out,
                                 @Nullable final Object value,
                                 @Nullable final RenderConfig renderConfig)
         throws IOException {
      // A null value goes to the null renderer and is never parsed.
      if (value == null) {
         final NullRenderer nullRenderer = RendererManager.getNullRenderer(renderContext, null, true, false);
         nullRenderer.renderHTML(renderContext, out, null);
      } else {
         final String sqlString = getRenderedTextImpl(renderContext, value, renderConfig);
         // Blank text produces a single space and skips parsing entirely.
         if (StringUtils.isBlank(sqlString)) {
            out.append(" ");
         } else {
            outputAsHTML(out, sqlString, this.dataBaseType);
         }
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void renderPDFImpl(@NotNull final RenderPDFContext pdfContext,
                                @Nullable final Object value,
                                @Nullable final RenderConfig renderConfig)
            throws IOException {
      // The context's original style is kept so that both exit paths below can restore it.
      final JCTextStyle style = pdfContext.getPDFTextStyle();

      // Works on a clone, so changing the font family and composing theme palettes leave the
      // context's own style object unchanged.
      JCTextStyle temp_style = (JCTextStyle)style.clone();
      temp_style.setFontFamily("Monospaced");

      // The theme path uses the enum's string form as the palette name, so each non-normal style
      // picks its own palette from the theme.
      if (this.fontStyle != FontStyle.normal) {
         final String path = "/theme/style[@name=\"font-style\"]/palette[@name=\"" + this.fontStyle + "\"]";
         temp_style = ThemeUtils.composeStyle(pdfContext.getTheme(), temp_style, path);
      }

      if (this.fontSize != FontSize.normal) {
         final String path = "/theme/style[@name=\"font-size\"]/palette[@name=\"" + this.fontSize + "\"]";
         temp_style = ThemeUtils.composeStyle(pdfContext.getTheme(), temp_style, path);
      }

      // Becomes the current style, so text rendered without a category, including fallback text,
      // uses this monospaced base.
      pdfContext.setPDFTextStyle(temp_style);

      // The previous render config is saved so it can be restored; the caller's config is in force
      // while rendering.
      final RenderConfig rc = pdfContext.getRenderConfig();
      pdfContext.setRenderConfig(renderConfig);

      // The null path hands the saved previous config to the null renderer and restores config and
      // style before its early return.
      if (value == null) {
         final NullRenderer nullRenderer = RendererManager.getNullRenderer(pdfContext, null, true, false);
         nullRenderer.renderPDF(pdfContext, null, rc);
         pdfContext.setRenderConfig(rc);
         pdfContext.setPDFTextStyle(style);
         return;
      }

      try {
         final String sqlString = getRenderedTextImpl(pdfContext, value, renderConfig);

         if (StringUtils.isBlank(sqlString)) {
            pdfContext.renderText(" ");
         } else if (!outputSqlToPdf(pdfContext, temp_style, sqlString, this.dataBaseType)) {
            if (!sqlString.contains("\n")) {
               pdfContext.renderText(sqlString);
            } else {
               final String[] tokens = sqlString.split("\n");
               int i = 1;
               for (final String token : tokens) {
                  pdfContext.renderText(token);
                  if (i < tokens.length) {
                     pdfContext.getPDFCurrentFrame().newLine(pdfContext.getPDFTextStyle());
                  }
                  i++;
               }
            }
         }
      } catch (final EndOfFrameException eofe) {
         LOG.warn("Error rendering text to PDF: \"" + value + "\".", eofe);
      }

      pdfContext.setRenderConfig(rc);
      pdfContext.setPDFTextStyle(style);
   }

   /**
    * Returns true only if at least one character reached the contents buffer, which tells the
    * caller whether to fall back to plain text.
    */
   private boolean outputSqlToPdf(@NotNull final RenderPDFContext pdfContext,
                                  @NotNull final JCTextStyle style,
                                  @NotNull final String sqlString,
                                  @NotNull final DatabaseType dbType)
         throws EndOfFrameException, IOException {
      final String value = SQLParser.parseSQL(dbType, sqlString, this.id, this.formatOptions, this.reportFormatError, this.partialRendering);
      // An empty parser result returns false before any reader is opened, so nothing has been
      // rendered yet.
      if (StringUtils.isEmpty(value)) {
         return false;
      }

      // Holds exactly the text sent to the PDF, padding spaces included; it drives the maxChars
      // checks and the return value.
      final StringBuilder contents = new StringBuilder(64);

      XMLStreamReader sr = null;
      try {
         sr = XMLStreamUtils.createXMLStreamReader(new StringReader(value));
         int eventType;
         int line = 1;

         while ((eventType = sr.next()) != XMLStreamConstants.END_DOCUMENT) {
            if (eventType == XMLStreamConstants.START_ELEMENT) {
               if ("CHUNK".equals(sr.getLocalName())
                     && (this.partialRendering || "ok".equals(sr.getAttributeValue(null, "status")))) {

                  // chunkCol is the column that indentation restarts from when a token begins a
                  // new line in multi-line mode.
                  int col = Integer.parseInt(sr.getAttributeValue(null, "col"));
                  final int chunkCol = col;

                  // Emits the breaks between the previous position and the chunk's own line
                  // attribute.
                  line = renderPDFNewLines(pdfContext, sr, contents, line, this.singleLine);

                  int tag;
                  do {
                     tag = sr.next();
                     if (tag == XMLStreamConstants.START_ELEMENT) {
                        final String name = sr.getLocalName();
                        if ("TOKEN".equals(name) || "COMMENT".equals(name)) {

                           // When a token moves to a later line, the column resets. Single-line
                           // mode uses the token's own col, so no padding follows the single
                           // space. Multi-line mode uses the chunk start, so with chunkCol 5 and
                           // token col 9 four spaces are emitted.
                           final int newLine = renderPDFNewLines(pdfContext, sr, contents, line, this.singleLine);
                           if (newLine > line) {
                              col = this.singleLine ? Integer.parseInt(sr.getAttributeValue(null, "col")) : chunkCol;
                           }
                           line = newLine;

                           // Returns the column just past this token, which is col plus size,
                           // ready for the next token's padding.
                           col = renderPDFWhiteSpaces(pdfContext, contents, sr, col);

                           if ("TOKEN".equals(name)) {
                              renderPDFContent(pdfContext,
                                               style,
                                               contents,
                                               sr.getAttributeValue(null, "cat"),
                                               StringEscapeUtils.unescapeXml(sr.getAttributeValue(null, "value")));
                           } else {
                              // getElementText consumes the comment's body up to its end tag, so
                              // the next call to sr.next() continues after the COMMENT element.
                              renderPDFContent(pdfContext,
                                               style,
                                               contents,
                                               COMMENT,
                                               StringEscapeUtils.unescapeXml(sr.getElementText()));
                           }
                        }
                        else if (("COLUMN_LIST".equals(name) || "SELECT_LIST".equals(name) || "ASSIGN_LIST".equals(name)) && this.useAbbreviation) {
                           // With abbreviation on, the whole list element is skipped and replaced
                           // by " ... ". count tracks nested elements of the same name, so for a
                           // SELECT_LIST inside a SELECT_LIST count goes 1, 2, 1, and the
                           // placeholder is written only at the outer end tag.
                           int abbrLine = line;
                           int count = 1;
                           while (true) {
                              final int aTag = sr.next();
                              final String aName = (aTag == XMLStreamConstants.START_ELEMENT || aTag == XMLStreamConstants.END_ELEMENT)
                                    ? sr.getLocalName() : null;
                              if (aTag == XMLStreamConstants.END_ELEMENT && (name.equals(aName))) {
                                 if (count == 1) {
                                      renderPDFContent(pdfContext, style, contents, ABBREVIATION, " ... ");
                                      line = abbrLine;
                                      break;
                                 } else {
                                      count--;
                                 }
                              } else if (aTag==XMLStreamConstants.START_ELEMENT) {
                                 if ("TOKEN".equals(aName)) {
                                    col += Integer.parseInt(sr.getAttributeValue(null, "col")) +
                                           Integer.parseInt(sr.getAttributeValue(null, "size"));

                                    final int aLine = Integer.parseInt(sr.getAttributeValue(null, "line"));
                                    if (aLine > abbrLine) {
                                       abbrLine++;
                                    }
                                 }
                                 else if (name.equals(aName)) {
                                    count++;
                                 }
                              }
                           }
                        }
                     }
                     // leave the chunk at its end or once there are too many characters
                  } while ((tag != XMLStreamConstants.END_ELEMENT || !"CHUNK".equals(sr.getLocalName()))
                        && (this.maxChars <= 0 || contents.length() < this.maxChars));

               }
            }
         }
      } catch (final XMLStreamException e) {
         // A malformed parser result is logged only at debug level; whatever was already rendered
         // stays, and the return value reflects it.
         if (LOG.isDebugEnabled()) {
            LOG.debug("XML parsing error", e);
         }
      } finally {
         // The reader is closed on every path, including when parsing fails.
         XMLStreamUtils.closeQuietly(sr);
      }
      return contents.length() > 0;
   }

   /**
    * Starts from HTML-escaped raw SQL and switches to highlighted spans only when the parser
    * returns non-empty XML.
    */
   private void outputAsHTML(final Appendable out, final String sqlString, final DatabaseType dbType)
         throws IOException {
      final String xmlString = SQLParser.parseSQL(dbType, sqlString, this.id, this.formatOptions, this.reportFormatError, this.partialRendering);
      String stringValue = StringEscapeUtils.escapeHtml(sqlString);

      if (StringUtils.isNotEmpty(xmlString)) {
         assert xmlString != null;

         stringValue = getSqlHtmlString(xmlString);
      }

      // Multi-line output is wrapped in pre so that the newlines and padding spaces from
      // appendNewLines and appendWhiteSpaces are kept.
      if (!this.singleLine) {
         stringValue = "<pre class=\"maximized\" style=\"margin: 0px; overflow: auto\">" + stringValue + "</pre>";
      }

      // A wrapping span is written only when at least one font class applies; a null or normal
      // font setting adds no class.
      final Set<String> classes = new HashSet<String>();
      if (this.fontStyle != null && this.fontStyle != FontStyle.normal) {
         classes.add("font-style-" + this.fontStyle);
      }
      if (this.fontSize != null && this.fontSize != FontSize.normal) {
         classes.add("font-size-" + this.fontSize);
      }
      if (!classes.isEmpty()) {
         out.append("<span");
         if (!classes.isEmpty()) {
            out.append(" class=\"");
            out.append(StringUtils.join(classes.iterator(), ' '));
            out.append("\"");
         }
         out.append(">");
      }
      // A blank result becomes &nbsp; so the output is never empty.
      if (StringUtils.isBlank(stringValue)) {
         out.append("&nbsp;");
      } else {
         out.append(stringValue);
      }
      if (!classes.isEmpty()) {
         out.append("</span>");
      }
   }

   /**
    * A String is returned as is, null becomes an empty string, and any other object gives its
    * toString.
    */
   private static String renderOneTextElement(final Object value) {
      final String sValue;
      if (value instanceof String) {
         sValue = (String) value;
      } else {
         if (value == null) {
            sValue = "";
         } else {
            sValue = value.toString();
         }
      }
      return sValue;
   }

   /**
    * Follows the same walk as outputSqlToPdf, but appends spans to sb while contents mirrors the
    * visible text for maxChars. A parse error returns whatever was built so far.
    */
   private String getSqlHtmlString(@NotNull final String value)
         throws IOException {
      final StringBuilder sb = new StringBuilder(1024);

      final StringBuilder contents = new StringBuilder(64);

      XMLStreamReader sr = null;
      try {
         sr = XMLStreamUtils.createXMLStreamReader(new StringReader(value));
         int eventType;
         int line = 1;

         while ((eventType = sr.next()) != XMLStreamConstants.END_DOCUMENT) {

            if (eventType == XMLStreamConstants.START_ELEMENT) {
               if ("CHUNK".equals(sr.getLocalName())
                     && (this.partialRendering || "ok".equals(sr.getAttributeValue(null, "status")))) {

                  int col = Integer.parseInt(sr.getAttributeValue(null, "col"));
                  final int chunkCol = col;

                  // Line breaks before the chunk go only to sb, because appendNewLines never adds
                  // "\n" to contents.
                  line = appendNewLines(sb, contents, sr, line, this.singleLine);

                  int tag;
                  do {
                     tag = sr.next();

                     if (tag == XMLStreamConstants.START_ELEMENT) {
                        final String name = sr.getLocalName();
                        if ("TOKEN".equals(name) || "COMMENT".equals(name)) {

                           final int newLine = appendNewLines(sb, contents, sr, line, this.singleLine);
                           if (newLine > line) {
                              // Same column reset as the PDF path: the token's own col in
                              // single-line mode, the chunk start column otherwise.
                              col = this.singleLine ? Integer.parseInt(sr.getAttributeValue(null, "col")) : chunkCol;
                           }
                           line = newLine;

                           col = appendWhiteSpaces(sb, contents, sr, col);

                           if ("TOKEN".equals(name)) {
                              renderHTMLContent(sb, contents, sr.getAttributeValue(null, "cat"), StringEscapeUtils.unescapeXml(sr.getAttributeValue(null, "value")));
                           } else {
                              // getElementText reads the comment body up to its end tag, and the
                              // text is unescaped before renderHTMLContent escapes it again for
                              // HTML.
                              renderHTMLContent(sb, contents, COMMENT, StringEscapeUtils.unescapeXml(sr.getElementText()));
                           }
                        }
                        else if (("COLUMN_LIST".equals(name) || "SELECT_LIST".equals(name) || "ASSIGN_LIST".equals(name)) && this.useAbbreviation) {
                           // Skips the whole list element and writes one " ... " span in its
                           // place; count handles nested lists of the same name.
                           int abbrLine = line;
                           int count = 1;
                           while (true) {
                              final int aTag = sr.next();
                              final String aName = (aTag == XMLStreamConstants.START_ELEMENT || aTag == XMLStreamConstants.END_ELEMENT)
                                    ? sr.getLocalName() : null;
                              if (aTag == XMLStreamConstants.END_ELEMENT && (name.equals(aName))) {
                                 if (count == 1) {
                                      renderHTMLContent(sb, contents, ABBREVIATION, " ... ");

                                      line = abbrLine;
                                      break;
                                 } else {
                                      count--;
                                 }
                              } else if (aTag==XMLStreamConstants.START_ELEMENT) {
                                 if ("TOKEN".equals(aName)) {
                                    col += Integer.parseInt(sr.getAttributeValue(null, "col")) +
                                           Integer.parseInt(sr.getAttributeValue(null, "size"));

                                    final int aLine = Integer.parseInt(sr.getAttributeValue(null, "line"));
                                    if (aLine > abbrLine) {
                                       abbrLine++;
                                    }
                                 }
                                 else if (name.equals(aName)) {
                                    count++;
                                 }
                              }
                           }
                        }
                     }
                     // leave the chunk at its end or once there are too many characters
                  } while ((tag != XMLStreamConstants.END_ELEMENT || !"CHUNK".equals(sr.getLocalName()))
                        && (this.maxChars <= 0 || contents.length() < this.maxChars));

               }
            }
         }
      } catch (final XMLStreamException e) {
         if (LOG.isDebugEnabled()) {
            LOG.debug("XML parsing error", e);
         }
      } finally {
         XMLStreamUtils.closeQuietly(sr);
      }

      return sb.toString();
   }

   /**
    * Truncates to the remaining budget. With maxChars 10, contents of length 7 and value "SELECT",
    * index is 3 and "SEL" is written. Once contents already holds 10 characters, nothing is
    * written at all.
    */
   private void renderHTMLContent(@NotNull final StringBuilder sb,
                                  @NotNull final StringBuilder contents,
                                  @NotNull final String className,
                                  @Nullable String value) {
      if (this.maxChars > 0 && value != null) {
         final int cl = contents.length();
         if (cl >= this.maxChars) {
            return;
         }
         final int vl = value.length();
         final int index = cl + vl - this.maxChars;
         if (index > 0) {
            value = value.substring(0, vl - index);
         }
      }
      contents.append(value);

      // The class is the sql prefix plus the category, so a literal token gives class
      // "sqlliteral", and the value is HTML-escaped inside the span.
      sb.append("<span class=\"").append(SQL_PROPERTY).append(className).append("\">").append(
            StringEscapeUtils.escapeHtml(value)).append("</span>");
   }


   /**
    * Moves from line to the element's line attribute. Multi-line mode appends one "\n" per line
    * advanced, and single-line mode appends at most one space. A line that is not ahead of the
    * current one emits nothing, and the new line is returned either way.
    */
   private static int appendNewLines(@NotNull final StringBuilder sb,
                                     @NotNull final StringBuilder contents,
                                     @NotNull final XMLStreamReader sr,
                                     final int line,
                                     final boolean singleLine) {
      final int index = Integer.parseInt(sr.getAttributeValue(null, "line"));
      for (int i = 0; i < (index - line); i++) {
         if (singleLine) {
            appendWhiteSpace(sb, contents);
            return index;
         }

         sb.append("\n");
      }
      return index;
   }

   /**
    * Pads with spaces up to the element's col and returns the column after it. From col 4 to a
    * token at col 7 with size 6, three spaces are added and 13 is returned.
    */
   private static int appendWhiteSpaces(@NotNull final StringBuilder sb,
                                        @NotNull final StringBuilder contents,
                                        @NotNull final XMLStreamReader sr,
                                        final int col) {
      final int index = Integer.parseInt(sr.getAttributeValue(null, "col"));
      for (int i = 0; i < (index - col); i++) {
         appendWhiteSpace(sb, contents);
      }
      return index + Integer.parseInt(sr.getAttributeValue(null, "size"));
   }

   /**
    * The space goes to both buffers, so padding counts toward maxChars.
    */
   private static void appendWhiteSpace(@NotNull final StringBuilder sb, @NotNull final StringBuilder contents) {
      contents.append(" ");
      sb.append(" ");
   }


   /**
    * Applies the same maxChars truncation as renderHTMLContent. A token with an empty or keyword
    * category renders in the base style; any other category gets its theme palette composed onto a
    * clone, and the base style is restored after each token.
    */
   private void renderPDFContent(@NotNull final RenderPDFContext pdfContext,
                                 @NotNull final JCTextStyle style,
                                 @NotNull final StringBuilder contents,
                                 @NotNull final String cat,
                                 @Nullable String value)
      throws EndOfFrameException {

      if (value == null) {
         return;
      }

      if (this.maxChars > 0) {
         final int cl = contents.length();
         if (cl >= this.maxChars) {
            return;
         }
         final int vl = value.length();
         final int index = cl + vl - this.maxChars;
         if (index > 0) {
            value = value.substring(0, vl - index);
         }
      }

      assert value != null: "Wrong assumption the value is null";

      contents.append(value);

      JCTextStyle temp_style = (JCTextStyle)style.clone();

      if (StringUtils.isEmpty(cat) || KEYWORD.equals(cat)) {
         // nothing
      } else {
         temp_style = ThemeUtils.composeStyle(pdfContext.getTheme(), temp_style, getPDFStylePath(cat));
         pdfContext.setPDFTextStyle(temp_style);
      }

      pdfContext.renderText(value);
      pdfContext.setPDFTextStyle(style);
   }


   /**
    * PDF counterpart of appendNewLines: renderNewLine is called once per line advanced, or a
    * single space is rendered in single-line mode.
    */
   private static int renderPDFNewLines(@NotNull final RenderPDFContext pdfContext,
                                        final XMLStreamReader sr,
                                        @NotNull final StringBuilder contents,
                                        final int line,
                                        final boolean singleLine) throws EndOfFrameException {
      final int index = Integer.parseInt(sr.getAttributeValue(null, "line"));
      for (int i = 0; i < (index - line); i++) {
         if (singleLine) {
            renderPDFWhiteSpace(pdfContext, contents);
            return index;
         }

         pdfContext.renderNewLine();
      }
      return index;
   }

   /**
    * PDF counterpart of appendWhiteSpaces; it returns col plus size for the next element.
    */
   private static int renderPDFWhiteSpaces(@NotNull RenderPDFContext pdfContext,
                                           @NotNull final StringBuilder contents,
                                           @NotNull final XMLStreamReader sr,
                                           final int col) throws EndOfFrameException {
      final int index = Integer.parseInt(sr.getAttributeValue(null, "col"));
      for (int i = 0; i < (index - col); i++) {
         renderPDFWhiteSpace(pdfContext, contents);
      }
      return index + Integer.parseInt(sr.getAttributeValue(null, "size"));
   }

   private static void renderPDFWhiteSpace(@NotNull RenderPDFContext pdfContext,
                                           @NotNull final StringBuilder contents) throws EndOfFrameException {
      contents.append(" ");
      pdfContext.renderText(" ");
   }

   private static String getPDFStylePath(final String value) {
      String key = null;
      for (final String[] pair: CATALOGUE) {
         if (value.equals(pair[1])) {
            key = pair[0];
         }
      }

      final StringBuilder path = new StringBuilder(64);
      path.append("/theme/style[@name=\"componentPalette\"]/palette[@name=\"");

      if (null == key) {
         path.append("1\"]");
      } else {
         path.append(key).append("\"]/palette[@name=\"").append(key).append(".4\"]");
      }

      return path.toString();
   }
}
