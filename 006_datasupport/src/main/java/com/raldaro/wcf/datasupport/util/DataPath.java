package com.raldaro.wcf.datasupport.util;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.Path;
import com.raldaro.wcf.data.PathElement;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Implementation of {@link Path} that interprets an evaluation path into an object.
 */
public class DataPath
        implements Path, IUnmarshallable, IMarshallable {
    // ****************************** Variables *******************************

    private String path;
    /**
     * The tokenized form of path, built on first use. Null means it has not been built since path
     * last changed.
     */
    private XPathElement[] elements;

    // **************************** Constructor *******************************

    /**
     * Create a {@link DataPath} for the specified evaluation path.
     *
     * @param path The evaluation path.
     */
    public DataPath(@NotNull String path) {
        // elements stays null here; it is tokenized on the first call to getElements or evaluate.
        this.path = path;
    }

    // ****************************** Getter **********************************

    /**
     * Return the evaluation path.
     *
     * @return The evaluation path.
     */
    @NotNull
    public String getPath() {
        return this.path;
    }

    /**
     * Set the path and reset {@link #elements} so that they can be recreated.
     *
     * @param path The evaluation path.
     */
    public void setPath(@NotNull String path) {
        this.path = path;
        // Clearing the cached tokens makes the next getElements or evaluate tokenize the new path.
        this.elements = null;
    }

    /**
     * Return the array of {@link PathElement}s that represents the evaluation path.
     */
    @NotNull
    public PathElement[] getElements() {
        if (this.elements == null) {
            this.elements = PathUtils.tokenizeXPath(this.path);
        }
        // The cached array itself is returned, so callers share it with this object and with later
        // evaluations.
        return this.elements;
    }

    // ****************************** Methods *********************************

    /**
     * Perform the evaluation.
     */
    @Nullable
    public Object evaluate(@NotNull Object object, @NotNull SpecificTimeRange timeRange)
            throws DataSourceException {
        if (this.elements == null) {
            this.elements = PathUtils.tokenizeXPath(this.path);
        }
        return PathUtils.evalPath(this.path, this.elements, object, null, timeRange);
    }

    public String toString() {
        return this.path;
    }

    /**
     * Check the specified object for equality to this {@link DataPath}.
     * This method works by comparing the evaluation paths of both objects.
     *
     * @param o The object whose equality should be tested.
     * @return true if o is an {@link DataPath} and both evaluation paths are equals, false otherwise.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || this.getClass() != o.getClass()) return false;

        final DataPath dataPath = (DataPath) o;

        // Only path is compared. elements is derived from it, so it is left out of both equals and
        // hashCode.
        return this.path.equals(dataPath.path);
    }

    /**
     * Return the hashcode for this object.
     * This method returns the hashcode of the evaluation path.
     *
     * @return The objects hascode.
     */
    public int hashCode() {
        return this.path.hashCode();
    }
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

    /**
     * This constructor leaves path null. JiBX_configTypes_newinstance_1_0 uses it, and the
     * attribute unmarshal then fills in path.
     */
    public DataPath() {
    }

    public static DataPath JiBX_configTypes_newinstance_1_0(DataPath dataPath,
                                                            UnmarshallingContext context) throws JiBXException {
        if (dataPath == null) {
            return new DataPath();
        }
        return dataPath;
    }

    public static DataPath JiBX_configTypes_unmarshalAttr_1_0(DataPath dataPath, UnmarshallingContext context)
            throws JiBXException {
        // The object is pushed as the tracked object while its attribute is read, then popped, so
        // the context stack stays balanced.
        context.pushTrackedObject(dataPath);
        dataPath.path = context.attributeText(null, "path");
        dataPath.elements = null;
        context.popObject();
        return dataPath;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.datasupport.util.DataPath";
    }

    public void unmarshal(IUnmarshallingContext context) throws JiBXException {
        IUnmarshaller unm = context.getUnmarshaller(
                "com.raldaro.wcf.datasupport.util.DataPath");
        unm.unmarshal(this, context);
    }

    public String JiBX_getName() {
        return "com.raldaro.wcf.datasupport.util.DataPath";
    }

    /**
     * True only when the current start tag carries a path attribute.
     */
    public static boolean JiBX_configTypes_attrTest_1_0(UnmarshallingContext context)
            throws JiBXException {
        return context.hasAttribute(null, "path");
    }

    public static void JiBX_module_marshalAttr_1_1(DataPath dataPath,
                                                   MarshallingContext context) throws JiBXException {
        context.pushObject(dataPath);
        // Namespace index 0 writes the path attribute with no namespace.
        context.attribute(0, "path", dataPath.path);
        context.popObject();
    }

    public void marshal(IMarshallingContext context) throws JiBXException {
        IMarshaller mrsh = context.getMarshaller(
                "com.raldaro.wcf.datasupport.util.DataPath");
        mrsh.marshal(this, context);
    }
}
