package com.raldaro.wcf.portal.xml;

import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.core.component.XmlContext;

import java.io.IOException;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Fallback delegate. It still passes through the base view, permission, progress and data checks,
 * then writes one record with the errorCreatingView message and the view id.
 */
public class ErrorXmlDelegate extends BaseXmlDelegate<ViewComponent> {

    /**
     * Construct the delegate for csv output of component.
     *
     * @param wcfComponent The WCF component to be rendered.
     */
    public ErrorXmlDelegate(ViewComponent wcfComponent) {
        super(wcfComponent);
    }

    @Override
    public void renderComponent(@NotNull XmlContext xmlContext) throws IOException {
        Locale locale = xmlContext.getLocale();
        writeMessage(xmlContext, Constants.I18N.getString(locale,
            "errorCreatingView", new Object[]{viewComponent.getViewId()}));
    }

}
