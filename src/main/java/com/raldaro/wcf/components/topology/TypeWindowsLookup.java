/*
 * Type-keyed lookup of configured windows built on TypeMapLookup, so a type without its own entry
 * resolves to its nearest super type's entry. add reads a window's type, list flag and zoom level
 * from its configuration and files the window into that type's TypeWindows. get returns the window
 * for a type, list flag and zoom level, together with a related window and the type that matched.
 * getLargerDwellWindow picks the window one step larger than the one a node currently shows.
 */
package com.raldaro.wcf.components.topology;

import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class TypeWindowsLookup extends TypeMapLookup<TypeWindows> {

    /**
     * Merges into the existing TypeWindows for the type, or a new one, and stores it back through
     * put, which also clears cached non-matching types so earlier misses get retried. A later
     * window with the same type, list flag and level replaces the earlier one. A level outside the
     * four cases is still recorded in windowsZoomLevels but is not stored.
     */
    protected void add(Window window, Set<Enums.ZoomLevel> windowsZoomLevels) {

        ConfigDataObject config = window.getConfiguration();
        Type type = config.get("type");
        boolean isList = config.getBoolean("isList");
        Enums.ZoomLevel zoomLevel = config.getEnumValue("zoomLevel", Enums.ZoomLevel.class);

        if (windowsZoomLevels != null) {
            windowsZoomLevels.add(zoomLevel); }

        TypeWindows typeWindows = typesMap.get(type);
        if (typeWindows == null) {
            typeWindows = new TypeWindows(); }

        Map<Enums.ZoomLevel, Window> windows;
        if (isList) {
            windows = typeWindows.listWindows; }
        else {
            windows = typeWindows.objectWindows; }

        switch (zoomLevel) {
            case miniscule:
                windows.put(Enums.ZoomLevel.miniscule, window);
                break;
            case minimized:
                windows.put(Enums.ZoomLevel.minimized, window);
                break;
            case normal:
                windows.put(Enums.ZoomLevel.normal, window);
                break;
            case maximized:
                windows.put(Enums.ZoomLevel.maximized, window);
                break;
            default:
                break;
        }

        // finally put back
        put(type, typeWindows);
    }

    public WindowInfo get(Type type, boolean isList, Enums.ZoomLevel zoomLevel) {

        Pair<TypeWindows, Type> pair = getWithFoundType(type);
        if (pair == null) {
            return null; }

        TypeWindows typeWindows = pair.getFirst();
        if (typeWindows == null) {
            return null; }

        Map<Enums.ZoomLevel, Window> windows;
        if (isList) {
            windows = typeWindows.listWindows; }
        else {
            windows = typeWindows.objectWindows; }

        Window window = windows.get(zoomLevel);
        // A missing window is tolerated only for miniscule, and only when the map has other
        // entries; the result then carries a null window. Example: miniscule asked with only
        // normal configured gives (null, normalWindow, matchedType); minimized asked and absent
        // gives null.
        if (window == null && (zoomLevel != Enums.ZoomLevel.miniscule || windows.isEmpty())) {
            return null; }

        // for miniscule, the magnified view is in the normal slot...
        Window relatedWindow;
        if (zoomLevel != Enums.ZoomLevel.miniscule) {
            relatedWindow = windows.get(Enums.ZoomLevel.miniscule); }
        else {
            relatedWindow = windows.get(Enums.ZoomLevel.normal); }
        // The third field is the type whose entry matched, which may be a super type of the one
        // asked for.
        return new WindowInfo(window, relatedWindow, pair.getSecond());
    }

    protected Window getLargerDwellWindow(BaseTopologyNode node, Enums.ZoomLevel zoomLevel, @Nullable Enums.DwellStyle dwellStyle) {

        // When no zoom level is given, the node's own level is used.
        if (zoomLevel == null) {
            zoomLevel = node.zoomLevel; }

        // can't go higher than maximized
        if (zoomLevel == Enums.ZoomLevel.maximized) {
            return null; }

        // get the type
        Type type;
        boolean isList = false;
        // A node with no single data object is treated as a list, typed by the common type of its
        // data object list.
        if (node.dataObject != null) {
            type = node.dataObject.getType(); }
        else {
            type = TypeSupport.getCommonType(node.dataObjectList);
            isList = true; }

        // get the matching type windows
        TypeWindows typeWindows = get(type);
        // Null when neither the type nor any of its super types has an entry.
        if (typeWindows == null) {
            return null; }

        // get the object or list windows
        Map<Enums.ZoomLevel, Window> windows;
        if (isList) {
            windows = typeWindows.listWindows; }
        else {
            windows = typeWindows.objectWindows; }

        // a miniscule node being enlarged is currently shown by its magnified view component
        Window currentWindow;
        if (node.zoomLevel == Enums.ZoomLevel.miniscule && zoomLevel != Enums.ZoomLevel.miniscule && node instanceof TopologyNode) {
            currentWindow = ((TopologyNode)node).magnifiedViewComponent.getWindow(); }
        else {
            currentWindow = node.viewComponent.getWindow(); }

        // now to process the next largest window different from the current window and return it
        Window largerWindow;
        // Walks upward from the given level and returns the first candidate that differs, by
        // identity, from the window currently shown; the fall-throughs move on when a candidate
        // equals the current window. A candidate that is missing but differs from the current
        // window is returned as null. Example: at minimized with no dwell style, normal is tried
        // first; if that is the current window, maximized is tried next.
        switch (zoomLevel) {

            // for miniscule the next largest is likely minimized
            case miniscule:
                // unless a dwell style is given
                if (dwellStyle == Enums.DwellStyle.normal) {
                    largerWindow = windows.get(Enums.ZoomLevel.normal); }
                else if (dwellStyle == Enums.DwellStyle.maximized) {
                    largerWindow = windows.get(Enums.ZoomLevel.maximized); }
                else {
                    largerWindow = windows.get(Enums.ZoomLevel.minimized); }
                if (largerWindow != currentWindow) {
                    return largerWindow; }
                // else fall through...
            case minimized:
                if (dwellStyle == Enums.DwellStyle.maximized) {
                    largerWindow = windows.get(Enums.ZoomLevel.maximized); }
                else {
                    largerWindow = windows.get(Enums.ZoomLevel.normal); }
                if (largerWindow != currentWindow) {
                    return largerWindow; }
                // otherwise fall through...
            case normal:
                largerWindow = windows.get(Enums.ZoomLevel.maximized);
                if (largerWindow != currentWindow) {
                    return largerWindow; }
                return null;
            case maximized:
                return null;
            default:
                throw new IllegalStateException("Unexpected zoom level " + zoomLevel);
        }
    }
}
