package com.raldaro.wcf.core.module.config;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;

import java.util.ArrayList;
import java.util.List;

import org.jibx.runtime.IAliasable;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Custom unmarshaller class to read a ConfigProperty default value
 * where the contained value can be any data type.
 */
public class ConfigPropertyDefaultMarshaller implements IUnmarshaller, IAliasable
{
    /**
     * Default list XML tag name.
     */
    private static final String LIST_ITEM = "list-item";

    /**
     * The XML namespace URI for the default value element.
     */
    private final String uri;
    /**
     * The XML local name for the default value element.
     */
    private final String localName;


    /**
     * The no-argument form matches a "default" element with no namespace.
     */
    public ConfigPropertyDefaultMarshaller()
    {
        uri = null;
        localName = "default";
    }


    /**
     * Lets the binding supply the namespace and element name this unmarshaller matches.
     */
    public ConfigPropertyDefaultMarshaller(String uri, int index, String name)
    {
        this.uri = uri;
        this.localName = name;
    }


    public boolean isPresent(IUnmarshallingContext ctx) throws JiBXException
    {
        return ctx.isAt(uri, localName);
    }


    public Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException
    {
        //setup
        UnmarshallingContext ctx = (UnmarshallingContext) ictx;
        // Moves to the element first, so the next call consumes exactly that start tag.
        ctx.parseToStartTag(uri, localName);
        ctx.parsePastStartTag(uri, localName);
        // The ConfigProperty being read sits on top of the unmarshalling stack. Each value is read
        // against it.
        final ConfigProperty property = (ConfigProperty) ictx.getStackTop();
        Object o;
        // A first child named list-item switches to list mode. The result is then always a List,
        // even with one item.
        if (ctx.isAt(uri, LIST_ITEM))
        {
            // parse list of objects
            List<Object> propertyList = new ArrayList<>();
            while (ctx.isAt(uri, LIST_ITEM))
            {
                // read past list item start
                ctx.parsePastStartTag(uri, LIST_ITEM);
                propertyList.add(ConfigDataUtils.unmarshalPropertyValue(ctx, uri, property, localName));

                // read past list item end
                ctx.parsePastEndTag(uri, LIST_ITEM);
            }
            o = propertyList;
        } else
        {
            // parse single object
            o = ConfigDataUtils.unmarshalPropertyValue(ctx, uri, property, localName);
        }

        // read past end of the element
        ctx.parsePastEndTag(uri, localName);

        return o;
    }

}
