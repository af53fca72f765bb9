package com.raldaro.wcf.help;

import org.jetbrains.annotations.NotNull;

/**
 * Holds one TOC root MapItem; the constructor is private, so createHelpToc creates instances, and
 * setItem and setMapItem both replace it.
 */
public class HelpToc {
	private MapItem mapItem;

	
	private HelpToc() {
	}

	public void setItem(MapItem mapItem) {
		this.mapItem = mapItem;
	}

	public @NotNull
    MapItem getItem() {
		return mapItem;
	}

    public void setMapItem(MapItem mapItem) {
        this.mapItem = mapItem;
    }

    protected static HelpToc createHelpToc() {
        return new HelpToc();
    }
}
