/*
 * Two view kinds, portal and report, held by a create-view reaction.
 */
package com.raldaro.wcf.core.module.flow;

public enum ViewType {
  portal,
  report
}
