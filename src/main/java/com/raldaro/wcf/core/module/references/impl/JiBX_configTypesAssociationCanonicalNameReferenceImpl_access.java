/*
 * Reads an "association-canonical-name" element into an AssociationCanonicalNameReferenceImpl.
 * isPresent tests whether the parser is positioned at that element. unmarshal reuses or creates
 * the target, reads its "value" attribute at the start tag, then consumes the start tag and the
 * matching end tag.
 */
package com.raldaro.wcf.core.module.references.impl;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesAssociationCanonicalNameReferenceImpl_access implements IUnmarshaller {

  public final boolean isPresent(IUnmarshallingContext ictx)
        throws JiBXException {
    return ictx.isAt(null, "association-canonical-name");
  }

  public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {

    AssociationCanonicalNameReferenceImpl target;
    if (obj == null) {
      // With no object supplied, the target is created through the reference class's own factory
      // helper.
      target = AssociationCanonicalNameReferenceImpl.JiBX_configTypes_newinstance_1_0(null, (UnmarshallingContext) ictx);
    }
    else {
      target = (AssociationCanonicalNameReferenceImpl) obj;
    }
    ((UnmarshallingContext) ictx).parseToStartTag(null, "association-canonical-name");
    // The attribute read has to come after parseToStartTag and before parsePastStartTag, while the
    // start tag's attributes are still current.
    Object obj2 = AssociationCanonicalNameReferenceImpl.JiBX_configTypes_unmarshalAttr_1_0(target, (UnmarshallingContext) ictx);
    ((UnmarshallingContext) ictx).parsePastStartTag(null, "association-canonical-name");
    ((UnmarshallingContext) ictx).parsePastCurrentEndTag(null, "association-canonical-name");
    return obj2;
  }
}
