/*
 * Keeps the annotation data object shown by one label of a time line chart, together with its
 * time, the two index strings and the description given at construction. Every field is final and
 * set only by the constructor. ChartMetaData maps each chart label to one of these.
 */
package com.raldaro.wcf.components.chart.metadata;

import com.raldaro.wcf.data.wcfdo.DataObject;

import java.util.Date;

/** The annotation behind one label of a time line chart, with its time and indexes. */
public class AnnotationMetaData {
    private final DataObject annotation;
    private final Date time;
    private final String index;
    private final String alphaIndex;
    private final String description;

    public AnnotationMetaData(DataObject annotation, Date time, String index, String alphaIndex, String description) {
        this.annotation = annotation;
        this.time = time;
        this.index = index;
        this.alphaIndex = alphaIndex;
        this.description = description;
    }

    public DataObject getAnnotation() { return annotation; }

    public Date getTime() { return time; }

    public String getIndex() { return index; }

    public String getAlphaIndex() { return alphaIndex; }

    public String getDescription() { return description; }
}
