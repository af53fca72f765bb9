/*
 * Base for the simple text search over table rows. TextFilter accepts an element when any
 * simple-filterable column, visible for ajax output unless filterHiddenColumns is set, holds a
 * value that passes the inherited token matching, with DataPoint values compared by their rendered
 * text. Drop-down search ranks a hit as exact, prefix or contained match. Subclasses supply cell
 * values and the drop-down ranking; getAdvancedFilterModel returns null here, which keeps the
 * style text-only and advanced mode off until a subclass overrides it.
 */
package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.portal.components.filter2.AdvancedFilterModel;
import com.raldaro.wcf.portal.components.filter2.BaseFilterModel;
import com.raldaro.wcf.portal.components.filter2.BaseTextFilter;
import com.raldaro.wcf.portal.components.filter2.FilterModel;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractTableFilterModel extends BaseFilterModel implements TableFilterModel {
  private static final String DEFAULT_FIELD_WIDTH = "25";

  protected final TableState tableState;
  private boolean filterHiddenColumns;

  protected AbstractTableFilterModel(@NotNull TableState tableState) {
    super(null);
    this.tableState = tableState;
    // The inherited textFilter is replaced with this class's TextFilter so that matching walks the
    // table columns.
    this.textFilter = new TextFilter();
  }

  @NotNull
  public String getSearchContext(@NotNull ComponentContext componentContext) {
    return "";
  }

  @NotNull
  public String getSearchFieldWidth() {
    return DEFAULT_FIELD_WIDTH;
  }

  public boolean isRegexUsed() {
    return textFilter.isRegexUsed();
  }

  @NotNull
  public FilterModel.FilterStyle getFilterStyle() {
    AdvancedFilterModel advancedFilterModel = getAdvancedFilterModel();
    // The property style is offered only when an advanced model exists.
    return (advancedFilterModel == null) ? FilterModel.FilterStyle.text : FilterModel.FilterStyle.textWithProperty;
  }

  public boolean isAdvancedMode() {
    AdvancedFilterModel advancedFilterModel = getAdvancedFilterModel();
    // Advanced mode needs both an advanced model and a non-empty query in it.
    return advancedFilterModel != null && !advancedFilterModel.getFilterQuery().isEmpty();
  }

  public boolean isRegexAllowed() {
    return true;
  }

  public void addJSOptions(@NotNull List<Pair<String, String>> options) {
    AdvancedFilterModel advancedFilterModel = getAdvancedFilterModel();
    if (advancedFilterModel != null && advancedFilterModel.isDisplayTopNFirst()) {
      options.add(Pair.make("displayTopNFirst", "true"));
    }
  }

  @Nullable
  public AdvancedFilterModel getAdvancedFilterModel() {
    return null;
  }

  @Nullable
  protected abstract Object getTextFilterValue(@NotNull ComponentContext componentContext, @NotNull Object element, int col);

  @NotNull
  protected abstract MatchingResult getDropDownResultMatch(@NotNull ComponentContext componentContext, @NotNull Object element);

  public void setFilterHiddenColumns(boolean filterHiddenColumns) {
    this.filterHiddenColumns = filterHiddenColumns;
  }

  /**
   * Returns the rank of the first token that matches at all, compared in upper case for the
   * locale, not the best rank over all tokens: for "Alpha" with tokens ["ph", "alpha"] the result
   * is five, from "ph".
   */
  protected static MatchingResult acceptFromDropDown(@NotNull Collection<String> matchTokens, @NotNull String stringValue, @NotNull Locale locale) {
    stringValue = stringValue.toUpperCase(locale);
    for (String token : matchTokens) {
      token = token.toUpperCase(locale);
      if (stringValue.equals(token)) {
        return MatchingResult.one;
      }
      if (stringValue.startsWith(token)) {
        return MatchingResult.three;
      }
      if (stringValue.contains(token)) {
        return MatchingResult.five;
      }
    }
    return MatchingResult.nomatch;
  }

  protected class TextFilter extends BaseTextFilter {
    protected MatchingResult acceptFromDropDown(@NotNull ComponentContext componentContext, @NotNull Object element) {
      // With no tokens every element ranks as an exact match.
      if (matchTokens.isEmpty()) {
        return MatchingResult.one;
      }

      // With several tokens no ranking is done: plain accept decides, and a hit ranks five.
      if (matchTokens.size() > 1) {
        return accept(componentContext, element) ? MatchingResult.five : MatchingResult.nomatch;
      }

      assert !useRegex : "Searching a in a dropDown mode does not support regexp";
      return getDropDownResultMatch(componentContext, element);
    }

    protected boolean accept(@NotNull ComponentContext componentContext, @NotNull Object element) {
      if (matchTokens.isEmpty()) {
        return true;
      }

      final Locale locale = componentContext.getLocale();
      boolean accepted = false;
      List<TableColumn> columns = tableState.getColumns();
      for (int col = 0; col < columns.size(); col++) {
        final TableColumn tableColumn = columns.get(col);
        // A column is searched only if it is simple-filterable and either visible for ajax output
        // or hidden columns are included.
        if ((filterHiddenColumns || tableColumn.isVisible(OutputType.ajax, componentContext)) && tableColumn.isSimpleFilterable()) {
          Object value = getTextFilterValue(componentContext, element, col);
          if (value instanceof DataPoint) {
            value = ((DataPoint) value).getRenderedText(componentContext);
          }
          // The scan stops at the first column whose value matches.
          if (accept(value, locale)) {
            accepted = true;
            break;
          }
        }
      }
      return accepted;
    }
  }
}
