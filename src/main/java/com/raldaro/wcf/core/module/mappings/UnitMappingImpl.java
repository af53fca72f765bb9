/*
 * Maps a module item to a unit named by datasource type, type name and unit name. These come
 * either from a qualified string of the form "ns:type|unit" or from XML attributes through the
 * static JiBX hooks. The unit's DataObject is resolved lazily: the namespace is found through
 * TypeRegistry, then the type, then the instance, and the result is cached. Display name, group
 * name and multiplier are read from that object, falling back to the unit name or a localized
 * "unknown" when it cannot be resolved. After unmarshalling, initialize must run to attach the
 * module that getUniqueId needs and to rebuild the qualified id.
 */
package com.raldaro.wcf.core.module.mappings;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.DefinitionUsage;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleItemUsage;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.UnitMapping;
import com.raldaro.wcf.core.module.base.BaseDefinition;
import com.raldaro.wcf.core.module.util.DefinitionUsageImpl;
import com.raldaro.wcf.core.timerange.LastNTimeRange;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Defines a unit mapping definition that refers to a unit by its qualified name.
 */
public class UnitMappingImpl extends BaseDefinition implements UnitMapping, IUnmarshallable, IMarshallable {
  private static final Log LOG = LogFactory.getLog(UnitMappingImpl.class);
  /**
   * Resolved once at class load from metadata; shared by every instance and handed to the base
   * constructor.
   */
  public static final Type TYPE = Metadata2NamespaceLoader.getType("UnitMapping");

  private String datasourceType;
  private String typeName;
  private String unitName;
  /**
   * Cache filled by getUnitDataObject; concurrent callers may each do the lookup and store an
   * instance, and a lookup that finds no namespace or type leaves it null, so later calls retry.
   */
  @Nullable
  private volatile DataObject unitDataObject;
  private String rendererId;
  public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";

  /**
   * Used by the JiBX newinstance hook; the three name fields are filled by unmarshalAttr and
   * fullyQualifiedId is left null for initialize to build.
   */
  UnitMappingImpl() {
    super(ModuleItemType.unitMapping, TYPE);
    datasourceType = null;
    typeName = null;
    unitName = null;
  }

  /**
   * Constructs a new unit mapping based on the qualified name of the unit.
   *
   * @param qUnit the qualified name of the unit
   */
  public UnitMappingImpl(@NotNull String qUnit) {
    super(ModuleItemType.unitMapping, TYPE);
    this.fullyQualifiedId = qUnit;
    // Example: "ds:Meter|m1" has its colon at 2, so datasourceType is "ds"; the bar, searched from
    // the colon on, is at 8, so typeName is "Meter" and unitName is "m1". Later colons or bars
    // stay in the unit name.
    int colonIndex = qUnit.indexOf(':');
    if (colonIndex == -1) {
      throw new IllegalArgumentException("Unit ID not valid, it must be in the form: <namespace>:<type>|<unit>");
    }
    datasourceType = qUnit.substring(0, colonIndex);
    int barIndex = qUnit.indexOf('|', colonIndex);
    if (barIndex == -1) {
      throw new IllegalArgumentException("Unit ID not valid, it must be in the form: <namespace>:<type>|<unit>");
    }
    typeName = qUnit.substring(colonIndex + 1, barIndex);
    unitName = qUnit.substring(barIndex + 1);
  }

  @NotNull
  public String getId() {
    return fullyQualifiedId;
  }

  @NotNull
  public String getDatasourceType() {
    return datasourceType;
  }

  @NotNull
  public String getUniqueId() {
    // Needs module set by initialize or setModule; yields e.g. "unitMapping|<module
    // id>|ds:Meter|m1".
    return this.itemType.name() + '|' + module.getFullyQualifiedId() + '|' + fullyQualifiedId;
  }

  @NotNull
  public String getUnitName() {
    return unitName;
  }

  @NotNull
  public String getRendererId() {
    // Never null; an empty string stands for no renderer configured.
    return rendererId != null ? rendererId : "";
  }

  public void setRendererId(@NotNull String rendererId) {
    this.rendererId = rendererId;
  }

