package com.raldaro.forge.ui.tooling.validators;

import com.raldaro.forge.ui.core.module.associations.Association;

import java.util.Locale;

import org.apache.commons.collections.ArrayStack;
import org.jetbrains.annotations.NotNull;

/**
 * A validator to validate an Association.
 */
public class AssociationValidator
    extends EntityDefinitionValidator<Association>
{
  /**
   * Construct the validator without aggregated messages.
   *
   * @param association The association to be validated.
   * @param locale The locale to use when generating error messages.
   */
  AssociationValidator(@NotNull Association association, @NotNull Locale locale)
  {
    // Defaults to one message per compile or import problem rather than one summary message.
    this(association, locale, false);
  }

  /**
   * Construct the validator.
   *
   * @param association The association to be validated.
   * @param locale The locale to use when generating error messages.
   * @param showAggregatedMessage If true aggregate compileLog messages into listener message.
   */
  public AssociationValidator(@NotNull Association association, @NotNull Locale locale, @NotNull Boolean showAggregatedMessage)
  {
    super( association, locale, showAggregatedMessage );
  }


  @Override
  public void validate()
  {
    // Base validation runs first, so missing and deprecated property errors come before any
    // listener messages in the log.
    super.validate();

    // A fresh stack is the root path for listener messages; passing true for logMessagesToLog
    // sends the visitor's messages into this validator's own log.
    validateListeners( new ArrayStack(),
                       definition.getListenerDefinitions(),
                       new AssociationListenerDefinitionValidationVisitor( definition, locale, log, showAggregatedMessage, true,
                       resolvedImports) );
  }
}
