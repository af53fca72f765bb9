/*
 * Builds a unit identifier of the form UnitGroup.<group>:Unit.<unit>, writing none for a null
 * group or unit, so Mass and kg give UnitGroup.Mass:Unit.kg.
 */
package com.raldaro.wcf.datasupport.util;

public class UnitUtils {

    //~ Constructors .................................................................................

    private UnitUtils() {
    }


    //~ Methods ......................................................................................

    public static String createUnitUniqueId(String groupName, String unitName) {
        final StringBuilder sb = new StringBuilder(256);

        sb.append("UnitGroup.");
        // A null group and a group named none produce the same identifier.
        if (groupName != null) {
            sb.append(groupName);
        } else {
            sb.append("none");
        }

        sb.append(":Unit.");

        if (unitName != null) {
            sb.append(unitName);
        } else {
            sb.append("none");
        }

        return sb.toString();
    }
}
