package com.raldaro.wcf.core.module;

import com.raldaro.wcf.core.module.flow.Reaction;

/**
 * A definition of an event, action or flow in a {@link com.raldaro.wcf.core.module.TypeMapping}.
 *
 */
public interface TypeFlow {
   /**
    * @return The unique label of the flow used to identify it.
    */
   String getTag();

   /**
    * @return The reaction that is launched when the flow is activated.
    */
   Reaction getReaction();

   /**
    * Sets the reaction that is launched when the flow is activated.
    *
    * @param reaction A non-null reaction. Can be of an unknown type.
    */
   void setReaction(final Reaction reaction);
}
