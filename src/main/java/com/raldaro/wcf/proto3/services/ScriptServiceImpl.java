/*
 * Runs scripts for the script service: JavaScript goes to one engine shared by all calls, and
 * Groovy is run either as a compiled class or in a new shell. Before either Groovy path, the
 * variables in the given bindings are copied into a Groovy binding. Classes compiled for a module
 * item are cached under a key built from module id, item id and origin, and are reused only while
 * the script text stays the same.
 */
package com.raldaro.wcf.proto3.services;

import com.raldaro.wcf.prototype.Cartridge;
import com.raldaro.wcf.prototype.PersistenceManager;
import com.raldaro.wcf.services.ScriptService;
import com.raldaro.wcf.services.script.ScriptInfo;
import com.raldaro.wcf.services.script.ScriptType;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyRuntimeException;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.collections.map.ReferenceMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScriptServiceImpl implements ScriptService {
  private static final Log LOG = LogFactory.getLog(ScriptServiceImpl.class);

  private static final ScriptEngine JAVA_SCRIPT_ENGINE;
  private static final GroovyClassLoader DEFAULT_CLASS_LOADER = new GroovyClassLoader();
  /**
   * The default ReferenceMap holds its keys strongly and its values softly, so a cached class can
   * be dropped under memory pressure and is then compiled again; the synchronized wrapper lets
   * concurrent eval calls share the cache.
   */
  private final Map groovyClasses = Collections.synchronizedMap(new ReferenceMap());

  static {
    ScriptEngineManager factory = new ScriptEngineManager();
    JAVA_SCRIPT_ENGINE = factory.getEngineByName("JavaScript");
  }

  @Nullable
  public Object eval(String script, @NotNull ScriptInfo info, @NotNull Bindings bindings) throws ScriptException {
    if (info.getType() == ScriptType.javascript) {
      return JAVA_SCRIPT_ENGINE.eval(script, bindings);
    }

    //Script type groovy support
    if (info.getType() == ScriptType.groovy) {

      Binding groovyBindings = new Binding();
      // Both Groovy paths read their variables from this binding, so every entry must be copied
      // before the script runs.
      for (String key : bindings.keySet()) {
        Object value = bindings.get(key);
        groovyBindings.setVariable(key, value);
      }

      String moduleId = info.getModuleId();
      String functionId = info.getModuleItemId();
      try {
        // A null script is treated as empty text, so the cache comparison and the compiler always
        // get a string.
        script = script == null ? "" : script;
        Class<?> clazz = null;
        if (functionId != null && moduleId != null) {
          // Compiled classes are cached per module item and origin
          String key = moduleId + functionId + info.getOrigin().name();

          // The key joins the ids and the origin name with no separator; for example, module "m",
          // item "f" and origin X give "mfX". A stored entry whose text differs is replaced after
          // recompiling.
          ScriptClass scriptClass = (ScriptClass)groovyClasses.get(key);
          if (scriptClass != null && scriptClass.getScript().equals(script)) {
            clazz = scriptClass.getClazz();
          }
          else {
            clazz = createClass(script, moduleId, functionId);
            // When compiling fails, createClass returns null, nothing is cached, and the script
            // falls through to the inline shell.
            if (clazz != null) {
              scriptClass = new ScriptClass(script, clazz);
              groovyClasses.put(key, scriptClass);
            }
          }
        }

        //Have a groovy class. Execute it and return result
        if (clazz != null) {
          // A new Script instance is created for each call, bound to this call's variables.
          Script grScript = InvokerHelper.createScript(clazz, groovyBindings);
          return grScript.run();
        }

        //Its a simple script. Create shell inline
        GroovyShell shell = new GroovyShell(groovyBindings);
        return shell.evaluate(script);

      }
      catch (Exception e) {
        // Groovy failures are wrapped as the checked ScriptException, and the original is kept as
        // the cause.
        ScriptException ex = new ScriptException(e.getMessage());
        ex.initCause(e);
        throw ex;
      }
    }
    throw new ScriptException("Unsupported script type:" + info.getType());
  }

  @Nullable
  private static Class<?> createClass(@NotNull String script, @NotNull String moduleId, @NotNull String functionId) {
    Class<?> clazz = null;
    Cartridge cartridge = PersistenceManager.getCartridgeForModule(moduleId);
    // Classes are parsed by the module's cartridge loader, or by the shared default when no
    // cartridge is found for the module.
    GroovyClassLoader grClassLoader = cartridge == null ? DEFAULT_CLASS_LOADER : cartridge.getGroovyClassLoader();
    try {
      // The item id is used as the name the class is parsed under.
      clazz = grClassLoader.parseClass(script, functionId);
    }
    catch (ClassFormatError e) {
      LOG.warn("Failed to compile groovy class: " + e.toString());
    }
    catch (GroovyRuntimeException e) {
      LOG.warn("Failed to compile groovy class: " + e.toString());
    }
    return clazz;
  }

  @NotNull
  public Set<ScriptType> getSupportedTypes() {
    return EnumSet.of(ScriptType.groovy, ScriptType.javascript);
  }

  @NotNull
  public ScriptType getDefaultType() {
    return ScriptType.javascript;
  }

  /**
   * Pairs the source text with its compiled class, so that eval can tell when the text has
   * changed.
   */
  private static class ScriptClass {
    private final String script;
    private final Class<?> clazz;

    private ScriptClass(@NotNull String script, @NotNull Class<?> clazz) {
      this.script = script;
      this.clazz = clazz;
    }

    @NotNull
    public String getScript() {
      return script;
    }

    @Nullable
    public Class<?> getClazz() {
      return clazz;
    }
  }
}
