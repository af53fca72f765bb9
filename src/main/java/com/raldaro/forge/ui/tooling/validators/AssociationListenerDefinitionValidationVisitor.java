/*
 * Adds no behaviour of its own: the single constructor passes the association and every setting
 * unchanged to ListenerDefinitionValidationVisitor, so listener checks for an association follow
 * that class's rules.
 */
package com.raldaro.forge.ui.tooling.validators;

import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.ui.core.module.associations.Association;

import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A validator to validate all types of {@link com.raldaro.forge.ui.core.module.associations.Listener}s on an
 * {@link Association}.
 */
public class AssociationListenerDefinitionValidationVisitor
    extends ListenerDefinitionValidationVisitor
{
  public AssociationListenerDefinitionValidationVisitor(@NotNull Association association,
                                                        @NotNull Locale locale,
                                                        @NotNull ValidationLog log,
                                                        boolean showAggregatedMessage,
                                                        boolean logMessagesToLog,
                                                        @NotNull Map<String, Resolvable> resolvedImports)
  {
    // The association is handed over as the definition and the rest go on as the caller gave them;
    // AssociationValidator, for one, passes true for logMessagesToLog and its own resolved
    // imports.
    super(association,locale, log, showAggregatedMessage, logMessagesToLog, resolvedImports);
  }
}
