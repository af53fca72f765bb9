/*
 * Reads a query element from an unmarshalling context into a CustomQueryImpl, creating one when no
 * target is given. isPresent reports whether the context is positioned at that element. unmarshal
 * reads its attributes, moves past the start tag, reads nested parameters, then moves past the end
 * tag.
 */
package com.raldaro.wcf.core.datasource.query;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_customqueryCustomQueryImpl_access implements IUnmarshaller {

    public final boolean isPresent(IUnmarshallingContext context)
            throws JiBXException {
        return context.isAt("urn:quest-com:wcf-custom-query-2-0", "query");
    }

    public final Object unmarshal(Object target, IUnmarshallingContext context)
            throws JiBXException {
        CustomQueryImpl object;
        if (target == null) {
            object = CustomQueryImpl.JiBX_customquery_newinstance_1_0(null, (UnmarshallingContext) context);
        } else {
            object = (CustomQueryImpl) target;
        }

        ((UnmarshallingContext) context).parseToStartTag("urn:quest-com:wcf-custom-query-2-0", "query");
        // Attributes must be read here, while the context still sits on the start tag, before
        // parsePastStartTag moves into the content.
        object = CustomQueryImpl.JiBX_customquery_unmarshalAttr_1_0(object, (UnmarshallingContext) context);
        ((UnmarshallingContext) context).parsePastStartTag("urn:quest-com:wcf-custom-query-2-0", "query");
        // Reads the contiguous parameter elements; the end tag must follow them directly.
        object = CustomQueryImpl.JiBX_customquery_unmarshal_1_0(object, (UnmarshallingContext) context);
        ((UnmarshallingContext) context).parsePastCurrentEndTag("urn:quest-com:wcf-custom-query-2-0", "query");
        return object;
    }
}
