/*
 * A theme object read from a palette node. It records the node's name and reaches its nested hole
 * and envelope palettes through the inherited get lookup.
 */
package com.raldaro.wcf.core.theme;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.theme.PaletteEntry;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.data.support.HasMetaData;
import com.raldaro.wcf.core.data.support.ValueMetaDataImpl;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

class PaletteEntryImpl extends ThemeObjectImpl implements PaletteEntry, HasMetaData {

    /**
     * The name for the color or multi-palette
     */
    protected String name;

    protected PaletteEntryImpl() {
    }


    public PaletteEntryImpl(Theme root, String component, Object node, List<Object> parents) {
        super(root, component, node, parents);

        //
        // Get the name attribute if we can
        //
        if (node instanceof Element) {
            // A node that is not a JDOM Element leaves name null, and so does an Element without a
            // name attribute.
            name = ((Element)node).getAttributeValue("name");
        }
    }

    public PaletteEntryImpl getHolePaletteEntry() {
        // The cast throws ClassCastException if the stored object has another type. A null value
        // passes through as null.
        return (PaletteEntryImpl)get("hole-palette");
    }

    public PaletteEntry getEnvelopePaletteEntry() {
        return (PaletteEntry)get("envelope-palette");
    }

    public String getName() {
        return name;
    }

    @NotNull
    @Override
    public ValueMetaData getMetaData(@NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider metaDataProvider) {
        // The context and provider are not consulted, so every entry reports the same
        // palette-entry type.
        return new ValueMetaDataImpl(TypeRegistry.WCF_PALETTE_ENTRY);
    }
}
