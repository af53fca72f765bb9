package com.raldaro.forge.ui.core.module.map;

import com.raldaro.forge.ui.core.data.editable.EditableNamespace;
import com.raldaro.forge.ui.core.util.JSON;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static java.lang.Math.PI;
import static java.lang.Math.atan;
import static java.lang.Math.exp;
import static java.lang.Math.log;
import static java.lang.Math.tan;

/**
 * Interface for accessing maps data. Maintains trees of MapElement instances that
 * contain the positions of all of the different elements of a map.
 */
public class MapRepository {
    /**
     * Log channel.
     */
    private static final Log LOG = LogFactory.getLog(MapRepository.class);

    /**
     * Offset inside the tangent of the forward projection, so that latitude 0 gives tan(PI/4) = 1
     * and a log of 0.
     */
    private static final double PI_BY_4 = PI / 4D;

    /**
     * Equals 2.5 * PI/4, which undoes the forward offset: atan(...) = PI/4 + 0.4 * lat gives lat =
     * 2.5 * atan(...) - 5PI/8.
     */
    private static final double PI_TIMES_5_8 = PI * 5D / 8D;

    /*****
     * Reference values for converting between latitude / longitude and map coordinates.
     * Map coordinates have a linear geometry.
     *****/
    public static final double LATITUDE0 = 852.9414D;

    /**
     * Map X of longitude 0; X = LONGITUDE0 + X_SCALE_FACTOR * longitude, so longitude 10 gives
     * 1214.7124 + 71.96 = 1286.6724.
     */
    public static final double LONGITUDE0 = 1214.7124D;

    /**
     * Map units per unit of the projected latitude term; Y shrinks as latitude grows, so north is
     * towards smaller Y.
     */
    private static final double Y_SCALE_FACTOR = 412.273D;

    /**
     * Map units per degree of longitude; X is linear in longitude and is not wrapped to any range.
     */
    private static final double X_SCALE_FACTOR = 7.196D;

    /**
     * This map is used for storing the trees of MapElements describing a map, keyed by
     * canonical name.
     */
    private static final Map<String, MapElementTree> MAP_DATA = new HashMap<String, MapElementTree>();

    /**
     * This map is used by the cache for storing the data describing an element. It is
     * used by cache-aware implementations of MapElement, cache-unaware implementations do not
     * need to use it. <p>
     * It is populated by the buildMapData() method from the element data stored between the
     * load and build phases.
     */
    private static final Map<MapElement, Object> MAP_DATA_CACHE = new HashMap<MapElement, Object>();

    /**
     * Elements loaded by loadMapData() that have not yet been built into trees, keyed by id.
     */
    private static final Map<String, MapElementFromData> LOADED_MAP_DATA_CACHE = new HashMap<String, MapElementFromData>();

    /**
     * creates a new MapRepository: this is a util class, so we just block this constructor.
     */
    private MapRepository() {
    }

    /**
     * With a canonical name as key, return a map element tree built by build methods.
     * @param canonicalName the canonical name of the tree being searched.
     * @return the found tree, or null if the map has not been built yet for this name.
     */
    @Nullable
    public static MapElementTree getMapElementTreeForCanonicalName(@NotNull String canonicalName) {
        return MAP_DATA.get(canonicalName);
    }

    public static void setMapElementTreeForCanonicalName(@NotNull String canonicalName,
            @NotNull MapElementTree elements) {
        // Replaces any tree already stored under the same name.
        MAP_DATA.put(canonicalName, elements);
    }

    public static boolean removeMapElementTreeForCanonicalName(@NotNull String canonicalName) {
        return MAP_DATA.remove(canonicalName) != null;
    }

    /**
     * Clears the current map data trees.
     */
    public static void clearAll() {
        // Only the trees are cleared; the element data cache and elements loaded but not yet built
        // are kept.
        MAP_DATA.clear();
    }

