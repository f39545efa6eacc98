package statediagram.coverage;

import java.util.ArrayList;
import java.util.List;

import statediagram.model.DiagramModel;
import statediagram.model.Vertex;
import statediagram.simulator.Simulator;

/**
 * Represents a single step as recorded during path analysis.
 * Is being used to generate the coverage documentation.
 *
 */
public 
class TraceStep {
	
	private String name;
	private String event;
	private Simulator simState;
	
	/**
	 * Public and mutable; TraceTreePrinter appends to it directly.
	 */
	public List<TraceStep> children = new ArrayList<>();

	TraceStep(String name, String event) {
		this.name = name;
		this.event = event;
	}
	
	String getName() {
		return name;
	}
	
	String getEvent() {
		return event;
	}
	
	/**
	 * Looks the stored name up in the given model; if no vertex has that name, node is null and
	 * toString throws.
	 */
	public String resolveName(DiagramModel c) {
		Vertex node = c.findNodeByName(name);
		return node.toString();
	}
	public Simulator getSimState() {
		return simState;
	}
	public void setSimState(Simulator simState) {
		this.simState = simState;
	}
	
}
