/*
 * Decision node in an activity whose validate only prints warnings to standard error and never
 * throws, so a badly shaped decision does not stop model validation.
 */
package activity.model;

import java.util.List;

public class DecisionNode extends AbstractNode {

	public DecisionNode(String nid, Activity act) {
		this.nodeId = nid;
		this.activity = act;
	}

	public void validate() throws Exception {
		// extension of abstract node
		List in = this.getIncomingEdges();
		List out = this.getOutgoingEdges();

		if (in.size() == 0)
			System.err.println("Decision node has no incoming incoming edges. Check your model!");

		// One or zero outgoing edges still pass, with this warning.
		if (out.size() < 2)
			System.err.println("Decision with less than two outgoing edges makes not much sense. Check your model!");

	}

}
