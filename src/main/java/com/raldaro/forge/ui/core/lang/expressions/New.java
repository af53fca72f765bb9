/*
 * Builds new objects and then fills their properties from a map of property-name expressions. The
 * three subclasses of New differ only in how the instance is obtained: a SimpleWritable for a type
 * computed at evaluation time, a no-argument instance of a fixed Writable class, or a reflective
 * constructor called with the computed type. Each of them creates the instance first and then
 * applies setProperties. Two further nested expressions ignore the variables and return an empty
 * HashSet or an empty ArrayDataList of a fixed type.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.SimpleWritable;

import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class New implements Expression {
    /**
     * Maps each property name to its value expression; setProperties applies these for every
     * subclass.
     */
    protected final Map<String, Expression> values;

    protected New(@NotNull final Map<String, Expression> values) {
        this.values = values;
    }

    /**
     * Evaluates each value expression with the same vars and sets the result in the map's
     * iteration order. If an expression throws, the loop stops and the properties set before it
     * stay set.
     */
    protected void setProperties(@NotNull final Writable object, @NotNull final Object[] vars) throws EvaluationException {
        for (final Map.Entry<String, Expression> entry : values.entrySet()) {
            object.set(entry.getKey(), entry.getValue().getValue(vars));
        }
    }

    public static class PlainObject extends New {
        private final Expression type;

        public PlainObject(@NotNull final Expression type, @NotNull final Map<String, Expression> values) {
            super(values);
            this.type = type;
        }

        @Override
        public Object getValue(@NotNull final Object... vars) throws EvaluationException {
            // The type expression is evaluated on every call, so one PlainObject can produce
            // objects of different types.
            final Type actualType = (Type)type.getValue(vars);
            assert actualType != null : "The actual type shouldn't be null";
            final SimpleWritable object = new SimpleWritable(actualType);
            setProperties(object, vars);
            return object;
        }
    }

    public static class ClassInstance extends New {
        private final Class<? extends Writable> instanceClass;

        public ClassInstance(@NotNull final Class<? extends Writable> instanceClass,
                @NotNull final Map<String, Expression> values) {
            super(values);
            this.instanceClass = instanceClass;
        }

        @Override
        public Object getValue(@NotNull final Object... vars) throws EvaluationException {
            final Writable object;
            try {
                // Needs an accessible no-argument constructor. Any exception raised while creating
                // the instance, including one from that constructor, is wrapped in
                // EvaluationException.
                object = instanceClass.newInstance();
            } catch (final Exception e) {
                throw new EvaluationException("Error creating instance of " + instanceClass.getName(), e);
            }
            setProperties(object, vars);
            return object;
        }
    }

    public static class TypedConstructor extends New {
        private final Expression type;
        private final Constructor<? extends Writable> constructor;

        public TypedConstructor(@NotNull final Expression type, @NotNull final Constructor<? extends Writable> constructor,
                @NotNull final Map<String, Expression> values) {
            super(values);
            this.type = type;
            this.constructor = constructor;
        }

        @Override
        public Object getValue(@NotNull final Object... vars) throws EvaluationException {
            final Type actualType = (Type)type.getValue(vars);
            assert actualType != null : "The actual type shouldn't be null";
            final Writable object;
            try {
                // The constructor must accept a single Type argument. A mismatch or a constructor
                // failure is wrapped in EvaluationException, whose message names the type's
                // resolvable path.
                object = constructor.newInstance(actualType);
            } catch (final Exception e) {
                throw new EvaluationException("Error creating instance of " + actualType.getResolvablePath(), e);
            }
            setProperties(object, vars);
            return object;
        }
    }

    /**
     * Returns a new empty HashSet on every evaluation, so no two results share state.
     */
    public static class Set implements Expression {
        @Override
        public Object getValue(@NotNull final Object... vars) throws EvaluationException {
            return new HashSet<Object>();
        }
    }

    /**
     * Creates a new empty ArrayDataList bound to the type fixed at construction on every
     * evaluation.
     */
    public static class List implements Expression {
        private final Type type;

        public List(@NotNull final Type type) {
            this.type = type;
        }

        @Override
        public Object getValue(@NotNull final Object... vars) throws EvaluationException {
            return new ArrayDataList<Object>(type);
        }
    }
}
