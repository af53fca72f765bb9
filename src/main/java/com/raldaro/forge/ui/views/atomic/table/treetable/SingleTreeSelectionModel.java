/*
 * Writable data object holding the single selected tree path as an array; selectedPath can be read
 * and written, while selectedNode is read-only and gives the last element of the path. A write
 * turns the incoming list into an array and emits a selectedPath change carrying a new list only
 * when the path differs from the stored one element by element.
 */
package com.raldaro.forge.ui.views.atomic.table.treetable;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.util.BaseWritable;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.util.TimeAwareUtils;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SingleTreeSelectionModel extends BaseWritable {

    private static final Type TYPE =
            (Type) NameRegistry.getObject("forge.ui.views.treetable.SingleTreeSelectionModel");

    /**
     * Null means no selection.
     */
    private @Nullable Object[] singleSelectionPath;


    public SingleTreeSelectionModel() {
        super(TYPE);
    }

    protected void setImpl(final @NotNull Property property, final @NotNull String propertyName, final @Nullable Object value) {
        if("selectedPath".equals(propertyName)) {
            // A non-null value must be a List; toArray puts its elements into a new array.
            Object[] valueArray = value != null ? ((List<?>) value).toArray() : null;
            if(! compareArrays(singleSelectionPath, valueArray)) {
                singleSelectionPath = valueArray;
                emitPropertyChanged("selectedPath", getCopy());
            }
        } else if("selectedNode".equals(propertyName)) {
            // selectedNode is derived from the path, so writes to it are rejected.
            throw new IllegalStateException("Property 'selectedNode' is readOnly for type: " + type.getResolvablePath());
        } else {
            throw new IllegalArgumentException("Unknown property: " + propertyName + ", type: " + type.getResolvablePath());
        }
    }

    protected Object getImpl(final @NotNull Property property, final @NotNull String propertyName, final @Nullable Locale locale) {
        if("selectedPath".equals(propertyName)) {
            return getCopy();
        } else if("selectedNode".equals(propertyName)) {
            // A missing or empty path gives null; for the path [root, a, b] this returns b.
            return singleSelectionPath == null || singleSelectionPath.length == 0 ? null:
                    singleSelectionPath[singleSelectionPath.length-1];
        } else {
            throw new IllegalArgumentException("Unknown property: " + propertyName + ", type: " + type.getResolvablePath());
        }
    }

    /**
     * Wraps the stored array as a standard object list; null stays null.
     */
    private @Nullable List<?> getCopy() {
        return singleSelectionPath != null ? DataListUtils.fromArray(StandardType.OBJECT_LIST, singleSelectionPath) : null;
    }

    /**
     * Order-sensitive comparison with time-aware equality for each element; two nulls are equal,
     * null against any array is not, and [a, b] differs from [b, a].
     */
    private static boolean compareArrays(Object[] path1, Object[] path2) {
        if(path1 == null && path2 == null) {
            return true;
        }
        if(path1 == null || path2 == null) {
            return false;
        }
        if(path1.length != path2.length) {
            return false;
        }
        for(int i=0; i<path1.length; i++) {
            if(! TimeAwareUtils.equalsTimeAware(path1[i], path2[i])) {
                return false;
            }
        }

        return true;
    }
}
