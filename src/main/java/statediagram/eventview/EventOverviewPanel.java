/*
 * Shows a read-only tree of named entries under an "Event Overview" root, one leaf per key of the
 * map given to populate, with the key's set of values as that leaf's tooltip. The constructor
 * builds the root and model before initComponents installs them in the JTree, then adds a
 * right-click menu that copies a leaf's name or, on the root, the whole list of names. populate
 * rebuilds the leaves and the parallel startedNames list together, and EventTreeRenderer draws
 * each leaf from its EventEntry.
 */
package statediagram.eventview;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class EventOverviewPanel extends JPanel {

	/**
	 * Recreated on every right click, so each menu holds a listener bound to the node that was
	 * clicked.
	 */
	JPopupMenu popupMenu;
	JMenuItem copyItem;

	/**
	 * User object of every leaf that populate adds: name is the label and the copied text,
	 * description becomes the tooltip.
	 */
	public class EventEntry {
		String name;
		String description;
		EventEntry(String name, String description) {
			this.name = name;
			this.description = description;
		}
	}
	/**
	 * Names of the leaves in the order they were added; copied as one string when the root is
	 * right-clicked.
	 */
	List<String> startedNames = new ArrayList<String>();

	private static final long serialVersionUID = 1L;

	DefaultMutableTreeNode rootNode;
	DefaultTreeModel treeModel;

	/**
	 * Recurses into every child before expanding parent, so the whole subtree below the given path
	 * ends up open.
	 */
	private void expandAll(final JTree tree, final TreePath parent) {
		// Traverse children
		final TreeNode node = (TreeNode) parent.getLastPathComponent();
		if (node.getChildCount() >= 0) {
			for (final Enumeration e = node.children(); e.hasMoreElements();) {
				final TreeNode n = (TreeNode) e.nextElement();
				final TreePath path = parent.pathByAddingChild(n);
				expandAll(tree, path);
			}
		}

		// Expansion is done bottom-up
		tree.expandPath(parent);
	}

	/**
	 * rootNode and treeModel must exist before initComponents, which installs treeModel on the new
	 * tree.
	 */
	public EventOverviewPanel() {
		this.rootNode = new DefaultMutableTreeNode("Event Overview");
		this.treeModel = new DefaultTreeModel(rootNode);
		initComponents();
		tree.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(final java.awt.event.MouseEvent evt) {
				final int row = tree.getRowForLocation(evt.getX(), evt.getY());
				// -1 means the click hit no row, so there is no path to look up.
				if (row == -1)
					return;
				final TreePath path = tree.getPathForLocation(evt.getX(), evt.getY());
				final DefaultMutableTreeNode solveNode = (DefaultMutableTreeNode) path
						.getLastPathComponent();
				final Object userObject = solveNode.getUserObject();

				// Only a right click opens the menu; other clicks do nothing.
				if (!SwingUtilities.isLeftMouseButton(evt) && SwingUtilities.isRightMouseButton(evt)) {
					popupMenu = new JPopupMenu();
					copyItem = new JMenuItem("Copy Event Text");
					popupMenu.add(copyItem);
					copyItem.addMouseListener(new MouseAdapter() {

						@Override
						public void mouseReleased(MouseEvent e) {
							// A root with no children is also a leaf, so isRoot is tested to keep
							// the String root object away from the EventEntry cast; such a root
							// copies "[]".
							if (solveNode.isLeaf() && !solveNode.isRoot()) {
								final String event = ((EventEntry)userObject).name;
								if (event != null) {
									final StringSelection selection = new StringSelection(
											event);
									Toolkit.getDefaultToolkit().getSystemClipboard()
											.setContents(selection, null);
								}
							} else if (solveNode.isRoot()) {
								// List toString joins the names, e.g. names a and b copy as "[a,
								// b]".
								StringSelection selection = new StringSelection(startedNames.toString());
								Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
							}
						}
					});

					popupMenu.show((JComponent) evt.getSource(), evt.getX(),
							evt.getY());
				}
			}
		});
		// Register the tree for tooltips, so tooltips show right
		ToolTipManager.sharedInstance().registerComponent(tree);
		tree.setCellRenderer(new EventTreeRenderer());

	}


	/**
	 * Clears the leaves and startedNames, then adds one leaf per map key in sorted order, so both
	 * lists stay in step.
	 */
	public void populate(Map<String, Set<String>> hash) {
		rootNode.removeAllChildren();
		startedNames.clear();
		ArrayList<String> keys = new ArrayList<String>(hash.keySet());
		Collections.sort(keys);

		// Only leave one occurrence. keys is sorted
		LinkedHashSet<String> hashSet = new LinkedHashSet<String>(keys);
		for (String start : hashSet) {
			if (!this.hasStart(start)) {
				// For example key "go" mapped to a set holding S1 gives a leaf labelled go with
				// tooltip "starts at [S1]".
				String startSet = hash.get(start).toString();
				DefaultMutableTreeNode child = new DefaultMutableTreeNode(new EventEntry(start,"starts at "+ startSet)); 
				rootNode.add(child);
				startedNames.add(start);
			}
		}
		expandAll(tree, new TreePath(rootNode));
		// The nodes were edited directly instead of through treeModel, so updateUI is what makes
		// the tree show the new children.
		tree.updateUI();

	}

	/**
	 * Linear scan of the root's children by name; every child is an EventEntry since populate is
	 * the only place children are added here.
	 */
	private boolean hasStart(String start) {
		int childCount = treeModel.getChildCount(rootNode);
		for (int i=0;i<childCount; i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode)treeModel.getChild(rootNode, i);
			EventEntry e = (EventEntry)child.getUserObject();
			if (e.name.equals(start)) {
				return true;
			}
		}
		return false;
	}

	private void initComponents() {


		scrollPane = new JScrollPane();
		tree = new JTree();

		setBorder(BorderFactory.createTitledBorder(""));
		setMinimumSize(new Dimension(0, 0));
		setPreferredSize(new Dimension(500, 100));
		setLayout(new GridBagLayout());

		scrollPane.setMinimumSize(new Dimension(0, 0));

		tree.setModel(treeModel);
		
		tree.setAutoscrolls(true);
		tree.setMaximumSize(null);
		tree.setScrollsOnExpand(true);

		scrollPane.setViewportView(tree);

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		// A gridwidth and gridheight of 0 equal GridBagConstraints.REMAINDER, so the scroll pane
		// spans the whole panel.
		gridBagConstraints.gridwidth = 0;
		gridBagConstraints.gridheight = 0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.weighty = 0.5;
		gridBagConstraints.insets = new Insets(0, 5, 0, 5);
		add(scrollPane, gridBagConstraints);

	}

	private javax.swing.JScrollPane scrollPane;
	private javax.swing.JTree tree;
}
