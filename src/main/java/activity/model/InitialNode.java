/*
 * Initial node in an activity, found by type in Activity.getInitialNode; validate warns on
 * standard error, without throwing, unless it has zero incoming and exactly one outgoing edge.
 */
package activity.model;

import java.util.List;

public class InitialNode extends AbstractNode {

	public InitialNode(String nid, Activity act) {
		this.nodeId = nid;
		this.activity = act;
	}

	public void validate() throws Exception {
		List in = this.getIncomingEdges();
		List out = this.getOutgoingEdges();
		if (in.size() != 0)
			System.err.println("InitialNode node must not have any incoming edges. Check your model!");
		if (out.size() != 1)
			System.err.println("InitialNode must have exactly one outgoing edge. Check your model!");
	}

}
