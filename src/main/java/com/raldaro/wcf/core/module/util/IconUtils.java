package com.raldaro.wcf.core.module.util;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Icon;
import com.raldaro.wcf.core.module.IconSize;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.references.IconReference;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.types.ImageReference;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Convenience utilities that hide the differences of how icons, images and so on
 * are represented in the new product configuration, so that it can be accessed
 * with simple API queries.
 * 
 */
public class IconUtils
{

	private static final Log LOG = LogFactory.getLog(IconUtils.class);

	/**
	 * Structure for tracking the different icon images at different dimensions.
	 * Each image property name on the icon is the name of it's size type.
	 */
	public static enum ImageSize
	{

		/**
		 * Keep these in ascending order. findImageReferenceFromSize steps one size down by
		 * ordinal, and pixelSize supplies the width and height when an image entry sets none.
		 */
		extraSmall(8), small(11), medium(16), large(32), extraLarge(64), huge(128);

		/**
		 * Pixel size of this particular image, both height and width should be at least this big.
		 */
		public final int pixelSize;

		private ImageSize(int pixelSize_)
		{
			this.pixelSize = pixelSize_;
		}
	}

	private IconUtils()
	{
		// no ctor
	}

	/**
	 * Finds the most appropriate icon for the specified type.
	 *
	 * @param type the type name.
	 * @param isList {@code true} if the icon is to be used for an ObjectList of
	 * this type or {@code false} if used for a singleton.
	 *
	 * @return the {@code Icon}, or {@code null} if there is no icon associated
	 * with this type.
	 */
	@Nullable
	private static Icon findIconForType(final @NotNull String type, final boolean isList)
	{
		Icon icon = null;
		// A type with no mapped icon id gives null. So does a mapped id whose icon definition is
		// missing, after a warning.
		String iconId = ModuleManager.getTypeIcon(type, isList);
		if (iconId != null)
		{
			try
			{
				icon = ModuleManager.getIcon(iconId);
			}
			catch (DefinitionNotFoundException dnfe)
			{
				LOG.warn("Could not find icon " + iconId + " mapped to type " + type, dnfe);
			}
		}
		return icon;
	}

	/**
	 * Returns the size of icon the user would like to see in menus, buttons and
	 * so on. If the use has not specified their theme size then the default
	 * {@code normal} size will be returned.
	 *
	 * @param userModuleName the user module.
	 * @return the users theme size.
	 */
	@NotNull
	public static IconSize getThemeSize(final @NotNull String userModuleName)
	{
		CustomSettings userSettings = CustomSettings.getUserSettings(userModuleName);
		String themeSize = (String) userSettings.getOptions().get(USER_SETTINGS_THEMESIZE_KEY);
		// Without a stored theme size this falls back to normal. A stored value must exactly match
		// an IconSize constant name, or valueOf throws IllegalArgumentException.
		return themeSize == null ? IconSize.normal : IconSize.valueOf(themeSize);
	}

	/**
	 * Returns the specified icon property.
	 *
	 * @param componentContext the {@code ComponentContext} of where to render
	 * to.
	 * @param icon the {@code Icon}.
	 * @param property the name of the property to return.
	 * @return the value of the property or {@code null} if not set.
	 */
	@Nullable
	private static String getIconProperty(final @NotNull ComponentContext componentContext, final @NotNull Icon icon, final @NotNull String property)
	{
		String value = null;
		ConfigDataObject cdo = icon.getConfiguration();
		try
		{
			// A failed evaluation is logged and treated the same as an unset property.
			value = PropertyAccessor.getString(componentContext, cdo, property);
		}
		catch (RuntimeValueException e)
		{
			LOG.warn("Error accessing property: " + property, e);
		}
		return value;
	}

	/**
	 * Returns the most appropriate {@code ImageDetails} for the specified icon
	 * relaive to the context in which it is being displayed.
	 *
	 * @param componentContext the context of where to render to.
	 * @param icon the icon to be returned.
	 * @return the most appropriate icon for the context or {@code null} if not
	 * availiable.
	 */
	@Nullable
	public static ImageDetails getImageDetails(final @NotNull ComponentContext componentContext, final @NotNull Icon icon)
	{
		// Tries each IconSize in declaration order and returns the first one that yields an image.
		// Null means no size produced an image reference.
		for (IconSize size : IconSize.values())
		{
			final ImageDetails imageDetails = getImageDetails(componentContext, icon, size);
			if (imageDetails != null)
			{
				return imageDetails;
			}
		}
		return null;
	}

