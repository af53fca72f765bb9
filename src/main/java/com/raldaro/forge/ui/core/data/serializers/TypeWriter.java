/*
 * Serializes type metadata as XML through a formatting StAX writer. Both static entry points open
 * a UTF-8 document, give the writer to a one-off private instance, and close the stream writer in
 * a finally block. An editable type becomes a "type" element with name, parameter, supertype,
 * type-class and instance-class attributes, followed by imports, meta-type properties and methods,
 * set meta-property values, declared properties, methods, events and static instances. Any other
 * structure goes to the inherited writeObject. The inherited imports field is reassigned to the
 * type's resolved imports after the import elements are written and before any member is written.
 */
package com.raldaro.forge.ui.core.data.serializers;

import com.raldaro.forge.data.Accessor;
import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.BaseTypeMember;
import com.raldaro.forge.ui.core.data.ConstructedType;
import com.raldaro.forge.ui.core.data.StandardEvent;
import com.raldaro.forge.ui.core.data.StandardMethod;
import com.raldaro.forge.ui.core.data.StandardParameter;
import com.raldaro.forge.ui.core.data.StandardProperty;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TypeParameter;
import com.raldaro.forge.ui.core.data.editable.AccessorImpl;
import com.raldaro.forge.ui.core.data.editable.EditableType;
import com.raldaro.forge.ui.core.module.functions.InlineFunction;
import com.raldaro.forge.ui.core.serializers.BaseObjectWriter;
import com.raldaro.forge.ui.core.serializers.FormattingXMLWriter;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writer for metadata.
 *
 */
public class TypeWriter extends BaseObjectWriter implements TypeConstants {
  /**
   * The only use of this log in the shown code is passing it to resolveImports.
   */
  private static final Log LOG = LogFactory.getLog(TypeWriter.class);

  /**
   * The namespace URI.
   */
  private static final String NAMESPACE_URI = "urn:quest-com:forge-types-1-0";

  /**
   * The set of properties that will be serialized as elements.
   */
  private static final Set<String> TYPE_PROPERTIES = new HashSet<String>(Arrays.asList(new String[] {
      "name", "namespace", "typeParameters", "superType", "instanceClass",
      "declaredProperties", "declaredMethods", "declaredEvents",
      "staticInstances", "imports" }));

  /**
   * The set of properties on a standard property that will be serialized as
   * elements.
   */
  private static final Set<String> PROPERTY_PROPERTIES = new HashSet<String>(Arrays.asList(new String[] {
      "name", "valueType", "reference", "nullable", "defaultValue",
      "getter", "setter" }));

  /**
   * The set of properties on a standard method that will be serialized as
   * elements.
   */
  private static final Set<String> METHOD_PROPERTIES = new HashSet<String>(Arrays.asList(new String[] {
      "name", "typeParameters", "returnType", "returnNullable", "parameters",
      "script" }));

  /**
   * The set of properties on a standard event that will be serialized as
   * elements.
   */
  private static final Set<String> EVENT_PROPERTIES = new HashSet<String>(Arrays.asList(new String[] {
      "name", "parameters" }));

  /**
   * Private, so instances exist only inside the static entry points, one per document.
   */
  private TypeWriter(@NotNull Namespace namespace,
      @NotNull XMLStreamWriter writer) {
    super(namespace, writer);
  }

  /**
   * Dispatches on the runtime class. An EditableType takes the type-element path as the root.
   * Anything else goes to the inherited writeObject with null as its second argument and the
   * top-level flag set.
   */
  public static void writeObject(@NotNull Namespace namespace, @NotNull OutputStream os,
        @NotNull Structure object) throws XMLStreamException {
    XMLStreamWriter writer = new FormattingXMLWriter(os, true);

    try {
      writer.writeStartDocument("UTF-8", "1.0");

      TypeWriter w = new TypeWriter(namespace, writer);

      if (object instanceof EditableType) {
        w.write((EditableType) object, true);
      }
      else {
        w.writeObject(object, null, true);
      }

      writer.writeEndDocument();
    }
    finally {
      // Runs even when writing throws, so the stream writer is closed on every path; after a
      // failure the output may be an incomplete document.
      writer.close();
    }
  }
  
