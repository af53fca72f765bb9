/*
 * Describes a reaction that opens a view in a popup. It adds a popup type and a flag for keeping
 * the view's time stamp to the shown-view reaction state. JiBX builds and writes instances through
 * the static hooks, which handle the id, type, keep-timestamp and diagnostic attributes, then the
 * base reaction content and an optional on-view-not-found child. The defaults used when reading
 * match the values omitted when writing, with permanent as the default popup type.
 */
package com.raldaro.wcf.core.module.flow.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.flow.PopupReaction;
import com.raldaro.wcf.core.module.flow.PopupType;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.ReactionType;
import com.raldaro.wcf.core.module.flow.ReactionVisitor;

import java.io.IOException;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * A reaction that shows a view in a popup window.
 *
 * @see PopupType
 */
public class PopupReactionImpl extends ShowViewReactionImpl implements PopupReaction, IUnmarshallable, IMarshallable
{
    /**
     * Message key for the short summary; its parameter is the target view's display name.
     */
    private static final String POPUP_PARAM = "popupParam";

    /**
     * The type of popup required for this reaction.
     *
     * @see PopupType#permanent
     */
    private PopupType popupType;

    /**
     * If <code>true</code>, then opening the popup keeps the view's time stamp.
     */
    private boolean keepTimestamp;

    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

    @NotNull
    @Override
    public ReactionType getType()
    {
        return ReactionType.popup;
    }

    @Override
    public PopupType getPopupType()
    {
        return popupType;
    }

    @Override
    public void setPopupType( PopupType popupType )
    {
        this.popupType = popupType;
    }

    @Override
    public boolean isKeepTimestamp()
    {
        return keepTimestamp;
    }

    @Override
    public void setKeepTimestamp( boolean keepTimestamp )
    {
        this.keepTimestamp = keepTimestamp;
    }

    @NotNull
    @Override
    public String getShortSummary( @NotNull Locale locale )
    {
        // The inherited viewId is resolved to a localized display name and inserted as the message
        // parameter.
        return Constants.I18N.getString( locale, POPUP_PARAM, ModuleManager.getViewDisplayName( viewId, locale ) );
    }

    @Override
    public void accept( @NotNull ReactionVisitor visitor ) throws IOException
    {
        // The static type of this selects the visitor overload for popup reactions.
        visitor.visit( this );
    }

    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
        {
            return true;
        }
        if ( !( o instanceof PopupReaction ) )
        {
            return false;
        }
        if ( !super.equals( o ) )
        {
            return false;
        }

        PopupReactionImpl r = (PopupReactionImpl)o;
        // popupType is an enum, so an identity comparison is enough and also covers null on both
        // sides.
        return popupType == r.popupType && keepTimestamp == r.keepTimestamp;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        // Example: a super hash of 4 with a null popupType and keepTimestamp true gives 31*4+0 =
        // 124, then 31*124+1 = 3845.
        result = 31 * result + ( popupType != null ? popupType.hashCode() : 0 );
        result = 31 * result + ( keepTimestamp ? 1 : 0 );
        return result;
    }

    // JiBX binding hooks; the binding code looks these up by name.

    public static PopupReactionImpl JiBX_module_newinstance_3_0( PopupReactionImpl reaction, UnmarshallingContext ctx )
            throws JiBXException
    {
        if ( reaction == null )
        {
            reaction = new PopupReactionImpl();
        }
        return reaction;
    }

    public static PopupReactionImpl JiBX_module_unmarshalAttr_3_0( PopupReactionImpl reaction,
            UnmarshallingContext ctx ) throws JiBXException
    {
        ctx.pushTrackedObject( reaction );
        reaction.viewId = ctx.attributeText( null, "id" );
        // A missing type attribute yields permanent. Text that is not a PopupType constant name
        // makes valueOf throw IllegalArgumentException.
        String popupTypeText = ctx.attributeText( null, "type", "permanent" );
        reaction.popupType = popupTypeText == null ? null : PopupType.valueOf( popupTypeText );
        reaction.keepTimestamp = ctx.attributeBoolean( null, "keep-timestamp", false );
        reaction.diagnostic = ctx.attributeBoolean( null, "diagnostic", false );
        ctx.popObject();
        return reaction;
    }

    public static PopupReactionImpl JiBX_module_unmarshal_3_0( PopupReactionImpl reaction, UnmarshallingContext ctx )
            throws JiBXException
    {
        ctx.pushObject( reaction );
        ReactionImpl.JiBX_module_unmarshal_1_0( reaction, ctx );
        // Unlike the next-page reaction there is no on-null child here; the view-not-found
        // fallback is the only optional content.
        if ( ctx.isAt( null, "on-view-not-found" ) )
        {
            ctx.parsePastStartTag( null, "on-view-not-found" );
            reaction.onViewNotFound = (Reaction)ctx.unmarshalElement();
            ctx.parsePastCurrentEndTag( null, "on-view-not-found" );
        }
        ctx.popObject();
        return reaction;
    }

    @Override
    public void unmarshal( IUnmarshallingContext ctx ) throws JiBXException
    {
        // Delegates to the unmarshaller registered in the binding under this class name.
        ctx.getUnmarshaller( "com.raldaro.wcf.core.module.flow.impl.PopupReactionImpl" ).unmarshal( this, ctx );
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.flow.impl.PopupReactionImpl";
    }

    @Override
    public String JiBX_getName()
    {
        return "com.raldaro.wcf.core.module.flow.impl.PopupReactionImpl";
    }

    public static void JiBX_module_marshalAttr_3_0( PopupReactionImpl reaction, MarshallingContext ctx )
            throws JiBXException
    {
        ctx.pushObject( reaction );
        MarshallingContext context = ctx.attribute( 0, "id", reaction.viewId );
        // A null popupType writes no attribute, so it reads back as permanent rather than null.
        if ( reaction.popupType != null )
        {
            String popupTypeText = reaction.popupType.toString();
            // Example: permanent is omitted because the reader supplies it; any other type is
            // written as its text.
            if ( !Utility.isEqual( popupTypeText, "permanent" ) )
            {
                context = context.attribute( 0, "type", popupTypeText );
            }
        }
        boolean keepTimestamp = reaction.keepTimestamp;
        // false is omitted and restored by the reader's default of false.
        if ( keepTimestamp )
        {
            context = context.attribute( 0, "keep-timestamp", Utility.serializeBoolean( keepTimestamp ) );
        }
        boolean diagnostic = reaction.diagnostic;
        if ( diagnostic )
        {
            context.attribute( 0, "diagnostic", Utility.serializeBoolean( diagnostic ) );
        }
        ctx.popObject();
    }

    public static void JiBX_module_marshal_3_0( PopupReactionImpl reaction, MarshallingContext ctx )
            throws JiBXException
    {
        ctx.pushObject( reaction );
        ReactionImpl.JiBX_module_marshal_1_0( reaction, ctx );
        if ( reaction.onViewNotFoundTest() )
        {
            MarshallingContext context = ctx.startTag( 0, "on-view-not-found" );
            ( (IMarshallable)reaction.onViewNotFound ).marshal( ctx );
            context.endTag( 0, "on-view-not-found" );
        }
        ctx.popObject();
    }

    @Override
    public void marshal( IMarshallingContext ctx ) throws JiBXException
    {
        ctx.getMarshaller( "com.raldaro.wcf.core.module.flow.impl.PopupReactionImpl" ).marshal( this, ctx );
    }
}
