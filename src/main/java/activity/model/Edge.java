package activity.model;

public class Edge {
	private String edgeId = null;

	// Id of source node
	private String source = null;

	// Id of target node
	private String target = null;

	// Guard
	private String guard = null;

	/**
	 * If any argument is null or empty, the constructor returns early and all three fields stay
	 * null.
	 */
	public Edge(String eid, String source, String target) {
		if (eid == null || source == null || target == null
				|| eid.length() == 0 || source.length() == 0
				|| target.length() == 0)
			return;

		this.edgeId = new String(eid);
		this.source = new String(source);
		this.target = new String(target);
	}

	public String getEdgeId() {
		return edgeId;
	}

	public String getSource() {
		return source;
	}

	public String getTarget() {
		return target;
	}

	public String getGuard() {
		return guard;
	}

	/**
	 * An empty guard counts as no guard.
	 */
	public boolean hasGuard() {
		if (guard == null || guard.length() == 0)
			return false;
		else
			return true;
	}

	public void setGuard(String gd) {
		this.guard = gd;
	}

	/**
	 * Returns an informative string describing the edge.
	 * 
	 * @return Informative string describing the edge
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Gives, for example, "Edge from a ---> b[x]\n" when the guard is "x".
		sb.append("Edge from " + this.source + " ---> " + this.target);
		if (this.hasGuard())
			sb.append("[" + this.guard + "]\n");
		else
			sb.append("\n");

		return sb.toString();
	}
	
	//some setters necessary for preprocessing of the model
	public void setSource(String source){
	  // Unlike the constructor, these setters need a non-null argument.
	  this.source = new String(source);
	}
	public void setTarget(String target){
	  this.target = new String(target);
	}
}
