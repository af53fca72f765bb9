/*
 * Three update kinds a previous reaction can carry: nothing, ui, context.
 */
package com.raldaro.wcf.core.module.flow;

public enum PreviousUpdateType {
  nothing,
  ui,
  context
}
