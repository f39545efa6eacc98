/* Stand-in for the Astah API, which ships only with the Astah modelling tool (see README). */
package com.change_vision.jude.api.inf.project;

import com.change_vision.jude.api.inf.exception.LicenseNotFoundException;
import com.change_vision.jude.api.inf.exception.NonCompatibleException;
import com.change_vision.jude.api.inf.exception.ProjectLockedException;
import com.change_vision.jude.api.inf.exception.ProjectNotFoundException;
import com.change_vision.jude.api.inf.model.IModel;

import java.io.IOException;

public interface ProjectAccessor {
	void open(String path, boolean option1, boolean option2, boolean option3) throws IOException, ClassNotFoundException,
			LicenseNotFoundException, ProjectNotFoundException, NonCompatibleException, ProjectLockedException;

	IModel getProject() throws ProjectNotFoundException;

	void close();
}
