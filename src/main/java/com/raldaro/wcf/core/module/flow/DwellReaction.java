package com.raldaro.wcf.core.module.flow;

/**
 * A show-view reaction of type {@link ReactionType#dwell}.
 */
public interface DwellReaction extends ShowViewReaction {

}
