package com.raldaro.wcf.compatibility4.dataaccess;

import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.wcf.data.wcfdo.DataObject;

import org.jetbrains.annotations.NotNull;

/**
 * Maps Legacy WCF types and objects to Mystique equivalents. getType never returns null; unmapped
 * types come back as StandardType.UNKNOWN, which createDataObjectWrapper checks for.
 */
public interface TypeCompatibilityHelper
{
    /**
     * Return a Mystique type for the given Legacy WCF type
     *
     * @param type  The Legacy WCF type to map
     * @return      The Mystique type
     */
    @NotNull Type getType(@NotNull final com.raldaro.wcf.data.wcfdo.Type type);

    /**
     * Return an enum value for the given DataObject enum object
     *
     * @param object    The enum object
     * @return          The Mystique Structure for the enum
     */
    @NotNull Structure getEnumValue(@NotNull final DataObject object);

    /**
     * Return a unit instance for the given DataObject unit object
     *
     * @param object    The unit object
     * @return          The Mystique Structure for the unit
     */
    @NotNull Structure getUnitInstance(@NotNull final DataObject object);

    /**
     * Given a DataObject which should be a mapped as a Resolvable, return the object's name
     *
     * @param object    The object
     * @return          The object's name
     */
    @NotNull String getResolvableName(@NotNull DataObject object);
}
