/*
 * Provides named orderings for perspective data objects. Each constant compares two perspectives
 * and returns a negative, zero or positive int, like a Comparator. order and name compare the
 * definitions, count compares total counts, and worst compares severity counts from fatal down to
 * normal. Ties fall through from worst to count to name. Counts are read for the given time range,
 * while definition fields use PerspectivesViewer.STR.
 */
package com.raldaro.wcf.components.perspectives;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import org.jetbrains.annotations.NotNull;

enum PerspectiveSortOrder {
    order {
        @Override
        public int compare(@NotNull DataObject base, @NotNull DataObject comp, @NotNull SpecificTimeRange str) {
            DataObject def1 = (DataObject) base.get("definition", PerspectivesViewer.STR);
            // A perspective with no definition ranks before one that has a definition, and two
            // without definitions are equal.
            if (def1 == null) {
                return (comp.get("definition", PerspectivesViewer.STR) == null ? 0 : -1);
            }
            DataObject def2 = (DataObject) comp.get("definition", PerspectivesViewer.STR);
            if (def2 == null) {
                return 1;
            }
            Integer order1 = (Integer) def1.get("order", PerspectivesViewer.STR);
            Integer order2 = (Integer) def2.get("order", PerspectivesViewer.STR);
            // Ordered definitions come before unordered ones, and smaller orders come first, e.g.
            // orders 2 and 5 give -3. Equal orders, or two missing orders, fall through to the
            // name.
            if (order1 != null || order2 != null) {
                if (order2 == null) {
                    return -1;
                }
                if (order1 == null) {
                    return 1;
                }
                if (!order1.equals(order2)) {
                    return order1 - order2;
                }
            }

            String name1 = (String) def1.get("name", PerspectivesViewer.STR);
            String name2 = (String) def2.get("name", PerspectivesViewer.STR);
            // Missing names rank after present ones; present names compare with String.compareTo,
            // which is case-sensitive.
            if (name1 == null) {
                return (name2 == null ? 0 : 1);
            } else if (name2 == null) {
                return -1;
            } else {
                return name1.compareTo(name2);
            }
        }
    },
    name {
        @Override
        public int compare(@NotNull DataObject base, @NotNull DataObject comp, @NotNull SpecificTimeRange str) {
            DataObject def1 = (DataObject) base.get("definition", PerspectivesViewer.STR);
            // Uses the same definition and name rules as order, without the order step.
            if (def1 == null) {
                return (comp.get("definition", PerspectivesViewer.STR) == null ? 0 : -1);
            }
            DataObject def2 = (DataObject) comp.get("definition", PerspectivesViewer.STR);
            if (def2 == null) {
                return 1;
            }
            String name1 = (String) def1.get("name", PerspectivesViewer.STR);
            String name2 = (String) def2.get("name", PerspectivesViewer.STR);
            if (name1 == null) {
                return (name2 == null ? 0 : 1);
            } else if (name2 == null) {
                return -1;
            } else {
                return name1.compareTo(name2);
            }
        }
    },
    count {
        @Override
        public int compare(@NotNull DataObject base, @NotNull DataObject comp, @NotNull SpecificTimeRange str) {
            Integer count1 = (Integer) base.get("allCount", str);
            // Counts here must be present; with assertions disabled, a null count fails at equals
            // with a NullPointerException.
            assert (count1 != null) : "Generated count must not be null";
            Integer count2 = (Integer) comp.get("allCount", str);
            assert (count2 != null) : "Generated count must not be null";
            // Fewer total items rank first, e.g. 3 vs 7 gives -4; equal totals fall back to the
            // name ordering.
            if (!count1.equals(count2)) {
                return count1 - count2;
            }
            // name is the enum constant here, so ties on the total use the definition-name rules
            // above.
            return name.compare(base, comp, str);
        }
    },
    worst {
        @Override
        public int compare(@NotNull DataObject base, @NotNull DataObject comp, @NotNull SpecificTimeRange str) {
            // Compares fatal, then critical, warning and normal counts, each in ascending order.
            // The perspective with fewer items at the first differing level ranks first, e.g.
            // fatal 0 vs 0 and critical 1 vs 4 gives -3.
            Integer count1 = (Integer) base.get("fatalCount", str);
            assert (count1 != null) : "Generated count must not be null";
            Integer count2 = (Integer) comp.get("fatalCount", str);
            assert (count2 != null) : "Generated count must not be null";
            if (!count1.equals(count2)) {
                return count1 - count2;
            }

            count1 = (Integer) base.get("criticalCount", str);
            assert (count1 != null) : "Generated count must not be null";
            count2 = (Integer) comp.get("criticalCount", str);
            assert (count2 != null) : "Generated count must not be null";
            if (!count1.equals(count2)) {
                return count1 - count2;
            }

            count1 = (Integer) base.get("warningCount", str);
            assert (count1 != null) : "Generated count must not be null";
            count2 = (Integer) comp.get("warningCount", str);
            assert (count2 != null) : "Generated count must not be null";
            if (!count1.equals(count2)) {
                return count1 - count2;
            }

            count1 = (Integer) base.get("normalCount", str);
            assert (count1 != null) : "Generated count must not be null";
            count2 = (Integer) comp.get("normalCount", str);
            assert (count2 != null) : "Generated count must not be null";
            if (!count1.equals(count2)) {
                return count1 - count2;
            }

            // If all four levels are equal, falls back to the count ordering, which itself ends
            // with the name.
            return count.compare(base, comp, str);
        }
    };

    public abstract int compare(@NotNull DataObject base, @NotNull DataObject comp, @NotNull SpecificTimeRange str);
}
