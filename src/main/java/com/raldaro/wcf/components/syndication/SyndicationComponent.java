package com.raldaro.wcf.components.syndication;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.Scrollbars;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.DataSource;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.datasource.DataSourceManager;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fragment component for Syndication View Component.
 */
public class SyndicationComponent extends AtomicViewComponent {

	private static final Log LOG = LogFactory.getLog(SyndicationComponent.class);

	protected static final String CURRENT_ITEM = "currentItem";

	/**
	 * Custom property name for the list of fields for a flat feed (a table).
	 */
	protected static final String FIELDS_PROPERTY = "fields";

	/**
	 * Custom property name for the title of a feed item.
	 */
	protected static final String FEED_ITEM_TITLE_PROPERTY = "title";

	/**
	 * Custom property name for the description of a feed item.
	 */
	protected static final String FEED_ITEM_DESCRIPTION_PROPERTY = "description";

	/**
	 * Custom property name for the image of a feed item.
	 */
	protected static final String FEED_ITEM_IMAGE_PROPERTY = "image";

	/**
	 * Custom property name for the published date of a feed item.
	 */
	protected static final String FEED_ITEM_PUBLISHED_DATE_PROPERTY = "publishedDate";

	/**
	 * Action ID to use when a feed is selected.
	 */
	protected static final String FEED_SELECTION_ACTION = "feedSelection";

	/**
	 * Action ID to use when a feed item is selected.
	 * The unique ID of the selected feed item is passed in the parameter named {@link #UNIQUE_ID_PARAM}.
	 */
	protected static final String FEED_ITEM_SELECTION_ACTION = "feedItemSelection";

	/**
	 * Key for the data source type in the request parameters to an action.
	 * If this is present, the request is considered to be a selection of a feed item.
	 * If it is absent, then the request is considered to be a selection of a feed.
	 */
	protected static final String DATA_SOURCE_TYPE_PARAM = "dataSourceType";

	/**
	 * Key for the data source identifier property in the request parameters to an action.
	 */
	protected static final String DATA_SOURCE_ID_PARAM = "dataSourceId";

	/**
	 * Key for the unique identifier property in the request parameters to an action.
	 */
	protected static final String UNIQUE_ID_PARAM = "uniqueId";

	/**
	 * Constructor for the builder.
	 * 
	 * @param builder
	 *            Data injector to construct this object.
	 */
	public SyndicationComponent(BaseViewComponent.Builder builder) {
		super(builder);
	}

	/**
	 * {@inheritDoc}
	 * @see com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent#getScrollbars()
	 */
	@Override
	public Scrollbars getScrollbars() {
		return Scrollbars.auto;
	}

	/**
	 * A null data point yields the localized "noDescription" text instead of null, and the failure
	 * is only logged.
	 */
	protected String getFeedDescription(ConfigDataObject config,
			ComponentContext componentContext) {
		RuntimeValue rv = (RuntimeValue) config.get("description");
		// Asserts run only with -ea; without them a missing property fails on the next line
		// instead.
		assert rv != null : "The value of the property description should not be null";
		DataPoint dataPoint = rv.getDataPoint(componentContext);
		String feedDescription;
		if (dataPoint.isNull()) {
			feedDescription = getI18n().getString(
					componentContext.getLocale(), "noDescription");
			LOG.error("unable to evaluate feed description");
		} else {
			feedDescription = dataPoint.getRenderedText(componentContext);
		}
		return feedDescription;
	}

	/**
	 * A null data point yields the localized "noTitle" text instead of null, and the failure is
	 * only logged.
	 */
	protected String getFeedTitle(ConfigDataObject config,
			ComponentContext componentContext) {
		RuntimeValue rv = (RuntimeValue) config.get("feedTitle");
		assert rv != null : "The value of the property feedTitle should not be null";
		DataPoint dataPoint = rv.getDataPoint(componentContext);
		String feedTitle;
		if (dataPoint.isNull()) {
			feedTitle = getI18n().getString(componentContext.getLocale(),
					"noTitle");
			LOG.error("unable to evaluate feed title");
		} else {
			feedTitle = dataPoint.getRenderedText(componentContext);
		}
		return feedTitle;
	}

