package com.raldaro.wcf.core.renderers;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.XmlContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.renderer.NumberRenderer;
import com.raldaro.wcf.core.module.renderer.NumberRendererConfig;
import com.raldaro.wcf.core.module.renderer.RendersUnits;
import com.raldaro.wcf.core.module.renderer.UnitRenderer;
import com.raldaro.wcf.core.timerange.LastNTimeRange;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This renderer will render a number along with its unit.
 * It can also auto scale the number to a more relevant unit.
 */
public class NumberUnitRenderer extends BaseNumberRenderer implements RendersUnits
{

  protected UnitRenderer unitRenderer = new UnitRenderer();

  protected boolean scaling = false;
  protected boolean showUnit;
  protected boolean showUnitWhenScaled;

  protected final static int MAX_PERCENTAGE = 100;

  /**
   * Creates a new {@link NumberUnitRenderer}, copying the properties of the given
   * {@link BaseNumberRenderer} if one is supplied.
   * The unit is then assigned to the {@link NumberUnitRenderer} and
   * the precision and significant digits overrides are applied.
   *
   * @param nr              The base number renderer
   * @param property        The property to take the precision from
   * @param unit            The unit override
   * @param usePrecision    The precision override
   * @param sigDigits       the number of significant digits
   * @return Returns a {@link NumberUnitRenderer} instance.
   */
  @NotNull
  public synchronized static NumberUnitRenderer getInstance(@Nullable BaseNumberRenderer nr,
                                                          @Nullable Property property,
                                                          @Nullable DataObject unit,
                                                          @Nullable Boolean usePrecision,
                                                          @Nullable Integer sigDigits)
  {
    NumberUnitRenderer nu = new NumberUnitRenderer();

    if (nr != null)
    {
      nr.copyProperties(nu);
    }
    if (sigDigits != null)
    {
      nu.significantDigits = sigDigits;
    }
    else if (nu.significantDigits == -1)
    {
      nu.significantDigits = 2;
    }
    if (property != null)
    {
      nu.setPrecisionFromProperty(property);
    }
    if (usePrecision != null)
    {
      nu.usePrecision = usePrecision;
    }
    nu.setUnit(unit);

    return nu;
  }

  @Override
  protected void setPropertiesFromTreeConfigRoot(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject rootConfig)
  {
    super.setPropertiesFromTreeConfigRoot(componentContext, rootConfig);

    ConfigProperty autoScaleProperty = rootConfig.getType().getProperty("auto-scale-unit");
    if (rootConfig.isSet(autoScaleProperty) || autoScaleProperty.getDefault() != null)
    {
      this.scaling = rootConfig.getBoolean(autoScaleProperty.getName());
    }

    String desiredUnitName = null;
    if (rootConfig.isSet("convert-to-unit"))
    {
      desiredUnitName = rootConfig.getString("convert-to-unit");
    }
    unitRenderer.setDesiredUnitName(desiredUnitName);

    ConfigProperty showNumberProperty = rootConfig.getType().getProperty("show-number");
    if (rootConfig.isSet(showNumberProperty) || showNumberProperty.getDefault() != null)
    {
      showNumber = rootConfig.getBoolean(showNumberProperty.getName());
    }

    ConfigProperty showUnitProperty = rootConfig.getType().getProperty("show-unit");
    if (rootConfig.isSet(showUnitProperty) || showUnitProperty.getDefault() != null)
    {
      showUnit = rootConfig.getBoolean(showUnitProperty.getName());
    }

    ConfigProperty showUnitWhenScaledProperty = rootConfig.getType().getProperty("show-unit-when-scaled");
    if (rootConfig.isSet(showUnitWhenScaledProperty) || showUnitWhenScaledProperty.getDefault() != null)
    {
      showUnitWhenScaled = rootConfig.getBoolean(showUnitWhenScaledProperty.getName());
    }
  }

  @NotNull
  @Override
  protected String getRenderedObjectUnitText(@NotNull ComponentContext componentContext, NumberRendererConfig nrc)
  {
    if (shouldShowUnit(nrc, nrc.isScaled(), unitRenderer.getRenderUnit()))
    {
      return unitRenderer.getRenderedText(componentContext, false, null);
    }

    return "";
  }

