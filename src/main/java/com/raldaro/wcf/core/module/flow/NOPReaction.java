package com.raldaro.wcf.core.module.flow;

/**
 * This reaction doesn't do anything. It can be used to ignore current data and
 * context without changing the current position in the flow.
 */
public interface NOPReaction extends Reaction {

}
