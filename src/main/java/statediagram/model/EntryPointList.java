package statediagram.model;

import codegen.CodegenException;
import java.util.ArrayList;

public class EntryPointList extends ArrayList<EntryPoint> {

	public void validateEntryPoints(DiagramModel targetRegion, DiagramModel sourceRegion) throws CodegenException {
		
		// test for known issues
		
		for (EntryPoint entryPoint: this) {
			
			int numIncoming = entryPoint.getIncoming().size();
			int numOutgoing = entryPoint.getOutgoing().size();
			
			// at least one incoming transition
			if (!(numIncoming>=1))
				throw new CodegenException("M1048: An entry point must have at least one incoming transition, name of entry point =  " + entryPoint.getName());
			
			// exactly one outgoing transition
			if (!(numOutgoing==1))
				throw new CodegenException("M1049: An entry point must have exactly one outgoing transition, name of entry point =  " + entryPoint.getName());

			// the target of the outgoing transition must exist and must not be another point
			String outgoingTransitionId = entryPoint.getOutgoing().get(0);
			Transition outgoingTransition = targetRegion.getTransitions().findTransition(outgoingTransitionId);
			// The target is looked up in the target region, as is the transition.
			Vertex outgoingVertex = targetRegion.findAnyNodeByName(outgoingTransition.getTarget());
			// A missing target or a target that is itself an entry or exit point is rejected.
			if (!(outgoingVertex != null && !(outgoingVertex instanceof PointBase)))
				throw new CodegenException("M1052: The target state of a transition leaving an exit or entry state must be a normal state (i.e. no junction or choice state), name of entry point =  " + entryPoint.getName());			
		}
	}		
}
