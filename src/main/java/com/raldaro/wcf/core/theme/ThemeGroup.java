package com.raldaro.wcf.core.theme;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * A ThemeGroup provides a grouping of one or more ThemeEntry instances.
 */
public class ThemeGroup implements IUnmarshallable {

    /**
     * The JiBX binding factory list.
     */
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.theme.JiBX_themeMappingFactory|";

    /**
     * The theme group identity key.
     */
    private String key;

    /**
     * The theme group type, e.g. include/artifact.
     */
    private String type;

    /**
     * Is the groups elements selectable as a theme.
     */
    private boolean selectable = true;

    /**
     * Group elements if visible, have a display name.
     */
    private String displayName;

    /**
     * The individual ThemeEntry(s) for this group.
     */
    private List<ThemeEntry> entries = new ArrayList<ThemeEntry>();

    /**
     * Default class constructor.
     */
    ThemeGroup() {
    }

    /**
     * Add the deserialized theme entry to this group.
     *
     * @param themeEntry theme entry to add.
     */
    private void addEntry(ThemeEntry themeEntry) {
        // Entries are appended in document order, and duplicates are kept.
        entries.add(themeEntry);
    }

    /**
     * Get an iterator on the theme entries.
     *
     * @return the iterator.
     */
    protected Iterator<ThemeEntry> entriesIterator() {
        // The iterator runs over the live list, so removing through it removes from the group.
        return entries.iterator();
    }

    /**
     * Gets the group key value.
     *
     * @return the key.
     */
    public String getKey() {
        return key;
    }

    /**
     * Gets the group type, e.g. include/artifact.
     *
     * @return the type.
     */
    public String getType() {
        return type;
    }

    /**
     * Indicates if the elements are selectable as a theme.
     *
     * @return the selectable flag.
     */
    public boolean isSelectable() {
        return selectable;
    }

    /**
     * The name for the theme, obtained from the group.
     *
     * @return the group display name.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * The theme elements within this group.
     *
     * @return the theme elements.
     */
    public List<ThemeEntry> getEntries() {
        // This returns the list itself, not a copy, so changes made by the caller change the
        // group.
        return entries;
    }

    /**
     * Sets the key for the group.
     *
     * @param key the key to set.
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Sets the group type.
     *
     * @param type the group type.
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Sets the display name for the theme when shown in the UI.
     *
     * @param displayName the display name.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * set flag to indicate that the elements should be treated as selectable.
     *
     * @param selectable the selectable flag.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * The JiBX unmarshal should create a new instance-space of the current class.  Use the current instance value
     * or create a new instance.
     *
     * @param value the class instance to validate and use if not null
     * @return returns the passed instance or created instance of passed is null.
     * @throws JiBXException declared by the JiBX binding contract.
     */
    public static ThemeGroup JiBX_themeMapping_newinstance_1_0(ThemeGroup value,
                                                                UnmarshallingContext context) throws JiBXException {

        // if there is a current value to unmarshal then use it
        if (value == null) {
            // A new group is created only when none is given; unmarshal passes this so that the
            // existing object is filled.
            value = new ThemeGroup();
        }

        return value;
    }

    /**
     * Parse the xml override elements and properties/attributes.
     *
     * @param value   the ThemeGroup instance which was either created in <code>JiBX_themeMapping_newinstance_1_0</code>
     *                or a new instance was passed into the unmarshal process.
     * @param context the parsing context.
     * @return the passed value type.
     * @throws JiBXException if a required attribute is missing or cannot be read.
     */
    public static ThemeGroup JiBX_themeMapping_unmarshalAttr_1_0(ThemeGroup value,
                                                                  UnmarshallingContext context) throws JiBXException {

        // tell the context we are parsing something
        context.pushTrackedObject(value);

        // Both key and type use the required two-argument form and throw JiBXException when
        // absent.
        value.key = context.attributeText(null, "key");
        value.type = context.attributeText(null, "type");

        // tell the context we are completing parsing something
        context.popObject();

        return value;
    }

    /**
     * Parses the theme group elements which is one or more ThemeEntry elements.
     *
     * @param value   the ThemeGroup instance which was either created in <code>JiBX_themeMapping_newinstance_1_0</code>
     *                or a new instance was passed into the unmarshal process.
     * @param context the parsing context.
     * @return the passed value type.
     * @throws JiBXException if a theme entry element cannot be parsed.
     */
    public static ThemeGroup JiBX_themeMapping_unmarshal_1_0(ThemeGroup value,
                                                              UnmarshallingContext context) throws JiBXException {

        // tell the context we are parsing something
        context.pushObject(value);

        // parse the group elements which are custom theme entry elements
        while (((IUnmarshallingContext)context).getUnmarshaller("com.raldaro.wcf.core.theme.ThemeEntry").isPresent((IUnmarshallingContext)context)) {
            // Passing null makes the entry unmarshaller create a new ThemeEntry for each element.
            value.addEntry((ThemeEntry)((IUnmarshallingContext)context).getUnmarshaller("com.raldaro.wcf.core.theme.ThemeEntry")
                                           .unmarshal(null, (IUnmarshallingContext)context));
        }

        // tell the context we are completing parsing something
        context.popObject();

        return value;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.theme.ThemeGroup";
    }

    /**
     * JiBX <code>unmarshal</code> entry point for unmarshaling the root object.
     *
     * @param context the unmarshaling context.
     * @throws JiBXException if the root object value is not the expected object type.
     */
    @Override
    public void unmarshal(IUnmarshallingContext context) throws JiBXException {
        context
            .getUnmarshaller("com.raldaro.wcf.core.theme.ThemeGroup").unmarshal(this, context);
    }

    /**
     * JiBX binding name.
     *
     * @return the binding name
     */
    public String JiBX_getName() {
        return "com.raldaro.wcf.core.theme.ThemeGroup";
    }

}
