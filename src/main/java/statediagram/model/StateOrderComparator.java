package statediagram.model;

import java.util.Comparator;

/**
 * comparator to sort vertices by their index in the diagram
 */
public class StateOrderComparator implements Comparator<Vertex> {

	private DiagramModel diagram; 
	
	/**
	 * The comparator reads indices from this diagram, so vertices compared must be children of it.
	 */
	public StateOrderComparator(DiagramModel newDiagram) {
		diagram = newDiagram;
	}
	
	@Override
	public int compare(Vertex v1, Vertex v2) {

		// get index of both entries in diagram model
		int i1 = diagram.getChildIndex(v1);
		int i2 = diagram.getChildIndex(v2); 
		
		// Subtraction of indices keeps the sign right because child indices are non-negative.
		return i1-i2; // smaller index is sorted first
	}

}
