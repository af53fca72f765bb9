/*
 * Typed writable for a palette style; getEnvelopeStyle picks one entry of its envelopeStyles list
 * by number, cycling through the list.
 */
package com.raldaro.forge.ui.core.module.configurations;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.SimpleWritable;

import java.util.List;

public class FullPaletteStyle extends SimpleWritable
{

    private static final Type FULL_PALETTE_STYLE_TYPE = (Type)NameRegistry.getObject("forge.definitions.FullPaletteStyle");

    public FullPaletteStyle()
    {
        super(FULL_PALETTE_STYLE_TYPE);
    }


    public Writable getEnvelopeStyle(Integer emailNumber)
    {
        List<Writable> envelopeStyles = (List<Writable>)this.get("envelopeStyles");
        if (envelopeStyles == null || envelopeStyles.isEmpty())
            return this;

        // The number wraps around the list, so 5 with 3 styles selects index 2. With no styles,
        // the object itself serves as the style.
        emailNumber = emailNumber % envelopeStyles.size();

        return envelopeStyles.get(emailNumber);
    }
}
