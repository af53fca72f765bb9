/*
 * Provides a base for reactions: a context map whose keys match regardless of letter case, a
 * localized name taken from the reaction type, HTML summaries that escape the plain-text summary,
 * and equality defined by the context alone. The static JiBX_ methods read and write the context
 * as a map element during XML binding and refuse to create instances of this abstract class.
 */
package com.raldaro.wcf.core.module.flow.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.summary.HasHtmlLocalizedSummary;
import com.raldaro.wcf.datasupport.collections.CaseInsensitiveMap;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Base class for reactions that holds a case-insensitive context map and renders default summaries.
 */
public abstract class ReactionImpl implements Reaction, HasHtmlLocalizedSummary {
  
  @Override
  @NotNull
  public String getName(@NotNull Locale locale) {
    // The I18N key is the name of the reaction type enum constant.
    return Constants.I18N.getString(locale, getType().name());
  }
  
  /**
   * setContext copies into this map rather than replacing it, so the instance built here is kept;
   * unmarshalling may replace it.
   */
  @NotNull
  private Map<String, Object> context = new CaseInsensitiveMap(true);
  
  /**
   * Pipe-delimited binding factory class names, with a leading and a trailing pipe.
   */
  public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

  @Override
  @NotNull
  public Map<String, Object> getContext() {
    return context;
  }

  @Override
  public void setContext(@NotNull Map<String, Object> context) {
    // Passing the map returned by getContext is skipped, since clearing it first would also empty
    // the source being copied; any other map's entries are copied, so the caller keeps no handle
    // on this map.
    if (context != this.context) {
      this.context.clear();
      this.context.putAll(context);
    }
  }

  @Override
  @NotNull
  public String getLongSummary(@NotNull Locale locale) {
    // Subclasses without a separate long summary reuse the short one.
    return getShortSummary(locale);
  }

  @Override
  public void renderShortHtmlSummary(Appendable out, @NotNull Locale locale) throws IOException {
    out.append(StringEscapeUtils.escapeHtml(getShortSummary(locale)));
  }

  @Override
  public void renderLongHtmlSummary(@NotNull Appendable out,
                                    @NotNull Module currentModule,
                                    @NotNull String actionPath,
                                    @NotNull ComponentContext componentContext) throws IOException {
    out.append(StringEscapeUtils.escapeHtml(getLongSummary(componentContext.getLocale())));
  }

  @Override
  public boolean equals(Object o) {
    // Any two ReactionImpl instances with equal context maps are equal, regardless of subclass or
    // other fields; hashCode uses the same map so the two stay consistent.
    if (this == o) return true;
    if (!(o instanceof ReactionImpl)) return false;

    ReactionImpl reaction = (ReactionImpl)o;
    return context.equals(reaction.context);
  }

  @Override
  public int hashCode() {
    return context.hashCode();
  }
  
  	/**
  	 * Reads the context map through JiBX when a map element is present. Otherwise the field is set
  	 * to an empty map.
  	 */
  	public static ReactionImpl JiBX_module_unmarshal_1_0(ReactionImpl object, UnmarshallingContext ctx) throws JiBXException {
		ctx.pushTrackedObject(object);
		// When no map element is present the field becomes a new empty case-insensitive map rather
		// than null.
		object.context = (ctx.getUnmarshaller("java.util.Map-0").isPresent(ctx)) ? ((java.util.Map<String,Object>)ctx.getUnmarshaller("java.util.Map-0").unmarshal(object.context, ctx)) : new CaseInsensitiveMap(true);
		ctx.popObject();
		return object;
	}
	
	public static void JiBX_module_marshal_1_0(ReactionImpl object, MarshallingContext ctx) throws JiBXException {
		ctx.pushObject(object);
		// A null context writes no map element, and reading that back yields an empty map.
		if (object.context != null) {
			ctx.getMarshaller("java.util.Map-0").marshal(object.context, ctx);
		}
		ctx.popObject();
	}
	
	public static boolean JiBX_module_test_1_0(UnmarshallingContext ctx) throws JiBXException {
		return ctx.getUnmarshaller("java.util.Map-0").isPresent(ctx);
	}
	
	public static com.raldaro.wcf.core.module.flow.impl.ReactionImpl JiBX_module_newinstance_1_0(ReactionImpl object, UnmarshallingContext ctx) throws JiBXException {
		// The class is abstract, so no instance is created here; the object passed in is returned,
		// and null is an error.
		if (object == null) {
			throw new JiBXException("Cannot create instance of interface or abstract class com.raldaro.wcf.core.module.flow.impl.ReactionImpl");
		}
		return object;
	}
}
