/*
 * Reads and writes a ReportParams object as a "report" XML element through the JiBX runtime.
 * Static helpers on ReportParams do the attribute and content work, called in the order start tag,
 * attributes, content, end tag.
 */
package com.raldaro.wcf.core.util;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_reportReportParams_access
implements IUnmarshaller, IMarshaller
{
  public final boolean isPresent(IUnmarshallingContext ctx)
    throws JiBXException
  {
    return ctx.isAt(null, "report");
  }

  /**
   * If obj is null, a new ReportParams is created first. Attributes must be read before the start
   * tag is consumed, then child content, then the end tag.
   */
  public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException
  {
    UnmarshallingContext ctx = (UnmarshallingContext)ictx;
    if (obj == null)
    {
      obj = ReportParams.JiBX_report_newinstance_1_0(null, ctx);
    }
    ReportParams inst = (ReportParams)obj;

    ctx.parseToStartTag(null, "report");

    inst = ReportParams.JiBX_report_unmarshalAttr_1_0(inst, ctx);
    ctx.parsePastStartTag(null, "report");
    inst = ReportParams.JiBX_report_unmarshal_1_0(inst, ctx);
    ctx.parsePastCurrentEndTag(null, "report");
    return inst;
  }

  public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException
  {
    // The namespace push here and the pop after the end tag must stay paired around the whole
    // element.
    ictx.pushNamespaces("com.raldaro.wcf.core.util.JiBX_reportFactory");
    MarshallingContext ctx = (MarshallingContext)ictx;
    ReportParams inst = (ReportParams)obj;
    ctx.startTagAttributes(0, "report");
    ReportParams.JiBX_report_marshalAttr_1_0(inst, ctx);
    ctx.closeStartContent();
    ReportParams.JiBX_report_marshal_1_0(inst, ctx);
    ctx.endTag(0, "report");
    ictx.popNamespaces();
  }

  public final boolean isExtension(String uri)
  {
    return uri.equals("com.raldaro.wcf.core.util.ReportParams");
  }
}
