/*
 * Models a configuration type read from XML through JiBX. The attribute step reads the name,
 * supertype, instance class, editor class and update handler; the content step adds the property
 * elements, collects the roll-up-properties names, and then calls validate. The supertype is
 * resolved lazily from ConfigTypeRegistry by name. Id properties and the editor class are
 * inherited from the nearest supertype that declares them.
 */
package com.raldaro.wcf.core.module.config.impl;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.AbstractType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * The standard implementation of <code>ConfigType</code>.
 */
public class ConfigTypeImpl extends AbstractType<ConfigType, ConfigProperty> implements ConfigType, IUnmarshallable
{
  private static final Log LOG = LogFactory.getLog(ConfigType.class);

  /**
   * When null, the editor class is taken from the supertype.
   */
  private String editorClassName;
  /**
   * Names from roll-up-properties, in document order.
   */
  private final List<String> idPropertyNames = new ArrayList<String>();
  /**
   * Resolved id properties, built on first use by getIdProperties.
   */
  private List<ConfigProperty> idProperties;

  protected String updateHandler;

  public ConfigTypeImpl()
  {
    // The namespace is the one ConfigTypeRegistry reports when the object is created.
    setNamespace(ConfigTypeRegistry.getNamespace());
  }

  @Nullable
  @Override
  public ConfigType getSuperType()
  {
    if(this.superType == null && this.superTypeName != null)
    {
      // Example: extends="Base" with no namespace, on a type in namespace "x", looks up ("x",
      // "Base"); only a non-null result is cached, so a failed lookup is repeated later.
      String ns = this.superTypeNamespace == null
          ? this.namespace
          : this.superTypeNamespace;
      this.superType = ConfigTypeRegistry.getType(ns, this.superTypeName);
    }
    return this.superType;
  }

  @NotNull
  @Override
  public List<ConfigType> getInterfaces()
  {
    // Configuration types never have interfaces.
    return Collections.emptyList();
  }

  @NotNull
  @Override
  public String getName(@NotNull Locale locale)
  {
    // Example: a type named "Server" reads the key "type.Server.name" from the bundle of its
    // namespace.
    String key = "type." + getName() + ".name"; //$NON-NLS-1$ //$NON-NLS-2$
    return ConfigTypeRegistry.getI18N(getNamespace()).getString(locale, key);
  }

  @NotNull
  public String getDescription(@NotNull Locale locale)
  {
    String key = "type." + getName() + ".description"; //$NON-NLS-1$ //$NON-NLS-2$
    return ConfigTypeRegistry.getI18N(getNamespace()).getString(locale, key);
  }

  @Override
  public String getUpdateHandler()
  {
    return updateHandler;
  }

  @SuppressWarnings("unused")  // used by unmarshalling code
  private void addIdProperty(String propertyName)
  {
    this.idPropertyNames.add(propertyName);
  }

  @SuppressWarnings("unused")  // used by unmarshalling code
  private void validate() throws JiBXException
  {
    // Any IllegalArgumentException raised while resolving id properties becomes a JiBXException,
    // so the unmarshal of this type fails.
    try
    {
      getIdProperties();
    }
    catch(IllegalArgumentException e)
    {
      throw new JiBXException(e.getMessage(), e);
    }
  }

  /**
   * {@inheritDoc} <em>Also does validation as a side-effect.</em>
   */
  @Override
  public List<ConfigProperty> getIdProperties()
  {
    if(this.idProperties == null)
    {
      this.idProperties = new ArrayList<ConfigProperty>();
      // Names may come from a supertype, but they are resolved against this type's own properties
      // through getProperty, in the order they were listed.
      for(String prop : getIdPropertyNames(this))
      {
        this.idProperties.add(getProperty(prop));
      }
    }

    return this.idProperties;
  }

