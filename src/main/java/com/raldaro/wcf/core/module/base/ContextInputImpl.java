/*
 * Describes one named, typed input of a definition: its usage, whether it is implicit, an optional
 * display name and an optional default value. Callers read these through getters, through
 * isAssignableFrom when matching inputs, and through the generic property lookup in get. The same
 * object is read from and written to XML with JiBX. The attributes are key, data-type, list,
 * usage, implicit and display-name, and the default value is a child element. On writing, an
 * attribute that holds its default ("false", "required", not implicit, no display name) is left
 * out. On reading, an absent attribute is given that same default, so a round trip keeps every
 * value.
 */
package com.raldaro.wcf.core.module.base;

import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.TypedInput.Usage;
import com.raldaro.wcf.core.module.util.ModuleUtils;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.Locale;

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
 * The default input definition.
 */
public class ContextInputImpl extends BaseTypedInput implements ContextInput, IUnmarshallable, IMarshallable {
  /**
   * Metadata type shared by all instances and passed to the base class by every constructor.
   */
  public static final Type TYPE = Metadata2NamespaceLoader.getType("ContextInput");

  private String displayName;
  private Usage usage;
  private boolean isImplicit;
  /**
   * Set only by the six-argument constructor, by setDefaultValue or by JiBX_module_unmarshal_3_0;
   * otherwise it stays null.
   */
  private Object defaultValue;

  /**
   * Used by JiBX
   */
  ContextInputImpl() {
    // Leaves name, type, list and usage unset; JiBX_module_newinstance_3_0 creates instances this
    // way and the unmarshal methods then fill the fields.
    super(TYPE);
  }

  public ContextInputImpl(@NotNull final String name, @NotNull final TriState list, @NotNull final Usage usage, final boolean isImplicit) {
    // No type is given here, so the type name passed on is empty rather than null.
    this(name, "", list, usage, isImplicit);
  }

  public ContextInputImpl(@NotNull final String name, @Nullable final Type type, @NotNull final TriState list, @NotNull final Usage usage, final boolean isImplicit) {
    // A null type is turned into an empty type name; otherwise the type's qualified name is
    // stored.
    this(name, type != null ? type.getQualifiedName() : "", list, usage, isImplicit);
  }

  public ContextInputImpl(@NotNull final String name, @Nullable final Type type, @NotNull final TriState list, @NotNull final Usage usage, final boolean isImplicit, @Nullable final Object defaultValue) {
    this(name, type != null ? type.getQualifiedName() : "", list, usage, isImplicit);
    this.defaultValue = defaultValue;
  }

  /**
   * Every public constructor ends here; displayName starts null and defaultValue is left for the
   * caller to set.
   */
  private ContextInputImpl(@NotNull final String name, @NotNull final String typeName, @NotNull final TriState list, @NotNull final Usage usage, final boolean isImplicit) {
    super(TYPE, name, typeName, list);
    this.usage = usage;
    this.isImplicit = isImplicit;
  }

  public static ContextInput createDefaultTimeRangeInput() {
    // Creates a required, non-list input named "timeRange". Note that getPrimaryContextInput in
    // ContextManagingEntityImpl skips any input with this name, ignoring case.
    return new ContextInputImpl("timeRange", TypeRegistry.WCF_TIME_RANGE, TriState.FALSE, Usage.required, false);
  }

  @Override
  @Nullable
  public String getDisplayName() {
    return displayName;
  }

  @Override
  public void setDisplayName(@Nullable final String displayName) {
    this.displayName = displayName;
  }

  @Override
  public boolean isImplicit() {
    return isImplicit;
  }

  @Override
  public boolean isRequired() {
    // Only Usage.required counts as required; every other usage returns false.
    return usage == Usage.required;
  }

  @Override
  @NotNull
  public Usage getUsage() {
    return usage;
  }

  @Override
  public void setUsage(@NotNull final Usage usage) {
    this.usage = usage;
  }

  @Override
  @Nullable
  public Object getDefaultValue() {
    return defaultValue;
  }

  @Override
  public void setDefaultValue(@Nullable final Object defaultValue) {
    this.defaultValue = defaultValue;
  }

  /**
   * Returns true if this input is assignable from the supplied input.
   * Inputs match if they have the same name, the same list property, and their types are assignable
   *
   * @param input Input to test
   * @return true if the inputs are compatible
   */
  @Override
  public boolean isAssignableFrom(@Nullable final ContextInput input) {
    if (input == null) return false;
    // Names are compared ignoring case, so "TimeRange" matches "timeRange", which fits the
    // case-insensitive input map in ContextManagingEntityImpl.
    if (!input.getName().equalsIgnoreCase(name)) return false;
    // This input's list setting is passed first and the candidate's second, so the check is
    // directional, like the type check below.
    if (!TriState.isAssignable(list, input.getList())) return false;
    return TypeSupport.isAssignableFrom(getValueType(), input.getValueType());
  }

  @Override
  @NotNull
  public String getUniqueId() {
    // The id is built from the name alone, for example "contextInput|timeRange", so two inputs
    // with the same name get the same id.
    return "contextInput|" + name;
  }

