package com.raldaro.wcf.core.module.association;

import com.raldaro.wcf.core.module.Activity;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.references.ViewReference;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Summary association identifies a (complex) icon in Summary View.
 * It uses regular context to identify the object and it's type
 * to identify the icon, it uses the Activity to resolve the
 * icon and it uses the View to draw the icon.
 */
public class SummaryAssociation extends BaseAssociation {

    /**
     * The summary component type.
     */
    public static final Type TYPE = Metadata2NamespaceLoader.getType("SummaryAssociation");
    /**
     * The name of the property containing an object type.
     */
    public static final String TYPE_PROPERTY_NAME = "objectType";
    /**
     * The name of the property containing an activity.
     */
    public static final String ACTIVITY_PROPERTY_NAME = "activity";
    /**
     * The name of the property containing a view reference.
     */
    public static final String VIEW_PROPERTY_NAME = "view";

    /**
     * Unresolvable views are logged at debug level, since getView treats them as absent.
     */
    private static final Log LOG = LogFactory.getLog(SummaryAssociation.class);

    /**
     * (De)serialization constructor.
     */
    protected SummaryAssociation() {
        this(false, null);
    }

    /**
     * Creates a new SummaryAssociation, optionally initializing it with an uuid-generated ID.
     *
     * @param setUuid if true, the ID is initialized with a generated UUID
     */
    public SummaryAssociation(final boolean setUuid) {
        this(setUuid, null);
    }

    /**
     * Creates a new SummaryAssociation.
     *
     * @param setUuid if true, the ID is initialized with a generated UUID
     * @param id      the id to use for this association
     */
    public SummaryAssociation(final boolean setUuid, final String id) {
        super(setUuid, id, TYPE, Association.Usage.summary);
    }

    /**
     * Returns null when the view is unset or unresolvable, whereas getViewRef throws when it is
     * unset.
     */
    @Nullable
    public View getView() {
       ConfigDataObject config = getConfiguration();
       ViewReference vr = (ViewReference) config.get(VIEW_PROPERTY_NAME);
       if (vr == null) {
           return null;
       }   
       try {
           return vr.getEntity();
       } catch ( DefinitionNotFoundException dnfe ) {
           LOG.debug( "Unable to find view for summary association (id=\"" + vr.getViewId() + "\").", dnfe );
           return null;
       }                 
    }

    /**
     * Used by equals and hashCode, so a missing view makes those throw as well.
     */
    @NotNull
    public ViewReference getViewRef() {
        ConfigDataObject config = getConfiguration();
        ViewReference ref = (ViewReference) config.get(VIEW_PROPERTY_NAME);
        if (ref == null) {
            throw new IllegalStateException("The displayed view must not be null");
        }
        return ref;
    }

    @NotNull
    private Type getObjectType() {
        ConfigDataObject config = getConfiguration();
        Type objType = (Type) config.get(TYPE_PROPERTY_NAME);
        if (objType == null) {
            throw new IllegalStateException("The object type must not be null");
        }
        return objType;
    }

    @NotNull
    private Activity getActivity()
    {
        Activity act = (Activity) getConfiguration().get(ACTIVITY_PROPERTY_NAME);
        if (act == null) {
            throw new IllegalStateException( "The activity must be set" );
        }
        return act;
    }

    @Override
    public void accept( @NotNull final AssociationVisitor visitor ) {
        visitor.visit( this );
    }

    @Override
    protected Object get( @NotNull final Property property, @Nullable final Locale locale, final SpecificTimeRange timeRange ) {
        String propertyName = property.getName();
        // objectType and activity are required. Reading either through get throws
        // IllegalStateException when unset, instead of returning null.
        if ( TYPE_PROPERTY_NAME.equals( propertyName ) ) {
            return getObjectType();
        } else if ( ACTIVITY_PROPERTY_NAME.equals( propertyName ) ) {
           return getActivity();
        }
        return super.get( property, locale, timeRange );
    }

    @Override
    public boolean equals( final Object obj ) {
        if ( this == obj ) {
            return true;
        } else {
            if ( !( obj instanceof SummaryAssociation ) ) {
                return false;
            }
            SummaryAssociation other = (SummaryAssociation) obj;
            // Equality compares object type and view reference on top of the base fields. Both
            // must be set, or getObjectType/getViewRef throw IllegalStateException, which also
            // applies to hashCode.
            return ( getObjectType().equals( other.getObjectType() ) &&
                     getViewRef().equals( other.getViewRef() ) &&
                     super.equals( obj ) );
        }
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Combines the same fields as equals with the usual 31 multiplier, so equal associations
        // hash alike.
        result = 31 * result + getObjectType().hashCode();
        result = 31 * result + getViewRef().hashCode();
        return result;
    }
}
