/*
 * Wraps a root type and a chain of properties as a Structure so the path can be stored. The last
 * property and its unit are derived lazily on first access, then served from fields. Equality and
 * hashing use only the root type and the property list. As a structure it exposes rootType,
 * property and unit by name through getImpl.
 */
package com.raldaro.forge.ui.core.util;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.util.BaseStructure;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class encapsulates a property path into a Structure to be used when it needs to be
 * persisted.
 */
public class AbsolutePath extends BaseStructure {

    public static final Type TYPE = (Type) NameRegistry.getObject("forge.definitions.AbsolutePath");

    private static final Property UNIT;

    static {

        Type propertyType = (Type) NameRegistry.getObject("forge.data.DataObjectProperty");
        assert propertyType != null : "Type DataObjectProperty not found";

        // Looked up once when the class loads; the asserts only check when assertions are enabled.
        UNIT = propertyType.getProperty("unit");
        assert UNIT != null : "Property unit not found";
    }

    private final Type rootType;
    private final List<Property> elements;

    /**
     * Volatile so that a thread seeing true also sees property and unit as written inside the
     * synchronized extraction.
     */
    private volatile boolean infoExtracted;
    private Property property;
    private Structure unit;

    public AbsolutePath(@NotNull Type rootType, @NotNull List<Property> elements) {
        super(TYPE);
        this.rootType = rootType;
        // The list is kept as passed, not copied, so later changes to it show through in evaluate,
        // equals and hashCode.
        this.elements = elements;
    }

    public AbsolutePath(@NotNull Type rootType, Property... elements) {
        super(TYPE);
        this.rootType = rootType;
        // Arrays.asList gives a fixed-size list backed by the varargs array.
        this.elements = Arrays.asList(elements);
    }

    public @NotNull Type getRootType() {
        return rootType;
    }

    public @Nullable Property getProperty() {

        if (!infoExtracted)
            extractInfo();

        return property;
    }

    public @Nullable Structure getUnit() {

        if (!infoExtracted)
            extractInfo();

        return unit;
    }

    /**
     * Evaluates the property path on a value.
     *
     * @param object a value to evaluate the path on
     * @return the evaluation result
     * @throws PathException if an evaluation exception occurs
     */
    public @Nullable Object evaluate(@NotNull Object object) throws PathException {
        return PathUtils.evaluate(elements, object, null);
    }

    /**
     * Any property name other than the three handled here yields null.
     */
    protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {

        if ("rootType".equals(propertyName)) {
            return rootType;
        } else if ("property".equals(propertyName)) {
            return getProperty();
        } else if ("unit".equals(propertyName)) {
            return getUnit();
        } else {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {

        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        AbsolutePath that = (AbsolutePath) o;

        return rootType.equals(that.rootType) && elements.equals(that.elements);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal paths hash alike.
        return rootType.hashCode() + 31 * elements.hashCode();
    }

    @Override
    public String toString() {
        return PathUtils.toString(elements);
    }

    private synchronized void extractInfo() {

        // Checked again under the lock so that two threads racing past the unsynchronized check
        // extract only once.
        if (!infoExtracted) {

            int size = elements.size();
            // For an empty path, property and unit both stay null.
            if (size != 0) {

                int i = size - 1;
                property = elements.get(i);
                unit = (Structure) property.get(UNIT);

                // Walks back toward the first element until some property has a unit: for elements
                // a, b, c where only b has one, property is c and unit is b's.
                while (unit == null && i > 0)
                    unit = (Structure) elements.get(--i).get(UNIT);
            }

            infoExtracted = true;
        }
    }
}
