/*
 * Models one module definition that ties a data type from a data source to a renderer, an icon, an
 * overview view, a list of flows and a set of property mappings. The id takes the form
 * "source:type", with a trailing '*' when the mapping stands for a list of the type. The public
 * constructor builds that id at once; an instance read from XML gets it later in initialize, from
 * the unmarshalled attributes. The JiBX marshal and unmarshal methods write and read the same
 * elements in the same fixed order. Module code queries the mapping through display names,
 * satisfiesInput, getDependencies and the property lookup in get.
 */
package com.raldaro.wcf.core.module.mappings;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.datasource.TypeUtils;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.DefinitionUsage;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleItemUsage;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.PropertyMapping;
import com.raldaro.wcf.core.module.TypeFlow;
import com.raldaro.wcf.core.module.TypeMapping;
import com.raldaro.wcf.core.module.base.BaseDefinition;
import com.raldaro.wcf.core.module.base.ReactionViewForwardReferenceResolver;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.ReactionVisitor;
import com.raldaro.wcf.core.module.util.DefinitionUsageImpl;
import com.raldaro.wcf.core.module.util.DependencyUtils;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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
 * fullyQualifiedId, module, itemType and timestamp are inherited fields; this class sets the id
 * and module and reads the other two.
 */
public class TypeMappingImpl extends BaseDefinition implements TypeMapping, IUnmarshallable, IMarshallable {
  /**
   * Used both as the source name that marks a primitive type and as the I18N key for that type's
   * localized label.
   */
  private static final String PRIMITIVE_TYPE_PREFIX = "primitive";
  private static final Log LOG = LogFactory.getLog(TypeMappingImpl.class);

  /**
   * Metadata type passed to BaseDefinition; it is looked up once, when the class initializes.
   */
  public static final Type TYPE = Metadata2NamespaceLoader.getType("TypeMapping");

  /**
   * Holds the part of the id before the first colon: empty when the id has no colon, and null on
   * an instance made by the no-arg constructor until unmarshalling fills it.
   */
  private String dataSourceTypeName;

  private String dataTypeName;
  private boolean isListOfType;
  private String rendererId;
  private String iconId;
  private String overviewViewId;
  /**
   * Final, so the setters and the unmarshaller fill this same list; setFlows copies entries in
   * instead of keeping the caller's collection.
   */
  private final List<TypeFlow> flows = new ArrayList<>();
  /**
   * Keyed by property path; insertion order is kept, so marshalling writes the mappings in the
   * order they were added or read.
   */
  private final Map<String, PropertyMapping> propertyMappings = new LinkedHashMap<>();

  /**
   * Used by JiBX_module_newinstance_4_0; it leaves the id null so that initialize can build it
   * from the unmarshalled attributes.
   */
  TypeMappingImpl() {
    this(null, false);
  }

  /**
   * Example: "wcf:Order" with isList true gives source "wcf", data type "Order" and id
   * "wcf:Order*"; a null qType leaves every field unset.
   */
  public TypeMappingImpl(String qType, boolean isList) {
    super(ModuleItemType.typeMapping, TYPE);

    if (qType != null) {
      fullyQualifiedId = qType;
      int colonIndex = qType.indexOf(':');

      // Only the first colon splits, so "a:b:c" gives source "a" and data type "b:c"; "Order" with
      // no colon gives an empty source name.
      if (colonIndex < 0) {
        dataTypeName = qType;
        dataSourceTypeName = "";
      } else {
        dataSourceTypeName = qType.substring(0, colonIndex);
        dataTypeName = qType.substring(colonIndex + 1);
      }

      if (isList) {
        isListOfType = true;
        fullyQualifiedId += '*';
      }
    }
  }

  /** @return the type mapping id which uniquely identifies the type */
  @Override
  public String getId() {
    return fullyQualifiedId;
  }

  /** @return the types data source of which this mapping is a part */
  @Override
  public String getDatasourceType() {
    return dataSourceTypeName;
  }

  @Override
  @NotNull
  public String getUniqueId() {
    // Needs module to be set first, through initialize or setModule; the result joins the item
    // type name, the module id and this mapping's id with '|'.
    return itemType.name() + '|' + module.getFullyQualifiedId() + '|' + fullyQualifiedId;
  }

