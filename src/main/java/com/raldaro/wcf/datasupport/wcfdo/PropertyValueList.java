package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * This class derives from ArrayList in order to support setting property fields (data object
 * container and property defn) when values are added.
 *
 */
public class PropertyValueList extends ArrayList<Object> {
    /**
     * Every insertion path sends each value through the container's
     * checkSingleValueAndSetContainer, which can replace it.
     */
    private final AbstractDataObject container;
    private final Property property;

    public PropertyValueList(@NotNull DataObject container, @NotNull Property property) {
        this.container = (AbstractDataObject)container;
        this.property = property;
    }

    @Override
    public void add(int index, Object v) {
        super.add(index, checkValue(v));
    }

    @Override
    public boolean add(Object v) {
        return super.add(checkValue(v));
    }

    @Override
    public boolean addAll(Collection<?> vs) {
        return super.addAll(checkCollection(vs));
    }

    @Override
    public boolean addAll(int index, Collection<?> vs) {
        return super.addAll(index, checkCollection(vs));
    }

    /**
     * Only create a new collection if necessary.  If there are no changes to the collection
     * don't waste the time or space to create it.
     */
    private Collection<?> checkCollection(Collection<?> vs) {
        // The first pass only compares each value with its checked form. When a copy is needed,
        // every element is checked again, so elements before the first change pass through
        // checkValue twice. Values that are equal but not identical are not replaced.
        boolean modifyCollection = false;
        Object checkedV;
        for (Object v : vs) {
            checkedV = checkValue(v);
            if (!(v == null ? checkedV == null : v.equals(checkedV))) {
                modifyCollection = true;
                break;
            }
        }

        // Only build a new collection if checking changed at least one value.
        Collection<?> returnCollection = vs;
        if (modifyCollection) {
            Collection<Object> newCollection = new ArrayList<Object>(vs.size());
            for (Object v : vs) {
                newCollection.add(checkValue(v));
            }
            returnCollection = newCollection;
        }
        return returnCollection;
    }

    protected Object checkValue(Object v) {
        return container.checkSingleValueAndSetContainer(property, v);
    }
}
