/*
 * Holds the windows configured for one type, with single objects and lists kept in separate maps
 * keyed by zoom level. normalize fills the missing minimized, normal and maximized slots from
 * whichever of these levels are present. After it runs, any map with at least one of those three
 * levels has all three.
 */
package com.raldaro.wcf.components.topology;

import com.raldaro.wcf.core.module.Window;

import java.util.EnumMap;
import java.util.Map;

class TypeWindows {

    protected Map<Enums.ZoomLevel, Window> objectWindows = new EnumMap<>(Enums.ZoomLevel.class);
    protected Map<Enums.ZoomLevel, Window> listWindows = new EnumMap<>(Enums.ZoomLevel.class);

    protected void normalize(Enums.ZoomStyle zoomStyle) {
        normalize(objectWindows, zoomStyle);
        normalize(listWindows, zoomStyle);
    }

    /**
     * The steps run in this order: the proportional move, then minimized, then normal, then
     * maximized, each filled from the nearest present level. Under proportional zoom, minimized is
     * moved to normal, or dropped if normal already exists, so minimized is then refilled from
     * normal. Miniscule is never filled and never used as a source. Example: with only maximized
     * present, minimized gets maximized, then normal gets that same window.
     */
    protected static void normalize(Map<Enums.ZoomLevel, Window> map, Enums.ZoomStyle zoomStyle) {

        if (zoomStyle == Enums.ZoomStyle.proportional) {
            if (map.containsKey(Enums.ZoomLevel.minimized)) {
                if (!map.containsKey(Enums.ZoomLevel.normal)) {
                    map.put(Enums.ZoomLevel.normal, map.get(Enums.ZoomLevel.minimized)); }
                map.remove(Enums.ZoomLevel.minimized); }
        }

        if (!map.containsKey(Enums.ZoomLevel.minimized)) {
            if (map.containsKey(Enums.ZoomLevel.normal)) {
                map.put(Enums.ZoomLevel.minimized, map.get(Enums.ZoomLevel.normal)); }
            else if (map.containsKey(Enums.ZoomLevel.maximized)) {
                map.put(Enums.ZoomLevel.minimized, map.get(Enums.ZoomLevel.maximized)); }}

        if (!map.containsKey(Enums.ZoomLevel.normal)) {
            if (map.containsKey(Enums.ZoomLevel.minimized)) {
                map.put(Enums.ZoomLevel.normal, map.get(Enums.ZoomLevel.minimized)); }
            else if (map.containsKey(Enums.ZoomLevel.maximized)) {
                map.put(Enums.ZoomLevel.normal, map.get(Enums.ZoomLevel.maximized)); }}

        if (!map.containsKey(Enums.ZoomLevel.maximized)) {
            if (map.containsKey(Enums.ZoomLevel.normal)) {
                map.put(Enums.ZoomLevel.maximized, map.get(Enums.ZoomLevel.normal)); }
            else if (map.containsKey(Enums.ZoomLevel.minimized)) {
                map.put(Enums.ZoomLevel.maximized, map.get(Enums.ZoomLevel.minimized)); }}
    }
}
