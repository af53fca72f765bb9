package com.raldaro.forge.ui.views.atomic.chart;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;

import org.jetbrains.annotations.NotNull;

public enum DataDrawStyle {
	LINE,
	SCATTER_DOT,
	SCATTER_BOX,
	AREA,
	STACKING_AREA,
	ENVELOPE;
	/**
	 * Resolved once at class initialization. It is null if nothing is registered under this name.
	 */
	public static final Type TYPE = (Type) NameRegistry.getObject( "forge.ui.views.chart.DataDrawStyle" );
	private Structure dataObject;

	/**
	 * Translates from a Structure (extracting the "value" key) to the corresponding enum
	 *
	 * @param d the data
	 * @return the enum value
	 */
	@NotNull
	public static DataDrawStyle valueOf( @NotNull Structure d ) {
		return DataDrawStyle.valueOf( (String) d.get( "value" ) );
	}

	@NotNull
	public Structure getDataObject() {
		if ( dataObject == null ) {
			// Looked up by the constant's name on first use and cached in the enum constant, so
			// every caller shares the same object.
			dataObject = (Structure) TYPE.get( this.name() );
			assert dataObject != null;
		}
		return dataObject;

	}

	public boolean isStacking() {
		return (this == STACKING_AREA);
	}

}
