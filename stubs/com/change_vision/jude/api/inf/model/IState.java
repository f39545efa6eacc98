/* Stand-in for the Astah API, which ships only with the Astah modelling tool (see README). */
package com.change_vision.jude.api.inf.model;

import com.change_vision.jude.api.inf.exception.InvalidUsingException;

public interface IState extends IVertex {
	String getEntry();
	String getExit();
	String getDoActivity();
	IStateMachine getSubmachine();
	int getRegionSize();
	IVertex[] getSubvertexes(int index) throws InvalidUsingException;
	IVertex[] getSubvertexes();
	ITransition[] getInternalTransitions();
}