  @Override
  @NotNull
  public String getDatasourceTypeDisplayName(Locale locale) {
    // A primitive type skips the data source name lookup and shows the localized "primitive" label
    // instead.
    if (isPrimitive()) {
      return Constants.I18N.getString(locale, PRIMITIVE_TYPE_PREFIX);
    } else {
      String[] names = getDisplayNames(locale);
      return names[0];
    }
  }

  @NotNull
  private String[] getDisplayNames(final Locale locale) {
    // The lookup key is always "source:type" without the list '*'; callers read index 0 as the
    // source name and index 1 as the data type name.
    return TypeUtils.getDataTypeNames(dataSourceTypeName + ':' + dataTypeName, locale);
  }

  /** @return the data type that corresponds to the data type of the type mapping */
  @Override
  public String getDataType() {
    return dataTypeName;
  }

  @Override
  @NotNull
  public String getDataTypeDisplayName(Locale locale) {

    String[] names = getDisplayNames(locale);

    if (isListOfType) {
      // A list mapping passes the type name as the argument of the "listOfSomething" message, so
      // the wording comes from the locale's resources.
      return Constants.I18N.getString(locale, "listOfSomething", names[1]);
    } else {
      return names[1];
    }
  }

  /** @return is this type mapping is backed by a list of the data type */
  @Override
  public boolean isListOfType() {
    return isListOfType;
  }

  /** @return the default key that this mapping will enter the context with. */
  @Override
  public String getDefaultContextKey() {
    // Example: data type "Order" gives "Order" as a single value and "OrderList" as a list;
    // satisfiesInput compares input names with this key, ignoring case.
    if (isListOfType) {
      return dataTypeName + "List";
    } else {
      return dataTypeName;
    }
  }

  /**
   * @return true if the source type is primitive
   */
  @Override
  public boolean isPrimitive() {
    // The match is exact and case-sensitive, and a null source name gives false.
    return PRIMITIVE_TYPE_PREFIX.equals(dataSourceTypeName);
  }


  /**
   * @return true if the source type is from a WCF data source
   */
  @Override
  public boolean isWCF() {
    return "wcf".equals(dataSourceTypeName);
  }


  /**
   * @return the ID of the type renderer that should be used to display this type
   */
  @Override
  public String getRendererId() {
    return rendererId;
  }

  /** Sets the type renderer id */
  @Override
  public void setRendererId(String rendererId) {
    this.rendererId = rendererId;
  }

  /** @return the ID of the Icon that should be used when displaying this type */
  @Override
  public String getIconId() {
    return iconId;
  }

  /** Sets the icon id */
  @Override
  public void setIconId(String iconId) {
    this.iconId = iconId;
  }

  /** @return the ID of the view that should be used to view this type in an "overview" context */
  @Override
  public String getOverviewViewId() {
    return overviewViewId;
  }

  /** Sets the overview view id */
  @Override
  public void setOverviewViewId(String overviewViewId) {
    this.overviewViewId = overviewViewId;
  }

  /** @return the flows registered to this type */
  @Override
  public Collection<TypeFlow> getFlows() {
    return flows;
  }

  @Override
  public void setFlows(Collection<TypeFlow> flows) {
    // The list is cleared before addAll, so a null argument leaves it empty and then throws
    // NullPointerException.
    this.flows.clear();
    this.flows.addAll(flows);
  }

  /**
   * Appends with no duplicate check; the unmarshaller calls it once for each flow element, in
   * document order.
   */
  private void addFlow(TypeFlow flow) {
    this.flows.add(flow);
  }

  private Iterator<TypeFlow> flowIterator() {
    return flows.iterator();
  }

  @Override
  public Map<String, PropertyMapping> getPropertyMappings() {
    return propertyMappings;
  }

  /**
   * Sets the property mappings replacing the existing mappings.
   */
  @Override
  public void setPropertyMappings(Map<String, PropertyMapping> propertyMappings) {
    this.propertyMappings.clear();
    this.propertyMappings.putAll(propertyMappings);
  }

