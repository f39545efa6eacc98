package activity.model;

import codegen.CodegenConfig;
import codegen.CodegenException;
import java.util.ArrayList;
import java.util.List;

/*******************************************************************
 * Class representing the essential information for activity diagram models.
 ********************************************************************/

public class Activity extends Node {
	// list of all sub-activities of this activity
	ArrayList<Activity> subActivities = new ArrayList<Activity>();

	// list of all edges
	ArrayList<Edge> edges = new ArrayList<Edge>();

	/**
	 * An activity is itself a node, and its nodeId doubles as the activity id.
	 */
	ArrayList<Node> nodes = new ArrayList<Node>();

	public Activity() {
	}

	public ArrayList<Node> getNodes() {
		return nodes;
	}

	/**
	 * Appends a node to the current activity.
	 * 
	 * @param n
	 *            Node to be added to the activity
	 */
	public void addNode(Node n) {
		// Null nodes are ignored. addEdge below accepts anything.
		if (n != null)
			nodes.add(n);
	}

	/**
	 * Removes the first occurrence, by identity, since no node class here overrides equals.
	 */
	public boolean removeNode(Node n) {
		if (n == null)
			return false;
		else
			return nodes.remove(n);
	}

	public ArrayList<Edge> getEdges() {
		return edges;
	}

	public void addEdge(Edge e) {
		edges.add(e);
	}

	public ArrayList<Activity> getSubActivities() {
		return subActivities;
	}

	public void addSubActivity(Activity sA) {

		subActivities.add(sA);
	}

	/**
	 * Returns an informative string describing the activity diagram.
	 * 
	 * @return Informative string describing the activity diagram.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("***** " + getName() + "*****\n");
		sb.append("Nodes in the activity:\n");
		for (Node n : getNodes())
			sb.append(n);
		sb.append("Edges in the activity:\n");
		for (Edge e : getEdges())
			sb.append(e);
		return sb.toString();
	}

	public Node getInitialNode() throws CodegenException {
		List<Node> nodes = getNodes();

		// Returns the first InitialNode in list order, so any later ones are never found.
		for (Node n : nodes) {

			if (n instanceof InitialNode)
				return n;
		}

		throw new CodegenException("Error: No initial node in activiy "
				+ getName());
	}

	public String getActivityId() {
		return nodeId;
	}

	public void setActivityId(String actId) {

		this.nodeId = actId;
	}

	@Override
	public void validate() throws Exception {
		// check all nodes of the activity
		System.out.println("Checking nodes ...");
		for (Node n : this.getNodes()) {

			if (CodegenConfig.getInstance().isSilent()) {
				System.out.println("Validating node " + n.getName());
			}

			// Node checks run before the name check, so a throwing node stops validation before
			// duplicate names are examined.
			n.validate();
		}

		System.out.println("Checking for unique node names");
		// Names are compared after setName normalization, and uniqueness is checked only within
		// this activity.
		List<String> checked = new ArrayList<String>();
		for (Node n : this.getNodes()) {
			if (checked.contains(n.getName())) {
				throw new CodegenException(
						"Node names not unique. Make them unique!");
			}
			checked.add(n.getName());
		}

	}
}
