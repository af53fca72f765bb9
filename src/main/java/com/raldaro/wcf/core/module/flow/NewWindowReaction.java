package com.raldaro.wcf.core.module.flow;

/**
 * A new window reaction opens up a new window containing the view that
 * it directed to show .
 *
 */
public interface NewWindowReaction extends ShowViewReaction {

}
