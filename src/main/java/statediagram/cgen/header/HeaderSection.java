package statediagram.cgen.header;

import statediagram.generator.RouteContext;
import statediagram.model.DiagramModel;

/**
 * Implementations write one group of related #define lines for a state machine.
 */
public interface HeaderSection {

	/**
	 * Generate information about a set of related #define.
	 * @param v Diagram model which will be searched for definitions
	 * @param w The output writer to be used for writing the definitions
	 * @param name The name of the current state machine.
	 */
	public abstract void writeDefines( DiagramModel v , RouteContext w, String name);

}
