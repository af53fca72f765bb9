/*
 * Parses a module's type-definition XML with a StAX reader into TypeHolder, PropertyHolder,
 * ObjectHolder and ValueHolder trees, which are turned into real types later. loadTypes walks the
 * document and hands each type element to loadType. loadType passes its children to loadProperty,
 * loadSet and loadObject, and values recurse through loadValue, loadObject and loadList. Every
 * load method starts with the reader on its start tag and returns with the reader on the matching
 * end tag. That is why each loop can stop at the first END_ELEMENT it meets: nested end tags have
 * already been consumed by the callee.
 */
package com.raldaro.wcf.core.module.types;

import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.datasupport.wcfdo.BaseMarshaller;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

class ModuleNamespaceMarshaller extends BaseMarshaller {

    private static final Log LOG = LogFactory.getLog(ModuleNamespaceMarshaller.class);

    /**
     * Namespace that each types element must carry; it is checked only on types elements, not on
     * each type.
     */
    private static final String NAMESPACE_URI = "urn:quest-com:wcf-types-3-0"; // NON-NLS

    /**
     * Fills the map keyed by type name, so a later type with the same name replaces an earlier
     * one. End tags and text between types are skipped by the START_ELEMENT filter, and reading
     * stops at END_DOCUMENT.
     */
    public static void loadTypes(@NotNull XMLStreamReader reader, @NotNull String namespaceName, @NotNull Namespace namespace, @NotNull Map<String, TypeHolder> types) throws XMLStreamException {
        while (true) {
            int tag = reader.next();
            if (tag == XMLStreamConstants.END_DOCUMENT) {
                break;
            }
            if (tag != XMLStreamConstants.START_ELEMENT) {
                continue;
            }
            String localName = reader.getLocalName();
            if ("types".equals(localName)) {
                checkNamespaceURI(reader);
            } else if ("type".equals(localName)) {
                TypeHolder type = loadType(reader, namespace);
                types.put(type.getName(), type);
            } else {
                // An unknown top-level element ends loading with a warning instead of throwing, so
                // types already in the map are kept and the rest of the document is left unread.
                LOG.warn(addLocation("Unexpected element '" + localName + "' loading types from module: " + namespaceName, reader));
                break;
            }
        }
    }

    /**
     * An unqualified element gives a null URI, which also fails the comparison and throws.
     */
    private static void checkNamespaceURI(XMLStreamReader reader) throws XMLStreamException {
        String uri = reader.getNamespaceURI();
        if (!NAMESPACE_URI.equals(uri)) {
            throw new XMLStreamException("Unexpected namespace '" + uri + "' found, expecting: '" + NAMESPACE_URI + "'", reader.getLocation());
        }
    }

    /**
     * The name is required, while extends and instance-class stay null when absent; a null extends
     * later makes createType derive from the registry's root type. Unknown child elements throw.
     */
    private static TypeHolder loadType(XMLStreamReader reader, Namespace namespace) throws XMLStreamException {
        String name = reader.getAttributeValue(null, "name");
        if (name == null) {
            throw new XMLStreamException("Missing required 'name' attribute", reader.getLocation());
        }
        String superTypeName = reader.getAttributeValue(null, "extends");
        String instanceClassName = reader.getAttributeValue(null, "instance-class");
        TypeHolder typeHolder = new TypeHolder(namespace, name, superTypeName, instanceClassName);
        while (true) {
            int tag = reader.next();
            // This END_ELEMENT is the type's own end tag, because every child handler below
            // returns positioned on its child's end tag.
            if (tag == XMLStreamConstants.END_ELEMENT) {
                break;
            }
            if (tag != XMLStreamConstants.START_ELEMENT) {
                continue;
            }
            String localName = reader.getLocalName();
            if ("annotation".equals(localName)) {
                typeHolder.addAnnotationProperty(loadProperty(reader));
            } else if ("set".equals(localName)) {
                typeHolder.addAnnotationValue(loadSet(reader, "annotation"));
            } else if ("property".equals(localName)) {
                typeHolder.addProperty(loadProperty(reader));
            } else if ("object".equals(localName)) {
                typeHolder.addInstance(loadObject(reader));
            } else {
                throw new XMLStreamException("Unexpected element '" + localName + "' found", reader.getLocation());
            }
        }
        return typeHolder;
    }