  @Override
  protected Object get(@NotNull final Property property, @Nullable final Locale locale, final SpecificTimeRange timeRange) {
    final String propertyName = property.getName();
    if ("usage".equals(propertyName)) {
      // Usage is returned as the data object built by ModuleUtils rather than as the raw enum;
      // property names not handled here fall through to the base class.
      return ModuleUtils.getInputUsageDataObject(usage);
    } else if ("implicit".equals(propertyName)) {
      return isImplicit;
    } else if ("defaultValue".equals(propertyName)) {
      return defaultValue;
    } else {
      return super.get(property, locale, timeRange);
    }
  }

  public static ContextInputImpl JiBX_module_newinstance_3_0(ContextInputImpl instance, UnmarshallingContext ctx) throws JiBXException {
    // Reuses an instance the caller passes in and only creates a new one when none is given.
    if (instance == null) {
      instance = new ContextInputImpl();
    }
    return instance;
  }
  public static ContextInputImpl JiBX_module_unmarshalAttr_3_0(ContextInputImpl instance, UnmarshallingContext ctx) throws JiBXException {
    ctx.pushTrackedObject(instance);
    instance.name = ctx.attributeText(null, "key");
    instance.typeName = ctx.attributeText(null, "data-type");
    // A missing list attribute reads as "false", which matches the writer leaving "false" out.
    final String listText = ctx.attributeText(null, "list", "false");
    instance.list = listText==null?null:TriState.deserializeTriState(listText);
    final String usageText = ctx.attributeText(null, "usage", "required");
    // A missing usage reads as "required". Usage.valueOf throws IllegalArgumentException for text
    // that is not a constant name.
    instance.usage = usageText==null?null:Usage.valueOf(usageText);
    instance.isImplicit = ctx.attributeBoolean(null, "implicit", false);
    // With no display-name attribute the display name becomes null.
    instance.displayName = ctx.attributeText(null, "display-name", null);
    ctx.popObject();
    return instance;
  }
  public static ContextInputImpl JiBX_module_unmarshal_3_0(ContextInputImpl instance, UnmarshallingContext ctx) throws JiBXException {
    ctx.pushObject(instance);
    Object value;
    // When no default-value element is present the field is set to null, which also clears any
    // value a reused instance held.
    if (! ctx.getUnmarshaller("java.lang.Object-10").isPresent(ctx)) {
      value = null;
    } else {
      // The current default value is handed to the unmarshaller, which may fill it in or replace
      // it.
      value = ctx.getUnmarshaller("java.lang.Object-10").unmarshal(instance.defaultValue, ctx);
    }
    instance.defaultValue = value;
    ctx.popObject();
    return instance;
  }
  public String JiBX_className() {
    return "com.raldaro.wcf.core.module.base.ContextInputImpl";
  }

  public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
    ctx.getUnmarshaller("com.raldaro.wcf.core.module.base.ContextInputImpl").unmarshal(this, ctx);
  }
  public String JiBX_getName() {
    return "com.raldaro.wcf.core.module.base.ContextInputImpl";
  }
  public static void JiBX_module_marshalAttr_3_0(ContextInputImpl instance, MarshallingContext ctx) throws JiBXException {
    ctx.pushObject(instance);
    // Key and data-type are always written, even when they are empty.
    MarshallingContext context = ctx.attribute(0, "key", instance.name);
    context = context.attribute(0,"data-type",instance.typeName);
    if ( instance.list != null) {
      final String listText = TriState.serializeTriState(instance.list);
      // The list value "false" is left out because the reader restores it as the default.
      if (!Utility.isEqual(listText,"false")) {
        context = context.attribute(0,"list",listText);
      }
    }
    if ( instance.usage != null) {
      final String usageText = instance.usage.toString();
      // The reader parses this text with Usage.valueOf, so toString must give the constant name
      // for the value to survive a round trip; "required" is left out.
      if (!Utility.isEqual(usageText,"required")) {
        context = context.attribute(0,"usage",usageText);
      }
    }
    final boolean implicit = instance.isImplicit;
    // Only true is written, because a missing attribute reads back as false.
    if (implicit) {
      context = context.attribute(0,"implicit",Utility.serializeBoolean(implicit));
    }
    if ( instance.displayName != null) {
      context.attribute(0,"display-name",instance.displayName);
    }
    ctx.popObject();
  }
  public static void JiBX_module_marshal_3_0(ContextInputImpl instance, MarshallingContext ctx) throws JiBXException {
    ctx.pushObject(instance);
    // A null default value writes no element, and the reader then restores null.
    if ( instance.defaultValue != null) {
      ctx.getMarshaller("java.lang.Object-10").marshal(instance.defaultValue, ctx);
    }
    ctx.popObject();
  }
  public void marshal(IMarshallingContext ctx) throws JiBXException {
    ctx.getMarshaller("com.raldaro.wcf.core.module.base.ContextInputImpl").marshal(this, ctx);
  }
  public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";
}
