/*
 * Lists the known activities and ties each constant to the instance of the Activity metadata type
 * whose name equals the constant's name. The display name and description are read from that data
 * object as localized values for the given locale.
 */
package com.raldaro.wcf.core.module;

import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Represents activities and provides a static way of looking up activity definitions.
 */
public enum Activity {
    monitoring,
    chargeback,
    capacityPlanning;

    public static final Type TYPE = Metadata2NamespaceLoader.getType("Activity");


    private DataObject dataObject;


    public String getDisplayName(@NotNull Locale locale) {
        return (String)getDataObject().getLocalizedValue("name", locale, SpecificTimeRange.getInstance());
    }

    public String getDescription(@NotNull Locale locale) {
        return (String)getDataObject().getLocalizedValue("description", locale, SpecificTimeRange.getInstance());
    }

    public DataObject getDataObject() {
        // The lookup result is cached in the field; if the instance is missing and assertions are
        // disabled, null is cached and the lookup is repeated on the next call.
        if (dataObject == null) {
            dataObject = TYPE.getInstance(this.name());
            assert dataObject != null : "Missing activity in the metadata namespace: " + this.name();
        }

        return dataObject;
    }

}
