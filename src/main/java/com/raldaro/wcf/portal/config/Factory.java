package com.raldaro.wcf.portal.config;

import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.Resource;
import com.raldaro.wcf.datasupport.util.XMLStreamUtils;
import com.raldaro.wcf.portal.Book;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Frame;
import com.raldaro.wcf.portal.FrameContainer;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.SearchProvider;
import com.raldaro.wcf.services.AuthorizationService;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.branding.Link;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class for loading the frame configurations.  This class is not thread-safe.
 */
public class Factory
{
	/** The frame constructor parameters. */
	private static final Class<?>[] FRAME_PARAMS = {FrameContainer.class, String.class, PortalSession.class};

	/** The search provider constructor parameters. */
	private static final Class<?>[] SP_PARAMS = {String.class};

	/** The name of the resource that configuration is loaded from. */
	private static final String RESOURCE_NAME = "META-INF/portal.xml";

	/** The logger. */
	private static final Log LOG = LogFactory.getLog(Factory.class);

	/** The authorization service. */
	private static final AuthorizationService AUTHORIZATION_SERVICE =
		Registry.getInstance(AuthorizationService.class);

	/** The header links. */
	@Nullable
	private static ArrayList<Link> headerLinks;

	/** A mapping of frame definitions (loaded from the XML resource). */
	private static final Map<String, FrameConfig> frameDefinitions = new HashMap<String, FrameConfig>();

	/** A mapping of search provider definitions (loaded from the XML resource). */
	private static final Map<String, SearchProviderConfig> searchProviders =
		new HashMap<String, SearchProviderConfig>();


	/*
	 * Initialize the class.
	 */
	static
	{
		// Runs when the class is first used, so every public method sees the maps already loaded.
		// Static initializers run in textual order, so this block must stay after the logger,
		// service and map fields or it would find them null.
		loadResources();
	}


	private Factory()
	{
	}


	/**
	 * Creates the header component.
	 *
	 * @param book The book.
	 * @return The header component.
	 */
	@NotNull
	public static StdHeader createHeader(final Book book)
	{
		// headerLinks is null when no loaded resource had a header element.
		return new StdHeader(book, headerLinks);
	}


	/**
	 * Creates the footer component.
	 *
	 * @param book The book.
	 * @return The footer component.
	 */
	@NotNull
	public static Component createFooter(final Book book)
	{
		// Passing true keeps footer links whose URL starts with "system:".
		return new StdFooter(book, true);
	}


	/**
	 * Gets the frame title.
	 *
	 * @param locale  The locale.
	 * @param frameId The frame id.
	 * @return The frame title or {@code null} if invalid frame.
	 */
	@Nullable
	public static String getFrameTitle(final Locale locale, final String frameId)
	{
		final FrameConfig config = frameDefinitions.get(frameId);
		return config == null ? null : config.getTitle(locale);
	}


	/**
	 * Returns whether a frame is visible or not.
	 *
	 * @param frameId The frame id.
	 * @return True if frame is visible.
	 */
	public static boolean isFrameVisible(final String frameId)
	{
		final FrameConfig config = frameDefinitions.get(frameId);
		// A deprecated frame reports invisible here, but createFrame still builds it. A null
		// permission means no check is made.
		return config != null && !config.isDeprecated() &&
			(config.getPermission() == null ||
			 AUTHORIZATION_SERVICE.checkPermission(config.getPermission()));
	}


	/**
	 * Returns the frame ids.
	 *
	 * @return The ids of the frames for the content portal.
	 */
	public static Set<String> getFrames()
	{
		// The returned set is a view backed by the static map, not a copy.
		return frameDefinitions.keySet();
	}


	/**
	 * Creates a frame.
	 *
	 * @param container The frame container.
	 * @param frameId The frame id.
	 * @param id The component id.
	 * @param portalSession The portal session.
	 * @return The frame.
	 * @throws ResourceNotFoundException Thrown if no frame mapped to {@code frameId}.
	 */
	@NotNull
	public static Frame createFrame(@NotNull final FrameContainer container, @NotNull final String frameId,
	                                @NotNull final String id, @NotNull final PortalSession portalSession)
	{
		final FrameConfig config = frameDefinitions.get(frameId);
		if (config == null)
		{
			throw new ResourceNotFoundException("Illegal frame id: " + frameId);
		}

		final Constructor<? extends Frame> constructor = config.getConstructor();
		// The arguments must follow FRAME_PARAMS order (container, id, session), because
		// getConstructor accepted only classes with exactly that public constructor.
		return createObject(constructor, "frame", frameId, container, id, portalSession);
	}


