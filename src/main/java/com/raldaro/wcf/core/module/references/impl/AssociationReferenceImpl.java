/*
 * Refers to an association by its ID alone and resolves the ID through ModuleManager each time the
 * entity is needed, so only the ID is stored, compared and written to XML. The summary, HTML and
 * toString methods all go through getEntity. When the definition is missing, each falls back to
 * the ID, either bare or inside a localized "associationNotFound" message. Equality and hash code
 * depend only on the ID. The static helpers together with marshal and unmarshal move the ID as a
 * "value" attribute, in the same way as the canonical-name reference.
 */
package com.raldaro.wcf.core.module.references.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.data.support.HasMetaData;
import com.raldaro.wcf.core.data.support.ValueMetaDataImpl;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.references.AssociationReference;
import com.raldaro.wcf.core.module.summary.HasHtmlLocalizedSummary;
import com.raldaro.wcf.core.module.summary.InspectUtils;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.io.IOException;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class AssociationReferenceImpl implements AssociationReference, HasMetaData, HasHtmlLocalizedSummary, IUnmarshallable, IMarshallable {

  /**
   * The only state, and it can be changed through setAssociationId; changing it while the instance
   * sits in a hash-based collection changes its hash code and strands the entry.
   */
  private String associationId;

  public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|com.raldaro.wcf.core.timerange.JiBX_timeRangesFactory|";

  /**
   * Package-private, so only code in this package, such as the static newinstance helper, can
   * create an instance whose ID is still null.
   */
  AssociationReferenceImpl() {
    /*constructor for jibx*/
  }

  public AssociationReferenceImpl(@NotNull final String id) {
    associationId = id;
  }

  @Override
  public ModuleItemType getItemType() {
    return ModuleItemType.association;
  }

  @Override
  @NotNull
  public String getAssociationId() {
    return associationId;
  }

  @Override
  public void setAssociationId(@NotNull final String id) {
    associationId = id;
  }

  @NotNull
  @Override
  public Association getEntity() throws DefinitionNotFoundException {
    // Nothing is cached: every call performs a fresh lookup by the current ID, so each summary or
    // render call costs one lookup.
    return ModuleManager.getAssociation(associationId);
  }

  @Override
  @NotNull
  public ValueMetaData getMetaData(@NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider) {
    // The result depends only on the reference type; the component context and the provider are
    // not consulted.
    return new ValueMetaDataImpl(TypeRegistry.WCF_ASSOCIATION_REFERENCE);
  }

  @Override
  @NotNull
  public String getShortSummary(@NotNull final Locale local) {
    try {
      // For example, an ID with no definition yields the localized associationNotFound text, with
      // the ID as its argument, instead of propagating the exception.
      return getEntity().getDisplayName(local);
    }
    catch (final DefinitionNotFoundException dnfe) {
      return Constants.I18N.getString(local, "associationNotFound", associationId);
    }
  }

  @Override
  @NotNull
  public String getLongSummary(@NotNull final Locale locale) {
    try {
      // The long form uses the fully qualified name, but the fallback is the same not-found
      // message that the short summary returns.
      return getEntity().getFullyQualifiedName(locale);
    }
    catch (DefinitionNotFoundException dnfe) {
      return Constants.I18N.getString(locale, "associationNotFound", associationId);
    }
  }

  @Override
  public void renderShortHtmlSummary(final Appendable out, @NotNull final Locale locale) throws IOException {
    // The plain short summary, including the not-found message, is HTML-escaped before it is
    // appended.
    out.append(StringEscapeUtils.escapeHtml(getShortSummary(locale)));
  }

  @Override
  public void renderLongHtmlSummary(@NotNull final Appendable out, @NotNull final Module currentModule, @NotNull final String actionPath,
      @NotNull final ComponentContext componentContext) throws IOException {
    try {
      // When the association resolves, an inspect link is rendered instead of text; the fallback
      // takes its locale from the component context because this method receives no Locale.
      InspectUtils.renderInspectLink(getEntity(), out, currentModule, actionPath, componentContext);
    }
    catch (DefinitionNotFoundException dnfe) {
      out.append(Constants.I18N.getHtmlString(componentContext.getLocale(), "associationNotFound", associationId));
    }
  }

  @Override
  public String toString() {
    try {
      // Uses the display name without a locale; a missing definition returns the bare ID, so
      // toString does not throw DefinitionNotFoundException.
      return getEntity().getDisplayName();
    }
    catch (final DefinitionNotFoundException dnfe) {
      return associationId;
    }
  }


  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;

    AssociationReferenceImpl other = (AssociationReferenceImpl) obj;

    assert associationId != null : "invalid assumption; association ID can not be null";

    return associationId.equals(other.associationId);
  }


  @Override
  public int hashCode() {
    assert associationId != null : "invalid assumption; association ID can not be null";

    return associationId.hashCode();
  }

  public static AssociationReferenceImpl JiBX_configTypes_newinstance_1_0(AssociationReferenceImpl target,
      UnmarshallingContext ctx) throws JiBXException {
    // A non-null target is returned unchanged, so an existing reference can be refilled from XML.
    if (target == null) {
      target = new AssociationReferenceImpl();
    }
    return target;
  }

  public static AssociationReferenceImpl JiBX_configTypes_unmarshalAttr_1_0(AssociationReferenceImpl target,
      UnmarshallingContext ctx) throws JiBXException {
    ctx.pushTrackedObject(target);
    // Overwrites any ID the target already held with the attribute text.
    target.associationId = ctx.attributeText(null, "value");
    ctx.popObject();
    return target;
  }

  public String JiBX_className() {
    return "com.raldaro.wcf.core.module.references.impl.AssociationReferenceImpl";
  }

  @Override
  public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
    // Fills this instance in place through the unmarshaller registered under the class's full
    // name.
    ctx.getUnmarshaller("com.raldaro.wcf.core.module.references.impl.AssociationReferenceImpl").unmarshal(this, ctx);
  }

  @Override
  public String JiBX_getName() {
    return "com.raldaro.wcf.core.module.references.impl.AssociationReferenceImpl";
  }

  public static void JiBX_module_marshalAttr_1_0(AssociationReferenceImpl source, MarshallingContext ctx)
      throws JiBXException {
    ctx.pushObject(source);
    // Namespace index 0 and attribute name "value" match what unmarshalAttr reads back, so a
    // written reference reads back with the same ID.
    ctx.attribute(0, "value", source.associationId);
    ctx.popObject();
  }

  @Override
  public void marshal(IMarshallingContext ctx) throws JiBXException {
    ctx.getMarshaller("com.raldaro.wcf.core.module.references.impl.AssociationReferenceImpl").marshal(this, ctx);
  }
}
