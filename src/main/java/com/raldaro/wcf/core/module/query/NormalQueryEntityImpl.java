/*
 * A query entity that selects data of a named type, optionally starting from a root data reference
 * and limited by a maximum depth. Accessors expose these three values, and loadProperties copies
 * them from another NormalQueryEntityImpl between preLoadProperties and postLoadProperties. The
 * static JiBX helpers read the "select" and "max-depth" attributes before the inherited
 * QueryEntityImpl attributes. For content they read the inherited content first and then an
 * optional "root" element holding a DataReference. Writing mirrors reading: max-depth is left out
 * when it is 0 and root is left out when no root selection is set. The instance marshal and
 * unmarshal methods look up the mapping registered under this class's name and pass this object to
 * it.
 */
package com.raldaro.wcf.core.module.query;

import com.raldaro.wcf.core.component.LogUtils;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.NormalQueryEntity;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.Path;
import com.raldaro.wcf.data.query.DataReference;
import com.raldaro.wcf.data.query.DataSourceRootReference;
import com.raldaro.wcf.data.query.ParameterReference;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.util.Set;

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
 * Implementation of the NormalQueryEntity. <br>
 */
public class NormalQueryEntityImpl
    extends QueryEntityImpl
    implements NormalQueryEntity, IUnmarshallable, IMarshallable
{
    /**
     * Resolved once, when the class loads, and passed by every constructor to the superclass.
     */
    public static final Type TYPE = Metadata2NamespaceLoader.getType("NormalQuery");


    // containment references -------------------------------------------------

    private DataReference rootSelection; // null root means root of data source
    private String selectionTypeName;	 // must not be null
    /**
     * Defaults to 0 when the attribute is absent on reading, and 0 is not written on output, so
     * the two cases round-trip as the same thing.
     */
    private int maxDepth;

// constructors ---------------------------------------------------------

    /**
     * Requires no-arg constructor for use with IUnmarshallable
     */
    NormalQueryEntityImpl()
    {
        // Package-private so that only the JiBX newinstance helper and same-package code create
        // empty instances; it passes false for filledId.
        super(TYPE, false);
    }// NormalQueryEntityImpl
    
    public NormalQueryEntityImpl(boolean filledId)
    {
        super(TYPE, filledId);
    }// NormalQueryEntityImpl

    public NormalQueryEntityImpl(String id)
    {
        super(TYPE, id);
    }// NormalQueryEntityImpl

    // queries --------------------------------------------------------------

    @Nullable
    public String getDataSourceTypeName()
    {
        // Only a DataSourceRootReference carries a data source type name; a null root or any other
        // kind of reference yields null.
        return
            rootSelection instanceof DataSourceRootReference
            ? ((DataSourceRootReference)rootSelection).getDataSourceTypeName()
            : null;
    }// getDataSourceTypeName
    
    
    /**
     * @return root data reference of this query, or null for the root of the data source
     */
    @Nullable
    public DataReference getRootSelection()
    {
        return rootSelection;
    }// getRootSelection

    public void setRootSelection(@Nullable DataReference rootSelection)
    {
        this.rootSelection = rootSelection;
    }

    // the root element is only written when a root selection is set
    private boolean checkRootSelection()
    {
        return (rootSelection != null);
    }// checkRootSelection
    
    @Deprecated
    @Nullable
    public String getRootPath()
    {
        // A null root gives "/", a Path root gets a leading "/" before its toString, and any other
        // reference uses its toString unchanged.
        return
            (rootSelection == null)
            ? "/"
            : (rootSelection instanceof Path)
            ? "/" + rootSelection.toString()
            : rootSelection.toString();
    }// getRootPath

    @NotNull
    public Type getSelectionType() throws DataSourceException
    {
        // Looked up by name on every call; a name the registry does not know becomes a
        // DataSourceException whose message includes the view and user.
        Type selectionType = TypeRegistry.getType(selectionTypeName);
        if (selectionType == null) {
            throw new DataSourceException
                (LogUtils.addViewAndUserToMessage("Type not found: " + selectionTypeName));
        }// if
        return selectionType;
    }// getSelectionType

    @NotNull
    public String getSelectionTypeName()
    {
        return selectionTypeName;
    }// getSelectionTypeName

    public void setSelectionTypeName(@NotNull String typeName)
    {
        this.selectionTypeName = typeName;
    }// setSelectionTypeName

    public int getMaxDepth()
    {
        return maxDepth;
    }

    public void setMaxDepth(int value)
    {
        maxDepth = value;
    }

    @NotNull
    public Set<String> getReferencedParameterNames()
    {
        // Starts from the superclass's set and adds the root's parameter name only when the root
        // is a ParameterReference.
        Set<String> names = super.getReferencedParameterNames();
        if (rootSelection instanceof ParameterReference) {
            names.add(((ParameterReference)rootSelection).getParameterName());
        }// if
        return names;
    }// getReferencedParameterNames


    /**
     * The cast means the definition must be a NormalQueryEntityImpl, otherwise a
     * ClassCastException is thrown after the pre-load hook and the superclass copy have already
     * run.
     */
    public void loadProperties(Definition definition)
    {
        preLoadProperties();
        super.loadProperties(definition);
        NormalQueryEntityImpl otherQuery = ((NormalQueryEntityImpl)definition);
        // The reference is assigned directly, so both queries then share the same root selection
        // object.
        rootSelection = otherQuery.rootSelection;
        selectionTypeName = otherQuery.selectionTypeName;
        maxDepth = otherQuery.maxDepth;
        postLoadProperties();
    }

	/**
	 * This class takes part in only the module factory's binding.
	 */
	public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";
	
	public static NormalQueryEntityImpl JiBX_module_newinstance_7_0(NormalQueryEntityImpl inst, UnmarshallingContext ctx) throws JiBXException {
		return (inst!=null)?inst:new NormalQueryEntityImpl();
	}
	
	/**
	 * The own attributes are read before the inherited ones while the instance is tracked;
	 * "select" is read with no default, whereas max-depth falls back to 0.
	 */
	public static NormalQueryEntityImpl JiBX_module_unmarshalAttr_7_0(NormalQueryEntityImpl inst, UnmarshallingContext ctx) throws JiBXException {
		ctx.pushTrackedObject(inst);
		inst.selectionTypeName = ctx.attributeText(null, "select");
		inst.maxDepth = ctx.attributeInt(null, "max-depth", 0);
		QueryEntityImpl.JiBX_module_unmarshalAttr_6_0(inst, ctx);
		ctx.popObject();
		return inst;
	}
	
	/**
	 * Inherited content must be consumed first, because the optional root element follows it in
	 * the element's content.
	 */
	public static NormalQueryEntityImpl JiBX_module_unmarshal_7_0(NormalQueryEntityImpl inst, UnmarshallingContext ctx) throws JiBXException {
		ctx.pushObject(inst);
		QueryEntityImpl.JiBX_module_unmarshal_6_0(inst, ctx);
		if (ctx.isAt(null, "root")) {
   			ctx.parsePastStartTag(null, "root");
			// The existing rootSelection is passed in, so the DataReference mapping may fill it in
			// place or return a new object.
			inst.rootSelection = (DataReference)ctx.getUnmarshaller("com.raldaro.wcf.data.query.DataReference-0").unmarshal(inst.rootSelection, ctx);
			ctx.parsePastCurrentEndTag(null, "root");
		}
		ctx.popObject();
		return inst;
	}
	
	public String JiBX_className() {
		return "com.raldaro.wcf.core.module.query.NormalQueryEntityImpl";
	}

	public void unmarshal(IUnmarshallingContext ictx) throws JiBXException {
		// Passes this object as the instance to fill, so the mapping's null-instance creation path
		// is not used.
		ictx.getUnmarshaller("com.raldaro.wcf.core.module.query.NormalQueryEntityImpl").unmarshal(this, ictx);
	}
	
	public String JiBX_getName() {
		return "com.raldaro.wcf.core.module.query.NormalQueryEntityImpl";
	}
	
	public static void JiBX_module_marshalAttr_7_0(NormalQueryEntityImpl obj, MarshallingContext ctx) throws JiBXException {
		ctx.pushObject(obj);
		ctx.attribute(0, "select", obj.selectionTypeName);
		int maxDepth = obj.maxDepth;
		// For example, maxDepth 5 writes max-depth="5", while maxDepth 0 writes nothing and reads
		// back as 0.
		if (maxDepth != 0) {
			ctx.attribute(0, "max-depth", Utility.serializeInt(maxDepth));
		}
		QueryEntityImpl.JiBX_module_marshalAttr_6_0(obj, ctx);
		ctx.popObject();
	}
	
	public static void JiBX_module_marshal_7_0(NormalQueryEntityImpl obj, MarshallingContext ctx) throws JiBXException {
		ctx.pushObject(obj);
		QueryEntityImpl.JiBX_module_marshal_6_0(obj, ctx);
		// The root element is written only when a root exists, which mirrors the optional read in
		// JiBX_module_unmarshal_7_0.
		if (obj.checkRootSelection()) {
			// startTag returns the context that is then used to close the same tag after the
			// reference is written.
			MarshallingContext context = ctx.startTag(0, "root");
			ctx.getMarshaller("com.raldaro.wcf.data.query.DataReference-0").marshal(obj.rootSelection, ctx);
			context.endTag(0, "root");
		}
		ctx.popObject();
	}
	
	public void marshal(IMarshallingContext ictx) throws JiBXException {
   		// Delegates to the mapping registered under this class's name, so the wrapper decides how
   		// the element is framed.
   		ictx.getMarshaller("com.raldaro.wcf.core.module.query.NormalQueryEntityImpl").marshal(this, ictx);
	}
}
