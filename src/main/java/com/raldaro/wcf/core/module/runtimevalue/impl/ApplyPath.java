/*
 * Evaluates a child operation and then walks a path from its result. The tokenized path is cached
 * in pathElements and built on the first evaluate or getMetaData call. setPath clears the cache so
 * the new path is tokenized again. Meta data, the XML id and both summaries come from the child,
 * with "/" and the path appended when the path is non-empty.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.BaseDataPoint;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.progress.HasProgressTracker;
import com.raldaro.wcf.datasupport.util.PathException;
import com.raldaro.wcf.datasupport.util.PathUtils;
import com.raldaro.wcf.datasupport.util.XPathElement;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Runtime value operation that evaluates an object and then evaluates a path using that object as a root.
 *
 */
public class ApplyPath implements Operation {

    /**
     * Must be set before any other method is called; every method dereferences it without
     * checking.
     */
    private Operation object;
    private String path;
    /**
     * Cache of the tokenized path; null until first use and again after each setPath.
     */
    private XPathElement[] pathElements;

    public Operation getObject() {
        return object;
    }

    public void setObject(Operation object) {
        this.object = object;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
        // Clearing the cache keeps evaluate from using elements of the previous path.
        pathElements = null;
    }

    public Object evaluate(@NotNull ComponentContext componentContext, @NotNull TimeRange timeRange) throws RuntimeValueException {
        Object value = object.evaluate(componentContext, timeRange);
        // A null or empty-List result short-circuits to null, but a HasProgressTracker value
        // always goes on to the checks below.
        if (!(value instanceof HasProgressTracker) && BaseDataPoint.isNull(value)) {
            return null;
        }
        if (pathElements == null) {
            pathElements = PathUtils.tokenizeXPath(path);
        }
        // A progress-tracker result can pass through only when the path has no elements; any real
        // path step throws.
        if (value instanceof HasProgressTracker && pathElements.length != 0) {
            throw new RuntimeValueException("Result of evaluation is an instance of HasProgressTracker. Path cannot be applied to this object.");
        }
        if (pathElements.length == 0) {
            // With no path elements, the child's result is returned unchanged.
            return value;
        }
        try {
            assert path != null;
            assert value != null;
            // Path evaluation gets a time range built from the context timestamp; a PathException
            // is rethrown as a RuntimeValueException.
            return PathUtils.evalPath(path, pathElements, value, null, timeRange.createTimeRange(componentContext.getTimestamp()));
        } catch (PathException e) {
            throw new RuntimeValueException("Error evaluating path", e);
        }
    }

    @NotNull
    public ValueMetaData getMetaData(@NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider) {
        ValueMetaData metaData = object.getMetaData(componentContext, provider);
        Type type = metaData.getDataObjectType();
        if (pathElements == null) {
            pathElements = PathUtils.tokenizeXPath(path);
        }
        // Path meta data is derived only when the child reports a type and the path is non-empty.
        // Otherwise the child's meta data is returned as is, and tokenizing still runs first.
        return type != null && !StringUtils.isEmpty(path) ?
                    BaseRuntimeValue.getMetaDataFromPath(
                            "applyPath",
                            path, pathElements,
                        type,
                        metaData.getList(),
                        componentContext)
                    : metaData;
    }

    public void renderXmlId(@NotNull Writer out) throws IOException {
        object.renderXmlId(out);
        if (!StringUtils.isEmpty(path)) {
            // Gives an id such as childId/path; the path is written without escaping.
            out.append('/').append(path);
        }
    }

    @NotNull
    public String getShortSummary(@NotNull Locale locale) {
        String s = object.getShortSummary(locale);
        // For example, child summary s and path a/b give s/a/b; an empty or null path gives s
        // alone.
        return StringUtils.isEmpty(path) ? s : s + '/' + path;
    }

    public void renderLongHtmlSummary(@NotNull Appendable out, @NotNull Module currentModule, @NotNull String actionPath,
                    @NotNull ComponentContext componentContext) throws IOException {
        object.renderLongHtmlSummary(out, currentModule, actionPath, componentContext);
        if (!StringUtils.isEmpty(path)) {
            // The path is HTML-escaped here because it goes into HTML output.
            out.append('/').append(StringEscapeUtils.escapeHtml(path));
        }
    }
}
