package com.raldaro.forge.ui.core.util;

/**
 * The pair of the forge layer: the same two-value holder as the WCF one.
 */
public class Pair<T1, T2> extends com.raldaro.wcf.core.util.collections.Pair<T1, T2> {

    public Pair(T1 t1, T2 t2) {
        super(t1, t2);
    }

    public static <T1, T2> Pair<T1, T2> make(T1 t1, T2 t2) {
        return new Pair<T1, T2>(t1, t2);
    }
}
