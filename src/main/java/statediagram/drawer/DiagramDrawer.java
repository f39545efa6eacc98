/*
 * Contract for renderers that produce diagram text in pieces; DiagramExporter calls setDrawMode
 * first, then concatenates the strings from drawHeader, drawTransitions, drawStateMachine and
 * drawFooter in that order.
 */
package statediagram.drawer;

import java.util.List;
import java.util.Set;

import statediagram.timer.StateChartExecutor;
import statediagram.model.BaseVertex;
import statediagram.model.DiagramModel;
import statediagram.model.Transition;
import statediagram.model.Vertex;
import statediagram.simulator.json.StateWithCoordinates;

public interface DiagramDrawer {
	enum LayoutDirection {LR, TB}
	
	String drawHeader(DiagramModel diagramModel, String dotType);
	
	String drawFooter(DiagramModel diagramModel);

	String drawStates(DiagramModel diagramModel, List<Vertex> topStates, int level, List<Vertex> parrentActionStack, List<Transition> activeTransitions);
	
	/**
	 * DiagramExporter passes the model's full transition list here, and as topStates the root's
	 * top states with qualifying choices appended.
	 */
	String drawStateMachine(DiagramModel stateMachine, List<Vertex> topStates, Set<Vertex> states,  List<Transition> transitions, StateChartExecutor executor, Vertex selectedState, List<StateWithCoordinates> steps);

	String drawNode(BaseVertex state, BaseVertex parent, int width, boolean isSelected);

	String drawTransition(Transition t, BaseVertex source, BaseVertex target, boolean outAction, boolean inAction);

	/**
	 * Receives the model's full transition list and, separately, the active subset that
	 * DiagramExporter picked for the current mode.
	 */
	String drawTransitions(List<Transition> allTransitions, List<Transition> activeTransitions, DiagramModel diagramModel);

	boolean isHorizontal();

	void setDrawMode(DiagramExporter.DrawMode drawMode);
}
