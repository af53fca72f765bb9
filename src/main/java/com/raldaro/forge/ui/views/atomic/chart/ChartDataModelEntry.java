/*
 * Describes one chart series as a typed, writable property bag, with `getImpl` and `setImpl`
 * mapping each property name to a field. The data, data property and unit can be set directly, or
 * are derived lazily from `dataPath`, which is evaluated against `parent`, and then cached. Labels
 * fall back to the localized "name" of the data property or the parent, and become an empty string
 * when neither gives one. Style falls back to the first entry of the registered data palette, and
 * the draw styles fall back to the property's default. Any property name not handled here throws
 * `IllegalArgumentException` on both read and write.
 */
package com.raldaro.forge.ui.views.atomic.chart;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.util.BaseWritable;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.module.configurations.Palette;
import com.raldaro.forge.ui.core.serializers.ConstructorRequiresType;
import com.raldaro.forge.ui.core.util.AbsolutePath;
import com.raldaro.forge.ui.core.util.PathException;

import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ConstructorRequiresType
public class ChartDataModelEntry extends BaseWritable {
	private static final Log LOG = LogFactory.getLog(ChartDataModelEntry.class);

	/**
	 * Root from which `dataPath` is evaluated and the fallback source of the parent label.
	 */
	private Structure parent;
	private AbsolutePath dataPath;
	private String name;
	private Structure data;
	private String parentLabel;
	private String dataLabel;
	private Property dataProperty;
	private Structure unit;
	private Structure style;
	private KeyedObject chartDrawStyle;
	private KeyedObject legendDrawStyle;

	/**
	 * The constructor.
	 *
	 * @param t the type
	 */
	public ChartDataModelEntry( Type t ) {
		super( t );
	}

	@Override
	protected Object getImpl( @NotNull Property property, @NotNull String propertyName, @Nullable Locale locale ) {
		if ( "parent".equals( propertyName ) ) {
			return parent;
		}
		if ( "dataPath".equals( propertyName ) ) {
			return dataPath;
		}
		if ( "name".equals( propertyName ) ) {
			return name;
		}
		if ( "data".equals( propertyName ) ) {
			return getData();
		}
		if ( "dataLabel".equals( propertyName ) ) {
			return getDataLabel( locale );
		}
		if ( "parentLabel".equals( propertyName ) ) {
			return getParentLabel( locale );
		}
		if ( "dataProperty".equals( propertyName ) ) {
			return getDataProperty();
		}
		if ( "unit".equals( propertyName ) ) {
			return getUnit();
		}
		if ( "style".equals( propertyName ) ) {
			if ( style != null ) {
				return style;
			} else {
				// Without an explicit style, the first style of the registered data palette is
				// returned. It is not cached, so the registry is queried on every read, and the
				// result is null if no palette is registered.
				Palette p = (Palette) NameRegistry.getObject("forge.ui.core.DATA_PALETTE");
				if( p != null ) {
					return p.getStyleByIndex(0);
				}
				return null;
			}
		}
		if ( "chartDrawStyle".equals( propertyName ) ) {
			if ( chartDrawStyle != null ) {
				return chartDrawStyle;
			} else {
				// The property's declared default is returned but not stored, so the field stays
				// null.
				return property.getDefaultValue();
			}
		}
		if ( "legendDrawStyle".equals( propertyName ) ) {
			if ( legendDrawStyle != null ) {
				return legendDrawStyle;
			} else {
				return property.getDefaultValue();
			}
		}
		throw new IllegalArgumentException( "Unknown property requested: " + propertyName + ", type: " + type.getResolvablePath() );
	}

