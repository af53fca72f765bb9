package com.raldaro.wcf.help;

import com.sun.java.help.search.DefaultSearchEngine;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.help.search.SearchQuery;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The instance of the Help Set object in Web Console
 */
public class HelpSet {
	private static final Log LOG = LogFactory.getLog(HelpSet.class);
    /**
     * Order used when a chapter or book order is missing or is not an integer.
     */
    private static final int DEFAULT_ORDER = 100000;

    /**
	 * The Base URI of Help Set resource file
	 */
	private URI baseUri;

	/**
	 * The Locale of Help Set
	 */
	private Locale locale;

	/**
	 * The Title of Help Set
	 */
	private String title;

	/**
	 * The URL of map resource
	 */
	private String mapLocation;

	/**
	 * The map of mappings between target and URL
	 */
	private Map<String, String> helpSetMap = new LinkedHashMap<String, String>();

	/**
	 * The name of Help Set
	 */
	private String name;

	/**
	 * TOC node
	 */
	private MapItem mapItem;

	/**
	 * Instance of Java Help Search object
	 */
	private DefaultSearchEngine defaultSearchEngine = null;

	/**
	 * Help Set is invalid
	 */
	private boolean invalid;

    /**
     * The chapter order in TOC.
     */
    private int order = DEFAULT_ORDER;

    /**
     * Books in chapter, the key is the ID of the ChapterBook. The top books
     * belongs to the non-book chapter and do not have parent.
     */
    private Map<String, ChapterBook> books = new LinkedHashMap<>();

    /**
     * The most recently added book; a newly added book becomes a sub-book of
     * it and keeps it as its {@link ChapterBook#parent}.
     */
    private ChapterBook currentBook;

    /**
     * Video resources in chapter, the key is the ID of video.
     */
    private Map<String, Video> videos = new LinkedHashMap<>();

	/**
	 * The Constructor of Help Set with name and base URI
	 * 
	 * @param name
	 *            The name of Help Set
	 * @param baseUri
	 *            The Base URI
	 */
	public HelpSet(String name, URI baseUri) {
		this.name = name;
		this.baseUri = baseUri;
	}

