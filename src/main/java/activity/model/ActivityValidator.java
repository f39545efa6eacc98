package activity.model;

import codegen.CodegenConfig;

/**
 * Checks an activity model before code is written from it.
 */
public class ActivityValidator {

	/**
	 * Validates every activity of the model (an invalid node throws) and, in debug mode, prints
	 * the nodes and edges of the model.
	 */
	public void print(ActivityModel model) throws Exception {
		// An invalid model throws here, before anything is printed.
		model.validate();

		if (CodegenConfig.getInstance().isSilent())
			System.out.println(model.describe());
	}
}
