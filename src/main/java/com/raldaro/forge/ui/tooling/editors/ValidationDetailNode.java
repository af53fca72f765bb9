/*
 * Holds one validation row: a type name and a name fixed at construction, plus error, warning and
 * info counts that the setters may change. getImpl exposes the same five values as properties of
 * the ValidationDetailNode type. Generic structure reads therefore see what the Java getters
 * return.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.util.BaseStructure;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Detail row of a ValidationNode: the validation counts of one definition of a namespace.
 */
public class ValidationDetailNode extends BaseStructure {
    /**
     * Looked up by name in Constants.NAMESPACE and cast to Type when the class loads; each
     * instance is built with this type.
     */
    static final Type TYPE = (Type) Constants.NAMESPACE.getObject("ValidationDetailNode");

    private final String typeName;
    private final String name;
    /**
     * The counts start at zero and change only through their setters, which do no range check, so
     * a negative count is stored as given.
     */
    private int errors;
    private int warnings;
    private int infos;

    public ValidationDetailNode(@NotNull final String typeName, @NotNull final String name) {
        super(TYPE);
        this.typeName = typeName;
        this.name = name;
    }

    public int getErrors() {
        return errors;
    }

    public void setErrors(final int errors) {
        this.errors = errors;
    }

    public int getWarnings() {
        return warnings;
    }

    public void setWarnings(final int warnings) {
        this.warnings = warnings;
    }

    public int getInfos() {
        return infos;
    }

    public void setInfos(final int infos) {
        this.infos = infos;
    }

    /**
     * Matches on propertyName, not on the Property object; the counts come back boxed as Integer.
     * Any other name throws IllegalArgumentException with the type's resolvable path.
     */
    protected Object getImpl(@NotNull final Property property, @NotNull final String propertyName, @Nullable final Locale locale) {
        if ("typeName".equals(propertyName)) {
            return typeName;
        } else if ("name".equals(propertyName)) {
            return name;
        } else if ("errors".equals(propertyName)) {
            return errors;
        } else if ("warnings".equals(propertyName)) {
            return warnings;
        } else if ("infos".equals(propertyName)) {
            return infos;
        }
        throw new IllegalArgumentException("Unknown property requested: " + propertyName + ", type: " + type.getResolvablePath());
    }
}
