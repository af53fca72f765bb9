/*
 * Defines what OptionSelect reads to render: the options and, for each option, its value, label,
 * description, title, icon and state flags, plus sizes and layout switches. getOptionDescription
 * may return a DataPoint or a String. getIcon may return a URL string, a RuntimeValue or an
 * IconReference; any other value gives an empty image.
 */
package com.raldaro.wcf.portal.components.optionselect;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.IconSize;
import com.raldaro.wcf.core.module.Size;

import java.util.Collection;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OptionSelectModel<T>
{
  
  /**
   * Must not return null, since the renderer takes its toString.
   */
  public Object getOptionValue(@NotNull T option);

  @NotNull
  public Collection<T> getOptions();
  
  public void setSelectedOption(int optKey);
  
  @Nullable
  public String getLabel(@NotNull Locale locale);
  
  /**
   * OptionSelect calls this without features.
   */
  @NotNull
  public String getOptionLabel(@NotNull T option, @NotNull Locale locale, final @Nullable Object... features);
  
  @Nullable
  public Object getOptionDescription(@NotNull T option, @NotNull Locale locale);
  
  public String getOptionTitle(@NotNull T option, @NotNull Locale locale);
  
  public Object getIcon(@NotNull RenderContext renderContext, @NotNull T option);
  
  @NotNull
  public String getEmptyMessage(@NotNull Locale locale);

  /**
   * Disabled takes precedence over selected when the option's style class is chosen.
   */
  public boolean isDisabled(@NotNull T option);
  
  public boolean isDisplayed(@NotNull T option);
  
  public boolean isSelected(@NotNull T option);
  
  public IconSize getIconSize();
  
  public Size getImageSize();
  
  public int getWidth();
  
  public int getHeight();
  
  public int getMinWidth();
  
  public int getMinHeight();
  
  public int getOptionHeight();
  
  public boolean isSmallBox();
  
  /**
   * False hides the radio input and reduces the description padding.
   */
  public boolean showRadioButton();
  
  /**
   * True fixes the container size and sends setMargin to the client script.
   */
  public boolean needMargin();
  
}
