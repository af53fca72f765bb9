/*
 * Models one property of a configuration type as it is read from XML through JiBX, and answers
 * questions about it afterwards. Reading happens in three steps: the newinstance method creates
 * the object bound to the enclosing type on the context stack, the attribute method fills flags
 * and names from the element's attributes, and the content method adds editor options and the
 * default value. The value type is looked up lazily in ConfigTypeRegistry and cached. Localized
 * name and description come from resource bundles, searched first under the containing type, then
 * up its supertype chain.
 */
package com.raldaro.wcf.core.module.config.impl;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.config.wcfdo.ExternalDefaultProperty;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.core.util.collections.PairIterator;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.datasupport.wcfdo.AbstractProperty;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class ConfigPropertyImpl extends AbstractProperty<ConfigType, ConfigProperty> implements ConfigProperty, IUnmarshallable
{
  /**
   * Filled by addEditorOption while unmarshalling and read by getEditorOption; a later option with
   * the same name replaces an earlier one.
   */
  private final Map<String, String> editorOptions = new HashMap<String, String>();
  /**
   * Holds the names from the space-separated "tags" attribute; as an EnumSet it ignores repeated
   * names.
   */
  private final Set<Tag> tags = EnumSet.noneOf(Tag.class);

  /**
   * The level as read from XML; getLevel may report a different one for required properties.
   */
  private Level level;
  /**
   * Cache for getValueType; it stays null until the first successful lookup.
   */
  private ConfigType type;
  private TriState list;
  private boolean isRequired;
  private EditMode editMode;
  private boolean overrideable;
  private boolean ignoreList;

  /**
   * Resolves the value type first, so it throws the same IllegalArgumentException as getValueType
   * when the type cannot be found.
   */
  @SuppressWarnings("unused")
  private String getTypeName()
  {
    return getValueType().getName();
  }

  @NotNull
  @Override
  public ConfigType getValueType()
  {
    // The namespace comes from the containing type (see createConfigProperty) and the name from
    // the "type" attribute; only a successful lookup is cached.
    if(this.type == null)
    {
      this.type = ConfigTypeRegistry.getType(this.typeNamespace, this.typeName);
      // A failed lookup is not stored, so every later call repeats the lookup and throws again.
      if(this.type == null)
      {
        throw new IllegalArgumentException("Could not look up type: " + this.typeNamespace + ':' + this.typeName);
      }
    }
    return this.type;
  }

  @Deprecated
  @NotNull
  @Override
  public ConfigType getType()
  {
    // Logs a warning with a fresh stack trace on every call so callers can be traced, then answers
    // exactly as getValueType does.
    LOG.warn("The method ConfigProperty.getType is deprecated, please use ConfigProperty.getValueType", //$NON-NLS-1$
        new UnsupportedOperationException().fillInStackTrace());
    return getValueType();
  }

  @Override
  public TriState getList()
  {
    return this.list;
  }

  @Override
  public boolean getIgnoreList()
  {
    return this.ignoreList;
  }

  @NotNull
  @Override
  public String getName(@NotNull Locale locale)
  {
    return getStringFromBundle("name", locale); //$NON-NLS-1$
  }

  @NotNull
  private String getStringFromBundle(String attribute, Locale locale)
  {
    // Example: containing type "Server", property "port", attribute "name" gives the key
    // "type.Server.property.port.name", looked up in the bundle named by the containing type's
    // namespace.
    String baseName = this.containingType.getNamespace();
    String key = "type." + this.containingType.getName() + //$NON-NLS-1$
        ".property." + //$NON-NLS-1$
        getName() + '.' + attribute;
    try
    {
      return ConfigTypeRegistry.getI18N(baseName).getStringFromBundle(locale, key); 
    }
    catch(MissingResourceException e)
    {
      // The key is missing under the containing type, so the same property key is tried under each
      // supertype in turn.
      String string = getStringFromSuperTypeBundle(attribute, locale);
      if(string == null)
      {
        // This second lookup only tells apart a missing bundle from a missing key for the log
        // message; both branches log the original exception.
        try
        {
          I18n i18n = ConfigTypeRegistry.getI18N(baseName);
          i18n.getResourceBundle(locale);
          LOG.error("Can't find key " + key + " in resource bundle " + i18n.getBaseName(), e); //$NON-NLS-1$ //$NON-NLS-2$
        }
        catch(MissingResourceException ex)
        {
          LOG.error("Can't find resource bundle with baseName " + baseName, e); //$NON-NLS-1$
        }
        // Returns a visible marker such as "???type.Server.property.port.name???" instead of
        // throwing, so a missing text never breaks the caller.
        return "???" + key + "???"; //$NON-NLS-1$ //$NON-NLS-2$
      }
      return string;
    }
  }

  @Nullable
  private String getStringFromSuperTypeBundle(String attribute, Locale locale)
  {
    // Only the type part of the key changes per step, while the property name and attribute stay
    // fixed; the nearest supertype that has the key wins.
    String keySuffix = ".property." + getName() + '.' + attribute;
    ConfigType superType = this.getContainingType().getSuperType();
    while(superType != null)
    {
      String baseName = superType.getNamespace();
      String key = "type." + superType.getName() + keySuffix; //$NON-NLS-1$
      try
      {
        return ConfigTypeRegistry.getI18N(baseName).getStringFromBundle(locale, key);
      }
      catch(MissingResourceException e)
      {
        superType = superType.getSuperType();
      }
    }
    // Null when no supertype exists or none of them has the key.
    return null;
  }

  @NotNull
  public String getDescription(@NotNull Locale locale)
  {
    return getStringFromBundle("description", locale); //$NON-NLS-1$
  }

  @SuppressWarnings("unused")  // used implicitly by unmarshalling code
  private boolean testDefault()
  {
    // Lets the marshalling side decide whether a default value has to be written.
    return this.defaultValue != null;
  }

  @Override
  public boolean isRequired()
  {
    // A private property never counts as required, even when the "required" attribute is true.
    return this.isRequired && !isPrivate();
  }

  @Override
  public Level getLevel()
  {
    // Because this goes through isRequired, a private property keeps its stored level.
    if(isRequired())
    {
      // Required properties are always reported at the simple level,
      // whatever level was read for them.
      return Level.simple;
    }
    return this.level;
  }

  @SuppressWarnings("unused")  // used implicitly by unmarshalling code
  private String getJiBXLevel()
  {
    // Writes the stored level, not the one getLevel reports.
    return this.level.toString();
  }

  @SuppressWarnings("unused")  // used implicitly by unmarshalling code
  private void setJiBXLevel(String name)
  {
    try
    {
      // The name must match a Level constant exactly; any other name is logged and replaced by
      // advanced instead of stopping the unmarshal.
      this.level = Level.valueOf(name);
    }
    catch(IllegalArgumentException ignored)
    {
      LOG.error("Illegal config property level " + name + ", using advanced instead"); //$NON-NLS-1$ //$NON-NLS-2$
      this.level = Level.advanced;
    }
  }

  @Override
  public EditMode getEditMode()
  {
    return this.editMode;
  }

  @Override
  public boolean isOverrideable()
  {
    return this.overrideable;
  }

  @Override
  public boolean hasTag(@NotNull Tag tag)
  {
    return this.tags.contains(tag);
  }

  @SuppressWarnings("unused") // used implicitly by unmarshalling code
  private void setTags(String str)
  {
    // Null means the attribute was absent. StringUtils.split drops empty tokens, so repeated
    // spaces do no harm, but each token must be an exact Tag constant name or Tag.valueOf throws
    // IllegalArgumentException.
    if(str != null)
    {
      for(String option : StringUtils.split(str, ' '))
      {
        this.tags.add(Tag.valueOf(option));
      }
    }
  }

  @SuppressWarnings("unused")  // used implicitly by unmarshalling code
  static ConfigProperty createConfigProperty(Object parent)
  {
    // The parent is the type element being read, which sits on top of the context stack; the
    // property takes that type's namespace for resolving its own value type.
    ConfigTypeImpl type = (ConfigTypeImpl)parent;
    ConfigPropertyImpl property = new ConfigPropertyImpl();
    property.containingType = type;
    property.typeNamespace = type.getNamespace();
    return property;
  }

  @Override
  public ConfigProperty clone() throws CloneNotSupportedException
  {
    return (ConfigProperty)super.clone();
  }

  @Override
  public String getEditorOption(String optionName)
  {
    return this.editorOptions.get(optionName);
  }

  @SuppressWarnings("unused") // used implicitly by unmarshalling code
  private void addEditorOption(Object option)
  {
    // The option is expected to be the Pair produced by the Pair unmarshaller, holding a name and
    // a value.
    Pair<String,String> pair = (Pair)option;
    this.editorOptions.put(pair.getFirst(), pair.getSecond());
  }

  @SuppressWarnings("unused") // used implicitly by marshalling code
  private Iterator<Pair<String, String>> iterateEditorOptions()
  {
    return new PairIterator<String, String>(this.editorOptions);
  }

  @SuppressWarnings("unused") // used implicitly by marshalling code
  private boolean hasEditorOptions()
  {
    // Lets the marshalling side skip the editor-options element when there are no options.
    return !this.editorOptions.isEmpty();
  }

  /**
   * This method will set the passed default value as default.
   * In case that the passed default value is an ExternalDefaultProperty,
   * the default value of the property with the same name on supertype
   * of the containing type will be fetched and used to call
   * {@link com.raldaro.wcf.core.module.config.wcfdo.ExternalDefaultProperty#setDefault(Object)}.
   *
   * @param defaultValue new default value
   */
  public void setDefault(Object defaultValue)
  {
    // The value is stored first. An ExternalDefaultProperty is then given the default of the
    // same-named property on the containing type's supertype; with no supertype it is stored
    // unresolved.
    this.defaultValue = defaultValue;
    if(defaultValue instanceof ExternalDefaultProperty)
    {
      ConfigType st = this.getContainingType().getSuperType();
      if(st != null)
      {
        Object def = st.getProperty(this.name).getDefault();
        ((ExternalDefaultProperty)defaultValue).setDefault(def);
      }
    }
  }

  public static ConfigPropertyImpl JiBX_configTypes_newinstance_2_0(ConfigPropertyImpl property, UnmarshallingContext context) throws JiBXException 
  {
    // A non-null instance is reused as is, which is how unmarshal fills this very object;
    // otherwise the stack top is the ConfigTypeImpl pushed by its own content method.
    if(property == null) 
    {
        property = (ConfigPropertyImpl)createConfigProperty(context.getStackTop());
    }
    return property;
  }

  public static ConfigPropertyImpl JiBX_configTypes_unmarshalAttr_2_0(ConfigPropertyImpl property, UnmarshallingContext context) throws JiBXException 
  {
    // Tracks the property while its attributes are read; popObject at the end restores the stack.
    context.pushTrackedObject(property);
    property.name = context.attributeText(null, "name");
    property.setTypeName(context.attributeText(null, "type"));
    // Missing attributes fall back to defaults: list-mode "false", edit-mode "staticValue",
    // containment true, level "advanced" and overrideable true.
    String listMode = context.attributeText(null, "list-mode", "false");
    property.list = listMode == null?null:TriState.deserializeTriState(listMode);
    String editModeText = context.attributeText(null, "edit-mode", "staticValue");
    // Unlike level, an unknown edit-mode name is not caught, and EditMode.valueOf throws
    // IllegalArgumentException.
    property.editMode = editModeText == null?null:EditMode.valueOf(editModeText);
    property.isMany = context.attributeBoolean(null, "is-many", false);
    property.setContainment(context.attributeBoolean(null, "is-containment", true));
    property.isRequired = context.attributeBoolean(null, "required", false);
    property.privateProperty = context.attributeBoolean(null, "private", false);
    // Goes through setJiBXLevel so that an unknown level falls back to advanced.
    property.setJiBXLevel(context.attributeText(null, "level", "advanced"));
    property.overrideable = context.attributeBoolean(null, "overrideable", true);
    property.ignoreList = context.attributeBoolean(null, "ignore-list", false);
    property.setTags(context.attributeText(null, "tags", null));
    context.popObject();
    return property;
  }

  public static ConfigPropertyImpl JiBX_configTypes_unmarshal_2_0(ConfigPropertyImpl property, UnmarshallingContext context) throws JiBXException 
  {
    // Pushes the property so that nested unmarshallers see it as their parent.
    context.pushObject(property);
    // The editor-options element is optional; Pair children are consumed for as long as one is
    // present.
    if(context.isAt(null, "editor-options"))
    {
        context.parsePastStartTag(null, "editor-options");
      while(context.getUnmarshaller("com.raldaro.wcf.core.util.collections.Pair").isPresent(context))
        property.addEditorOption(context.getUnmarshaller("com.raldaro.wcf.core.util.collections.Pair").unmarshal(null, context));
        context.parsePastCurrentEndTag(null, "editor-options");
    }
    Object value;
    // The default element is optional; when it is absent setDefault(null) clears any default
    // already held.
    if(!context.getUnmarshaller("java.lang.Object-6").isPresent(context))
        value = null;
    else
    {
      // The current default is handed to the unmarshaller so it can fill that object instead of
      // creating a new one.
      Object currentDefault = property.getDefault();
      value = context.getUnmarshaller("java.lang.Object-6").unmarshal(currentDefault, context);
    }
    // Goes through setDefault rather than the field so that an ExternalDefaultProperty gets its
    // supertype default resolved.
    property.setDefault(value);
    context.popObject();
    return property;
  }

  public String JiBX_className() {
    return "com.raldaro.wcf.core.module.config.impl.ConfigPropertyImpl";
  }

  @Override
  public void unmarshal(IUnmarshallingContext context) throws JiBXException
  {
    // Passes this, so the newinstance step reuses the object and the bound unmarshaller fills it
    // in place.
    context.getUnmarshaller("com.raldaro.wcf.core.module.config.impl.ConfigPropertyImpl").unmarshal(this, context);
  }

  public String JiBX_getName()
  {
    return "com.raldaro.wcf.core.module.config.impl.ConfigPropertyImpl";
  }

  /**
   * The logger is keyed by the ConfigProperty interface, so messages appear under that name.
   */
  private static final Log LOG = LogFactory.getLog(ConfigProperty.class);

  public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|";
}
