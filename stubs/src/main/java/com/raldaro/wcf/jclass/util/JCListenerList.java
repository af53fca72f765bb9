// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): an immutable list of listeners; add and remove return the new list.
package com.raldaro.wcf.jclass.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class JCListenerList {
    private final List<Object> listeners;

    private JCListenerList(List<Object> listeners) {
        this.listeners = listeners;
    }

    public static JCListenerList add(JCListenerList list, Object listener) {
        List<Object> copy = list == null ? new ArrayList<Object>() : new ArrayList<Object>(list.listeners);
        copy.add(listener);
        return new JCListenerList(copy);
    }

    public static JCListenerList remove(JCListenerList list, Object listener) {
        if (list == null) {
            return null;
        }
        List<Object> copy = new ArrayList<Object>(list.listeners);
        copy.remove(listener);
        return copy.isEmpty() ? null : new JCListenerList(copy);
    }

    public static Enumeration<Object> elements(JCListenerList list) {
        return Collections.enumeration(list == null ? Collections.emptyList() : list.listeners);
    }
}
