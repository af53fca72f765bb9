package com.raldaro.wcf.core.module;

import com.raldaro.wcf.core.data.factory.impl.WritableDataObjectFactoryImpl;
import com.raldaro.wcf.core.module.base.ModuleFactoryImpl;
import com.raldaro.wcf.core.module.converter.BaseConverter;
import com.raldaro.wcf.core.module.converter.ConversionTarget;
import com.raldaro.wcf.core.module.converter.ConverterException;
import com.raldaro.wcf.core.module.converter.FileTarget;
import com.raldaro.wcf.core.module.converter.LegacyConverter;
import com.raldaro.wcf.core.util.JDOMWriter;
import com.raldaro.wcf.core.util.Version;
import com.raldaro.wcf.core.util.collections.SortedProperties;
import com.raldaro.wcf.core.util.jibx.JiBXSerializer;
import com.raldaro.wcf.proto3.PrototypeContextListener;
import com.raldaro.wcf.prototype.ExtensionContextImpl;
import com.raldaro.wcf.services.Registry;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jibx.runtime.JiBXException;

/**
 * Static utility that upgrades a module's XML and optional strings file to the current version. It
 * runs one converter per version step in order.
 */
public class ModuleConverter {
  //----------------------------------------------------------------------------
  // Member Variables

  static {
    // Run from the command line, no web start has set the extension context. One is started here
    // with the services that the web start registers, the module factory and the data object factory.
    try {
      Registry.getContext();
    } catch (IllegalStateException e) {
      ExtensionContextImpl context = new ExtensionContextImpl();
      PrototypeContextListener.loadExtensions(context);
      context.register(new ModuleFactoryImpl());
      Registry.setContext(context);
      context.register(new WritableDataObjectFactoryImpl());
    }
  }

  private static final ModuleFactory FACTORY =
    Registry.getInstance(ModuleFactory.class);
  /**
   * Resolved once at class initialization, so the Registry must already supply a ModuleFactory
   * when this class is first used.
   */
  private static final JiBXSerializer SERIALIZER = FACTORY.getSerializer();

  private static final Log LOG = LogFactory.getLog(ModuleConverter.class);

  private static final String NEW_VERSION = Version.getWcfXmlVersion();
  /**
   * Four-space indent and the host platform's line separator, so line endings depend on where
   * conversion runs.
   */
  private static final Format FORMAT = Format.getPrettyFormat().setIndent("    ").setLineSeparator(System.getProperty("line.separator"));

  private static final Map<String, BaseConverter> CONVERTERS = new HashMap<String, BaseConverter>();
  /**
   * Sentinel for versions with no converter class. It is cached so a missing class is not looked
   * up again, and it is compared by identity to end each minor-version chain.
   */
  private static final BaseConverter NULL_CONVERTER = new BaseConverter() {
    public boolean convert(Element root, List<String> warnings) {
      return false;
    }
  };

  //----------------------------------------------------------------------------
  // Constructors

  private ModuleConverter() {
    // Not used
  }

  //----------------------------------------------------------------------------
  // Methods

  /**
   * Converts the specified module up to the latest version.
   *
   * @param target The conversion target.
   * @param warnings The list of warnings to populate.
   * @return <code>true</code> if the module was changed, <code>false</code> otherwise.
   * @throws com.raldaro.wcf.core.module.converter.ConverterException If an XML error occurs converting
   * the module.
   * @throws java.io.IOException If an error occurs converting strings.
   */
  public static boolean convert(ConversionTarget target, List<String> warnings)
      throws ConverterException, IOException {
    // Defaults to JiBX normalization of the written XML.
    return convert(target, warnings, true);
  }