  /**
   * Same sequence as writeObject, but it accepts only an EditableType and always takes the
   * type-element path.
   */
  public static void write(@NotNull Namespace namespace, @NotNull OutputStream os, @NotNull EditableType type)
    throws XMLStreamException {
    XMLStreamWriter writer = new FormattingXMLWriter(os, true);

    try {
      writer.writeStartDocument("UTF-8", "1.0");
      new TypeWriter(namespace, writer).write(type, true);
      writer.writeEndDocument();
    }
    finally {
      writer.close();
    }
  }

  /**
   * Precondition: the super type is already resolved, because it is dereferenced below for the
   * class comparison. Both callers pass topLevel as true.
   */
  private void write(@NotNull EditableType type, boolean topLevel) throws XMLStreamException {
    Type superType = type.getSuperType();

    // Super type should always be resolved at this stage
    assert superType != null : "The super type should not be null";

    StandardType metaType = type.getType();

    writer.writeStartElement("type");

    // Name
    writer.writeAttribute("name", type.getName());

    // Parameters
    List<? extends Type> parameters = type.getTypeParameters();
    if (!parameters.isEmpty()) {
      // The attribute is omitted entirely for a type with no type parameters.
      writer.writeAttribute("parameters", toString(parameters));
    }

    // Super type
    if (superType != StandardType.OBJECT) {
      // Identity comparison: only the exact OBJECT instance suppresses the extends attribute.
      writer.writeAttribute("extends", getRelativeName(superType));
    }

    // Type class, if not the default class
    Class<? extends StandardType> typeClass = type.getClass();
    // When the super type is a ConstructedType, the class comparison uses that type's own
    // getSuperType() result instead of the constructed type itself.
    Type actualSuperType = (superType instanceof ConstructedType) ? superType.getSuperType() : superType;
    assert actualSuperType != null : "The super type should not be null";

    // type-class is written only when the type's class is neither EditableType nor the same class
    // as the actual super type. For example, a subclass of EditableType whose super type has that
    // same subclass writes nothing.
    if (typeClass != EditableType.class && typeClass != actualSuperType.getClass()) {
      writer.writeAttribute("type-class", typeClass.getName());
    }

    // Instance class
    String instanceClassName = type.getInstanceClassName();
    if (instanceClassName != null) {
      writer.writeAttribute("instance-class", instanceClassName);
    }

    if (topLevel) {
      // The namespace declaration has to go out while the start tag is still open, before
      // writeImports adds the first child element.
      writer.writeDefaultNamespace(NAMESPACE_URI);
    }

    // Import elements come before every member element, so they precede anything that refers to
    // imported names.
    writeImports(type.getImports());

    // Resolve imports before serializing types
    imports = type.resolveImports(LOG);

    // Type properties
    for (StandardProperty p : metaType.getDeclaredProperties()) {
      // Don't serialize synthetic properties
      if (p.get("synthetic") != Boolean.TRUE) {
        // Only the canonical Boolean.TRUE marks a property as synthetic; null or any other value
        // lets it through.
        writeProperty(p, "type-property");
      }
    }

    // Type methods
    for (StandardMethod method : metaType.getDeclaredMethods()) {
      // The meta-type's own methods are written under a distinct element name from the type's
      // declared methods.
      writeMethod(method, "type-method");
    }

    // Set type properties
    for (Property p : metaType.getAllProperties()) {
      // Writes meta-property values that were explicitly set on this type. Names in
      // TYPE_PROPERTIES are skipped because they already appear as attributes or child elements.
      String name = p.getName();

      // Skip properties that already have an element, synthetic properties, transient properties and localized properties
      if (!TYPE_PROPERTIES.contains(name) && p.get("synthetic") != Boolean.TRUE &&
          p.get("transient") != Boolean.TRUE && p.get("localized") != Boolean.TRUE) {
        Object value = type.get(p);

        // Both conditions are needed, so a null value or a value that was never set is not
        // written.
        if (value != null && type.isSet(p)) {
          writeSetProperty(p, value);
        }
      }
    }

    // Properties
    for (StandardProperty p : type.getDeclaredProperties()) {
      writeProperty(p, "property");
    }

    // Methods
    for (StandardMethod method : type.getDeclaredMethods()) {
      writeMethod(method, "method");
    }

    // Events
    for (StandardEvent event : type.getDeclaredEvents()) {
      writeEvent(event);
    }

    // Static instances
    for (Structure obj : type.getStaticInstances()) {
      // Static instances go through the inherited writeObject with this type as the second
      // argument and are not top level.
      writeObject(obj, type, false);
    }

    // Closes the "type" element opened at the start of this method.
    writer.writeEndElement();
  }

