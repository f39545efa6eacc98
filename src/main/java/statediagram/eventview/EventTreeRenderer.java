/*
 * Draws the rows of the event overview tree: leaves get their EventEntry name as text, a
 * transition icon, and the entry's description as tooltip, while the root keeps the default
 * rendering.
 */
package statediagram.eventview;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class EventTreeRenderer extends DefaultTreeCellRenderer {
	private static final long serialVersionUID = 1L;

	ImageIcon transitionIcon;
	private static final String HTML_FORMAT = "<span style='color:%s;'>%s</span>";

	public EventTreeRenderer() {
		super();
		transitionIcon = new ImageIcon(
				getClass().getResource("/statediagram/simulator/images/Transition.gif"));
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object node,
			boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {

		super.getTreeCellRendererComponent(tree, node, selected, expanded, leaf,
				row, hasFocus);
		DefaultMutableTreeNode solveNode = (DefaultMutableTreeNode) node;
		final Object userObject = solveNode.getUserObject();

		// A root with no children counts as a leaf, so isRoot is checked to avoid casting its
		// String user object.
		if (solveNode.isLeaf() && !solveNode.isRoot()) {
			// Leaf nodes show the event name
			setText(((EventOverviewPanel.EventEntry)userObject).name);
			setIcon(transitionIcon);
			setToolTipText(((EventOverviewPanel.EventEntry)userObject).description);
		}
		return this;
	}

}
