/*
 * Holds two values with value equality and a lazily cached hash, and lets JiBX fill a pair from
 * XML attributes. JiBX_component_newinstance_1_0 supplies an empty pair, then one of the two
 * attribute readers sets both fields from attribute strings. unmarshal applies the registered Pair
 * unmarshaller to an existing instance.
 */
package com.raldaro.wcf.core.util.collections;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class Pair<T1, T2> implements IUnmarshallable {
    private T1 t1;
    private T2 t2;
    /**
     * -1 means the hash has not been computed yet. A pair whose real hash is -1 recomputes it on
     * every call and still returns the same value.
     */
    private int hashCode = -1;
    /**
     * Names the three binding factories that handle Pair, each enclosed by '|' delimiters.
     */
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_componentFactory|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.component.info.JiBX_rendererFactory|";
    
    /**
     * Leaves both values null and is used when JiBX needs a fresh instance to fill.
     */
    Pair() {
    	this.t1 = null;
    	this.t2 = null;
    }
    
    public Pair(T1 t1, T2 t2) {
        this.t1 = t1;
        this.t2 = t2;
    }
    
    public T1 getFirst() {
        return this.t1;
    }
    
    public T2 getSecond() {
        return this.t2;
    }
    
    public static <T1, T2> Pair<T1, T2> make(T1 t1, T2 t2) {
        return new Pair<T1, T2>(t1, t2);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("t1", t1).append("t2", t2).toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Pair<?, ?>))
            return false;

        Pair<?, ?> pair = (Pair<?, ?>) o;

        // Fields are compared with equals, and two nulls count as equal, so Pair(null, "a") equals
        // Pair(null, "a").
        if (t1 != null ? !t1.equals(pair.t1) : pair.t1 != null)
            return false;
        if (t2 != null ? !t2.equals(pair.t2) : pair.t2 != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        if (hashCode == -1)
            hashCode = makeHash();

        return hashCode;
    }

    private int makeHash() {
        // Computes 29 * hash(t1) + hash(t2), with null counted as 0. For example, hashes 2 and 3
        // give 61, and Pair(null, null) gives 0.
        int result = t1 != null ? t1.hashCode() : 0;
        result = 29 * result + (t2 != null ? t2.hashCode() : 0);
        return result;
    }
    
    public static Pair JiBX_component_newinstance_1_0(Pair s, UnmarshallingContext ctx) throws JiBXException {
        // Reuses the instance passed in and creates an empty one only when s is null.
        if (s == null) {
            s = new Pair();
        }
        return s;
    }
    
    public static Pair JiBX_component_unmarshalAttr_1_0(Pair s, UnmarshallingContext ctx) throws JiBXException {
        // The pair stays on the context's object stack while its attributes are read, and the
        // popObject below balances this push.
        ctx.pushTrackedObject((Object)s);
        // Both fields receive the raw attribute strings, whatever the declared type parameters
        // are.
        s.t1 = (Object) ctx.attributeText((String)null, "id");
        s.t2 = (Object) ctx.attributeText((String)null, "class");
        ctx.popObject();
        return s;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.util.collections.Pair";
    }

    @Override
    public void unmarshal(final IUnmarshallingContext ctx) throws JiBXException {
       final IUnmarshaller ium = ctx.getUnmarshaller("com.raldaro.wcf.core.util.collections.Pair");
        ium.unmarshal(this, ctx);
    }
    
    public String JiBX_getName() {
        return "com.raldaro.wcf.core.util.collections.Pair";
    }
    
    public static Pair JiBX_configTypes_unmarshalAttr_1_0(Pair s, UnmarshallingContext ctx) throws JiBXException {
        ctx.pushTrackedObject((Object)s);
        // Works like the component reader but takes the name attribute as the first value and
        // value as the second.
        s.t1 = (Object) ctx.attributeText((String)null, "name");
        s.t2 = (Object) ctx.attributeText((String)null, "value");
        ctx.popObject();
        return s;
    }
}