    private static PropertyHolder loadProperty(XMLStreamReader reader) throws XMLStreamException {
        String name = reader.getAttributeValue(null, "name");
        if (name == null) {
            throw new XMLStreamException("Missing required 'name' attribute", reader.getLocation());
        }
        String type = reader.getAttributeValue(null, "type");
        if (type == null) {
            throw new XMLStreamException("Missing required 'type' attribute", reader.getLocation());
        }
        // Only the exact string "true" sets a flag; a missing attribute or "TRUE" yields false.
        boolean many = "true".equals(reader.getAttributeValue(null, "is-many"));
        boolean reference = "true".equals(reader.getAttributeValue(null, "is-reference"));
        PropertyHolder propertyHolder = new PropertyHolder(name, type, many, reference);
        while (true) {
            int tag = reader.next();
            if (tag == XMLStreamConstants.END_ELEMENT) {
                break;
            }
            if (tag != XMLStreamConstants.START_ELEMENT) {
                continue;
            }
            String localName = reader.getLocalName();
            if ("default".equals(localName)) {
                propertyHolder.setDefaultValue(loadValue(reader));
            } else if ("set".equals(localName)) {
                propertyHolder.addAnnotationValue(loadSet(reader, "annotation"));
            } else {
                throw new XMLStreamException("Unexpected element '" + localName + "' found", reader.getLocation());
            }
        }
        return propertyHolder;
    }

    /**
     * attributeName names the attribute holding the key: "annotation" for annotation sets in types
     * and properties, "property" for property values in objects. loadValue leaves the reader on
     * the set's end tag.
     */
    private static ValueHolder loadSet(XMLStreamReader reader, String attributeName) throws XMLStreamException {
        String name = reader.getAttributeValue(null, attributeName);
        if (name == null) {
            throw new XMLStreamException("Missing required '" + attributeName + "' attribute", reader.getLocation());
        }
        return new ValueHolder(name, loadValue(reader));
    }

    private static Object loadValue(XMLStreamReader reader) throws XMLStreamException {
        Object value = "";
        while (true) {
            int tag = reader.next();
            if (tag == XMLStreamConstants.END_ELEMENT) {
                break;
            }
            if (tag == XMLStreamConstants.CDATA) {
                value = reader.getText();
            } else if (tag == XMLStreamConstants.CHARACTERS) {
                // Whitespace-only text is skipped so that indentation around a nested object or
                // list does not overwrite it.
                if (!reader.isWhiteSpace()) {
                    value = reader.getText();
                }
            } else if (tag == XMLStreamConstants.START_ELEMENT) {
                String localName = reader.getLocalName();
                if ("object".equals(localName)) {
                    value = loadObject(reader);
                } else if ("list".equals(localName)) {
                    value = loadList(reader);
                } else {
                    throw new XMLStreamException("Unexpected element '" + localName + "' found", reader.getLocation());
                }
            }
        }
        return value;
    }

    private static ObjectHolder loadObject(XMLStreamReader reader) throws XMLStreamException {
        // The type attribute may be absent, leaving the type name null so the declared type is
        // used when the object is created; text inside the object is ignored.
        ObjectHolder objectHolder = new ObjectHolder(reader.getAttributeValue(null, "type"));
        while (true) {
            int tag = reader.next();
            if (tag == XMLStreamConstants.END_ELEMENT) {
                break;
            }
            if (tag == XMLStreamConstants.START_ELEMENT) {
                String localName = reader.getLocalName();
                if ("set".equals(localName)) {
                    objectHolder.addPropertyValue(loadSet(reader, "property"));
                } else {
                    throw new XMLStreamException("Unexpected element '" + localName + "' found", reader.getLocation());
                }
            }
        }
        return objectHolder;
    }

    /**
     * Collects one value per item element in document order, and an element with no items gives an
     * empty list; items may hold objects or lists, recursing through loadValue.
     */
    private static List<Object> loadList(XMLStreamReader reader) throws XMLStreamException {
        List<Object> list = new ArrayList<Object>();
        while (true) {
            int tag = reader.next();
            if (tag == XMLStreamConstants.END_ELEMENT) {
                break;
            }
            if (tag == XMLStreamConstants.START_ELEMENT) {
                String localName = reader.getLocalName();
                if ("item".equals(localName)) {
                    list.add(loadValue(reader));
                } else {
                    throw new XMLStreamException("Unexpected element '" + localName + "' found", reader.getLocation());
                }
            }
        }
        return list;
    }
}