    /**
     * Associates the data cached for an element structure with that element structure. This
     * method is only intended to be used by cache-aware implementations of MapElement.
     * @param element element being cached.
     * @param data the cached data.
     */
    public static void addToMapDataCache(MapElement element, Object data) {
        // MapElementFromData does not override equals or hashCode, so its entries are keyed per
        // instance.
        MAP_DATA_CACHE.put(element, data);
    }

    /**
     * Gets the cached data for an element structure. This is only intended for use by
     * cache-aware implementations of MapElement.
     * @param element the element of which the cached data is searched.
     * @return cached data for the element, or null if no cached data was found.
     */
    @Nullable
    public static Object getFromMapDataCache(MapElement element) {
        return MAP_DATA_CACHE.get(element);
    }

    /**
     * Find map elements visible in a given map view area of the "world" tree. To find elements
     * visible in a view with negative or above-world-max coordinates, use
     * {@link #findElementsInRect(String, double, double, double, double)}.
     * @return matching elements, or an empty list if no match was found.
     * @param x0 the minimum world X coordinate of the view.
     * @param y0 the minimum world Y coordinate of the view.
     * @param x1 the maximum world X coordinate of the view.
     * @param y1 the maximum world Y coordinate of the view.
     */
    public static List<MapElement> findElementsInView(double x0, double y0,
            double x1, double y1) {
        return findElementsInView("world", x0, y0, x1, y1);
    }

