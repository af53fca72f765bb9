/*
 * Holds a custom configuration: an id, a timestamp in epoch milliseconds and a ConfigDataObject.
 * The static JiBX hooks read and write it as XML. The id and ts values go in attributes, and the
 * configuration goes in a nested element that is skipped when null. The newinstance hook creates
 * an object only when the runtime does not supply one.
 */
package com.raldaro.wcf.core.settings;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;

import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class CustomConfig {
  private String id;
  private long timestamp;
  private ConfigDataObject configuration;


  /**
   * Stamps the current time. When the object is read from XML, the ts attribute then overwrites
   * this value, or sets it to 0 if ts is absent.
   */
  public CustomConfig() {
    touch();
  }

  /**
   * Leaves timestamp at 0 until touch is called, so ts is not written for such an object.
   */
  public CustomConfig(String id, ConfigDataObject configuration) {
    this.id = id;
    this.configuration = configuration;
  }

  public String getId() {
    return id;
  }

  public ConfigDataObject getConfiguration() {
    return configuration;
  }

  public void setConfiguration(ConfigDataObject configuration) {
    this.configuration = configuration;
  }

  public long getTimestamp() {
    return timestamp;
  }

  /**
   * setConfiguration does not call this, so the timestamp changes only here and in the no-argument
   * constructor.
   */
  public void touch() {
    timestamp = System.currentTimeMillis();
  }

  public static CustomConfig JiBX_settings_newinstance_1_0(CustomConfig config, UnmarshallingContext context)
      throws JiBXException {
    if (config == null) {
      config = new CustomConfig();
    }
    return config;
  }

  public static CustomConfig JiBX_settings_unmarshalAttr_1_0(CustomConfig config, UnmarshallingContext context)
      throws JiBXException {
    context.pushTrackedObject(config);
    // The id attribute is required, because attributeText without a default throws when it is
    // absent; ts defaults to 0.
    config.id = context.attributeText(null, "id");
    config.timestamp = context.attributeLong(null, "ts", 0L);
    context.popObject();
    return config;
  }

  public static CustomConfig JiBX_settings_unmarshal_1_0(CustomConfig config, UnmarshallingContext context)
      throws JiBXException {
    context.pushObject(config);
    ConfigDataObject object;
    // A missing configuration element leaves configuration null; otherwise the existing object is
    // handed to the unmarshaller to fill.
    if (!context.getUnmarshaller("com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject").isPresent(context)) {
      object = null;
    } else {
      ConfigDataObject configuration = config.configuration;
      object = (ConfigDataObject) context
          .getUnmarshaller("com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject")
          .unmarshal(configuration, context);
    }
    config.configuration = object;
    context.popObject();
    return config;
  }

  public static void JiBX_settings_marshalAttr_1_0(CustomConfig config, MarshallingContext context)
      throws JiBXException {
    context.pushObject(config);
    MarshallingContext attributes = context.attribute(0, "id", config.id);
    long timestamp = config.timestamp;
    // a zero timestamp is the default and is not written
    if (timestamp != 0L) {
      attributes.attribute(0, "ts", Utility.serializeLong(timestamp));
    }
    context.popObject();
  }

  public static void JiBX_settings_marshal_1_0(CustomConfig config, MarshallingContext context) throws JiBXException {
    context.pushObject(config);
    if (config.configuration != null) {
      ConfigDataObject configuration = config.configuration;
      context.getMarshaller("com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject")
          .marshal(configuration, context);
    }
    context.popObject();
  }
}
