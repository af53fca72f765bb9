/*
 * Renders a tree of flow reactions as nested HTML lists by visiting each reaction type and
 * appending markup to one shared Appendable. Every visit method calls reactionStart first, which
 * writes a list item naming the flow type. It then writes a nested list of that reaction's
 * properties. Child reactions such as cases, defaults and fallbacks are rendered recursively
 * through accept(this). Finally, reactionEnd renders the reaction's context map when it is
 * non-empty. Because each reaction begins with a bare li, every recursive accept call is made
 * inside a ul the parent has just opened, so the whole output belongs inside a list element.
 */
package com.raldaro.wcf.portal.util;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.data.TypeSpec;
import com.raldaro.wcf.core.datasource.TypeUtils;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.flow.ActivityManagerReaction;
import com.raldaro.wcf.core.module.flow.ChooseTypeReaction;
import com.raldaro.wcf.core.module.flow.ChooseValueReaction;
import com.raldaro.wcf.core.module.flow.CreateViewReaction;
import com.raldaro.wcf.core.module.flow.DwellReaction;
import com.raldaro.wcf.core.module.flow.ExternalUrlReaction;
import com.raldaro.wcf.core.module.flow.InvokeTaskReaction;
import com.raldaro.wcf.core.module.flow.NOPReaction;
import com.raldaro.wcf.core.module.flow.NewWindowReaction;
import com.raldaro.wcf.core.module.flow.NextPageReaction;
import com.raldaro.wcf.core.module.flow.PopupReaction;
import com.raldaro.wcf.core.module.flow.PreviousReaction;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.ReactionVisitor;
import com.raldaro.wcf.core.module.flow.ScopeAction;
import com.raldaro.wcf.core.module.flow.SelectTaggedViewReaction;
import com.raldaro.wcf.core.module.flow.SelectTypeFlowReaction;
import com.raldaro.wcf.core.module.flow.SequenceReaction;
import com.raldaro.wcf.core.module.flow.ShowHelpReaction;
import com.raldaro.wcf.core.module.flow.UpdateReaction;
import com.raldaro.wcf.core.module.summary.InspectUtils;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.portal.Constants;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Visitor that turns each kind of reaction into HTML. All recursion reuses this one instance, so
 * nested reactions write into the same stream in traversal order.
 */
