package com.raldaro.wcf.portal.components.filter2;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.data.FilterQuery;
import com.raldaro.wcf.core.module.query.OrderByKeyImpl;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.query.OrderByKey;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.AbstractContainer;
import com.raldaro.wcf.portal.components.tree.FilterableTreeContainer;
import com.raldaro.wcf.portal.components.tree.Tree;
import com.raldaro.wcf.portal.components.tree.TreeModel;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Order-by and top-N controls of the advanced filter. orderByKey, orderByOption and topNOption
 * carry state between render and processFields.
 */
public class OrderBySection extends AbstractContainer {

    private static final String ID = "orderBySection";
    /**
     * getComponent exposes the tree under this id plus "/tree".
     */
    private static final String SORTABLE_TREE_ID = "sortableTree";

    private static final String TOPN_OPTION_ID = "TopNOption";
    private static final String TOPN_FIELD_ID = "TopNField";

    private static final String ORDERBY_SELECTION_ID = "orderBySelection";
    private static final String ORDERBY_OPTION_ID = "OrderByOption";
    /**
     * renderFieldSelector writes this name literally for both its hidden and its text input.
     */
    private static final String ORDERBY_FIELD_ID = "OrderByField";

    private static final String[][] ORDERBY_ENUM_STYLE = { { "style", "margin-left: 9px; width: 108px" } };

    /**
     * Shown in the field when the model's top-N is zero or negative.
     */
    private static final int DEFAULT_TOPN = 10;

    private FilterableTreeContainer sortableTreeContainer;

    /**
     * Contains the value to sort by. Never null. The path may be an empty string for no orderby. The order may be
     * "asc", "desc" or an empty string. However this field is only used if {@link #orderByOption} is set.
     */
    private OrderByKeyImpl orderByKey = new OrderByKeyImpl("", "asc");

    /** The current option for topN filtering */
    private boolean topNOption;

    private enum OrderByEnum {
        ascending, descending,
    }

    /** The current option for sorting */
    private boolean orderByOption = false;

    /** The advanced filter model */
    private AdvancedFilterModel model;

    /**
     * The sort field tree is added as a child before initialize reads the model's sort keys.
     */
    OrderBySection(@NotNull String parentPath, @NotNull final AdvancedFilterModel model) {
        super(ID, parentPath);
        this.model = model;
        final TreeModel orderByTreeModel = model.getOrderByTreeModel();
        assert orderByTreeModel != null: "AdvancedFilterModel.getOrderByTreeModel() must not return null if " +
                "AdvancedFilterModel.isDisplayTopN() returns true";
        sortableTreeContainer = new FilterableTreeContainer(SORTABLE_TREE_ID, path, orderByTreeModel,
                model.isDisplayShowAll());
        addComponent(sortableTreeContainer);
        initialize();
    }

    public Component getComponent(@NotNull String componentId) {
        if (componentId.equals(SORTABLE_TREE_ID + "/tree")) {
            return getSortableTree();
        }
        return super.getComponent(componentId);
    }

    public void render(@NotNull RenderContext renderContext) throws IOException {
        // Refreshed from the model on every render, so the shown key always follows the model,
        // whatever processFields set earlier.
        setOrderByKey(model.getSortKeys());
        Writer out = renderContext.getOut();
        out.append("<table style=\"height: 5em\" cellspacing=\"0\" cellpadding=\"0\"><tr>");

        // Not top-N-first: an order-by row, then an optional top-N row. Top-N-first: a top-N row,
        // then an order-by row, and only when top-N is displayed. Otherwise the table has no rows.
        if (!model.isDisplayTopNFirst()) {
            renderOrderByFirst(renderContext);
        } else {
            if (model.isDisplayTopN()) renderOrderByLast(renderContext);
        }
        out.append("</table>");
    }

    private Tree getSortableTree() {
        return sortableTreeContainer.getTree();
    }

