/*
 * Updates role references in a view. Every relevant-role and allowed-role element whose name is in
 * REMOVED_ROLES is detached from its parent, and one whose name is a key of CHANGED_ROLES gets the
 * mapped name; other names stay. The result is true when at least one such name was found.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class Converter2044 extends BaseConverter {

    private static final Map<String, String> CHANGED_ROLES = new HashMap<String, String>();

    private static final Set<String> REMOVED_ROLES = new HashSet<String>(Arrays.asList("Operations Console Access", "Cartridge Administration", "Administration Console Access", "Foglight Tooling", "Report Administration", "Rule Administration"));

    static {
        CHANGED_ROLES.put("Cartridge Development", "Cartridge Developer");
        CHANGED_ROLES.put("Foglight System Administration", "Administrator");
        CHANGED_ROLES.put("Foglight Security Administration", "Security");
    }

    @Override
    public boolean convert(final Element root, final List<String> warnings) {
        boolean changed = false;

        for (final Element role : getDescendantsList(root, "relevant-role")) {
            // The flag is worked out before convertRole, because afterwards a renamed role no
            // longer matches and a removed one is gone.
            changed |= REMOVED_ROLES.contains(role.getAttributeValue("name")) || CHANGED_ROLES.containsKey(role.getAttributeValue("name"));
            convertRole(role);
        }

        for (final Element role : getDescendantsList(root, "allowed-role")) {
            changed |= REMOVED_ROLES.contains(role.getAttributeValue("name")) || CHANGED_ROLES.containsKey(role.getAttributeValue("name"));
            convertRole(role);
        }

        return changed;
    }

    private static void convertRole(final Element role) {
        final String oldName = role.getAttributeValue("name");
        // Removal wins over renaming; a name found in neither set leaves the element unchanged.
        if (REMOVED_ROLES.contains(oldName)) {
            role.getParent().removeContent(role);
        } else {
            final String newName = CHANGED_ROLES.get(oldName);
            if (newName != null) {
                role.setAttribute("name", newName);
            }
        }
    }
}
