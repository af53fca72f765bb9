/*
 * Shared helpers for the context marshallers: a filter that decides which map entries get written,
 * and a method that renders a whole map to an XML string.
 */
package com.raldaro.wcf.core.context.marshaller;

import com.raldaro.wcf.core.util.ReportParams;

import java.io.StringWriter;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.BindingDirectory;
import org.jibx.runtime.IBindingFactory;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

public class ContextMarshallerUtils {

    private static final Log LOG = LogFactory.getLog(ContextMarshallerUtils.class);

    private ContextMarshallerUtils() {
    }

    /**
     * UnmarshallableObject instances are excluded first, even when AtomicTypeUtils could write
     * them. Any other value passes exactly when isMarshallable does, and a null or unsupported
     * value is only logged at debug level.
     */
    public static boolean checkValue(final @NotNull MarshallingContext ctx, final @NotNull String key, final @Nullable Object value) {
        if (value instanceof UnmarshallableObject) {
            return false;
        } else if (AtomicTypeUtils.isMarshallable(ctx, value)) {
            return true;
        } else {
            if (LOG.isDebugEnabled()) {
                if (value == null) {
                    LOG.debug("null value found in context, key: " + key);
                } else {
                    LOG.debug("Object in context is not marshallable, key: " + key + ", class: " + value.getClass().getName());
                }
            }
        }
        return false;
    }

    /**
     * Takes the ReportParams binding only to obtain a marshalling context, then writes the map
     * with a default ContextMarshaller, so the wrapper is "context" with no namespace; an empty
     * map gives an empty string.
     */
    public static @NotNull String marshallContext(final @NotNull Map<String, Object> context) throws JiBXException {
        final ContextMarshaller marshaller = new ContextMarshaller();
        final IBindingFactory factory = BindingDirectory.getFactory(ReportParams.class);
        final IMarshallingContext mctx = factory.createMarshallingContext();
        final StringWriter out = new StringWriter();
        mctx.setOutput(out);
        marshaller.marshal(context, mctx);
        return out.toString();
    }

}