  private static List<String> getIdPropertyNames(ConfigTypeImpl configType)
  {
    // Example: C extends B extends A, and only A lists roll-up names; both C and B then use A's
    // names. Each supertype on the way is cast to ConfigTypeImpl.
    if(configType.idPropertyNames.isEmpty() && configType.getSuperType() != null)
    {
      return getIdPropertyNames((ConfigTypeImpl)configType.getSuperType());
    }
    return configType.idPropertyNames;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEnum()
  {
    return false;
  }

  @Override
  public boolean isLeaf()
  {
    // A type is a leaf when it is an enum, has its own editor class, or has no properties.
    return this.isEnum() || this.editorClassName != null || getProperties().isEmpty();
  }

  @Override
  public Class<?> getEditorClass()
  {
    if(this.editorClassName != null)
    {
      try
      {
        // The class is loaded and initialized through the thread's context class loader; if it
        // cannot be found, null is returned without trying the supertype.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return Class.forName(this.editorClassName, true, loader);
      }
      catch(ClassNotFoundException e)
      {
        LOG.error("Cannot find editor class: " + this.editorClassName, e); //$NON-NLS-1$
        return null;
      }
    }
    // With no editor class of its own, the type asks its supertype, which recurses up the chain.
    ConfigType st = this.getSuperType();
    if(st != null)
    {
      return st.getEditorClass();
    }
    return null;
  }

  public static ConfigTypeImpl JiBX_configTypes_newinstance_2_0(ConfigTypeImpl type, UnmarshallingContext context) throws JiBXException 
  {
    if(type == null) 
    {
        type = new ConfigTypeImpl();
    }
    return type;
  }

  public static ConfigTypeImpl JiBX_configTypes_unmarshalAttr_2_0(ConfigTypeImpl type, UnmarshallingContext context) throws JiBXException 
  {
    context.pushTrackedObject(type);
    type.name = context.attributeText(null, "name");
    // The "extends" attribute is optional; without it the type has no supertype name.
    type.setSuperType(context.attributeText(null, "extends", null));
    // Without the attribute the instance class is ConfigDataObject.
    type.setInstanceClassName(context.attributeText(null, "instance-class", "com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject"));
    type.editorClassName = context.attributeText(null, "editor-class", null);
    type.updateHandler = context.attributeText(null, "update-handler", null);
    context.popObject();
    return type;
  }

  public static ConfigTypeImpl JiBX_configTypes_unmarshal_2_0(ConfigTypeImpl type, UnmarshallingContext context) throws JiBXException 
  {
    context.pushObject(type);
    // Each property element is read while this type is on the stack, which createConfigProperty
    // uses as the property's parent.
    while(context.getUnmarshaller("com.raldaro.wcf.core.module.config.impl.ConfigPropertyImpl").isPresent(context))
      type.addProperty((ConfigPropertyImpl)context.getUnmarshaller("com.raldaro.wcf.core.module.config.impl.ConfigPropertyImpl").unmarshal(null, context));
    if(context.isAt(null, "roll-up-properties"))
    {
      context.parsePastStartTag(null, "roll-up-properties");
      // Each roll-up property child contributes only its name attribute; the element's content is
      // skipped.
      while(context.isAt(null, "property"))
      {
        context.parseToStartTag(null, "property");
        String propertyName = context.attributeText(null, "name");
        context.parsePastStartTag(null, "property");
        context.parsePastCurrentEndTag(null, "property");
        type.addIdProperty(propertyName);
      }
      context.parsePastCurrentEndTag(null, "roll-up-properties");
    }
    context.popObject();
    // Runs after all properties and roll-up names are in place, so resolving the id properties can
    // succeed.
    type.validate();
    return type;
  }

  public String JiBX_className() {
    return "com.raldaro.wcf.core.module.config.impl.ConfigTypeImpl";
  }

  @Override
  public void unmarshal(IUnmarshallingContext context) throws JiBXException
  {
    context.getUnmarshaller("com.raldaro.wcf.core.module.config.impl.ConfigTypeImpl").unmarshal(this, context);
  }

  public String JiBX_getName()
  {
    return "com.raldaro.wcf.core.module.config.impl.ConfigTypeImpl";
  }

  public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|";
}
