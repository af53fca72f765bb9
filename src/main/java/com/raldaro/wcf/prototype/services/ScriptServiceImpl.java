/*
 * Evaluates Groovy source with a set of javax.script bindings and caches the compiled class for
 * each named script. eval copies the bindings into a Groovy Binding and builds a key from the
 * namespace path, the script name and the origin. It reuses a cached class only while the source
 * text is unchanged, and otherwise compiles through createClass. When no class is available, it
 * falls back to a one-off GroovyShell evaluation. Every failure reaches the caller as a
 * ScriptException with the original exception as its cause.
 */
package com.raldaro.wcf.prototype.services;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.ui.core.services.ScriptService;
import com.raldaro.forge.ui.core.services.script.ScriptInfo;
import com.raldaro.wcf.prototype.PersistentNamespace;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyRuntimeException;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.util.Collections;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

import org.apache.commons.collections.map.ReferenceMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScriptServiceImpl implements ScriptService
{
    private static final Log LOG = LogFactory.getLog(ScriptServiceImpl.class);

    /**
     * Shared by every namespace that is not a PersistentNamespace, so classes compiled from those
     * namespaces all live in one loader.
     */
    private static final GroovyClassLoader DEFAULT_CLASS_LOADER = new GroovyClassLoader();
    /**
     * The ReferenceMap default holds values softly, so a cached class can be dropped under memory
     * pressure; the next call then recompiles it. The map is synchronized because eval can run on
     * several threads at once.
     */
    private final Map groovyClasses = Collections.synchronizedMap(new ReferenceMap());

    @SuppressWarnings("unchecked")
    @Override
    @Nullable
    public Object eval(final String script, @NotNull final ScriptInfo info, @NotNull final Bindings bindings) throws ScriptException
    {
        final Binding groovyBindings = new Binding();
        for (final String key : bindings.keySet())
        {
            final Object value = bindings.get(key);
            groovyBindings.setVariable(key, value);
        }

        final Namespace namespace = info.getNamespace();
        final String name = info.getName();

        try
        {
            // A null script is treated as empty source, so the cache comparison and the compiler
            // never see null.
            final String actualScript = script == null ? "" : script;
            Class<?> clazz = null;

            // Only scripts with both a name and a namespace are cached; anonymous scripts are
            // evaluated fresh each time.
            if (name != null && namespace != null)
            {
                final String namespaceName = namespace.getResolvablePath();
                // For example, namespace path "a.b" and name "calc" give the key "a.b_calc_"
                // followed by the origin's enum name.
                final String key = namespaceName + '_' + name + '_' + info.getOrigin().name();

                ScriptClass scriptClass = (ScriptClass)groovyClasses.get(key);
                // Comparing the stored source means an edited script under the same key is
                // recompiled instead of running its stale class.
                if (scriptClass != null && scriptClass.getScript().equals(actualScript))
                {
                    clazz = scriptClass.getClazz();
                }
                else
                {
                    // A null result here means compilation failed and was logged. Nothing is
                    // cached, and the GroovyShell path below compiles the source again, so its
                    // error still reaches the caller.
                    clazz = createClass(actualScript, namespace, name);
                    if (clazz != null)
                    {
                        scriptClass = new ScriptClass(actualScript, clazz);
                        groovyClasses.put(key, scriptClass);
                    }
                }
            }

            if (clazz != null)
            {
                // A new Script instance per call keeps one call's bindings out of another call,
                // even when they share the cached class.
                final Script grScript = InvokerHelper.createScript(clazz, groovyBindings);
                return grScript.run();
            }
            else
            {
                final GroovyShell shell = new GroovyShell(groovyBindings);
                return shell.evaluate(actualScript);
            }
        }
        catch (Exception e)
        {
            // Wraps every failure, including compile and runtime errors, and keeps the original as
            // the cause.
            final ScriptException ex = new ScriptException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }
    }

    @Nullable
    private static Class<?> createClass(@NotNull final String script, @NotNull final Namespace namespace, @NotNull final String name)
    {
        Class<?> clazz = null;
        // A persistent namespace supplies its own loader, so its scripts compile in that loader
        // instead of the shared default.
        final GroovyClassLoader grClassLoader = namespace instanceof PersistentNamespace ? ((PersistentNamespace)namespace).getGroovyClassLoader() : DEFAULT_CLASS_LOADER;
        try
        {
            clazz = grClassLoader.parseClass(script, name);
        }
        catch (ClassFormatError e)
        {
            LOG.warn("Failed to compile groovy class: " + e.toString());
        }
        catch (GroovyRuntimeException e)
        {
            LOG.warn("Failed to compile groovy class: " + e.toString());
        }
        return clazz;
    }

    /**
     * Pairs the source text with the class compiled from it, so eval can detect when the source
     * has changed.
     */
    private static class ScriptClass
    {
        private final String script;
        private final Class<?> clazz;

        private ScriptClass(@NotNull final String script, @NotNull final Class<?> clazz)
        {
            this.script = script;
            this.clazz = clazz;
        }

        @NotNull
        public String getScript()
        {
            return script;
        }

        @Nullable
        public Class<?> getClazz()
        {
            return clazz;
        }
    }
}
