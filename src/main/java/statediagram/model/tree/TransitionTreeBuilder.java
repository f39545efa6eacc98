/*
 * Turns a diagram into the editor tree model: the root wraps the diagram's top vertex, its own
 * outgoing transitions come first, then a recursive walk adds child vertices or regions with the
 * transitions leaving each, and finally the top-level choices with theirs. Every node's user
 * object is an EditorTreeNode built with the holder passed to buildModel, which must run before
 * the private helpers since they read the panel field.
 */
package statediagram.model.tree;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import statediagram.dialogs.DiagramModelHolder;
import statediagram.model.Choice;
import statediagram.model.SubState;
import statediagram.model.Transition;
import statediagram.model.Vertex;

public class TransitionTreeBuilder {

	DefaultTreeModel treeModel;
	DiagramModelHolder panel;
	DefaultMutableTreeNode rootNode;

	/**
	 * A vertex with regions gets one node per region, each holding that region's choices and their
	 * outgoing transitions before the recursion into the region's root vertex fills in its states.
	 * A vertex without regions gets one node per child, with the transitions leaving that child
	 * looked up through the element found by the child's label, then the child's own subtree.
	 */
	private void addChildren(Vertex vertex, DefaultMutableTreeNode transitionRootNode) {
		if (vertex.hasRegions()) {
			for (SubState sub : vertex.getRegions()) {
				final EditorTreeNode nodeObj1 = new EditorTreeNode(vertex, sub, panel);
				DefaultMutableTreeNode subNode = new DefaultMutableTreeNode(nodeObj1);
				transitionRootNode.add(subNode);
				// choices
				for (Choice choice : sub.getRoot().getChoices()) {
					final EditorTreeNode nodeObj2 = new EditorTreeNode(vertex, choice, panel);
					DefaultMutableTreeNode choiceNode = new DefaultMutableTreeNode(nodeObj2);
					subNode.add(choiceNode);
					// add transitions
					for (Transition trans : sub.getTransitionsFrom(choice, null)) {
						final EditorTreeNode nodeObj4 = new EditorTreeNode(choice, trans, panel);
						choiceNode.add(new DefaultMutableTreeNode(nodeObj4));
					}
				}
				// continue with the region's root vertex
				addChildren(sub.getRoot().getRoot(), subNode);
			}
		} else {
			for (Vertex child : vertex.getChildren()) {

				final EditorTreeNode nodeObj1 = new EditorTreeNode(vertex, child, panel);
				DefaultMutableTreeNode subNode = new DefaultMutableTreeNode(nodeObj1);
				transitionRootNode.add(subNode);
				// add transitions
				for (Transition trans : panel.findElement(child.getLabel()).getTransitionsFrom(child, null)) {
					final EditorTreeNode nodeObj2 = new EditorTreeNode(vertex, trans, panel);
					subNode.add(new DefaultMutableTreeNode(nodeObj2));
				}
				addChildren(child, subNode);
			}
		}
	}

	/**
	 * Any exception while building is swallowed, so a failing lookup leaves the tree filled only
	 * up to that point instead of failing buildModel. Choices are added only when description is
	 * true, and always under the rootNode field, which buildModel sets to the same node it passes
	 * in.
	 */
	private void addNodes(Vertex rootReal, final DefaultMutableTreeNode rootNode, boolean description) {
		try {

			for (Transition trans : panel.findElement(rootReal.getLabel()).getTransitionsFrom(rootReal, null)) {
				final EditorTreeNode nodeObj3 = new EditorTreeNode(rootReal, trans, panel);
				rootNode.add(new DefaultMutableTreeNode(nodeObj3));
			}
			addChildren(rootReal, rootNode);
			if (description) {
				// finally the choices as well
				for (Choice choice : panel.findElement(rootReal.getLabel()).getRoot().getChoices()) {
					final EditorTreeNode nodeObj2 = new EditorTreeNode(rootReal, choice, panel);
					DefaultMutableTreeNode choiceNode = new DefaultMutableTreeNode(nodeObj2);
					this.rootNode.add(choiceNode);
					// add transitions
					for (Transition trans : panel.findElement(rootReal.getLabel()).getTransitionsFrom(choice, null)) {
						final EditorTreeNode nodeObj3 = new EditorTreeNode(choice, trans, panel);
						choiceNode.add(new DefaultMutableTreeNode(nodeObj3));
					}
				}
			}

		} catch (final Exception e) {
			// Swallow building errors, leaving a partly filled tree.
		}

	}

	public DefaultTreeModel buildModel(final DiagramModelHolder p) {
		this.panel = p;
		final EditorTreeNode nodeObj = new EditorTreeNode(null, p.getModel().getRoot()
				.getRoot(), panel);
		rootNode = new DefaultMutableTreeNode(nodeObj);
		treeModel = new DefaultTreeModel(rootNode);
		Vertex begin = p.getModel().getRoot().getRoot();
		addNodes(begin, rootNode, true);
		return treeModel;
	}

}