	@Nullable
	public static ImageDetails getImageDetails(DataPoint dataPoint, final @NotNull ComponentContext componentContext, @NotNull IconSize size)
	{
		// Only renderers implementing ImageDetailsAccessor can supply an image, and they get no
		// render config. Any other renderer gives null.
		DataRenderer myRenderer = dataPoint.getRenderer(componentContext);
		if (myRenderer instanceof ImageDetailsAccessor)
		{
			return ((ImageDetailsAccessor) myRenderer).getDefaultImageDetails(componentContext, dataPoint.getValue(componentContext), size, null);
		}
		return null;
	}

	@Nullable
	public static ImageDetails getImageDetails(final @NotNull ComponentContext componentContext, final @Nullable Object object, final @NotNull IconSize size)
	{
		Icon icon = null;
		try
		{
			// A runtime value must evaluate to an IconReference, or the cast throws
			// ClassCastException. Any object that is not a RuntimeValue or IconReference is cast
			// to Icon.
			if (object instanceof RuntimeValue)
			{
				try
				{
					IconReference reference = (IconReference) ((RuntimeValue) object).getValue(componentContext);
					if (reference != null)
					{
						icon = reference.getEntity();
					}
				}
				catch (RuntimeValueException e)
				{
					LOG.warn("Error evaluating icon RV", e);
				}
			}
			else if (object instanceof IconReference)
			{
				icon = ((IconReference) object).getEntity();
			}
			else
			{
				// TODO: is it ok to cast a null object to an Icon?  does that happen ever anymore?  We should not assume it's an icon.
				icon = (Icon) object;
			}
		}
		catch (DefinitionNotFoundException dnfe)
		{
			// A missing icon definition is logged and leads to a null result.
			LOG.warn("Error finding icon reference", dnfe);
		}

		if (icon == null)
		{
			return null;
		}

		ConfigDataObject iconConfig = icon.getConfiguration();
		if (iconConfig == null)
		{
			return null;
		}

		// The user's theme size and the requested size together pick the image size, which keys
		// the entry in the icon configuration.
		IconSize themeSize = IconUtils.getThemeSize(componentContext.getUserModuleName());
		ImageSize imageSize = findIconImageSize(themeSize, size);
		ConfigDataObject imageDef = (ConfigDataObject) iconConfig.get(imageSize.name());
		Size imageDim = determineImageDimensions(imageDef, imageSize);

		ImageReference imageReference = findImageReferenceFromSize(componentContext, iconConfig, imageSize);

		if (imageReference == null)
		{
			return null;
		}

		String label = getIconProperty(componentContext, icon, LABEL_PROPERTY);
		String description = getIconProperty(componentContext, icon, DESCRIPTION_PROPERTY);

		return new ImageDetails(imageDim.getWidth().getValue(), imageDim.getHeight().getValue(), icon, imageReference, label, description, imageSize);
	}

	/**
	 * Finds the most approprite image details provided a number of different
	 * mechanisms. Generally will alogrithmicaly determin the appropriate image
	 * size given the target size, and the size for the theme.
	 */
	@Nullable
	public static ImageDetails findImage(final @NotNull ComponentContext componentContext, final @Nullable Object object, final @NotNull IconSize size, final @Nullable Icon defaultIcon)
	{
		ImageDetails details;
		// The checks run in this order. Values that are not an icon, icon reference or image
		// reference are matched to an icon through their data type.
		if (object instanceof IconReference)
		{
			try
			{
				details = getImageDetails(componentContext, ((IconReference) object).getEntity(), size);
			}
			catch (DefinitionNotFoundException e)
			{
				// A missing definition gives null here without logging.
				return null;
			}
		}
		else if (object instanceof ImageReference)
		{
			IconSize themeSize = IconUtils.getThemeSize(componentContext.getUserModuleName());
			ImageSize imageSize = findIconImageSize(themeSize, size);
			// A bare image reference has no icon configuration to read dimensions from, so width
			// and height are -1. getEffectiveSize then reports the chosen size's pixels.
			details = new ImageDetails(-1, -1, null, (ImageReference) object, imageSize);
		}
		else if (object instanceof Icon)
		{
			details = IconUtils.getImageDetails(componentContext, object, size);
		}
		else
		{
			// attempt to find an appropriate icon for this piece of data
			details = extractDetailsFromData(componentContext, object, size, defaultIcon);
		}
		return details;
	}

