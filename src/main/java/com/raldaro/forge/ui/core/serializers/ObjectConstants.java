/*
 * Element and attribute names, plus the document encoding, shared by the object writer and readers
 * so both sides use the same XML vocabulary.
 */
package com.raldaro.forge.ui.core.serializers;

/**
 * Constants used by object marshalling code.
 */
public interface ObjectConstants {

    String ENCODING = "UTF-8";
    String TYPE = "type";
    String SET = "set";
    String PROPERTY = "property";
    String OBJECT = "object";
    String LIST = "list";
    String ITEM = "item";
    String MAP = "map";
    String KEY = "key";
    String VALUE = "value";
    String NATIVE = "native";
    String CLASS = "class";
}
