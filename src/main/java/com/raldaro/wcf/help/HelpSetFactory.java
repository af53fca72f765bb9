/*
 * Builds a HelpSet from JavaHelp-style XML files under a base directory, reading each one with a
 * StAX stream reader in a fixed order. getHelpSet first parses the name.hs file, whose data
 * elements can load a TOC tree and a search index. It then reads the referenced mapping file into
 * target-to-URL pairs. Finally, when a TOC was found, it resolves each TOC node's URL from those
 * pairs and reads the optional wcf-chapter.xml for chapter order, books and videos. Each stage
 * closes its stream, reader and jar resource in a finally block, and IO and XML stream errors are
 * logged rather than thrown.
 */
package com.raldaro.wcf.help;

import com.raldaro.wcf.core.util.HelpUtils;
import com.raldaro.wcf.core.util.LocaleUtils;
import com.raldaro.wcf.core.util.Resource;
import com.raldaro.wcf.datasupport.util.XMLStreamUtils;
import com.sun.java.help.search.DefaultSearchEngine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.Hashtable;
import java.util.Locale;

import javax.xml.XMLConstants;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;

/**
 * Help Set factory
 *
 */
public class HelpSetFactory {
	private static final Log LOG = LogFactory.getLog(HelpSetFactory.class);
    private static final String CHAPTER_FILE = "wcf-chapter.xml";
    /**
     * Set by the private constructor itself, which is how getInstance keeps the first factory it
     * creates.
     */
    private static HelpSetFactory instance;

	private HelpSetFactory() {
        instance = this;
	}

	/**
	 * The first call constructs a factory that stores itself in instance, so later calls return
	 * that same object.
	 */
	public static HelpSetFactory getInstance() {
        if  (instance == null) {
            return new HelpSetFactory();
        } else {
	        return instance;
        }
    }

	/**
	 * Get Help Set object with name and base
	 * @param name The name of HelpSet
	 * @param base The Base directory
	 * @return The Help Set, or {@code null} if it can not be found
	 */
	public HelpSet getHelpSet(String name, File base) {
		// Declared outside the try so the finally block can close whatever was opened, even when
		// an exception is thrown part way through.
		HelpSet hs = null;
		// For example, the name "admin" looks for "admin.hs".
		String fileName = name + ".hs";
		InputStream is = null;
		XMLStreamReader sr = null;
		Resource res = null;

		try {
			res = JavaHelpManager.getFirstMatching(base, fileName);
			is = JavaHelpManager.getInputStream(res);
			// A null stream means no matching help set file was found, so null is returned; the
			// finally block still runs.
			if (is == null) {
				return null;
			}

			sr = XMLStreamUtils.createXMLStreamReader(is);
			// The base directory's URI becomes the help set's base URI, which loadViewDefinition
			// turns back into a File to find TOC and search files.
			hs = new HelpSet(name, base.toURI());
            // Parsing fills in the title, locale and map location, and its data elements load the
            // TOC tree and search engine during this same pass.
            loadHelpSetFromResource(hs, fileName, sr);

		} catch (IOException e) {
			LOG.error("IO Error while getting HelpSet " + name + " to parse");
		} catch (XMLStreamException e) {
			LOG.error("Error parsing HelpSet for " + name, e);
		} finally {
			IOUtils.closeQuietly(is);
			XMLStreamUtils.closeQuietly(sr);
			closeJarResource(res);
		}
		// hs is still null only when the failure happened before it was constructed; an error
		// during parsing leaves a partly loaded help set that still goes through the later stages.
		if (hs == null) {
			return null;
		}

		try {
			// With no mapref location this stage is skipped, and the help set has no target URLs.
			String location = hs.getMapLocation();
			if (StringUtils.isEmpty(location) == false) {
				res = JavaHelpManager.getFirstMatching(base, location);
				is = JavaHelpManager.getInputStream(res);
				// A mapref naming a missing resource rejects the whole help set, whereas a missing
				// wcf-chapter.xml further down is simply skipped.
				if (is == null) {
					LOG.error("Error finding resource: " + location);
					return null;
				}
				sr = XMLStreamUtils.createXMLStreamReader(is);
                loadMappingFromResource(hs, location, sr);
			}
		} catch (IOException e) {
			LOG.error("IO Error while getting HelpSet " + name + " to parse");
		} catch (XMLStreamException e) {
			LOG.error("Error parsing HelpSet for " + name, e);
		} finally {
			IOUtils.closeQuietly(is);
			XMLStreamUtils.closeQuietly(sr);
			closeJarResource(res);
		}

		try {
			MapItem mapItem = hs.getMapItem();
			// URL resolution and chapter loading run only when a TOC was loaded; otherwise the
			// help set is returned with its mappings alone.
			if (mapItem != null) {
				// This relies on the mapping stage having already run, since each node's URL is
				// looked up by its target.
				addUrlToNode(hs, mapItem);
                res = JavaHelpManager.getFirstMatching(base, CHAPTER_FILE);
                is = JavaHelpManager.getInputStream(res);

                // Without a chapter file the help set keeps its default order and has no books or
                // videos.
                if (is != null) {
                    sr = XMLStreamUtils.createXMLStreamReader(is);
                    loadChapterConfigFromResource(hs, CHAPTER_FILE, sr);
                }
			}
		} catch (IOException e) {
			LOG.error("IO Error while getting HelpSet " + name + " to parse");
		} catch (XMLStreamException e) {
			LOG.error("Error parsing HelpSet for " + name, e);
		} finally {
			IOUtils.closeQuietly(is);
			XMLStreamUtils.closeQuietly(sr);
			closeJarResource(res);
		}

		return hs;
	}

