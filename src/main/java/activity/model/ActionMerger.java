package activity.model;

import codegen.CodegenException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ActionMerger {

	/**
	 * Each pass replaces pairs of directly chained actions with one new action, then recurses
	 * until a pass merges nothing. The value finally returned is therefore that last pass's zero.
	 */
	public int mergeActions(ActivityModel activityModel) throws CodegenException {

		int autogenNodes = 0;

		for (Activity act : activityModel.getActivities()) {

			// List that holds all the new actions
			List<ActionNode> nActionNodes = new ArrayList<ActionNode>();

			// List that holds all the actions that have to be removed from
			// the model
			List<Node> deleteActionNodes = new ArrayList<Node>();

			for (Node n : act.getNodes()) {

				// abort if it's not an action
				if (!(n instanceof ActionNode))
					continue;

				// Skip unless it has exactly one incoming edge coming from an action
				if ((n.getIncomingEdges().size() != 1)
						|| !isPrecededByAction(activityModel, n))
					continue;

				// A node that passed the check above has exactly one incoming edge, so this is its
				// unique predecessor.
				Node prev = activityModel.getSourceNode(activityModel, n);

				// Continue and do not change it, if the node is already
				// part of a merge.
					if(deleteActionNodes.contains(n))
						continue;

				// A random UUID avoids id clashes. setName(null) below derives the name from it,
				// with '-' turned into '_'.
				ActionNode synthNode = new ActionNode(UUID.randomUUID()
						.toString(), act);
				
				//Mark this action as effectful
				synthNode.setEffectful(true);

				// Set(or reset) name of the Synthesized action node
				synthNode.setName(null);

				// Append original descriptions
				if (((ActionNode) prev).isEffectful()) {
					// Effectful nodes come from earlier merges, so their description carries the
					// merged history. Plain actions contribute their name.
					synthNode.appendDescription(prev.getDescription());
				} else {
					synthNode.appendDescription(prev.getName());
				}
				if (((ActionNode) n).isEffectful()) {
					synthNode.appendDescription(n.getDescription());
				} else {
					synthNode.appendDescription(n.getName());
				}

				System.out.println("Merging actions " + prev.getName()
						+ " and " + n.getName());

				// update all connected edges
				for (String eid : prev.getIncomingEdges()) {
					synthNode.addIncomingEdge(eid);
					// get the edge and set the new target of that edge
					Edge e = activityModel.findEdge(eid);
					e.setTarget(synthNode.getNodeId());
				}

				// The edge between prev and n is rewired in neither loop, since it is not in
				// prev's incoming or n's outgoing list.
				for (String eid : n.getOutgoingEdges()) {
					synthNode.addOutgoingEdge(eid);
					// get the edge and set the new source of that edge
					Edge e = activityModel.findEdge(eid);
					e.setSource(synthNode.getNodeId());
				}
				// Copy actionText from previous and current node
				String prevText = ((ActionNode) prev).getActionText();
				String nText = ((ActionNode) n).getActionText();
				synthNode.setActionText(prevText == null ? nText
						: nText == null ? prevText : prevText + "\n" + nText);

				// Save in list which actions are to be added to the
				// activity
				nActionNodes.add(synthNode);

				// Save in list which actions are to be removed from the
				// activity
				deleteActionNodes.add(prev);

				// Save in list which actions are to be removed from the
				// activity
				deleteActionNodes.add(n);

				// count synthesized nodes
				autogenNodes += 1;

			}

			// now do actually add/remove the actions to the activity
			for (Node nA : nActionNodes) 
				act.addNode(nA);

			// Nodes are added and removed only after the loop, because changing act.getNodes()
			// while iterating it would throw ConcurrentModificationException.
			for (Node nA : deleteActionNodes)
				act.removeNode(nA);
		}

		// Iterate as long as we still have found improvements
		if (autogenNodes != 0)
			return mergeActions(activityModel);
		else
			return autogenNodes;

	}

	private boolean isPrecededByAction(ActivityModel activityModel, Node n) {

		if (activityModel == null || n == null)
			return false;

		// Any lookup failure counts as not preceded by an action.
		try {
			Node source = activityModel.getSourceNode(activityModel, n);

			if (source instanceof ActionNode) // the node preceding the
												// current one is an
												// action node
				return true;
			else
				return false;
		} catch (CodegenException e) {
			return false;
		}

	}
}