	/**
	 * Gets the search provider title.
	 *
	 * @param locale           The locale.
	 * @param searchProviderId The search provider id.
	 * @return The search provider title or {@code null} if invalid search provider id.
	 */
	@Nullable
	public static String getSearchProviderTitle(@NotNull final Locale locale,
	                                            @NotNull final String searchProviderId)
	{
		final SearchProviderConfig config = searchProviders.get(searchProviderId);
		return config == null ? null : config.getTitle((locale));
	}


	/**
	 * Returns whether the search provider is enabled or not.
	 *
	 * @param searchProviderId The search provider id.
	 * @return True if search provider is enabled.
	 */
	public static boolean isSearchProviderEnabled(@NotNull final String searchProviderId)
	{
		final SearchProviderConfig config = searchProviders.get(searchProviderId);
		// Same permission rule as for frames; search providers have no deprecated flag.
		return config != null &&
			(config.getPermission() == null ||
			 AUTHORIZATION_SERVICE.checkPermission(config.getPermission()));
	}


	/**
	 * Returns a list of available search providers, in order of priority with the highest priority first.
	 *
	 * @return The search provider ids.
	 */
	@NotNull
	public static List<String> getSearchProviders()
	{
		// Builds a fresh list on each call, so callers may change it. Collections.sort is stable,
		// so ids with equal priority keep the HashMap's unspecified order. Example: priorities
		// "10", absent and "-5" sort as 10, 0, -5.
		final List<String> names = new ArrayList<String>(searchProviders.keySet());
		Collections.sort(names, ProviderComparator.INSTANCE);
		return names;
	}


	/**
	 * Creates a search provider.
	 *
	 * @param searchProviderId The search provider id.
	 * @return The search provider.
	 * @throws ResourceNotFoundException Thrown if no search provider mapped to {@code searchProviderId}.
	 */
	@NotNull
	public static SearchProvider createSearchProvider(@NotNull final String searchProviderId)
	{
		final SearchProviderConfig config = searchProviders.get(searchProviderId);
		if (config == null)
		{
			throw new ResourceNotFoundException("Illegal search provider id: " + searchProviderId);
		}

		final Constructor<? extends SearchProvider> constructor = config.getConstructor();
		// The id is also the only constructor argument, matching SP_PARAMS.
		return createObject(constructor, "search provider", searchProviderId, searchProviderId);
	}


	/**
	 * Creates an object using the specified constructor.
	 *
	 * @param constructor The constructor.
	 * @param description A description of the kind of object, used in error messages.
	 * @param id The id.
	 * @param params The construction parameters.
	 * @param <T> The return type.
	 * @return The created object.
	 */
	@NotNull
	private static <T> T createObject(@NotNull final Constructor<? extends T> constructor,
	                                  @NotNull final String description,
	                                  @NotNull final String id, final Object ... params)
	{
		try
		{
			return constructor.newInstance(params);
		}
		catch (final InvocationTargetException e)
		{
			// Exceptions thrown by the constructor itself arrive wrapped. Runtime ones are
			// rethrown unchanged so callers see the real type; checked exceptions and errors are
			// wrapped in IllegalStateException together with the id.
			final Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
			{
				throw (RuntimeException)cause;
			}
			throw new IllegalStateException("Error creating " + description + ' ' + id, cause);
		}
		catch (final Exception e)
		{
			// Covers reflective failures such as an abstract class, an inaccessible constructor or
			// wrong argument types.
			throw new IllegalStateException("Error creating " + description + ' ' + id, e);
		}
	}


	/**
	 * Loads the portal.xml resource files.
	 */
	private static void loadResources()
	{
		// Every resource with this name is read in turn. A later file that reuses a frame or
		// search provider id replaces the earlier entry, and its header replaces any earlier
		// header.
		for (final Resource resource : Resource.findByName(RESOURCE_NAME))
		{
			loadResourceFile(resource);
		}
	}


