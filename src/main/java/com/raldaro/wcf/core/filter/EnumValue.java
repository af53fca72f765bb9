/*
 * Filters on an enum property by keeping the selected enum names as the source of truth and lazily
 * resolving them into the matching DataObjects of the property's enum states. Names arrive through
 * the XML unmarshalling hook or copySelectedStates, and setProperty loads the available states.
 * getSelectedStates and matches rebuild the resolved set only when isSetValid is false. Only the
 * names are written back to XML, so the resolved objects always depend on the property being set.
 */
package com.raldaro.wcf.core.filter;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.datasupport.datasource.DataSourceTypeUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Enum properties are represented as a list of possible values. Selected
 * enum values will match a matching state object value.
 */
public class EnumValue extends FilterValue implements IUnmarshallable, IMarshallable {
  /**
   * Collection of enum states.
   */
  private Collection<DataObject> enumTreeSet;
  /**
   * Collection of selected enum states.
   */
  private Collection<DataObject> selectedSet = new HashSet<>();
  /**
   * Selected enum names; selectedSet is derived from these, and these alone decide isConfigured,
   * the summaries and what is marshalled.
   */
  private Collection<String> selectedNames = new HashSet<>();
  /**
   * False when selectedSet may be out of date with selectedNames or enumTreeSet; cleared by any
   * change to the names and set again by updateSelectedSet or clear.
   */
  private boolean isSetValid;
  public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

  /**
   * Default constructor for XML deserialization.
   */
  public EnumValue() {

    // Starts empty until a property supplies the enum states.
    enumTreeSet = new TreeSet<>();
  }

