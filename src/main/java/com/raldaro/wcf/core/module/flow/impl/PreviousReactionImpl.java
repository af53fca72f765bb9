/*
 * Describes a reaction that returns to the previous view and carries only which update to apply on
 * return. Summaries nest two localized messages: the update type's own text fills the parameter of
 * a long or a short outer message. JiBX reads the optional update attribute, defaulting to
 * nothing, and then the base reaction content. On writing, the attribute is emitted only when the
 * type is not nothing.
 */
package com.raldaro.wcf.core.module.flow.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.module.flow.PreviousReaction;
import com.raldaro.wcf.core.module.flow.PreviousUpdateType;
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
 * A reaction that returns to the previous view of the navigation history.
 */
public class PreviousReactionImpl extends ReactionImpl implements PreviousReaction, IUnmarshallable, IMarshallable
{
    /**
     * What is updated when returning to the previous view.
     */
	private PreviousUpdateType updateType = PreviousUpdateType.nothing;

    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";
	
	@NotNull
    @Override
    public ReactionType getType()
    {
        return ReactionType.previous;
    }

    @NotNull
    @Override
    public PreviousUpdateType getUpdateType()
    {
        return updateType;
    }

    @Override
    public void setUpdateType( @NotNull PreviousUpdateType updateType )
    {
        this.updateType = updateType;
    }

    @NotNull
    @Override
    public String getShortSummary( @NotNull Locale locale )
    {
        // Example: for updateType nothing, the key previousUpdateType.nothing is looked up first,
        // and its text becomes the parameter of previousLong.
        return Constants.I18N.getString( locale, "previousLong", Constants.I18N.getString( locale, "previousUpdateType." + updateType.name() ) );
    }

    @NotNull
    @Override
    public String getSummaryWithoutName( @NotNull Locale locale )
    {
        // Uses the same inner lookup as getShortSummary but with the previousShort outer message.
        return Constants.I18N.getString( locale, "previousShort", Constants.I18N.getString( locale, "previousUpdateType." + updateType.name() ) );
    }

    @Override
    public void accept( @NotNull ReactionVisitor visitor ) throws IOException
    {
        // The static type of this selects the visitor overload for previous-view reactions.
        visitor.visit( this );
    }

    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
        {
            return true;
        }
        if ( !( o instanceof PreviousReaction ) )
        {
            return false;
        }
        if ( !super.equals( o ) )
        {
            return false;
        }

        PreviousReactionImpl r = (PreviousReactionImpl)o;
        // Enum identity comparison; equals and hashCode use the same field.
        return updateType == r.updateType;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        // Example: a super hash of 5 gives 155 plus the enum's hash. Enum hash codes are
        // identity-based, so they can differ between JVM runs.
        result = 31 * result + updateType.hashCode();
        return result;
    }

    // JiBX binding hooks; the binding code looks these up by name.

    public static PreviousReactionImpl JiBX_module_newinstance_2_0( PreviousReactionImpl reaction,
            UnmarshallingContext ctx ) throws JiBXException
    {
        if ( reaction == null )
        {
            reaction = new PreviousReactionImpl();
        }
        return reaction;
    }

    public static PreviousReactionImpl JiBX_module_unmarshalAttr_2_0( PreviousReactionImpl reaction,
            UnmarshallingContext ctx ) throws JiBXException
    {
        ctx.pushTrackedObject( reaction );
        // An absent update attribute gives nothing. A name that is not a PreviousUpdateType
        // constant makes valueOf throw IllegalArgumentException.
        String updateTypeText = ctx.attributeText( null, "update", "nothing" );
        reaction.updateType = updateTypeText == null ? null : PreviousUpdateType.valueOf( updateTypeText );
        ctx.popObject();
        return reaction;
    }

    public static PreviousReactionImpl JiBX_module_unmarshal_2_0( PreviousReactionImpl reaction,
            UnmarshallingContext ctx ) throws JiBXException
    {
        ctx.pushObject( reaction );
        // This reaction has no child elements of its own, so only the shared reaction content is
        // read.
        ReactionImpl.JiBX_module_unmarshal_1_0( reaction, ctx );
        ctx.popObject();
        return reaction;
    }

    @Override
    public void unmarshal( IUnmarshallingContext ctx ) throws JiBXException
    {
        // Delegates to the unmarshaller registered in the binding under this class name.
        ctx.getUnmarshaller( "com.raldaro.wcf.core.module.flow.impl.PreviousReactionImpl" ).unmarshal( this, ctx );
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.flow.impl.PreviousReactionImpl";
    }

    @Override
    public String JiBX_getName()
    {
        return "com.raldaro.wcf.core.module.flow.impl.PreviousReactionImpl";
    }

    public static void JiBX_module_marshalAttr_2_0( PreviousReactionImpl reaction, MarshallingContext ctx )
            throws JiBXException
    {
        ctx.pushObject( reaction );
        if ( reaction.updateType != null )
        {
            String updateTypeText = reaction.updateType.toString();
            // Example: nothing is omitted and restored by the reader's default; any other type is
            // written as its text in the update attribute.
            if ( !Utility.isEqual( updateTypeText, "nothing" ) )
            {
                ctx.attribute( 0, "update", updateTypeText );
            }
        }
        ctx.popObject();
    }

    public static void JiBX_module_marshal_2_0( PreviousReactionImpl reaction, MarshallingContext ctx )
            throws JiBXException
    {
        ctx.pushObject( reaction );
        // Only the shared reaction content is written, which mirrors the unmarshal hook.
        ReactionImpl.JiBX_module_marshal_1_0( reaction, ctx );
        ctx.popObject();
    }

    @Override
    public void marshal( IMarshallingContext ctx ) throws JiBXException
    {
        ctx.getMarshaller( "com.raldaro.wcf.core.module.flow.impl.PreviousReactionImpl" ).marshal( this, ctx );
    }
}
