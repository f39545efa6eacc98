/*
 * Draws the simulation event list: the default rendering is kept, and rows whose user object is an
 * EventNode get the inner-transition icon for internal transitions or the transition icon
 * otherwise.
 */
package statediagram.model.tree;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import statediagram.simulator.EventNode;

public class TransitionTreeRenderer extends DefaultTreeCellRenderer {
	private static final long serialVersionUID = 1L;

	ImageIcon transitionIcon;
	ImageIcon innerTransitionIcon;

	/**
	 * Both icons are loaded once from classpath resources and reused for every row.
	 */
	public TransitionTreeRenderer() {
		super();
		transitionIcon = new ImageIcon(
				getClass().getResource("/statediagram/simulator/images/Transition.gif"));
		innerTransitionIcon = new ImageIcon(
				getClass().getResource("/statediagram/simulator/images/InnerTransition.gif"));

	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean sel, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {

		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row,
				hasFocus);
		// Non-tree-node values and the root keep the default icon and text from the super call.
		if (!(value instanceof DefaultMutableTreeNode)) {
			return this;
		}

		DefaultMutableTreeNode solveNode = (DefaultMutableTreeNode) value;
		if (solveNode.isRoot()) {
			return this;
		}

		final Object userObject = solveNode.getUserObject();
		if (userObject instanceof EventNode) {
			if (((EventNode) userObject).isInternalTransition()) {
				this.setIcon(innerTransitionIcon);
			} else {
				this.setIcon(transitionIcon);
			}
		}
		return this;
	}

}
