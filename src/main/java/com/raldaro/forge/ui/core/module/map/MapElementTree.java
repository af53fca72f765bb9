package com.raldaro.forge.ui.core.module.map;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A set kept in a tree whose levels cycle through the four bound coordinates. Equality is by
 * identity only.
 */
public class MapElementTree implements Set<MapElement> {
    private MapElementTreeNode root;
    // Keep bounds in the order of x1, y1, x2, y2.
    private double[] mapBounds;
    private double[] mapExtents;
    private int size;

    static final DirectionalBehaviour[] BEHAVIOURS = new DirectionalBehaviour[] {
            new LeftDirectionalBehaviour(),
            new TopDirectionalBehaviour(),
            new RightDirectionalBehaviour(),
            new BottomDirectionalBehaviour(),
    };

    /**
     * Set the initial extents for the map.
     * @param rawMapBounds An array of 4 bounds.  The first 2 values are the bottom value pair and the second two of the top value pair.  x goes first, then y.
     */
    public void setExtents(Double[] rawMapBounds) {
        // Keep the map bounds in the order required - (x1, y1, x2, y2) - as others want these in a known order.
        mapBounds = new double[8];
        // Call this before add or buildTree, because the root node takes mapExtents as its box.
        mapBounds[0] = rawMapBounds[0];
        mapBounds[1] = rawMapBounds[1];
        mapBounds[2] = rawMapBounds[2];
        mapBounds[3] = rawMapBounds[3];

        // The lower corner fills slots 0-3 and the upper corner slots 4-7, so each level's min and max sit four apart.
        mapExtents = new double[8];
        // Example: bounds (0, 0, 100, 50) give levels 0 and 2 the x range 0..100, and levels 1 and
        // 3 the y range 0..50.
        mapExtents[0] = rawMapBounds[0];
        mapExtents[1] = rawMapBounds[1];
        mapExtents[2] = rawMapBounds[0];
        mapExtents[3] = rawMapBounds[1];
        mapExtents[4] = rawMapBounds[2];
        mapExtents[5] = rawMapBounds[3];
        mapExtents[6] = rawMapBounds[2];
        mapExtents[7] = rawMapBounds[3];
    }

    /**
     * Return the current bounds set on this graph.
     * @return double[] x1, y1, x2, y2 bounding box.
     */
    public double[] getBounds() {
        return mapBounds;
    }

    /**
     * Returns the number of elements in this set.
     *
     * @return the number of elements in this set.
     */
    @Override
    public int size() {
        return size;
    }

    /**
     * Returns <tt>true</tt> if this set contains no elements.
     *
     * @return <tt>true</tt> if this set contains no elements.
     */
    @Override
    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Returns <tt>true</tt> if this set contains the specified element.
     *
     * @param o element whose presence in this set is to be tested.
     * @return <tt>true</tt> if this set contains the specified element.
     */
    @Override
    public boolean contains(Object o) {
        // Null and non-MapElement arguments return false instead of throwing.
        if (o == null || !(o instanceof MapElement)) {
            return false;
        }
        if (root == null) {
            return false;
        }
        MapElement mElement = (MapElement) o;
        Double[] elementBounds = mElement.getBounds();
        // The search follows the element's current bounds, so it is found only if its bounds are
        // unchanged since it was inserted.
        return root.containsNode(mElement, elementBounds);
    }

    @NotNull
    @Override
    public Iterator<MapElement> iterator() {
        // Iterates a freshly built list, so tree changes made after this call do not show.
        return root == null ? Collections.<MapElement>emptyIterator() : root.getObjects().iterator();
    }

    @NotNull
    @Override
    public Object[] toArray() {
        MapElement[] outArray = new MapElement[size];
        return root == null ? outArray : root.getObjects().toArray(outArray);
    }

    @NotNull
    @Override
    public <T> T[] toArray(T[] a) {
        return (root == null ? Collections.<MapElement>emptyList() : root.getObjects()).toArray(a);
    }

    @Override
    public boolean add(MapElement mapElement) {
        if (root == null) {
            // The first element becomes a level 0 leaf covering the whole map.
            root = new MapElementTreeNode(mapElement, mapExtents, 0);
            size++;
            return true;
        }
        // addNode splits the leaf it reaches, so each successful call adds exactly one leaf.
        boolean added =  root.addNode(mapElement, 0);
        if (added) {
            size++;
        }
        return added;
    }

    @Override
    public boolean remove(Object o) {
        if (o == null || !(o instanceof MapElement)) {
            return false;
        }
        if (root == null) {
            return false;
        }
        boolean removed = root.removeNode((MapElement) o);
        if (removed) {
            size--;
        }
        return removed;
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        for (Object obj : c) {
            if (!contains(obj)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends MapElement> c) {
        boolean changed = false;
        for (MapElement obj : c) {
            changed |= add(obj);
        }
        return changed;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return false;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        boolean changed = false;
        for (Object obj : c) {
            changed |= remove(obj);
        }
        return changed;
    }

    @Override
    public void clear() {
        root = null;
        size = 0;
    }

    @Override
    public boolean equals(Object o) {
        // Two trees holding the same elements are still unequal; this matches the identity
        // hashCode.
        return o != null && (o instanceof MapElementTree) && this == o;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Get all objects intersecting the given search box.
     * @param search Min's and Max's for the search.
     * @return Objects intersecting the search box.
     */
    public List<MapElement> getMatches(double[] search) {
        // search holds min x, min y, max x, max y. Boxes that only touch at an edge still count as
        // intersecting.
        int matches = 0;
        List<MapElement> result = new ArrayList<>();
        if (root != null) {
            matches = root.collectMatches(search, 0, result);
        }
        // With no match, the shared immutable empty list is returned; otherwise a new mutable
        // list.
        if (root == null || matches == 0) {
            return Collections.emptyList();
        }
        return result;
    }

    /**
     * Ranges of values are sorted in place while building, so the caller's array order changes. The
     * array replaces the previous root; an empty one leaves the tree empty.
     */
    public void buildTree(MapElement[] values) {
        if (values.length == 1) {
            root = new MapElementTreeNode(values[0], mapExtents, 0);
        }
        else if (values.length > 1) {
            root = new MapElementTreeNode(mapExtents, 0);
            root.constructTree(values, 0, values.length - 1, 0);
        }
        else {
            root = null;
        }
        size = values.length;
    }
}
