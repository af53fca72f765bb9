/*
 * A runtime value whose operation is a CreateDataObject, made empty in the constructor and filled
 * or replaced when the XML is read. It accepts neither parameters nor on-null handling, and it
 * passes itself to a visitor. Reading and writing each run in two stages: first the shared
 * attributes through BaseRuntimeValue's static methods, then the operation as a child element
 * through the marshaller or unmarshaller registered for CreateDataObject.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import com.raldaro.wcf.core.module.runtimevalue.CreateDataObjectRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueVisitor;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Wraps a new CreateDataObject as its operation. The value accepts no parameters and no on-null
 * handling.
 */
public class CreateDataObjectRuntimeValueImpl extends OperationRuntimeValue implements CreateDataObjectRuntimeValue, IMarshallable {

   public CreateDataObjectRuntimeValueImpl() {
      super();
      // The operation is set here so that it is never null. The unmarshal step then has an
      // existing object to hand to the CreateDataObject unmarshaller, and the marshal step can
      // write it without a null check.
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

   // JiBX marshalling code: the runtime value's attributes, then its operation as a
   // "create-data-object" element.

   public static CreateDataObjectRuntimeValueImpl JiBX_configTypes_newinstance_4_0(CreateDataObjectRuntimeValueImpl target,
                                                                                   UnmarshallingContext ctx) throws JiBXException {
      if (target == null) {
         target = new CreateDataObjectRuntimeValueImpl();
      }
      return target;
   }

   public static CreateDataObjectRuntimeValueImpl JiBX_configTypes_unmarshalAttr_4_0(CreateDataObjectRuntimeValueImpl target,
                                                                                     UnmarshallingContext ctx) throws JiBXException {
      ctx.pushTrackedObject(target);
      BaseRuntimeValue.JiBX_configTypes_unmarshalAttr_1_0(target, ctx);
      ctx.popObject();
      return target;
   }

   public static CreateDataObjectRuntimeValueImpl JiBX_configTypes_unmarshal_4_0(CreateDataObjectRuntimeValueImpl target,
                                                                                 UnmarshallingContext ctx) throws JiBXException {
      ctx.pushObject(target);
      // If no operation element is present, the default from the constructor remains, with no
      // type, storage or ID set.
      if (ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObject").isPresent(ctx)) {
         target.operation = (CreateDataObject) ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObject")
            .unmarshal(target.operation, ctx);
      }
      ctx.popObject();
      return target;
   }

   public static void JiBX_module_marshalAttr_4_0(CreateDataObjectRuntimeValueImpl target, MarshallingContext ctx)
      throws JiBXException {
      ctx.pushObject(target);
      BaseRuntimeValue.JiBX_module_marshalAttr_1_0(target, ctx);
      ctx.popObject();
   }

   public static void JiBX_module_marshal_4_0(CreateDataObjectRuntimeValueImpl target, MarshallingContext ctx)
      throws JiBXException {
      ctx.pushObject(target);
      // Attributes of the operation that are null are left out by CreateDataObject's own
      // marshalling.
      ctx.getMarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObject").marshal(target.operation, ctx);
      ctx.popObject();
   }

   public String JiBX_getName() {
      return "com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObjectRuntimeValueImpl";
   }

   public void marshal(IMarshallingContext ctx) throws JiBXException {
      // Looks up the marshaller by the class name that JiBX_getName returns.
      ctx.getMarshaller(JiBX_getName()).marshal(this, ctx);
   }
}
