/*
 * QuestionAssociation is a tag association whose label is the question text and whose tags are
 * category references, both kept in its configuration data object. Answer and report views, domain
 * and categories are stored as references and resolved only when read; a target that cannot be
 * found is logged and read as null or skipped. areInputsSatisfied checks that each declared
 * context input has a value in the context with a matching type and list shape. The get override
 * supplies a derived "domainId", preferring the canonical domain name over the id-based reference.
 * convertDomainToCanonical rewrites an id-based domain reference into a canonical-name reference.
 */
package com.raldaro.wcf.core.module.association;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.data.support.DataSupport;
import com.raldaro.wcf.core.module.Activity;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.references.AssociationCanonicalNameReference;
import com.raldaro.wcf.core.module.references.AssociationReference;
import com.raldaro.wcf.core.module.references.ViewReference;
import com.raldaro.wcf.core.module.references.impl.AssociationCanonicalNameReferenceImpl;
import com.raldaro.wcf.core.module.references.impl.AssociationReferenceImpl;
import com.raldaro.wcf.core.module.references.impl.ViewReferenceImpl;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Question Association.
 *
 */
public class QuestionAssociation extends TagAssociation {

    /**
     * The Question type.
     */
    public static final Type TYPE = Metadata2NamespaceLoader.getType( "QuestionAssociation" );

    /**
     * Property name for the {@link #getView() view associated with answers}.
     */
    public static final String ANSWER_PROPERTY_NAME = "answerView";

    /**
     * Property name for the {@link #getReportView() view associated with reporting}.
     */
    public static final String REPORT_PROPERTY_NAME = "reportView";

    /**
     * Property name for the categories associated with the question
     */
    public static final String CATEGORIES_PROPERTY_NAME = "categories";

    /**
     * Property name for the {@link #getActivity() activity associated with the question}.
     */
    public static final String ACTIVITY_PROPERTY_NAME = "activity";

    /**
     * Property name for the {@link #getDomainID() domainID objects associated with the question}.
     */
    public static final String DOMAIN_PROPERTY_NAME = "domain";

    /**
     * Property name for the {@link #getCanonicalDomain() canonical domain objects associated with the question}.
     */
    public static final String CANONICAL_DOMAIN_PROPERTY_NAME = "canonicalDomain";

    /**
     * Property name for the {@link #getQuestionText question text}.
     */
    public static final String QUESTION_PROPERTY_NAME = "question";

    private static final Log LOG = LogFactory.getLog( QuestionAssociation.class );

    /**
     * (De)serialization constructor.
     */
    protected QuestionAssociation() {
        // Delegates with no generated UUID and a null id, so the serializer can fill in the fields
        // afterwards.
        this( false, null );
    }

    /**
     * Creates a new QuestionAssociation, optionally initializing it with an uuid-generated ID.
     * @param setUuid if true, the ID is initialized with a generated UUID
     */
    public QuestionAssociation( final boolean setUuid ) {
        this( setUuid, null );
    }

    /**
     * Creates a new QuestionAssociation that uses the question property as its label
     * and the categories property as its tags.
     *
     * @param setUuid if true, the ID is initialized with a generated UUID
     * @param id      the id to use for this association
     */
    public QuestionAssociation( final boolean setUuid, final String id ) {
        // Passing the question and categories property names makes the inherited label and tag
        // accessors, and TagAssociation's equals and hashCode, read "question" and "categories"
        // instead of "label" and "tags".
        super( setUuid, id, TYPE, Association.Usage.question, QUESTION_PROPERTY_NAME, CATEGORIES_PROPERTY_NAME);
    }

    public String getQuestionText( @NotNull ComponentContext componentContext ) {
        // The text is evaluated through PropertyAccessor with the given context; if evaluation
        // throws a RuntimeValueException, the inherited method logs a warning and returns null.
        return super.getLabelText( componentContext );
    }

    public void setQuestionText( @NotNull final Object textObj ) {
        // The raw object is stored unevaluated. Because it is the label property, changing it also
        // changes equals and hashCode, so do not change it while the instance is held in a
        // hash-based collection.
        this.getConfiguration().set( QUESTION_PROPERTY_NAME, textObj );
    }

    /**
     * Returns the view used to answer the question.
     *
     * @return a View object, or null if none is set or it cannot be found
     */
    @Nullable
    public View getView() {
        ConfigDataObject config = getConfiguration();
        // The stored value must be a ViewReference or null; any other type fails the cast.
        ViewReference vr = (ViewReference) config.get( ANSWER_PROPERTY_NAME );
        if ( vr == null ) {
            return null;
        }
        View tabView = null;
        try {
            // A reference whose view definition is missing gives null, logged only at debug level.
            tabView = vr.getEntity();
        } catch ( DefinitionNotFoundException dnfe ) {
            LOG.debug( "Unable to find view for tab (id=\"" + vr.getViewId() + "\").", dnfe );
        }             
        return tabView;
    }

