/*
 * Models a reference to a view that either names it by id or holds the view itself, in which case
 * the id is "nested". getEntity prefers a held view and otherwise resolves the id through
 * ModuleManager, and the summary, HTML and toString methods build their text from that result,
 * falling back to a localized "viewNotFound" message or the raw id when the view cannot be found.
 * The static JiBX helpers store the id as a "value" attribute and a held view as a child element,
 * so a nested reference still writes "nested" and reads back with isViewNested true.
 */
package com.raldaro.wcf.core.module.references.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.data.support.HasMetaData;
import com.raldaro.wcf.core.data.support.ValueMetaDataImpl;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.references.ViewReference;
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

/**
 * Implements a reference to a view. 
 *
 */
public class ViewReferenceImpl implements ViewReference, HasMetaData, HasHtmlLocalizedSummary, IUnmarshallable, IMarshallable {

	/**
	 * viewId contains the id of the referenced view, or "nested" when the view is held directly in {@code view}.
	 */ 
	private String viewId;
	/**
	 * Set only for nested references; when null, the view is looked up by viewId.
	 */
	private View view;
	/**
	 * Lists the JiBX binding factory this class is bound through.
	 */
	public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";

	public ViewReferenceImpl(@NotNull String viewId) {
		this.viewId = viewId;
	}

	/**
	 * Marks the reference as nested so later id lookups are skipped in favour of the held view.
	 */
	public ViewReferenceImpl(@NotNull View view) {
		this.view = view;
		this.viewId = "nested";
	}

	/**
	 * Leaves both fields null; used by the JiBX instance helper before attributes are read.
	 */
	public ViewReferenceImpl() {
	}

	@Override
	public ModuleItemType getItemType() {
		return ModuleItemType.view;
	}

	@Override
	@NotNull
	public String getViewId() {
		return viewId;
	}

	@Override
	public void setViewId(@NotNull String viewId) {
		// Dropping the held view makes getEntity resolve the new id instead of returning a stale
		// nested view.
		this.viewId = viewId;
		this.view = null;
	}

    @Override
	@NotNull
    public View getEntity() throws DefinitionNotFoundException {
        // A held view wins even if viewId names something else; otherwise the lookup may throw
        // DefinitionNotFoundException.
        return view != null ? view : ModuleManager.getResolvedView(viewId);
    }

    @Override
	public boolean isViewNested() { 
		return "nested".equals(viewId); 
	}

    @Override
	public void setNestedView(View view) {
		this.view = view;
		if (view != null)
			this.viewId = "nested";
	}

    @Override
    @NotNull
    public ValueMetaData getMetaData(@NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider) {
        // The metadata is the same for every reference, whatever context or provider is passed.
        return new ValueMetaDataImpl(TypeRegistry.WCF_VIEW_REFERENCE);
    }

    @NotNull
	@Override
	public String getShortSummary(@NotNull Locale locale) {
        //short summary just returns the display name
    	try {
    		return getEntity().getDisplayName(locale);
    	}
    	catch (DefinitionNotFoundException e) {
    		return Constants.I18N.getString(locale, "viewNotFound", viewId);
    	}
    }

    @NotNull
	@Override
	public String getLongSummary(@NotNull Locale locale) {
        //long summary returns the fully qualified name
    	try {
    		return getEntity().getFullyQualifiedName(locale);
    	}
    	catch (DefinitionNotFoundException e) {
    		return Constants.I18N.getString(locale, "viewNotFound", viewId);
    	}
    }
    
    @Override
	public void renderShortHtmlSummary(Appendable out, @NotNull Locale locale) throws IOException {
        //short summary just show displayName
    	out.append(StringEscapeUtils.escapeHtml(getShortSummary(locale)));
    }

