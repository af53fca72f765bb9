/*
 * Refers to an icon by its ID and resolves it through ModuleManager whenever the entity or a
 * summary is needed. Unlike the other references here, the long summary is simply the short
 * summary, and toString returns the stored ID without any lookup. HTML rendering escapes the plain
 * summary for the short form, renders an inspect link for the long form, and falls back to a
 * localized "iconNotFound" message when the definition is missing. Equality and hash code use the
 * ID only, and the static helpers carry it as a "value" attribute in XML.
 */
package com.raldaro.wcf.core.module.references.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.data.support.HasMetaData;
import com.raldaro.wcf.core.data.support.ValueMetaDataImpl;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Icon;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.references.IconReference;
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

public class IconReferenceImpl implements IconReference, HasMetaData, HasHtmlLocalizedSummary, IUnmarshallable, IMarshallable {
  /**
   * The only state; it stays null after the public no-argument constructor until setIconId or the
   * XML attribute read assigns it.
   */
  private String iconId;

  public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|com.raldaro.wcf.core.timerange.JiBX_timeRangesFactory|";

  /**
   * This method is expected to be used only for JIBX support
   */
  public IconReferenceImpl() {
    /*Empty for jibx*/
  }

  /**
   * Stores the ID without resolving it, so an instance can exist before its icon is defined.
   */
  public IconReferenceImpl(@NotNull final String iconId) {
    this.iconId = iconId;
  }

  @Override
  public ModuleItemType getItemType() {
    return ModuleItemType.icon;
  }

  @Override
  @NotNull
  public Icon getEntity() throws DefinitionNotFoundException {
    // A fresh lookup runs on each call; a missing icon surfaces as DefinitionNotFoundException to
    // callers that do not catch it.
    return ModuleManager.getIcon(iconId);
  }

  @Override
  @NotNull
  public String getIconId() {
    return iconId;
  }

  @Override
  public void setIconId(@NotNull final String iconId) {
    this.iconId = iconId;
  }

  //region HasMetaData

  @Override
  @NotNull
  public ValueMetaData getMetaData(@NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider) {
    // The same metadata type is returned for every icon reference; the context and the provider
    // are not used.
    return new ValueMetaDataImpl(TypeRegistry.WCF_ICON_REFERENCE);
  }

  //endregion

  @Override
  @NotNull
  public String getShortSummary(@NotNull final Locale locale) {
    try {
      // The display name is resolved in the caller's locale, and only the not-found case below
      // reaches the I18N text.
      return getEntity().getDisplayName(locale);
    } catch (final DefinitionNotFoundException e) {
      // On a missing icon, this fallback comes from getString, as in the
      // association and function references.
      return Constants.I18N.getString(locale, "iconNotFound", iconId);
    }
  }

  @Override
  @NotNull
  public String getLongSummary(@NotNull final Locale locale) {
    // The long and short forms are identical here, so both show the display name or the same
    // iconNotFound message.
    return getShortSummary(locale);
  }

  //region HasHtmlLocalizedSummary

  @Override
  public void renderShortHtmlSummary(final Appendable out, @NotNull final Locale locale) throws IOException {
    // The escaping covers both the display name and the not-found message.
    out.append(StringEscapeUtils.escapeHtml(getShortSummary(locale)));
  }

  @Override
  public void renderLongHtmlSummary(@NotNull final Appendable out, @NotNull final Module currentModule,
                                    @NotNull final String actionPath, @NotNull final ComponentContext componentContext)
        throws IOException {
    try {
      // On success an inspect link to the resolved icon is written; the fallback takes its locale
      // from the component context because no Locale is passed in.
      InspectUtils.renderInspectLink(getEntity(), out, currentModule, actionPath, componentContext);
    } catch (DefinitionNotFoundException e1) {
      out.append(Constants.I18N.getHtmlString(componentContext.getLocale(), "iconNotFound", iconId));
    }
  }

  //endregion

  @Override
  public String toString() {
    // Returns the raw ID, with no lookup, so printing an icon reference never touches
    // ModuleManager.
    return iconId;
  }

  @Override
  public boolean equals(Object o) {
    if(this == o) {
      return true;
    }
    if(o == null || getClass() != o.getClass()) {
      return false;
    }

    IconReferenceImpl that = (IconReferenceImpl) o;

    // A null iconId on this side throws NullPointerException here, since there is no assert or
    // null check before the call.
    return iconId.equals(that.iconId);
  }

  @Override
  public int hashCode() {
    // Consistent with equals because both use only iconId; equal IDs give equal hash codes.
    return iconId.hashCode();
  }

  public static IconReferenceImpl JiBX_configTypes_newinstance_1_0(IconReferenceImpl target, UnmarshallingContext ctx)
        throws JiBXException {
    // Reuses the supplied target when it is not null, so an existing icon reference can be
    // refilled.
    if (target == null) {
      target = new IconReferenceImpl();
    }
    return target;
  }

  public static IconReferenceImpl JiBX_configTypes_unmarshalAttr_1_0(IconReferenceImpl target,
                                                                     UnmarshallingContext ctx) throws JiBXException {
    ctx.pushTrackedObject(target);
    // Replaces any current ID with the text of the "value" attribute of the element being read.
    target.iconId = ctx.attributeText(null, "value");
    ctx.popObject();
    return target;
  }

  public String JiBX_className() {
    return "com.raldaro.wcf.core.module.references.impl.IconReferenceImpl";
  }

  @Override
  public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
    // Fills this instance in place through the unmarshaller registered under the class's full
    // name.
    ctx.getUnmarshaller("com.raldaro.wcf.core.module.references.impl.IconReferenceImpl").unmarshal(this, ctx);
  }

  @Override
  public String JiBX_getName() {
    return "com.raldaro.wcf.core.module.references.impl.IconReferenceImpl";
  }

  public static void JiBX_module_marshalAttr_1_0(IconReferenceImpl source, MarshallingContext ctx) throws JiBXException {
    ctx.pushObject(source);
    // Namespace index 0 and attribute "value" mirror the read in unmarshalAttr, so a written icon
    // reference reads back to an equal instance.
    ctx.attribute(0, "value", source.iconId);
    ctx.popObject();
  }

  @Override
  public void marshal(IMarshallingContext ctx) throws JiBXException {
    ctx.getMarshaller("com.raldaro.wcf.core.module.references.impl.IconReferenceImpl").marshal(this, ctx);
  }
}