    /**
     * Sets the view used to answer the question.
     *
     * @param viewId
     */
    public void setView( @Nullable String viewId ) {
        // A null id stores null, which clears any answer view set earlier.
        getConfiguration().set( ANSWER_PROPERTY_NAME, viewId == null ? null : new ViewReferenceImpl( viewId ) );
    }

    /**
     * Resolves the report view the same way as getView, returning null when it is unset or its
     * definition cannot be found.
     */
    @Nullable
    public View getReportView() {
        ConfigDataObject config = getConfiguration();
        ViewReference vr = (ViewReference) config.get( REPORT_PROPERTY_NAME );
        if ( vr == null ) {
            return null;
        }
                       
        try {
            return vr.getEntity();
        } catch ( DefinitionNotFoundException dnfe ) {
            LOG.debug( "Unable to find report view for tab (id=\"" + vr.getViewId() + "\").", dnfe );
            return null;
        }
    }

    /**
     * {@inheritDoc}
     *
     * Returns <code>true</code> if the input is compatible with all the context inputs
     * defined in this association.
     */
    @Override
    public boolean areInputsSatisfied( @NotNull final Context ctxt ) {
        // With no declared inputs the loop does not run and the method returns true. Any missing
        // context value, type mismatch or list-shape mismatch returns false at once.
        Map<String, ContextInput> inputs = getContextInputs();
        for ( String key : inputs.keySet() ) {
            ContextInput ci = inputs.get( key );
            Object value = ctxt.get( key );
            if ( value == null ) {
                return false;
            }
            Type inputType;
            TriState isList = TriState.FALSE;
            // A list is typed by the common type of its elements and marked as a list. A
            // DataObject uses its own type. Any other value uses its atomic metadata, and a value
            // without metadata gives a null type to the assignability check.
            if ( value instanceof List ) {
                inputType = TypeSupport.getCommonTypeFromObjectList( (List) value );
                isList = TriState.TRUE;
            } else if ( value instanceof DataObject ) {
                inputType = ( (DataObject) value ).getType();
            } else {
                final ValueMetaData metaData = DataSupport.getAtomicObjectMetaData( value );
                inputType = metaData == null ? null : metaData.getDataObjectType();
            }
            if ( !TypeSupport.isAssignableFrom( ci.getValueType(), inputType ) ) {
                return false;
            }
            // An INDETERMINATE input accepts both lists and single values; otherwise the shapes
            // must match. For example, an input declared with list FALSE rejects a context value
            // that is a List of matching DataObjects, because isList is then TRUE.
            if ( ( ci.getList() != TriState.INDETERMINATE ) && ( ci.getList() != isList ) ) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    public String getDomainID() {
        final ConfigDataObject config = getConfiguration();
        // Returns the stored association id without resolving the referenced domain.
        final AssociationReference ref = (AssociationReference) config.get( DOMAIN_PROPERTY_NAME );
        if ( ref != null ) {
            return ref.getAssociationId();
        }
        return null;
    }

    @Nullable
    public Activity getActivity()
    {
        // The activity is stored directly in the configuration, not as a reference, so no lookup
        // can fail here.
        return (Activity) getConfiguration().get( ACTIVITY_PROPERTY_NAME );
    }
    
    /**
     * Returns the canonical domain name
     */
    @Nullable
    public String getCanonicalDomain() {
        final ConfigDataObject config = getConfiguration();
        final AssociationCanonicalNameReference ref = (AssociationCanonicalNameReference) config.get( CANONICAL_DOMAIN_PROPERTY_NAME );
        if ( ref != null ) {
            return ref.getCanonicalName();
        }
        return null;
    }
    
    /**
     * Sets the canonical domain name
     */
     public void setCanonicalDomain( @Nullable String canonicalName ) {
         // A null name leaves any existing canonical domain in place, unlike setView, which clears
         // on null.
         if (canonicalName != null)
	         getConfiguration().set( CANONICAL_DOMAIN_PROPERTY_NAME, new AssociationCanonicalNameReferenceImpl(canonicalName) );
     }
    
    /**
     * Returns the effective domain name. Note: canonical is preferred over id based.
     */
    private String getEffectiveDomainID() {
        // If both domain forms are set, the canonical name wins; the id-based reference is used
        // only when no canonical name is stored.
        String effID = getCanonicalDomain();
        if (effID != null) {
            return effID;
        }
        return getDomainID();
    }

    @NotNull
    public List<CategoryAssociation> getCategories() {
    	ConfigDataObject config = getConfiguration();
    	// Without a configuration this returns the shared immutable empty list, so callers must
    	// not add to the result.
    	if ( config == null ) {
			return Collections.emptyList();
		}
        List<CategoryAssociation> categories = new ArrayList<CategoryAssociation>();
        List<AssociationReference> associationReferences = config.getList( CATEGORIES_PROPERTY_NAME );
        for ( AssociationReference reference : associationReferences ) {
			try {
				// A category whose definition is missing is logged at warn level and skipped, so
				// the result can be shorter than the stored reference list.
				categories.add( (CategoryAssociation) reference.getEntity() );
			} catch ( DefinitionNotFoundException dnfe ) {
				LOG.warn( "Category " + reference.getAssociationId() + " not found for association " + getFullyQualifiedId(), dnfe );
			}
		}
        return categories;
    }

    /**
     * Builds a comma-separated string of the "name" values of the resolved categories. References
     * that cannot be resolved are dropped silently, and associations of any other kind are logged
     * and skipped. For example, categories named "Disk", a missing one and "CPU" give "Disk, CPU".
     */
    public String getCategoryNames()
    {
    	ConfigDataObject config = getConfiguration();
    	if ( config == null ) {
            return "";
        }
        StringBuilder builder = new StringBuilder(64);
        List<AssociationReference> associationReferences = config.getList( CATEGORIES_PROPERTY_NAME );
        boolean first = true;
        for ( AssociationReference reference : associationReferences ) {
			try {
				Association association = reference.getEntity();
                if (association instanceof CategoryAssociation)
                {
                    ConfigDataObject cdo = association.getConfiguration();
				    // The first flag puts a separator only between appended names, never before
				    // the first one or after the last.
				    if (!first) {
					    builder.append( ", " );
				    }
                    // The cast selects append(Object), so a category without a name appends the
                    // text "null".
                    builder.append((Object) cdo.get("name"));
				    first = false;
                }
                else {
                    LOG.warn( "unexpected association usage: " +association.getUsage() + " id: " + association.getFullyQualifiedId());
                }
			} catch ( DefinitionNotFoundException dnfe ) {}
		}
        return builder.toString();
    }

    public void setCategories( @NotNull List<CategoryAssociation> categories ) {
        // Replaces the whole stored list with new references built from each category's fully
        // qualified id; an empty argument stores an empty list.
        List<AssociationReference> references = new ArrayList<AssociationReference>();
        for ( CategoryAssociation category : categories ) {
            references.add( new AssociationReferenceImpl( category.getFullyQualifiedId() ) );
        }
        ConfigDataObject config = getConfiguration();
        config.set( CATEGORIES_PROPERTY_NAME, references );
    }

    @Nullable
    public Module convertDomainToCanonical() {
        ConfigDataObject config = getConfiguration();
        AssociationReference ref = (AssociationReference) config.get( DOMAIN_PROPERTY_NAME );
        // With no id-based domain, or one that cannot be resolved, this returns null and leaves
        // the configuration unchanged.
        if ( ref == null ) {
            return null;
        }
        DomainAssociation domain;
        try {
            domain = (DomainAssociation) ref.getEntity();
        } catch ( DefinitionNotFoundException dnfe ) {
            LOG.warn( "Domain \"" + ref.getAssociationId() + "\" not found", dnfe );
            return null;
        }
        // Removing the id reference and adding the canonical-name reference both happen between
        // preLoadProperties and postLoadProperties. The canonical name is taken from the resolved
        // domain's name.
        preLoadProperties();
        config.unset( DOMAIN_PROPERTY_NAME );
        AssociationCanonicalNameReference canonRef = new AssociationCanonicalNameReferenceImpl( domain.getName() );
        config.set( CANONICAL_DOMAIN_PROPERTY_NAME, canonRef );
        postLoadProperties();
        return getModule();
    }

    @Override
    public void accept( @NotNull final AssociationVisitor visitor ) {
        // Double dispatch lets the visitor pick its QuestionAssociation-specific overload.
        visitor.visit( this );
    }

    @Override
    protected Object get( @NotNull final Property property, @Nullable final Locale locale, final SpecificTimeRange timeRange ) {
        String propertyName = property.getName();
        // "domainId" is a derived property, separate from the stored "domain" key, and answers
        // with the effective domain from getEffectiveDomainID.
        if ( "domainId".equals( propertyName ) ) {
            return getEffectiveDomainID();
        } else if (ACTIVITY_PROPERTY_NAME.equals( propertyName ) ) {
           return getActivity();
        }
        return super.get( property, locale, timeRange );
    }

    @Override
    public boolean equals( final Object obj ) {
        if ( this == obj ) {
            return true;
        } else {
            // Only adds the type check; the rest of equality is TagAssociation's base comparison
            // plus equal question text, which matches the inherited hashCode.
            if ( !( obj instanceof QuestionAssociation ) ) {
                return false;
            }
            return super.equals( obj );
        }
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean supportsPrimaryContextInput() {
        // Questions always accept a primary context input.
        return true;
    }
}
