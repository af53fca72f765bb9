/*
 * Choose reaction subtype that adds no members of its own.
 */
package com.raldaro.wcf.core.module.flow;

public interface ChooseValueReaction extends ChooseReaction {

}