  @Override
  public void addPropertyMapping(PropertyMapping propertyMapping) {
    // A null mapping, or one whose path is already present, is rejected with
    // IllegalArgumentException, so XML that holds two mappings for one path fails to unmarshal
    // instead of one replacing the other.
    if (propertyMapping == null) {
      throw new IllegalArgumentException("Input parameters cannot be null");
    } else if (propertyMappings.containsKey(propertyMapping.getPath())) {
      throw new IllegalArgumentException("Duplicated property mapping, name: " + propertyMapping.getPath());
    }
    propertyMappings.put(propertyMapping.getPath(), propertyMapping);
  }

  private Iterator<PropertyMapping> propertyMappingIterator() {
    return propertyMappings.values().iterator();
  }

  @Override
  public void initialize(Module containingModule) {
    module = containingModule;

    // Only an instance whose id is still null, in practice one read from XML, gets its id here;
    // for example datasource-type "wcf", data-type "Order" and list true give "wcf:Order*".
    if (fullyQualifiedId == null) {
      fullyQualifiedId = dataSourceTypeName + ':' + dataTypeName;
      if (isListOfType) {
        fullyQualifiedId += '*';
      }
    }
  }

  @Override
  public void setModule(Module module) {
    this.module = module;
  }

  @Override
  public String getDisplayName(Locale locale) {
    // A primitive mapping shows the bare data type name, with no source prefix and no list
    // wording.
    if (isPrimitive()) {
      return dataTypeName;
    }

    // Builds the localized form "Source:Type", wrapping the type name in the list message when the
    // mapping stands for a list.
    String[] names = getDisplayNames(locale);
    StringBuilder sb = new StringBuilder(64);
    sb.append(names[0]);
    sb.append(":");

    if (isListOfType) {
      sb.append(Constants.I18N.getString(locale, "listOfSomething", names[1]));
    } else {
      sb.append(names[1]);
    }

    return sb.toString();
  }

  @Override
  public String getDisplayName() {
    // The same as the id for a non-primitive mapping, for example "wcf:Order*", but never
    // localized.
    if (isPrimitive()) {
      return dataTypeName;
    }

    StringBuilder sb = new StringBuilder(64);
    sb.append(dataSourceTypeName);
    sb.append(":");
    sb.append(dataTypeName);

    if (isListOfType) {
      sb.append("*");
    }

    return sb.toString();
  }

  @Override
  public void loadProperties(Definition definition) {
    assert (definition != this) : "The source definition can't be the same as the target";
    // touch and the copy below run between preLoadProperties and postLoadProperties, keeping that
    // order from BaseDefinition.
    preLoadProperties();
    touch();

    // The source must be a TypeMappingImpl, or a ClassCastException is thrown. The source name,
    // data type name and list flag are not copied; only the fields assigned below are.
    TypeMappingImpl typeMapping = (TypeMappingImpl)definition;

    rendererId = typeMapping.rendererId;
    iconId = typeMapping.iconId;
    overviewViewId = typeMapping.overviewViewId;
    // The flow list and the mapping map are copied by reference of their entries, so the TypeFlow
    // and PropertyMapping objects end up shared with the source definition.
    setFlows(typeMapping.flows); // overwrite any existing flows
    setPropertyMappings(typeMapping.propertyMappings);

    postLoadProperties();
  }

  @Override
  public Definition createCopy(@Nullable Module targetModule, @Nullable Locale locale) throws ModuleOperationException {
    // The base class makes the copy. Each non-null flow reaction in the copy is then visited by a
    // ReactionViewForwardReferenceResolver. An IOException from one reaction is logged, and the
    // loop goes on to the next flow, so the copy is still returned.
    TypeMappingImpl copy = (TypeMappingImpl)super.createCopy(targetModule, locale);

    // Resolve any referenced views in the flows of the new type mapping
    ReactionVisitor visitor = new ReactionViewForwardReferenceResolver();
    for (TypeFlow flow : copy.flows) {
      Reaction reaction = flow.getReaction();
      if (reaction != null) {
        try {
          reaction.accept(visitor);
        } catch (IOException e) {
          LOG.error("unexpected IOException", e);
        }
      }
    }

    return copy;
  }

