/*
 * Validates the junction pseudostates of one region before ModelTransformer.resolveJunctions
 * removes them. validate runs its checks in a fixed order. checkOutgoing first makes sure every
 * junction has exactly one outgoing transition with no event or guard, which the later check
 * relies on when it reads index 0 of an outgoing list. Each failure throws a CodegenException
 * whose numeric code matches the number in its message. A junction with fewer than two incoming
 * transitions only prints a warning.
 */
package statediagram.model;

import codegen.CodegenException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * list of junctions
 */
public class JunctionList extends ArrayList<Shape> {

	private static final long serialVersionUID = 323776666;

	
	/**
	 * The list must not be empty, because checkExitNotPseudo calls get(0) on it; resolveJunctions
	 * returns before calling validate when there are no junctions.
	 */
	public void validate(DiagramModel currenRegion) throws CodegenException {
		
		// Checks for all vertices in the junction list
		checkOutgoing(currenRegion);
		checkEntriesNotPseudo(currenRegion);
		checkExitNotPseudo(currenRegion);
	}

	/**
	 * Checks that no incoming transition of a junction points to a choice or junction
	 */
	private void checkEntriesNotPseudo(DiagramModel currentRegion)
			throws CodegenException {
		for (Shape junction: this) {
			for (String jtid: junction.getIncoming()) {
				final Transition outgoingTransition = currentRegion.getTransitions().findTransition(jtid);
				final String targetId = outgoingTransition.getTargetId();
				
				final Vertex node = currentRegion.findNodeByName(targetId);
				
				if (node instanceof Choice || node instanceof Shape) {
					CodegenException codegenException = new CodegenException("M1046: The transitions entering a junction must not start at another pseudostate (e.g. a choice).");
					codegenException.setCode(1046);
					throw codegenException;
				}
			}							
		}
	}

	/**
	 * Checks that the outgoing transition of the first junction does not end
	 * in another junction
	 */
	private void checkExitNotPseudo(DiagramModel currentRegion)
			throws CodegenException {
		
		// only the first junction is checked
		final String tid = get(0).getOutgoing().get(0);
		final Transition outgoingTransition = currentRegion.getTransitions().findTransition(tid);
		final String targetId = outgoingTransition.getTargetId();
		
		// findNodeByName resolves the target id within this region; a Shape target, the type this
		// list stores junctions as, fails with code 1045, while a Choice target passes.
		final Vertex node = currentRegion.findNodeByName(targetId);
		
		if (node instanceof Shape) {
			CodegenException codegenException = new CodegenException("M1045: The transition leaving a junction pseudostate must not end in another pseudostate (e.g. a junction). But it can enter a choice state.");
			codegenException.setCode(1045);
			throw codegenException;
		}
	}

	private void checkOutgoing(DiagramModel currentRegion)
			throws CodegenException {
		for (Shape junction: this) {		
		
			
			// Zero outgoing transitions and two or more both throw code 1042.
			if (junction.getOutgoing().size()!=1) {
				CodegenException codegenException = new CodegenException("M1042: A junction must not have more than one outgoing transition but found " + junction.getOutgoing().size());
				codegenException.setCode(1042);
				throw codegenException;
			}
			// This case is only a warning printed to standard output, and validation goes on.
			if (junction.getIncoming().size()<2) 
				System.out.println("M1044: A junction should have more than one incoming transitions. Otherwise the junction does not really makes sense.");
			
			String tid = junction.getOutgoing().get(0);
			Transition outgoingTransition = currentRegion.getTransitions().findTransition(tid);
			// hasEvent and hasGuard treat an empty string like null, so only non-empty event or
			// guard text raises code 1043.
			if (outgoingTransition.hasEvent() || outgoingTransition.hasGuard()) {
				CodegenException codegenException = new CodegenException("M1043: The outgoing transition of a junction must not have an event or guard defined.");
				codegenException.setCode(1043);
				throw codegenException;
			}		

		}
	}
}
