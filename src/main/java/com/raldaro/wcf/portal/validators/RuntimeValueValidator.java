package com.raldaro.wcf.portal.validators;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.data.support.DataSupport;
import com.raldaro.wcf.core.datasource.TypeUtils;
import com.raldaro.wcf.core.datasource.query.QueryManager;
import com.raldaro.wcf.core.datasource.query.QueryNotFoundException;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Function;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.RendererType;
import com.raldaro.wcf.core.module.runtimevalue.AbstractRuntimeValueVisitor;
import com.raldaro.wcf.core.module.runtimevalue.ContextRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.DataSelectionRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.FunctionRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.I18nRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.ListRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.QuerySelectionRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.QName;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.Parameter;
import com.raldaro.wcf.data.query.Query;
import com.raldaro.wcf.data.wcfdo.SimpleType;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Validates the {@link RuntimeValue} passed in.
 */
public class RuntimeValueValidator
  extends AbstractRuntimeValueVisitor
{

  @Nullable
  private final String id;
  @Nullable
  private final Module module;
  private final ContextKeyMetaDataProvider provider;
  private final LogBuffer log;
  private final ComponentContext componentContext;
  private final CustomSettings userSettings;

  /**
   * Ctor.
   * @param id              The id of the component being validated.
   * @param module          The module of the component being valiated. This is only used when the module
   *                        and an i18n RV are passed in, such that a check for the module reference in the i18n key that is
   *                        passed in can be performed.
   * @param provider        The provider of the context meta data.
   * @param log             The log buffer to dump messages into.
   * @param componentContext The component context.
   */
  public RuntimeValueValidator(@Nullable String id, @Nullable Module module, ContextKeyMetaDataProvider provider,
                               LogBuffer log, ComponentContext componentContext)
  {
    this.id = id;
    this.module = module;
    this.provider = provider;
    this.log = log;
    this.componentContext = componentContext;

    // Settings are looked up once, for the user module of the context. Child validators repeat the
    // lookup through this constructor.
    userSettings = CustomSettings.getUserSettings(componentContext.getUserModuleName());
  }

  /**
   * Validates that the {@link RendererEntity} id is loaded/defined and that the renderer accepts the type of the
   * runtime value.
   * @param rv   the runtime value <code>rv</code>.
   */
  @Override
  protected void visitRuntimeValue(RuntimeValue rv)
  {
    super.visitRuntimeValue(rv);

    String rendererId = rv.getRendererId();
    // Without a renderer id, the value's metadata is not checked here either.
    if (rendererId == null)
    {
      return; // nothing to do, the default applies.
    }

    RendererEntity renderer;
    try
    {
      renderer = ModuleManager.getRenderer(rendererId);
    }
    catch (DefinitionNotFoundException e)
    {
      Locale locale = componentContext.getLocale();
      String rvAsString = rv.getShortSummary(locale);
      if (id == null)
      {
        log.error(Constants.I18N.getString(locale, "rvValidator.unknownRendererNoId",
          new Object[]{rvAsString, rendererId}));
      }
      else
      {
        log.error(Constants.I18N.getString(locale, "rvValidator.unknownRenderer",
          new Object[]{id, rvAsString, rendererId}));
      }

      return;
    }

    // This is only evaluated when assertions are enabled.
    assert (renderer.getRendererType() == RendererType.STANDARD) :
      "invalid assumption that only standard renderers can be set on RVs";

    // This is unboxed directly, so the user settings must hold a Boolean under this key.
    boolean allowRendererInputTypeMismatch = (Boolean) userSettings.getOptions().get(
      "allowRendererInputTypeMismatch");

    // With no declared value type, the renderer's input cannot be checked. Either option turns the
    // error into an ignored one, and the list and type checks below are skipped.
    Type valueType = renderer.getValueType();
    if (valueType == null)
    {
      // We don't know what type of data the renderer expects.
      boolean allowRendererTypeConversion =
        (Boolean) userSettings.getOptions().get("allowRendererTypeConversion");
      if (!(allowRendererTypeConversion || allowRendererInputTypeMismatch))
      {
        Locale locale = componentContext.getLocale();
        String rendererName = renderer.getFullyQualifiedName(locale);
        if (id == null)
        {
          String rvAsString = rv.getShortSummary(locale);
          log.error(Constants.I18N.getString(locale, "rvValidator.rendererUnknownInputTypeErrorNoId",
            new Object[]{rvAsString, rendererName}));
        }
        else
        {
          log.error(Constants.I18N.getString(locale, "rvValidator.rendererUnknownInputTypeError",
            new Object[]{id, rendererName}));
        }
      }
      else
      {
        // Suppressed errors are still counted, so the log reports how many were ignored.
        log.incrementIgnoredErrorCount();
      }

      return;
    }

    ValueMetaData md = rv.getMetaData(componentContext, provider, true);
    
    String errorMsg = md.getErrorMessage();
    if (errorMsg != null)
    {
      if (!allowRendererInputTypeMismatch)
      {
        Locale locale = componentContext.getLocale();
        String rendererName = renderer.getFullyQualifiedName(locale);
        if (id == null)
        {
          String rvAsString = rv.getShortSummary(locale);
          log.error(Constants.I18N.getString(locale, "rvValidator.unknownValueTypeNoId",
            new Object[]{rvAsString, rendererName, errorMsg}));
        }
        else
        {
          log.error(Constants.I18N.getString(locale, "rvValidator.unknownValueType",
            new Object[]{id, rendererName, errorMsg}));
        }

        return;
      }
    
      // The type is unknown, so the assignability check below is skipped and the error is counted once.
      log.incrementIgnoredErrorCount();
      return;
    }

    boolean valueList = renderer.isValueList();
    TriState rvList = md.getList();
    Type rvType = md.getDataObjectType();
    // Both the list-ness and the data type must be accepted; failing either one is a mismatch.
    if (TriState.isAssignable(valueList, rvList) && TypeSupport.isAssignableFrom(valueType, rvType))
    {
      return;  // the renderer accepts the value, as far as we can tell.
    }

    if (!allowRendererInputTypeMismatch)
    {
      Locale locale = componentContext.getLocale();
      String rendererName = renderer.getFullyQualifiedName(locale);

      // The renderer's boolean list flag becomes TriState TRUE or FALSE for display. Both message
      // variants pass index 1 before index 0 of each type info array.
      String[] valueInfo = TypeUtils
        .getDisplayTypeInfo(locale, valueType, (valueList ? TriState.TRUE : TriState.FALSE));
      String rvAsString = rv.getShortSummary(locale);
      String[] rvInfo = TypeUtils.getDisplayTypeInfo(locale, rvType, rvList);

      if (id == null)
      {
        log.error(Constants.I18N.getString(locale, "rvValidator.rendererInputTypeErrorNoId",
          new Object[]{rendererName, valueInfo[1], valueInfo[0], rvAsString, rvInfo[1], rvInfo[0]}));
      }
      else
      {
        log.error(Constants.I18N.getString(locale, "rvValidator.rendererInputTypeError",
          new Object[]{id, rendererName, valueInfo[1], valueInfo[0], rvAsString, rvInfo[1], rvInfo[0]}));
      }
    }
    else
    {
      log.incrementIgnoredErrorCount();
    }
  }

  /**
   * Warns when the i18n key of the runtime value does not reference the module being validated.
   * @param i18nRV the i18n runtime value we're visiting.
   */
  @Override
  public void visit(I18nRuntimeValue i18nRV)
  {
    if (module != null)
    {
      String key = i18nRV.getKey();
      // The key's QName prefix must equal the module's fully qualified id; otherwise a warning,
      // not an error, is logged.
      QName name = new QName(key);

      if (!module.getFullyQualifiedId().equals(name.getPrefix()))
      {
        if (id == null)
        {
          log.warn(Constants.I18N.getString(componentContext.getLocale(), "rvValidator.i18nRv.moduleRefErrorNoId",
            new Object[]{key}));
        }
        else
        {
          log.warn(Constants.I18N.getString(componentContext.getLocale(), "rvValidator.i18nRv.moduleRefError",
            new Object[]{id, key}));
        }
      }
    }

    // Nested visits run after the module check.
    super.visit(i18nRV);
  }

  /**
   * See {@link AbstractRuntimeValueVisitor#visit(ContextRuntimeValue)} for more details. This visit method
   * validates that the type of input key exists and the optional cast type exists. If the cast type exists, we verify
   * that the type of input key casts to that type.
   * @param contextRV the ContextRuntimeValue that we're visiting.
   */
  public void visit(ContextRuntimeValue contextRV)
  {
    String inputKey = contextRV.getInputKey();
    ValueMetaData metaData = provider.getMetaData(inputKey, componentContext);
    String error = metaData.getErrorMessage();

    // A key whose type cannot be resolved skips the cast and path checks. The time range check and
    // the nested visits below still run.
    if (error != null)
    {
      if (id == null)
      {
        log.error(Constants.I18N.getString(componentContext.getLocale(), "rvValidator.contextRV.typeErrorNoId",
          new Object[]{inputKey, error}));
      }
      else
      {
        log.error(Constants.I18N.getString(componentContext.getLocale(), "rvValidator.contextRV.typeError",
          new Object[]{id, inputKey, error}));
      }
    }
    else
    {
      Locale locale = componentContext.getLocale();
      // This stays null when the cast type lookup throws, which also skips the cast check below.
      Type castType = null;
      try
      {
        castType = contextRV.getCastType();
      }
      catch (DataSourceException ignored)
      {
        if (id == null)
        {
          log.error(Constants.I18N.getString(locale, "rvValidator.contextRV.castTypeUnknownNoId",
            new Object[]{inputKey, contextRV.getCastTypeFqId()}));
        }
        else
        {
          log.error(Constants.I18N.getString(locale, "rvValidator.contextRV.castTypeUnknown",
            new Object[]{id, inputKey, contextRV.getCastTypeFqId()}));
        }
      }

      if (castType != null)
      {
        // A fresh RV holding only the key yields the key's own type, free of this RV's cast and
        // path, so the cast can be checked against it.
        ContextRuntimeValue keyOnlyCrv = new ContextRuntimeValueImpl(inputKey);
        ValueMetaData keyOnlyMetaData = keyOnlyCrv.getMetaData(componentContext, provider, false);
        error = keyOnlyMetaData.getErrorMessage();

        if (error == null)
        {
          Type keyOnlyType = keyOnlyMetaData.getDataObjectType();

          // The key's type must accept the cast type, so a cast may only narrow; any other pairing
          // is logged.
          if (!TypeSupport.isAssignableFrom(keyOnlyType, castType))
          {
            String[] typeInfo = TypeUtils.getDisplayTypeInfo(locale, keyOnlyType, TriState.FALSE);
            String[] castTypeInfo = TypeUtils.getDisplayTypeInfo(locale, castType, TriState.FALSE);

            if (id == null)
            {
              log.error(Constants.I18N.getString(locale, "rvValidator.contextRV.castTypeInvalidNoId",
                new Object[]{inputKey, typeInfo[0], typeInfo[1], castTypeInfo[0], castTypeInfo[1]}));
            }
            else
            {
              log.error(Constants.I18N.getString(locale, "rvValidator.contextRV.castTypeInvalid",
                new Object[]{id, inputKey, typeInfo[0], typeInfo[1], castTypeInfo[0], castTypeInfo[1]}));
            }
          }
        }
        else
        {
          if (id == null)
          {
            log.error(Constants.I18N.getString(locale, "rvValidator.contextRV.typeErrorNoId",
              new Object[]{inputKey, error}));
          }
          else
          {
            log.error(Constants.I18N.getString(locale, "rvValidator.contextRV.typeError",
              new Object[]{id, inputKey, error}));
          }
        }
      }

      String path = contextRV.getPath();
      if (path != null)
      {
        // The path is resolved against the cast type when one is known. If the cast lookup failed
        // above, castType is null and the path is checked against the key's own type.
        ContextRuntimeValue noPathCrv = new ContextRuntimeValueImpl(inputKey);
        noPathCrv.setCastType(castType);
        ValueMetaData noPathMetaData = noPathCrv.getMetaData(componentContext, provider, false);
        error = noPathMetaData.getErrorMessage();
        if (error == null)
        {
          Type typeToCheck =  noPathMetaData.getDataObjectType();
          // This is only evaluated when assertions are enabled.
          assert typeToCheck != null;
          String pathToCheck = path;
          // A non-null result replaces both the type and the path to check. Otherwise the whole
          // path is checked against the key's type.
          Pair<Type, String> result = ContextRuntimeValueImpl.checkForParentPath(path, noPathMetaData);
          if (result != null)
          {
            typeToCheck = result.getFirst();
            pathToCheck = result.getSecond();
          }

          // The cast requires the resolved type to be a SimpleType.
          if (!TypeSupport.isPathValid((SimpleType) typeToCheck, pathToCheck))
          {
            String[] typeInfo = TypeUtils.getDisplayTypeInfo(locale, typeToCheck, TriState.FALSE);

            if (id == null)
            {
              log.error(Constants.I18N.getString(locale, "rvValidator.contextRV.pathErrorNoId",
                new Object[]{inputKey, typeInfo[0], typeInfo[1], path}));
            }
            else
            {
              log.error(Constants.I18N.getString(locale, "rvValidator.contextRV.pathError",
                new Object[]{id, inputKey, typeInfo[0], typeInfo[1], path}));
            }
          }
        }
        else if (id == null)
        {
          log.error(Constants.I18N.getString(locale, "rvValidator.contextRV.typeErrorNoId",
            new Object[]{inputKey, error}));
        }
        else
        {
          log.error(Constants.I18N.getString(locale, "rvValidator.contextRV.typeError",
            new Object[]{id, inputKey, error}));
        }
      }
    }

    // This runs whatever the outcome of the key checks above.
    if (!checkTimeRangeToUse(contextRV))
    {
      if (id == null)
      {
        log.error(
          Constants.I18N.getString(componentContext.getLocale(), "rvValidator.contextRV.badTimeRangeToUseNoId",
          new Object[]{contextRV.getTimeRangeKey()}));
      }
      else
      {
        log.error(
          Constants.I18N.getString(componentContext.getLocale(), "rvValidator.contextRV.badTimeRangeToUse",
                                   new Object[]{id, contextRV.getTimeRangeKey()}));
      }
    }

    // The renderer check and child visits come after this RV's own checks, so its errors are
    // logged before those of its parameters and on-null value.
    visitRuntimeValue(contextRV);
    visitParamsAndOnNull(contextRV);
  }

  /**
   * See {@link AbstractRuntimeValueVisitor#visit(QuerySelectionRuntimeValue)} for more details. This visit method
   * validates that the query specified by the query selection RV exists and that any required query parameters are
   * specified and the query parameter types of those that are specified are as expected by the query.
   * @param querySelectionRV the query runtime value we're visiting.
   */
  @Override
  public void visit(QuerySelectionRuntimeValue querySelectionRV)
  {
    String queryID = querySelectionRV.getQuery();

    // With no query id nothing is checked: not the renderer, not the parameters, not the on-null
    // value, since the visits below are skipped too.
    if ((queryID == null) || (queryID.length() == 0))
    {
      // nothing to validate without a query id
    }
    else
    {
      Locale locale = componentContext.getLocale();
      Query query;

      try
      {
        // Passing null makes the check use the RV's own parameters. It logs at most one parameter
        // error itself and leaves the count mismatch to the check below.
        query = checkQueryRVParamTypes(querySelectionRV, null, log, provider, componentContext);
      }
      catch (QueryNotFoundException e)
      {
        if (id == null)
        {
          log.error(Constants.I18N.getString(locale, "rvValidator.queryRV.nonExistentNoId", new Object[]{queryID}));
        }
        else
        {
          log.error(Constants.I18N.getString(locale, "rvValidator.queryRV.nonExistent", new Object[]{queryID, id}));
        }

        // An unknown query ends validation of this RV; its renderer and children are not visited.
        return;
      }

      List<?> params = querySelectionRV.getParameters();
      int numQueryRVParams = params.size();
      int numQueryParams = query.getParameters().size();
      // This is reported for both too few and too many parameters. The type check above only ran
      // when there were at least as many values as query parameters.
      if (numQueryParams != numQueryRVParams)
      {
        if (id == null)
        {
          log.error(Constants.I18N.getString(locale, "rvValidator.queryRV.paramErrorNoId",
            new Object[]{query.getFullyQualifiedName(locale), String.valueOf(numQueryParams),
            String.valueOf(numQueryRVParams)}));
        }
        else
        {
          log.error(Constants.I18N.getString(locale, "rvValidator.queryRV.paramError",
            new Object[]{query.getFullyQualifiedName(locale), String.valueOf(numQueryParams), id,
            String.valueOf(numQueryRVParams)}));
        }
      }

      String path = querySelectionRV.getPath();
      if (path != null)
      {
        try
        {
          Type resultsType = query.getResultsType();
          // The query's results type must likewise be a SimpleType for this cast.
          if (!TypeSupport.isPathValid((SimpleType) resultsType, path))
          {
            if (id == null)
            {
              log.error(Constants.I18N.getString(locale, "rvValidator.queryRV.pathErrorNoId",
                new Object[]{query.getFullyQualifiedName(locale), resultsType.getName(locale), path}));
            }
            else
            {
              log.error(Constants.I18N.getString(locale, "rvValidator.queryRV.pathError",
                new Object[]{query.getFullyQualifiedName(locale), resultsType.getName(locale), id, path}));
            }
          }
        }
        catch (DataSourceException e)
        {
          log.error(Constants.I18N.getString(locale, "queryTypeNotResolved"));
        }
      }

      if (!checkTimeRangeToUse(querySelectionRV))
      {
        if (id == null)
        {
          log.error(
            Constants.I18N.getString(locale, "rvValidator.queryRV.badTimeRangeToUseNoId",
              new Object[]{querySelectionRV.getTimeRangeKey()}));
        }
        else
        {
          log.error(
            Constants.I18N.getString(locale, "rvValidator.queryRV.badTimeRangeToUse",
              new Object[]{id, querySelectionRV.getTimeRangeKey()}));
        }
      }

      // The query id is published on the context only for the nested visits. Afterwards the outer
      // id is put back, or the attribute is removed if none was set, so a query RV nested in a
      // parameter sees its own id.
      Object oldQueryId = componentContext.getAttribute("currentParameterQuery");
      componentContext.setAttribute("currentParameterQuery", queryID);
      visitRuntimeValue(querySelectionRV);
      visitParamsAndOnNull(querySelectionRV);
      if (oldQueryId == null)
      {
        componentContext.removeAttribute("currentParameterQuery");
      }
      else
      {
        componentContext.setAttribute("currentParameterQuery", oldQueryId);
      }
    }
  }

  private boolean checkTimeRangeToUse(DataSelectionRuntimeValue dataSelectionRv)
  {
    String timeRangeKey = dataSelectionRv.getTimeRangeKey();
    // These two reserved keys need no lookup. Any other key must resolve to a type assignable to
    // WCF_TIME_RANGE.
    if ("__all".equals(timeRangeKey) || "__default".equals(timeRangeKey))
    {
      return true;
    }

    ValueMetaData metaData = provider.getMetaData(timeRangeKey, componentContext);
    return TypeSupport.isAssignableFrom(TypeRegistry.WCF_TIME_RANGE, metaData.getDataObjectType());
  }

  /**
   * See {@link AbstractRuntimeValueVisitor#visit(FunctionRuntimeValue)} for more details. This visit method
   * validates that the function specified by the function RV exists and that any required function parameters are
   * specified and the function parameter types of those that are specified exist on the function.
   * @param functionRV the function runtime value we're visiting.
   */
  @Override
  public void visit(FunctionRuntimeValue functionRV)
  {
    String functionId = functionRV.getFunctionId();

    if ((functionId == null) || (functionId.length() == 0))
    {
      // nothing to validate without a function id
    }
    else
    {
      Locale locale = componentContext.getLocale();
      Function function;

      try
      {
        function = checkFunctionRVParamTypes(functionRV, null, log, provider, componentContext);
      }
      catch (DefinitionNotFoundException e)
      {
        if (id == null)
        {
          log.error(Constants.I18N.getString(locale, "rvValidator.functionRV.nonExistentNoId",
            new Object[]{functionId}));
        }
        else
        {
          log.error(Constants.I18N.getString(locale, "rvValidator.functionRV.nonExistent",
            new Object[]{functionId, id}));
        }

        return;
      }

      List<?> params = functionRV.getParameters();
      int numFunctionRvParams = params.size();
      int numFunctionParams = function.getInputs().size();
      if (numFunctionParams != numFunctionRvParams)
      {
        if (id == null)
        {
          log.error(Constants.I18N.getString(locale, "rvValidator.functionRV.paramErrorNoId",
            new Object[]{function.getFullyQualifiedName(locale), String.valueOf(numFunctionParams),
            String.valueOf(numFunctionRvParams)}));
        }
        else
        {
          log.error(Constants.I18N.getString(locale, "rvValidator.functionRV.paramError",
            new Object[]{function.getFullyQualifiedName(locale), String.valueOf(numFunctionParams), id,
            String.valueOf(numFunctionRvParams)}));
        }
      }

      visitRuntimeValue(functionRV);
      visitParamsAndOnNull(functionRV);
    }
  }

  /**
   * See {@link AbstractRuntimeValueVisitor#visit(ListRuntimeValue)} for more details. Checks to make sure the list has
   * element of some sort.
   * @param listRV   the list RV we're visiting.
   */
  public void visit(ListRuntimeValue listRV)
  {
    // This fails when the list is empty or every element is null; one non-null element is enough.
    List<?> list = listRV.getParameters();
    boolean hasNonNullParameter = false;
    for (Object o : list)
    {
      if (o != null)
      {
        hasNonNullParameter = true;
        break;
      }
    }

    if (!hasNonNullParameter)
    {
      log.error(Constants.I18N.getString(componentContext.getLocale(), "rvValidator.listRv.empty"));
    }

    visitRuntimeValue(listRV);
    visitParamsAndOnNull(listRV);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected AbstractRuntimeValueVisitor getOnNullVisitor()
  {
    // The child validator's id is a localized label built around this one, so nested messages name
    // where the value sits. With no id, the NoId label stands alone.
    String newId;
    if (id == null)
    {
      newId = Constants.I18N.getString(componentContext.getLocale(), "rvValidator.onNullNoId");
    }
    else
    {
      newId = Constants.I18N.getString(componentContext.getLocale(), "rvValidator.onNull", new Object[]{id});
    }

    return new RuntimeValueValidator(newId, module, provider, log, componentContext);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected AbstractRuntimeValueVisitor getParameterVisitor(int paramNum)
  {
    // Each level of nesting wraps the label again. A parameter of a parameter gets a label built
    // from its number and the outer parameter's label, which in turn wraps the component id.
    String newId;
    if (id == null)
    {
      newId = Constants.I18N.getString(componentContext.getLocale(), "rvValidator.parameterNoId",
        new Object[]{String.valueOf(paramNum)});
    }
    else
    {
      newId = Constants.I18N.getString(componentContext.getLocale(), "rvValidator.parameter",
        new Object[]{String.valueOf(paramNum), id});
    }

    return new RuntimeValueValidator(newId, module, provider, log, componentContext);
  }

  /**
   * Check if the RV type associated with the query exists and if the
   * types of the parameters match the expected types for the query.
   * @param queryRV the query runtime value that is being checked.
   * @param paramValues optional: the parameters of the RV.
   * @param log log where warnings and errors can be aggregated
   * @param provider the context key meta data provider
   * @return the query that the query RV is referencing.
   * @throws QueryNotFoundException if the query referenced doesn't exist
   */
  private static Query checkQueryRVParamTypes(QuerySelectionRuntimeValue queryRV, @Nullable List<?> paramValues,
                                              LogBuffer log, ContextKeyMetaDataProvider provider,
                                              ComponentContext componentContext)
    throws QueryNotFoundException
  {
    // Callers in this class already skip empty ids, so the null return is not reached from visit.
    String queryID = queryRV.getQuery();

    if ((queryID == null) || (queryID.length() == 0))
    {
      return null;
    }

    Locale locale = componentContext.getLocale();
    Query query = QueryManager.getQuery(queryID);
    Collection<? extends Parameter> queryInputs = query.getParameters();

    int paramCount = queryInputs.size();
    // A query with no parameters has no first parameter to iterate over, so that flag is an error.
    // Extra RV parameters are not flagged here.
    if (paramCount == 0)
    {
      // nothing to verify - note that there might be some parameters in the queryRV
      if (queryRV.isIterateOverFirstParameter())
      {
        log.error(Constants.I18N.getString(locale, "rvValidator.queryRV.iter1stParamNA"));
      }
      return query;
    }

    if (paramValues == null)
    {
      paramValues = queryRV.getParameters();
    }
    // Too few values are left to the caller. With more values than parameters, only the first
    // paramCount values are checked.
    if (paramValues.size() < paramCount)
    {
      // we don't validate the mismatch - this is done elsewhere.
      return query;
    }

    // need to check all parameters, in order
    int i = 0;
    // i pairs each declared parameter with the value at the same position, in the collection's
    // iteration order. The loop stops at the first error, so at most one parameter error is logged
    // per call.
    for (Parameter queryInput : queryInputs)
    {
      Object paramValue = paramValues.get(i);
      ValueMetaData metaData = DataSupport.getMetaData(paramValue, provider, componentContext);
      String errorMessage = metaData.getErrorMessage();
      if (errorMessage == null)
      {
        // The iterate flag affects only the first parameter.
        errorMessage = checkTypeOfQueryRvValue(query, ((i == 0) && queryRV.isIterateOverFirstParameter()), queryInput,
          metaData, componentContext);
      }
      else
      {
        // A value whose type cannot be determined is reported with the name of the parameter it
        // was meant for.
        errorMessage = Constants.I18N.getString(locale, "rvValidator.cantDetermineType",
          new Object[]{queryInput.getName(), errorMessage});
      }

      if (errorMessage != null)
      {
        log.error(errorMessage);
        break;
      }

      i++;
    }

    return query;
  }

  private static String checkTypeOfQueryRvValue(Query query, boolean firstParamMustBeList, Parameter typedInput,
                                                ValueMetaData metaData, ComponentContext componentContext)
  {
    // check to see if the list types match.
    TriState dataList = metaData.getList();
    // When iterating over the first parameter, the value must be a list whatever the parameter
    // declares. Otherwise only a declared TRUE or FALSE is enforced, and any other declared state
    // skips the list check.
    if (firstParamMustBeList)
    {
      if (dataList != TriState.TRUE)
      {
        return Constants.I18N.getString(componentContext.getLocale(), "rvValidator.queryRV.firstParamShouldBeList");
      }
    }
    else if (typedInput.getList() == TriState.TRUE)
    {
      if (dataList != TriState.TRUE)
      {
        Locale locale = componentContext.getLocale();
        return Constants.I18N.getString(locale, "rvValidator.resultsShouldBeList",
          new Object[]{typedInput.getName(), Constants.I18N.getString(locale, ModuleItemType.query.name()),
                                        query.getFullyQualifiedName(locale)});
      }
    }
    else if (typedInput.getList() == TriState.FALSE)
    {
      if (dataList == TriState.TRUE)
      {
        Locale locale = componentContext.getLocale();
        return Constants.I18N.getString(locale, "rvValidator.resultsShouldNotBeList",
          new Object[]{typedInput.getName(), Constants.I18N.getString(locale, ModuleItemType.query.name()),
                                        query.getFullyQualifiedName(locale)});
      }
    }

    // now check the type.
    Type dataType = metaData.getDataObjectType();
    // The declared parameter type must accept the value's type. This runs only after the list
    // check has passed.
    if (!TypeSupport.isAssignableFrom(typedInput.getValueType(), dataType))
    {
      Locale locale = componentContext.getLocale();
      // Multi-part type names are joined with ':' for the message.
      String typeName = StringUtils.join(TypeUtils.getDataTypeNames(dataType, locale), ':');
      String expectedTypeName =
        StringUtils.join(TypeUtils.getDataTypeNames(typedInput.getValueType(), locale), ':');

      return Constants.I18N.getString(locale, "rvValidator.resultsWrongType",
        new Object[]{typedInput.getName(), Constants.I18N.getString(locale, ModuleItemType.query.name()),
                                      query.getFullyQualifiedName(locale), typeName, expectedTypeName});
    }

    return null;
  }

  /**
   * Check if the function associated with the function RV exists and if the
   * types of the parameters match the expected types for the function.
   * @param functionRv the function runtime value that is being checked.
   * @param paramValues optional: the parameters of the RV.
   * @param log log where warnings and errors can be aggregated
   * @param provider the context key meta data provider
   * @return the function that the function RV is referencing.
   * @throws DefinitionNotFoundException if the function referenced doesn't exist.
   */
  private static Function checkFunctionRVParamTypes(FunctionRuntimeValue functionRv, @Nullable List<?> paramValues,
                                                    LogBuffer log, ContextKeyMetaDataProvider provider,
                                                    ComponentContext componentContext)
    throws DefinitionNotFoundException
  {
    String functionId = functionRv.getFunctionId();
    if ((functionId == null) || (functionId.length() == 0))
    {
      return null;
    }

    Function function = ModuleManager.getFunction(functionId);
    Collection<? extends Parameter> inputs = function.getInputs();

    int paramCount = inputs.size();
    // Unlike the query check, there is no early return for zero inputs; the loop then simply
    // checks nothing.
    if (paramValues == null)
    {
      paramValues = functionRv.getParameters();
    }
    if (paramValues.size() < paramCount)
    {
      // we don't validate the mismatch - this is done elsewhere.
      return function;
    }

    // need to check all parameters of the function, in order
    int i = 0;
    for (Parameter input : inputs)
    {
      Object paramValue = paramValues.get(i);
      ValueMetaData metaData = DataSupport.getMetaData(paramValue, provider, componentContext);
      String errorMessage = metaData.getErrorMessage();
      if (errorMessage == null)
      {
        errorMessage = checkInputListVsMetaData(input, metaData, function, componentContext.getLocale());
      }
      else
      {
        errorMessage = Constants.I18N.getString(componentContext.getLocale(), "rvValidator.cantDetermineType",
          new Object[]{input.getName(), errorMessage});
      }

      if (errorMessage != null)
      {
        log.error(errorMessage);
        break;
      }

      i++;
    }

    return function;
  }

  /**
   * The same list and type rules as the query check apply, without the iterate-over-first rule.
   * The message names the definition's item type.
   */
  private static String checkInputListVsMetaData(Parameter input, ValueMetaData metaData, Definition definition,
                                                 Locale locale)
  {
    // check to see if the list types match.
    TriState dataList = metaData.getList();
    if (input.getList() == TriState.TRUE)
    {
      if (dataList != TriState.TRUE)
      {
        return Constants.I18N.getString(locale, "rvValidator.resultsShouldBeList",
          new Object[]{input.getName(), Constants.I18N.getString(locale, definition.getItemType().name()),
                                        definition.getFullyQualifiedName(locale)});
      }
    }
    else if (input.getList() == TriState.FALSE)
    {
      if (dataList == TriState.TRUE)
      {
        return Constants.I18N.getString(locale, "rvValidator.resultsShouldNotBeList",
          new Object[]{input.getName(), Constants.I18N.getString(locale, definition.getItemType().name()),
                                        definition.getFullyQualifiedName(locale)});
      }
    }

    // now check the type.
    Type dataType = metaData.getDataObjectType();
    if (!TypeSupport.isAssignableFrom(input.getValueType(), dataType))
    {
      String typeName = StringUtils.join(TypeUtils.getDataTypeNames(dataType, locale), ':');
      String expectedTypeName =
        StringUtils.join(TypeUtils.getDataTypeNames(input.getValueType(), locale), ':');

      return Constants.I18N.getString(locale, "rvValidator.resultsWrongType",
        new Object[]{input.getName(), Constants.I18N.getString(locale, definition.getItemType().name()),
                                      definition.getFullyQualifiedName(locale), typeName, expectedTypeName});
    }

    return null;
  }
}