	/**
	 * Returns the size of image that would be render {@code getImageDetails}
	 * for the same config and the size requests.
	 *
	 * @param icon the icon to find
	 * @param themeSize the size the icon must fit into the theme.
	 * @param size the requested size.
	 * @return the size of icon corresponding to the requested size.
	 */
	@Nullable
	public static Size getImageSize(final @Nullable Icon icon, final @NotNull IconSize themeSize, final @NotNull IconSize size)
	{
		if (icon == null)
		{
			return null;
		}

		ConfigDataObject iconConfig = icon.getConfiguration();
		if (iconConfig == null)
		{
			return null;
		}

		// Uses the same size selection as getImageDetails, so the reported size matches what it
		// would render, given the same theme size.
		ImageSize imageSize = findIconImageSize(themeSize, size);
		ConfigDataObject imageDef = (ConfigDataObject) iconConfig.get(imageSize.name());
		return determineImageDimensions(imageDef, imageSize);
	}

	@NotNull
	private static Size determineImageDimensions(final @Nullable ConfigDataObject imageDef, final @NotNull ImageSize imageSize)
	{
		int width = 0;
		int height = 0;
		if (imageDef != null && imageDef.isSet(IMAGE_WIDTH_PROPERTY))
		{
			width = imageDef.getInt(IMAGE_WIDTH_PROPERTY);
		}

		if (imageDef != null && imageDef.isSet(IMAGE_HEIGHT_PROPERTY))
		{
			height = imageDef.getInt(IMAGE_HEIGHT_PROPERTY);
		}

		// Unset, zero or negative values fall back to the image size's pixels. For example, a
		// large entry without a width gets 32.
		if (width <= 0)
		{
			width = imageSize.pixelSize;
		}
		if (height <= 0)
		{
			height = imageSize.pixelSize;
		}
		return new Size(width, height);
	}

	/**
	 * Finds the appropriate icon size to be used relative to the external
	 * constraints of the teme, and the desired size based on the used for the
	 * icon.
	 *
	 * @param themeSize the size of the theme.
	 * @param desiredSize the desired size.
	 *
	 * @return the image size to use.
	 */
	@NotNull
	private static ImageSize findIconImageSize(final @NotNull IconSize themeSize, final @NotNull IconSize desiredSize)
	{
		ImageSize imageSize;
		// Requested small, normal, large and extraLarge give 8, 11, 16 and 32 pixels under a small
		// theme. They give 16, 32, 64 and 128 under a large theme, and 11, 16, 32 and 128
		// otherwise. Any other requested size is treated as normal.
		if (themeSize == IconSize.small)
		{
			if (desiredSize == IconSize.small)
			{
				imageSize = ImageSize.extraSmall;
			}
			else if (desiredSize == IconSize.large)
			{
				imageSize = ImageSize.medium;
			}
			else if (desiredSize == IconSize.extraLarge)
			{
				imageSize = ImageSize.large;
			}
			else
			{
				imageSize = ImageSize.small;
			}
		}
		else if (themeSize == IconSize.large)
		{
			if (desiredSize == IconSize.small)
			{
				imageSize = ImageSize.medium;
			}
			else if (desiredSize == IconSize.large)
			{
				imageSize = ImageSize.extraLarge;
			}
			else if (desiredSize == IconSize.extraLarge)
			{
				imageSize = ImageSize.huge;
			}
			else
			{
				imageSize = ImageSize.large;
			}
		}
		else
		{
			// theme size in the normal case
			if (desiredSize == IconSize.small)
			{
				imageSize = ImageSize.small;
			}
			else if (desiredSize == IconSize.large)
			{
				imageSize = ImageSize.large;
			}
			else if (desiredSize == IconSize.extraLarge)
			{
				imageSize = ImageSize.huge;
			}
			else
			{
				imageSize = ImageSize.medium;
			}
		}
		return imageSize;
	}

