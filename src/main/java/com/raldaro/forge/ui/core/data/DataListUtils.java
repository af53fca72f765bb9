package com.raldaro.forge.ui.core.data;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.TimeRange;
import com.raldaro.forge.data.Type;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makers of data lists: empty ones, fixed ones over arrays, tuples and modifiable copies.
 */
public class DataListUtils {

    private DataListUtils() {
    }

    /**
     * An empty list of the given list type that cannot be changed.
     */
    @NotNull
    public static <E> DataList<E> empty(@NotNull Type type) {
        return new EmptyDataList<E>(type);
    }

    /**
     * A fixed list of the given list type over the items.
     */
    @NotNull
    public static <E> DataList<E> fromArray(@NotNull Type type, @NotNull E... items) {
        return new FromArray<E>(type, items);
    }

    /**
     * A modifiable list of the given list type holding the items, time aware over the given range.
     */
    @NotNull
    public static DataList<Object> fromArrayTimeAware(@NotNull Type type, @Nullable TimeRange timeRange, @NotNull Object[] items) {
        return new ArrayTimeAwareDataList<Object>(type, Arrays.asList(items), timeRange);
    }

    /**
     * The tuple of a tuple type holding the given values, one for each of its type arguments.
     */
    @NotNull
    public static DataList<Object> tuple(@NotNull TupleType type, @NotNull Object[] values) {
        return new FromArray<Object>(type, values);
    }

    /**
     * The tuple without values.
     */
    @NotNull
    public static DataList<Object> emptyTuple() {
        return new EmptyDataList<Object>(StandardType.TUPLE);
    }

    /**
     * A modifiable copy of the list, of the same type; the items are not copied.
     */
    @NotNull
    public static <E> DataList<E> shallowClone(@NotNull DataList<E> list) {
        return new ArrayDataList<E>(list.getType(), list);
    }

    /**
     * A modifiable list of the given list type holding the items of the list; the items are not
     * copied.
     */
    @NotNull
    public static <E> DataList<E> shallowClone(@NotNull Type type, @NotNull List<? extends E> list) {
        return new ArrayDataList<E>(type, list);
    }

    /**
     * An empty list that cannot be changed.
     */
    public static class EmptyDataList<E> extends AbstractList<E> implements DataList<E> {
        private final Type type;

        public EmptyDataList(@NotNull Type type) {
            this.type = type;
        }

        @NotNull
        public Type getType() {
            return type;
        }

        @Override
        public E get(int index) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: 0");
        }

        @Override
        public int size() {
            return 0;
        }

        @NotNull
        @Override
        public DataList<E> subList(int fromIndex, int toIndex) {
            if (fromIndex != 0 || toIndex != 0) {
                throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", Size: 0");
            }
            return this;
        }
    }

    /**
     * A list over an array, of fixed length, that cannot be changed.
     */
    public static class FromArray<E> extends AbstractList<E> implements DataList<E> {
        private final Type type;
        private final E[] items;

        public FromArray(@NotNull Type type, @NotNull E... items) {
            this.type = type;
            this.items = items;
        }

        @NotNull
        public Type getType() {
            return type;
        }

        @Override
        public E get(int index) {
            return items[index];
        }

        @Override
        public int size() {
            return items.length;
        }

        @NotNull
        @Override
        public DataList<E> subList(int fromIndex, int toIndex) {
            return new FromArray<E>(type, Arrays.copyOfRange(items, fromIndex, toIndex));
        }
    }
}