  @Override
  protected void renderXMLObjectUnit(XmlContext xmlContext) throws IOException
  {
    DataObject unit = unitRenderer.getUnit();
    if (unit != null)
    {
      Writer out = xmlContext.getOut();
      out.append(" unit=\"");
      StringEscapeUtils.escapeXml(out, (String) unit.getLocalizedValue("name", xmlContext.getLocale(), null));
      out.append("\"");
    }
  }

  @Override
  protected Number calcScaling(@NotNull ComponentContext componentContext, NumberRendererConfig nrc, Number value)
  {
    if (nrc.isScalingDetermined())
    {
      return nrc.getScalingMultiple();
    }

    // check scaling based on numerical value
    Number scalingNumber = super.calcScaling(componentContext, nrc, value);
    if (scalingNumber != null)
    {
      return scalingNumber;
    }

    SpecificTimeRange timeRange = LastNTimeRange.getSpecificDefault();
    if (this.scaling || nrc.isForceScaling())
    {
      scalingNumber = unitRenderer.lookupRenderUnit(componentContext, value, timeRange);
    }
    else
    {
      scalingNumber = unitRenderer.lookupDesiredUnit(timeRange);
    }

    // the precision depends on the unit that was chosen
    DataObject unit = unitRenderer.getRenderUnit();
    setPrecisionFromUnit(unit);

    String scalingMethod = unitRenderer.getScalingMethod();
    if (scalingMethod != null)
    {
      nrc.setScalingMethod(scalingMethod);
      nrc.setScalingMultiple(null);
      nrc.setScaled(true);
    }
    else
    if (scalingNumber != null)
    {
      nrc.setScalingMethod(null);
      double scalingDouble = scalingNumber.doubleValue();
      nrc.setScalingMultiple(scalingDouble);
      if (scalingDouble != 1)
      {
        nrc.setScaled(true);
      }
      else
      {
        nrc.setScaled(false);
      }
    }
    else
    {
      nrc.setScalingMethod(null);
      nrc.setScalingMultiple(null);
      nrc.setScaled(false);
    }

    nrc.setScalingDetermined(true);
    return scalingNumber;
  }

  /**
   * Returns true if the unit should be shown
   *
   * @param renderConfig
   *          The render configuration to use
   * @param scaled
   *          Indicates if the number was scaled
   * @param unit
   *          The unit to use
   *
   * @return True if the unit should be shown
   */
  protected boolean shouldShowUnit(RenderConfig renderConfig, boolean scaled, DataObject unit)
  {
    // without a unit there is nothing to show, unless null units are supported
    if (unit == null && !showSupportsNullUnit())
    {
      return false;
    }

    Boolean renderConfigUnit = null;
    if (renderConfig != null)
    {
      renderConfigUnit = renderConfig.isRenderUnit();
    }

    boolean shouldShow;
    if (renderConfigUnit != null)
    {
      if (renderConfigUnit
          && !scaled
          && unit != null)
      {
        shouldShow = unit.getType().getAnnotation("hideWhenUnscaled") != Boolean.TRUE;
      }
      else
      {
        shouldShow = renderConfigUnit;
      }
    }
    else
    {
      shouldShow = showUnit;
    }

    // use unit when scaled setting if it exists and there was scaling
    if (!shouldShow && showUnitWhenScaled && scaled)
    {
      return true;
    }

    return shouldShow;
  }

  protected boolean showSupportsNullUnit()
  {
    return false;
  }

  @NotNull
  @Override
  public String getRenderedUnitText(@NotNull ComponentContext componentContext)
  {
    return unitRenderer.getRenderedText(componentContext, false, null);
  }

  @Override
  public void setUnit(DataObject unit)
  {
    unitRenderer.setUnit(unit);
  }

  @Override
  public UnitRenderer getUnitRenderer()
  {
    return unitRenderer;
  }

  @Override
  public boolean isScaling()
  {
    return scaling;
  }

  public void setScaling(boolean scaling)
  {
    this.scaling = scaling;
  }

  public void setShowUnitWhenScaled(boolean showUnitWhenScaled)
  {
    this.showUnitWhenScaled = showUnitWhenScaled;
  }

  @Override
  public NumberRenderer clone() throws CloneNotSupportedException
  {
    NumberUnitRenderer nuClone = (NumberUnitRenderer) super.clone();
    nuClone.unitRenderer = (UnitRenderer) unitRenderer.clone();

    return nuClone;
  }

}