  @Override
  public boolean satisfiesInput(ContextInput contextInput) {
    String inputKey = contextInput.getName();

    // An input named "timeRange", in any case, is accepted whatever its type or list state.
    if ("timeRange".equalsIgnoreCase(inputKey)) {
      return true;
    } else if (getDefaultContextKey().equalsIgnoreCase(inputKey)) {  //check the list state
      TriState list = contextInput.getList();
      boolean listOfType = isListOfType();

      // INDETERMINATE accepts both kinds of mapping, TRUE accepts only list mappings and FALSE
      // only single ones. Example: mapping "wcf:Order*" and input "orderlist" with TRUE passes on
      // to the type check.
      if (list == TriState.INDETERMINATE ||
          (list == TriState.TRUE & listOfType) ||
          (list == TriState.FALSE & !listOfType)) {
        final Type targetType = TypeRegistry.getType(dataSourceTypeName, dataTypeName);

        // When the type registry has no type for this source and name, a warning is logged and the
        // method falls through to return false.
        if (targetType == null) {
          LOG.warn("for type mapping id: \"" + fullyQualifiedId + "\" failed to find type for: \"" + dataSourceTypeName + ':' + dataTypeName);
        }

        if (targetType != null) {
          // The answer comes from TypeSupport.isAssignableFrom, given the input's value type first
          // and the mapped registry type second.
          final boolean assignable = TypeSupport.isAssignableFrom(contextInput.getValueType(), targetType);
          if (assignable)
            return true;
        }
      }
    }

    return false;
  }

  @Override
  public Collection<ModuleItemUsage> getDependencies() {
    // One set gathers every usage; DependencyUtils adds the flow and property mapping dependencies
    // into the same set.
    final Collection<ModuleItemUsage> dependencies = new HashSet<>();

    // Each lookup has its own try, so a missing definition leaves out only itself.
    try {
      if (iconId != null) {
        final DefinitionUsage<? extends Definition> dependencyInfo =
          new DefinitionUsageImpl<>(ModuleManager.getIcon(iconId), DefinitionUsage.EntityUsageType.general);
        dependencies.add(dependencyInfo);
      }
    } catch (DefinitionNotFoundException e) {
      // definitions that cannot be found are left out of the dependencies
    }

    try {
      if (rendererId != null) {
        final DefinitionUsage<? extends Definition> dependencyInfo =
          new DefinitionUsageImpl<>(ModuleManager.getRenderer(rendererId), DefinitionUsage.EntityUsageType.general);
        dependencies.add(dependencyInfo);
      }
    } catch (DefinitionNotFoundException e) {
      // definitions that cannot be found are left out of the dependencies
    }

    try {
      if (overviewViewId != null) {
        final DefinitionUsage<? extends Definition> dependencyInfo =
          new DefinitionUsageImpl<>(ModuleManager.getView(overviewViewId), DefinitionUsage.EntityUsageType.general);
        dependencies.add(dependencyInfo);
      }
    } catch (DefinitionNotFoundException e) {
      // definitions that cannot be found are left out of the dependencies
    }

    // Dependencies found through flow reactions are tagged with the typeflow usage type; the icon,
    // renderer and view usages above use general.
    for (TypeFlow flow : flows) {
      DependencyUtils.findDependenciesFromReaction(flow.getReaction(), dependencies, DefinitionUsage.EntityUsageType.typeflow);
    }

    DependencyUtils.findDependenciesFromPropertyMappings(getPropertyMappings().values(), dependencies);

    return dependencies;
  }

  @Override
  protected Object get(@NotNull Property property, @Nullable Locale locale, final SpecificTimeRange timeRange) {
    final String propertyName = property.getName();
    // Only the property names tested here are served directly; any other name, the overview view
    // among them, goes to BaseDefinition.
    if ("dataType".equals(propertyName)) {
      // Can return null when the registry has no type for this source and name.
      return TypeRegistry.getType(dataSourceTypeName, dataTypeName);
    } else if ("isList".equals(propertyName)) {
      return isListOfType ? Boolean.TRUE : Boolean.FALSE;
    } else if ("renderer".equals(propertyName)) {
      try {
        // A renderer that cannot be found is logged and reported as null, the same result as when
        // no renderer id is set.
        return rendererId == null ? null : ModuleManager.getRenderer(rendererId);
      } catch (DefinitionNotFoundException e) {
        LOG.warn("Renderer not found: " + rendererId, e);
        return null;
      }
    } else if ("icon".equals(propertyName)) {
      try {
        return iconId == null ? null : ModuleManager.getIcon(iconId);
      } catch (DefinitionNotFoundException e) {
        LOG.warn("Icon not found: " + iconId, e);
        return null;
      }
    } else if ("flows".equals(propertyName)) {
      // The live flow list is returned, while "properties" returns a new list that holds the
      // mappings' values.
      return flows;
    } else if ("properties".equals(propertyName)) {
      return new ArrayList<>(propertyMappings.values());
    }

    return super.get(property, locale, timeRange);
  }

