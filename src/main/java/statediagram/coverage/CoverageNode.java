/*
 * Holds one coverage-tree node: the reached state set, the event that led to it, an id used for
 * parent lookup and DOT output, and its children.
 */
package statediagram.coverage;

import java.util.ArrayList;
import java.util.List;

import statediagram.timer.StateSet;

/**
 * Represents a node of a coverage tree.
 *
 */
public 
class CoverageNode {
	private String event;
	private List<CoverageNode> children = new ArrayList<CoverageNode>();
	private int id;
    
	public StateSet state = null;
	
	CoverageNode(StateSet state, String event, int id ) {
		this.state = state;
		this.event = event;
		this.id = id;
	}
	
	StateSet getState() {
		return this.state;
	}
	
	int getId() {
		return this.id;
	}
	String getEvent() {
		return this.event;
	}
	List<CoverageNode> getChildren() {
		return this.children;
	}
	void addChild(CoverageNode child) {
		children.add(child);
	}
	
	@Override
	public String toString() {
		// Delegates to the state set, so a node with a null state throws here.
		return this.state.toString();
	}
}