  public void initialize(Module containingModule) {
    this.module = containingModule;
    // Built only when absent, so an id passed to the string constructor is kept verbatim; the
    // format matches what that constructor parses.
    if (fullyQualifiedId == null) {
      fullyQualifiedId = datasourceType + ':' + typeName + '|' + unitName;
    }
  }

  public void setModule(Module module) {
    this.module = module;
  }

  @NotNull
  public String getDisplayName(@NotNull Locale locale) {
    return getDatasourceTypeDisplayName(locale) + ':' + getUnitDisplayName(locale);
  }

  @NotNull
  public String getDatasourceTypeDisplayName(@NotNull Locale locale) {
    Namespace namespace = TypeRegistry.getNamespace(this.datasourceType);
    if (namespace != null) {
      return namespace.getDisplayName(locale);
    }
    LOG.warn("unable to find namespace for: " + this.datasourceType + ':' + this.unitName);
    return Constants.I18N.getString(locale, "unknown");
  }

  @NotNull
  public String getUnitDisplayName(@NotNull Locale locale) {
    DataObject unitDataObj = getUnitDataObject();
    if (unitDataObj == null) {
      return this.unitName;
    }
    // The label is evaluated for the default specific range supplied by LastNTimeRange.
    SpecificTimeRange timeRange = LastNTimeRange.getSpecificDefault();
    return unitDataObj.getLabel(locale, timeRange);
  }

  @NotNull
  public String getGroupDisplayName(@NotNull Locale locale) {
    DataObject unitDataObj = getUnitDataObject();
    if (unitDataObj == null) {
      return Constants.I18N.getString(locale, "unknown");
    }
    return unitDataObj.getType().getName(locale);
  }

  @NotNull
  public Object getMultiplier(@NotNull Locale locale) {
    DataObject unitDataObj = getUnitDataObject();
    // An unresolved unit gives the localized "unknown", while a resolved unit lacking a multiplier
    // gives an empty string, so callers can tell the two apart.
    if (unitDataObj == null) {
      return Constants.I18N.getString(locale, "unknown");
    }
    SpecificTimeRange timeRange = LastNTimeRange.getSpecificDefault();
    Object multiplier = unitDataObj.get("multiplier", timeRange);
    return (multiplier != null ? multiplier : "");
  }

  @Nullable
  public DataObject getUnitDataObject() {
    DataObject result = unitDataObject;
    // Skipped while unitName is null, as on a fresh no-arg instance; a missing type logs at debug
    // level, a missing namespace at error level.
    if (result == null && unitName != null) {
      Namespace namespace = TypeRegistry.getNamespace(datasourceType);
      if (namespace != null) {
        Type unitType = namespace.getType(typeName);
        if (unitType != null) {
          unitDataObject = result = unitType.getInstance(unitName);
        } else {
          LOG.debug("Unit type not found: " + typeName);
        }
      } else {
        LOG.error("Unit namespace not found: " + datasourceType);
      }
    }
    return result;
  }

  @NotNull
  public String getDisplayName() {
    // Unlike getId this joins type and unit with ':' rather than '|', so the result cannot be fed
    // back to the string constructor.
    return datasourceType + ':' + typeName + ':' + unitName;
  }

  public void loadProperties(Definition definition) {
    assert (definition != this) : "The source definition can't be the same as the target";
    preLoadProperties();
    touch();
    // Only rendererId is copied; the datasource type, type name and unit name of this instance
    // stay as they are. The cast requires the source to be a UnitMappingImpl.
    UnitMappingImpl unitMapping = (UnitMappingImpl) definition;
    this.rendererId = unitMapping.rendererId;
    postLoadProperties();
  }

  public Collection<ModuleItemUsage> getDependencies() {
    Collection<ModuleItemUsage> dependencies = new HashSet<ModuleItemUsage>();
    try {
      // The renderer is looked up through ModuleManager; an id that resolves to nothing simply
      // leaves the set empty.
      if (this.rendererId != null) {
        DefinitionUsage<? extends Definition> dependencyInfo =
          new DefinitionUsageImpl<>(ModuleManager.getRenderer(this.rendererId), DefinitionUsage.EntityUsageType.general);
        dependencies.add(dependencyInfo);
      }
    } catch (DefinitionNotFoundException e) {
      // not found means no dependency
    }
    return dependencies;
  }

