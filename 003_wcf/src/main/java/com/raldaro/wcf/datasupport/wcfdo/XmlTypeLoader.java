/*
 * Loads type definitions for a namespace from a types.xml classpath resource and registers that
 * namespace in TypeRegistry. Static entry points build the resource folder from the namespace
 * name. They create a LocaleBundle for that folder and share it with both a new StdNamespace and
 * the XML reader, then call loadTypes. A missing file or an XML error is only logged, so callers
 * still get the registered namespace back.
 */
package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.datasupport.util.LocaleBundle;
import com.raldaro.wcf.datasupport.util.StringLoader;

import java.io.InputStream;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class XmlTypeLoader {

	private static final Log LOG = LogFactory.getLog(XmlTypeLoader.class);

	public static final String NAMESPACE_PATH    = "META-INF/wcf-namespace/";
	private static final String DATASOURCE_DESCRIPTOR_PATH    = "META-INF/wcf-datasource/";
	private final ClassLoader classLoader;
	private final StdNamespace namespace;
	private final StringLoader stringLoader;
	private final String filename;

	public XmlTypeLoader(@NotNull String namespaceName, @NotNull ClassLoader classLoader) {
		// Unlike loadNamespace, the name is appended with its dots kept, so "a.b" reads
		// META-INF/wcf-datasource/a.b/types.xml.
		this(namespaceName, DATASOURCE_DESCRIPTOR_PATH + namespaceName, LocaleBundle.getInstance(DATASOURCE_DESCRIPTOR_PATH + namespaceName, classLoader), classLoader);
	}

	private XmlTypeLoader(@NotNull String namespaceName, @NotNull String path, @NotNull LocaleBundle stringLoader, @NotNull ClassLoader classLoader) {
		this(stringLoader, classLoader, path + "/types.xml", new StdNamespace(namespaceName, stringLoader, classLoader));
	}

	public XmlTypeLoader(@NotNull StringLoader stringLoader, @NotNull ClassLoader classLoader, @NotNull String filename, @NotNull StdNamespace namespace) {
		this.stringLoader = stringLoader;
		this.classLoader = classLoader;
		this.filename = filename;
		this.namespace = namespace;
	}

	@NotNull
	public static Namespace loadTypes(@NotNull String namespaceName, @NotNull ClassLoader classLoader) {
		return new XmlTypeLoader(namespaceName, classLoader).loadTypes();
	}

	@NotNull
	public static Namespace loadNamespace(@NotNull String namespaceName, @NotNull ClassLoader classLoader) {
		return loadNamespace(NAMESPACE_PATH, namespaceName, classLoader);
	}

	public static Namespace loadNamespace(@NotNull String path, @NotNull String namespaceName, @NotNull ClassLoader classLoader) {
		// Dots become folders: path "META-INF/wcf-namespace/" with name "a.b" gives
		// META-INF/wcf-namespace/a/b, and the file read is META-INF/wcf-namespace/a/b/types.xml.
		String realPath = path + namespaceName.replace('.', '/');
		return new XmlTypeLoader(namespaceName, realPath, LocaleBundle.getInstance(realPath, classLoader), classLoader).loadTypes();
	}

	/**
	 * Each returned namespace is discarded, so this call takes effect only through the
	 * registrations that loadTypes makes in TypeRegistry.
	 */
	public static void loadNamespaces(@NotNull String path, @NotNull ClassLoader classLoader, @NotNull String... namespaceNames) {
		for (String namespaceName : namespaceNames)
		{
			loadNamespace(path, namespaceName, classLoader);
		}
	}

	@NotNull
	public Namespace loadTypes() {
		// Registration comes before reading, so the namespace stays registered even when the file
		// is absent or its XML fails to parse.
		TypeRegistry.addNamespace(namespace);
		InputStream is = classLoader.getResourceAsStream(filename);
		if (is == null) {
			LOG.error("Can not find types definition file: " + filename);
		} else {
			try {
				TypeMarshaller.readList(is, namespace, stringLoader);
			} catch (XMLStreamException e) {
				LOG.error("Error loading types definition from: " + filename, e);
			} finally {
				// Runs on both the success path and the XMLStreamException path, so the resource
				// stream is never left open here.
				IOUtils.closeQuietly(is);
			}
		}
		return namespace;
	}
}
