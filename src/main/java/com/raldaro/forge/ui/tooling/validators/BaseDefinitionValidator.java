package com.raldaro.forge.ui.tooling.validators;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Method;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Parameter;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.ConstructedParameter;
import com.raldaro.forge.ui.core.data.StandardMethod;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.editable.Editable;
import com.raldaro.forge.ui.core.data.editable.ScriptMethodHandler;
import com.raldaro.forge.ui.core.lang.compiler.CompilationLog;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.regex.Matcher;

import org.apache.commons.collections.ArrayStack;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shared checks for editable definitions: required and deprecated properties, name shape, imports,
 * duplicate names and method scripts. An instance holds state: names is rebuilt by validate() and
 * messages pile up in the inherited log.
 */
public abstract class BaseDefinitionValidator<T extends Editable>
    extends BaseValidator
    implements DefinitionValidator<T>
{

  /**
   * A map of names used. Used to detect duplicates.
   */
  protected Map<String, Map<String, PropertyLike>> names;

  /**
   * Key for parameter to message.
   */
  public static final String SINGLE_PARAMETER = "singleParameter";

  /**
   * The definition being validated.
   */
  protected final T definition;

  /**
   * When true, compile and import messages are collapsed into one summary message per source
   * instead of one message each.
   */
  protected final boolean showAggregatedMessage;


  /**
   * Construct the definition validator.
   *
   * @param definition           The definition to be validated.
   * @param locale               The locale to use for messages.
   * @param showAggregatedMessage If true aggregate log messages into listener message.
   */
  protected BaseDefinitionValidator(@NotNull T definition, @NotNull Locale locale, @NotNull Boolean showAggregatedMessage)
  {
    super( locale );
    this.definition = definition;
    this.showAggregatedMessage = showAggregatedMessage;
  }

  /**
   * {@inheritDoc}
   */
  @NotNull
  public T getDefinition()
  {
    return definition;
  }

  /**
   * {@inheritDoc}
   */
  public void validate()
  {
    // Rebuilt on every run so names from an earlier validate() never count as duplicates;
    // checkForDuplicateName reads this map and needs validate() to have run first.
    names = new HashMap<String, Map<String, PropertyLike>>();

    final ArrayStack path = new ArrayStack();

    //Validate everything except abstract types.
    if ( StandardType.TYPE.isAssignableFrom( definition.getType() ) && definition.get( "abstract" ) == Boolean.TRUE )
    {
      //Skip validation of abstract types
    }
    else
    {
      // Only non-abstract definitions get here. Required properties are checked before deprecated
      // ones, so missing-value errors always come before deprecated-value errors.
      validateProperties( path, definition, log, "nullable" );
      validateProperties( path, definition, log, "deprecated" );
    }
  }

  /**
   * Validate that the name is constant.
   */
  protected void validateNameIsConstantLike()
  {
    final String name = definition.getResolvableName();
    final Matcher matcher = Constants.NAME_CONSTANT_PATTERN.matcher( name );
    if ( !matcher.matches() )
    {
      log.error( Message.createPath( "name" ), "nameInvalidConstant", name );
    }
  }

  /**
   * Validate that the name is property like.
   */
  protected void validateNameIsPropertyLike()
  {
    final String name = definition.getResolvableName();
    if ( !validateStringIsPropertyLike( name ) )
    {
      log.error( Message.createPath( "name" ), "nameInvalidProperty", name );
    }
  }

  /**
   * Validate that the name is type like.
   */
  protected void validateNameIsTypeLike()
  {
    final String name = definition.getResolvableName();
    final Matcher matcher = Constants.NAME_TYPE_PATTERN.matcher( name );
    if ( !matcher.matches() )
    {
      log.error( Message.createPath( "name" ), "nameInvalidType", name );
    }
  }

  /**
   * Resolve the imports specified in the type.
   *  @param namespace The namespace to search for types etc.
   * @param rawImports The rawImports to import.
   * @param log       The log to store errors etc.
   * @param showAggregatedMessage If true aggregate log messages into listener message.
   * @return The aliases registered.
   */
  @NotNull
  public static Map<String, Resolvable> validateImports( @NotNull final Namespace namespace, @Nullable final List<String> rawImports, @NotNull final ValidationLog log,
                                                boolean showAggregatedMessage)
  {
    // Resolution messages are buffered so they can be logged one by one or reduced to a count.
    final LogBuffer logBuffer = new LogBuffer();
    final Map<String, Resolvable> imports = com.raldaro.forge.ui.core.lang.compiler.Compiler.resolveImports( logBuffer, rawImports, namespace );
    // Individual messages are logged at this empty root path; aggregated ones get "imports" pushed
    // first.
    ArrayStack path = new ArrayStack();
    //Log each message individually
    if ( !showAggregatedMessage )
    {
      // Warnings are logged before errors in this mode.
      for ( final LogBuffer.Entry entry : logBuffer.getWarnings() )
      {
        log.warn( path, SINGLE_PARAMETER, entry.getMessage() );
      }
      for ( final LogBuffer.Entry entry : logBuffer.getErrors() )
      {
        log.error( path, SINGLE_PARAMETER, entry.getMessage() );
      }
    }
    else
    {
      final Collection<LogBuffer.Entry> errors = logBuffer.getErrors();
      path.push( "imports" );
      // Only counts are logged, and warnings only when there are no errors: 2 errors and 3
      // warnings give a single importsError carrying 2.
      if ( !errors.isEmpty() )
      {
        log.error( path, "importsError", errors.size() );
      }
      else
      {
        final Collection<LogBuffer.Entry> warnings = logBuffer.getWarnings();
        if ( !warnings.isEmpty() )
        {
          log.warn( path, "importsWarning", warnings.size() );
        }
      }
    }
    // The map is returned whatever was logged, so callers can still compile against the imports
    // that did resolve.
    return imports;
  }

  /**
   * Check that we have no duplicate names.
   * Return false if we are adding a duplicate in which case log will contain an error.
   *
   * @param name    The name to be checked.
   * @param context The context to scope the name within.
   * @return True if the name is unique.
   */
  protected boolean checkForDuplicateName( final String name, @NotNull final PropertyLike type, @Nullable final String context )
  {
    // A null context is a valid HashMap key and acts as one shared scope.
    if ( !names.containsKey( context ) )
    {
      names.put( context, new HashMap<String, PropertyLike>() );
    }

    // The first name registered in a context wins; a later duplicate is rejected and not stored.
    final PropertyLike oldType = names.get( context ).get( name );
    if ( null != oldType )
    {
      String oldTypeName = name;
      try
      {
        // Falls back to the raw name when the earlier type has no localized name.
        oldTypeName = oldType.getLocalizedName( locale );
      }
      catch ( final MissingResourceException mrx )
      {
        //Ignored as fallback to using code if no localized name will do.
      }

      // Logged at the root path, not at the location of the duplicate.
      log.error( new ArrayStack(), "duplicateName", type.getLocalizedName( locale ), name, oldTypeName );
      return false;
    }
    else
    {
      names.get( context ).put( name, type );
      return true;
    }
  }

  /**
   * Return true if string is property like.
   *
   * @param s The string to check.
   * @return true if string is property like.
   */
  protected static boolean validateStringIsPropertyLike( String s )
  {
    final Matcher matcher = Constants.PROPERTY_LIKE_PATTERN.matcher( s );
    return matcher.matches();
  }

  /**
   * Iterate over all properties of a structure and validate it matches certain rules.
   */
  private static void validateProperties( @NotNull ArrayStack path, @NotNull Structure object, @NotNull ValidationLog log, @NotNull String modifier )
  {
    // Uses getProperties() of the object's type, not getAllProperties().
    final Type type = object.getType();
    for ( final Property property : type.getProperties() )
    {
      // "nullable" checks every property that is not nullable; any other modifier checks
      // properties whose flag of that name is TRUE.
      if ( "nullable".equals( modifier ) )
      {
        if ( !property.isNullable() )
        {
          validateProperty( path, object, property, log, modifier );
        }
      }
      else
      {
        if ( Boolean.TRUE.equals( property.get( modifier ) ) )
        {
          validateProperty( path, object, property, log, modifier );
        }
      }
    }
  }

  /**
   * Validate an individual property and log the appropriate errors.
   *
   * @param path The path of the structure with the property that is being validated.
   * @param object The structure with the property that is being validated.
   * @param property The property being validated.
   * @param log The log to contain validation errors.
   * @param modifier The modifier string. "nullable" vs "deprecated"
   */
  private static void validateProperty( final ArrayStack path, final Structure object, final Property property, final ValidationLog log, final String modifier )
  {
    final String name = property.getName();
    final Object value = object.get( property );

    //Ensure all non-nullable properties are set
    if ( "nullable".equals( modifier ) && value == null )
    {
      // Pushed for the message and popped after, so the caller's path is left as it was.
      path.push( name );
      log.error( path, "propertyMustBeSpecified", property.getName() );
      path.pop();
    }

    //Ensure all deprecated properties are not set
    if ( "deprecated".equals( modifier ) && value != null )
    {
      path.push( name );
      log.error( path, "deprecatedProperty", property.getName() );
      path.pop();
    }
  }

  /**
   * Compile the script of a method and add the compilation messages to the validation log.
   */
  private static void validateMethodScript( @NotNull final Type container, @Nullable final String script, @Nullable final StandardMethod method, boolean showSummary, @NotNull Map<String, Resolvable> resolvedImports, @NotNull ValidationLog validationLog, @NotNull ArrayStack path, boolean checkBlankScript )
  {
    // "script" is popped at the end, so the caller's stack is left as it was.
    path.push( "script" );

    // Empty summary when there is no method.
    final String summary = null == method ? "" : method.getName();

    if ( StringUtils.isBlank( script ) )
    {
      if ( checkBlankScript )
        validationLog.error( path, "methodNoScript", summary );
    }
    else
    {
      CompilationLog log = new CompilationLog();
      assert null != script : "The script should not be null";

      // A method that has a container is compiled by its own handler, which is also installed on
      // the method; otherwise the raw script is compiled as statements against the container type.
      if ( null != method && null != method.getContainer() )
      {
        ScriptMethodHandler handler = new ScriptMethodHandler( method );
        method.setMethodHandler( handler );
        log = handler.compile( resolvedImports );
        convertLogs( summary, showSummary, validationLog, path, log );
      }
      else
      {
        // Without a method there are no parameters and no return type, and null is not allowed as
        // a return value.
        com.raldaro.forge.ui.core.lang.compiler.Compiler.compileStatements( script,
                                                                          null,
                                                                          container.getNamespace(),
                                                                          container,
                                                                          resolvedImports,
                                                                          method != null ? method.getParameters() : Collections.emptyList(),
                                                                          method != null ? method.getReturnType() : null,
                                                                          method != null && method.isReturnNullable(),
                                                                          log );
        convertLogs( summary, showSummary, validationLog, path, log );
      }
    }

    path.pop();
  }

  /**
   * Validate that method seems correct.
   */
  public static void validateMethod( @NotNull final Type container, @NotNull final Map<String, Resolvable> resolvedImports, @NotNull final Method method, @NotNull final ArrayStack methodPath, @NotNull final ValidationLog log, boolean showAggregatedMessage )
  {
    final DataList<? extends Parameter> parameters = method.getParameters();
    if ( !parameters.isEmpty() )
    {
      // Each bad parameter is reported at its index beneath the method path; a parameter can get
      // both errors.
      for ( int i = 0; i < parameters.size(); i++ )
      {
        final Parameter parameter = parameters.get( i );
        if ( !validateStringIsPropertyLike( parameter.getName() ) )
        {
          log.error( Message.pushPathItem( i, methodPath ), "methodParamNameInvalid", parameter.getName() );
        }
        if (parameter.getValueType() == StandardType.UNKNOWN)
        {
          log.error( Message.pushPathItem( i, methodPath ), "methodParamTypeUnknown", parameter.getName() );
        }
      }
    }

    //Check that the method overrides a parent method properly
    final Type superType = container.getSuperType();
    if ( null != superType )
    {
      boolean found = false;
      for ( final Method overridenMethod : superType.getMethods() )
      {
        if ( overridenMethod.getName().equals( method.getName() ) )
        {
          final DataList<? extends Parameter> overridenParameters = overridenMethod.getParameters();
          // A parent method matches when the parameter counts are equal, the parent's return type
          // accepts this method's, and this method may return null only if the parent may.
          found = overridenParameters.size() == parameters.size() &&
                  overridenMethod.getReturnType().isAssignableFrom( method.getReturnType() ) &&
                  ( overridenMethod.isReturnNullable() || !method.isReturnNullable() );
          if ( found )
          {
            for ( int i = 0; i < overridenParameters.size(); i++ )
            {
              final Parameter overriddenParameter = overridenParameters.get( i );
              if ( overriddenParameter instanceof ConstructedParameter ) continue; //Skip checks on ConstructedParameters.
              final Parameter parameter = parameters.get( i );
              // Each parameter type must accept the parent's, and a parent parameter that allows
              // null needs a nullable one here; only the first mismatch is reported.
              if ( !parameter.getValueType().isAssignableFrom( overriddenParameter.getValueType() ) ||
                   ( overriddenParameter.isNullable() && !parameter.isNullable() ) )
              {
                found = false;
                log.error( methodPath, "methodInheritedParam", parameter.getName(), overriddenParameter.getValueType() );
                break;
              }
            }
          }
          // A parameter mismatch gives both methodInheritedParam and this message.
          if ( !found )
          {
            log.error( methodPath, "methodInherited", overridenMethod.toString() );
          }
          //Only the first parent method with the same name is checked
          break;
        }
      }
    }

    // Script messages go to a temporary log first so they can be summarized or merged as a whole.
    if ( method instanceof StandardMethod )
    {
      final ValidationLog tempLog = new ValidationLog( Constants.I18N );
      final StandardMethod standardMethod = (StandardMethod) method;
      final String summary = method.getName();
      // A blank script is not an error for a method, and each compile message is logged on its own
      // before aggregation is decided.
      validateMethodScript( container, standardMethod.getScript(), standardMethod, false, resolvedImports, tempLog, methodPath, false );

      logMessages( log, tempLog, summary, methodPath, showAggregatedMessage );
    }
  }

  /**
   * Moves tempLog's content into log: when aggregated, one listenerError, or listenerWarning if
   * there are no errors, named by summary; otherwise the full messages.
   */
  protected static void logMessages( @NotNull ValidationLog log, @NotNull ValidationLog tempLog, @NotNull String summary, @NotNull ArrayStack currentPath, boolean showAggregatedMessage )
  {
    if ( showAggregatedMessage )
    {
      if ( tempLog.hasErrors() )
      {
        log.error( currentPath, "listenerError", summary );
      }
      else if ( tempLog.hasWarnings() )
      {
        log.warn( currentPath, "listenerWarning", summary );
      }
    }
    else
    {
      // tempLog messages go first, so they come before anything already in log.
      List<Message> messages = new ArrayDataList<Message>( Message.LIST_TYPE );
      messages.addAll( tempLog.getMessages() );
      messages.addAll( log.getMessages() );
      log.setMessages( messages );
    }
  }

  /**
   * Transfer the contents of a compilation log to a validation log.
   * With a summary, errors and warnings are each combined into one message holding the summary
   * and the messages joined by new lines; otherwise each message is logged on its own.
   */
  public static void convertLogs( @NotNull String summary, boolean showSummary, @NotNull ValidationLog validationLog, @NotNull ArrayStack path, @NotNull CompilationLog log )
  {
    final List<String> errors = log.getErrors();
    final List<String> warnings = log.getWarnings();

    // With summary "onLoad" and errors "a" and "b", one compileError is logged with the text
    // "\n\ta\n\tb".
    if ( showSummary )
    {
      if ( !errors.isEmpty() )
      {
        validationLog.error( path, "compileError", summary, "\n\t" + StringUtils.join( errors, "\n\t" ) );
      }
      if ( !warnings.isEmpty() )
      {
        validationLog.warn( path, "compileWarning", summary, "\n\t" + StringUtils.join( warnings, "\n\t" ) );
      }
    }
    else
    {
      // Without a summary, warnings are logged before errors.
      for ( final String warning : warnings )
      {
        validationLog.warn( path, SINGLE_PARAMETER, warning );
      }
      for ( final String error : errors )
      {
        validationLog.error( path, SINGLE_PARAMETER, error );
      }
    }
  }

  /**
   * Anything that can give its name in the duplicate-name message.
   */
  interface PropertyLike
  {
    String getLocalizedName( Locale locale );
  }
}