  /**
   * Adds three computed properties (unitType, unit, renderer) and delegates every other name to
   * the base class.
   */
  protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange timeRange) {
    String propertyName = property.getName();
    if ("unitType".equals(propertyName)) {
      return TypeRegistry.getType(datasourceType, typeName);
    }
    if ("unit".equals(propertyName)) {
      return getUnitDataObject();
    }
    if ("renderer".equals(propertyName)) {
      try {
        return this.rendererId == null ? null : ModuleManager.getRenderer(this.rendererId);
      } catch (DefinitionNotFoundException e) {
        LOG.warn("Renderer not found: " + this.rendererId, e);
        return null;
      }
    }
    return super.get(property, locale, timeRange);
  }

  /**
   * Decides in the marshal hook whether the renderer child element is written.
   */
  private boolean rendererSpecifiedTest() {
      return rendererId != null;
  }

  // JiBX binding support

  public static UnitMappingImpl JiBX_module_newinstance_4_0(UnitMappingImpl mapping, UnmarshallingContext ctx)
      throws JiBXException {
    // JiBX may pass an existing instance to fill; a new one is created only when none is given.
    if (mapping == null) {
      mapping = new UnitMappingImpl();
    }
    return mapping;
  }

  public static UnitMappingImpl JiBX_module_unmarshalAttr_4_0(UnitMappingImpl mapping, UnmarshallingContext ctx)
      throws JiBXException {
    ctx.pushTrackedObject(mapping);
    mapping.datasourceType = ctx.attributeText(null, "datasource-type");
    mapping.typeName = ctx.attributeText(null, "type");
    mapping.unitName = ctx.attributeText(null, "unit");
    // A missing ts attribute reads as 0, which is the value the marshal side omits.
    mapping.timestamp = ctx.attributeLong(null, "ts", 0L);
    ctx.popObject();
    return mapping;
  }

  public static UnitMappingImpl JiBX_module_unmarshal_4_0(UnitMappingImpl mapping, UnmarshallingContext ctx)
      throws JiBXException {
    ctx.pushObject(mapping);
    // The renderer child element is optional; without it, or without its id attribute, rendererId
    // stays null.
    if (ctx.isAt(null, "renderer")) {
      ctx.parseToStartTag(null, "renderer");
      mapping.rendererId = ctx.attributeText(null, "id", null);
      ctx.parsePastStartTag(null, "renderer");
      ctx.parsePastCurrentEndTag(null, "renderer");
    }
    ctx.popObject();
    return mapping;
  }

  public String JiBX_className() {
    return "com.raldaro.wcf.core.module.mappings.UnitMappingImpl";
  }

  public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
    ctx.getUnmarshaller("com.raldaro.wcf.core.module.mappings.UnitMappingImpl").unmarshal(this, ctx);
  }

  public String JiBX_getName() {
    return "com.raldaro.wcf.core.module.mappings.UnitMappingImpl";
  }

  public static void JiBX_module_marshalAttr_4_0(UnitMappingImpl mapping, MarshallingContext ctx) throws JiBXException {
    ctx.pushObject(mapping);
    MarshallingContext context = ctx.attribute(0, "datasource-type", mapping.datasourceType)
        .attribute(0, "type", mapping.typeName).attribute(0, "unit", mapping.unitName);
    long timestamp = mapping.timestamp;
    // Zero is not written, so reading it back through the 0 default restores the same timestamp.
    if (timestamp != 0L) {
      context.attribute(0, "ts", Utility.serializeLong(timestamp));
    }
    ctx.popObject();
  }

  public static void JiBX_module_marshal_4_0(UnitMappingImpl mapping, MarshallingContext ctx) throws JiBXException {
    ctx.pushObject(mapping);
    if (mapping.rendererSpecifiedTest()) {
      MarshallingContext context = ctx.startTagAttributes(0, "renderer");
      if (mapping.rendererId != null) {
        context = context.attribute(0, "id", mapping.rendererId);
      }
      // Writes an empty element such as <renderer id="r1"/>.
      context.closeStartEmpty();
    }
    ctx.popObject();
  }

  public void marshal(IMarshallingContext ctx) throws JiBXException {
    ctx.getMarshaller("com.raldaro.wcf.core.module.mappings.UnitMappingImpl").marshal(this, ctx);
  }
}
