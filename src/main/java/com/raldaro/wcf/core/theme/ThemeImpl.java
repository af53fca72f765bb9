/*
 * Resolves one theme's settings and files by searching that theme, its parent themes and the
 * size/locale directories named by the theme id, most specific first. Each hierarchy directory's
 * theme.xml documents are loaded once per component into ordered lists, and XPath lookups walk
 * those lists so that the first document holding a node wins and later ones act as fallbacks. CSS
 * is rebuilt from every location, ancestors first: ${...} references are replaced with theme
 * values and url(...) paths are rewritten for components. Served files and generated CSS are
 * cached per resource with a timestamp until clearFileCache is called, while parsed theme.xml
 * documents live in a static cache shared by all themes.
 */
package com.raldaro.wcf.core.theme;

import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.component.theme.Palette;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.component.theme.ThemeResource;
import com.raldaro.wcf.core.util.Resource;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ThemeImpl implements Theme {
	/**
	 * Map key used in componentDocs and componentLocations for lookups made without a component.
	 */
	private static final String NO_COMPONENT = "*";

	private static final int LARGE_BUF_SIZE = 4096;
	private static final int SMALL_BUF_SIZE = 128;
	private static final String COMPONENT_PATH = "/component/";

	/**
	 * Cached for resources that were searched for and not found, so later calls return null at
	 * once instead of searching again.
	 */
	private static final FileEntry NULL_FILE_ENTRY = new FileEntry(null, 0);

	private static final Log LOG = LogFactory.getLog(ThemeImpl.class);

	private static final String THEME_XML = "theme.xml";
	/**
	 * Group 2 captures an optional suffix such as "-small"; any leading directory in group 1 is
	 * matched but not used.
	 */
	private static final Pattern UNIVERSAL = Pattern.compile("(.*/)?universal(-[^.]+)?\\.css");
	/**
	 * Parsed theme.xml per theme, directory and component, shared by every ThemeImpl; null results
	 * are stored too, so a missing file is looked up only once.
	 */
	private static final Map<ThemeDir, Document> DOCUMENTS = new HashMap<>();

	private final ThemeId id;
	/**
	 * Holds a CSSEntry for each generated stylesheet and a FileEntry for each other file served;
	 * writes also lock the map itself.
	 */
	private final Map<ThemeResource, TimestampedEntry> entries = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Both maps are filled together by loadDocuments under the same key and read through the
	 * synchronized getThemeDocs and getLocations.
	 */
	private final Map<String, List<Document>> componentDocs = new HashMap<>();
	private final Map<String, List<ResourceLocation>> componentLocations = new HashMap<>();

	/**
	 * Maps each Size constant's name to the constant, so getSuperThemes can test whether a
	 * directory prefix names a size.
	 */
	private static Map<String, Size> sizesMap = new HashMap<String, Size>();
	static {
		Set<Size> sizes = EnumSet.allOf(Size.class);
		for (Size size_entry : sizes)
			sizesMap.put(size_entry.name(), size_entry);
	}

	public ThemeImpl(@NotNull ThemeId themeId) {
		this.id = themeId;
		if (LOG.isDebugEnabled())
			LOG.debug(
				"Creating theme for (\"" + this.id.getName() + "\", \"" + this.id.getLocale().toString()
						+ "\", \"" + this.id.getSize().toString() + "\").");
		// Loads the no-component documents and locations eagerly, so plain lookups never trigger a
		// load later.
		loadDocuments(null);
	}

	@NotNull
	public String getName() {
		return id.getName();
	}

	@NotNull
	public Size getSize() {
		return id.getSize();
	}

	@NotNull
	public StringBuilder appendPath(@NotNull StringBuilder sb) {
		return id.appendPath(sb);
	}

	@Override
	@NotNull
	public Appendable appendPath(@NotNull Appendable out) throws IOException {
		return id.appendPath(out);
	}

	@NotNull
	private CSSEntry loadCSS(@NotNull ThemeResourceImpl resource, @Nullable String component) {
		// For "universal.css" group 2 is null and a full composite is built; for
		// "skin/universal-small.css" it is "-small" and only the small variants are combined.
		Matcher m = UNIVERSAL.matcher(resource.getPath());
		byte[] bytes = m.matches() ? generateCompositeCSS(resource, m.group(2)) : generateSingleCSS(resource,
				component);
		CSSEntry entry = new CSSEntry(bytes);
		synchronized (entries) {
			entries.put(resource, entry);
		}

		return entry;
	}

	private byte[] generateSingleCSS(ThemeResourceImpl resource, String component) {
		// Copied before reversing so the list cached in componentLocations keeps its
		// most-specific-first order.
		List<ResourceLocation> locations = new ArrayList<>(getLocations(resource));
		// Ancestor CSS is written first and the theme's own CSS last, so with equal selectors the
		// more specific theme's rules come later in the output and take effect.
		Collections.reverse(locations);

		StringBuilder generatedCSS = new StringBuilder(LARGE_BUF_SIZE);
		for (ResourceLocation location : locations) {
			InputStream is = resource.getInputStream(location);
			if (is != null) {
				processCSS(is, generatedCSS, component);
			}
		}
		return generatedCSS.toString().getBytes(StandardCharsets.UTF_8);
	}

	private byte[] generateCompositeCSS(@NotNull ThemeResource resource, @Nullable String suffix) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(32 * 1024);
		Theme theme = resource.getTheme();
		if (suffix != null) {
			// this is "universal-small" or something; just do the universal for
			// the suffix
			appendCSS(bos, new CoreThemeResource(theme, "portal" + suffix + ".css"), null);
		}
		else {
			appendCSS(bos, new CoreThemeResource(theme, "public.css"), null);
			appendCSS(bos, new CoreThemeResource(theme, "portal.css"), null);
		}

		// Example: suffix "-small" selects portal-small.css above and component-small.css here for
		// each view component that declares a stylesheet.
		String componentFile = (suffix != null) ? ("component" + suffix + ".css") : "component.css";
		for (ComponentInfo info : ComponentManager.getViewComponentInfos()) {
			if (info.getStylesheet()) {
				String componentId = info.getId();
				appendCSS(bos, new ComponentThemeResource(theme, componentFile, componentId), componentId);
			}
		}

		return bos.toByteArray();
	}

	private void appendCSS(@NotNull OutputStream os, @NotNull ThemeResourceImpl resource,
			@Nullable String component) {
		// Every part of a composite is cached under its own resource, so a part shared by several
		// composites is generated only once.
		CSSEntry entry = (CSSEntry) entries.get(resource);
		if (entry == null) {
			entry = loadCSS(resource, component);
		}

		try {
			os.write(entry.getBytes());
		} catch (IOException ioe) {
			LOG.warn("Error compiling monolithic CSS from " + resource.getDescription(), ioe);
		}
	}

	/**
	 * Each line is resolved and then, for component CSS, has its urls rewritten; a line for which
	 * either step returns null is dropped from the output, and the reader (and so the stream) is
	 * closed at the end.
	 */
	void processCSS(@NotNull InputStream is, @NotNull StringBuilder out, @Nullable String component) {
		BufferedReader br = null;

		try {
			br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			while ((line = br.readLine()) != null) {
				// Returns null for a malformed or unresolved reference, which removes the whole
				// line.
				line = replaceReferences(line);
				if ((component != null) && (line != null))
					line = expandImageReferences(line, component);

				if (line != null)
					out.append(line).append("\n");
			}
		} catch (IOException ioe) {
			LOG.warn("Error reading input CSS: ", ioe);
		} finally {
			IOUtils.closeQuietly(br);
		}
	}

	/**
	 * Replaces each '${path}' (quotes included) with the value from getString and repeats until
	 * none remain; for example color: '${/colors/text}'; becomes color: #333; when that node's
	 * value attribute is #333.
	 */
	private String replaceReferences(String line) {
		int start;
		int end;
		String working_line = line;

		while ((start = working_line.indexOf("'${")) > -1) {
			String component = null;
			end = working_line.indexOf("}'", start);
			if (end == -1) {
				LOG.warn("Invalid theme reference in CSS: \"" + line + "\"");
				return null;
			}
			// The token starts just after the three characters '${ and stops before the closing
			// }'.
			String token = working_line.substring(start + 3, end);
			// A token such as /component/foo/colors/x is looked up as /colors/x in the documents
			// of component foo.
			if (token.startsWith(COMPONENT_PATH)) {
				int comp_start = COMPONENT_PATH.length();
				int comp_end = token.indexOf('/', comp_start);
				if (comp_end == -1) {
					LOG.warn("Invalid theme reference in CSS: \"" + line + "\"");
					return null;
				}
				component = token.substring(comp_start, comp_end);
				token = token.substring(comp_end);
			}
			// The value comes from the node's value attribute, and an unresolved reference drops
			// the line.
			String token_value = getString(component, token);
			if (token_value == null) {
				return null;
			} else if (token_value.startsWith("$")) { // a nested parameter value
				start++;
				end--;
			} else if (token.endsWith("/opacity") && working_line.contains("filter:")) {
				// filter rules need opacity written as alpha(opacity=N)
				try {
					// For example 0.5 gives alpha(opacity=50); an unparsable value is logged and
					// inserted unchanged.
					float o = Float.parseFloat(token_value);
					String v = "alpha(opacity=" + Math.round(o * 100) + ")";
					if (working_line.contains("-ms-")) {
						// -ms-filter values are quoted
						v = "'" + v + "'";
					}
					token_value = v;
				} catch (NumberFormatException e) {
					LOG.warn("Invalid value for opacity: " + token_value);
				}
			}
			// Cuts from the opening quote through the two closing characters }' and inserts the
			// value in their place.
			working_line =
					working_line.substring(0, start) + token_value + working_line.substring(end + 2);
		}

		return working_line;
	}

	/**
	 * Rewrites each url(x) so it points into the component's theme folder: url(img.png) becomes
	 * url(../../../component/<component>/<theme path>/img.png), and url('img.png') keeps its quote
	 * before the prefix. A url with a scheme, such as http: or data:, or an absolute path is left
	 * as it is.
	 */
	private String expandImageReferences(String line, String component) {
		int start = 0;
		int end;
		String working_line = line;

		// Each pass finds the next url( at or after start, so urls left unchanged are stepped over
		// instead of being found again.
		while ((start = working_line.indexOf("url(", start)) > -1) {
			end = working_line.indexOf(')', start);
			if (end == -1) {
				break;
			}
			String url = working_line.substring(start + 4, end).trim();
			String quote = "";
			if (url.startsWith("'") || url.startsWith("\"")) {
				quote = url.substring(0, 1);
				url = url.substring(1);
			}
			// A leading slash or any colon, as in http: or data:, marks a url that is left as it
			// is.
			if (url.startsWith("/") || url.contains(":")) {
				start = end;
				continue;
			}
			StringBuilder sb = new StringBuilder(80);
			sb.append(working_line.substring(0, start + 4));
			sb.append(quote);
			sb.append("../../..");
			sb.append(COMPONENT_PATH);
			sb.append(component);
			sb.append('/');

			// Adds the theme path, then the original url, then the rest of the line from the
			// closing parenthesis, so a closing quote and ) are kept.
			working_line =
					id.appendPath(sb).append('/').append(url).append(working_line.substring(end))
							.toString();
			// end is still a position in the old, shorter line; it lies inside the rewritten url,
			// which is past the url( just handled.
			start = end;
		}

		return working_line;
	}

	@NotNull
	public String getRequestUrl() {
		return getRequestUrl(null);
	}

	@NotNull
	public String getRequestUrl(@Nullable String component) {
		StringBuilder sb = new StringBuilder(SMALL_BUF_SIZE);
		sb.append("/themes/");
		if (component != null)
			sb.append("component/").append(component).append("/");

		return id.appendPath(sb).toString();
	}

	@Nullable
	public ThemeObject get(@NotNull String path) {
		return get(null, path);
	}

	public @Nullable
	ThemeObject get(@Nullable String component, @NotNull String path) {
		return get(component, path, false);
	}

	/**
	 * Takes the first node the XPath selects in each document, in hierarchy order; the first node
	 * found becomes the object's value and the rest go with it as fallbacks. suppress only lowers
	 * the log level used when nothing matches.
	 */
	public @Nullable
	ThemeObject get(@Nullable String component, @NotNull String path, boolean suppress) {
		try {
			XPath xpath = XPath.newInstance(path);
			List<Document> themeDocs = getThemeDocs(component);
			List<Object> node_list = new ArrayList<Object>();

			for (Document d : themeDocs) {
				if (LOG.isDebugEnabled())
					LOG.debug("Seeking node at path \"" + xpath.getXPath() + "\"");

				Object node = xpath.selectSingleNode(d);
				if (node != null) {
					node_list.add(node);
				}
			}
			// An XPath that matches no document falls through to the null return below.
			if (!node_list.isEmpty()) {
				Object current_node = node_list.remove(0);
				return new ThemeObjectImpl(this, component, current_node, node_list);
			}
		} catch (JDOMException jde) {
			LOG.warn("Error getting value at path \"" + path + "\"", jde);
			return null;
		}
		// No path found
		if (suppress) {
			LOG.debug("No path matching \"" + path + "\"");
		} else {
			LOG.warn("No path matching \"" + path + "\"");
		}

		return null;
	}

	public @Nullable
	String getString(@NotNull String path) {
		return getString(null, path);
	}

	/**
	 * Returns the path's value attribute from the first document that has that attribute, even
	 * when its value is empty; documents without it are skipped, and a failure in one document is
	 * logged before the next is tried.
	 */
	public @Nullable
	String getString(@Nullable String component, @NotNull String path) {
		XPath xpath;
		try {
			// Example: path /colors/text is evaluated as /colors/text/@value.
			xpath = XPath.newInstance(path + "/@value");
		} catch (JDOMException jde) {
			LOG.warn("Error creating path \"" + path + "\"", jde);
			return null;
		}
		List<Document> themeDocs = getThemeDocs(component);
		for (Document d : themeDocs) {
			try {
				String value = xpath.valueOf(d);
				if (LOG.isTraceEnabled())
					LOG.trace("Seeking path = \"" + xpath.getXPath() + "\"; got value = \"" + value
							+ "\"");

				// An empty string can mean either that there is no attribute or an attribute with
				// an empty value; selecting the node tells the two apart.
				if ((value == null) || (value.trim().length() == 0)) {
					Object node = xpath.selectSingleNode(d);
					if (node == null) {
						// continue loop only if no node at xpath, otherwise is
						// empty
						continue;
					}
				}
				return value;
			} catch (JDOMException jde) {
				LOG.warn("Error evaluating path \"" + path + "\"", jde);
			}
		}

		// couldn't find the data
		LOG.debug("No path matching \"" + path + "\"");

		return null;
	}

	@NotNull
	public Palette getPalette(@NotNull String path) {
		return new PaletteImpl((ThemeObjectImpl) get(path));
	}

	@NotNull
	public Palette getPalette(@Nullable String component, @NotNull String path) {
		return new PaletteImpl((ThemeObjectImpl) get(component, path));
	}

	public @Nullable
	List<ThemeObject> getList(@NotNull String path) {
		return getList(null, path);
	}

	/**
	 * The first document with a non-empty result fixes which entries appear and in what order.
	 * Later documents only add fallback nodes to names already present, and names seen only in
	 * ancestors are dropped.
	 */
	public @Nullable
	List<ThemeObject> getList(@Nullable String component, @NotNull String path) {
		List<ThemeObject> node_list = new ArrayList<ThemeObject>();
		Map<String, List<Object>> entry_map = new LinkedHashMap<String, List<Object>>();

		try {
			XPath xpath = XPath.newInstance(path);
			XPath name_path = XPath.newInstance("name");

			List<Document> themeDocs = getThemeDocs(component);

			boolean first_level = true;

			// first_level becomes false only after a document with a non-empty result, so
			// documents that match nothing are skipped.
			for (Document d : themeDocs) {
				List<?> attrs = xpath.selectNodes(d);
				if (attrs != null && !attrs.isEmpty()) {
					int anonymous_index = 0;
					for (Object attr : attrs) {
						String node_name = name_path.valueOf(attr);
						// Unnamed entries are numbered again from 0 in each document, so they are
						// matched across documents by position; for example a child [a, unnamed]
						// and a parent [unnamed, b, a] give a and __UnsetNodeName0, each with one
						// fallback, and b is dropped.
						if (StringUtils.isEmpty(node_name)) {
							node_name = "__UnsetNodeName" + anonymous_index;
							anonymous_index++;
						}
						if (first_level) {
							List<Object> obj_list = new ArrayList<Object>();
							obj_list.add(attr);
							entry_map.put(node_name, obj_list);
						} else {
							if (entry_map.containsKey(node_name)) {
								List<Object> obj_list = entry_map.get(node_name);
								obj_list.add(attr);
							}
						}
					}
					first_level = false;
				}
			}
		} catch (JDOMException jde) {
			LOG.warn("Error getting list at path \"" + path + "\"", jde);
			return null;
		}

		// LinkedHashMap keeps the first document's order; the first node of each name becomes the
		// value and the rest stay as its fallbacks.
		for (String name : entry_map.keySet()) {
			List<Object> nodes = entry_map.get(name);
			Object current_node = nodes.remove(0);
			node_list.add(new ThemeObjectImpl(this, component, current_node, nodes));
		}

		return node_list;
	}

	@Nullable
	@Override
	public InputStream getFile(@NotNull ThemeResource resource) {
		TimestampedEntry entry = entries.get(resource);
		ThemeResourceImpl impl = (ThemeResourceImpl) resource;
		// A cached entry reopens its stream; otherwise a .css path is generated and cached as CSS
		// and any other path is searched and cached by loadFile.
		return entry != null
				? entry.getInputStream(impl)
				: (impl.getPath().endsWith(".css") ? loadCSS(impl, null).getInputStream(impl) : loadFile(impl));
	}

	@Override
	public long getLastModified(@NotNull ThemeResource resource) {
		TimestampedEntry entry = entries.get(resource);
		// -1 means the resource has not been generated or looked up since the cache was last
		// cleared.
		return entry != null ? entry.getTimestamp() : -1;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;

		if (!(o instanceof ThemeImpl))
			return false;

		return id.equals(((ThemeImpl) o).id);
	}

	@Override
	public String toString() {
		return id.toString();
	}

	void clearFileCache() {
		synchronized (entries) {
			entries.clear();
		}
	}

	/**
	 * Locations are loaded with the documents the first time a component is seen; unlike
	 * getThemeDocs, only null maps to NO_COMPONENT here.
	 */
	private synchronized List<ResourceLocation> getLocations(ThemeResourceImpl resource) {
		String component = resource.getComponentId();
		String key = component == null ? NO_COMPONENT : component;
		List<ResourceLocation> paths = componentLocations.get(key);
		if (paths == null) {
			loadDocuments(component);
			paths = componentLocations.get(key);
		}
		return paths;
	}

	// Theme documents for the given component, loaded on first use
	private synchronized List<Document> getThemeDocs(@Nullable String component) {
		String key = component;
		// Null and empty component ids share the NO_COMPONENT entry loaded by the constructor.
		if (StringUtils.isEmpty(component)) {
			key = NO_COMPONENT;
		}
		List<Document> docs = componentDocs.get(key);
		if (docs != null) {
			return docs;
		}
		return loadDocuments(component);
	}

	/**
	 * For each hierarchy directory, records the theme itself and then each parent theme in turn,
	 * with both a resource location and its theme.xml, so lists run from most to least specific.
	 * Example: a theme blue whose parent is base and whose base has no parent gives (blue, d),
	 * (base, d) and ("", d) for directory d, with documents kept only where a theme.xml exists.
	 */
	private List<Document> loadDocuments(@Nullable String component) {
		List<Document> docs = new ArrayList<Document>();
		List<ResourceLocation> locations = new ArrayList<ResourceLocation>();

		List<String> parents = new ArrayList<String>();

		List<String> dirs = id.getThemeHierarchyNames();

		for (int base = 0; base < dirs.size(); base++) {
			String th_dir = dirs.get(base);
			String th_name = id.getName();

			locations.add(new ResourceLocation(th_name, th_dir));
			// The parent list is reset for each directory; it stops the walk when a theme names
			// one already visited, so a parent cycle cannot loop forever.
			parents.clear();
			parents.add(id.getName());
			Document doc = loadThemeXMLFile(new ThemeDir(th_name, th_dir, component));
			if (doc != null) {
				docs.add(doc);
			}
			while (th_name != null) {
				String parentTheme = findParentTheme(th_name, th_dir, component, dirs, base);
				// A blank or repeated parent ends the walk after this pass.
				if (StringUtils.isBlank(parentTheme) || parents.contains(parentTheme)) {
					parentTheme = null;
				}
				// The last pass of every walk uses an empty theme name, adding one more location
				// and theme.xml for this directory.
				String parentThemeName = parentTheme != null ? parentTheme : "";
				locations.add(new ResourceLocation(parentThemeName, th_dir));
				doc = loadThemeXMLFile(new ThemeDir(parentThemeName, th_dir, component));
				if (doc != null) {
					docs.add(doc);
				}
				th_name = parentTheme;
				parents.add(th_name);
			}
		}
		// Callers read these maps only inside synchronized methods; the constructor fills them
		// before the object is shared.
		String key = component == null ? NO_COMPONENT : component;
		componentLocations.put(key, locations);
		componentDocs.put(key, docs);
		return docs;
	}

	/**
	 * A component's own theme.xml may name the parent; if it names none, the core theme.xml for
	 * the same theme is asked.
	 */
	private static String findParentTheme(String name, String dir, String component, List<String> dirs,
			int base) {
		String parentTheme = findParentForComponent(name, dir, component, dirs, base);
		if (parentTheme == null && component != null) {
			// if for-component parent came back null, try again without component
			parentTheme = findParentForComponent(name, dir, null, dirs, base);
		}
		return parentTheme;
	}

	/**
	 * Checks the theme.xml in this directory first, then in each directory getSuperThemes returns
	 * for it, and returns the first parent found.
	 */
	private static String findParentForComponent(String name, String dir,
			String component, List<String> dirs, int base) {
		Document doc = loadThemeXMLFile(new ThemeDir(name, dir, component));
		String parentTheme = getThemeParent(doc);
		// An empty parent attribute is not null, so it ends the search without checking other
		// directories.
		if (parentTheme == null) {
			List<String> local_supers = getSuperThemes(dirs, base);
			for (String local_dir : local_supers) {
				doc = loadThemeXMLFile(new ThemeDir(name, local_dir, component));
				parentTheme  = getThemeParent(doc);
				if (parentTheme != null) return parentTheme;
			}
		}
		return parentTheme;
	}

	/**
	 * Picks which later directories may supply a theme's parent when its own directory's theme.xml
	 * names none. A name with no underscore gives one null entry, which loadThemeXml treats as a
	 * location with no path.
	 */
	private static List<String> getSuperThemes(List<String> dirs, int first) {
		List<String> output = new ArrayList<String>();

		String entry = dirs.get(first);
		if (entry == null)
			return output;

		int location = entry.indexOf('_');
		// The prefix before the first underscore decides which branch is taken.
		if (location == -1) {
			output.add(null);
			return output;
		}

		String first_part = entry.substring(0, location);
		// When the prefix is not a Size name, every later directory is returned in order.
		if (!sizesMap.containsKey(first_part)) {
			for (int i = first + 1; i < dirs.size(); i++)
				output.add(dirs.get(i));

			return output;
		} else {
			// When the prefix is a Size name, later entries are collected until a null entry has
			// been added; after an entry equal to the prefix the index moves ahead by first + 1,
			// otherwise by one.
			int current = first + 1;
			while (current < dirs.size()) {
				entry = dirs.get(current);
				output.add(entry);
				if (entry == null)
					break;
				if (entry.equals(first_part)) {
					current = current + first + 1;
				}
				else {
					current++;
				}
			}
		}
		return output;
	}

	static void clearDocumentsCache() {
		synchronized (DOCUMENTS) {
			DOCUMENTS.clear();
		}
	}

	/**
	 * The lock is held only around map access, so parsing happens outside it.
	 */
	private static Document loadThemeXMLFile(ThemeDir location) {
		synchronized (DOCUMENTS) {
			if (DOCUMENTS.containsKey(location)) {
				return DOCUMENTS.get(location);
			}
		}
		// Null results are cached as well, so a theme.xml found missing is not looked up again
		// until clearDocumentsCache.
		Document doc = loadThemeXml(location);
		synchronized (DOCUMENTS) {
			DOCUMENTS.put(location, doc);
		}
		return doc;
	}

	/**
	 * Core themes are read through the theme's core loader. For components the file is found on
	 * the resource path; for example component a.b, theme blue and path d give
	 * META-INF/wcf-metadata/component/a/b/themes/blue/d/theme.xml, with the theme and path parts
	 * left out when empty or null.
	 */
	private static Document loadThemeXml(ThemeDir location) {
		String theme = location.getTheme();
		String component = location.component;
		InputStream is;
		if (component == null) {
			ResourceLoader loader = ThemeManager.getCoreThemeLoader(theme);
			is = loader.getInputStream(location, THEME_XML);
			if (is == null) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Resource not found: " + THEME_XML + " at " + location);
				}
				return null;
			}
		} else {
			StringBuilder sb = new StringBuilder(128);
			sb.append("META-INF/wcf-metadata/component/")
					.append(component.replace('.', '/'))
					.append('/')
					.append("themes/");
			if (theme.length() != 0) {
				sb.append(theme).append('/');
			}
			String locationPath = location.getPath();
			if (locationPath != null) {
				sb.append(locationPath).append('/');
			}
			sb.append(THEME_XML);
			String fullPath = sb.toString();
			Resource res = Resource.firstMatching(fullPath);
			if (res == null) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Resource not found: " + fullPath);
				}
				return null;
			}
			try {
				is = res.getInputStream();
			} catch (IOException e) {
				LOG.debug("Error getting input stream for: " + fullPath, e);
				return null;
			}
		}

		SAXBuilder builder = new SAXBuilder();
		// theme files are not allowed to pull in external entities
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		try {
			return builder.build(is);
		} catch (IOException e) {
			LOG.warn("Error reading theme.xml at " + location, e);
		} catch (JDOMException e) {
			LOG.warn("Error parsing theme.xml at " + location, e);
		}
		return null;
	}

	/**
	 * Returns null when there is no document or no parent attribute, and the attribute's text
	 * (which may be empty) otherwise.
	 */
	private static String getThemeParent(Document doc) {
		if (doc == null) return null;
		try {
			XPath xpath = XPath.newInstance("/theme/@parent");
			// valueOf alone gives an empty string both for a missing attribute and for an empty
			// one, so presence is tested first.
			if (xpath.selectSingleNode(doc) == null) return null;
			return xpath.valueOf(doc);
		} catch (JDOMException jde) {
			LOG.warn("Error getting theme parent name", jde);
		}
		return null;
	}

	/**
	 * Uses the first location, most specific first, that can open the resource, and caches that
	 * location with its modified time.
	 */
	private InputStream loadFile(ThemeResourceImpl resource) {
		List<ResourceLocation> locations = getLocations(resource);
		TimestampedEntry entry = null;
		InputStream is = null;
		for (ResourceLocation location : locations) {
			is = resource.getInputStream(location);
			if (is != null) {
				entry = new FileEntry(location, resource.getModifiedTime(location));
				break;
			}
		}
		// A resource found nowhere is cached as NULL_FILE_ENTRY, so getFile returns null and
		// getLastModified returns 0 until the cache is cleared.
		if (entry == null) {
			entry = NULL_FILE_ENTRY;
		}
		synchronized (entries) {
			entries.put(resource, entry);
		}
		return is;
	}

	/**
	 * Adds the component to a resource location, so the same theme and path are cached separately
	 * for the core and for each component.
	 */
	private static class ThemeDir extends ResourceLocation {
		private final String component;

		public ThemeDir(@NotNull String theme, @Nullable String path, @Nullable String component) {
			super(theme, path);
			this.component = component;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			if (!super.equals(o)) return false;

			ThemeDir themeDir = (ThemeDir) o;

			// Two null components are equal, and so are two equal ids.
			return component == null ? themeDir.component == null : component.equals(themeDir.component);

		}

		@Override
		public int hashCode() {
			int result = super.hashCode();
			result = 31 * result + (component != null ? component.hashCode() : 0);
			return result;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(80);
			sb.append("theme: \"").append(theme).append('"');
			if (component != null) {
				sb.append(", component: \"").append(component).append('"');
			}
			if (path != null) {
				sb.append(", path: \"").append(path).append('"');
			}
			return sb.toString();
		}
	}

	// gets the cached input stream or a new one for this resource
	private abstract static class TimestampedEntry {
		private final long timestamp;

		/**
		 * Example: 1234567 ms is stored as 1234000, and a negative time rounds toward zero.
		 */
		private TimestampedEntry(long timestamp) {
			this.timestamp = (timestamp / 1000) * 1000;  // round to seconds
		}

		public long getTimestamp() {
			return timestamp;
		}

		public abstract InputStream getInputStream(ThemeResourceImpl resource);
	}

	/**
	 * Remembers where a file was found and reopens it there for each request instead of keeping
	 * its contents.
	 */
	private static class FileEntry extends TimestampedEntry {
		private final ResourceLocation location;

		public FileEntry(ResourceLocation location, long time) {
			super(time);
			this.location = location;
		}

		/**
		 * A null location belongs to the not-found entry and yields null without a lookup.
		 */
		public InputStream getInputStream(ThemeResourceImpl resource) {
			if (location == null) return null;

			InputStream is = resource.getInputStream(location);
			if (is != null) {
				return is;
			} else {
				LOG.error("Resource once found at \"" + location + "\" isn't there anymore!");
				return null;
			}
		}
	}

	/**
	 * Holds generated CSS in memory, stamped with the time it was generated.
	 */
	private static class CSSEntry extends TimestampedEntry {
		private final byte[] bytes;

		public CSSEntry(byte[] bytes) {
			super(System.currentTimeMillis());
			this.bytes = bytes;
		}

		public byte[] getBytes() {
			return bytes;
		}

		/**
		 * Each call gets a new stream over the same bytes, so readers do not share a position.
		 */
		public InputStream getInputStream(ThemeResourceImpl resource) {
			return new ByteArrayInputStream(bytes);
		}
	}
}
