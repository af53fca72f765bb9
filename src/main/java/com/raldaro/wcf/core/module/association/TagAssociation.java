package com.raldaro.wcf.core.module.association;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A tag association is one that uses a text label and a collection
 * of string tags.
 */
public abstract class TagAssociation extends BaseAssociation {

    /**
     * Label property name (Localized String)
     *
     * <p/>
     * This is the name used for the button or link in the GUI.
     */
    public static final String LABEL_PROPERTY_NAME = "label";

    /**
     * Tags property name (List of Strings).
     */
    public static final String TAGS_PROPERTY_NAME = "tags";

    private static final Log LOG = LogFactory.getLog(TagAssociation.class);

    /**
     * The property name where the label text is stored.
     */
    private String labelPropertyName = LABEL_PROPERTY_NAME;

    /**
     * The property name where the list of tags is stored.
     */
    private String tagsPropertyName = TAGS_PROPERTY_NAME;

    /**
     * Creates a new tag association, optionally initializing it with an uuid-generated ID.  Initializes the label
     * and tags property names to "label" and "tags" respectively.
     *
     * @param setUuid true if a UUID should be generate
     * @param id the id to use
     * @param type the association type
     * @param usage the usage
     */
    protected TagAssociation(final boolean setUuid, @Nullable final String id, @NotNull final Type type,
            @NotNull final Association.Usage usage) {
        super(setUuid, id, type, usage);
    }

    /**
     * Creates a new TagAssociation, optionally initializing it with an uuid-generated ID.  Also initializes the
     * label property name and tags property name to the values provided.
     *
     * @param setUuid if true, the ID is initialized with a generated UUID
     * @param id      the id to use for this association
     */
    protected TagAssociation( final boolean setUuid, @Nullable final String id, @NotNull final Type type,
            @NotNull final Association.Usage usage, @NotNull final String labelPropertyName, @NotNull final String tagsPropertyName ) {
        super( setUuid, id, type, usage );
        // Subclasses can redirect label and tags to other property names. The two-name constructor
        // above keeps "label" and "tags".
        this.labelPropertyName = labelPropertyName;
        this.tagsPropertyName = tagsPropertyName;
    }

    /**
     * Returns the raw label value of this association as stored in its configuration.
     *
     * @return the label of this association, or null if none is set
     */
    protected Object getLabelText() {
        ConfigDataObject config = getConfiguration();
        return config.get( labelPropertyName );
    }

    public String getLabelText( @NotNull final ComponentContext componentContext ) {
        try {
            // Evaluates the label, which may be a runtime expression. It returns null after a
            // warning if evaluation fails.
            return PropertyAccessor.getString( componentContext, getConfiguration(), labelPropertyName );
        } catch ( RuntimeValueException rve ) {
            LOG.warn( "Error evaluating association text", rve );
            return null;
        }
    }

    public String getTags() {
        ConfigDataObject config = getConfiguration();
        List<String> tags = config.getList( tagsPropertyName );
        StringBuilder tagBuilder = new StringBuilder( 64 );
        boolean first = true;
        // Tags are joined with ", " between entries; an empty list gives "".
        for ( String tag : tags ) {
            if ( !first ) {
                tagBuilder.append( ", " );
            }
            tagBuilder.append( tag );
            first = false;
        }
        return tagBuilder.toString();
    }

    @Override
    protected Object get( @NotNull final Property property, @Nullable final Locale locale, final SpecificTimeRange timeRange ) {
        String propertyName = property.getName();
        if ( TAGS_PROPERTY_NAME.equals( propertyName ) ) {
            // A "tags" request returns the list stored under tagsPropertyName, e.g. "categories"
            // for QuestionAssociation. It returns null when there is no configuration.
            return configuration == null ? null : configuration.getList( tagsPropertyName );
        }

        return super.get( property, locale, timeRange );
    }

    @Override
    public boolean equals( final Object obj ) {
        if ( this == obj ) {
            return true;
        } else {
            if ( !( obj instanceof TagAssociation ) ) {
                return false;
            }
            TagAssociation other = (TagAssociation) obj;
            Object text = getLabelText();
            // Labels are compared as raw stored values, not evaluated text, so equality needs no
            // component context.
            return ( super.equals( obj ) && ( text == null ? other.getLabelText() == null : text.equals( other.getLabelText() ) ) );
        }
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Uses the same raw label as equals; a null label contributes 0.
        result = 31 * result + ( getLabelText() != null ? getLabelText().hashCode() : 0 );
        return result;
    }

}
