/*
 * Runs a Groovy script through the registry's ScriptService, binding each argument under the
 * parameter name at the same position. The script text is kept in memory and backed by a namespace
 * resource named after the function with a ".groovy" suffix. That resource is read on first
 * access, written on objectStored and deleted on objectRemoved. Boolean results are normalized to
 * the shared Boolean constants. Script errors are rethrown as InvocationException carrying the
 * function name.
 */
package com.raldaro.forge.ui.core.module.functions;

import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.editable.Editable;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;
import com.raldaro.forge.ui.core.serializers.CloneException;
import com.raldaro.forge.ui.core.serializers.ConstructorRequiresType;
import com.raldaro.forge.ui.core.services.Registry;
import com.raldaro.forge.ui.core.services.ScriptService;
import com.raldaro.forge.ui.core.services.script.ScriptInfo;
import com.raldaro.forge.ui.core.services.script.ScriptOrigin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.script.Bindings;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ConstructorRequiresType
public class GroovyFunction extends CodeFunction {

  private static final Log LOG = LogFactory.getLog(GroovyFunction.class);

  /**
   * Looked up once when the class loads and shared by all instances.
   */
  private static final ScriptService SCRIPT_SERVICE = Registry.getInstance(ScriptService.class);

  public static final StandardType TYPE = NamespaceLoader.getType("GroovyFunction");

  /**
   * Null until it is set or loaded from the namespace resource by getScript.
   */
  private String script;

  public GroovyFunction(@NotNull Type type) {
    super(type);
  }

  public GroovyFunction(@NotNull Type type, @NotNull String name) {
    super(type, name);
  }

  public GroovyFunction(@NotNull Type type, @NotNull String name, @Nullable List<String> parameters,
      @NotNull String script) {
    super(type, name, parameters);

    this.script = script;
  }

  @Override
  public Object invoke(Object... arguments) throws InvocationException {
    // Wire up the parameters.
    int length = arguments == null ? 0 : arguments.length;
    // The argument count must equal the number of parameter names; with no parameter list, only an
    // empty or null argument array is accepted. For example, parameters [x, y] called with one
    // argument throws.
    if (this.parameters == null ? length != 0 : this.parameters.size() != length) {
      throw new InvocationException("Wrong number of arguments");
    }
    List<String> params = this.parameters == null ? Collections.<String>emptyList() : this.parameters;
    Bindings bindings = new SimpleBindings();
    for (int i = 0; i < length; i++) {
      // Binds by position: parameters [x, y] with arguments (1, 2) give x=1 and y=2.
      bindings.put(params.get(i), arguments[i]);
    }

    try {
      // Tags the evaluation with the namespace, the function name and the function origin.
      ScriptInfo info = new ScriptInfo(this.namespace, this.name, ScriptOrigin.FUNCTION);
      final Object result = SCRIPT_SERVICE.eval(getScript(), info, bindings);
      // Maps any Boolean result to Boolean.TRUE or Boolean.FALSE, so callers get the shared
      // constants; other results pass through unchanged.
      return result instanceof Boolean ? ((Boolean) result).booleanValue() ? Boolean.TRUE : Boolean.FALSE : result;
    } catch (ScriptException e) {
      StringBuilder sb = new StringBuilder(10);
      sb.append("Error executing script '").append(this.name).append("', message: ").append(e.getMessage());
      String errorMessage = sb.toString();
      // Keeps the ScriptException as the cause.
      throw new InvocationException(errorMessage, e);
    }
  }

  @Override
  @NotNull
  public <T extends Editable> T deepClone() throws CloneException {
    final GroovyFunction clonedFunction = (GroovyFunction) super.deepClone();
    // Copies the in-memory text, which is still null if the script has not been loaded yet.
    clonedFunction.script = this.script;
    @SuppressWarnings("unchecked")
    T tmp = (T) clonedFunction;
    return tmp;
  }

  @Override
  protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
    if ("script".equals(propertyName)) {
      this.script = (String) value;
    } else {
      super.setImpl(property, propertyName, value);
    }
  }

  @Override
  public boolean isSet(@NotNull Property property) {
    if ("script".equals(property.getName())) {
      return this.script != null;
    } else {
      return super.isSet(property);
    }
  }

  @Override
  protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
    if ("script".equals(propertyName)) {
      // Reading the property goes through getScript, which loads the text from the resource if
      // needed.
      return getScript();
    } else {
      return super.getImpl(property, propertyName, locale);
    }
  }

  @Override
  public void objectStored() {
    // Writes the resource only when text is in memory; if the script was never set or loaded, any
    // existing file is left as it is.
    if (this.script != null) {
      storeScriptText();
    }

    super.objectStored();
  }

  @Override
  public void objectRemoved() {
    super.objectRemoved();
    try {
      // Deletes the resource after the base removal; a failure is logged, not thrown.
      this.namespace.deleteResource(this.name + ".groovy");
    } catch (IOException e) {
      LOG.error("Failed to remove script file: " + e.toString());
    }
  }

  @Nullable
  private String getScript() {
    // Loading needs a namespace. After a successful load it happens only once; on an IOException
    // the field stays null, so the next call tries again.
    if (this.script == null && this.namespace != null) {
      InputStream in = null;
      try {
        in = this.namespace.getResourceStream(this.name + ".groovy");
        // Decodes as UTF-8, the same charset storeScriptText writes.
        this.script = IOUtils.toString(in, "UTF-8");
      } catch (IOException e) {
        // We haven't found the script.
        LOG.error("Failed to load script file: " + e.toString());
      } finally {
        IOUtils.closeQuietly(in);
      }
    }

    return this.script;
  }

  public void storeScriptText() {
    OutputStream os = null;
    try {
      os = this.namespace.storeResource(this.name + ".groovy");
      // A null script is written as an empty file.
      IOUtils.write(this.script == null ? "" : this.script, os, "UTF-8");
    } catch (IOException e) {
      LOG.error("Failed to store script file: " + e.toString());
    } finally {
      IOUtils.closeQuietly(os);
    }
  }

  @NotNull
  public static String getPackageName(@NotNull Namespace namespace) {
    // Builds a Groovy package declaration from the namespace path, e.g. path "a.b" gives "package
    // a.b;".
    return "package " + namespace.getResolvablePath() + ';';
  }
}
