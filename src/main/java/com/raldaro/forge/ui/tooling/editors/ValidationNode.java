/*
 * Holds the validation summary for one namespace: error, warning and info counts, a state name
 * derived from them, and the detail nodes. Its values are exposed by property name through
 * getImpl. Equality and hashing look only at the namespace, so two summaries for the same
 * namespace are equal whatever their counts.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.util.BaseStructure;
import com.raldaro.forge.ui.core.data.editable.ObjectState;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.Collection;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ValidationNode extends BaseStructure {
    static final Type TYPE = (Type) Constants.NAMESPACE.getObject("ValidationNode");

    private Namespace namespace;
    private String state;
    private Integer errors;
    private Integer warnings;
    private Integer infos;

    private Collection<ValidationDetailNode> detailNodes;

    public ValidationNode(@NotNull final Namespace namespace, final Integer errors, final Integer warnings, final Integer infos, @NotNull final Collection<ValidationDetailNode> detailNodes) {
        super(TYPE);
        this.namespace = namespace;
        this.errors = errors;
        this.warnings = warnings;
        this.infos = infos;
        // Errors take priority over warnings: 0 errors and 2 warnings give WARNING, 1 error and 5
        // warnings give ERROR. Infos never affect the state. A null errors or warnings count
        // throws on unboxing.
        state = (errors > 0 ? ObjectState.ERROR : warnings > 0 ? ObjectState.WARNING : ObjectState.VALID).name();
        this.detailNodes = detailNodes;
    }

    /**
     * Maps each supported property name to its field. Any other name throws
     * IllegalArgumentException, with the name and this type's path in the message.
     */
    protected Object getImpl(@NotNull final Property property, @NotNull final String propertyName, @Nullable final Locale locale) {
        if ("namespace".equals(propertyName)) {
            return namespace;
        } else if ("state".equals(propertyName)) {
            return state;
        } else if ("errors".equals(propertyName)) {
            return errors;
        } else if ("warnings".equals(propertyName)) {
            return warnings;
        } else if ("infos".equals(propertyName)) {
            return infos;
        } else if ("detailNodes".equals(propertyName)) {
            return detailNodes;
        } else {
            throw new IllegalArgumentException("Unknown property requested: " + propertyName + ", type: " + type.getResolvablePath());
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ValidationNode)) {
            return false;
        }

        final ValidationNode that = (ValidationNode) o;

        // Only the namespace is compared; counts, state and detail nodes play no part in equality.
        return namespace != null ? namespace.equals(that.namespace) : that.namespace == null;

    }

    @Override
    public int hashCode() {
        // Hashes the namespace alone, which keeps it consistent with equals; a null namespace
        // hashes to 0.
        return namespace != null ? namespace.hashCode() : 0;
    }
}