    /**
     * Load Online Help meta data for the given HelpSet object
     *
     * @param helpSet
     *            the Help Set
     * @param resource
     *            the resource name
     * @throws XMLStreamException
     */
    private static void loadHelpSetFromResource(HelpSet helpSet, String resource, XMLStreamReader sr)
                    throws XMLStreamException, IOException {
        int eventType;
        if (LOG.isDebugEnabled()) {
            LOG.debug("Loading online help resource - " + resource);
        }

        // Every START_ELEMENT up to END_DOCUMENT is examined, and subtrees are not skipped, so
        // children of unrecognised elements are still visited.
        while ((eventType = sr.next()) != XMLStreamConstants.END_DOCUMENT) {
            if (eventType == XMLStreamConstants.START_ELEMENT) {
                String name = sr.getLocalName();
                if ("helpset".equals(name)) {
                    // This reads the xml:lang attribute, the lang attribute in the XML namespace.
                    String lang = sr.getAttributeValue(XMLConstants.XML_NS_URI, "lang");
                    Locale locale = HelpUtils.localeFromLang(lang);
                    // If the language is unsupported, setLocale is not called, so the locale keeps
                    // its earlier value.
                    if (LocaleUtils.isSupported(locale.getLanguage())) {
                        helpSet.setLocale(locale);
                    } else {
                        LOG.warn("Locale of the loading helpset is not supported");
                    }
                } else if ("title".equals(name)) {
                    // getElementText reads up to the element's end tag, so a title must contain
                    // text only.
                    helpSet.setTitle(sr.getElementText());
                } else if ("mapref".equals(name)) {
                    String location = sr.getAttributeValue(null, "location");

                    if (StringUtils.isEmpty(location) == false) {
                        helpSet.setMapLocation(location);
                    } else {
                        LOG.debug("The map reference of helpset '" + helpSet.getName() + "' is not found");
                    }
                } else if ("data".equals(name)) {
                    // Each data element holds a file name that loadViewDefinition dispatches on.
                    String text = sr.getElementText();

                    if (StringUtils.isEmpty(text) == false) {
                        loadViewDefinition(helpSet, text);
                    } else {
                        LOG.debug("The data reference of helpset '" + helpSet.getName() + "' is empty");
                    }
                } else {
                    LOG.debug("Element '" + name + "' is ignored");
                }
            }
        }

    }

