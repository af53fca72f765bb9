/*
 * Holds a filter over a selection type made of a row count, an optional condition and sort keys,
 * and answers the rest of the query interface with fixed values: no aggregations, references
 * ignored, depth 0, no parameters and a root selection whose path is null. It maps to a
 * filter-query element with a top attribute and optional where and order-by children; the static
 * routines here handle the attribute and content work while the access classes open and close the
 * element around them.
 */
package com.raldaro.wcf.core.data;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.util.HasLocalizedSummary;
import com.raldaro.wcf.core.util.collections.JiBX_componentMungeAdapter;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.Parameter;
import com.raldaro.wcf.data.Path;
import com.raldaro.wcf.data.query.Aggregation;
import com.raldaro.wcf.data.query.Condition;
import com.raldaro.wcf.data.query.ConfigurableQuery;
import com.raldaro.wcf.data.query.DataReference;
import com.raldaro.wcf.data.query.OrderByKey;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IAbstractMarshaller;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class FilterQuery implements ConfigurableQuery, HasLocalizedSummary, IUnmarshallable, IMarshallable {
	/**
	 * One shared root selection for all instances; it is non-null but its path is null.
	 */
	private static final NullRoot NULL_ROOT = new NullRoot();
	private int topN;
	private Condition condition;
	private Type selectionType;
	/**
	 * Must stay an ArrayList, since the XML routines cast it to ArrayList; the setter copies into
	 * it instead of replacing it.
	 */
	private List<OrderByKey> sortKeys = new ArrayList<OrderByKey>();
	public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

	public FilterQuery() {
	}

	/**
	 * The sort keys go into this instance's own list, but condition and selection type are shared
	 * references with the source.
	 */
	public FilterQuery(@NotNull FilterQuery filterQuery) {
		topN = filterQuery.getTopN();
		condition = filterQuery.getCondition();
		selectionType = filterQuery.selectionType;
		sortKeys.addAll(filterQuery.getSortKeys());
	}

	/**
	 * Selection type is not considered, so a query with only a selection type still counts as
	 * empty, while topN of 5 alone makes it non-empty.
	 */
	public boolean isEmpty() {
		return topN == 0 && condition == null && sortKeys.isEmpty();
	}

	@NotNull
	public Collection<Aggregation> getAggregations() {
		return Collections.emptyList();
	}

	public boolean ignoreReferences() {
		return true;
	}

	@Override
	@Nullable
	public DataReference getRootSelection() {
		return NULL_ROOT;
	}

	@Nullable
	@Deprecated
	public String getRootPath() {
		return null;
	}

	/**
	 * Returns whatever setSelectionType stored; the XML routines neither read nor write this
	 * field.
	 */
	@NotNull
	public Type getSelectionType() throws DataSourceException {
		return selectionType;
	}

	public void setSelectionType(@NotNull Type selectionType) {
		this.selectionType = selectionType;
	}

	@Override
	public int getMaxDepth() {
		return 0;
	}

	public int getTopN() {
		return topN;
	}

	public void setTopN(int topN) {
		this.topN = topN;
	}

	/**
	 * The parameter map is ignored.
	 */
	public int getTopN(@NotNull Map<String, ?> params) {
		return topN;
	}

	public boolean isTopNExcluded() {
		return false;
	}

	@Override
	@Nullable
	public Condition getCondition() {
		return condition;
	}

	public void setCondition(@Nullable Condition condition) {
		this.condition = condition;
	}

	private boolean testCondition() {
		return condition != null;
	}

	@Nullable
	public Parameter getParameter(@NotNull String name) {
		return null;
	}

	/**
	 * Returns the live list, so changes by the caller alter this query.
	 */
	@NotNull
	public List<OrderByKey> getSortKeys() {
		return sortKeys;
	}

	public void setSortKeys(@NotNull List<OrderByKey> sortKeys) {
		this.sortKeys.clear();
		this.sortKeys.addAll(sortKeys);
	}

	@NotNull
	public String getQualifiedName() {
		return "filterQuery";
	}

	/**
	 * Keeps the selection type, in line with isEmpty, which also ignores it.
	 */
	public void clear() {
		topN = 0;
		condition = null;
		sortKeys.clear();
	}

	@Override
	@NotNull
	public String getShortSummary(@NotNull Locale locale) {
		return Constants.I18N.getHtmlString(locale, "filterQuery");
	}

	@Override
	@NotNull
	public String getLongSummary(@NotNull Locale locale) {
		return Constants.I18N.getHtmlString(locale, "filterQuery");
	}

	public static FilterQuery JiBX_configTypes_newinstance_1_0(FilterQuery inst, UnmarshallingContext ctx) throws JiBXException {
		if (inst == null) {
			inst = new FilterQuery();
		}
		return inst;
	}

	/**
	 * A missing top attribute reads as 0.
	 */
	public static FilterQuery JiBX_configTypes_unmarshalAttr_1_0(FilterQuery inst, UnmarshallingContext ctx) throws JiBXException {
		ctx.pushTrackedObject(inst);
		inst.topN = ctx.attributeInt(null, "top", 0);
		ctx.popObject();
		return inst;
	}

	/**
	 * Checks for where before order-by, so it expects the children in that order, the same order
	 * the marshal routine writes them.
	 */
	public static FilterQuery JiBX_configTypes_unmarshal_1_0(FilterQuery inst, UnmarshallingContext ctx) throws JiBXException {
		ctx.pushObject(inst);
		if (ctx.isAt(null, "where")) {
			ctx.parsePastStartTag(null, "where");
			inst.condition = (Condition)ctx.getUnmarshaller("com.raldaro.wcf.data.query.Condition").unmarshal(inst.condition, ctx);
			ctx.parsePastCurrentEndTag(null, "where");
		}
		if (ctx.isAt(null, "order-by")) {
			ctx.parsePastStartTag(null, "order-by");
			// The current list is handed to the adapter for reuse, which is why the field has to
			// be an ArrayList.
			inst.sortKeys = (List)JiBX_componentMungeAdapter.JiBX_configTypes_unmarshal_1_0(JiBX_componentMungeAdapter.JiBX_configTypes_newinstance_1_0((ArrayList)inst.sortKeys, ctx), ctx);
			ctx.parsePastCurrentEndTag(null, "order-by");
		} else {
			// Without an order-by element the field becomes an empty list.
			inst.sortKeys = new ArrayList<OrderByKey>();
		}
		ctx.popObject();
		return inst;
	}

	public String JiBX_className() {
		return "com.raldaro.wcf.core.data.FilterQuery";
	}

	@Override
	public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
		ctx.getUnmarshaller("com.raldaro.wcf.core.data.FilterQuery").unmarshal(this, ctx);
	}

	@Override
	public String JiBX_getName() {
		return "com.raldaro.wcf.core.data.FilterQuery";
	}

	public static void JiBX_module_marshalAttr_1_0(FilterQuery inst, MarshallingContext ctx) throws JiBXException {
		ctx.pushObject(inst);
		int topN = inst.topN;
		// top is omitted when zero, which reads back as 0, so the value survives a round trip.
		if (topN != 0) {
			ctx.attribute(0, "top", Utility.serializeInt(topN));
		}
		ctx.popObject();
	}

	public static void JiBX_module_marshal_1_0(FilterQuery inst, MarshallingContext ctx) throws JiBXException {
		ctx.pushObject(inst);
		if (inst.testCondition()) {
			MarshallingContext context = ctx.startTag(0, "where");
			((IAbstractMarshaller)ctx.getMarshaller("com.raldaro.wcf.data.query.Condition")).baseMarshal(inst.condition, ctx);
			context.endTag(0, "where");
		}
		// The order-by element is written whenever the list exists, even when it is empty.
		if (inst.sortKeys != null) {
			ArrayList sortKeys = (ArrayList)inst.sortKeys;
			ctx.startTag(0, "order-by");
			JiBX_componentMungeAdapter.JiBX_module_marshal_1_3(sortKeys, ctx);
			ctx.endTag(0, "order-by");
		}
		ctx.popObject();
	}

	@Override
	public void marshal(IMarshallingContext ctx) throws JiBXException {
		ctx.getMarshaller("com.raldaro.wcf.core.data.FilterQuery").marshal(this, ctx);
	}

	private static class NullRoot implements DataReference {
		public Path getPath() {
			return null;
		}
	}
}