	/**
	 * @return the locale
	 */
	public Locale getLocale() {
		return locale;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param locale
	 *            the locale to set
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @param mapLocation
	 *            the mapLocation to set
	 */
	public void setMapLocation(String mapLocation) {
		this.mapLocation = mapLocation;
	}

	/**
	 * @return the mapLocation
	 */
	public String getMapLocation() {
		return mapLocation;
	}

	/**
	 * @param invalid
	 *            the invalid to set
	 */
	public void setInvalid(boolean invalid) {
		this.invalid = invalid;
	}

	/**
	 * @return the invalid
	 */
	public boolean isInvalid() {
		return invalid;
	}

	/**
	 * @return the baseUri
	 */
	public URI getBaseUri() {
		return baseUri;
	}

	/**
	 * @return the mapItem
	 */
	@Nullable
	public MapItem getMapItem() {
		return mapItem;
	}

	/**
	 * @param mapItem
	 *            the mapItem to set
	 */
	public void setMapItem(@NotNull MapItem mapItem) {
		this.mapItem = mapItem;
	}

	/**
	 * Add target and URL to the map
	 * 
	 * @param target
	 *            The target of the element
	 * @param url
	 *            The URL of the HTML resource referred by target
	 */
	public void addMapID(String target, String url) {
		// For a duplicate target with a different URL, the warning is logged and the later URL
		// replaces the earlier one. The entry keeps its first insertion position. A duplicate with
		// the same URL is silent.
		if (helpSetMap.containsKey(target) && !helpSetMap.get(target).equals(url)) {
			LOG.warn("Found duplicated mapID using for different links in HelpSet '" + name
				+ "', Online Help that refers to this link '" + url + "' may not be accessible");
		}
		helpSetMap.put(target, url);
	}

	/**
	 * Retrieve the URL of corresponding target
	 * 
	 * @param target
	 *            The target to query
	 * @return The URL of corresponding target
	 */
	public String getURL(String target) {
		return helpSetMap.get(target);
	}

	/**
	 * Retrieve the target of corresponding url
	 * 
	 * @param url
	 *            url of HTML resource to query
	 * @return The target of corresponding url
	 */
	@Nullable
	public String getTarget(@Nullable String url) {
		if (url == null) {
			return null;
		}
		// A fragment is cut off only when '#' is not the first character, e.g. "a.html#sec"
		// becomes "a.html", while "#top" is kept whole.
		String fileURL = url;
		int index = url.indexOf('#');
		if (index > 0) {
			fileURL = url.substring(0, index);
		}

		// Entries are scanned in insertion order and the first exact or prefix match wins. An
		// earlier prefix match can therefore shadow a later exact match.
		for (Map.Entry<String, String> entry : helpSetMap.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			if (value.equals(url)) {
				return (key);
			}
			if (value.startsWith(fileURL)) {
				return (key);
			}
		}
		return null;
	}

	/**
	 *
	 * @param url
	 *            url of HTML resource to query
     * @param targetToExclude
     *            target to exclude, {@code null} if nothing to exclude.
	 * @return Targets of corresponding url
	 */
	@NotNull
	public List<String> getTargets(@Nullable String url, @NotNull String targetToExclude) {
		// An exact match goes to the front of the list and ends the scan, so later entries are
		// never examined. A null targetToExclude matches no key.
		final ArrayList<String> tmp = new ArrayList<String>();
		if (url == null) {
			return tmp;
		}
		String fileURL = url;
		int index = url.indexOf('#');
		if (index > 0) {
			fileURL = url.substring(0, index);
		}

		for (Map.Entry<String, String> entry : helpSetMap.entrySet()) {
			String key = entry.getKey();
            if (key.equals(targetToExclude)){
                continue;
            }
			String value = entry.getValue();
			if (value.equals(url)) {
				tmp.add(0, key);
				break;
			}
			if (value.startsWith(fileURL)) {
				tmp.add(key);
			}
		}
		return tmp;
	}

	/**
	 * @param defaultSearchEngine
	 *            the defaultSearchEngine to set
	 */
	public void setDefaultSearchEngine(DefaultSearchEngine defaultSearchEngine) {
		this.defaultSearchEngine = defaultSearchEngine;
	}

	/**
	 * @return <code>true</code> when the help set has a search index, so getSearchQuery may be called
	 */
	public boolean isSearchable() {
		return defaultSearchEngine != null;
	}

	/**
	 * @return The newly create Search Query from Default Search Engine
	 */
	public SearchQuery getSearchQuery() {
		// Requires a non-null engine from setDefaultSearchEngine; otherwise this throws
		// NullPointerException.
		return defaultSearchEngine.createQuery();
	}

    /**
     * Sets the chapter order.
     */
    public void setOrder(@Nullable String chapterOrder) {
        try {
            // Integer.parseInt throws NumberFormatException for null as well as for non-numeric
            // text, so both keep the current order.
            order = Integer.parseInt(chapterOrder);
        } catch (NumberFormatException nfe) {
            // ignored chapter order.
        }
    }

    /**
     * Gets the chapter order.
     */
    public int getOrder() {
        return order;
    }

    /**
     * Called while loading the chapter configuration to add book name and its order.
     * 
     * @param bookName
     *            name of the book.
     * @param bookOrder
     *            order of the book, if {@code null}, the default order applied.
     */
    public void addBook(@Nullable String bookName, @Nullable String bookOrder) {
        if (bookName == null) {
            return;
        }

        // A missing or non-numeric book order falls back to DEFAULT_ORDER.
        int bo = DEFAULT_ORDER;
        try {
            bo = Integer.parseInt(bookOrder);
        } catch (NumberFormatException nfe) {
            // ignored the book order, adopted the default constant.
        }

        // the ID is the book name prefixed with the ID of the current book, separated by "/".
        String id = currentBook == null ? bookName : currentBook.getId() + "/" + bookName;
        // Each new book nests under the previously added one, since nothing here moves currentBook
        // back up. Adding "A" then "B" gives ids "A" and "A/B". A repeated id replaces the old
        // book but keeps its map position.
        ChapterBook newBook = new ChapterBook(id, bookName, bo, currentBook);
        books.put(id, newBook);
        currentBook = newBook;
    }

    /**
     * Gets the current book ID.
     *
     * @return the current book ID, or {@code null} when no book has been added.
     */
    @Nullable
    public String getCurrentBookId() {
        return currentBook != null ? currentBook.getId() : null;
    }

    /**
     * Retrieves the unique ID of the chapter book identified by the given name.
     */
    @NotNull
    public String getBookId(@NotNull String bookName) {
        // Returns the first book with this name in insertion order, even if other books share the
        // name at other levels. With no match, this throws AssertionError when assertions are
        // enabled and returns null otherwise.
        for (ChapterBook book : books.values()) {
            if (book.getName().equals(bookName)) {
                return book.getId();
            }
        }

        assert false : "should not happen";
        return null;
    }

    /**
     * Gets the order of book identified by the ID.
     */
    public int getBookOrder(@NotNull String id) {
        // The id must be one added by addBook; an unknown id throws NullPointerException.
        Object value = books.get(id).getOrder();
        return value == null ? DEFAULT_ORDER : (Integer) value;
    }

    /**
     * Called while loading the chapter configuration to add video ID and its name.
     * 
     * @param id
     *            the id of video.
     * @param videoName
     *            the name of video.
     */
    public void addVideo(@Nullable String id, @Nullable String videoName) {
        // Both values are required, otherwise the call is ignored. A repeated id replaces the
        // earlier video in its original position.
        if (id != null && videoName != null) {
            videos.put(id, new Video(id, videoName));
        }
    }

    /**
     * @return the videos.
     */
    @NotNull
    public Collection<Video> getVideos() {
        // Read-only view backed by the map, so it reflects videos added later.
        return Collections.unmodifiableCollection(videos.values());
    }

    /**
     * ChapterBook helper class defines the book information in TOC. One book is
     * identified by its unique ID instead of book name, because some books with
     * the same name are declared at different places, which are considered as
     * different books.
     */
    public static class ChapterBook {
        final String id;
        final String name;
        final int order;
        final ChapterBook parent;

        /**
         * parent is null for a top-level book.
         */
        public ChapterBook(String id, String name, int order, ChapterBook parent) {
            this.id = id;
            this.name = name;
            this.order = order;
            this.parent = parent;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getOrder() {
            return order;
        }
    }

    /**
     * Video helper class defines the basic video structure.
     */
    public static class Video {
        final String id;
        final String name;

        private Video(@NotNull String id, @NotNull String name) {
            this.id = id;
            this.name = name;
        }

        @NotNull
        public String getId() {
            return id;
        }

        @NotNull
        public String getName() {
            return name;
        }
    }
}