	/**
	 * Finds the best available image reference to use given a bunch of
	 * restrictions.
	 *
	 * @param componentContext the context.
	 * @param iconConfig the source configuration holding the images.
	 * @param imageSize the image size.
	 *
	 * @return the image reference, or {@code null} if none was found.
	 */
	@Nullable
	private static ImageReference findImageReferenceFromSize(final @NotNull ComponentContext componentContext, final @NotNull ConfigDataObject iconConfig, final @NotNull ImageSize imageSize)
	{

		ImageReference imageReference = null;
		// Without a scalable image, PDF rendering falls through to the sized images below.
		if (componentContext instanceof RenderPDFContext)
		{
			// we always want a scalable image refernce when rendering to a PDF
			imageReference = (ImageReference) iconConfig.get(SCALABLE_IMAGE_PROPERTY);
			if (imageReference != null)
			{
				return imageReference;
			}
		}

		// Contexts other than RenderContext count as PNG capable. Only a RenderContext asks its
		// user agent.
		boolean browserSupportsPng = !(componentContext instanceof RenderContext)
			|| componentContext.getUserAgent().supports(UserAgent.Feature.png);

		boolean firstTime = true;
		ImageSize effectiveImageSize = imageSize;
		// Search order is the requested size first, then from huge down to extraSmall. A missing
		// medium is tried as medium, huge, extraLarge, large, medium, small, extraSmall. The loop
		// ends with null after extraSmall.
		while (imageReference == null)
		{
			ConfigDataObject image = (ConfigDataObject) iconConfig.get(effectiveImageSize.name());
			if (image != null)
			{
				imageReference = IconUtils.getImageReference(image, browserSupportsPng);
			}

			if (imageReference == null)
			{
				if (firstTime)
				{
					// jump us to the top size and walk ourselves back down
					// to the suitable size.
					effectiveImageSize = ImageSize.huge;
				}
				else if (effectiveImageSize == ImageSize.extraSmall)
				{
					// no icons found!
					break;
				}
				else
				{
					// move us one level down the enum, NOTE this depends of
					// ImageSize having correct ordinals
					effectiveImageSize = ImageSize.values()[effectiveImageSize.ordinal() - 1];
				}
			}
			firstTime = false;
		}
		return imageReference;
	}

	/**
	 * Returns the best image reference from the supplied image configuration.
	 * 
	 * @param image source giving us a favoured reference.
	 * @param browserSupportsPng if the favoured is not set, then fallsback to
	 * the other reference.
	 * @return the reference to be used.
	 */
	@Nullable
	public static ImageReference getImageReference(@NotNull ConfigDataObject image, boolean browserSupportsPng)
	{
		// The reference matching PNG support is preferred and the other one is the fallback. Null
		// only when the entry sets neither.
		ImageReference imageReference = (ImageReference) image.get(browserSupportsPng ? IMAGE_REFERENCE_PROPERTY : INDEXED_IMAGE_REFERENCE_PROPERTY);
		if (imageReference == null)
		{
			imageReference = (ImageReference) image.get(browserSupportsPng ? INDEXED_IMAGE_REFERENCE_PROPERTY : IMAGE_REFERENCE_PROPERTY);
		}
		return imageReference;
	}

	/**
	 * Attempts to extract a suitable icon given a piece of data and an
	 * appropriate default icon. 
	 * 
	 * @param componentContext current context.
	 * @param value the data to be turned into an icon.
	 * @param size the desired size.
	 * @param defaultIcon if not suitiable icon can be found this is the icon to
	 * use.
	 * @return the icon details.
	 */
	@Nullable
	private static ImageDetails extractDetailsFromData(final @NotNull ComponentContext componentContext, final @Nullable Object value, final @NotNull IconSize size, final @Nullable Icon defaultIcon)
	{
		String tooltipText = null;
		ImageDetails details = null;
		SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);
		boolean isList = false;

		Type dtype = null;
		// Lists use their elements' common type and the list form of the type's icon. Data objects
		// give their own type and their label as tooltip. Other values go straight to the default
		// icon.
		if (value instanceof List)
		{
			@SuppressWarnings("unchecked")
			List<Object> objectList = (List<Object>) value;
			isList = true;
			dtype = TypeSupport.getCommonTypeFromObjectList(objectList);
		}
		else if (value instanceof DataObject)
		{
			DataObject dobj = (DataObject) value;
			tooltipText = dobj.getLabel(componentContext.getLocale(), timeRange);
			dtype = dobj.getType();
		}

