/*
 * Filters a list view by a case-insensitive substring match and tells listeners whenever the match
 * criteria change. Text arrives from the client through setTextFilter, and the path to match
 * against arrives as a property through setImpl; either change emits filterChanged. Listeners then
 * call execute with the full list. execute evaluates the path on every element and keeps only the
 * elements whose result contains the text. getViewData sends the current text and placeholder back
 * to the client.
 */
package com.raldaro.forge.ui.views.atomic.filter;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.TimeAware;
import com.raldaro.forge.data.Type;
import com.raldaro.wcf.data.RequestCancelled;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.ArrayTimeAwareDataList;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.util.AbsolutePath;
import com.raldaro.forge.ui.core.util.ActionHandler;
import com.raldaro.forge.ui.core.util.PathException;
import com.raldaro.forge.ui.views.atomic.BaseAtomicView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Filter extends BaseAtomicView {
    private String placeHolder;
    private AbsolutePath filterPath;
    private String text;

    public Filter(@NotNull Type type, @NotNull String id, @NotNull Container container) {
        super(type, id, container);
    }

    @ActionHandler
    public void setTextFilter(@NotNull Map<String, ?> args) {
        // The client's value is cast to String. A null or empty string turns filtering off in
        // execute.
        text = (String) args.get("value");
        emitFilterChanged();
    }

    @Nullable
    public Object execute(@NotNull List<?> input) throws PathException {
        // With no path or no text the caller gets the same list instance back, not a copy.
        if (filterPath == null || StringUtils.isEmpty(text)) {
            return input;
        } else {
            DataList<Object> list;
            // A time-aware input keeps its time range on the filtered result, so downstream
            // time-aware consumers still see the range.
            if (input instanceof TimeAware) {
                list = new ArrayTimeAwareDataList(StandardType.OBJECT_LIST, ((TimeAware) input).getTimeRange());
            } else {
                list = new ArrayDataList(StandardType.OBJECT_LIST);
            }
            for (Object object : input) {
                // The interrupt flag is checked once per element, so a long filter can be
                // cancelled midway by throwing RequestCancelled.
                if (Thread.currentThread().isInterrupted()) {
                    throw new RequestCancelled();
                }
                Object value = filterPath.evaluate(object);
                // Only String results are matched; null or non-string path results drop the
                // element. Example: text "ab" and value "xAbc" become "AB" and "XABC", which
                // match, so the element is kept.
                if (value instanceof String) {
                    String input1 = (String) value;
                    if (input1.toUpperCase().contains(text.toUpperCase())) {
                        list.add(object);
                    }
                }
            }
            return list;
        }
    }

    @Override
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
        if ("path".equals(propertyName)) {
            filterPath = (AbsolutePath) value;
            // A new path changes the result and so emits filterChanged; a placeholder change only
            // affects display and emits nothing.
            emitFilterChanged();
        } else if ("placeHolder".equals(propertyName)) {
            placeHolder = (String) value;
        } else {
            super.setImpl(property, propertyName, value);
        }
    }

    @Override
    @NotNull
    public Map<String, ?> getClientSpec() {
        return buildClientSpec("Filter");
    }

    @Override
    protected Object getViewData() {
        Map<String, Object> data = new HashMap<String, Object>();
        // Either entry may be null before the client or a property has set it.
        data.put("value", text);
        data.put("placeHolder", placeHolder);
        return data;
    }

    private void emitFilterChanged() {
        emitEvent("filterChanged");
    }
}
