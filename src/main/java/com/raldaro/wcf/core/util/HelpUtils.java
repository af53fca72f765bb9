package com.raldaro.wcf.core.util;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.Writer;
import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Helpers for extracting help topics from XHTML help files and for mapping
 * language codes to locales.
 * 
 */
public class HelpUtils {
    /**
     * Each row is element name, element id. Row order fixes the index of each result.
     */
    private static final String[][] COMPONENT_INFO = {
        { "div", "component:description" },
        { "div", "component:detail" },
    };

    /**
     * Four-space pretty printing for the extracted XHTML fragments.
     */
    private static final Format FORMAT = Format.getPrettyFormat().setIndent("    ");

    private HelpUtils() {
    }

    /**
     * Retrieve the component documentation from the stream specified.
     * @param is -- The input stream to read the documentation from.
     * @return -- The value extracted from the form of the converted XML back to xhtml
     */
    @NotNull
    public static String[] getComponentInformation(@NotNull InputStream is) throws IOException, JDOMException {
        return getHelpTopic(is, COMPONENT_INFO);
    }

    /**
     * Parses the help file specified and retrieves the tagged values to passed back
     * with the associated index.
     * @param is -- Input stream of the XHTML file to read
     * @param tags -- Pairs of element name and element id to retrieve values from.
     * @return Returns an array of strings for each of the tags passed in.
     */
    public static String[] getHelpTopic(InputStream is, String[][] tags) throws JDOMException, IOException {
        // A slot stays null when its id is empty or no matching element is found.
        String[] results = new String[tags.length];
        SAXBuilder builder = new SAXBuilder();
        // The strict XHTML DTD and its entity sets are served from the classpath, so named
        // entities in the help files resolve.
        builder.setEntityResolver(new StrictXHtmlEntityResolver());
        // The DTD is still read for entity definitions, but the document is not checked against
        // it.
        builder.setValidation(false);

        final Document doc = builder.build(is);
        if (doc != null) {
            final Element rootElement = doc.getRootElement();
            int index = 0;
            for (final String[] tag : tags) {
                if (StringUtils.isNotEmpty(tag[1])) {
                    final Iterable<Element> descendants;
                    // A null element name searches elements of every name for the id.
                    if (tag[0] == null) {
                        descendants = JDOMUtils.getDescendants(rootElement);
                    } else {
                        descendants = JDOMUtils.getDescendants(rootElement, tag[0]);
                    }
                    for (final Element element : descendants) {
                        // The first element in document order with the id wins, and the search
                        // stops there.
                        if (tag[1].equals(element.getAttributeValue("id"))) {
                            //Remove Namespace for extraction
                            resetNamespace(element);
                            FORMAT.setEncoding("UTF-8");
                            XMLOutputter outputter = new XMLOutputter(FORMAT);
                            Writer sw = new CharArrayWriter(1024);
                            outputter.output(element, sw);
                            // Every href value becomes a void script link and every img tag is
                            // removed, so the fragment neither navigates nor loads images.
                            results[index] = sw.toString().replaceAll("href=\"[^\"]*", "href=\"javascript:void(0)");
                            results[index] = results[index].replaceAll("<img[^>]*>", "");

                            break;
                        }
                    }
                }                
                
                // Advances even for skipped rows, so results[i] always belongs to tags[i].
                index++;
            }
        }
        
        return results;
    }

    /**
     * Returns a locale object for the given locale.
     * @param lang -- The locale the user is accessing the help file with.
     * @return the parsed locale, or English if lang is null.
     */
    public static Locale localeFromLang(String lang) {
        //Defaults to english
        String language = "";
        String country = "";
        String variant;
        // Locale lower-cases the language, so null input gives a locale equal to "en".
        Locale newlocale = new Locale("En");
        if (lang == null) {
            return newlocale;
        }


        // '_' or '-' separates the parts, and an '_' anywhere takes precedence over '-'. "de_CH"
        // and "de-CH" both give de/CH.
        int lpt = lang.indexOf('_');
        int lpt2 = lang.indexOf('-');
        if (lpt != -1 || lpt2 != -1) {
            if (lpt == -1) {
                lpt = lpt2;
            }
            language = lang.substring(0, lpt);

            // Look again in case variant is supplied
            int cpt = lang.indexOf('_', lpt + 1);
            int cpt2 = lang.indexOf('-', lpt + 1);
            if (cpt != -1 || cpt2 != -1) {
                if (cpt == -1) {
                    cpt = cpt2;
                }
                // Text between the separators is the country, and everything after is the variant:
                // "sr_RS_Latn" gives sr, RS, Latn.
                country = lang.substring(lpt + 1, cpt);
                variant = lang.substring(cpt + 1);
                newlocale = new Locale(language, country, variant);
            } else {
                country = lang.substring(lpt + 1);
                newlocale = new Locale(language, country);
            }
        } else {
            // With no separator the whole string is the language, with an empty country.
            language = lang;
            newlocale = new Locale(language, country);
        }

        return newlocale;
    }

    /**
     * Clears the namespace on the element and every descendant so the output carries no namespace
     * declarations.
     */
    private static void resetNamespace(@NotNull Element element) {
        element.setNamespace(Namespace.NO_NAMESPACE);
        for (final Element e : JDOMUtils.getDescendants(element)) {
            e.setNamespace(Namespace.NO_NAMESPACE);
        }
    }

    private static class StrictXHtmlEntityResolver extends DefaultHandler {
        private static final String RESOURCE_LOCATION = "com/raldaro/wcf/core/types/";

        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
            // Matched by either the public id or the W3C system URL.
            if ("-//W3C//DTD XHTML 1.0 Strict//EN".equals(publicId) || "http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd".equals(systemId)) {
                return getResolvedEntity("xhtml1-strict.dtd");

            } else if (systemId.endsWith("xhtml-lat1.ent")) {
                return getResolvedEntity("xhtml-lat1.ent");

            } else if (systemId.endsWith("xhtml-symbol.ent")) {
                return getResolvedEntity("xhtml-symbol.ent");

            } else if (systemId.endsWith("xhtml-special.ent")) {
                return getResolvedEntity("xhtml-special.ent");
            }

            // Unknown external entities resolve to nothing instead of being fetched
            return new InputSource(new StringReader(""));
        }

        /**
         * Loaded through the context class loader. A missing resource throws and fails the parse.
         */
        private static InputSource getResolvedEntity(String path) {
            path = RESOURCE_LOCATION + path;
            final InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
            if (is == null)  {
                throw new IllegalStateException("Cannot find resource: " + path);
            }
            return new JDomInputSource(is);
        }
    }

    /**
     * Doesn't do any extra work over a plain byte stream {@link InputSource}.
     * 
     */
    private static class JDomInputSource extends InputSource {
        private JDomInputSource(InputStream byteStream) {
            super(byteStream);
        }
    }
}
