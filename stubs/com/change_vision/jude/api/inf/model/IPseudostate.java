/* Stand-in for the Astah API, which ships only with the Astah modelling tool (see README). */
package com.change_vision.jude.api.inf.model;

public interface IPseudostate extends IVertex {
	boolean isInitialPseudostate();
	boolean isDeepHistoryPseudostate();
	boolean isShallowHistoryPseudostate();
	boolean isChoicePseudostate();
	boolean isJunctionPseudostate();
}
