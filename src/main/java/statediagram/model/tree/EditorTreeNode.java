/*
 * Wraps one diagram element (a state, transition, choice or region) as the user object of a Swing
 * tree node. It stores only the element's identifiers and a DiagramModelHolder. Each getter and
 * toString looks the live element up again through the holder, so a node yields whatever the model
 * holds under its ids at call time. The node is also its own drag payload: it offers one flavor
 * whose data is the node itself, which TreeTransferHandler reads back on drop. The tree editor,
 * renderer and transfer handler all branch on getType().
 */
package statediagram.model.tree;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Serializable;

import codegen.CodegenConfig;
import statediagram.dialogs.DiagramModelHolder;
import statediagram.model.BaseVertex;
import statediagram.model.Choice;
import statediagram.model.DiagramModel;
import statediagram.model.SubState;
import statediagram.model.Transition;
import statediagram.model.Vertex;

public class EditorTreeNode implements Transferable, Serializable
{
	private static final long serialVersionUID = -4887289350225960609L;

	
	/**
	 * Lookup source for every getter: findElement(id) is asked for the model holding an id, and
	 * the element is then searched for in that model.
	 */
	private final DiagramModelHolder model;
	private String transitionId;
	private String stateId;
	private String choiceId;
	private NodeType type;
	private String regionId;

	/**
	 * Built from this class and a name, so its MIME type and representation class match
	 * TreeTransferHandler.NODE_FLAVOR and the two compare equal with DataFlavor.equals.
	 */
	final DataFlavor flavor = new DataFlavor(EditorTreeNode.class, "Tree node");
	final DataFlavor[] flavors =
	{ flavor };

	public enum NodeType
	{
		STATE, TRANSITION, CHOICE, REGION
	};

	public EditorTreeNode(Vertex vertex, Object leaf, DiagramModelHolder model)
	{
		this.model = model;

		// Choice is tested before BaseVertex, so a leaf that is both becomes a CHOICE node. A leaf
		// of no known kind leaves type and every id null.
		if (Choice.class.isInstance(leaf))
		{
			choiceId = ((Choice) leaf).getLabel();
			type = NodeType.CHOICE;
		} else if (BaseVertex.class.isInstance(leaf))
		{
			stateId = ((BaseVertex) leaf).getLabel();
			type = NodeType.STATE;
		} else if (Transition.class.isInstance(leaf))
		{
			transitionId = ((Transition) leaf).getId();
			type = NodeType.TRANSITION;
		} else if (SubState.class.isInstance(leaf))
		{
			// A region node records the label found two root levels up from the SubState as its
			// stateId, which drop handlers read through getStateId, while regionId names the
			// region itself.
			stateId = ((SubState) leaf).getRoot().getRoot().getLabel();
			type = NodeType.REGION;
			regionId = ((SubState)leaf).getRegionId();
		}
		else
		{
			System.out.println("Someone tried to create an unknown EditorTreeNode");
		}

	}

	public NodeType getType()
	{
		return type;
	}
	
	/**
	 * Supplies the tree label and the editor's starting text: a choice or state name ("Init" for
	 * an initial state), a region name, or "target: transition" for a transition, such as "Idle: "
	 * followed by the transition's own text. A state that can't be found gives an empty label.
	 */
	@Override
	public String toString()
	{
		if (type == NodeType.CHOICE)
		{
			return model.findElement(choiceId).findChoice(choiceId).getName();
		} else if (type == NodeType.STATE)
		{
			DiagramModel m = model.findElement(stateId);
			if (m==null)
			{
				if (CodegenConfig.getInstance().isSilent())
				{
					System.out.println("problem, can't get model for state obj for id " + stateId);
				}
				return "";
			}
			Vertex v = m.findAnyNodeByName(stateId);
			if (v == null)
			{
				if (CodegenConfig.getInstance().isSilent())
				{
					System.out.println("problem, can't get state obj for id " + stateId);
				}
				return "";
			}

			if (v.isInitial()) return "Init";
			return v.getName();
		} else if (type == NodeType.REGION)
		{
			SubState region = getRegion();
			if (region == null) return "unknown region";
			return region.getRegionName();
		} else if (type == NodeType.TRANSITION)
		{

			Transition t = model.findElement(transitionId).getTransitions().findTransition(transitionId);
			String target;

			// Any failure while resolving the target, including an exception, shows "?" instead of
			// breaking the label.
			try
			{
				Vertex v =model.findElement(transitionId).findNodeByName(t.getTargetId());
				if (v==null)
				{
					target = "?";
				}
				else
				{
					target = v.getName();
				}
			}
			catch (Exception e)
			{
				target="?";
			}
		
			return target + ": "+t.toString();
		}

		System.out.println("problem, unknown tree node type" + stateId);
		return "";
	}

	public Choice getChoice()
	{
		return model.findElement(choiceId).findChoice(getId());
	}

	public Vertex getState()
	{
		return model.findElement(stateId).findAnyNodeByName(getId());
	}

	public SubState getRegion()
	{
		SubState region = (SubState) model.findElement(regionId);
		if (region == null)
		{
			System.err.println("Region not found in TreeNode. Report a bug please.");
			return null;
		}
		return region;
	}

	public String getStateId()
	{
		return stateId;
	}

	public Transition getTransition()
	{
		return model.findElement(transitionId).getTransitions().findTransition(transitionId);
	}
	
	public String getTransitionId()
	{
		return transitionId;
	}

	public String getChoiceId()
	{
		return choiceId;
	}

	public DiagramModel getModel()
	{
		return model.getModel();
	}

	public DataFlavor[] getTransferDataFlavors()
	{
		// Returns a copy, so callers can't alter the array that isDataFlavorSupported and
		// getTransferData test against.
		return flavors.clone();
	}

	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		for (int i = 0, n = flavors.length; i < n; i++)
		{
			if (flavor.equals(flavors[i]))
			{
				return true;
			}
		}
		return false;
	}

	public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException
	{
		// Hands back this node itself for the single supported flavor, and rejects every other
		// flavor.
		if (flavor.equals(flavors[0]))
		{
			return this;
		} else
		{
			throw new UnsupportedFlavorException(flavor);
		}
	}

	/**
	 * Returns the id that matches the node type. A node built from an unknown leaf has no type and
	 * falls back to stateId, which is then null.
	 */
	public String getId()
	{
		if (type == NodeType.CHOICE)
		{
			return choiceId;
		}
		else if (type == NodeType.STATE)
		{
			return stateId;
		}
		else if (type == NodeType.TRANSITION)
		{
			return transitionId;
		}
		else if (type == NodeType.REGION)
		{
			return regionId;
		}
		return stateId;
	}
}