	/**
	 * Loads a portal.xml resource file.
	 *
	 * @param resource The resource file.
	 */
	private static void loadResourceFile(final Resource resource)
	{
		final String source = resource.getName();
		if (LOG.isDebugEnabled())
		{
			LOG.debug("Loading portal resource " + source);
		}

		InputStream is = null;
		XMLStreamReader sr = null;
		try
		{
			is = resource.getInputStream();
			sr = XMLStreamUtils.createXMLStreamReader(is);

			// The bundle applies per file and is set by the portal element. Elements that come
			// before it, or that sit in a file whose portal element has no resource-bundle
			// attribute, get null.
			I18n i18n = null;
			int eventType;
			// Each loader leaves the reader on the END_ELEMENT of the element it handled, so this
			// loop resumes after that element. Children of an unexpected element are still visited
			// here, and each gets its own warning.
			while ((eventType = sr.next()) != XMLStreamConstants.END_DOCUMENT)
			{
				if (eventType == XMLStreamConstants.START_ELEMENT)
				{
					final String name = sr.getLocalName();
					if ("portal".equals(name))
					{
						final String resourceBundle = sr.getAttributeValue(null, "resource-bundle");
						i18n = resourceBundle == null ? null : new I18n(resourceBundle);
					}
					else if ("header".equals(name))
					{
						loadHeaderDefinition(sr, source, i18n);
					}
					else if ("frame".equals(name))
					{
						loadFrameDefinition(sr, source, i18n);
					}
					else if ("search-provider".equals(name))
					{
						loadSearchProvider(sr, source, i18n);
					}
					else
					{
						logXMLWarning(sr, source, "Unexpected element '" + name + "' found");
					}
				}
			}
		}
		catch (final IOException e)
		{
			// A read or parse error ends only this file. Entries already added from it stay, and
			// the remaining files still load.
			LOG.warn("Error loading portal resource: " + source, e);
		}
		catch (final XMLStreamException e)
		{
			LOG.warn("Error loading portal resource: " + source, e);
		}
		finally
		{
			IOUtils.closeQuietly(is);
			XMLStreamUtils.closeQuietly(sr);
		}
	}


	/**
	 * Loads a header element.
	 *
	 * @param sr The stream reader.
	 * @param source A string identifying the source file.
	 * @param i18n The configured internationalization (resource bundle).
	 * @throws IOException Thrown on low-level error.
	 * @throws XMLStreamException Thrown for malformed XML.
	 */
	private static void loadHeaderDefinition(final XMLStreamReader sr, final String source, final I18n i18n)
		throws IOException, XMLStreamException
	{
		final String elementName = sr.getLocalName();
		// Only the last header loaded is kept; a repeated header produces a warning and is not
		// rejected.
		if (headerLinks != null)
		{
			LOG.warn("The '" + elementName +
					 "' element is specified more that once, the last one loaded will be used");
		}

		// The list is assigned before it is filled, so a parse error partway through leaves the
		// links read so far in place.
		headerLinks = new ArrayList<Link>();
		loadLinkDefinitions(sr, source, i18n, headerLinks);

		// loadLinkDefinitions stops on the first END_ELEMENT at this level, and that must be the
		// header's own.
		if (!elementName.equals(sr.getLocalName()))
		{
			throw new XMLStreamException("Expected end of element '" + elementName + "'", sr.getLocation());
		}
	}


	/**
	 * Loads the link definitions.
	 *
	 * @param sr The stream reader.
	 * @param source A string identifying the source file.
	 * @param i18n The configured internationalization (resource bundle).
	 * @param links The list to append the link definitions to.
	 * @throws IOException Thrown on low-level error.
	 * @throws XMLStreamException Thrown for malformed XML.
	 */
	private static void loadLinkDefinitions(final XMLStreamReader sr, final String source, final I18n i18n,
	                                        final List<Link> links)
		throws XMLStreamException, IOException
	{
		int eventType;
		// nextTag skips whitespace and comments between links but throws on any other text.
		while ((eventType = sr.nextTag()) != XMLStreamConstants.END_ELEMENT)
		{
			if (eventType == XMLStreamConstants.START_ELEMENT)
			{
				final String nestedElementName = sr.getLocalName();
				loadLinkDefinition(sr, source, i18n, nestedElementName, links);

				// Link elements must be empty. Unlike nextTag, next() treats even whitespace
				// inside them as an error.
				if (sr.next() != XMLStreamConstants.END_ELEMENT || !nestedElementName.equals(sr.getLocalName()))
				{
					throw new XMLStreamException("Expected end of element: " + nestedElementName, sr.getLocation());
				}
			}
		}
	}