  private void writeImports(@Nullable List<String> localImports) throws XMLStreamException {
    // A null or empty list writes nothing; otherwise there is one "import" element per entry, in
    // list order.
    if (localImports != null && !localImports.isEmpty()) {
      for (String name : localImports) {
        writer.writeStartElement("import");
        writer.writeCharacters(name);
        writer.writeEndElement();
      }
    }
  }

  /**
   * Emits one property element. Attributes come first, then set values, then the optional default,
   * then the accessors. elementName separates meta-type properties ("type-property") from declared
   * ones ("property").
   */
  private void writeProperty(@NotNull StandardProperty property,
      @NotNull String elementName) throws XMLStreamException {
    Type valueType = property.getValueType();
    Object dft = property.getDefaultValue();

    writer.writeStartElement(elementName);

    // name
    writer.writeAttribute("name", property.getName());

    // type
    writer.writeAttribute("type", getRelativeName(valueType));

    // Nullable
    if (property.isNullable()) {
      writer.writeAttribute("is-nullable", "true");
    }

    // Reference
    boolean reference = (property.get("reference") == Boolean.TRUE);
    if (reference) {
      writer.writeAttribute("is-reference", "true"); 
    }

    // Set properties
    writeSetProperties(property, PROPERTY_PROPERTIES);

    // Default
    if (dft != null) {
      writer.writeStartElement("default");
      // The reference flag computed above is passed to the inherited writeValue together with the
      // value type.
      writeValue(dft, valueType, reference);
      writer.writeEndElement();
    }

    // Getter and setter
    writeAccessor(property.getGetter(), "getter");
    // The getter is always written before the setter, and each is optional.
    writeAccessor(property.getSetter(), "setter");

    writer.writeEndElement();
  }

  private void writeAccessor(@Nullable Accessor accessor, @NotNull String name) throws XMLStreamException {
    // Only AccessorImpl carries a script to write; a null accessor or any other implementation
    // produces no element.
    if (accessor instanceof AccessorImpl) {
      writer.writeStartElement(name);
      writer.writeCData(((AccessorImpl) accessor).getScript());
      writer.writeEndElement();
    }
  }

  /**
   * Emits one method element: name, optional type parameters, return type and nullability as
   * attributes, then set values, parameters and the optional script.
   */
  private void writeMethod(@NotNull StandardMethod method,
      @NotNull String elementName) throws XMLStreamException {
    Type returnType = method.getReturnType();
    List<StandardParameter> parameters = method.getParameters();

    writer.writeStartElement(elementName);

    // name
    writer.writeAttribute("name", method.getName());

    // Type parameters
    DataList<? extends Type> typeParameters = method.getTypeParameters();
    // Uses the same comma-separated format that toString builds for type-level parameters.
    if (!typeParameters.isEmpty()) {
      writer.writeAttribute("type-parameters", toString(typeParameters));
    }

    // return type
    writer.writeAttribute("return-type", getRelativeName(returnType));

    // Nullable
    if (method.isReturnNullable()) {
      writer.writeAttribute("is-return-nullable", "true");
    }

    // Set properties
    writeSetProperties(method, METHOD_PROPERTIES);

    // parameters
    writeParameters(parameters);

    // Script
    String script = method.getScript();
    // A method without a script gets no "script" element.
    if (script != null) {
      writer.writeStartElement("script");
      writer.writeCData(script);
      writer.writeEndElement();
    }

    writer.writeEndElement();
  }

