package com.raldaro.wcf.portal.xml;

import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.XmlContext;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.portal.BaseExportDelegate;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Shared XML rendering flow (see BaseExportDelegate). Each failure writes a message element; the
 * component's element, when opened, is closed after renderComponent.
 */
public abstract class BaseXmlDelegate<T extends ViewComponent>
    extends BaseExportDelegate<T, XmlContext> implements XmlDelegate {

    /** Set to <code>true</code> while the component's element is open. */
    private boolean componentOpen;

    protected BaseXmlDelegate(T viewComponent) {
        super(viewComponent);
    }

    @Override
    protected void writeOutput(@NotNull XmlContext xmlContext, String message) throws IOException {
        writeMessage(xmlContext, message);
    }

    /**
     * Writes a message as an element of its own.
     *
     * @param xmlContext The context of the export.
     * @param message The message written.
     *
     * @throws IOException An error occurred writing the message.
     */
    protected static void writeMessage(@NotNull XmlContext xmlContext, String message) throws IOException {
        xmlContext.getOut().append("<message>").append(StringEscapeUtils.escapeXml(message)).append("</message>");
    }

    /**
     * Opens the object element of the component, typed by the component type of its view, like the object elements of the data
     * written inside it.
     *
     * @param xmlContext The context of the export.
     *
     * @throws IOException An error occurred writing the element.
     */
    protected void renderComponentStart(@NotNull XmlContext xmlContext) throws IOException {
        Writer out = xmlContext.getOut();
        View view = viewComponent.getView();
        out.append("<object type=\"");
        StringEscapeUtils.escapeXml(out, view != null ? view.getComponentId() : String.valueOf(viewComponent.getViewId()));
        out.append("\" id=\"");
        StringEscapeUtils.escapeXml(out, viewComponent.getId());
        out.append("\" label=\"");
        StringEscapeUtils.escapeXml(out, viewComponent.getTitleText(xmlContext));
        out.append("\">\n");
        componentOpen = true;
    }

    /**
     * Closes the object element opened last: a row or group the delegate wrote, or a nested component element.
     *
     * @param xmlContext The context of the export.
     *
     * @throws IOException An error occurred writing the element.
     */
    protected void renderElementEnd(@NotNull XmlContext xmlContext) throws IOException {
        xmlContext.getOut().append("</object>\n");
    }

    /**
     * Closes the component's element, once, when it is still open.
     *
     * @param xmlContext The context of the export.
     *
     * @throws IOException An error occurred writing the element.
     */
    @Override
    protected void renderComponentEnd(@NotNull XmlContext xmlContext) throws IOException {
        if (componentOpen) {
            componentOpen = false;
            renderElementEnd(xmlContext);
        }
    }
}
