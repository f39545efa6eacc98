/* Stand-in for the Astah API, which ships only with the Astah modelling tool (see README). */
package com.change_vision.jude.api.inf.model;

public interface IFlow extends INamedElement {
	IActivityNode getSource();
	IActivityNode getTarget();
	String getGuard();
	String getAction();
}
