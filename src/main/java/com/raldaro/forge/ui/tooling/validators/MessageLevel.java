/*
 * Gives the three message severities, each linked lazily to the structure of the same name inside
 * the MessageLevel type of the tooling namespace. Message exposes that structure as its "level"
 * property.
 */
package com.raldaro.forge.ui.tooling.validators;

import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.tooling.Constants;

import org.jetbrains.annotations.NotNull;

public enum MessageLevel
{
    ERROR,
    WARNING,
    INFO;

    public static final Type TYPE = (Type) Constants.NAMESPACE.getObject("MessageLevel");
    private Structure dataObject;


    @NotNull
    public Structure getDataObject()
    {
        // Looked up on first call by the constant's name and cached on the constant. The assert
        // only runs when assertions are enabled.
        if (dataObject == null)
        {
            dataObject = (Structure) TYPE.get(name());
            assert dataObject != null : "Missing message level in the namespace: " + name();
        }
        return dataObject;
    }
}
