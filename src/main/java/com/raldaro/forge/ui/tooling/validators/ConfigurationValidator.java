/*
 * Validates a configuration in stages: its name must match the constant pattern, and if that logs
 * any error nothing else runs; then the inherited checks for unset non-nullable and set deprecated
 * properties; then each property whose value type is an expression compiler or a function has its
 * script compiled. Each property's messages gather in a temporary log that is merged into the main
 * log after that property. validateInlineFunction is public and static, so the same function check
 * can run outside this class.
 */
package com.raldaro.forge.ui.tooling.validators;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Parameter;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.lang.compiler.CompilationLog;
import com.raldaro.forge.ui.core.lang.compiler.ExpressionCompiler;
import com.raldaro.forge.ui.core.module.configurations.Configuration;
import com.raldaro.forge.ui.core.module.functions.FunctionUtils;
import com.raldaro.forge.ui.core.module.functions.InlineFunction;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.ArrayStack;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConfigurationValidator
    extends BaseDefinitionValidator<Configuration>
{
  /**
   * Resolved once when the class loads; isAssignableFrom against it picks out properties that hold
   * expression compilers.
   */
  private final static Type EXPRESSION_COMPILER_TYPE = NamespaceLoader.getType( "ExpressionCompiler" );

  /**
   * Construct the validator without aggregated messages.
   *
   * @param configuration The configuration to be validated.
   * @param locale        The locale to use when generating error messages.
   */
  ConfigurationValidator( @NotNull final Configuration configuration, @NotNull final Locale locale )
  {
    this( configuration, locale, false );
  }
  /**
   * Construct the validator.
   *
   * @param configuration The configuration to be validated.
   * @param locale        The locale to use when generating error messages.
   * @param showAggregatedMessage If true aggregate compileLog messages into listener message.
   */
  public ConfigurationValidator( @NotNull final Configuration configuration, @NotNull final Locale locale, @NotNull final Boolean showAggregatedMessage )
  {
    super( configuration, locale, showAggregatedMessage );
  }


  @Override
  public void validate()
  {
    validateNameIsConstantLike();

    // The log is created empty with the validator, so on a first call any error here comes from
    // the name check, and the property checks and script compilation are skipped.
    if ( log.hasErrors() )
    {
      return;
    }

    super.validate();
    final ArrayStack path = new ArrayStack();
    path.push( "property" );
    for ( final Property p : definition.getType().getAllProperties() )
    {
      // A fresh log per property keeps one property's messages together until they are merged
      // below.
      final ValidationLog tempLog = new ValidationLog( Constants.I18N );
      final Type valueType = p.getValueType();
      if ( EXPRESSION_COMPILER_TYPE.isAssignableFrom( valueType ) ||
           StandardType.FUNCTION.isAssignableFrom( valueType ) )
      {
        final Object value = definition.get( p );
        if ( value instanceof ExpressionCompiler )
        {
          final ExpressionCompiler ec = (ExpressionCompiler) value;

          //Setup the namespace to have appropriate resolvers from definition.
          final Namespace dNamespace = definition.getNamespace();
          ec.setup( dNamespace );

          final String pName = p.getName();
          final ArrayStack localPath = Message.pushPathItem( pName, path );

          final Namespace namespace = ec.getNamespace();
          // With aggregation off, each import warning and error is logged on its own with an empty
          // path.
          final Map<String, Resolvable> imports = validateImports( namespace, ec.getImports(), tempLog, false );

          final String script = (String) ec.get( "script" );
          if ( StringUtils.isBlank( script ) )
          {
            // A blank script is an error only when the property's required flag is Boolean true; a
            // missing flag counts as optional.
            if ( Boolean.TRUE.equals( p.get( "required" ) ) )
            {
              tempLog.error( localPath, "listenerNoScript", pName );
            }
          }
          else
          {
            assert null != script : "The script should not be null";

            final CompilationLog cLog = new CompilationLog();
            // The expected type is the first type argument of the compiler's own type, so that
            // type must have at least one argument or get(0) throws.
            com.raldaro.forge.ui.core.lang.compiler.Compiler.compileExpression( script,
                                                                              namespace,
                                                                              StandardType.OBJECT,
                                                                              ec.getType().getTypeArguments().get( 0 ),
                                                                              cLog, imports );
            localPath.push( "script" );
            // With showSummary true, errors become one compileError message, e.g. errors "a" and
            // "b" give the text "\n\ta\n\tb" after the property name; warnings are combined the
            // same way.
            convertLogs( pName, true, tempLog, localPath, cLog );
          }
        }
        else if ( value instanceof InlineFunction )
        {
          final InlineFunction function = (InlineFunction) value;

          final String pName = p.getName();
          final ArrayStack localPath = Message.pushPathItem( pName, path );

          final Namespace namespace = function.getNamespace();
          final Map<String, Resolvable> resolvedImports = validateImports( namespace, function.getImports(), tempLog, false );

          validateInlineFunction( Boolean.TRUE.equals( p.get( "required" ) ), tempLog, function, pName, localPath, namespace, resolvedImports, function.getScript() );
        }
      }
      // Runs for every property, even when nothing was checked, passing tempLog to logMessages
      // with aggregation off.
      EntityDefinitionValidator.logMessages( log, tempLog, definition.getName(), path, false );
    }
  }


  public static void validateInlineFunction( boolean scriptIsRequired, @NotNull ValidationLog vLog, @Nullable InlineFunction function, @NotNull String pName, @NotNull ArrayStack localPath, @NotNull Namespace namespace, @NotNull Map<String, Resolvable> resolvedImports, @Nullable String script )
  {
    // A null or blank script is reported only when required; with a null function and a non-blank
    // script nothing is compiled or logged.
    if ( null == script || StringUtils.isBlank( script ) )
    {
      if ( scriptIsRequired )
      {
        vLog.error( localPath, "listenerNoScript", pName );
      }
    }
    else
    {
      if ( null != function )
      {
        final List<String> parameters = function.getParameters();

        final Type type = function.getType();
        // The function type's first type argument is itself a type whose arguments give the
        // parameter types: two arguments require exactly two parameter names or mismatchParameters
        // is logged; with zero the names go unchecked, and compilation runs even after a mismatch.
        final List<TypeArgument> paramArgs = type.getTypeArguments().get( 0 ).getType().getTypeArguments();
        final int size = paramArgs.size();
        if ( size > 0 )
        {
          if ( parameters == null || parameters.size() != size )
          {
            vLog.error( localPath, "mismatchParameters", pName );
          }
        }
        final List<Parameter> params = FunctionUtils.typeArgumentsAsParameters( type, parameters );
        // The second type argument supplies the return type and whether the script may return
        // null.
        final TypeArgument returnArgument = type.getTypeArguments().get( 1 );
        final CompilationLog cLog = new CompilationLog();
        com.raldaro.forge.ui.core.lang.compiler.Compiler.compileStatements( script, function, namespace, StandardType.OBJECT, resolvedImports, params, returnArgument.getType(), returnArgument.isNullable(), cLog );
        localPath.push( "script" );
        convertLogs( pName, true, vLog, localPath, cLog );
      }
    }
  }

}