  /**
   * Converts the specified module up to the latest version.
   *
   * @param target The conversion target.
   * @param warnings The list of warnings to populate.
   * @param useJiBX  if true, we will use JiBX to 'normalize' the XML.
   * @return <code>true</code> if the module was changed, <code>false</code> otherwise.
   * @throws com.raldaro.wcf.core.module.converter.ConverterException If an XML error occurs converting
   * the module.
   * @throws java.io.IOException If an error occurs converting strings.
   */
  public static boolean convert(ConversionTarget target, List<String> warnings,
                                boolean useJiBX)
      throws ConverterException, IOException {
    // Clear the warnings
    warnings.clear();

    // Read the XML
    SAXBuilder builder = new SAXBuilder();
    InputStream is = target.getXmlInputStream();
    Document doc;

    try {
      doc = builder.build(is);
    } catch (JDOMException e) {
      throw new ConverterException("Error loading document", e);
    } finally {
      // The input stream is closed even when parsing fails.
      IOUtils.closeQuietly(is);
    }

    // Get the strings
    Properties strings = null;
    InputStream sis = null;

    // Strings are optional. A null stream or a failed open leaves strings null, so string
    // conversion and writing are skipped. A failed load of an opened stream is rethrown.
    try {
      sis = target.getStringsInputStream();
      if (sis != null) {
        strings = new SortedProperties();
        strings.load(sis);
      }
    } catch (IOException e) {
      if (sis != null) {
        throw e;
      }
      strings = null;
    } finally {
      IOUtils.closeQuietly(sis);
    }

    // Parse the version to see which conversion to start at
    Element root = doc.getRootElement();
    // Expected form is "major-minor", e.g. "3-5" gives major 3, minor 5. A missing attribute or
    // one with no dash stays 0-0 and goes through the legacy path. A non-numeric part throws
    // NumberFormatException.
    String version = root.getAttributeValue("version");
    int major = 0;
    int minor = 0;
    int dashIndex = version == null ? -1 : version.indexOf('-');

    if (dashIndex != -1) {
      major = Integer.parseInt(version.substring(0, dashIndex));
      minor = Integer.parseInt(version.substring(dashIndex + 1));
    }

    // Walk the converters
    boolean madeXmlChanges = false;
    boolean madeStringChanges = false;

    // Every version below 2-22 runs LegacyConverter once. Stepwise conversion then resumes at
    // 2-22, so a Converter2022 also runs if one exists.
    if (major < 2 || (major == 2 && minor < 22)) {
      LegacyConverter c = new LegacyConverter();
      if (c.convert(root, warnings)) {
        madeXmlChanges = true;
      }

      major = 2;
      minor = 22;
    }

    int maxMajor = Version.getMajor();

    // Tries consecutive minors of each major until one has no converter, then moves on with the
    // next major at minor 0. Starting at 3-5, it tries Converter3005, Converter3006, and so on,
    // then Converter4000. A gap in minor numbers ends that major's chain.
    for (; major <= maxMajor; major++) {
      BaseConverter c;

      while ((c = getConverter(major, minor)) != NULL_CONVERTER) {
        // The target must be set before either convert call, since the same instance is cached and
        // reused across conversions.
        synchronized (c) {
          c.setTarget(target);

          if (c.convert(root, warnings)) {
            madeXmlChanges = true;
          }
          // The same converter also gets the strings, but only when strings loaded.
          if (strings != null && c.convert(strings, warnings)) {
            madeStringChanges = true;
          }
        }

        minor++;
      }

      minor = 0;
    }

    // Indicate the new version on the module
    if (!NEW_VERSION.equals(version)) {
      root.setAttribute("version", NEW_VERSION);
      madeXmlChanges = true;
    }
    
    // XML and strings are written independently, each only when changed.
    if (madeXmlChanges) {
      if (useJiBX) {
        writeXmlUsingJibx(target, doc);
      } else {
        writeXml(target, doc);
      }
    }

    if (madeStringChanges) {
      writeStrings(target, strings);
    }

    return madeXmlChanges || madeStringChanges;
  }