		if (dtype != null)
		{

			// keep looking through the type heirachy until we find a suitable icon, or there are no more
			// types that have been extended in the inheirachy
			while (dtype != null && details == null)
			{
				Icon icon = findIconForType(dtype.getQualifiedName(), isList);
				if (icon == null)
				{
					Collection<Type> interfaces = dtype.getInterfaces();
					for (Type iface : interfaces)
					{
						icon = IconUtils.findIconForType(iface.getQualifiedName(), isList);
						if (icon != null)
						{
							break;
						}
					}
				}
				if (icon != null)
				{
					details = IconUtils.getImageDetails(componentContext, icon, size);
				}

				// move up the type heirachy!
				dtype = dtype.getSuperType();
			}
		}

		// The default icon is used only when no type in the hierarchy produced details.
		if (details == null && defaultIcon != null)
		{
			details = IconUtils.getImageDetails(componentContext, defaultIcon, size);
		}

		// The data object's label only fills an empty tooltip. It never replaces one the icon
		// already set.
		if (details != null && tooltipText != null && StringUtils.isEmpty(details.getTooltipText()))
		{
			details.setTooltipText(tooltipText);
		}

		return details;
	}

	/**
	 * A set of details describing the image that can be used as the result of a
	 * specific query.
	 */
	public static class ImageDetails
	{
		private final int width;
		private final int height;
		private final Icon icon;
		private final ImageReference imgRef;
		private final String labelText;
		private String tooltipText;
		private ImageSize effectiveImageSize;

		public ImageDetails(final int w, final int h, final @Nullable Icon icn, final @NotNull ImageReference ref, final @Nullable ImageSize effectiveImageSize_)
		{
			this(w, h, icn, ref, null, null, effectiveImageSize_);
		}

		public ImageDetails(
			final int w,
			final int h,
			final @Nullable Icon icn,
			final @NotNull ImageReference ref,
			final @Nullable String labelText_,
			final @Nullable String tooltipText_,
			final @Nullable ImageSize effectiveImageSize_)
		{
			this.width = w;
			this.height = h;
			this.icon = icn;
			this.imgRef = ref;
			this.labelText = labelText_;
			this.tooltipText = tooltipText_;
			this.effectiveImageSize = effectiveImageSize_;
		}

		public int getWidth()
		{
			return width;
		}

		public int getHeight()
		{
			return height;
		}

		public int getEffectiveSize()
		{
			// Falls back to width when no image size was given.
			return effectiveImageSize != null ? effectiveImageSize.pixelSize : width;
		}

		/**
		 * Returns the underlying icon which contains the image reference.
		 *
		 * @return the underlying icon or {@code null} if not an icon.
		 */
		@Nullable
		public Icon getIcon()
		{
			return icon;
		}

		/**
		 * Returns the suitable reference to the image that should be used in
		 * the context it was queried for.
		 *
		 * @return the {@code ImageReference}
		 */
		@NotNull
		public ImageReference getImageReference()
		{
			return imgRef;
		}

		/**
		 * Returns the label for the image if set.
		 *
		 * @return the label or {@code null} if no label was set.
		 */
		@Nullable
		public String getLabelText()
		{
			return labelText;
		}

		/**
		 * Returns the tooltip if set.
		 *
		 * @return the tooltip or {@code null} if not set.
		 */
		@Nullable
		public String getTooltipText()
		{
			return tooltipText;
		}

		/**
		 * Set the tooltip for the image.
		 *
		 * @param text the tooltip to be set.
		 */
		public void setTooltipText(@Nullable String text)
		{
			this.tooltipText = text;
		}

	}

	/**
	 * Keys read from user settings and icon configurations. Image entries in an icon configuration
	 * are keyed by ImageSize names.
	 */
	protected static final String USER_SETTINGS_THEMESIZE_KEY = "themeSize";

	protected static final String IMAGE_REFERENCE_PROPERTY = "image";

	protected static final String INDEXED_IMAGE_REFERENCE_PROPERTY = "indexedImage";

	protected static final String SCALABLE_IMAGE_PROPERTY = "scalable";

	protected static final String IMAGE_WIDTH_PROPERTY = "width";

	protected static final String IMAGE_HEIGHT_PROPERTY = "height";

	private static final String LABEL_PROPERTY = "label";

	private static final String DESCRIPTION_PROPERTY = "description";

}