	@Override
	protected void setImpl( @NotNull Property property, @NotNull String propertyName, @Nullable Object value ) {
		if ( "parent".equals( propertyName ) ) {
			// Each value is cast to the field's type, and a mismatched type throws
			// `ClassCastException`. Cached derived values are not cleared when `parent` or
			// `dataPath` change, so set those before the first read of data, data property or
			// unit.
			parent = (Structure) value;
		} else if ( "data".equals( propertyName ) ) {
			data = (Structure) value;
		} else if ( "name".equals( propertyName ) ) {
			name = (String) value;
		} else if ( "dataPath".equals( propertyName ) ) {
			dataPath = (AbsolutePath) value;
		} else if ( "dataLabel".equals( propertyName ) ) {
			dataLabel = (String) value;
		} else if ( "parentLabel".equals( propertyName ) ) {
			parentLabel = (String) value;
		} else if ( "dataProperty".equals( propertyName ) ) {
			dataProperty = (Property) value;
		} else if ( "unit".equals( propertyName ) ) {
			unit = (Structure) value;
		} else if ( "style".equals( propertyName ) ) {
			style = (Structure) value;
		} else if ( "chartDrawStyle".equals( propertyName ) ) {
			chartDrawStyle = (KeyedObject) value;
		} else if ( "legendDrawStyle".equals( propertyName ) ) {
			legendDrawStyle = (KeyedObject) value;
		} else {
			throw new IllegalArgumentException( "Unknown property requested: " + propertyName + ", type: " + type.getResolvablePath() );
		}
	}

	/**
	 * Returns the data.
	 *
	 * @return the data
	 */
	@Nullable
	public Object getData() {
		// the dataPath is lazily evaluated.
		if ( data != null ) {
			return data;
		}
		if ( parent != null && dataPath != null ) {
			try {
				// The result is cached on success. On a `PathException`, data stays null and null
				// is returned, so the evaluation is retried on the next call.
				data = (Structure) dataPath.evaluate( parent );
			} catch ( PathException pe ) {
				LOG.warn( "Exception evaluating path " + dataPath + " from parent " + parent, pe );
			}
			return data;
		} else {
			return null;
		}
	}

	/**
	 * The data label.
	 *
	 * @param locale the optional locale
	 * @return the label
	 */
	@NotNull
	public String getDataLabel( @Nullable Locale locale ) {
		if ( dataLabel != null ) {
			return dataLabel;
		}
		String label = null;
		if ( dataProperty == null ) {
			// Called for its side effect of caching `dataProperty` from `dataPath`.
			getDataProperty();
		}
		if ( dataProperty != null ) {
			if ( locale != null ) {
				// With a locale, the localized name is read; otherwise the default name is read.
				label = (String) dataProperty.get( "name", locale );
			} else {
				label = (String) dataProperty.get( "name" );
			}
		}
		// Never null: an unset label and an unresolvable property both yield "".
		return label != null ? label : "";
	}

	/**
	 * Returns the parent label.
	 *
	 * @param locale the optional locale
	 * @return the parent label
	 */
	@NotNull
	public String getParentLabel( @Nullable Locale locale ) {
		if ( parentLabel != null ) {
			return parentLabel;
		}
		String label = null;
		if ( parent != null ) {
			if ( locale != null ) {
				// Falls back to the parent's name, localized when a locale is given.
				label = (String) parent.get( "name", locale );
			} else {
				label = (String) parent.get( "name" );
			}
		}
		return label != null ? label : "";
	}

	/**
	 * Returns the data property.
	 *
	 * @return the data property
	 */
	@Nullable
	public Property getDataProperty() {
		// the data property is lazily evaluated
		if ( dataProperty != null ) {
			return dataProperty;
		}
		if ( dataPath != null ) {
			// Cached once found; if the path gives null, the lookup repeats on each call.
			dataProperty = dataPath.getProperty();
		}
		return dataProperty;
	}

	/**
	 * The Unit object.
	 *
	 * @return the unit object
	 */
	@Nullable
	public Structure getUnit() {
		if ( unit != null ) {
			return unit;
		}
		if ( dataPath == null ) {
			return null;
		}
		// Cached the same way; a null unit from the path is looked up again on the next call.
		unit = dataPath.getUnit();
		return unit;
	}
}
