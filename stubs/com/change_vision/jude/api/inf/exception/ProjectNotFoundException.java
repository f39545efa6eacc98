/* Stand-in for the Astah API, which ships only with the Astah modelling tool (see README). */
package com.change_vision.jude.api.inf.exception;

public class ProjectNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public ProjectNotFoundException(String message) {
		super(message);
	}
}
