/*
 * Produces the DOT text for a diagram model by driving the DiagramDrawer chosen at construction,
 * and optionally saves that text to a file. exportDot wraps buildDot, which sets the draw mode and
 * picks the active states and transitions from the selected state or the executor. buildDot then
 * appends qualifying choices to the top states and concatenates the drawer's header, transitions,
 * state machine and footer. A state set beforehand through setSelectedState narrows what counts as
 * active.
 */
package statediagram.drawer;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import statediagram.dot.DotDrawerCluster;
import statediagram.timer.StateChartExecutor;
import statediagram.model.Choice;
import statediagram.model.DiagramModel;
import statediagram.model.StateChart;
import statediagram.model.Transition;
import statediagram.model.Vertex;
import statediagram.simulator.json.StateWithCoordinates;

public class DiagramExporter {
	private DiagramDrawer drawer;
	/**
	 * Stays null until setSelectedState is called; buildDot reads it on every export.
	 */
	private Vertex selectedState = null;

	public enum DrawerType {DOT}
	public enum DrawMode {NOTHING, SELECTED_STATE, SIMULATION, DEFAULT}
	
	/**
	 * DOT is the sole constant, so the exception is reached only when type is null.
	 */
	public DiagramExporter(DrawerType type) throws Exception {	
		if (type == DrawerType.DOT) {
			drawer = new DotDrawerCluster();
		} else {
			throw new Exception("No or unknown drawer specified");
		}
	}

	public void setSelectedState(Vertex state) {
		selectedState = state;
	}
	
	public Vertex getSelectedState() {
		return selectedState;
	}
	
	public DiagramDrawer getDrawer() {
		return drawer;
	}
	
	/**
	 * file is a base name that gets ".dot" appended, and a null file skips writing. Errors are
	 * printed, not thrown: if buildDot fails the result is the empty string, while a failed write
	 * still returns the built text.
	 */
	public String exportDot(String file, String dotType, DiagramModel diagramModel, StateChartExecutor executor, DrawMode mode,  List<StateWithCoordinates> steps) {
		
		String dot = "";
		
		try {
			dot = buildDot(dotType, diagramModel, executor, mode, steps);
			
			if (file != null) {
				File f;
				FileWriter fw;
				
				try {
					f = new File(file + ".dot");
					fw = new FileWriter(f);
					fw.write(dot);
					fw.close();
				} catch (Exception e) {
					System.out.println("Can't create file " + file + ".dot");
				}
			}
		} catch (Exception e) {
			System.out.println("M1: Can't create DOT representation of the state machine.");
		}
		
		return dot;
	}
	
	
	
	private String buildDot(String dotType, DiagramModel diagramModel, StateChartExecutor executor, DrawMode drawMode, List<StateWithCoordinates> steps) 
			throws Exception {
		String diagram = "";
		StateChart stateMachine = diagramModel.getRoot();
		Set<Vertex> activeStates;
		List<Transition> activeTransitions;
		
		
		
		// Set before any drawing call, so the header and every later part see the same mode.
		drawer.setDrawMode(drawMode);		
		
		diagram += drawer.drawHeader(diagramModel, dotType);

	
		if (drawMode == DrawMode.SELECTED_STATE && selectedState != null) {	
			activeStates = new HashSet<Vertex>();
			activeStates.add(selectedState);
		} else {
			// This branch also runs in SELECTED_STATE mode when no state is selected.
			activeStates = executor.getAllStates();
		}
		
		List<Vertex> topStates = stateMachine.getTopStates();
		
		// choices without actions are always drawn, others only if one of their transitions starts at a top state
		List<Choice> choices = new ArrayList<Choice>();
		for (Choice choice: stateMachine.getChoices()) {
			List<String> actions = choice.getActions();
			
			if (actions.size() == 0) {
				choices.add(choice);
			} else {
				for (Vertex topState: topStates) {
					for (String transitionName: actions) {
						// A choice is added once for each matching action and top state, so the
						// list can hold duplicates. An action naming no known transition is
						// skipped here.
						if (diagramModel.getTransitions().findTransition(transitionName) != null
								&& diagramModel.getTransitions().findTransition(transitionName).getSource().equals(topState.getLabel())) {
							choices.add(choice);
						}
					}
				}
			}
		}
		
		topStates.addAll(choices);
		
		activeTransitions = new ArrayList<Transition>();
		
		// Outside SIMULATION a selected state wins; in SIMULATION the executor's enabled edges are
		// used even when a state is selected.
		if (drawMode != DrawMode.SIMULATION && selectedState != null) {
			activeTransitions = diagramModel.getTransitionsFrom(selectedState, null);
		} else {
			activeTransitions = executor.collectEnabledEdges(DiagramModel.ResolveMode.KEEP_TRANS2_COICES);
		}
		
		diagram += drawer.drawTransitions(diagramModel.getTransitions().getTransitions(), activeTransitions, diagramModel);
		
		diagram += drawer.drawStateMachine(diagramModel, topStates, activeStates, diagramModel.getTransitions().getTransitions(), executor, selectedState, steps);
		
		diagram += drawer.drawFooter(diagramModel);
		
		return diagram;
	}
}
