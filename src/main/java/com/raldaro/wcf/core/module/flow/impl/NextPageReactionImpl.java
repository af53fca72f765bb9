/*
 * Describes a navigation step that shows a view as the next page. It extends the shown-view
 * reaction with options to reset the history, to name a restart point, and to nest a fallback
 * reaction for missing inputs. JiBX builds instances from XML in three steps. The newinstance hook
 * supplies the object, the attribute hook fills id, reset-history, restart-id and diagnostic, and
 * the content hook reads the base reaction content followed by the optional on-null and
 * on-view-not-found children. Marshalling follows the same split and writes attributes only when
 * they differ from the defaults the reader applies, so a written element reads back into an equal
 * object.
 */
package com.raldaro.wcf.core.module.flow.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.flow.NextPageReaction;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.ReactionType;
import com.raldaro.wcf.core.module.flow.ReactionVisitor;

import java.io.IOException;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * A reaction that switches to another view as the next page of the navigation history.
 */
public class NextPageReactionImpl extends ShowViewReactionImpl implements NextPageReaction, IUnmarshallable,
        IMarshallable
{
    /**
     * The key of the message to be displayed as short summary.
     */
    private static final String NEXT_PAGE_PARAM = "nextPageParam";

    /**
     * If <code>true</code>, then the user's history of views is reset.
     */
    private boolean resetHistory;

    /**
     * The ID of the restart point, or <code>null</code> if none is set.
     */
    private String restartId;

    /**
     * The reaction to trigger when inputs needed by this reaction are missing.
     */
    private Reaction onMissingInputs;

    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

    @NotNull
    @Override
    public ReactionType getType()
    {
        return ReactionType.nextPage;
    }

    @Override
    public boolean isResetHistory()
    {
        return resetHistory;
    }

    @Override
    public void setResetHistory( boolean resetHistory )
    {
        this.resetHistory = resetHistory;
    }

    @Nullable
    @Override
    public String getRestartId()
    {
        return restartId;
    }

    @Override
    public void setRestartId( String restartId )
    {
        this.restartId = restartId;
    }

    @Override
    public Reaction getOnMissingInputs()
    {
        return onMissingInputs;
    }

    @Override
    public void setOnMissingInputs( Reaction onMissingInputs )
    {
        this.onMissingInputs = onMissingInputs;
    }

    @NotNull
    @Override
    public String getShortSummary( @NotNull Locale locale )
    {
        // The view ID comes from the inherited viewId field and is resolved to a localized display
        // name before it is inserted into the message.
        return Constants.I18N.getString( locale, NEXT_PAGE_PARAM, ModuleManager.getViewDisplayName( viewId, locale ) );
    }

    @Override
    public void accept( @NotNull ReactionVisitor visitor ) throws IOException
    {
        // Passing this with its static type picks the visitor overload for next-page reactions at
        // compile time, so each reaction class declares its own accept.
        visitor.visit( this );
    }

    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
        {
            return true;
        }
        if ( !( o instanceof NextPageReaction ) )
        {
            return false;
        }
        // The superclass compares the shared view-reaction state before the fields declared here
        // are checked.
        if ( !super.equals( o ) )
        {
            return false;
        }

        NextPageReactionImpl r = (NextPageReactionImpl)o;
        // Null-safe comparisons: two null restart IDs count as equal, and so do two null fallback
        // reactions. The fields match those used in hashCode.
        return resetHistory == r.resetHistory &&
                ( restartId == null ? r.restartId == null : restartId.equals( r.restartId ) ) &&
                ( onMissingInputs == null ? r.onMissingInputs == null : onMissingInputs.equals( r.onMissingInputs ) );
    }

    @Override
    public int hashCode()
    {
        // Example: a super hash of 7 with resetHistory true and both references null gives 31*7+1
        // = 218, then 6758, then 209498.
        int result = super.hashCode();
        result = 31 * result + ( resetHistory ? 1 : 0 );
        result = 31 * result + ( restartId != null ? restartId.hashCode() : 0 );
        result = 31 * result + ( onMissingInputs != null ? onMissingInputs.hashCode() : 0 );
        return result;
    }

    private boolean onMissingInputsTest()
    {
        // Used by the marshal hook to decide whether to write the on-null element at all.
        return onMissingInputs != null;
    }

    // JiBX binding hooks; the binding code looks these up by name.

    public static NextPageReactionImpl JiBX_module_newinstance_3_0( NextPageReactionImpl reaction,
            UnmarshallingContext ctx ) throws JiBXException
    {
        // An instance handed in by JiBX is reused; otherwise a fresh object with all fields at
        // their defaults is created.
        if ( reaction == null )
        {
            reaction = new NextPageReactionImpl();
        }
        return reaction;
    }

    public static NextPageReactionImpl JiBX_module_unmarshalAttr_3_0( NextPageReactionImpl reaction,
            UnmarshallingContext ctx ) throws JiBXException
    {
        // The object stays pushed while its attributes are read and is popped before returning,
        // which keeps the context's object stack balanced.
        ctx.pushTrackedObject( reaction );
        // id is read without a default, unlike the optional attributes below, whose defaults match
        // the values the marshal hook leaves out.
        reaction.viewId = ctx.attributeText( null, "id" );
        reaction.resetHistory = ctx.attributeBoolean( null, "reset-history", false );
        reaction.restartId = ctx.attributeText( null, "restart-id", null );
        reaction.diagnostic = ctx.attributeBoolean( null, "diagnostic", false );
        ctx.popObject();
        return reaction;
    }

    public static NextPageReactionImpl JiBX_module_unmarshal_3_0( NextPageReactionImpl reaction,
            UnmarshallingContext ctx ) throws JiBXException
    {
        ctx.pushObject( reaction );
        // The base reaction content comes first. The two optional children must follow in this
        // order, which is the order the marshal hook writes them.
        ReactionImpl.JiBX_module_unmarshal_1_0( reaction, ctx );
        if ( ctx.isAt( null, "on-null" ) )
        {
            ctx.parsePastStartTag( null, "on-null" );
            // The single element inside on-null is unmarshalled by whichever binding matches its
            // name, then cast to Reaction.
            reaction.onMissingInputs = (Reaction)ctx.unmarshalElement();
            ctx.parsePastCurrentEndTag( null, "on-null" );
        }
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
        ctx.getUnmarshaller( "com.raldaro.wcf.core.module.flow.impl.NextPageReactionImpl" ).unmarshal( this, ctx );
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.flow.impl.NextPageReactionImpl";
    }

    @Override
    public String JiBX_getName()
    {
        return "com.raldaro.wcf.core.module.flow.impl.NextPageReactionImpl";
    }

    public static void JiBX_module_marshalAttr_3_0( NextPageReactionImpl reaction, MarshallingContext ctx )
            throws JiBXException
    {
        ctx.pushObject( reaction );
        // id is always written; the attributes after it appear only when they are not at their
        // defaults.
        MarshallingContext context = ctx.attribute( 0, "id", reaction.viewId );
        boolean resetHistory = reaction.resetHistory;
        // Example: when resetHistory is false nothing is written, and the reader's default of
        // false restores it.
        if ( resetHistory )
        {
            context = context.attribute( 0, "reset-history", Utility.serializeBoolean( resetHistory ) );
        }
        // A null restartId writes no attribute and reads back as null.
        if ( reaction.restartId != null )
        {
            context = context.attribute( 0, "restart-id", reaction.restartId );
        }
        boolean diagnostic = reaction.diagnostic;
        if ( diagnostic )
        {
            context.attribute( 0, "diagnostic", Utility.serializeBoolean( diagnostic ) );
        }
        ctx.popObject();
    }

    public static void JiBX_module_marshal_3_0( NextPageReactionImpl reaction, MarshallingContext ctx )
            throws JiBXException
    {
        ctx.pushObject( reaction );
        ReactionImpl.JiBX_module_marshal_1_0( reaction, ctx );
        if ( reaction.onMissingInputsTest() )
        {
            // The nested reaction must implement IMarshallable for this cast; it writes its own
            // element between the on-null tags.
            MarshallingContext context = ctx.startTag( 0, "on-null" );
            ( (IMarshallable)reaction.onMissingInputs ).marshal( ctx );
            context.endTag( 0, "on-null" );
        }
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
        ctx.getMarshaller( "com.raldaro.wcf.core.module.flow.impl.NextPageReactionImpl" ).marshal( this, ctx );
    }
}