	/**
	 * Load Mapping XML meta data into the given Help Set
	 *
	 * @param helpSet
	 *            The Help Set object
	 * @param resource
     *            The resource name
	 * @param sr
	 *            The XML Stream
     * @throws XMLStreamException
	 */
    private static void loadMappingFromResource(HelpSet helpSet, String resource, XMLStreamReader sr)
                    throws XMLStreamException, IOException {
        int eventType;

        // Each mapID element adds one target-to-URL pair, and HelpSet keeps them in insertion
        // order.
        while ((eventType = sr.next()) != XMLStreamConstants.END_DOCUMENT) {
            if (eventType == XMLStreamConstants.START_ELEMENT) {
                String name = sr.getLocalName();
                if ("map".equals(name)) {
                    // ignore, "map" element is the root element
                } else if ("mapID".equals(name)) {
                    String url = sr.getAttributeValue(null, "url");
                    String target = sr.getAttributeValue(null, "target");

                    // A missing attribute marks the help set invalid, but the pair is still passed
                    // to addMapID.
                    if (url == null || target == null) {
                        LOG.error("target and url of mapping item must not be empty");
                        helpSet.setInvalid(true);
                    }
                    helpSet.addMapID(target, url);
                } else {
                    logXMLWarning(sr, resource, "Unexpected element '" + name + "' found");
                }
            }
        }
    }

    /**
     * Load view definition from the Help Set
     *
     * @param helpSet
     *            The Help Set to load view definition
     * @param fileName
     *            The file name that defines this view
     * @throws IOException
     * @throws XMLStreamException
     */
    private static void loadViewDefinition(HelpSet helpSet, String fileName) throws IOException,
                    XMLStreamException {
        // The base URI is turned back into a File: the TOC branch looks up resources under it,
        // while the search branch treats its path as a jar file.
        File base = new File(helpSet.getBaseUri());
        // Names ending in toc.xml are parsed as a TOC, the exact name JavaHelpSearch builds a
        // search engine, and any other name is ignored.
        if (fileName.endsWith("toc.xml")) {
            Resource res = JavaHelpManager.getFirstMatching(base, fileName);
            InputStream is = null;
            XMLStreamReader sr = null;
            try {
                is = JavaHelpManager.getInputStream(res);
                // A missing TOC resource leaves the help set's map item unset.
                if (is != null) {
                    sr = XMLStreamUtils.createXMLStreamReader(is);
                    loadMapItemFromResource(helpSet, fileName, sr);
                }
            } finally {
                IOUtils.closeQuietly(is);
                XMLStreamUtils.closeQuietly(sr);
                closeJarResource(res);
            }
        } else if ("JavaHelpSearch".equals(fileName)) {
            // For example, a base path of /opt/help/admin.jar gives
            // jar:file:/opt/help/admin.jar!/JavaHelpSearch.
            URL url = new URL("jar:file:" + base.getPath() + "!/" + fileName);

            /**
             * The Data Stream of the Search Index
             */
            final Hashtable<String, String> ht = new Hashtable<String, String>();

            // The search engine takes the index file name from the "data" key of this table.
            ht.put("data", fileName); // search index filename

            // Only InvalidParameterException is caught here; it is logged and the help set stays
            // unsearchable.
            try {
                DefaultSearchEngine defaultSearchEngine = new DefaultSearchEngine(url, ht);
                if (defaultSearchEngine == null) {
                    LOG.debug("No DefaultSearchEngine returned from HelpSet - " + helpSet.getName());
                }
                helpSet.setDefaultSearchEngine(defaultSearchEngine);
            } catch (InvalidParameterException e) {
                LOG.error("Error happened while loading Default Search Engine for "
                                + helpSet.getTitle());
            }
        }
    }

