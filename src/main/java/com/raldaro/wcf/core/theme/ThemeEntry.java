package com.raldaro.wcf.core.theme;

import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * A Theme entry encapsulates information from a include(s)/artifact(s) .theme config file.
 */
public class ThemeEntry implements IUnmarshallable {

    /**
     * The JiBX binding factory list.
     */
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.theme.JiBX_themeMappingFactory|";

    /**
     * The name of the theme entry.
     */
    private String key;

    /**
     * The component defined on the theme entry.
     */
    private String component;

    /**
     * The style path defined on the theme entry.
     */
    private String style;

    /**
     * The artifact path assigned to the theme entry.
     */
    private String path;

    /**
     * Default class constructor.
     */
    ThemeEntry() {
    }

    /**
     * Get the theme entries key.
     *
     * @return the key.
     */
    public String getKey() {
        return key;
    }

    /**
     * Get the theme entries component reference.
     *
     * @return the component.
     */
    public String getComponent() {
        return component;
    }

    /**
     * Get the theme entries style reference.
     *
     * @return the style.
     */
    public String getStyle() {
        return style;
    }

    /**
     * Get the theme entries path.
     *
     * @return the path.
     */
    public String getPath() {
        return path;
    }

    /**
     * The JiBX unmarshal should create a new instance-space of the current class.  Use the current instance value
     * or create a new instance.
     *
     * @param value the class instance to validate and use if not null
     * @return returns the passed instance or created instance of passed is null.
     * @throws JiBXException declared by the JiBX binding contract.
     */
    public static ThemeEntry JiBX_themeMapping_newinstance_1_0(ThemeEntry value,
                                                               UnmarshallingContext context) throws JiBXException {

        // if there is a current value to unmarshal then use it
        if (value == null) {
            // A new entry is created only when none is given; unmarshal passes this so that the
            // existing object is filled.
            value = new ThemeEntry();
        }

        return value;
    }

    /**
     * Parse the xml override elements and properties/attributes.
     *
     * @param value   the ThemeEntry instance which was either created in <code>JiBX_themeMapping_newinstance_1_0</code>
     *                or a new instance was passed into the unmarshal process.
     * @param context the parsing context.
     * @return the passed value type.
     * @throws JiBXException if a required attribute is missing or cannot be read.
     */
    public static ThemeEntry JiBX_themeMapping_unmarshalAttr_1_0(ThemeEntry value,
                                                                 UnmarshallingContext context) throws JiBXException {

        // tell the context we are parsing something
        context.pushTrackedObject(value);

        // Key, style and path use the two-argument form, which throws JiBXException when the
        // attribute is absent. Component passes a null default and so is optional.
        value.key = context.attributeText(null, "key");
        value.component = context.attributeText(null, "component", null);
        value.style = context.attributeText(null, "style");
        // If a required attribute is missing, the exception leaves before popObject, so the
        // tracked object stays pushed.
        value.path = context.attributeText(null, "path");

        // tell the context we are completing parsing something
        context.popObject();

        return value;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.theme.ThemeEntry";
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
            .getUnmarshaller("com.raldaro.wcf.core.theme.ThemeEntry").unmarshal(this, context);
    }

    /**
     * JiBX binding name.
     *
     * @return the binding name
     */
    public String JiBX_getName() {
        // This is the same string used in every getUnmarshaller lookup for this class.
        return "com.raldaro.wcf.core.theme.ThemeEntry";
    }

}
