package activity.model;

import codegen.CodegenException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/*
 * Model of one or more activities
 * Provides query functionality and data structure for activity information
 * - Activities
 * - Actions
 * - Guards
 */
public class ActivityModel {
	//Name of models
	String name = null;

	// Set of all activities in the model
	private List<Activity> activities = new ArrayList<Activity>();

	// The main activity including everything
	//There can only be one main activity.
	private Activity mainActivity = null;

	// Map holding labels to identify nodes in user model
	private TreeMap<String, String> labels = new TreeMap<String, String>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		if (name != null)
			this.name = name;
	}

	/**
	 * Only the first activity added becomes main. Later additions never replace it.
	 */
	public void addActivity(Activity act) {
		activities.add(act);
		// Note that the first activity that is added to the model is the "main"
		if (mainActivity == null)
			mainActivity = act;
	}

	public List<Activity> getActivities() {
		return activities;
	}
	
	//return the main acivity
	public Activity getMainActivity(){
		return mainActivity;
	}

	public String describe() {
		StringBuffer sb = new StringBuffer();

		for (Activity act : this.getActivities())
			sb.append(act.toString());

		return sb.toString();

	}

	/**
	 * Walks only the activities in this model's list. Nodes of sub-activities are included only if
	 * those activities were themselves added with addActivity.
	 */
	public List<Node> getAllNodes() {
		List<Node> nodes = new ArrayList<Node>();

		for (Activity act : this.activities) {
			nodes.addAll(act.getNodes());
		}
		return nodes;
	}

	public List<Edge> getAllEdges() {
		List<Edge> edges = new ArrayList<Edge>();

		for (Activity act : this.activities) {
			edges.addAll(act.getEdges());
		}
		return edges;
	}

	/**
	 * Returns the edge encoded by its id.
	 * 
	 * @param eid
	 *            id of the edge
	 * @return Edge encoded by its id.
	 */
	public Edge findEdge(String eid) throws CodegenException{
		// Rebuilds the full edge list on every call and searches it linearly. Throws when no id
		// matches.
		List<Edge> edges = this.getAllEdges();
		for (Edge e : edges) {
			if (e.getEdgeId().equals(eid))
				return e;
		}
		throw new CodegenException(
				"Internal error in activity generator. No node found for given node id "
						+ eid);
	}

	/**
	 * Returns the node encoded by its id.
	 * 
	 * @param nodeId
	 *            id of the node
	 * @return Node encoded by the id
	 */
	public Node findNode(String nodeId)  throws CodegenException {
		// A null id skips the search and goes straight to the exception.
		if (nodeId != null) {
			List<Node> nodes = this.getAllNodes();
			for (Node n : nodes) {
				if (n.getNodeId().equals(nodeId))
					return n;
			}
		}
		throw new CodegenException(
				"Internal error in activity generator. No node found for given node id "
						+ nodeId);
	}

	/**
	 * Edges come back in the node's id order. Ids with no matching edge are skipped. A null node
	 * gives an empty list.
	 */
	public List<Edge> getOutgoingEdges(Node node) {

		List<Edge> edges = new ArrayList<Edge>();

		if (node != null) {
			// get list of edge ids
			List<String> ids = node.getOutgoingEdges();

			Iterator<String> it = ids.iterator();

			// get list of all edges
			List<Edge> allEdges = this.getAllEdges();

			while (it.hasNext()) {
				String nid = it.next();
				// TODO check id encapsulation
				for (Edge e : allEdges) {
					if (e.getEdgeId().equals(nid))
						edges.add(e);
				}
			}
		}
		return edges;
	}

	// XXX: TODO refactor: find a better place for this method
	// (it "works" with a model and a node --> not with one particularly)
	public Node getTargetNode(ActivityModel model, Node node) throws CodegenException {
		if (model == null || node == null)
			throw new CodegenException(
					"Illegal arguments in getTargetNodeFromEdge()");

		//check that node has outgoing edge
		if (node.getOutgoingEdges().isEmpty())
			throw new CodegenException(
					"No outgoing edge found in getTargetNodeFromEdge()");

		//edge of action node
		//Always take the first only if there are more, there will be a guard
		Edge edge = model.findEdge(node.getOutgoingEdges().get(0));

		// Follows only the first outgoing edge. It looks up through the model argument, not
		// through this.
		return model.findNode(edge.getTarget());
	}

	// XXX: TODO refactor: find a better place for this method
	// (it "works" with a model and a node --> not with one particularly)
	public Node getSourceNode(ActivityModel model, Node node) throws CodegenException {

		if (model == null || node == null)
			throw new CodegenException(
					"Illegal arguments in getSourceNodeFromEdge()");

		// check that node has incoming edge
		if (node.getIncomingEdges().isEmpty())
			throw new CodegenException("No incoming edge in getSourceNodeFromEdge()");

		// Uses only the first incoming edge. ActionMerger calls this only for nodes with exactly
		// one incoming edge.
		Edge edge = model.findEdge(node.getIncomingEdges().get(0));
		return model.findNode(edge.getSource());
	}
	
	//XXX: TODO: hmmm.. find a better place for that method
	public Activity findActivity(String actId) throws CodegenException {
		List<Activity> acts = this.getActivities();
		for (Activity act : acts) {
			if (act.getActivityId().equals(actId))
				return act;
		}
		// A null or unknown id ends here.
		throw new CodegenException("Activity not found by id");
	}
	
	public String getLabel(String id) {
		// Returns null until rebuildLabels has run, and again for ids added after the last
		// rebuild.
		return labels.get(id);
	}

	/**
	 * creates a new labels map from all nodes in the model
	 */
	public void rebuildLabels() {
		// Activity ids are written first, then node ids, so a node sharing an id with an activity
		// overwrites its label.
		labels.clear();
		for (Activity act : this.getActivities()) {

				labels.put(act.getActivityId(), act.getName().toUpperCase());

		}
		for (Node n : this.getAllNodes()) {
				String activityLabel = n.activity.getName();
				// A node "start" in activity "Main" gets the label "MAIN_START".
				labels.put(n.getNodeId(), activityLabel.toUpperCase() + "_"
						+ n.getName().toUpperCase());
		}
	}

	public void validate() throws Exception {

			// iterate over all activities
			for (Activity act : this.getActivities()) {
				
				// Stops at the first activity whose validation throws.
				act.validate();

			}

	}


}