	/**
	 * Never returns null: both a null value and a RuntimeValueException give an empty list. The
	 * exception is not logged.
	 */
	protected static List<DataObject> getItems(ConfigDataObject config,
			ComponentContext componentContext) {
		RuntimeValue itemsRV = (RuntimeValue) config.get("items");
		assert itemsRV != null : "The value of the property items should not be null";
		List<DataObject> items;
		try {
			// Unchecked cast, so the element types are not verified here. A wrong element type
			// fails later, where the items are read.
			items = (List<DataObject>) itemsRV.getValue(componentContext);
			if (items == null) {
				items = Collections.emptyList();
			}
		} catch (RuntimeValueException e) {
			return Collections.emptyList();
		}

		return items;
	}

	/**
	 * The item's property of the name, read with the item in the context as "currentItem"; null
	 * when the item's type has no such property.
	 */
	@Nullable
	protected static DataPoint getItemProperty(@NotNull ComponentContext componentContext, @NotNull DataObject item, @NotNull String name) {
		if (item.getType().findProperty(name) == null) {
			return null;
		}
		return new ContextRuntimeValueImpl(CURRENT_ITEM, name).getDataPoint(componentContext);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Nullable
	public Reaction handleAction(@NotNull ActionContext actionContext,
			@Nullable String action) throws IOException {

		// The presence of dataSourceType alone decides feed versus item selection. The other
		// parameters are not read for a feed selection.
		String dsType = actionContext.getParameter(DATA_SOURCE_TYPE_PARAM);
		if (dsType == null) {
			// We only have a feed selection here, no item
			return getReaction(FEED_SELECTION_ACTION);
		}
		String dsId = actionContext.getParameter(DATA_SOURCE_ID_PARAM);
		String uniqueId = actionContext.getParameter(UNIQUE_ID_PARAM);
		// An item selection needs both the identifier and the unique ID. If either is missing, the
		// flow stops instead of falling back to the feed action.
		if (dsId == null || uniqueId == null) {
			LOG.error("missing parameters for feedItemSelection action");
			return BREAK_FLOW;
		}

		// Load the data source instance for the given type and identifier
		DataSource dataSource;
		try {
			// Only IllegalStateException is turned into BREAK_FLOW. Any other runtime exception
			// propagates to the caller.
			dataSource = DataSourceManager.getInstanceHandler(dsType)
					.getInstance(dsId);
		} catch (IllegalStateException e) {
			LOG.error("unable to get datasource instance, type=" + dsType
					+ " id=" + dsId, e);
			return BREAK_FLOW;
		}

		Object resolved;
		try {
			SpecificTimeRange timeRange = TimeRangeUtils
					.getSpecificTimeRange(actionContext);
			// The unique ID is resolved within the time range carried by the action context.
			resolved = dataSource.resolveUniqueId(uniqueId, timeRange);
		} catch (DataSourceException e) {
			LOG.error("unable to resolve uniqueID, dsType=" + dsType + " dsId="
					+ dsId + " id=" + uniqueId);
			return BREAK_FLOW;
		}

		// instanceof also rejects a null result.
		if (!(resolved instanceof DataObject)) {
			LOG.error("object is not a DataObject, dsType=" + dsType + " dsId="
					+ dsId + " id=" + uniqueId);
			return BREAK_FLOW;
		}

		// The put must happen before the reaction is returned, so the key is built for this view
		// and the feedItemSelection action under "selectedItem".
		String contextKey = ContextUtils.getKeyForGeneratedContext(getView(),
				FEED_ITEM_SELECTION_ACTION, "selectedItem");
		actionContext.getContext().put(contextKey, resolved);
		// Expose the resolved item in the generated context of the item selection action
		return getReaction(FEED_ITEM_SELECTION_ACTION);
	}

}
