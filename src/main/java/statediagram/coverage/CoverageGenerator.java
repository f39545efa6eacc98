/*
 * Builds a test-coverage report for a state diagram: the inner visitor, driven by a PathExplorer,
 * grows a CoverageTree of reached state sets and records each fired transition once by edge id.
 * findPaths then prints the tree, turns each root-to-leaf branch into a TransitionPath, writes
 * those routes to the report file, and compares the recorded transitions with all resolved
 * non-initial transitions of the model.
 */
package statediagram.coverage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import codegen.CodegenConfig;
import codegen.CodegenException;
import statediagram.analysis.PathCoverageExcelWriter;
import statediagram.analysis.PathFinder;
import statediagram.analysis.TransitionPath;
import statediagram.model.DiagramModel;
import statediagram.model.Transition;
import statediagram.timer.StateChartExecutor;
import statediagram.timer.StateSet;
import statediagram.traversal.PathCallback;
import statediagram.traversal.PathExplorer;

/**
 * Analysis engine for the generation of the testing documentation.
 *
 */
public class CoverageGenerator extends PathFinder {

	/**
	 * State sets already reached; the visitor reports whether a step's target is among them.
	 */
	Set<StateSet> visitedStates = new HashSet<>();
	/**
	 * Edge ids already copied into transitions, so an edge that fires many times is recorded once.
	 */
	Set<String> visitedEventNames = new HashSet<>();
	/**
	 * Stays null until the visitor sees the pseudo-transition, yet findPaths dereferences it after
	 * exploration.
	 */
	CoverageTree coverageTree = null;
	List<Transition> transitions = new ArrayList<>();

	public CoverageGenerator(DiagramModel l) {
		this.model = l;
	}

	@Override
	public List<Transition> findPaths() throws CodegenException {
		TransitionCoverageVisitor visitor = new TransitionCoverageVisitor();
		PathExplorer explorer = new PathExplorer(visitor);
		explorer.explore(model.getRoot().getRoot(), model);

		System.out.println("Testcoverage Tree:");
		coverageTree.printTree();
		if (CodegenConfig.getInstance().isSilent()) {
			coverageTree.toDot();
		}

		TransitionPath path = new TransitionPath(null);
		addTransitions(coverageTree.getRoot(), path);

		new PathCoverageExcelWriter().writeRoutes(this.reportFileName, this.paths);


		List<Transition> globalTransitions = model.resolveNonInitTransitions(model.getTransitions().getTransitions(), DiagramModel.EscapeMode.NOT_ESCAPEESCAPE_QUOTATION_MARKS, DiagramModel.ResolveMode.RESOLVE_TRANS2_CHOICES, true);
		List<Transition> result = computeCoverage(this.transitions, globalTransitions, false);
		return result;
	}


	/**
	 * Depth-first walk: each child gets a new path built on its parent's path plus one step from
	 * parent state to child state via the child's event, and only leaves are added to paths. A
	 * root with child B (via e1, which has child C via e2) and child D (via e3) gives two routes,
	 * ending at C and at D.
	 */
	private void addTransitions(CoverageNode parent, TransitionPath path) {
		for (CoverageNode child : parent.getChildren()) {
			TransitionPath step = new TransitionPath(path);
			step.addStep(child.getEvent(), parent.getState(), child.getState());

			if (!child.getChildren().isEmpty()) {
				addTransitions(child, step);
			} else {
				paths.add(step);
			}
		}
	}



	private class TransitionCoverageVisitor implements PathCallback {

		@Override
		public boolean visitStep(StateChartExecutor sim, StateSet fromState, StateSet toState, String event, int level, DiagramModel m) throws CodegenException {

			// A step with no states but an executor marks the start: the tree is replaced by a new
			// root at the active states, with the level as its id.
			if (fromState == null && toState == null && sim != null) {
				//pseudo-transition
				StateSet initialStates = sim.getActiveStates();
				coverageTree = new CoverageTree(new CoverageNode(initialStates, "", level));
				return false;
			} else if (fromState != null && toState != null && m != null && sim != null) {
				// This local name hides the outer list, hence the qualified
				// CoverageGenerator.this.transitions below.
				Set<StateChartExecutor.PendingTransition> transitions = sim.getFiredTransitions();

				boolean found = false;
				// The level value is matched against node ids to find the parent, while the new
				// node's own id is this executor's hash code.
				coverageTree.addNode(level, new CoverageNode(toState, event, sim.hashCode()));

				for (StateSet s : visitedStates) {
					if (s.equals(toState)) {
						found = true;
						break;
					}
				}
				if (!found) {
					visitedStates.add(toState);
				}
				for (StateChartExecutor.PendingTransition pt : transitions) {
					if (!visitedEventNames.contains(pt.edge.getId())) {
						CoverageGenerator.this.transitions.add(pt.edge);
						visitedEventNames.add(pt.edge.getId());
					}
				}

				return found;
			}

			return false;
		}
	}
}
