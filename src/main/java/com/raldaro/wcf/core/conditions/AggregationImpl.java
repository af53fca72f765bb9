/*
 * Holds one aggregation: its type, an optional aggregation path and an optional synthetic path,
 * and reads and writes itself as XML through JiBX. Unmarshalling runs in two passes: the attribute
 * pass reads "type" and "aggregation-path", then the content pass reads a nested synthetic path
 * element if present. Marshalling mirrors this order, writing attributes first and the nested
 * element second. equals and hashCode use all three fields, so two instances read from identical
 * XML compare equal.
 */
package com.raldaro.wcf.core.conditions;

import com.raldaro.wcf.core.module.query.SyntheticPathImpl;
import com.raldaro.wcf.data.query.Aggregation;
import com.raldaro.wcf.data.query.AggregationType;
import com.raldaro.wcf.data.query.SyntheticPath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class AggregationImpl
implements Aggregation, IUnmarshallable, IMarshallable {

    private AggregationType aggregationType;
    private String aggregationPath;
    private SyntheticPath syntheticPath;

    @NotNull
    public String getAggregationPath() {
        // An unset path reads as an empty string here, while equals and hashCode use the raw
        // field, so an unset path and an empty path are not equal.
        return aggregationPath != null ? aggregationPath : "";
    }

    @Override
    @NotNull
    public AggregationType getAggregationType() {
        return aggregationType;
    }

    @NotNull
    public String getAggregationTypeAsString() {
        // The type must be set before this is called, since it is dereferenced; marshalling relies
        // on this to write the required "type" attribute.
        return aggregationType.toString();
    }

    public void setAggregationPath(@NotNull final String aggregationPath) {
        this.aggregationPath = aggregationPath;
    }

    public void setAggregationType(@NotNull final AggregationType aggregationType) {
        this.aggregationType = aggregationType;
    }

    public void setAggregationTypeAsString(@NotNull final String aggregationType) {
        // Enum.valueOf needs an exact, case-sensitive constant name: "SUM" matches a SUM constant,
        // but "sum" throws IllegalArgumentException, and null throws NullPointerException.
        this.aggregationType = AggregationType.valueOf(aggregationType);
    }

    @Nullable
    public SyntheticPath getSyntheticPath() {
		return syntheticPath;
	}

	public void setSyntheticPath(@Nullable SyntheticPath synthPath) {
		this.syntheticPath = synthPath;
	}

    @Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof AggregationImpl))
			return false;

		AggregationImpl that = (AggregationImpl) o;

		if (aggregationPath != null ? !aggregationPath.equals(that.aggregationPath) : that.aggregationPath != null)
			return false;
		if (aggregationType != that.aggregationType)
			return false;
		if (syntheticPath != null ? !syntheticPath.equals(that.syntheticPath) : that.syntheticPath != null)
			return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		// Each field contributes null-safely with the usual factor of 31, consistent with the
		// fields compared in equals.
		int result = aggregationType != null ? aggregationType.hashCode() : 0;
		result = 31 * result + (aggregationPath != null ? aggregationPath.hashCode() : 0);
		result = 31 * result + (syntheticPath != null ? syntheticPath.hashCode() : 0);
		return result;
	}

/**
 * JiBX passes an existing instance when it has one to reuse; a new one is created only when it
 * passes null.
 */
public static AggregationImpl JiBX_module_newinstance_1_0(AggregationImpl a_instance, UnmarshallingContext ctx) throws
    JiBXException {
    if (a_instance == null) {
      a_instance = new com.raldaro.wcf.core.conditions.AggregationImpl();
    }
  return a_instance;
  }
public static AggregationImpl JiBX_module_unmarshalAttr_1_0(AggregationImpl a_instance, UnmarshallingContext ctx) throws
    JiBXException {
ctx.pushTrackedObject(a_instance);

// The two-argument attributeText has no default, so a missing "type" attribute makes unmarshalling
// fail with a JiBXException.
a_instance.setAggregationTypeAsString(ctx.attributeText((String)null, "type"));

    // The path is optional: when the attribute is absent the field becomes null, assigned directly
    // rather than through the setter.
    a_instance.aggregationPath = ctx.attributeText(null, "aggregation-path", null);

ctx.popObject();
  return a_instance;
  }
public static AggregationImpl JiBX_module_unmarshal_1_0(AggregationImpl a_instance, UnmarshallingContext ctx) throws
    JiBXException {
ctx.pushObject(a_instance);
SyntheticPath a_syntheticPath = null;
// The synthetic path is unmarshalled only when its element is next in the input; the current value
// is passed along so that unmarshaller can reuse it.
if (((IUnmarshallingContext)ctx).getUnmarshaller("com.raldaro.wcf.core.module.query.SyntheticPathImpl").isPresent(ctx)) {
SyntheticPathImpl existingPath = (SyntheticPathImpl)a_instance.syntheticPath;
a_syntheticPath = (SyntheticPath)((IUnmarshallingContext)ctx).getUnmarshaller("com.raldaro.wcf.core.module.query.SyntheticPathImpl").unmarshal(existingPath, ctx);
}
// When no synthetic path element is present, this clears any synthetic path the instance already
// held.
a_instance.syntheticPath = a_syntheticPath;
ctx.popObject();
  return a_instance;
  }
public String JiBX_className() {
    return "com.raldaro.wcf.core.conditions.AggregationImpl";
}

public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
    ctx.getUnmarshaller("com.raldaro.wcf.core.conditions.AggregationImpl").unmarshal(this, ctx);
  }
public String JiBX_getName() {
    return "com.raldaro.wcf.core.conditions.AggregationImpl";
  }
public static void JiBX_module_marshalAttr_1_0(AggregationImpl a_instance, MarshallingContext ctx) throws JiBXException {
ctx.pushObject(a_instance);
// "type" is always written, and "aggregation-path" only when non-null, matching the required and
// optional attributes on the read side.
MarshallingContext a_factory = ctx.attribute(0, "type", a_instance.getAggregationTypeAsString());
if (a_instance.aggregationPath!= null)   {
    a_factory.attribute(0, "aggregation-path", a_instance.aggregationPath);
}
ctx.popObject();
  }
public static void JiBX_module_marshal_1_0(AggregationImpl a_instance, MarshallingContext ctx) throws JiBXException {
ctx.pushObject(a_instance);
// The cast means only a SyntheticPathImpl can be written; any other SyntheticPath implementation
// fails here with ClassCastException.
SyntheticPathImpl syntheticPath = (SyntheticPathImpl)a_instance.syntheticPath;
if ( syntheticPath != null)   {
    ((IMarshallingContext)ctx).getMarshaller("com.raldaro.wcf.core.module.query.SyntheticPathImpl").marshal(syntheticPath, ctx);
}

ctx.popObject();
  }
public void marshal(IMarshallingContext ctx) throws JiBXException {
    ctx.getMarshaller("com.raldaro.wcf.core.conditions.AggregationImpl").marshal(this, ctx);
  }
/**
 * Names the JiBX binding factory this class is registered with.
 */
public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";
}
