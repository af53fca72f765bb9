package com.raldaro.wcf.core.module.function.impl;

import com.raldaro.forge.ui.core.util.GroovyUtils;
import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.DefinitionUsage;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.FunctionType;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleItemUsage;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.ScriptFunction;
import com.raldaro.wcf.core.module.ScriptHelperType;
import com.raldaro.wcf.core.module.util.DefinitionUsageImpl;
import com.raldaro.wcf.core.module.util.ModuleUtils;
import com.raldaro.wcf.core.util.IdUtils;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.ScriptService;
import com.raldaro.wcf.services.script.ScriptType;
import com.raldaro.wcf.services.usage.Usage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility abstract base class for derived classes that support source code in {@link #getScriptText scriptText}.
 */
public abstract class AbstractScriptFunction
        extends AbstractFunctionWithInputs
        implements ScriptFunction
{

    /**
     * Defaults to the first type the script service reports; construction throws
     * NoSuchElementException if that set is empty.
     */
    private static final Log LOG = LogFactory.getLog(AbstractScriptFunction.class);
    private static final PersistenceService PERSISTENCE_SERVICE = Registry.getInstance(PersistenceService.class);
    private static final ScriptService SCRIPT_SERVICE = Registry.getInstance(ScriptService.class);
    /**
     * Unmodifiable: add or remove throws UnsupportedOperationException. Includes the variable name
     * of the function helper.
     */
    public static final Collection<String> RESERVED = Collections.unmodifiableList(
            Arrays.asList("locale",
                    "resourceBundle",
                    "specificTimeRange",
                    ScriptHelperType.FUNCTION_HELPER.getHelperVariableName()));

    /**
     * Cached script text. Null means it has not been loaded or set since the last successful
     * store, so the next read goes to storage.
     */
    private String tmpScriptText;
    /* this is the default script type */
    protected ScriptType scriptType = SCRIPT_SERVICE.getSupportedTypes().iterator().next();

    /**
     * Protected constructor for derived classes.
     *
     * @param functionType the {@link FunctionType function type} for this {@link AbstractScriptFunction}.
     * @param type         the {@link Type} for this {@link AbstractScriptFunction}.
     */
    protected AbstractScriptFunction(@NotNull final FunctionType functionType, @NotNull final Type type)
    {
        super(functionType, type);
    }

    @Override
    @NotNull
    public ScriptType getScriptType()
    {
        return scriptType;
    }

    @Override
    public void setScriptType(@NotNull final ScriptType scriptType)
    {
        this.scriptType = scriptType;
    }

    /**
     * {@inheritDoc}.
     *
     * This implementation deletes the script file.
     */
    @Override
    public void removed()
    {
        // A failure to delete is logged and not rethrown, so removal of the definition still
        // completes.
        super.removed();
        try
        {
            deleteScriptFile();
        }
        catch (final IOException e)
        {
            LOG.error("failed to delete script file: " + e.toString());
        }
    }

    /**
     * Delete the script file associated with this {@link AbstractScriptFunction} from permanent storage.
     *
     * @throws IOException if there is an IO error
     */
    public void deleteScriptFile()
            throws IOException
    {
        // The path is "scripts/<id>.<ext>", using the current script type. A different type set
        // before this call names a different file.
        PERSISTENCE_SERVICE.delete(module.getFullyQualifiedId(),
                "scripts/" + getId() + '.' + scriptType.getFileExtension());
    }

    @Override
    public String getScriptText()
    {

        // Text that was set or loaded is returned without touching storage until store() clears
        // it.
        if (tmpScriptText == null)
        {
            InputStream in = null;
            final StringWriter sw = new StringWriter();
            try
            {
                // With no id there is no file name to read, so the method returns null and nothing
                // is cached.
                if (getId() != null)
                {
                    in = PERSISTENCE_SERVICE.get(module.getFullyQualifiedId(),
                            "scripts/" + getId() + '.' + scriptType.getFileExtension());
                    IOUtils.copy(in, sw, "UTF-8");
                    tmpScriptText = sw.toString();
                }
            }
            catch (final IOException e)
            {
                LOG.error("failed to load script file: " + e.toString());
                // Returns null without caching anything, so a later call tries the load
                // again.
                return null;
            }
            finally
            {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(sw);
            }
        }
        return this.tmpScriptText;
    }

    @Override
    public void setScriptText(@NotNull final String scriptText)
    {
        this.tmpScriptText = scriptText;
    }

    @Override
    public void checkEntityUsages(@NotNull final Entity entityToFind,
                                  @Nullable final Entity replacementEntity,
                                  final Set<Usage> usageInfos)
    {
        final String replacedText = getUsagesFromScriptText(entityToFind, replacementEntity, usageInfos);
        // With no replacement entity the call only records usages, and the script text is left
        // unchanged.
        if (replacedText != null && replacementEntity != null)
        {
            setScriptText(replacedText);
        }
    }

    /**
     * {@inheritDoc}
     *
     * This implementation copies any scripts, adjusting the package, if the script type is groovy.
     */
    @Override
    public Definition createCopy(@Nullable final Module targetModule, final Locale locale)
            throws ModuleOperationException
    {
        final AbstractScriptFunction copy = (AbstractScriptFunction) super.createCopy(targetModule, locale);

        // This may load the text from this module's storage. The copy gets it as unsaved text.
        String scriptText = getScriptText();
        // The package is rewritten only for a groovy copy going to a known module. Otherwise the
        // text is copied as is.
        if (scriptText != null && targetModule != null && copy.getScriptType() == ScriptType.groovy)
        {
            scriptText = fixPackage(scriptText, targetModule);
        }
        copy.setScriptText(scriptText);
        return copy;
    }    
    
    /**
     * Performs replacement on scriptText. This does nothing if {@code type} is neither {@code function},
     * {@code query} nor {@code association}.
     *
     * @param entityToFind      object to find 
     * @param replacementEntity optional object to be substituted
     * @param usageInfos        optional set of {@link Usage}s
     * @return The replaced script text
     */
    @Nullable
    private String getUsagesFromScriptText(@NotNull final Entity entityToFind,
                                           @Nullable final Entity replacementEntity,
                                           final Set<Usage> usageInfos)
    {
        // Only functions, queries and associations can be referenced by id through the function
        // helper, so other types cannot occur in script text.
        final ModuleItemType entityItemType = entityToFind.getItemType();
        switch (entityItemType)
        {
            case function:
            case query:
            case association:
                return processEntityToFind(entityToFind, replacementEntity, usageInfos);

            default:
                // for any other entity type, just return
                return null;
        }
    }

    private String processEntityToFind(final Entity entityToFind,
                                       final Entity replacementEntity,
                                       final Set<Usage> usageInfos)
    {
        // A script whose text cannot be read has no usages.
        final String scriptText = getScriptText();
        if (scriptText == null)
        {
            return null;
        }
        final String result = ModuleUtils.findAndReplaceInvokeId(scriptText,
                entityToFind.getItemType(),
                entityToFind.getFullyQualifiedId(),
                replacementEntity == null ? null : replacementEntity.getFullyQualifiedId(),
                ScriptHelperType.FUNCTION_HELPER);

        // A non-null result is treated as a match, and one script-text usage is recorded for this
        // definition.
        if (result != null)
        {
            final DefinitionUsage<?> usageInfo = new DefinitionUsageImpl<>(
                    this,
                    DefinitionUsage.EntityUsageType.scriptText);
            usageInfo.setValueType(DefinitionUsage.ValueUsageType.unknown);
            usageInfos.add(DefinitionUsageImpl.getUsageInfo(usageInfo));
        }
        return result;
    }

    /* do post-processing for ModuleItemUsages */
    protected void findDependenciesFromScript(Collection<ModuleItemUsage> dependencies)
    {
        // The LinkedHashSet keeps each entity once, in first-seen order, so each gets one
        // dependency.
        final Set<Entity> entities = new LinkedHashSet<>();
        final String scriptText = getScriptText();
        if (scriptText != null)
        {
            ModuleUtils.findEntityReferencesInScriptText(scriptText, entities, ScriptHelperType.FUNCTION_HELPER);
        }
        for (final Entity entity : entities)
        {
            dependencies.add(new DefinitionUsageImpl<>(entity,
                    DefinitionUsage.EntityUsageType.scriptText,
                    DefinitionUsage.ValueUsageType.unknown));
        }
    }

    @Override
    public void loadProperties(final Definition definition)
    {
        super.loadProperties(definition);
        // Reads the source's text, loading it from the source's storage if needed. It is held here
        // unsaved until store().
        setScriptText(((AbstractScriptFunction) definition).getScriptText());
        scriptType = ((AbstractScriptFunction) definition).scriptType;
    }

    @Override
    protected Object get(@NotNull final Property property,
                         @Nullable final Locale locale,
                         final SpecificTimeRange specificTimeRange)
    {
        final String propertyName = property.getName();
        if ("scriptText".equals(propertyName))
        {
            return getScriptText();
        }
        return super.get(property, locale, specificTimeRange);
    }

    public static String canAddScript(@NotNull final Module module,
                                      final Locale locale)
    {
        final String moduleId = module.getFullyQualifiedId();
        try
        {
            /* check that the scripts directory exists */
            PERSISTENCE_SERVICE.getLastModifiedTime(moduleId, "scripts/");
        }
        catch (final FileNotFoundException e)
        {
            // A writable module can create the scripts directory when the first script is stored.
            if (PERSISTENCE_SERVICE.isWritable(moduleId, null))
            {
                return null;
            }

            /* 
             * if a module doesn't have a scripts directory, and it's not writable, you can't add 
             * a script.
             */
            return Constants.I18N.getString(locale, "moduleDirectoryReadOnly");

        }
        catch (final IOException e)
        {
            /* there was some other I/O error checking to see whether the file exists */
        }

        if (PERSISTENCE_SERVICE.isWritable(moduleId, "scripts/"))
        {
            /* if we can write individual files we can create new ones */
            return null;
        }

        return Constants.I18N.getString(locale, "moduleScriptDirectoryReadOnly");
    }

    /**
     * Returns whether it's possible to set the script text.
     *
     * @param locale used to get the appropriate string resource if this throws an exception
     * @return {@code null} if the script text can be set, otherwise an error message
     */
    @Override
    public String canStore(final Locale locale)
    {
        /* user functions can be changed */
        if (module.isUser())
        {
            return null;
        }

        final String name = "scripts/" + id + '.' + scriptType.getFileExtension();
        final String moduleId = module.getFullyQualifiedId();
        // Outside user modules the script file must already exist. It is never created here.
        try
        {
            /* check that the script file exists */
            PERSISTENCE_SERVICE.getLastModifiedTime(moduleId, name);
        }
        catch (final FileNotFoundException e)
        {
            return Constants.I18N.getString(locale, "moduleScriptMissing");
        }
        catch (final IOException e)
        {
            /* there was some other I/O error checking to see whether the file exists */
        }

        if (PERSISTENCE_SERVICE.isWritable(moduleId, name))
        {
            return null;
        }
        return Constants.I18N.getString(locale, "moduleScriptReadOnly");

    }

    @Override
    public void store()
            throws IOException
    {
        // Nothing is written unless the text was loaded or set, so an untouched script is not
        // rewritten.
        if (this.tmpScriptText != null)
        {            
            // The groovy package is adjusted to this module before writing. The adjusted text
            // stays cached even if the write below fails.
            if (scriptType == ScriptType.groovy)
            {
                tmpScriptText = fixPackage(tmpScriptText, module);
            }
            
            OutputStream os = null;
            final StringReader reader = new StringReader(tmpScriptText);
            try
            {
                os = PERSISTENCE_SERVICE.store(module.getFullyQualifiedId(),
                        "scripts/" + getId() + '.' + scriptType.getFileExtension());
                IOUtils.copy(reader, os, "UTF-8");
                os.close();
                // Cleared only after a complete copy and close, so the next read returns what storage holds.
                // On an exception the text is kept for another attempt.
                tmpScriptText = null;
            }
            finally
            {
                IOUtils.closeQuietly(os);
                IOUtils.closeQuietly(reader);
            }
        }
    }
    
    @NotNull
    private static String fixPackage(@NotNull final String scriptText, @NotNull final Module targetModule)
    {
        final String newPackage = IdUtils.getGroovyPackageFromModule(targetModule.getFullyQualifiedId());
        return GroovyUtils.fixPackage(scriptText, newPackage);
    }
}
