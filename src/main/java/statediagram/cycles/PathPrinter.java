/*
 * Prints every elementary cycle among the root's top-level states, one cycle per line in the form
 * "a -> b -> c". buildReachability must run first because it fills both nodes and the reachable
 * matrix that ElementaryCycles consumes. An edge i→j is set when some transition appears both
 * among those collected from vertex i and among those incoming to vertex j.
 */
package statediagram.cycles;

import java.util.ArrayList;
import java.util.List;

import statediagram.model.BaseVertex;
import statediagram.model.DiagramModel;
import statediagram.model.Transition;
import statediagram.model.Vertex;

public class PathPrinter {

	private Object[] nodes = null;
	private boolean[][] reachable;

	public void printPaths(DiagramModel parentDiagram) {
		// build reachability
		buildReachability(parentDiagram);

		ElementaryCycles detector = new ElementaryCycles(reachable, nodes);
		List cycles = detector.findCycles();
		for (int i = 0;i < cycles.size(); i++) {
			List currentCycle = (List) cycles.get(i);
			for (int j = 0;j < currentCycle.size(); j++) {
				BaseVertex node = (BaseVertex) currentCycle.get(j);
				// The last node gets no arrow, and the start is not repeated, so a cycle 0→1→2→0
				// prints as three names.
				if (j < currentCycle.size()-1) {
					System.out.print(node + " -> ");
				} else {
					System.out.print(node); 
				}
			}
			System.out.print("\n");
		}
	}

	private void buildReachability(DiagramModel parentDiagram) {

		List vertexes = parentDiagram.getRoot().getTopStates();
		this.nodes = vertexes.toArray();

		reachable = new boolean[vertexes.size()][vertexes.size()];
		for (int i = 0; i < vertexes.size(); i++) {
			for (int j = 0; j < vertexes.size(); j++) {
				List transitions = transitionsBetween(parentDiagram, vertexes, i, j);
				if (transitions.isEmpty()) {
					reachable[i][j] = false;
				} else {
					reachable[i][j] = true;
				}
			}// for j
		}// for i
	}

	/** 
	 *  Transitions leaving vertex i that also precede vertex j.
	 */
	private List<Transition> transitionsBetween(DiagramModel parentDiagram, List<Vertex> vertexes, int i, int j) {
		Vertex from=vertexes.get(i);
		Vertex to=vertexes.get(j);
		// The full transition list is resolved again for each of the n×n vertex pairs.
		List<Transition> transition = parentDiagram.resolveTransitions(parentDiagram.getTransitions().getTransitions(),
				DiagramModel.EscapeMode.ESCAPE_QUOTATiON_MARKS, DiagramModel.ResolveMode.RESOLVE_TRANS2_CHOICES, false);
		List<Transition> allLabelledTransition = new ArrayList<Transition>();
		List<Transition> collectedTransitions = parentDiagram.collectTransitions(from, transition, null);
		List<Transition> collectedInverseTransitions = parentDiagram.collectIncomingTransitions(to,transition);
		for (Transition trans : collectedInverseTransitions) {
			// The result keeps the order of the incoming list.
			if (collectedTransitions.contains(trans)) {
				allLabelledTransition.add(trans);
			}
		}
		return allLabelledTransition;
	}

}