    public void processFields(@NotNull ComponentContext componentContext, @NotNull FilterQuery sq) {
        // extract top N values from input and set them in the FilterSettings
        topNOption = null != componentContext.getParameter(TOPN_OPTION_ID);
        final String top = componentContext.getParameter(TOPN_FIELD_ID);
        // Examples: with the box checked, "25" gives 25, and an empty field or an unchecked box
        // gives 0. Non-numeric text also gives 0.
        sq.setTopN(topNOption && StringUtils.isNotEmpty(top)? NumberUtils.toInt(top, 0) : 0);

        // check selection and set new orderByKey if there is a selection otherwise no key and topN will apply
        orderByOption = null != componentContext.getParameter(ORDERBY_OPTION_ID) || model.isDisplayTopNFirst() &&
                topNOption;
        final String orderPath = componentContext.getParameter(ORDERBY_FIELD_ID);
        if (orderByOption && StringUtils.isNotEmpty(orderPath)) {
            assert orderPath != null;
            // The list passed to sq holds this same instance, not a copy.
            orderByKey.setPath(orderPath);
            final String orderByValue = componentContext.getParameter(ORDERBY_SELECTION_ID);
            assert orderByValue != null;
            orderByKey.setOrder(orderByValue);
            sq.setSortKeys(Collections.<OrderByKey>singletonList(orderByKey));
        } else {
            // With no option or no field, sorting is cleared rather than left as it was.
            sq.setSortKeys(Collections.<OrderByKey>emptyList());
        }
    }

