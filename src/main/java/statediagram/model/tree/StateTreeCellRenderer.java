/*
 * Draws each tree row with the default label and colors, then picks an icon from the node's type.
 * For states and transitions it also checks the live diagram element found through the
 * DiagramModelHolder. The root and rows without an EditorTreeNode keep the default look. setModel
 * must be called before any such row is painted, since state and transition rows look their
 * element up on every call.
 */
package statediagram.model.tree;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import statediagram.dialogs.DiagramModelHolder;
import statediagram.model.tree.EditorTreeNode.NodeType;
import statediagram.model.Vertex;

public class StateTreeCellRenderer extends DefaultTreeCellRenderer
{
	private static final long serialVersionUID = 985656L;
	
	/**
	 * Each icon is read once per renderer from a classpath resource.
	 */
	ImageIcon simpleStateIcon = new ImageIcon(getClass().getResource("/statediagram/simulator/images/SimpleState.gif"));
	ImageIcon shallowHistoryIcon = new ImageIcon(getClass().getResource("/statediagram/simulator/images/SimpleStateShallowHistory.gif"));
	ImageIcon deepHistoryIcon = new ImageIcon(getClass().getResource("/statediagram/simulator/images/SimpleStateDeepHistory.gif"));
	ImageIcon transitionIcon = new ImageIcon(getClass().getResource("/statediagram/simulator/images/Transition.gif"));
	ImageIcon transitionErrorIcon = new ImageIcon(getClass().getResource("/statediagram/simulator/images/TransitionError.gif"));
	ImageIcon innerTransitionIcon = new ImageIcon(getClass().getResource("/statediagram/simulator/images/InnerTransition.gif"));
	ImageIcon decisionIcon = new ImageIcon(getClass().getResource("/statediagram/simulator/images/Decision.gif"));
	ImageIcon initialIcon = new ImageIcon(getClass().getResource("/statediagram/simulator/images/Initial.gif"));
	ImageIcon finalStateIcon = new ImageIcon(getClass().getResource("/statediagram/simulator/images/FinalState.gif"));
	ImageIcon regionIcon = new ImageIcon(getClass().getResource("/statediagram/simulator/images/Region.gif"));
	
	DiagramModelHolder model;
	
	public void setModel(DiagramModelHolder model)
	{
		this.model = model;
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
			boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		// The superclass call sets text, colors and the default icon first; the code below only
		// replaces the icon and the tooltip.
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
		if (node.isRoot())
		{
			return this;
		}
		Object o = node.getUserObject();
		if (!(o instanceof EditorTreeNode))
		{
			return this;
		}
		EditorTreeNode item = (EditorTreeNode) o;
		if (item.getType()==NodeType.REGION)
		{
			setIcon(regionIcon);
		}
		else if (item.getType()==NodeType.STATE)
		{
			String id = item.getId();
			// item must have a state representation otherwise "id" would not be valid
			Vertex v = model.findElement(id).findNodeByName(id);
			// Checks run in order, so a final vertex shows the final icon whatever else is set,
			// and the history flags only count for a state that is neither final nor initial.
			if (v.isFinal())
			{
				setIcon(finalStateIcon);
			}
			else if (v.isInitial())
			{
				setIcon(initialIcon);
			}
			else if (v.isDeep())
			{
				setIcon(deepHistoryIcon);
			}
			else if (v.isFlat())
			{
				setIcon(shallowHistoryIcon);
			}
			else
			{
				setIcon(simpleStateIcon);
			}

		}
		else if (item.getType()==NodeType.TRANSITION)
		{
			// A transition whose target check fails gets the error icon and no new tooltip;
			// otherwise the tooltip shows the transition text and the icon tells inner from
			// ordinary transitions.
			if (!model.findElement(item.getId()).hasValidTarget(item.getTransition()))
			{
				setIcon(transitionErrorIcon);
			}
			else
			{
				setToolTipText(item.getTransition().toString());
				if (item.getTransition().isInner())
				{
					setIcon(innerTransitionIcon);
				}
				else
				{
					setIcon(transitionIcon);					
				}
			}
		}
		else if (item.getType() == NodeType.CHOICE)
		{
			setIcon(decisionIcon);
		}

		return this;
	}

}
