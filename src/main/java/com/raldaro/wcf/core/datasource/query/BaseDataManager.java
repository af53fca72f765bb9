/*
 * Provides shared support for subclasses that execute typed data objects: a result map keyed by
 * CacheKey, trace logging of one execution and its arguments, and a value key that identifies an
 * execution by entity id, argument list and time range. logArguments builds its message only when
 * trace logging is on. It takes the type label, localized name and parameter list from the three
 * abstract hooks each subclass implements. CacheKey computes its hash once at construction, so its
 * three parts should not change afterwards.
 */
package com.raldaro.wcf.core.datasource.query;

import com.raldaro.wcf.data.Parameter;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Superclass for DataManagers.
 *
 *
 * @param <T> internal type of data containers.
 */
public abstract class BaseDataManager<T> {
    private static final Log LOG = LogFactory.getLog(BaseDataManager.class);

    /**
     * Equal entity id, argument list and time range find the same stored result; the map has no
     * synchronization of its own.
     */
    protected final Map<CacheKey, Object> resultsMap = new HashMap<CacheKey, Object>();

    protected void logArguments(@NotNull Locale locale,
                                @NotNull T object,
                                List<?> arguments,
                                @Nullable CacheKey cacheKey) {
        // The message is built only when trace is enabled, so the string work costs nothing
        // otherwise.
        if (LOG.isTraceEnabled()) {

            StringBuilder sb = new StringBuilder(1024);
            sb.append("Executing ").append(getObjectTypeName())
                    .append(": ").append(getFullyQualifiedName(object, locale))
                    .append('\n');

            if (cacheKey != null) {
                sb.append("Cache key: ").append(cacheKey);
            }

            if (!arguments.isEmpty()) {
                sb.append("--------------- With Arguments --------------------\n");
                int index = 0;

                // Arguments are paired with parameters by position, so both must be in the same
                // order; for example, parameters (a, b) with arguments [5, null] give lines
                // "(Key=a, ..., Value=5)" and "(Key=b, ..., Value=null)".
                for (Parameter param : getParameters(object)) {
                    Object arg = arguments.get(index);
                    sb.append("(Key=").append(param.getName())
                            .append(", Type=").append(param.getValueType())
                            .append(", Value=").append(arg == null ? "null" : arg.toString())
                            .append(")\n");
                    ++index;
                }
            }
            LOG.trace(sb);
        }
    }


    /**
     * Label written after "Executing" at the start of the trace message.
     */
    protected abstract String getObjectTypeName();

    protected abstract String getFullyQualifiedName(@NotNull T object, Locale locale);

    /**
     * Parameters whose iteration order must match the argument list given to logArguments.
     */
    protected abstract Collection<? extends Parameter> getParameters(@NotNull T object);

    /**
     * This class holds values that when combined will represent a single
     * execution of a data source.
     */
    protected static class CacheKey {
        private final List<?> parameters;
        private final SpecificTimeRange timeRange;
        private final String entityId;

        /**
         * Computed once in the constructor; the list is stored as passed, so changing its contents
         * later would leave this hash out of step with equals.
         */
        private final int hashCode;

        public CacheKey(@NotNull String entityId,
                        @NotNull List<?> parameters,
                        @NotNull SpecificTimeRange timeRange) {
            this.entityId = entityId;
            this.parameters = parameters;
            this.timeRange = timeRange;
            this.hashCode = makeHashCode();
        }

        /**
         * Combines the three parts with the usual multiplier of 31, in parameters, time range,
         * entity id order; any null part would throw here.
         */
        private int makeHashCode() {
            int result = parameters.hashCode();
            result = 31 * result + timeRange.hashCode();
            result = 31 * result + entityId.hashCode();

            return result;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CacheKey cacheKey = (CacheKey) o;

            // All three parts must be equal; list equality compares elements in order, so the same
            // arguments in another order make a different key.
            if (!entityId.equals(cacheKey.entityId)) return false;
            if (!parameters.equals(cacheKey.parameters)) return false;
            if (!timeRange.equals(cacheKey.timeRange)) return false;

            return true;
        }


        @Override
        public int hashCode() {
            return hashCode;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder(64);
            sb.append("{parameters=").append(parameters);
            sb.append(", str=").append(timeRange);
            sb.append(", entityId='").append(entityId).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

}
