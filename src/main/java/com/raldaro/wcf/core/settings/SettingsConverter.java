package com.raldaro.wcf.core.settings;

import com.raldaro.wcf.core.module.converter.ConverterException;
import com.raldaro.wcf.core.settings.converter.BaseSettingsConverter;
import com.raldaro.wcf.core.settings.converter.SettingsConverter2000;
import com.raldaro.wcf.core.settings.converter.SettingsConverter2001;
import com.raldaro.wcf.core.settings.converter.SettingsConverter2002;
import com.raldaro.wcf.core.settings.converter.SettingsConverter2003;
import com.raldaro.wcf.core.settings.converter.SettingsConverter2004;
import com.raldaro.wcf.core.settings.converter.SettingsConverter3000;
import com.raldaro.wcf.core.settings.converter.SettingsConverter3001;
import com.raldaro.wcf.core.settings.converter.SettingsConverter3002;
import com.raldaro.wcf.core.settings.converter.SettingsConverter3003;
import com.raldaro.wcf.core.settings.converter.SettingsConverter3004;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Converts old type settings into new type settings.
 * 
 */
@SuppressWarnings( {"StaticMethodOnlyUsedInOneClass"})
public class SettingsConverter {

  private static final Log LOG = LogFactory.getLog(SettingsConverter.class);

  // Ordered from oldest to newest. Every converter from the matched version to the end runs in
  // turn, so new entries belong at the end.
  private static final Object[][] CONVERTERS = new Object[][]{
      {"2.0", new SettingsConverter2000()},
      {"2.1", new SettingsConverter2001()},
      {"2.2", new SettingsConverter2002()},
      {"2.3", new SettingsConverter2003()},
      {"2.4", new SettingsConverter2004()},
      {"3.0", new SettingsConverter3000()},
      {"3.1", new SettingsConverter3001()},
      {"3.2", new SettingsConverter3002()},
      {"3.3", new SettingsConverter3003()},
      {"3.4", new SettingsConverter3004()},
  };

  private SettingsConverter() {
  }

  /**
   * Converts an old type settings InputStream into a new type settings InputStream.
   *
   * @param is the old type InputStream
   * @param defaultVersion the version to assume if the document declares none
   * @param warnings a list with warnings, may be empty
   * @return the new type InputStream or null if no conversion was necessary
   * @throws ConverterException if there was an error converting the old type InputStream
   * @throws IOException if there was an I/O errors
   */
  @Nullable
  public static InputStream convert(@NotNull InputStream is, @NotNull String defaultVersion, @NotNull List<String> warnings) throws ConverterException, IOException {
    SAXBuilder builder = new SAXBuilder();
    // do not resolve external entities
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    // Also skip fetching an external DTD, so parsing needs only the given stream.
    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    Document doc;
    try {
      doc = builder.build(is);
    } catch (JDOMException e) {
      throw new ConverterException("Error loading document", e);
    } finally {
      // The input stream is always closed here, on success or failure, so callers must not reuse
      // it.
      IOUtils.closeQuietly(is);
    }
    Element root = doc.getRootElement();

    String version = root.getAttributeValue("version");
    if (version == null) {
      version = defaultVersion;
    }

    int i;
    // An unknown version leaves i at CONVERTERS.length, so no converter runs and only the version
    // attribute is rewritten.
    for (i = 0; i < CONVERTERS.length; i++) {
      if (version.equals(CONVERTERS[i][0])) {
        break;
      }
    }

    boolean changed = false;
    // Example: version "2.4" runs 2004 and then 3000 to 3004, six converters in all. Version "3.4"
    // runs 3004 only.
    for (; i < CONVERTERS.length; i++) {
      BaseSettingsConverter converter = (BaseSettingsConverter)CONVERTERS[i][1];
      if (converter.convert(root, warnings)) {
        changed = true;
      }
    }

    // Stamping the current version counts as a change, so any document not at "3.5" is written out
    // again.
    if (!"3.5".equals(version)) {
      root.setAttribute("version", "3.5");
      changed = true;
    }

    if (!changed) {
      // null means the document was already current. The caller still has only the closed original
      // stream.
      return null;
    }

    // The converted document is serialized in memory with the default output format.
    XMLOutputter fmt = new XMLOutputter();
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    fmt.output(doc, os);
    os.close();
    return new ByteArrayInputStream(os.toByteArray());

  }

  /**
   * Converts an old type settings InputStream into a new type settings InputStream.
   *
   * @param is the old type InputStream
   * @param defaultVersion the version to assume if the document declares none
   * @return the new type InputStream or null if no conversion was necessary
   * @throws ConverterException if there was an error converting the old type InputStream
   * @throws IOException if there was an I/O errors
   */
  @Nullable
  public static InputStream convert(@NotNull InputStream is, @NotNull String defaultVersion) throws ConverterException, IOException {
    // The warnings are collected and logged as one combined warning instead of being returned.
    List<String> warnings = new ArrayList<String>();
    InputStream out = convert(is, defaultVersion, warnings);
    if (!warnings.isEmpty()) {
      StringBuilder sb = new StringBuilder(256);
      sb.append("Some errors were encountered during the conversion:");
      for (String s : warnings) {
        sb.append("\n\t").append(s);
      }
      LOG.warn(sb.toString());
    }
    return out;
  }

}