  /**
   * Events carry only a name, set values and parameters, with no return type.
   */
  private void writeEvent(@NotNull StandardEvent event) throws XMLStreamException {
    List<StandardParameter> parameters = event.getParameters();

    writer.writeStartElement("event");

    // name
    writer.writeAttribute("name", event.getName());

    // Set properties
    writeSetProperties(event, EVENT_PROPERTIES);

    // parameters
    writeParameters(parameters);

    writer.writeEndElement();
  }

  private void writeParameters(@NotNull List<StandardParameter> parameters) throws XMLStreamException {
    // Each parameter becomes an empty element in list order; "is-nullable" appears only when true.
    for (StandardParameter parameter : parameters) {
      Type valueType = parameter.getValueType();

      writer.writeStartElement("parameter");

      // name
      writer.writeAttribute("name", parameter.getName());

      // type
      writer.writeAttribute("type", getRelativeName(valueType));

      // Nullable
      if (parameter.isNullable()) {
        writer.writeAttribute("is-nullable", "true");
      }

      writer.writeEndElement();
    }
  }

  /**
   * Unlike the type-level loop in write, this one does not skip synthetic properties. It does skip
   * excluded names, transient and localized properties, and values that are null or not set.
   */
  private void writeSetProperties(@NotNull BaseTypeMember member,
      @NotNull Set<String> excluded) throws XMLStreamException {
    for (Property p : member.getType().getAllProperties()) {
      String name = p.getName();

      // Skip properties that already have an element, transient properties and localized properties
      if (!excluded.contains(name) && p.get("transient") != Boolean.TRUE &&
          p.get("localized") != Boolean.TRUE) {
        Object value = member.get(p);

        if (value != null && member.isSet(p)) {
          writeSetProperty(p, value);
        }
      }
    }
  }

  /**
   * Test if the specified object is supported for native serialization.
   *
   * @param o The object to test.
   *
   * @return true if the specified object is supported for native serialization, false
   * otherwise.
   */
  @Override
  protected boolean isNativeSupported(@NotNull Object o) {
    // InlineFunction is added on top of whatever the base writer already supports natively.
    return o instanceof InlineFunction || super.isNativeSupported(o);
  }

  /**
   * Serialize the specified object to native format.
   *
   * @param o The object to serialize.
   *
   * @throws XMLStreamException If the object cannot be serialized.
   */
  @Override
  protected void writeNative(@NotNull Object o) throws XMLStreamException {
    if (o instanceof InlineFunction) {
      InlineFunction function = (InlineFunction) o;

      List<String> parameters = function.getParameters();
      List<String> functionImports = function.getImports();
      String script = function.getScript();

      writer.writeStartElement("function");

      // Parameters
      if (parameters != null && !parameters.isEmpty()) {
        // Parameter names are joined with single spaces, so ["a", "b"] becomes "a b".
        writer.writeAttribute("parameters", StringUtils.join(parameters, ' '));
      }

      // Imports
      writeImports(functionImports);

      // Script
      writer.writeStartElement("script");
      writer.writeCData(script);
      writer.writeEndElement();

      writer.writeEndElement();
    }
    else {
      // Every other object falls back to the base writer's native format.
      super.writeNative(o);
    }
  }

  /**
   * Get the specified list of parameters as a string.
   *
   * @param parameters The list of parameters.
   *
   * @return The list of parameters as a string.
   */
  @NotNull
  private String toString(@NotNull List<? extends Type> parameters) {
    // Every element must be a TypeParameter, or the cast below throws ClassCastException.
    StringBuilder sb = new StringBuilder(80);
    boolean first = true;

    for (Type p : parameters) {
      if (first) {
        first = false;
      }
      else {
        sb.append(", ");
      }

      TypeParameter tp = (TypeParameter) p;

      sb.append(tp.getName());

      // A contravariant parameter gets a "-" suffix directly after its name.
      if (tp.isContravariant()) {
        sb.append('-');
      }

      Type constraint = tp.getConstraint();
      // The constraint is omitted when it is OBJECT. For example, T unconstrained plus
      // contravariant K constrained to Foo gives "T, K-: Foo", with Foo written in its relative
      // form.
      if (constraint != StandardType.OBJECT) {
        sb.append(": ").append(getRelativeName(constraint));
      }
    }

    return sb.toString();
  }
}
