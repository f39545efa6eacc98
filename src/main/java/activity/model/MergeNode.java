/*
 * Merge node in an activity; validate prints warnings to standard error but never throws.
 */
package activity.model;

import java.util.List;

public class MergeNode extends AbstractNode {

	public MergeNode(String nid, Activity act) {
		this.nodeId = nid;
		this.activity = act;
	}

	public void validate() throws Exception {
		// extension of abstract node
		List in = this.getIncomingEdges();
		List out = this.getOutgoingEdges();

		if (in.size() == 0)
			System.err.println("Merge node has no incoming incoming edges. Check your model!");

		// An empty incoming list also meets this test, so zero incoming edges prints both
		// warnings.
		if (in.size() < 2)
			System.err.println("Merge node has less than 2 incoming edges. Check your model!");
		
		
		if (out.size() != 1)
			System.err.println("Merge node has not exactly one outgoing edge. Check your model!");

	}

}
