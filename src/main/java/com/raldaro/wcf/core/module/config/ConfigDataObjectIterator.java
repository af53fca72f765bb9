/*
 * Walks a config data object tree depth first and yields each leaf value that isDesiredObject
 * accepts. It descends into nested config objects and lists instead of returning them. An explicit
 * stack of positions replaces recursion: each position holds its own list of values and the index
 * of the next one to read. hasNext fetches ahead into nextObject and next hands that buffered
 * value over, so the two methods share that state. iterator() returns this same object, so a tree
 * can be walked only once per instance.
 */
package com.raldaro.wcf.core.module.config;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.datasupport.util.QueryUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.ArrayStack;

/**
 * Provides a way to perform deep iteration of a config data object tree.
 *
 *
 * @param <E>    the object to be returned by next()
 */
public class ConfigDataObjectIterator<E> implements Iterator<E>, Iterable<E> {
    /**
     * The top entry is the position being read. Deeper entries are containers that resume once the
     * child above them is used up.
     */
    private final ArrayStack stack;     // element of ListPropertyValuePosition or ConfigDataObjectPosition
    private E nextObject;

    public ConfigDataObjectIterator(ConfigDataObject config) {
        stack = new ArrayStack();
        stack.push(new ConfigDataObjectPosition(config));
    }

    public boolean hasNext() {
        // Null means "not fetched yet", so repeated hasNext calls do not advance the walk. Because
        // null also means "exhausted", a null leaf can never be yielded.
        if (nextObject == null) {
            nextObject = getNext();
        }

        return (nextObject != null);
    }

    @SuppressWarnings({"unchecked"})
    public E next() {
        // next works without a prior hasNext call, and once the walk is exhausted it returns null
        // instead of throwing.
        E object = nextObject;
        if (object == null) {
            object = getNext();
        }

        nextObject = null;
        return object;
    }

    @SuppressWarnings({"unchecked"})
    private E getNext() {
        // already exhausted
        if (stack.isEmpty()) {
            return null;
        }
        while (true) {
            Position pos = (Position) stack.peek();
            // A used-up position is popped and the loop resumes its parent at the index where it
            // stopped. Popping the root ends the walk.
            if (pos.valueIndex >= pos.getValues().size()) {
                stack.pop();
                if (stack.isEmpty()) {
                    return null;
                }
            } else {
                Object current = pos.getValues().get(pos.valueIndex);
                // The index advances before any child is pushed, so the parent does not revisit
                // that child when it resumes.
                pos.valueIndex++;
                // Config objects and lists are checked before isDesiredObject, so they are always
                // descended into and never yielded.
                if (current instanceof ConfigDataObject) {
                    stack.push(new ConfigDataObjectPosition((ConfigDataObject) current));
                } else if (current instanceof List) {
                    List<Object> currList = (List<Object>) current;
                    stack.push(new ListPropertyValuePosition(currList));
                } else if (isDesiredObject(current)) {
                    return (E) current;
                }
            }

        }
    }

    /**
     * Subclasses override this hook to filter leaves. The default accepts any non-null leaf.
     */
    protected boolean isDesiredObject(Object obj) {
        return (obj != null);
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    public Iterator<E> iterator() {
        return this;
    }

    //=========================================================================
    // special iterator positions
    //=========================================================================

    private static abstract class Position {
        int valueIndex = 0;

        protected abstract List<Object> getValues();
    }

    private static class ConfigDataObjectPosition extends Position {
        ConfigDataObject object;
        List<Object> propertyValues;

        public ConfigDataObjectPosition(ConfigDataObject obj) {
            object = obj;
            propertyValues = new ArrayList<Object>();
            // The property values are gathered into a new list once, when the position is created.
            QueryUtils.flattenList(propertyValues, object.getPropertyValues().values());
        }

        protected List<Object> getValues() {
            return propertyValues;
        }
    }

    private static class ListPropertyValuePosition extends Position {
        List<Object> valueList;

        public ListPropertyValuePosition(List<Object> list) {
            // The list is copied, so edits to the source list during the walk cannot shift this
            // position's index.
            valueList = new ArrayList<Object>(list);
        }

        protected List<Object> getValues() {
            return valueList;
        }
    }
}