	/**
	 * Loads a single link definition.
	 *
	 * @param sr The stream reader.
	 * @param source A string identifying the source file.
	 * @param i18n The configured internationalization (resource bundle).
	 * @param nestedElementName The element name.
	 * @param links The list to append the link definitions to.
	 * @throws IOException Thrown on low-level error.
	 * @throws XMLStreamException Thrown for malformed XML.
	 */
	private static void loadLinkDefinition(final XMLStreamReader sr, final String source,
	                                       final I18n i18n, final String nestedElementName,
	                                       final List<Link> links)
		throws XMLStreamException, IOException
	{
		if ("link".equals(nestedElementName))
		{
			final String textKey = sr.getAttributeValue(null, "text-key");
			final String url = sr.getAttributeValue(null, "url");
			final String icon = sr.getAttributeValue(null, "icon");

			// A missing required attribute produces a warning and the link is dropped; loading
			// carries on.
			if (textKey == null)
			{
				logXMLWarning(sr, source, "Missing required attribute text-key");
			}

			if (url == null)
			{
				logXMLWarning(sr, source, "Missing required attribute url");
			}

			if (textKey != null && url != null)
			{
				links.add(new LinkImpl(i18n, textKey, url, icon));
			}
		}
		else if ("popup-link".equals(nestedElementName))
		{
			final String textKey = sr.getAttributeValue(null, "text-key");
			final String url = sr.getAttributeValue(null, "url");
			final String icon = sr.getAttributeValue(null, "icon");
			final String target = sr.getAttributeValue(null, "target");
			final String width = sr.getAttributeValue(null, "width");
			final String height = sr.getAttributeValue(null, "height");

			if (textKey == null)
			{
				logXMLWarning(sr, source, "Missing required attribute text-key");
			}

			if (url == null)
			{
				logXMLWarning(sr, source, "Missing required attribute url");
			}

			if (target == null)
			{
				logXMLWarning(sr, source, "Missing required attribute target");
			}

			// A lone width or height only produces a warning. The link is still added, and
			// renderHref then leaves out the size features.
			if (width == null && height != null)
			{
				logXMLWarning(sr, source, "Missing attribute width when height is specified");
			}

			if (height == null && width != null)
			{
				logXMLWarning(sr, source, "Missing attribute height when width is specified");
			}

			if (textKey != null && url != null && target != null)
			{
				links.add(new PopupLinkImpl(i18n, textKey, url, icon, target, width, height));
			}
		}
		else
		{
			// Any other child of header aborts the rest of the file through the catch in
			// loadResourceFile.
			throw new XMLStreamException("Unexpected start of element: " + nestedElementName, sr.getLocation());
		}
	}


	/**
	 * Loads a single frame definition.
	 *
	 * @param sr The stream reader.
	 * @param source A string identifying the source file.
	 * @param i18n The configured internationalization (resource bundle).
	 * @throws IOException Thrown on low-level error.
	 * @throws XMLStreamException Thrown for malformed XML.
	 */
	private static void loadFrameDefinition(final XMLStreamReader sr,
	                                        final String source, final I18n i18n)
		throws IOException, XMLStreamException
	{
		final String elementName = sr.getLocalName();
		final String id = sr.getAttributeValue(null, "id");
		final String titleKey = sr.getAttributeValue(null, "title-key");
		final String className = sr.getAttributeValue(null, "class");
		final String permission = sr.getAttributeValue(null, "permission");
		// Only the exact text "true" marks a frame deprecated; equals is case-sensitive, so "TRUE"
		// does not.
		final boolean deprecated = "true".equals(sr.getAttributeValue(null, "deprecated"));

		if (id == null)
		{
			logXMLWarning(sr, source, "Missing required attribute id");
		}

		if (className == null)
		{
			logXMLWarning(sr, source, "Missing required attribute class");
		}

		// Incomplete or unresolvable definitions are skipped with a warning. A repeated id
		// replaces the earlier definition.
		if (id != null && className != null)
		{
			final Constructor<? extends Frame> constructor =
				getConstructor(Frame.class, className, sr, source, FRAME_PARAMS);
			if (constructor != null)
			{
				final FrameConfig config = new FrameConfig(constructor, i18n, titleKey,
				                                           permission, deprecated);
				frameDefinitions.put(id, config);
			}
		}

		// Frame elements must be empty, with not even whitespace inside.
		if (sr.next() != XMLStreamConstants.END_ELEMENT || !elementName.equals(sr.getLocalName()))
		{
			throw new XMLStreamException("Expected end of element '" + elementName + "'", sr.getLocation());
		}
	}


