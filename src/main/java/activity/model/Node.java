package activity.model;

import java.util.ArrayList;
import java.util.List;

/*
 * Abstract class representing some node within one activity. 
 * An activity consists of set of nodes and set of edges. 
 * A node can have one or more incoming edges and one or more outgoing edges. 
 * Nodes and edges are always connected and have no dangling connections. 
 */
public abstract class Node {

	// ID provided by Astah model
	protected String nodeId = null;

	// Given name of the node
	private String name = "";

	// Set of nodes incoming edges
	private List<String> incomingEdges = new ArrayList<String>();

	// Set of nodes outgoing edges
	private List<String> outgoingEdges = new ArrayList<String>();

	// "belonging" activity
	protected Activity activity = null;

	protected String description = "";

	// implemented in the extension classes
	public abstract void validate() throws Exception;

	public String getDescription() {
		return description;
	}

	public void appendDescription(String desc) {
		// Always prepends a space: the first call gives " text", and a null argument appends "
		// null".
		this.description += " " + desc;
	}

	// ID provided by Astah model
	public String getNodeId() {
		return this.nodeId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// "  do it " becomes "do_it": the name is trimmed first, then each inner space becomes
		// '_'.
		if (name != null && name.length() != 0) {
			// Remove all leading and ending spaces
			this.name = name.trim();

			// TODO make sure there are no not alphanumeric characters in name

			// Make Word Splicing: change every space within name to _ --> makes
			// valid identifier
			this.name = this.name.replace(" ", "_");
		} else {
			// set the node ID as name
			this.name = this.getNodeId();
			// A null or empty name falls back to the node id with '-' turned into '_', so the id
			// must already be set. ActionMerger relies on this to name its UUID nodes.
			this.name = this.name.replace("-", "_");
		}
	}

	// Methods for building up the activity graph
	public void addIncomingEdge(String eid) {
		// Null and empty ids are ignored. Duplicates are kept.
		if (eid == null || eid.length() == 0)
			return; // TODO: throw parameter exc

		incomingEdges.add(eid);
	}

	public void addOutgoingEdge(String eid) {
		if (eid == null || eid.length() == 0)
			return;

		outgoingEdges.add(eid);
	}

	/**
	 * Returns the live list, so callers' changes alter the node.
	 */
	public List<String> getIncomingEdges() {
		return incomingEdges;
	}

	public List<String> getOutgoingEdges() {
		return outgoingEdges;
	}

	// true if the node has more than one outgoing edge
	public boolean hasMultipleOutgoing() {
		if (this.outgoingEdges.size() > 1) {
			return true;
		} else {
			return false;
		}
	}

	// TODO what for is this used?
	public Activity getActivity() {
		return this.activity;
	}

}