	/**
	 * Load TOC view definition from given XML stream
	 * @param helpSet
	 *            The Help Set to load the definition to
	 * @param source
	 *            The file name that defines this view
	 * @param sr
	 *            The XML Stream
	 * @throws XMLStreamException
	 */
    private static void loadMapItemFromResource(HelpSet helpSet, String source, XMLStreamReader sr)
                    throws XMLStreamException, IOException {
        int eventType;
		// Holds the node currently open; the first tocitem becomes the root, and each later
		// tocitem is attached as a child of whichever node is current.
		MapItem item = null;

        while ((eventType = sr.next()) != XMLStreamConstants.END_DOCUMENT) {
            if (eventType == XMLStreamConstants.START_ELEMENT) {
                String name = sr.getLocalName();
                if ("toc".equals(name)) {
                    // ignore, "toc" element is the root element
                } else if ("tocitem".equals(name)) {
                    String text = sr.getAttributeValue(null, "text");
                    // Items without text are skipped and mark the help set invalid.
                    if (text == null) {
                        LOG.error("Help Loading: text of TOC item should not be null");
                        helpSet.setInvalid(true);
                        continue;
                    }
                    MapItem currentItem = new MapItem();
                    if (item == null) {
                        item = currentItem;
                    }
                    currentItem.setText(text);
                    currentItem.setTarget(sr.getAttributeValue(null, "target"));
                    // For toc > A > B: A becomes the root; B is added to A's items with A as
                    // parent and becomes current; B's end tag moves back to A. A tocitem placed
                    // after A's end tag is also attached under A, because A has no parent and
                    // stays current.
                    if (item != currentItem) {
                        currentItem.setParent(item);
                        item.getItems().add(currentItem);
                        item = currentItem;
                    }
                } else {
                    // Other elements are logged with their position and otherwise ignored.
                    logXMLWarning(sr, source, "Unexpected element '" + name + "' found");
                }
            } else if (eventType == XMLStreamConstants.END_ELEMENT) {
                // a closing element returns to the parent item
                if (item != null && item.getParent() != null) {
                    item = item.getParent();
                }
            }
        }

        // When the end tags climb back to the top, item is the root again; it is null only when no
        // tocitem with text was read.
        if (item == null) {
            LOG.error("TOC node is not found from '" + helpSet.getTitle() + "'");
        } else {
            // Here the book flag is set only on the root, and only when it has children.
            if (!item.getItems().isEmpty()) {
                item.setBook(true);
            }
            helpSet.setMapItem(item);
        }
	}

	/**
	 * For every TOC node, assign it with correct URL resource path found from
	 * the Online Help resource
	 *
	 * @param hs
	 * @param item
	 */
	private static void addUrlToNode(HelpSet hs, MapItem item) {
		// Depth-first over the whole tree; a target with no entry in the help set map gives the
		// node a null URL.
		String target = item.getTarget();
		item.setUrl(hs.getURL(target));
		for (MapItem nestItem : item.getItems()) {
			addUrlToNode(hs, nestItem);
		}
	}

    private static void logXMLWarning(XMLStreamReader sr, String source, String message) {
        // This reports the reader's current position, which is just after the element being
        // processed.
        Location l = sr.getLocation();
        LOG.warn(message + ", resource: " + source + ", line: "+ l.getLineNumber() + ", column: " + l.getColumnNumber());
    }

	/**
	 * Load Online Help chapter configuration
	 *
	 * @param helpSet
	 * @param resource
	 * @param sr
	 * @throws XMLStreamException
	 * @throws IOException
	 */
    private static void loadChapterConfigFromResource(HelpSet helpSet, String resource, XMLStreamReader sr)
                    throws XMLStreamException, IOException {
        int eventType;
        if (LOG.isDebugEnabled()) {
            LOG.debug("Loading online help chapter configuration - " + resource);
        }

        // Elements are read without tracking their nesting in the file; books become nested
        // because HelpSet.addBook puts each new book under the one added before it.
        while ((eventType = sr.next()) != XMLStreamConstants.END_DOCUMENT) {
            if (eventType == XMLStreamConstants.START_ELEMENT) {
                String name = sr.getLocalName();
                if ("chapter".equals(name)) {
                    // A missing or non-numeric order leaves the chapter order unchanged, which
                    // starts at 100000.
                    helpSet.setOrder(sr.getAttributeValue(null, "order"));
                } else if ("book".equals(name)) {
                    helpSet.addBook(sr.getAttributeValue(null, "name"), sr.getAttributeValue(null, "order"));
                } else if ("video".equals(name)) {
                    // addVideo drops a video that lacks an id or a name.
                    helpSet.addVideo(sr.getAttributeValue(null, "id"), sr.getAttributeValue(null, "name"));
                } else {
                    LOG.debug("Element '" + name + "' is ignored");
                }
            }
        }
    }

    private static void closeJarResource(@Nullable Resource res) {
        // Only jar-backed resources hold an open jar, so other resource kinds are left alone.
        if (res != null && res instanceof Resource.JarResource) {
            try {
                ((Resource.JarResource) res).getJar().close();
            } catch (IOException e) {
                // An IOException on close is logged rather than rethrown, so it does not escape
                // the finally blocks that call this method.
                LOG.error("Error happened while trying to close the help jar", e);
            }
        }
    }
}