    /**
     * Find map elements visible in a given map view area for a given world.
     * @return matching elements, or an empty list if no match was found or no tree exists
     * for the world.
     * @param scope the name of the world.
     * @param x0 the minimum world X coordinate of the view.
     * @param y0 the minimum world Y coordinate of the view.
     * @param x1 the maximum world X coordinate of the view.
     * @param y1 the maximum world Y coordinate of the view.
     */
    @NotNull
    public static List<MapElement> findElementsInView(@NotNull String scope, double x0, double y0,
                                                      double x1, double y1) {
        // Order x0, y0, x1, y1; the directional behaviours read index 0 as min X and index 3 as
        // max Y.
        final double[] extents = new double[4];
        extents[0] = x0;
        extents[1] = y0;
        extents[2] = x1;
        extents[3] = y1;
        final MapElementTree tree = getMapElementTreeForCanonicalName(scope);
        if (tree != null) {
            // No clamping or wrapping here, so parts of the view outside the tree extents find
            // nothing.
            return tree.getMatches(extents);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Find map elements visible in a given map view area, for a given world. This method takes
     * the same parameters as {@link #findElementsInView(String, double, double, double, double)},
     * but clamps the Y range to the tree bounds and wraps the X range around the world width,
     * so that parts of the view extending out of the world are not ignored.
     * @return matching elements, or an empty list if no match was found.
     * @param x0 the minimum world X coordinate of the view.
     * @param y0 the minimum world Y coordinate of the view.
     * @param x1 the maximum world X coordinate of the view.
     * @param y1 the maximum world Y coordinate of the view.
     * @param scope the name of the world.
     */
    @NotNull
    public static List<MapElement> findElementsInRect(@NotNull String scope,
            double x0, double y0, double x1, double y1) {
        final MapElementTree met = getMapElementTreeForCanonicalName(scope);
        if (met == null) {
            return Collections.emptyList();
        }
        final double[] bounds = met.getBounds();
        // Y is clamped to the tree extents but never wrapped.
        if (y0 < bounds[1]) {
            y0 = bounds[1];
        }
        if (y1 > bounds[3]) {
            y1 = bounds[3];
        }
        // Shifts both ends by whole world widths, keeping the view width; x0 = 3000, x1 = 3100
        // becomes 411.9209, 511.9209.
        while (WORLD_MAX < x0) {
            x0 -= WORLD_MAX;
            x1 -= WORLD_MAX;
        }
        // A view entirely west of 0 is moved east by whole world widths until its max X is at
        // least 0.
        while (0D > x1) {
            x0 += WORLD_MAX;
            x1 += WORLD_MAX;
        }

        // cases in which we can just return the simple case
        double overlap_x;
        // A view at least one world wide covers every element, so one query is enough.
        if (x0 + WORLD_MAX <= x1) {     // overlap is complete
            return findElementsInView(scope, x0, y0, x1, y1);
        } else if (bounds[0] < 0D) {    // for the west point, the world extends out on the left
            overlap_x = -bounds[0];
        } else {
            overlap_x = 0D;
        }
        // Only a view inside (0, WORLD_MAX - overlap_x) can skip the wrapped query; with overlap
        // 50 that means x1 < 2538.0791.
        if (x0 > 0D && x1 < WORLD_MAX - overlap_x) { // we are over the "normal" world span
            return findElementsInView(scope, x0, y0, x1, y1);
        }

        // A set, because the two queries can return the same element; the result order is
        // therefore not preserved.
        final Set<MapElement> results = new HashSet<MapElement>();
        if (x0 > 0D && x1 >= WORLD_MAX - overlap_x) {
            // the view wraps over the world limit to the east
            results.addAll(findElementsInView(scope, x0, y0, x1, y1));
            // Maps the eastern overflow back to the west side; x1 = 2650 queries up to 61.9209,
            // and x1 = 2560 gives -28.0791, reaching into the western overhang.
            results.addAll(findElementsInView(scope, bounds[0], y0, x1 - WORLD_MAX, y1));
        } else {
            // "east" is always the side of max boundary for X, and "west" is always
            // the side of min boundary for X

            // extent for getting the western part of the data
            double x_west = (x1 > WORLD_MAX) ? (x1 - WORLD_MAX) : x1;
            // Here x0 <= 0; the western query starts at the tree's min X so that elements west of
            // 0 are included.
            results.addAll(findElementsInView(scope, bounds[0], y0, x_west, y1));
            // extent for getting the eastern part of the data
            double x_east = (x0 <= 0D) ? (x0 + WORLD_MAX) : x0;
            // A negative x0 is wrapped to the east end, e.g. x0 = -100 queries from 2488.0791 to
            // WORLD_MAX.
            results.addAll(findElementsInView(scope, x_east, y0, WORLD_MAX, y1));
        }
        return new ArrayList<MapElement>(results);
    }

    /**
     * Loads map data from a resource delivered with the namespace. Each of the elements will
     * be put in the repository when its load is complete, but elements are not put into the
     * search tree until buildMapData() is called. You can call this method several times on
     * several elements for each call to buildMapData().
     * @param namespace the namespace delivering the resource.
     * @param path the path of the resource to load.
     */
    public static void loadMapData(@NotNull EditableNamespace namespace, @NotNull String path) {
        Reader r = null;
        try {
            // No charset is given, so the platform default charset decodes the resource.
            r = new InputStreamReader(namespace.getResourceStream(path));
            // Only IOException and ParseException are caught below; a top level value that is not
            // a JSON object fails the cast and propagates.
            final Map<String, Object> data = (Map<String, Object>) JSON.decode(r);
            if (data != null) {
                // wrap the data loaded for the element into a new element descriptor
                final MapElementFromData element = new MapElementFromData(data);
                // Elements without a string id are dropped without a log; a repeated id replaces
                // the earlier element until the next build.
                String elementId = (String) data.get("id");
                if (elementId != null) {
                    LOADED_MAP_DATA_CACHE.put(elementId, element);
                }
            }
        } catch (IOException ioe) {
            LOG.warn("Error reading file " + path, ioe);
        } catch (ParseException pe) {
            LOG.warn("Error parsing element data for \"" + path + "\"", pe);
        } finally {
            // Also reached when getResourceStream failed and r is still null, which closeQuietly
            // accepts.
            IOUtils.closeQuietly(r);
        }
    }

    /**
     * Generates trees of map elements from previously cached element data.
     */
    public static void buildMapData() {
        // With nothing pending, existing trees are left untouched.
        if (LOADED_MAP_DATA_CACHE.isEmpty()) {
            return;
        }

        // building map of lists of elements for each parent pid found
        final Map<String, List<MapElement>> parent_to_elements = new HashMap<String, List<MapElement>>();
        for (MapElementFromData element : LOADED_MAP_DATA_CACHE.values()) {
            final Map<String, Object> data = element.data;
            // The raw data is cached before the trees are built, so getElementData works for every
            // element of this batch.
            addToMapDataCache(element, data);
            // Elements with no "parent" key are grouped under a null key, which HashMap allows.
            final String pid = (String) data.get("parent");
            final List<MapElement> elements;
            if (parent_to_elements.containsKey(pid)) {
                elements = parent_to_elements.get(pid);
            } else {
                elements = new ArrayList<MapElement>();
                parent_to_elements.put(pid, elements);
            }
            elements.add(element);
        }

        // for each distinct parent, build an element tree
        for (String pid : parent_to_elements.keySet()) {
            final List<MapElement> elements = parent_to_elements.get(pid);
            // The parent is looked up only among elements of this same batch; a parent built
            // earlier is gone from the pending map and passes null, so extents come from the
            // children.
            buildDataTreeForOneParent(pid, LOADED_MAP_DATA_CACHE.get(pid), elements);
        }
        // Cleared only after every tree is built, because the parent lookups above read this map.
        LOADED_MAP_DATA_CACHE.clear();
    }

    /**
     * Builds or completes a tree of MapElements for a single canonical name. If the element
     * tree for the canonical name already exists in memory, the elements are added to the
     * existing element tree.
     * @param pid the canonical name for which to build a tree.
     * @param parentElement the parent element defining the extents for a new tree. If null,
     * the method computes the smallest rectangle that encloses all the elements to add, and
     * uses this rectangle as extents for the tree to build.
     * @param elements the list of elements to add to the tree.
     */
    public static void buildDataTreeForOneParent(@NotNull String pid, @Nullable MapElement parentElement, @NotNull List<MapElement> elements) {
        // A null or empty list creates no tree.
        if (CollectionUtils.isNotEmpty(elements)) {
            final Double[] bounds;
            // An existing tree keeps its extents; new elements are added one by one even if they
            // lie outside them.
            MapElementTree data_tree = getMapElementTreeForCanonicalName(pid);
            if (data_tree == null) {
                data_tree = new MapElementTree();
                if (parentElement != null) {
                    bounds = parentElement.getBounds();
                } else {
                    // Start values that any real bound replaces; -Double.MAX_VALUE is used because
                    // Double.MIN_VALUE is the smallest positive value.
                    double min_x = Double.MAX_VALUE;
                    double min_y = Double.MAX_VALUE;
                    double max_x = -Double.MAX_VALUE;
                    double max_y = -Double.MAX_VALUE;
                    for (MapElement element : elements) {
                        // Each element must return four non-null bounds; unboxing a null throws
                        // NullPointerException.
                        final Double[] tmp_bounds = element.getBounds();
                        if (tmp_bounds[0] < min_x) {
                            min_x = tmp_bounds[0];
                        }
                        if (tmp_bounds[1] < min_y) {
                            min_y = tmp_bounds[1];
                        }
                        if (tmp_bounds[2] > max_x) {
                            max_x = tmp_bounds[2];
                        }
                        if (tmp_bounds[3] > max_y) {
                            max_y = tmp_bounds[3];
                        }
                    }
                    // Elements [0, 0, 10, 10] and [5, -2, 20, 8] give extents [0, -2, 20, 10].
                    bounds = new Double[]{min_x, min_y, max_x, max_y};
                }
                data_tree.setExtents(bounds);
                final MapElement[] array = new MapElement[elements.size()];
                int index = 0;
                for (MapElement element : elements) {
                    array[index++] = element;
                }
                data_tree.buildTree(array);
            } else {
                for (MapElement element : elements) {
                    data_tree.add(element);
                }
            }
            // Stores the tree, whether it is the new one or the existing one.
            setMapElementTreeForCanonicalName(pid, data_tree);
        }
    }

    /**
     * Utility method for getting the data object associated with an element. This method does
     * not perform any test on the class of element: the caller is responsible for the
     * applicability of element to this method.
     * @param element the element of which the data is searched.
     * @return the data associated with this element in the map data cache, or null if none.
     */
    @Nullable
    public static Object getElementData(@NotNull MapElement element) {
        return getFromMapDataCache(element);
    }

    /**
     * Converts latitude and longitude into a map X,Y couple, using a Mercator-like projection,
     * and returns this value as an array of double.
     * @param latitude latitude for the point we are converting, in degrees
     * @param longitude longitude for the point we are converting, in degrees
     */
    public static Double[] coordFromLatLong(double latitude, double longitude) {
        final Double[] coords = new Double[2];
        final double lat_rad = latitude / 180D * PI;
        coords[0] = LONGITUDE0 + X_SCALE_FACTOR * longitude;
        // Latitude 0 gives y = LATITUDE0; latitude 45 gives tan(63 degrees) = 1.9626, log 0.6743,
        // times 1.25 and 412.273 makes 347.50, so y = 505.44. The tangent stays finite over
        // -90..90, since its argument stays between 9 and 81 degrees.
        coords[1] = LATITUDE0 - 1.25D * log(tan(PI_BY_4 + 0.4D * lat_rad)) * Y_SCALE_FACTOR;
        return coords;
    }

    /**
     * Converts map X,Y coordinates to latitude and longitude values, and return the result as
     * an array of double. It might be a slight different result than when it was originally
     * mapped, due to rounding errors in the inverse trigonometric computations.
     */
    public static Double[] latLongFromCoord(double x, double y) {
        final Double[] coords = new Double[2];
        final double longitude = (x - LONGITUDE0) / X_SCALE_FACTOR;
        final double tmp = (LATITUDE0 - y) / Y_SCALE_FACTOR;
        // 0.8 and 2.5 are the inverses of the 1.25 and 0.4 factors of coordFromLatLong.
        final double lat_rad = (2.5D * atan(exp(0.8D * tmp))) - PI_TIMES_5_8;
        final double latitude = lat_rad / PI * 180D;
        coords[0] = latitude;
        coords[1] = longitude;
        return coords;
    }

    /**
     * The maximum value of the X coordinate of the world.
     */
    private static final double WORLD_MAX = 2588.0791D;

    /**
     * Default implementation for a map element based only on a map of data coming from
     * a resource.
     */
    public static class MapElementFromData implements MapElement {
        /**
         * raw data loaded from resource.
         */
        protected Map<String, Object> data;

        /**
         * Creates a new MapElementFromData attached to a block of data.
         * @param data the data to be attached to the element.
         */
        public MapElementFromData(Map<String, Object> data) {
            // The map is stored by reference, so later changes to it show through this element.
            this.data = data;
        }

        /**
         * Gets the parent part for this element. The parent name gives the name of a parent
         * element, at the location of which the current element is to be found.
         * @return the identifier of the parent element.
         */
        @Override
        @NotNull
        public String getParentName() {
            // Returns null when the data has no "parent" key.
            return (String) data.get("parent");
        }

        /**
         * Extracts the bounds attribute from the map belonging to this element data.
         * @return an instance of 4 Double values: x0, y0, x1, y1, in that order.
         */
        @Override
        @NotNull
        public Double[] getBounds() {
            final Map<String, Object> bounds = (Map<String, Object>) data.get("bounds");
            // Throws NullPointerException if "bounds" is absent; each of x0, y0, x1, y1 must
            // decode as a Double.
            return new Double[]{(Double) bounds.get("x0"), (Double) bounds.get("y0"), (Double) bounds.get("x1"), (Double) bounds.get("y1")};
        }
    }
}
