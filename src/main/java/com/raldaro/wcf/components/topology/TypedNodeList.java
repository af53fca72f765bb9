/*
 * ArrayList that copies a node list and tags it with a type. Equality and hash code combine that
 * type with the element-wise list comparison, so lists with equal elements but different types are
 * unequal.
 */
package com.raldaro.wcf.components.topology;

import com.raldaro.wcf.data.wcfdo.Type;

import java.util.ArrayList;
import java.util.List;

/**
 * This list is not thread safe.
 */
public class TypedNodeList<T> extends ArrayList<T> {

    protected Type type;

    public TypedNodeList(List<? extends T> nodeList, Type type) {
        addAll(nodeList);
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof TypedNodeList)) {
            return false;
        }

        @SuppressWarnings("unchecked")
        TypedNodeList<T> cmpList = (TypedNodeList<T>)obj;

        Type cmpType = cmpList.getType();
        if (type == null) {
            if (cmpType == null) {
                return super.equals(cmpList);
            }
            else {
                return false;
            }
        }
        else if (type.equals(cmpType)) {
            return super.equals(cmpList);
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Example: a null type contributes 0, leaving the plain list hash; otherwise the result is
        // 31 times the type hash plus the list hash, which matches equals.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + super.hashCode();
        return result;
    }
}