	/**
	 * Loads a search provider definition.
	 *
	 * @param sr The stream reader.
	 * @param source A string identifying the source file.
	 * @param i18n The configured internationalization (resource bundle).
	 * @throws IOException Thrown on low-level error.
	 * @throws XMLStreamException Thrown for malformed XML.
	 */
	private static void loadSearchProvider(final XMLStreamReader sr,
	                                       final String source,
	                                       final I18n i18n)
		throws IOException, XMLStreamException
	{
		final String elementName = sr.getLocalName();
		final String id = sr.getAttributeValue(null, "id");
		final String titleKey = sr.getAttributeValue(null, "title-key");
		final String className = sr.getAttributeValue(null, "class");
		final String permission = sr.getAttributeValue(null, "permission");
		// Priority is stored as text and is parsed only when providers are sorted.
		final String priority = sr.getAttributeValue(null, "priority");

		if (id == null)
		{
			logXMLWarning(sr, source, "Missing required attribute id");
		}

		if (className == null)
		{
			logXMLWarning(sr, source, "Missing required attribute class");
		}

		if (id != null && className != null)
		{
			final Constructor<? extends SearchProvider> constructor =
				getConstructor(SearchProvider.class, className, sr, source, SP_PARAMS);
			if (constructor != null)
			{
				final SearchProviderConfig config = new SearchProviderConfig(constructor, i18n, titleKey,
				                                                             permission, priority);
				searchProviders.put(id, config);
			}
		}

		// The same empty-element rule applies as for frames.
		if (sr.next() != XMLStreamConstants.END_ELEMENT || !elementName.equals(sr.getLocalName()))
		{
			throw new XMLStreamException("Expected end of element '" + elementName + "'", sr.getLocation());
		}
	}


	/**
	 * Gets a constructor for a major component.
	 *
	 * @param tagClass The tag class.
	 * @param className The implementation class.
	 * @param sr The stream reader.
	 * @param source A string identifying the source file.
	 * @param params The construction parameters.
	 * @param <T> The component class.
	 * @return The contructor or {@code null} if not available.
	 */
	@Nullable
	private static <T> Constructor<? extends T> getConstructor(final Class<T> tagClass, final String className,
	                                                           final XMLStreamReader sr, final String source,
	                                                           final Class<?>[] params)
	{
		Constructor<? extends T> constructor = null;
		try
		{
			// A missing class or constructor only produces a warning and returns null. A class
			// that is not a subtype of tagClass makes asSubclass throw ClassCastException, which
			// nothing in this loading path catches.
			final Class<?> rawClass = Class.forName(className);
			final Class<? extends T> klass = rawClass.asSubclass(tagClass);
			// Class.getConstructor finds only public constructors whose parameter types match
			// params exactly.
			constructor = klass.getConstructor(params);
		}
		catch (final ClassNotFoundException e)
		{
			logXMLWarning(sr, source, "Class not found: " + className);
		}
		catch (final NoSuchMethodException e)
		{
			logXMLWarning(sr, source, className + " doesn't provide required constructor");
		}
		return constructor;
	}


	/**
	 * Utility method for generating warnings.
	 *
	 * @param sr The stream reader.
	 * @param source A string identifying the source file.
	 * @param message The warning message.
	 */
	private static void logXMLWarning(XMLStreamReader sr, String source, String message)
	{
		XMLStreamUtils.logWarning(LOG, sr, source, message);
	}


	/**
	 * Returns the search provider priority to sort on.
	 *
	 * @param searchProviderId The search provider id.
	 * @return The search provider priority or 0 if none specified.
	 */
	private static int getSearchProviderPriority(@NotNull final String searchProviderId)
	{
		final SearchProviderConfig config = searchProviders.get(searchProviderId);
		final String priority = config == null ? null : config.getPriority();
		// An absent priority counts as 0. A non-numeric one makes parseInt throw
		// NumberFormatException during getSearchProviders.
		return priority == null ? 0 : Integer.parseInt(priority);
	}


	/**
	 * A search provider comparator.
	 */
	private static class ProviderComparator implements Comparator<String>
	{
		public static final ProviderComparator INSTANCE = new ProviderComparator();


		@Override
		public int compare(final String o1, final String o2)
		{
			// Subtracting o1's priority from o2's puts higher priorities first.
			return getSearchProviderPriority(o2) - getSearchProviderPriority(o1);
		}
	}
}
