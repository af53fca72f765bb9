/*
 * Holds a script and an import list as settable properties and exposes a "value" property that
 * compiles the script on first read and invokes it. The namespace must arrive through setup before
 * "value" is read, because imports are resolved and the script is compiled against it. The
 * compiled function is kept in a field and reused by later reads; setting script afterwards does
 * not clear it. Errors during evaluation are logged and read as null.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.datasupport.util.BaseWritable;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.serializers.ConstructorRequiresType;
import com.raldaro.forge.ui.core.serializers.NeedsSetup;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Caches the compiled expression in memory.
 *
 */
@ConstructorRequiresType
public class ExpressionCompiler extends BaseWritable implements NeedsSetup {
   private static final Log LOG = LogFactory.getLog(ExpressionCompiler.class);

   private Namespace namespace;
   private List<String> imports;
   private String script;
   private Function expression;

   public ExpressionCompiler(@NotNull Type type) {
      super(type);
   }

   /**
    * The setup data must be the Namespace, because any other object fails the cast.
    */
   @Override
   public void setup(@Nullable Object data) {
      namespace = (Namespace) data;
   }

   @Override
   @NotNull
   public Namespace getNamespace() {
      return namespace;
   }

   @Nullable
   public List<String> getImports() {
      return imports;
   }

   @Override
   public boolean isSet(@NotNull Property property) {
      String name = property.getName();

      if ("imports".equals(name)) {
         // An empty list counts as unset, just like null.
         return imports != null && !imports.isEmpty();
      } else if ("script".equals(name)) {
         return !StringUtils.isEmpty(script);
      }

      return super.isSet(property);
   }

   @Override
   protected Object getImpl(@NotNull Property property, @NotNull String name, @Nullable Locale locale) {
      if ("imports".equals(name)) {
         return imports;
      } else if ("script".equals(name)) {
         return script;
      } else if ("value".equals(name)) {
         if (expression == null) {
            // A missing script makes compileExpression throw IllegalStateException rather than
            // returning null.
            compileExpression();
         }
         try {
            // Only InvocationException is caught and turned into a null value; other exceptions
            // propagate to the caller.
            return expression.invoke();
         } catch (InvocationException e) {
            LOG.warn("Error evaluating expression", e);
            return null;
         }
      }

      // Any name other than imports, script or value ends here.
      throw new IllegalArgumentException("Unknown property: " + name + ", type: " + type.getResolvablePath());
   }

   @Override
   protected void setImpl(@NotNull Property property, @NotNull String name, @Nullable Object data) {
      if ("imports".equals(name)) {
         // The cast is unchecked, so the element types of the list are not verified when it is
         // set.
         @SuppressWarnings("unchecked") List<String> cast = (List<String>) data;
         imports = cast;
      } else if ("script".equals(name)) {
         script = (String) data;
      } else {
         throw new IllegalArgumentException("Unknown property: " + name + ", type: " + type.getResolvablePath());
      }
   }

   private void compileExpression() {
      if (script == null) {
         throw new IllegalStateException("The script property is not set");
      }

      CompilationLog log = new CompilationLog();

      Map<String, Resolvable> imports = Compiler.resolveImports(LOG, this.imports, namespace);

      // The first type argument of this object's own type is passed to the compiler along with the
      // script and the resolved imports.
      expression =
          Compiler.compileExpression(script, namespace, StandardType.OBJECT, type.getTypeArguments().get(0),
                                     log, imports);

      List<String> errors = log.getEntries();
      // Log entries are reported as a warning even when compilation succeeds; only a null result
      // throws.
      if (!errors.isEmpty()) {
         LOG.warn("Errors compiling expression:\n\t" + StringUtils.join(errors, "\n\t"));
      }
      if (expression == null) {
         throw new IllegalStateException("Errors compiling expression");
      }
   }
}
