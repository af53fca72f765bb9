/*
 * Four scope operations; ActivityManagerReactionImpl stores one, defaulting to setProperties.
 */
package com.raldaro.wcf.core.module.flow;

public enum ScopeAction {
  setProperties,
  replaceScopePath,
  pushScope,
  switchScope
}
