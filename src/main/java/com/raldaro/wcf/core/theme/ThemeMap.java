/*
 * Holds an ordered list of ThemeGroup objects filled by the JiBX runtime. The unmarshal method
 * hands this instance to the unmarshaller registered for this class name, and the static unmarshal
 * hook appends each ThemeGroup while one is present in the input. Because the constructor is
 * private, instances come only from createThemeMap, through the new-instance hook.
 */
package com.raldaro.wcf.core.theme;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class ThemeMap implements IUnmarshallable {
    /**
     * Groups in document order. getGroups returns this list itself, not a copy.
     */
    private List<ThemeGroup> groups = new ArrayList<ThemeGroup>();

    private void addGroup(final ThemeGroup group) {
        this.groups.add(group);
    }

    protected Iterator<ThemeGroup> groupsIterator() {
        return this.groups.iterator();
    }

    public List<ThemeGroup> getGroups() {
        return this.groups;
    }

    protected static ThemeMap createThemeMap() {
        return new ThemeMap();
    }

    /**
     * Reuses the given instance when one is supplied, and otherwise creates an empty map.
     */
    public static ThemeMap JiBX_themeMapping_newinstance_1_0(final ThemeMap a_instance, final UnmarshallingContext ctx) throws JiBXException {
        if (a_instance == null) {
            return createThemeMap();
        } else {
            return a_instance;
        }
    }

    public static ThemeMap JiBX_themeMapping_unmarshal_1_0(final ThemeMap a_instance, final UnmarshallingContext ctx) throws JiBXException {
        // The instance stays tracked while its children are read, and the popObject call after the
        // loop must pair with this push.
        ctx.pushTrackedObject(a_instance);
        // Reads and appends a ThemeGroup for as long as the next element is one, so an input with
        // no groups leaves the list empty.
        while (ctx.getUnmarshaller("com.raldaro.wcf.core.theme.ThemeGroup").isPresent(ctx)) {
            a_instance.addGroup((ThemeGroup) ctx.getUnmarshaller("com.raldaro.wcf.core.theme.ThemeGroup").unmarshal(null, ctx));
        }
        ctx.popObject();
        return a_instance;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.theme.ThemeMap";
    }

    public void unmarshal(final IUnmarshallingContext ctx) throws JiBXException {
        ctx.getUnmarshaller("com.raldaro.wcf.core.theme.ThemeMap").unmarshal(this, ctx);
    }

    public String JiBX_getName() {
        return "com.raldaro.wcf.core.theme.ThemeMap";
    }

    /**
     * Names the binding factory the JiBX runtime uses for this class.
     */
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.theme.JiBX_themeMappingFactory|";

    private ThemeMap() {
        super();
    }
}
