/*
 * Walks a runtime-value tree and records, case-insensitively by key, each context input the tree
 * references. Each visit method adds the inputs its node type needs, and all but the data-object
 * visit then descend into parameters and on-null branches. They can descend because
 * getOnNullVisitor and getParameterVisitor return this same visitor. addInput merges repeated
 * keys, so an input is created once and can be raised from optional to required but never lowered.
 * When the walk finishes, getKeys and getInputs expose what was collected.
 */
package com.raldaro.wcf.portal.util;

import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.module.base.ContextInputImpl;
import com.raldaro.wcf.core.module.runtimevalue.AbstractRuntimeValueVisitor;
import com.raldaro.wcf.core.module.runtimevalue.ContextRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.DataObjectRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.EmbeddedQueryRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.FunctionRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.QuerySelectionRuntimeValue;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.datasupport.collections.CaseInsensitiveMap;
import com.raldaro.wcf.datasupport.collections.CaseInsensitiveSet;

import java.util.Map;
import java.util.Set;

/**
 * A RuntimeValue visitor that accumulates all Inputs in a RuntimeValue parse tree.
 */
public class RVInputsFinder extends AbstractRuntimeValueVisitor {

   private final Set<String> keys = new CaseInsensitiveSet();
   private final Map<String, ContextInput> inputs = new CaseInsensitiveMap();

   public Set<String> getKeys() {
      return keys;
   }

   public Map<String, ContextInput> getInputs() {
      return inputs;
   }

   public void visit(ContextRuntimeValue contextRV) {
      // The input key is required only when the value has no on-null fallback to use in its place.
      addInput(contextRV.getInputKey(), (contextRV.getOnNull() == null));
      String timeRangeKey = contextRV.getTimeRangeKey();
      // "__default" maps to the shared optional "timeRange" input. Other keys starting with "__"
      // add nothing, and any other non-null key, such as "tr2", becomes a required input.
      if ("__default".equals(timeRangeKey)) {
         addInput("timeRange", false);
      } else if ((timeRangeKey != null) && (!timeRangeKey.startsWith("__"))) {
         addInput(timeRangeKey, true);
      }
      visitParamsAndOnNull(contextRV);
   }

   public void visit(DataObjectRuntimeValue dataObjectRV) {
      // Only an optional timeRange is recorded here; no child values are visited.
      addInput("timeRange", false);
   }

   public void visit(EmbeddedQueryRuntimeValue embQueryRV) {
      addInput("timeRange", false);
      visitParamsAndOnNull(embQueryRV);
   }

   @Override
   public void visit(FunctionRuntimeValue functionRV) {
      addInput("timeRange", false);
      visitParamsAndOnNull(functionRV);
   }

   @Override
   public void visit(QuerySelectionRuntimeValue querySelRV) {
      String timeRangeKey = querySelRV.getTimeRangeKey();
      if ("__default".equals(timeRangeKey)) {
         addInput("timeRange", false);
      } else if ((timeRangeKey != null) && (!timeRangeKey.startsWith("__"))) {
         addInput(timeRangeKey, true);
      }
      visitParamsAndOnNull(querySelRV);
   }

   /**
    * Returning this lets nested on-null and parameter subtrees add to the same key set and input
    * map.
    */
   protected AbstractRuntimeValueVisitor getOnNullVisitor() {
      return this;
   }

   protected AbstractRuntimeValueVisitor getParameterVisitor(int paramNum) {
      return this;
   }

   private void addInput(String key, boolean required) {
      keys.add(key);
      ContextInput input = inputs.get(key);
      if (input == null) {
         // New entries are created with INDETERMINATE and false, and their usage is taken from the
         // required flag.
         inputs.put(key, new ContextInputImpl(key, TriState.INDETERMINATE,
                                              required ? TypedInput.Usage.required : TypedInput.Usage.optional, false));
      } else if (required) {
         input.setUsage(TypedInput.Usage.required);
      }
   }

}
