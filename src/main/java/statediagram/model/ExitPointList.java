/*
 * Checks each exit point of a list before code generation. Each point needs at least one incoming
 * transition and exactly one outgoing transition, and that transition must end in a vertex that is
 * not another entry or exit point. The first violation stops the loop with a CodegenException
 * naming the point.
 */
package statediagram.model;

import codegen.CodegenException;
import java.util.ArrayList;

public class ExitPointList extends ArrayList<ExitPoint> {

	public void validateExitPoints(DiagramModel targetRegion, DiagramModel sourceRegion) throws CodegenException {

		// check for known issues
		
		for (ExitPoint entryPoint: this) {
			
			// The counts come from the id lists kept by PointBase, not from the region's
			// transition list.
			int numIncoming = entryPoint.getIncoming().size();
			int numOutgoing = entryPoint.getOutgoing().size();
			
			// at least one incoming transition
			if (!(numIncoming>=1))
				throw new CodegenException("M1050: An exit point must have at least one incoming transition, name of exit point = " + entryPoint.getName());
			
			// exactly one outgoing transition
			if (!(numOutgoing==1))
				throw new CodegenException("M1051: An exit point must have exactly one outgoing transition, name of exit point = " + entryPoint.getName());

			// the target of the outgoing transition must exist and must not be another point
			String outgoingTransitionId = entryPoint.getOutgoing().get(0);
			// Both the transition and its target vertex are looked up in the target region by id
			// and name.
			Transition outgoingTransition = targetRegion.getTransitions().findTransition(outgoingTransitionId);
			Vertex outgoingVertex = targetRegion.findAnyNodeByName(outgoingTransition.getTarget());
			// Passes only when a vertex with that name exists and is not a PointBase, so a
			// transition into another entry or exit point fails with M1052.
			if (!(outgoingVertex != null && !(outgoingVertex instanceof PointBase)))
				throw new CodegenException("M1052: The target state of a transition leaving an exit or entry state must be a normal state (i.e. no junction or choice state), name of exit point =  " + entryPoint.getName());			
		}
		
	}
}
