/*
 * Final node in an activity; validate prints a warning to standard error, without throwing, when
 * it has no incoming edge or any outgoing edge.
 */
package activity.model;

import java.util.List;

public class FinalNode extends AbstractNode {

	public FinalNode(String nid, Activity act) {
		this.nodeId = nid;
		this.activity = act;
	}

	
	public void validate() throws Exception {
		List in = this.getIncomingEdges();
		List out = this.getOutgoingEdges();
		if (in.size() == 0)
			System.err.println("FinalNode node has no incoming incoming edges. Check your model!");
		if (out.size() > 0)
			System.err.println("FinalNode must not have any outgoing edges. Check your model!");
	}

	
	
}