  /**
   * Retrieve the converter class for the given version number.
   *
   * @param major The major revision number.
   * @param minor The minor revision number.
   * @return The converter class.
   * @throws com.raldaro.wcf.core.module.converter.ConverterException any error encountered while
   * loading the converter class.
   */
  private static BaseConverter getConverter(int major, int minor)
      throws ConverterException {
    // Synchronize get of converters to ensure only one instance of converter is created
    synchronized (CONVERTERS) {
      // Major followed by minor left-padded to three digits: major 3, minor 5 gives "3005", and
      // the class name becomes Converter3005.
      String converterKey = String.valueOf(major) + StringUtils.leftPad(String.valueOf(minor), 3, '0');
      BaseConverter c = CONVERTERS.get(converterKey);

      if (c == null) {
        String name = "com.raldaro.wcf.core.module.converter.Converter" + converterKey;

        try {
          // The class is initialized through this class's loader and built with newInstance, so it
          // needs an accessible no-argument constructor. A class that does not extend
          // BaseConverter fails in asSubclass with an unchecked ClassCastException, which is not
          // caught here.
          c = Class.forName(name, true, ModuleConverter.class.getClassLoader())
              .asSubclass(BaseConverter.class)
              .newInstance();
        } catch (ClassNotFoundException e) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Converter class not found for version " + converterKey);
          }

          // A missing class is the normal end of a chain, so it is logged only at debug level.
          c = NULL_CONVERTER;
        } catch (IllegalAccessException e) {
          throw new ConverterException("Error creating converter for version " + converterKey, e);
        } catch (InstantiationException e) {
          throw new ConverterException("Error creating converter for version " + converterKey, e);
        }

        CONVERTERS.put(converterKey, c);
      }

      return c;
    }
  }

  /**
   * Pretty-prints the document to memory, loads it through the JiBX serializer and stores the
   * result. The written file is therefore the serializer's output, not the JDOM text.
   * JiBXException is rethrown as IOException.
   */
  private static void writeXmlUsingJibx(ConversionTarget target, Document doc)
      throws IOException {
    JDOMWriter jdomwriter = null;
    ByteArrayInputStream bais = null;
    OutputStream os = null;

    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      jdomwriter = new JDOMWriter(baos);
  
      XMLOutputter fmt = new XMLOutputter(FORMAT);
      fmt.output(doc, jdomwriter);
  
      bais = new ByteArrayInputStream(baos.toByteArray());

      Object module =
          SERIALIZER.load(target.getModuleId(), bais, target.getModuleId());

      // The output stream is requested only after the JiBX load has succeeded.
      os = target.getXmlOutputStream();
      SERIALIZER.store(module, os);
    } catch (JiBXException e) {
      throw new IOException("Failed to pass jibx", e);
    } finally {
      IOUtils.closeQuietly(jdomwriter);
      IOUtils.closeQuietly(bais);
      IOUtils.closeQuietly(os);
    }
  }

  /**
   * Write the root element to the given target (without using JiBX
   * to 'normalize' the output document).
   */
  private static void writeXml(ConversionTarget target, Document doc)
      throws IOException {
    JDOMWriter out = null;

    try {
      out = new JDOMWriter(target.getXmlOutputStream());
      XMLOutputter fmt = new XMLOutputter(FORMAT);
      fmt.output(doc, out);
    } finally {
      IOUtils.closeQuietly(out);
    }
  }

  /**
   * Write the strings to the given target. This does <i>NOT</i> store the original comments.
   */
  private static void writeStrings(ConversionTarget target, Properties strings)
      throws IOException {
    // Properties.store writes ISO 8859-1 with escapes plus a date comment line; with a null
    // comment, no other header is written.
    BufferedOutputStream os = new BufferedOutputStream(target.getStringsOutputStream());

    try {
      strings.store(os, null);
    } finally {
      IOUtils.closeQuietly(os);
    }
  }

  /**
   * Main method.
   */
  public static void main(String[] args) {
    // Error paths print a message and return normally; no exit status is set.
    if (args.length != 1) {
      System.out.println("Usage: " + ModuleConverter.class.getName() + " file");
      return;
    }

    File file = new File(args[0]);

    try {
      List<String> warnings = new ArrayList<String>();
      // A file target has no module id to load the module by, so the XML is written as converted,
      // as ModuleConverterTask writes it.
      boolean madeChanges = ModuleConverter.convert(new FileTarget(file, null), warnings, false);

      System.out.println("Conversion to version " + NEW_VERSION + " completed for file: " + file);

      if (!madeChanges) {
        System.out.println("No changes were required.");
      } else {
        System.out.println("Some changes were made.");

        if (!warnings.isEmpty()) {
          System.out.println("The following warnings were registered: ");

          for (String warning : warnings) {
            System.out.println("\t" + warning);
          }
        }
      }
    } catch (IOException e) {
      System.out.println("Error accessing file " + file + ":\n\t" + e.getMessage());
    } catch (ConverterException e) {
      System.out.println("Error converting file " + file + ":\n\t" + e.getMessage());
    }
  }
}
