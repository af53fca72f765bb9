/*
 * Describes an image stored as one resource per pixel size, with resource names built as
 * name-size.extension and the extension defaulting to png. Sizes are learned from resource names
 * through processResourceName and exposed as a typed data list. Removing the image deletes the
 * resource for each known size from its namespace. The sizes and extension properties join the
 * inherited name-keyed property dispatch, and a clone shares the original's sizes list.
 */
package com.raldaro.forge.ui.core.module.base;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.editable.Editable;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;
import com.raldaro.forge.ui.core.serializers.CloneException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Image extends Definition {

	//  ======================================================================
	//  Static fields
	//  ======================================================================

	public static final Type TYPE = NamespaceLoader.getType("Image");
	/**
	 * A list type over Size, so both the empty list and the filled size list report the same
	 * element type.
	 */
	private static final Type SIZE_LIST = StandardType.LIST.construct(new TypeArgument(Size.TYPE));
	private static final Log LOG = LogFactory.getLog(Image.class);

	//  ======================================================================
	//  Instance fields
	//  ======================================================================

	private List<Size> sizes;
	private String extension = "png";

	public Image() {
		super(TYPE);
	}

	public Image(@NotNull String id) {
		super(TYPE, id);
	}

	public Image(@NotNull String id, @NotNull List<Size> sizes) {
		super(TYPE, id);
		this.sizes = sizes;
	}

	//  ======================================================================
	//  Public methods
	//  ======================================================================

	@NotNull
	public DataList<Size> getSizes() {
		// Builds a new data list over sizes on each call; a null list gives an empty one instead.
		return sizes == null ? DataListUtils.<Size>empty(SIZE_LIST) : new ArrayDataList<Size>(SIZE_LIST, sizes);
	}

	public void setExtension(@NotNull String extension) {
		this.extension = extension;
	}

	@NotNull
	public String getExtension() {
		return extension;
	}

	//  ======================================================================
	//  Resource methods
	//  ======================================================================

	@NotNull
	public String getImagePath(@NotNull Size imageSize) {
		// For example, name "logo", a size that prints as 16x16 and extension png give
		// "logo-16x16.png".
		return name + '-' + imageSize.toString() + '.' + extension;
	}

	/**
	 * Expects exactly two parts, the image name and a size; the parts ("logo", "32x24") add a size
	 * of 32 by 24, and anything malformed is only logged.
	 */
	public void processResourceName(@NotNull String... parts) {
		if (parts.length != 2) {
			LOG.warn("The image name must have 2 parts: " + getResolvablePath() + ':' + StringUtils.join(parts, '-'));
			return;
		}
		assert parts[0].equals(name) : "The first entry must match the name";
		String sizePart = parts[1];
		// Splits at the first 'x': "32x24" gives 32 and 24, while "32x" or "x24" fail to parse and
		// are logged.
		int x = sizePart.indexOf('x');
		if (x == -1) {
			LOG.warn("The size must be in the form <int>x<int>: " + getResolvablePath() + ':' + StringUtils.join(parts, '-'));
		} else {
			try {
				Size size = new Size(Integer.parseInt(sizePart.substring(0, x)), Integer.parseInt(sizePart.substring(x + 1)));
				// The list is created on first use, and a size already present by equals is not
				// added a second time.
				if (sizes == null) {
					sizes = new ArrayList<Size>();
				}
				if (!sizes.contains(size)) {
					sizes.add(size);
				}
			} catch (NumberFormatException e) {
				LOG.warn("The size must be in the form <int>x<int>: " + getResolvablePath() + ':' + StringUtils.join(parts, '-'));
			}
		}
	}

	//  ======================================================================
	//  Definition overridden methods
	//  ======================================================================

	@Override
	public void objectRemoved() {
		// Delete all resources
		if (sizes != null) {
			for (Size size : sizes) {
				String path = getImagePath(size);
				// A failed deletion is skipped so the remaining sizes are still tried and
				// super.objectRemoved still takes the image out of the index.
				try {
					namespace.deleteResource(path);
				} catch (IOException e) {
					// Ups. We could not delete the resource. Not critical.
				}
			}
		}
		super.objectRemoved();
	}

	//  ======================================================================
	//  	Editable Overridden methods
	//  ======================================================================

	@Override
	@NotNull
	public <T extends Editable> T deepClone() throws CloneException {
		// The clone shares the already existing sizes.
		Image clonedIcon = (Image) super.deepClone();
		clonedIcon.sizes = sizes;
		//noinspection unchecked
		return (T) clonedIcon;
	}

	//  ======================================================================
	//  Protected methods
	//  ======================================================================

	@Override
	protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
		if ("sizes".equals(propertyName)) {
			@SuppressWarnings({"unchecked"}) List<Size> tmp = (List<Size>) value;
			// A change event fires only when the new list differs by equals, with nulls handled;
			// going from null to null emits nothing.
			if (sizes == null ? tmp != null : !sizes.equals(tmp)) {
				sizes = tmp;
				emitPropertyChanged(propertyName, sizes);
			}
		} else if ("extension".equals(propertyName)) {
			// A null extension becomes the empty string, which isSet then reports as unset.
			setExtension(value != null ? value.toString() : "");
		} else {
			super.setImpl(property, propertyName, value);
		}
	}

	@Override
	public boolean isSet(@NotNull Property property) {
		String propertyName = property.getName();
		if ("sizes".equals(propertyName)) {
			// A null list and an empty list both count as unset.
			return !getSizes().isEmpty();
		} else if ("extension".equals(propertyName)) {
			return !getExtension().isEmpty();
		}
		return super.isSet(property);
	}

	@Override
	protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
		if ("sizes".equals(propertyName)) {
			return getSizes();
		} else if ("extension".equals(propertyName)) {
			return getExtension();
		}
		return super.getImpl(property, propertyName, locale);
	}

}
