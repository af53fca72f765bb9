package com.raldaro.forge.ui.tooling.validators;

import com.raldaro.forge.ui.tooling.Constants;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Each validator owns its log; locale is kept for building localized names in messages.
 */
public abstract class BaseValidator
    implements Validator
{
  /**
   * The log to store validation messages.
   */
  protected final ValidationLog log;

  /**
   * The locale used when generating localized messages.
   */
  protected final Locale locale;

  /**
   * Construct the base validator.
   *
   * @param locale The locale to use when generating error messages.
   */
  protected BaseValidator( @NotNull final Locale locale )
  {
    this.locale = locale;
    // A new log per instance, so messages from separate validators never mix.
    this.log = new ValidationLog( Constants.I18N );
  }

  /**
   * {@inheritDoc}
   */
  @NotNull
  public ValidationLog getLog()
  {
    return log;
  }

}