    @Override
	public void renderLongHtmlSummary(@NotNull Appendable out, @NotNull Module currentModule, @NotNull String actionPath, @NotNull ComponentContext componentContext) throws IOException {
        //nested views show their display name, others an inspect link
        if (isViewNested()) {
        	// A nested reference is expected to hold its view here; the id "nested" is not looked
        	// up.
        	assert view != null : "Missing nested view";
            out.append(StringEscapeUtils.escapeHtml(view.getDisplayName(componentContext.getLocale())));
        }
        else {
        	try {
        		InspectUtils.renderInspectLink(getEntity(), out, currentModule, actionPath, componentContext);
        	}
        	catch (DefinitionNotFoundException e) {
        		out.append(Constants.I18N.getHtmlString(componentContext.getLocale(), "viewNotFound", viewId));
        	}
        }
    }

    @Override
    public String toString() {
    	try {
    		return getEntity().getDisplayName();
    	}
    	catch (DefinitionNotFoundException e) {
    		// Falls back to the bare id when the view cannot be resolved, so toString does not
    		// throw.
    		return viewId;
    	}
    }

    @Override
	public boolean equals(Object obj) {
    	if (this == obj)
    		return true;
    	if (!(obj instanceof ViewReferenceImpl))
    		return false;
    	ViewReferenceImpl viewReference = (ViewReferenceImpl)obj;
    	// Views are compared first; for example two references with id "a" and no held view are
    	// equal, while one holding a view differs from one holding none.
    	if (view == null ? viewReference.view != null : !view.equals(viewReference.view))
    		return false;
    	assert viewId != null : "invalid assumption viewId can not be null";
		return viewId.equals(viewReference.viewId);
    }

    @Override
	public int hashCode() {
    	assert viewId != null : "invalid assumption viewId can not be null";
        // For id "a" and no view, this gives 97, then 31 * 97 + 0 = 3007.
        int result = viewId.hashCode();
        result = 31 * result + (view != null ? view.hashCode() : 0);
        return result;
    }

    // JiBX binding support

    public static ViewReferenceImpl JiBX_module_newinstance_1_0(ViewReferenceImpl reference, UnmarshallingContext ctx)
            throws JiBXException {
        // Reuses a supplied object so JiBX can fill an existing reference.
        if (reference == null) {
            reference = new ViewReferenceImpl();
        }
        return reference;
    }

    public static ViewReferenceImpl JiBX_module_unmarshalAttr_1_0(ViewReferenceImpl reference, UnmarshallingContext ctx)
            throws JiBXException {
        ctx.pushTrackedObject(reference);
        // The view field is left untouched here; it is filled separately by the element-content
        // helper.
        reference.viewId = ctx.attributeText(null, "value");
        ctx.popObject();
        return reference;
    }

    public static ViewReferenceImpl JiBX_module_unmarshal_1_0(ViewReferenceImpl reference, UnmarshallingContext ctx)
            throws JiBXException {
        ctx.pushObject(reference);
        // An immediate end tag means no nested view, leaving view null; otherwise the child
        // element is unmarshalled as the view.
        reference.view = ctx.isEnd() ? null : (View) ctx.unmarshalElement();
        ctx.popObject();
        return reference;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.references.impl.ViewReferenceImpl";
    }

    @Override
    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        // Looks up the unmarshaller registered under this class name and lets it fill this object.
        ctx.getUnmarshaller("com.raldaro.wcf.core.module.references.impl.ViewReferenceImpl").unmarshal(this, ctx);
    }

    @Override
    public String JiBX_getName() {
        return "com.raldaro.wcf.core.module.references.impl.ViewReferenceImpl";
    }

    public static void JiBX_module_marshalAttr_1_0(ViewReferenceImpl reference, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(reference);
        // A nested reference writes "nested" here, which reads back as a nested reference.
        ctx.attribute(0, "value", reference.viewId);
        ctx.popObject();
    }

    public static void JiBX_module_marshal_1_0(ViewReferenceImpl reference, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(reference);
        View view = reference.view;
        // The held view must implement IMarshallable or this cast throws ClassCastException; with
        // no view nothing is written.
        if (view != null) {
            ((IMarshallable) view).marshal(ctx);
        }
        ctx.popObject();
    }

    @Override
    public void marshal(IMarshallingContext ctx) throws JiBXException {
        // Delegates to the marshaller the context has registered under this class name.
        ctx.getMarshaller("com.raldaro.wcf.core.module.references.impl.ViewReferenceImpl").marshal(this, ctx);
    }

}