    private void renderOrderByFirst(@NotNull RenderContext renderContext) throws IOException {
        final Writer out = renderContext.getOut();
        final Locale locale = renderContext.getLocale();
        final boolean readOnly = renderContext.isReadOnly();

        // render sorted by option with field selection
        out.append("<td><label style=\"padding-right: 6px\" for=\"").append("input_")
                .append(ORDERBY_OPTION_ID).append("\">");
        RenderUtils.renderCheckbox(out, ORDERBY_OPTION_ID, ORDERBY_OPTION_ID, null, orderByOption, readOnly,
                (String[][]) null);
        out.append("<span>");
        out.append(Constants.I18N.getHtmlString(locale, "orderby"));
        out.append("</span></label></td><td>");
        // Field and direction stay disabled until the order-by box is checked.
        renderFieldSelector(renderContext, !orderByOption);
        final OrderByEnum currentOrder = orderByKey.isDescending() ? OrderByEnum.descending : OrderByEnum.ascending;
        RenderUtils.renderSelect(out, Constants.I18N, locale, ORDERBY_SELECTION_ID, null, currentOrder, OrderByEnum
                .values(), !orderByOption || readOnly, ORDERBY_ENUM_STYLE);
        out.append("</td></tr>");

        // render optional TopN field
        if (model.isDisplayTopN()) {
            out.append("<tr><td/><td>");
            RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "limitTo", TOPN_OPTION_ID, null, null,
                    topNOption, !orderByOption || readOnly, (String[][]) null);
            RenderUtils.renderTextInput(out, TOPN_FIELD_ID, "3", String.valueOf(getTopNValue()),
                    !topNOption || readOnly, new String[][] { { "style", "margin-left: 4px" } });
            out.append("<label style=\"vertical-align: middle\">");
            out.append(Constants.I18N.getHtmlString(locale, "topItems")).append("</label></td></tr>");
        }
    }

    private void renderOrderByLast(@NotNull RenderContext renderContext) throws IOException {
        final Writer out = renderContext.getOut();
        final Locale locale = renderContext.getLocale();
        final boolean readOnly = renderContext.isReadOnly();
        assert model.isDisplayTopN(): "This should always be true";

        // render TopN value
        out.append("<td colspan=\"2\">");
        RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "limitTo", TOPN_OPTION_ID, null, null,
                topNOption, readOnly, (String[][]) null);
        RenderUtils.renderTextInput(out, TOPN_FIELD_ID, "3", String.valueOf(getTopNValue()), !topNOption || readOnly,
                new String[][] { { "style", "margin-left: 16px" } });
        out.append("<label style=\"vertical-align: middle\">").append(Constants.I18N.getHtmlString(locale,
                "topItems")).append("</label></td></tr>");

        // render orderby option
        out.append("<tr><td style=\"padding-left: 16px;\"/><td>");
        out.append("<label><span style=\"padding-right: 6px\">").append(
                Constants.I18N.getHtmlString(locale, "orderby"));
        out.append("</span></label>");
        // Enabled by the top-N checkbox, matching the rule in processFields.
        renderFieldSelector(renderContext, !topNOption);
        final OrderByEnum currentOrder = orderByKey.isDescending() ? OrderByEnum.descending : OrderByEnum.ascending;
        RenderUtils.renderSelect(out, Constants.I18N, locale, ORDERBY_SELECTION_ID, null, currentOrder, OrderByEnum
                .values(), !topNOption || readOnly, ORDERBY_ENUM_STYLE);
        out.append("</td></tr>");

    }

    private void renderFieldSelector(@NotNull RenderContext renderContext, boolean disabled) throws IOException {
        final Writer out = renderContext.getOut();
        // Cleared on each render, so the tree does not keep an earlier pick. The current field is
        // shown only through the inputs below.
        getSortableTree().getTreeState().getTreeSelectedModel().clearSelection();

        // set selection of current orderBy field
        final String idValue = orderByKey.getPath();
        String textValue = null;
        if (!StringUtils.isEmpty(idValue)) {
            textValue = model.getOrderByNodeValue(idValue, renderContext);
        }
        // The hidden input carries the path id. The read-only text input shows the display value
        // from the model.
        out.append("<input type=\"hidden\" name=\"OrderByField\" value=\"")
                .append(StringEscapeUtils.escapeHtml(idValue)).append("\"/><input type=\"text\" name=\"OrderByField\" id=\"")
                .append(guid).append("_OrderByField\" class=\"dropDownField\" size=\"33");
        if (textValue != null) {
            out.append("\" value=\"").append(StringEscapeUtils.escapeHtml(textValue));
        }
        if (disabled) {
            out.append("\" disabled=\"disabled");
        }
        out.append("\" readonly=\"readonly\" autocomplete=\"off\"/>");
        if (!renderContext.isReadOnly()) {
            final Writer scriptOut = renderContext.getScriptOut();
            scriptOut.append("new FilterTreeComboBox('").append(guid).append("_OrderByField', '")
                    .append(sortableTreeContainer.getPath()).append("', {");
            if (model.useNodeIdForOrderBy()) {
                scriptOut.append("onlyId: true");
            }
            scriptOut.append("});\n");
        }
    }

    // ***********************************************************************
    // getter and setter

    /**
     * Set the orderByKey from the given list of SortKeys. Copies path and order values. Assumes that the list contains
     * at most one element. If the list is empty the a empty orderByKey is used instead. If the list contains more than
     * one element the first on is used and an assertion is set.
     *
     * @param list the list of SortKeys. May not be null.
     */
    private void setOrderByKey(@NotNull List<OrderByKey> list) {
        // An empty list maps to no field in ascending order.
        if (list.isEmpty()) {
            orderByKey.setPath("");
            orderByKey.setOrder("asc");
        } else {
            // Only the first key is used. The size check runs only with assertions enabled.
            assert list.size() == 1;
            final OrderByKey key = list.iterator().next();
            final String order = (key.isDescending() ? "desc" : "asc");
            orderByKey.setPath(key.getPath());
            orderByKey.setOrder(order);
        }
    }

    /**
     * Initializes the sort and topN options from the current data of the model.
     */
    private void initialize() {
        // orderByOption starts true only if the model has sort keys. topNOption is also set only
        // in that case, so a top-N value with no sort keys starts unchecked.
        if (!model.getSortKeys().isEmpty()) {
            orderByOption = true;
            // The cast throws ClassCastException if the model's key is not an OrderByKeyImpl.
            orderByKey = (OrderByKeyImpl) model.getSortKeys().get(0);
            if (model.isDisplayTopN()) {
                topNOption = model.getFilterQuery().getTopN() > 0;
            }
        }
    }

    /** Returns the topN value of the model's filter query if positive otherwise {@link #DEFAULT_TOPN}. */
    private int getTopNValue() {
        final int modelTopN = model.getFilterQuery().getTopN();
        // Examples: 25 gives 25, while 0 or -1 gives 10.
        return modelTopN > 0 ? modelTopN : DEFAULT_TOPN;
    }

}
