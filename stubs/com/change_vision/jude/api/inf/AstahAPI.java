/* Stand-in for the Astah API, which ships only with the Astah modelling tool (see README). */
package com.change_vision.jude.api.inf;

import com.change_vision.jude.api.inf.project.ProjectAccessor;
import com.change_vision.jude.api.inf.project.XmlProjectAccessor;

public class AstahAPI {
	private static AstahAPI api;

	private final ProjectAccessor projectAccessor = new XmlProjectAccessor();

	public static AstahAPI getAstahAPI() throws ClassNotFoundException {
		if (api == null)
			api = new AstahAPI();
		return api;
	}

	public ProjectAccessor getProjectAccessor() {
		return projectAccessor;
	}
}
