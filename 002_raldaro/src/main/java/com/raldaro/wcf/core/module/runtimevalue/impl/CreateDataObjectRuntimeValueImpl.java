package com.raldaro.wcf.core.module.runtimevalue.impl;

import com.raldaro.wcf.core.module.runtimevalue.CreateDataObjectRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueVisitor;

/**
 * Wraps a new CreateDataObject as its operation. The value accepts no parameters and no on-null
 * handling.
 */
public class CreateDataObjectRuntimeValueImpl extends OperationRuntimeValue implements CreateDataObjectRuntimeValue {

   public CreateDataObjectRuntimeValueImpl() {
      super();
      operation = new CreateDataObject();
   }

   @Override
   public boolean allowsParameters() {
      return false;
   }

   @Override
   public boolean allowsOnNull() {
      return false;
   }

   @Override
   public void accept(RuntimeValueVisitor runtimeValueVisitor) {
      runtimeValueVisitor.visit(this);
   }
}
