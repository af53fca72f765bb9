// Stand-in for the monitoring server's data: an object of the "sample" data source (the root, a host, a metric or a
// metric value), read from the instance's data file (see SampleDataSourceType). Named in the README.
package com.raldaro.wcf.sampleds;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.BaseDataObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Its values are those of the data file whatever the time range asked: a metric's history holds all its slices, as the
 * sample's stored metrics do.
 */
public class SampleDataObject extends BaseDataObject {
  private final String uniqueId;
  private final Map<String, Object> values = new HashMap<String, Object>();

  public SampleDataObject(@NotNull Type type, @NotNull String dataSourceId, @Nullable DataObject container, @Nullable Property containmentProperty, @NotNull String uniqueId) {
    super(type, SampleDataSourceType.TYPE_ID, dataSourceId, container, containmentProperty);
    this.uniqueId = uniqueId;
  }

  @NotNull
  public String getUniqueId() {
    return uniqueId;
  }

  protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange timeRange) {
    return values.get(property.getName());
  }

  /**
   * Reads the element's attributes as the values of this object's properties of the same names, and its child
   * elements as the objects of the properties that they name. A child of a many-valued property is found again by
   * its name where it has one (hosts[name='system10']), else by its index (history.0).
   */
  @SuppressWarnings({"unchecked"})
  void read(@NotNull Element element) throws ParseException {
    NamedNodeMap attributes = element.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      Attr attribute = (Attr) attributes.item(i);
      values.put(attribute.getName(), parse(type.getProperty(attribute.getName()), attribute.getValue()));
    }
    String path = SampleDataSource.ROOT_ID.equals(uniqueId) ? "" : uniqueId;
    for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element) {
        Element childElement = (Element) node;
        Property property = type.getProperty(childElement.getTagName());
        String childPath = path + '/' + property.getName();
        List<DataObject> list = null;
        if (property.isMany()) {
          list = (List<DataObject>) values.get(property.getName());
          if (list == null) {
            list = new ArrayList<DataObject>();
            values.put(property.getName(), list);
          }
          String name = childElement.getAttribute("name");
          childPath += name.length() > 0 ? "[name='" + name + "']" : "." + list.size();
        }
        SampleDataObject child = new SampleDataObject(property.getValueType(), dataSourceId, this, property, childPath);
        child.read(childElement);
        if (list != null) {
          list.add(child);
        } else {
          values.put(property.getName(), child);
        }
      }
    }
  }

  private static Object parse(@NotNull Property property, @NotNull String text) throws ParseException {
    Class<?> valueClass = property.getValueType().getInstanceClass();
    if (Date.class.equals(valueClass)) {
      return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX").parse(text);
    } else if (Double.class.equals(valueClass)) {
      return Double.valueOf(text);
    } else if (Integer.class.equals(valueClass)) {
      return Integer.valueOf(text);
    }
    return text;
  }
}