public class ReactionRenderer
  implements ReactionVisitor
{
  /**
   * Destination of all markup. Writes are appended directly, so a partially rendered tree stays in
   * the output if an IOException interrupts a visit.
   */
  private final Appendable out;

  /**
   * Module passed to the inspect-link and context renderers so that references to views and tasks
   * resolve within it.
   */
  private final Module currentModule;

  /**
   * Action path handed on to the inspect-link and context renderers.
   */
  private final String actionPath;

  /**
   * Supplies the locale for every label, and is passed on to the link and context renderers.
   */
  private final ComponentContext componentContext;

  public ReactionRenderer( @NotNull final Appendable out,
                           @NotNull final Module currentModule,
                           @NotNull final String actionPath,
                           @NotNull final ComponentContext componentContext )
  {
    this.out = out;
    this.currentModule = currentModule;
    this.actionPath = actionPath;
    this.componentContext = componentContext;
  }

  /**
   * Writes the context key, then a "cases" list with one entry per case value followed by that
   * case's reaction rendered recursively, then the default reaction when set. The key's li stays
   * open until the closing markup at the end, so the cases and default entries nest inside it.
   */
  public void visit( final ChooseValueReaction reaction )
    throws IOException
  {
    final Locale locale = componentContext.getLocale();
    reactionStart( reaction, out, locale );

    out.append( "<ul><li>" );

    RenderUtils.renderLabel( out, Constants.I18N, locale, "key" );
    out.append( ' ' );
    out.append( StringEscapeUtils.escapeHtml( reaction.getContextKey() ) );

    // Using an explicit iterator lets an empty case map skip the "cases" heading and its ul
    // entirely; in that case only the key and any default are shown.
    final Iterator<Map.Entry<String, Reaction>> entries = reaction.getCases().entrySet().iterator();
    if ( entries.hasNext() )
    {
      out.append( "<li>" );
      RenderUtils.renderLabel( out, Constants.I18N, locale, "cases" );

      out.append( "<ul>" );
      while ( entries.hasNext() )
      {
        final Map.Entry<String, Reaction> entry = entries.next();
        out.append( "<li>" );
        RenderUtils.renderLabel( out, Constants.I18N, locale, "value" );
        out.append( ' ' ).append( StringEscapeUtils.escapeHtml( entry.getKey() ) );
        out.append( "</li>" );

        final Reaction r = entry.getValue();
        // The case's reaction is rendered by this same visitor, so a case can itself be a choice
        // or a sequence, and nesting goes as deep as the reaction tree does.
        r.accept( this );

        // Separates consecutive cases visually, since each case's reaction output follows its
        // value entry directly.
        out.append( "<br/>" );
      }
      out.append( "</ul></li>" );
    }

    // A default reaction is optional; when it is null, no "default" entry appears.
    if ( null != reaction.getDefaultReaction() )
    {
      out.append( "<li>" );
      RenderUtils.renderLabel( out, Constants.I18N, locale, "default" );
      out.append( "<ul>" );
      reaction.getDefaultReaction().accept( this );
      out.append( "</ul></li>" );
    }

    // Closes the li opened with the key and the outer ul, after all cases and the default have
    // been written.
    out.append( "</li></ul>" );

    reactionEnd( reaction.getContext() );
  }

  /**
   * Same layout as the value choice, except that each case key is a type spec string. It is
   * resolved to a registered type and shown as data source type, data type and list flag before
   * the case's reaction.
   */
  public void visit( final ChooseTypeReaction reaction )
    throws IOException
  {
    final Locale locale = componentContext.getLocale();
    reactionStart( reaction, out, locale );

    out.append( "<ul><li>" );

    RenderUtils.renderLabel( out, Constants.I18N, locale, "key" );
    out.append( ' ' );
    out.append( StringEscapeUtils.escapeHtml( reaction.getContextKey() ) );

    final Iterator<Map.Entry<String, Reaction>> entries = reaction.getCases().entrySet().iterator();
    if ( entries.hasNext() )
    {
      out.append( "<li>" );
      RenderUtils.renderLabel( out, Constants.I18N, locale, "cases" );

      out.append( "<ul>" );
      while ( entries.hasNext() )
      {
        final Map.Entry<String, Reaction> entry = entries.next();
        // The key is parsed into a namespace, a name and a list flag. Only the namespace and name
        // are used for the registry lookup; the list flag is shown separately.
        final TypeSpec spec = TypeSpec.fromString( entry.getKey() );
        final Type type = TypeRegistry.getType( spec.getNamespace(), spec.getName() );

        final String[] descriptions;
        // When the registry has no such type, both description slots get the localized "unknown"
        // text, so the reads of index 0 and index 1 below work in either branch.
        if ( null == type )
        {
          // Type could not be found
          final String unknown = Constants.I18N.getString( locale, "unknown" );
          descriptions = new String[]{unknown, unknown};
        }
        else
        {
          // Slot 0 is rendered as the data source type name and slot 1 as the data type name.
          descriptions = TypeUtils.getDataTypeNames( type, locale );
        }

        out.append( "<li>" );
        RenderUtils.renderLabel( out, Constants.I18N, locale, "dataSourceType" );
        out.append( ' ' ).append( StringEscapeUtils.escapeHtml( descriptions[ 0 ] ) ).append( "</li><li>" );
        RenderUtils.renderLabel( out, Constants.I18N, locale, "dataType" );
        out.append( ' ' ).append( StringEscapeUtils.escapeHtml( descriptions[ 1 ] ) ).append( "</li><li>" );
        RenderUtils.renderLabel( out, Constants.I18N, locale, "isList" );
        out.append( ' ' );
        // The boolean becomes the message key "true" or "false", and the bundle's HTML form is
        // used directly rather than escaped here.
        out.append( Constants.I18N.getHtmlString( locale, String.valueOf( spec.isList() ) ) );
        out.append( "</li>" );

        final Reaction r = entry.getValue();
        r.accept( this );

        out.append( "<br/>" );
      }
      out.append( "</ul></li>" );
    }

    if ( null != reaction.getDefaultReaction() )
    {
      out.append( "<li>" );
      RenderUtils.renderLabel( out, Constants.I18N, locale, "default" );
      out.append( "<ul>" );
      reaction.getDefaultReaction().accept( this );
      out.append( "</ul></li>" );
    }

    out.append( "</li></ul>" );

    reactionEnd( reaction.getContext() );
  }

  /**
   * Shows only the view type. Its label is looked up in the core bundle under "viewType." followed
   * by the string form of the view type, rather than in the portal bundle used for the field
   * labels.
   */
  public void visit( final CreateViewReaction reaction )
    throws IOException
  {
    final Locale locale = componentContext.getLocale();
    reactionStart( reaction, out, locale );

    out.append( "<ul><li>" );
    RenderUtils.renderLabel( out, Constants.I18N, locale, "type" );
    out.append( ' ' ).
      append( com.raldaro.wcf.core.Constants.I18N.getHtmlString( locale, "viewType." + reaction.getViewType() ) ).
      append( "</li></ul>" );

    reactionEnd( reaction.getContext() );
  }

  /**
   * Shows the view the flow dwells on as an inspect link, resolved as a view item against the
   * current module.
   */
  public void visit( final DwellReaction reaction )
    throws IOException
  {
    final Locale locale = componentContext.getLocale();
    reactionStart( reaction, out, locale );

    out.append( "<ul><li>" );
    RenderUtils.renderLabel( out, Constants.I18N, locale, "view" );
    out.append( ' ' );
    InspectUtils.renderInspectLink( reaction.getViewId(),
                                    ModuleItemType.view,
                                    out,
                                    currentModule,
                                    actionPath,
                                    componentContext );
    out.append( "</li></ul>" );

    reactionEnd( reaction.getContext() );
  }

  /**
   * Same as the dwell case, but the id is linked as a task item rather than a view.
   */
  public void visit( final InvokeTaskReaction reaction )
    throws IOException
  {
    final Locale locale = componentContext.getLocale();
    reactionStart( reaction, out, locale );

    out.append( "<ul><li>" );
    RenderUtils.renderLabel( out, Constants.I18N, locale, "task" );
    out.append( ' ' );
    InspectUtils.renderInspectLink( reaction.getId(),
                                    ModuleItemType.task,
                                    out,
                                    currentModule,
                                    actionPath,
                                    componentContext );
    out.append( "</li></ul>" );

    reactionEnd( reaction.getContext() );
  }

  /**
   * Shows the help topic key as escaped text.
   */
  public void visit( final ShowHelpReaction reaction )
    throws IOException
  {
    final Locale locale = componentContext.getLocale();
    reactionStart( reaction, out, locale );

    out.append( "<ul><li>" );
    RenderUtils.renderLabel( out, Constants.I18N, locale, "key" );
    out.append( ' ' );
    out.append( StringEscapeUtils.escapeHtml( reaction.getTopicKey() ) );
    out.append( "</li></ul>" );

    reactionEnd( reaction.getContext() );
  }

  /**
   * Boolean flags throughout this class are shown by using "true" or "false" as a message key, so
   * they appear in the user's language.
   */
  public void visit( final UpdateReaction reaction )
    throws IOException
  {
    final Locale locale = componentContext.getLocale();
    reactionStart( reaction, out, locale );

    out.append( "<ul><li>" );
    RenderUtils.renderLabel( out, Constants.I18N, locale, "keepTimestamp" );
    out.append( ' ' ).append( Constants.I18N.getString( locale, String.valueOf( reaction.isKeepTimestamp() ) ) );
    out.append( "</li></ul>" );

    reactionEnd( reaction.getContext() );
  }

  /**
   * Always shows the scope action. The scope path key and hints key are shown only when not blank,
   * meaning neither null, empty nor whitespace. The activity is shown whenever it is non-null,
   * even if empty. Each optional entry closes the previous li before opening its own, so the
   * single closing li afterwards ends whichever entry came last.
   */
  public void visit( @NotNull final ActivityManagerReaction reaction )
    throws IOException
  {
    final Locale locale = componentContext.getLocale();
    reactionStart( reaction, out, locale );

    out.append( "<ul><li>" );
    final ScopeAction scopeAction = reaction.getScopeAction();
    RenderUtils.renderLabel( out, Constants.I18N, locale, "scopeAction" );
    // The scope action is dereferenced without a check, so it has to be non-null here. Its enum
    // constant name is written as is, not localized.
    out.append( ' ' ).append( scopeAction.name() );

    final String scopePathKey = reaction.getScopePathKey();
    if ( !StringUtils.isBlank( scopePathKey ) )
    {
      out.append( "</li><li>" );
      RenderUtils.renderLabel( out, Constants.I18N, locale, "key" );
      out.append( ' ' ).append( StringEscapeUtils.escapeHtml( scopePathKey ) );
    }

    final String activity = reaction.getActivity();
    if ( null != activity )
    {
      out.append( "</li><li>" );
      RenderUtils.renderLabel( out, Constants.I18N, locale, "activity" );
      out.append( ' ' ).append( StringEscapeUtils.escapeHtml( activity ) );
    }

    final String hintsKey = reaction.getHintsKey();
    if ( !StringUtils.isBlank( hintsKey ) )
    {
      out.append( "</li><li>" );
      RenderUtils.renderLabel( out, Constants.I18N, locale, "hintsKey" );
      out.append( ' ' ).append( StringEscapeUtils.escapeHtml( hintsKey ) );
    }

    out.append( "</li>" );
    out.append( "</ul>" );

    reactionEnd( reaction.getContext() );
  }

  /**
   * Shows the target view link and the diagnostic flag. When a reaction for a missing view is set,
   * it is rendered nested beneath them.
   */
  public void visit( final NewWindowReaction reaction )
    throws IOException
  {
    final Locale locale = componentContext.getLocale();
    reactionStart( reaction, out, locale );

    out.append( "<ul><li>" );
    RenderUtils.renderLabel( out, Constants.I18N, locale, "view" );
    out.append( ' ' );
    InspectUtils.renderInspectLink( reaction.getViewId(),
                                    ModuleItemType.view,
                                    out,
                                    currentModule,
                                    actionPath,
                                    componentContext );
    out.append( "</li>" );

    out.append( "<li>" );
    RenderUtils.renderLabel( out, Constants.I18N, locale, "startDiagnostic" );
    out.append( ' ' ).append( Constants.I18N.getString( locale, String.valueOf( reaction.isDiagnostic() ) ) );
    out.append( "</li>" );

    final Reaction onViewNotFound = reaction.getOnViewNotFound();
    if ( null != onViewNotFound )
    {
      out.append( "<li>" );
      RenderUtils.renderLabel( out, Constants.I18N, locale, "onViewNotFound" );
      out.append( "<ul>" );
      onViewNotFound.accept( this );
      out.append( "</ul></li>" );
    }

    out.append( "</ul>" );

    reactionEnd( reaction.getContext() );
  }

  /**
   * Shows the target view, an optional restart view, the diagnostic flag, and then the
   * missing-inputs and view-not-found reactions in that order. Each of the optional parts is
   * written only when non-null.
   */
  public void visit( final NextPageReaction reaction )
    throws IOException
  {
    final Locale locale = componentContext.getLocale();
    reactionStart( reaction, out, locale );

    out.append( "<ul><li>" );
    RenderUtils.renderLabel( out, Constants.I18N, locale, "view" );
    out.append( ' ' );
    InspectUtils.renderInspectLink( reaction.getViewId(),
                                    ModuleItemType.view,
                                    out,
                                    currentModule,
                                    actionPath,
                                    componentContext );
    out.append( "</li>" );

    // The restart view is rendered as a second inspect link, only when an id is set.
    final String restartId = reaction.getRestartId();
    if ( null != restartId )
    {
      out.append( "<li>" );
      RenderUtils.renderLabel( out, Constants.I18N, locale, "restartView" );
      out.append( ' ' );
      InspectUtils.renderInspectLink( restartId,
                                      ModuleItemType.view,
                                      out,
                                      currentModule,
                                      actionPath,
                                      componentContext );
      out.append( "</li>" );
    }

    out.append( "<li>" );
    RenderUtils.renderLabel( out, Constants.I18N, locale, "startDiagnostic" );
    out.append( ' ' ).append( Constants.I18N.getString( locale, String.valueOf( reaction.isDiagnostic() ) ) );
    out.append( "</li>" );

    final Reaction onMissingInputs = reaction.getOnMissingInputs();
    if ( null != onMissingInputs )
    {
      out.append( "<li>" );
      RenderUtils.renderLabel( out, Constants.I18N, locale, "onMissingInputs" );
      out.append( "<ul>" );
      onMissingInputs.accept( this );
      out.append( "</ul></li>" );
    }

    final Reaction onViewNotFound = reaction.getOnViewNotFound();
    if ( null != onViewNotFound )
    {
      out.append( "<li>" );
      RenderUtils.renderLabel( out, Constants.I18N, locale, "onViewNotFound" );
      out.append( "<ul>" );
      onViewNotFound.accept( this );
      out.append( "</ul></li>" );
    }

    out.append( "</ul>" );

    reactionEnd( reaction.getContext() );
  }

  /**
   * A no-op reaction has no properties, so only its flow-type entry and any context are written,
   * with no nested property list.
   */
  public void visit( final NOPReaction reaction )
    throws IOException
  {
    reactionStart( reaction, out, componentContext.getLocale() );

    reactionEnd( reaction.getContext() );
  }

  /**
   * Shows the view link, the popup type, the keep-timestamp flag and the diagnostic flag, then an
   * optional view-not-found reaction. The popup type's enum name is used as a message key to
   * localize it.
   */
  public void visit( final PopupReaction reaction )
    throws IOException
  {
    final Locale locale = componentContext.getLocale();
    reactionStart( reaction, out, locale );

    out.append( "<ul><li>" );
    RenderUtils.renderLabel( out, Constants.I18N, locale, "view" );
    out.append( ' ' );
    InspectUtils.renderInspectLink( reaction.getViewId(),
                                    ModuleItemType.view,
                                    out,
                                    currentModule,
                                    actionPath,
                                    componentContext );
    out.append( "</li><li>" );
    RenderUtils.renderLabel( out, Constants.I18N, locale, "type" );
    out.append( ' ' ).append( Constants.I18N.getString( locale, reaction.getPopupType().name() ) );
    out.append( "</li><li>" );
    RenderUtils.renderLabel( out, Constants.I18N, locale, "keepTimestamp" );
    out.append( ' ' ).append( Constants.I18N.getString( locale, String.valueOf( reaction.isKeepTimestamp() ) ) );
    out.append( "</li><li>" );
    RenderUtils.renderLabel( out, Constants.I18N, locale, "startDiagnostic" );
    out.append( ' ' ).append( Constants.I18N.getString( locale, String.valueOf( reaction.isDiagnostic() ) ) );
    out.append( "</li>" );

    final Reaction onViewNotFound = reaction.getOnViewNotFound();
    if ( null != onViewNotFound )
    {
      out.append( "<li>" );
      RenderUtils.renderLabel( out, Constants.I18N, locale, "onViewNotFound" );
      out.append( "<ul>" );
      onViewNotFound.accept( this );
      out.append( "</ul></li>" );
    }

    out.append( "</ul>" );

    reactionEnd( reaction.getContext() );
  }

  /**
   * The update type is localized from the core bundle under "previousUpdateType." followed by the
   * enum name.
   */
  public void visit( final PreviousReaction reaction )
    throws IOException
  {
    final Locale locale = componentContext.getLocale();
    reactionStart( reaction, out, locale );

    out.append( "<ul><li>" );
    RenderUtils.renderLabel( out, Constants.I18N, locale, "update" );
    out.append( ' ' ).append( com.raldaro.wcf.core.Constants.I18N.
      getString( locale, "previousUpdateType." + reaction.getUpdateType().name() ) ).
      append( "</li></ul>" );

    reactionEnd( reaction.getContext() );
  }

  /**
   * Renders each child reaction in iteration order inside one ul. An empty sequence writes no ul,
   * so only the flow type and any context appear.
   */
  public void visit( final SequenceReaction reaction )
    throws IOException
  {
    final Locale locale = componentContext.getLocale();
    reactionStart( reaction, out, locale );

    final Iterator<Reaction> reactions = reaction.getReactions().iterator();
    if ( reactions.hasNext() )
    {
      out.append( "<ul>" );
      while ( reactions.hasNext() )
      {
        reactions.next().accept( this );
      }
      out.append( "</ul>" );
    }

    reactionEnd( reaction.getContext() );
  }

  /**
   * The href is escaped and shown as text rather than as a clickable link.
   */
  public void visit( final ExternalUrlReaction reaction )
    throws IOException
  {
    final Locale locale = componentContext.getLocale();
    reactionStart( reaction, out, locale );

    out.append( "<ul><li>" );
    RenderUtils.renderLabel( out, Constants.I18N, locale, "href" );
    out.append( ' ' ).append( StringEscapeUtils.escapeHtml( reaction.getHref() ) ).append( "</li><li>" );
    RenderUtils.renderLabel( out, Constants.I18N, locale, "openInNewWindow" );
    out.append( ' ' ).append( Constants.I18N.getString( locale, String.valueOf( reaction.isNewWindow() ) ) );
    out.append( "</li></ul>" );

    reactionEnd( reaction.getContext() );
  }

  /**
   * Shows the tag key, the data key and the diagnostic flag. An optional fallback reaction is
   * shown under the "onNullFallback" label.
   */
  public void visit( final SelectTaggedViewReaction reaction )
    throws IOException
  {
    final Locale locale = componentContext.getLocale();
    reactionStart( reaction, out, locale );

    out.append( "<ul><li>" );
    RenderUtils.renderLabel( out, Constants.I18N, locale, "tagKey" );
    out.append( ' ' ).append( StringEscapeUtils.escapeHtml( reaction.getTagKey() ) ).append( "</li><li>" );
    RenderUtils.renderLabel( out, Constants.I18N, locale, "dataKey" );
    out.append( ' ' ).append( StringEscapeUtils.escapeHtml( reaction.getDataKey() ) ).append( "</li><li>" );
    RenderUtils.renderLabel( out, Constants.I18N, locale, "startDiagnostic" );
    out.append( ' ' ).append( Constants.I18N.getString( locale, String.valueOf( reaction.isDiagnostic() ) ) );
    out.append( "</li>" );

    final Reaction fallback = reaction.getFallback();
    if ( null != fallback )
    {
      out.append( "<li>" );
      RenderUtils.renderLabel( out, Constants.I18N, locale, "onNullFallback" );
      out.append( "<ul>" );
      fallback.accept( this );
      out.append( "</ul></li>" );
    }

    out.append( "</ul>" );

    reactionEnd( reaction.getContext() );
  }

  /**
   * Shows the tag, the context key and the diagnostic flag. The default reaction, when set, is
   * rendered under the same "onNullFallback" label used for tagged-view fallbacks.
   */
  public void visit( final SelectTypeFlowReaction reaction )
    throws IOException
  {
    final Locale locale = componentContext.getLocale();
    reactionStart( reaction, out, locale );

    out.append( "<ul><li>" );
    RenderUtils.renderLabel( out, Constants.I18N, locale, "tag" );
    out.append( ' ' ).append( StringEscapeUtils.escapeHtml( reaction.getTag() ) );

    out.append( "</li><li>" );
    RenderUtils.renderLabel( out, Constants.I18N, locale, "contextKey" );
    out.append( ' ' ).append( StringEscapeUtils.escapeHtml( reaction.getKey() ) );
    out.append( "</li><li>" );
    RenderUtils.renderLabel( out, Constants.I18N, locale, "startDiagnostic" );
    out.append( ' ' ).append( Constants.I18N.getString( locale, String.valueOf( reaction.isDiagnostic() ) ) );
    out.append( "</li>" );

    if ( null != reaction.getDefaultReaction() )
    {
      out.append( "<li>" );
      RenderUtils.renderLabel( out, Constants.I18N, locale, "onNullFallback" );
      out.append( "<ul>" );
      reaction.getDefaultReaction().accept( this );
      out.append( "</ul></li>" );
    }
    out.append( "</ul>" );

    reactionEnd( reaction.getContext() );
  }

  /**
   * Writes the leading li shared by every reaction: a localized "flowType" label followed by the
   * reaction's own name for the locale. The name is appended without escaping, unlike the
   * free-text properties.
   */
  private static void reactionStart( final Reaction reaction, final Appendable out, final Locale locale )
    throws IOException
  {
    out.append( "<li>" );
    RenderUtils.renderLabel( out, Constants.I18N, locale, "flowType" );
    out.append( ' ' );
    out.append( reaction.getName( locale ) ).append( "</li>" );
  }

  /**
   * Runs last in every visit, so a reaction's context appears after its properties and any nested
   * reactions. A null or empty map writes nothing. Otherwise the map is rendered by
   * DefinitionUtils in its own nested list, using the module and action path held by this
   * instance.
   */
  private void reactionEnd( final Map<String, Object> context )
    throws IOException
  {
    if ( null != context && !context.isEmpty() )
    {
      out.append( "<ul><li>" );
      DefinitionUtils.renderContextAsHTML( context, out, currentModule, actionPath, componentContext );
      out.append( "</li></ul>" );
    }
  }
}
