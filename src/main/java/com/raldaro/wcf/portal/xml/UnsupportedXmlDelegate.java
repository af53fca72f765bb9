package com.raldaro.wcf.portal.xml;

import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.core.component.XmlContext;

import java.io.IOException;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Delegate for components with no CSV support. It writes one record with the unsupportedXmlOutput
 * message.
 */
public class UnsupportedXmlDelegate extends BaseXmlDelegate<ViewComponent> {

    /**
     * Construct the delegate for csv output of component.
     *
     * @param wcfComponent The WCF component to be rendered.
     */
    public UnsupportedXmlDelegate(ViewComponent wcfComponent) {
        super(wcfComponent);
    }

    @Override
    public void renderComponent(@NotNull XmlContext xmlContext) throws IOException {
        Locale locale = xmlContext.getLocale();
        // When no view is found, the record uses the view id instead of a display name.
        View view = viewComponent.getView();
        writeMessage(xmlContext, Constants.I18N.getString(locale,
            "unsupportedXmlOutput", new Object[]{view != null ?
                view.getDisplayName(locale) : viewComponent.getViewId()}));
    }

}