  // Tells the binding whether the renderer element is written
  private boolean rendererSpecifiedTest() {
    return rendererId != null;
  }

  // Tells the binding whether the icon element is written
  private boolean iconSpecifiedTest() {
    return iconId != null;
  }

  // Tells the binding whether the overview view element is written
  private boolean overviewViewSpecifiedTest() {
    return overviewViewId != null;
  }

    /**
     * Lists the binding factory class that the JiBX runtime uses to find the marshallers for this
     * class.
     */
    public static final String JiBX_bindingList = 
"|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.mappings.TypeMappingImpl";
    }

    @Override
    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        ctx.getUnmarshaller("com.raldaro.wcf.core.module.mappings.TypeMappingImpl").unmarshal(
            this, ctx);
    }

    @Override
    public String JiBX_getName() {
        return "com.raldaro.wcf.core.module.mappings.TypeMappingImpl";
    }

    /**
     * datasource-type and data-type are always written; list only when true and ts only when
     * non-zero, so the defaults that unmarshalAttr_4_0 reads (false and 0) restore the same
     * values.
     */
    public static void JiBX_module_marshalAttr_4_0(TypeMappingImpl obj,
        MarshallingContext ctx) throws JiBXException {

        ctx.pushObject(obj);
        MarshallingContext context = ctx.attribute(0, "datasource-type", obj.dataSourceTypeName)
            .attribute(0, "data-type", obj.dataTypeName);
        boolean isListOfType = obj.isListOfType;
        if(isListOfType) {
            context = context.attribute(0, "list", Utility.serializeBoolean(isListOfType));
        }
        long timestamp = obj.timestamp;
        if(timestamp != 0L) {
            context.attribute(0, "ts", Utility.serializeLong(timestamp));
        }
        ctx.popObject();
    }

    /**
     * Writes the optional renderer, icon and overviewView elements, each empty with an id
     * attribute, then one flow element per flow, then every property mapping through its own
     * marshaller. unmarshal_4_0 reads them in this same order.
     */
    public static void JiBX_module_marshal_4_0(TypeMappingImpl obj,
        MarshallingContext ctx) throws JiBXException {

        ctx.pushObject(obj);
        if(obj.rendererSpecifiedTest()) {
            MarshallingContext context = ctx.startTagAttributes(0, "renderer");
            if(obj.rendererId != null) {
                context = context.attribute(0, "id", obj.rendererId);
            }
            context.closeStartEmpty();
        }
        if(obj.iconSpecifiedTest()) {
            MarshallingContext context = ctx.startTagAttributes(0, "icon");
            if(obj.iconId != null) {
                context = context.attribute(0, "id", obj.iconId);
            }
            context.closeStartEmpty();
        }
        if(obj.overviewViewSpecifiedTest()) {
            MarshallingContext context = ctx.startTagAttributes(0, "overviewView");
            if(obj.overviewViewId != null) {
                context = context.attribute(0, "id", obj.overviewViewId);
            }
            context.closeStartEmpty();
        }
        Iterator<TypeFlow> flowIterator = obj.flowIterator();
        while(flowIterator.hasNext()) {
            // Each flow must be a TypeFlowImpl and each property mapping a PropertyMappingImpl, or
            // the cast throws ClassCastException.
            TypeFlowImpl flow = (TypeFlowImpl)flowIterator.next();
            ctx.startTagAttributes(0, "flow");
            TypeFlowImpl.JiBX_module_marshalAttr_2_0(flow, ctx);
            ctx.closeStartContent();
            TypeFlowImpl.JiBX_module_marshal_2_0(flow, ctx);
            ctx.endTag(0, "flow");
        }
        Iterator<PropertyMapping> mappingIterator = obj.propertyMappingIterator();
        while(mappingIterator.hasNext()) {
            PropertyMappingImpl mapping = (PropertyMappingImpl)mappingIterator.next();
            ctx.getMarshaller("com.raldaro.wcf.core.module.mappings.PropertyMappingImpl")
                .marshal(mapping, ctx);
        }
        ctx.popObject();
    }

    @Override
    public void marshal(IMarshallingContext ctx) throws JiBXException {
        ctx.getMarshaller("com.raldaro.wcf.core.module.mappings.TypeMappingImpl").marshal(
            this, ctx);
    }

    public static TypeMappingImpl JiBX_module_newinstance_4_0(
        TypeMappingImpl obj, UnmarshallingContext ctx) throws JiBXException {

        // Reuses an instance the binding already holds; otherwise it creates one with the no-arg
        // constructor, whose id stays null until initialize.
        if(obj == null) {
            obj = new TypeMappingImpl();
        }
        return obj;
    }

    public static TypeMappingImpl JiBX_module_unmarshalAttr_4_0(
        TypeMappingImpl obj, UnmarshallingContext ctx) throws JiBXException {

        ctx.pushTrackedObject(obj);
        // datasource-type and data-type are read with no default value, while list falls back to
        // false and ts to 0 when absent.
        obj.dataSourceTypeName = ctx.attributeText(null, "datasource-type");
        obj.dataTypeName = ctx.attributeText(null, "data-type");
        obj.isListOfType = ctx.attributeBoolean(null, "list",
            false);
        obj.timestamp = ctx.attributeLong(null, "ts", 0L);
        ctx.popObject();
        return obj;
    }

    public static TypeMappingImpl JiBX_module_unmarshal_4_0(
        TypeMappingImpl obj, UnmarshallingContext ctx) throws JiBXException {

        // The elements are read in the order that marshal_4_0 writes them. Each optional element
        // whose id attribute is absent leaves its field null.
        ctx.pushObject(obj);
        if(ctx.isAt(null, "renderer")) {
            ctx.parseToStartTag(null, "renderer");
            obj.rendererId = ctx.attributeText(null,
                "id", null);
            ctx.parsePastStartTag(null, "renderer");
            ctx.parsePastCurrentEndTag(null, "renderer");
        }
        if(ctx.isAt(null, "icon")) {
            ctx.parseToStartTag(null, "icon");
            obj.iconId = ctx.attributeText(null, "id", null);
            ctx.parsePastStartTag(null, "icon");
            ctx.parsePastCurrentEndTag(null, "icon");
        }
        if(ctx.isAt(null, "overviewView")) {
            ctx.parseToStartTag(null, "overviewView");
            obj.overviewViewId = ctx.attributeText(null,
                "id", null);
            ctx.parsePastStartTag(null, "overviewView");
            ctx.parsePastCurrentEndTag(null, "overviewView");
        }
        // Reads the attributes of each flow element, then its content, and appends the flow in
        // document order.
        while(ctx.isAt(null, "flow")) {
            ctx.parseToStartTag(null, "flow");
            TypeFlowImpl flow = TypeFlowImpl.
                JiBX_module_unmarshalAttr_2_0(TypeFlowImpl.
                    JiBX_module_newinstance_2_0(null, ctx), ctx);
            ctx.parsePastStartTag(null, "flow");
            flow = TypeFlowImpl.
                JiBX_module_unmarshal_2_0(flow, ctx);
            ctx.parsePastCurrentEndTag(null, "flow");
            obj.addFlow(flow);
        }
        while(ctx.
            getUnmarshaller("com.raldaro.wcf.core.module.mappings." +
            "PropertyMappingImpl").isPresent(ctx)) {
            PropertyMappingImpl mapping = (PropertyMappingImpl)
                ctx.getUnmarshaller("com.raldaro.wcf.core.module.mappings." +
                "PropertyMappingImpl").unmarshal(null, ctx);
            // A second mapping with the same path throws IllegalArgumentException here, which
            // stops the unmarshalling.
            obj.addPropertyMapping(mapping);
        }
        ctx.popObject();
        return obj;
    }

}
