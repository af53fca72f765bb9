/*
 * Renders an IteratorLayout as XML by rendering its first child view component once for each
 * element of the configured objects list. For each item the shared context receives the item under
 * the layout's key and a one-based currentItemCounter. The child is then initialised or updated,
 * and its delegate renders it. The component end is written in a finally block, so it follows the
 * start even when evaluating objects fails.
 */
package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.XmlContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.portal.xml.BaseXmlDelegate;
import com.raldaro.wcf.portal.xml.XmlDelegate;
import com.raldaro.wcf.portal.xml.XmlDelegateFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class XmlIterator
    extends BaseXmlDelegate<IteratorLayout>
{
  private static final Log LOG = LogFactory.getLog(XmlIterator.class);

  public XmlIterator(IteratorLayout viewComponent)
  {
    super(viewComponent);
  }

  @Override
  public void renderComponent(@NotNull XmlContext xmlContext)
      throws IOException
  {
    renderComponentStart(xmlContext);

    try {
      ConfigDataObject config = viewComponent.getConfiguration();
      RuntimeValue objectsRV = (RuntimeValue) config.get("objects");
      assert (objectsRV != null) : "The objects property should not be null";
      // A null value is treated as an empty list, so the child is never rendered.
      Object value  = objectsRV.getValue(xmlContext);
      if (value == null) {
        value =  Collections.emptyList();
      }
      assert value instanceof List : "The value of the objects property must be a list";
      List<?> objects = (List<?>)value;

      ViewComponent vc = viewComponent.getFirstViewComponent();
      xmlContext.pushViewComponent(vc);
      Context context;
      // In legacy mode the child keeps its own context; otherwise the XML context's context is
      // reused after the layout's own entries are copied into it.
      if (viewComponent.isLegacyContext()) {
        context = vc.getContext();
      }
      else {
        context = xmlContext.getContext();
        context.putAll(viewComponent.getContext());
      }
      String key = viewComponent.getKey();
      XmlDelegate delegate = XmlDelegateFactory.create(vc);
      // i starts at 0, so the published counter runs 1, 2, 3 for a three-item list.
      int i = 0;
      for (Iterator<?> it = objects.iterator(); it.hasNext(); i++) {
        // Set again before each item, so every item renders against the iteration context.
        xmlContext.setContext(context);
        context.put(key, it.next());
        context.put("currentItemCounter", i + 1);
        // An uninitialised child gets initContext; an initialised one only applies the context
        // changes.
        if (vc.isInitialized()) {
          vc.applyContextChanges(xmlContext, null);
        }
        else {
          vc.initContext(xmlContext);
        }
        delegate.render(xmlContext);
      }
      xmlContext.popViewComponent();
    }
    catch (RuntimeValueException rve) {
      // Evaluation failures are logged and swallowed, so the output keeps whatever was written
      // before the failure.
      LOG.warn("Error getting value of objects property", rve);
    }
    finally {
      renderComponentEnd(xmlContext);
    }
  }
}
