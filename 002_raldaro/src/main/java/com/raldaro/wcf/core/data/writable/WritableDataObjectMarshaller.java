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
import com.raldaro.wcf.datasupport.util.XMLStreamUtils;
import com.raldaro.wcf.datasupport.wcfdo.DataObjectMarshaller;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility for writing and reading WritableDataObjects as XML.
 */
public class WritableDataObjectMarshaller extends DataObjectMarshaller<WritableDataObject> {
  private static final Log LOG = LogFactory.getLog(WritableDataObjectMarshaller.class);

  private final String namespaceName;

  private WritableDataObjectMarshaller(String namespaceName) {
    this.namespaceName = namespaceName;
  }

  /**
   * Writes one object as a complete UTF-8 XML document. The writer is closed even when writing
   * fails. StAX close does not close the underlying stream, so os stays owned by the caller.
   */
  public static void writeObject(@NotNull OutputStream os, @NotNull WritableDataObject object) throws XMLStreamException {
    XMLStreamWriter writer = XMLStreamUtils.createXMLStreamWriter(os);
    try {
      writer.writeStartDocument("UTF-8", "1.0");
      new WritableDataObjectMarshaller(null).writeObject(writer, object, null, null, true);
      writer.writeEndDocument();
    } finally {
      writer.close();
    }
  }

  /**
   * Reads one object element. The root object is built as a StorableWritableDataObject with the
   * given group and id, while nested objects come from createDataObject. Type names are resolved
   * in the namespace of type.
   */
  @NotNull
  public static WritableDataObject readObject(@NotNull InputStream is, @NotNull Type type, String group, String id) throws XMLStreamException {
    XMLStreamReader reader = XMLStreamUtils.createXMLStreamReader(is);
    WritableDataObjectMarshaller marshaller = new WritableDataObjectMarshaller(type.getNamespace());
    checkStartElement(reader, reader.nextTag(), "object");
    Type actualType = marshaller.readObjectType(reader, type);
    WritableDataObject object = new StorableWritableDataObject(actualType, group, id);
    marshaller.readObjectProperties(reader, actualType, object);
    // readObjectProperties must leave the reader on the closing object element, because
    // getEventType checks the current event without advancing.
    checkEndElement(reader, reader.getEventType(), "object");
    return object;
  }

  /**
   * Resolves names in the namespace fixed at construction. The instance used for writing has a
   * null namespace.
   */
  @Nullable
  protected Type getType(@NotNull String typeName) {
    return TypeRegistry.getType(namespaceName, typeName);
  }

  @Override
  @NotNull
  protected WritableDataObject createDataObject(@NotNull Type type, @NotNull Location location) throws XMLStreamException {
    return new ScriptableWritableDataObject(type, null);
  }

  @Override
  protected void setValue(@NotNull WritableDataObject o, @NotNull Property p, @Nullable Object value) {
    o.set(p.getName(), value);
  }

  @Override
  protected void setupObject(@NotNull WritableDataObject o, @Nullable Object data) {}

  /**
   * Reference text has two formats. Types with a keyProperty annotation write "_std|" followed by
   * the standard reference. Other reloadable types write "dataSourceType|dataSourceId|uniqueId". A
   * type that is neither writes no characters.
   */
  @Override
  protected void writeReference(@NotNull XMLStreamWriter writer, @Nullable String namespace, @NotNull Type type, @NotNull DataObject dataObject) throws XMLStreamException {
    Type dataObjectType = dataObject.getType();
    if (dataObjectType.getAnnotation("keyProperty") != null) {
      writer.writeCharacters("_std|");
      super.writeReference(writer, namespace, type, dataObject);
    } else if (dataObjectType.isReloadable()) {
      String dataSourceType = dataObject.getDataSourceType();
      String dataSourceId = dataObject.getDataSourceId();
      String uniqueId = dataObject.getUniqueId();
      writer.writeCharacters(dataSourceType + '|' + dataSourceId + '|' + uniqueId);
    }
  }

  /**
   * Parses the formats written by writeReference. Every failure is logged with the reader location
   * and yields null instead of throwing. Only the first two '|' split the id, so the unique id may
   * itself contain '|': "a|b|c|d" gives type a, source b and unique id "c|d".
   */
  @Override
  protected Object readReference(@NotNull XMLStreamReader reader, @NotNull Type type, @NotNull String id, @NotNull String description, @NotNull String name) throws XMLStreamException {
    int separatorIndex = id.indexOf('|');
    if (separatorIndex == -1) {
      LOG.warn(addLocation("Invalid ID in reference loading " + description + ' ' + name + ": " + id, reader));
      return null;
    }
    String typePart = id.substring(0, separatorIndex);
    separatorIndex++;
    if ("_std".equals(typePart)) {
      return super.readReference(reader, type, id.substring(separatorIndex), description, name);
    }

    // The handler is looked up before the second separator is checked, so a malformed id with an
    // unknown type is reported as a missing handler.
    InstanceHandler instanceHandler = DataSourceManager.getInstanceHandler(typePart);
    if (instanceHandler == null) {
      LOG.warn(addLocation("Instance handler for datasource " + typePart + " not found loading referenced object in " + description + ' ' + name + ": " + id, reader));
      return null;
    }
    int secondSeparatorIndex = id.indexOf('|', separatorIndex);
    if (secondSeparatorIndex == -1) {
      LOG.warn(addLocation("Invalid ID in reference loading " + description + ' ' + name + ": " + id, reader));
      return null;
    }
    String dataSourceId = id.substring(separatorIndex, secondSeparatorIndex);
    DataSource dataSource = instanceHandler.getInstance(dataSourceId);
    if (dataSource == null) {
      LOG.warn(addLocation("Datasource instance " + dataSourceId + " not found loading referenced object in " + description + ' ' + name + ": " + id, reader));
      return null;
    }
    try {
      // A null result is logged but still returned.
      DataObject dataObject = dataSource.resolveUniqueId(id.substring(secondSeparatorIndex + 1), SpecificTimeRange.getInstance());
      if (dataObject == null) {
        LOG.warn(addLocation("Referenced object in " + description + ' ' + name + " not found: " + id, reader));
      }
      return dataObject;
    } catch (DataSourceException e) {
      LOG.warn(addLocation("Error loading referenced object in " + description + ' ' + name + ": " + id, reader), e);
      return null;
    }
  }
}
