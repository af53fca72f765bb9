/*
 * Reads and writes a Favourites object as a favourites element through static helpers on
 * Favourites. Unmarshalling creates an instance when none is passed, reads attributes while the
 * parser is on the start tag, then reads the content, then consumes the end tag. Marshalling
 * writes in the same order under a pushed namespace set and also declares the xsi prefix on the
 * start tag.
 */
package com.raldaro.wcf.core.settings;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_userFavouritesFavourites_access implements IUnmarshaller, IMarshaller {
    
    /* (non-Javadoc)
     * @see org.jibx.runtime.IUnmarshaller#isPresent(org.jibx.runtime.IUnmarshallingContext)
     */
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        // True only when the parser is positioned at a favourites start tag.
        return ctx.isAt(null, "favourites");
    }
    
    /* (non-Javadoc)
     * @see org.jibx.runtime.IUnmarshaller#unmarshal(java.lang.Object, org.jibx.runtime.IUnmarshallingContext)
     */
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        if (obj == null) {
            // A null target asks for a new instance from the static factory helper.
            obj = Favourites.JiBX_userFavourites_newinstance_1_0(null, (UnmarshallingContext)ictx);
        }
        Favourites value = (Favourites)obj;
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        ctx.parseToStartTag(null, "favourites");
        // Attributes have to be read before parsePastStartTag leaves the start tag.
        value = Favourites.JiBX_userFavourites_unmarshalAttr_1_0(value, ctx);
        ctx.parsePastStartTag(null, "favourites");
        value = Favourites.JiBX_userFavourites_unmarshal_1_0(value, ctx);
        ctx.parsePastCurrentEndTag(null, "favourites");
        return value;
    }
    
    /* (non-Javadoc)
     * @see org.jibx.runtime.IMarshaller#marshal(java.lang.Object, org.jibx.runtime.IMarshallingContext)
     */
    public final void marshal(Object obj, IMarshallingContext mctx) throws JiBXException {
        mctx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_userFavouritesFactory");
        Favourites value = (Favourites)obj;
        MarshallingContext ctx = (MarshallingContext)mctx;
        String[] prefixes = { "xsi" };
        // Declares prefix xsi for namespace index 2 of the pushed set; the index and prefix arrays
        // pair up by position. Index 0 leaves the element itself unqualified.
        ctx.startTagNamespaces(0, "favourites", new int[] { 2 }, prefixes);
        Favourites.JiBX_userFavourites_marshalAttr_1_0(value, ctx);
        ctx.closeStartContent();
        Favourites.JiBX_userFavourites_marshal_1_0(value, ctx);
        ctx.endTag(0, "favourites");
        mctx.popNamespaces();
    }
    
    /* (non-Javadoc)
     * @see org.jibx.runtime.IMarshaller#isExtension(java.lang.String)
     */
    public final boolean isExtension(String type) {
        // Only the exact Favourites class name matches.
        if (!type.equals("com.raldaro.wcf.core.settings.Favourites")) {
            return false;
        }
        return true;
    }
}