  /**
   * Constructor that takes an enum property.
   *
   * @param property Initial property; must be an enum property
   */
  public EnumValue(@NotNull Property property) {
    super(property);
    enumTreeSet = new TreeSet<>();
    // TreeSet keeps the states in their natural order and drops any that compare equal.
    enumTreeSet.addAll(DataSourceTypeUtils.getEnumDataObjects(property));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setProperty(@NotNull Property property) {
    super.setProperty(property);

    // Property has changed, so selection is no longer valid.
    if (!property.equals(filterProperty)) {
      // Old names cannot be looked up among the new property's states, so the selection is dropped
      // and the cache marked stale.
      selectedNames.clear();
      isSetValid = false;
      if (!enumTreeSet.isEmpty()) {
        enumTreeSet.clear();
      }
    }
    // Runs even when the property is unchanged; any state that compares equal to one already held
    // is not added twice.
    enumTreeSet.addAll(DataSourceTypeUtils.getEnumDataObjects(property));
  }

  /**
   * Gets collection of selected enum states.
   *
   * @return collection of selected enum states.
   */
  public Collection<DataObject> getSelectedStates() {
    // Resolves the names against the current states on demand, so callers never see a set built
    // from older names.
    if (!isSetValid) {
      updateSelectedSet();
    }
    return selectedSet;
  }

  /**
   * Adds the enum value name of each resolved state into selectedNames without touching
   * isSetValid, since the resolved set already contains those states.
   */
  public void copySelectedStates() {
    for (Iterator i = selectedSet.iterator(); i.hasNext();) {
      DataObject enumObj = (DataObject) i.next();
      String enum_name = DataSourceTypeUtils.getEnumValue(enumObj);
      selectedNames.add(enum_name);
    }
  }

  /**
   * Gets all enum states collection.
   *
   * @return collection of enum states.
   */
  public Collection<DataObject> getEnumStates() {
    return enumTreeSet;
  }

  /**
   * Adds an enum value to the selection.
   *
   * @param value Enum value name to select.
   */
  private void addEnumValue(String value) {
    selectedNames.add(value);
    // Marks the cache stale because the new name may match a state not yet in selectedSet.
    isSetValid = false;
  }

  /**
   * Iterator for list of enum state values.
   *
   * @return Iterator for enum states.
   */
  private Iterator<String> enumStatesIterator() {
    return selectedNames.iterator();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isConfigured() {
    return selectedNames != null && !selectedNames.isEmpty();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void clear() {
    selectedNames.clear();
    selectedSet.clear();
    // Both collections are empty, so the cache is already consistent and needs no rebuild.
    isSetValid = true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean matches(Object object) {
    if (!isSetValid) {
      updateSelectedSet();
    }
    // Lookup uses DataObject equality against the resolved states, not the names; objects of other
    // types never match.
    return selectedSet.contains(object);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @NotNull
  public String getShortSummary(@NotNull Locale locale) {
    if (isConfigured()) {
      StringBuilder sb = new StringBuilder(256);
      boolean first = true;

      // Names come out in HashSet order, each quoted and comma-separated; for names A and B the
      // argument is "A", "B" in some order.
      for (String name : selectedNames) {
        if (!first) {
          sb.append(", ");
        }
        sb.append("\"");
        sb.append(name);
        sb.append("\"");
        first = false;
      }

      return Constants.I18N.getString(locale, "matchEnumsShort", sb.toString());
    } else {
      return super.getShortSummary(locale);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @NotNull
  public String getLongSummary(@NotNull Locale locale) {
    if (isConfigured()) {
      StringBuilder sb = new StringBuilder(256);
      boolean first = true;

      for (String name : selectedNames) {
        if (!first) {
          sb.append(", ");
        }
        sb.append("\"");
        sb.append(name);
        sb.append("\"");
        first = false;
      }

      return Constants.I18N.getString(locale, "matchEnumsLong", sb.toString());
    } else {
      return super.getLongSummary(locale);
    }
  }

  /**
   * Rebuilds the selected enum states from the selected names.
   */
  private void updateSelectedSet() {
    // Walks every available state and keeps those whose enum value name is selected; a selected
    // name with no matching state simply yields nothing.
    selectedSet.clear();
    for (Iterator<DataObject> i = enumTreeSet.iterator(); i.hasNext();) {
      DataObject enumObj = i.next();
      String enum_name = DataSourceTypeUtils.getEnumValue(enumObj);
      if (selectedNames.contains(enum_name)) {
        selectedSet.add(enumObj);
      }
    }
    isSetValid = true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nullable
  public String convertObjectToString(@Nullable Object pathObj, @NotNull ComponentContext componentContext) {
    if (pathObj != null && pathObj instanceof DataObject) {
      DataObject enumObj = (DataObject) pathObj;
      return DataSourceTypeUtils.getEnumName(enumObj, componentContext.getLocale());
    } else {
      return null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void accept(EditorVisitor visitor) {
    visitor.visit(this);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public EnumValue clone() throws CloneNotSupportedException {
    EnumValue replicant = (EnumValue) super.clone();

    // Fresh collections keep later selection changes on the copy from altering this instance; the
    // DataObjects inside are still shared.
    replicant.enumTreeSet = new TreeSet<>(enumTreeSet);
    replicant.selectedNames = new HashSet<>(selectedNames);
    replicant.selectedSet = new HashSet<>(selectedSet);

    return replicant;
  }

  public static EnumValue JiBX_module_newinstance_2_0(EnumValue value, UnmarshallingContext context) throws JiBXException {
    if (value == null) {
      value = new EnumValue();
    }
    return value;
  }

  public static EnumValue JiBX_module_unmarshal_2_0(EnumValue value, UnmarshallingContext context) throws JiBXException {
    context.pushTrackedObject(value);
    // Reads each consecutive enum-state element, taking only its value attribute, and records the
    // name; resolution to states waits until the cache is next rebuilt.
    while (context.isAt(null, "enum-state")) {
      context.parseToStartTag(null, "enum-state");
      String name = context.attributeText(null, "value");
      context.parsePastStartTag(null, "enum-state");
      context.parsePastCurrentEndTag(null, "enum-state");
      value.addEnumValue(name);
    }
    context.popObject();
    return value;
  }

  public String JiBX_className() {
    return "com.raldaro.wcf.core.filter.EnumValue";
  }

  @Override
  public void unmarshal(IUnmarshallingContext context) throws JiBXException {
    context.getUnmarshaller("com.raldaro.wcf.core.filter.EnumValue").unmarshal(this, context);
  }

  @Override
  public String JiBX_getName() {
    return "com.raldaro.wcf.core.filter.EnumValue";
  }

  public static void JiBX_module_marshal_2_0(EnumValue value, MarshallingContext context) throws JiBXException {
    context.pushObject(value);
    // Writes one empty enum-state element per selected name, the inverse of the loop in the
    // unmarshal method.
    Iterator<String> names = value.enumStatesIterator();
    while (names.hasNext()) {
      String name = names.next();
      context.startTagAttributes(0, "enum-state");
      context.attribute(0, "value", name);
      context.closeStartEmpty();
    }
    context.popObject();
  }

  @Override
  public void marshal(IMarshallingContext context) throws JiBXException {
    context.getMarshaller("com.raldaro.wcf.core.filter.EnumValue").marshal(this, context);
  }
}
