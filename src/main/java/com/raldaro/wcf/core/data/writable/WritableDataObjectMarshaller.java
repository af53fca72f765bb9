/*
 * Writes a WritableDataObject as an XML document and reads one back, using the inherited
 * DataObjectMarshaller logic over JiBX marshalling and unmarshalling contexts. Reading looks up
 * type names in the namespace of the expected type and builds the top-level object with the
 * caller's group and id. References to other objects are written as text in one of two forms: a
 * '_std|' prefix followed by the superclass format, or data source type, data source id and unique
 * id joined by '|'. loadReference resolves references back through DataSourceManager. JiBX errors
 * surface to callers as XMLStreamException.
 */
package com.raldaro.wcf.core.data.writable;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.DataSource;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.data.wcfdo.WritableDataObject;
import com.raldaro.wcf.datasupport.datasource.DataSourceManager;
import com.raldaro.wcf.datasupport.datasource.InstanceHandler;
import com.raldaro.wcf.datasupport.wcfdo.DataObjectMarshaller;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Utility for writing and reading WritableDataObjects as XML.
 */
public class WritableDataObjectMarshaller extends DataObjectMarshaller<WritableDataObject> {
  private static final Log LOG = LogFactory.getLog(WritableDataObjectMarshaller.class);

  /**
   * Namespace in which getType resolves type names while reading; readObject sets it from the
   * expected type, and writeObject leaves it null.
   */
  private final String namespaceName;

  private WritableDataObjectMarshaller(String namespaceName) {
    super("", 0);
    this.namespaceName = namespaceName;
  }

  /**
   * Writes one object as a complete UTF-8 XML document. The stream stays owned by the caller.
   */
  public static void writeObject(@NotNull OutputStream os, @NotNull WritableDataObject object) throws XMLStreamException {
    try {
      MarshallingContext ctx = new MarshallingContext(EMPTY_STRINGS, EMPTY_STRINGS, URIS, null);
      ctx.setOutput(os, ENCODING);
      ctx.startDocument(ENCODING, null);
      // A fresh marshaller writes the object under its own type's namespace, so none is needed at
      // construction.
      new WritableDataObjectMarshaller(null).marshalObject(ctx, object, object.getType().getNamespace(), null);
      ctx.endDocument();
    } catch (JiBXException e) {
      throw new XMLStreamException("Error writing object", e);
    }
  }

  @NotNull
  public static WritableDataObject readObject(@NotNull InputStream is, @NotNull Type type, String group, String id) throws XMLStreamException {
    // Type names met while reading are resolved in the expected type's namespace through getType.
    WritableDataObjectMarshaller marshaller = new WritableDataObjectMarshaller(type.getNamespace());
    try {
      UnmarshallingContext ctx = new UnmarshallingContext();
      ctx.setDocument(is, null);
      ctx.toStart();
      // The type returned by parseObjectType, not the one passed in, is used from here on for both
      // the created object and its properties.
      Type actualType = marshaller.parseObjectType(ctx, type);
      // Only the top-level object is a StorableWritableDataObject carrying the caller's group and
      // id; nested objects come from createDataObject.
      WritableDataObject object = new StorableWritableDataObject(actualType, group, id);
      marshaller.loadObjectProperties(ctx, actualType, object);
      // Moves the context past the closing object element in the marshaller's namespace; any
      // JiBXException here is rethrown like the others.
      ctx.parsePastEndTag(marshaller.uri, OBJECT);
      return object;
    } catch (JiBXException e) {
      throw new XMLStreamException("Error reading object", e);
    }
  }

  @Nullable
  protected Type getType(@NotNull String typeName) {
    return TypeRegistry.getType(namespaceName, typeName);
  }

  @Override
  @NotNull
  protected WritableDataObject createDataObject(@NotNull UnmarshallingContext ctx, @NotNull Type type) {
    // Nested objects read from XML are ScriptableWritableDataObjects built with null as the second
    // argument, unlike the top-level object in readObject.
    return new ScriptableWritableDataObject(type, null);
  }

  @Override
  protected void setValue(@NotNull WritableDataObject o, @NotNull Property p, @Nullable Object value) {
    o.set(p.getName(), value);
  }

  @Override
  protected void setupObject(@NotNull WritableDataObject o) {}

  @Override
  protected void storeReference(@NotNull MarshallingContext ctx, @NotNull String namespace, @NotNull Type type, @NotNull DataObject dataObject) throws JiBXException {
    Type dataObjectType = dataObject.getType();
    // Types with a keyProperty annotation use the superclass reference format, tagged with '_std|'
    // so that loadReference hands it back to the superclass.
    if (dataObjectType.getAnnotation("keyProperty") != null) {
      ctx.content("_std|");
      super.storeReference(ctx, namespace, type, dataObject);
    } else if (dataObjectType.isReloadable()) {
      String dataSourceType = dataObject.getDataSourceType();
      String dataSourceId = dataObject.getDataSourceId();
      String uniqueId = dataObject.getUniqueId();
      ctx.content(dataSourceType + '|' + dataSourceId + '|' + uniqueId);
    }
  }

  /**
   * Parses the formats written by storeReference. Every failure is logged with the input position
   * and yields null instead of throwing. Only the first two '|' split the id, so the unique id may
   * itself contain '|': "a|b|c|d" gives type a, source b and unique id "c|d".
   */
  @Override
  protected Object loadReference(@NotNull UnmarshallingContext ctx, @NotNull Type type, @NotNull String id, @NotNull String description, @NotNull String name) throws JiBXException {
    // The text before the first '|' selects the format: either '_std' or a data source type id. An
    // id with no '|' at all is rejected.
    int separatorIndex = id.indexOf('|');
    if (separatorIndex == -1) {
      logWarning(LOG, ctx, "Invalid ID in reference loading " + description + ' ' + name + ": " + id);
      return null;
    }
    String typePart = id.substring(0, separatorIndex);
    separatorIndex++;
    if ("_std".equals(typePart)) {
      return super.loadReference(ctx, type, id.substring(separatorIndex), description, name);
    }

    // For "t|s|42" this looks up the handler for t, then instance s, then resolves unique id 42.
    InstanceHandler instanceHandler = DataSourceManager.getInstanceHandler(typePart);
    if (instanceHandler == null) {
      logWarning(LOG, ctx, "Instance handler for datasource " + typePart + " not found loading referenced object in " + description + ' ' + name + ": " + id);
      return null;
    }
    // The search starts after the first separator, so the data source id is the text between the
    // first two '|'.
    int secondSeparatorIndex = id.indexOf('|', separatorIndex);
    if (secondSeparatorIndex == -1) {
      logWarning(LOG, ctx, "Invalid ID in reference loading " + description + ' ' + name + ": " + id);
      return null;
    }
    String dataSourceId = id.substring(separatorIndex, secondSeparatorIndex);
    DataSource dataSource = instanceHandler.getInstance(dataSourceId);
    if (dataSource == null) {
      logWarning(LOG, ctx, "Datasource instance " + dataSourceId + " not found loading referenced object in " + description + ' ' + name + ": " + id);
      return null;
    }
    try {
      DataObject dataObject = dataSource.resolveUniqueId(id.substring(secondSeparatorIndex + 1), SpecificTimeRange.getInstance());
      // A missing object is logged but still returned as null, like the other failures.
      if (dataObject == null) {
        logWarning(LOG, ctx, "Referenced object in " + description + ' ' + name + " not found: " + id);
      }
      return dataObject;
    } catch (DataSourceException e) {
      logWarning(LOG, ctx, "Error loading referenced object in " + description + ' ' + name + ": " + id, e);
      return null;
    }
  }
}
