/*
 * Moves states, regions and transitions within the state tree by drag and drop, applying each move
 * to the diagram model rather than to the Swing tree nodes. createTransferable remembers the
 * dragged tree node and hands over its EditorTreeNode. canImport checks the drop target against
 * the rules for the dragged type. importData writes the element to an XML document with
 * StateChartXmlWriter, removes it from its old place, imports it again under the target with
 * XmiTransitionImporter and asks the DiagramEditor to refresh. sourceNode is the state shared
 * between a drag start and the later canImport calls.
 */
package statediagram.model.tree;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jdom2.Document;

import codegen.CodegenConfig;
import statediagram.dialogs.DiagramEditor;
import statediagram.dialogs.DiagramModelHolder;
import statediagram.model.BaseVertex;
import statediagram.model.Choice;
import statediagram.model.DiagramModel;
import statediagram.model.SubState;
import statediagram.model.Transition;
import statediagram.model.Vertex;
import statediagram.io.xml.StateChartXmlWriter;
import statediagram.parser.XmiTransitionImporter;

public class TreeTransferHandler extends TransferHandler
{
	private static final long serialVersionUID = 8989216896558274170L;

	/**
	 * Equal to EditorTreeNode's own flavor, since both are built from the same class and name.
	 */
	public final static DataFlavor NODE_FLAVOR = new DataFlavor(
			EditorTreeNode.class, "Tree node");
	private final static DataFlavor[] NODE_FLAVORS =
	{ NODE_FLAVOR };

	private final TransitionTreeBuilder controller;
	/**
	 * Tree node selected when the drag began. canImport uses it to refuse drops onto the node
	 * itself or into its subtree.
	 */
	Object sourceNode = null;
	DiagramModelHolder model = null;
	DiagramEditor editor = null;

	TreeTransferHandler(TransitionTreeBuilder controller, DiagramModelHolder model, DiagramEditor editor)
	{
		this.controller = controller;
		this.model = model;
		this.editor = editor;
	}

	/**
	 * Returns true only for a drop whose offered flavors are all NODE_FLAVOR and whose target
	 * suits the dragged type; choices can never be dropped. importData calls it again before
	 * acting.
	 */
	@Override
	public boolean canImport(TransferSupport support)
	{
		// only drops are supported, no clipboard paste
		if (!support.isDrop())
		{
			return false;
		}
		DataFlavor df = null;

		// check data flavor
		for (DataFlavor flavour : support.getDataFlavors())
		{
			// Keeps the last offered flavor in df; after the loop it is the flavor used to fetch
			// the dragged node.
			df = flavour;
			if (!df.equals(NODE_FLAVOR))
			{
				if (CodegenConfig.getInstance().isSilent())
				{
					System.out.println("not supported" + df);
				}
				return false;
			}
		}

		JTree.DropLocation dl = (JTree.DropLocation) support.getDropLocation();
		DefaultTreeModel dtm = (DefaultTreeModel) ((JTree) support
				.getComponent()).getModel();
		TreePath dest = dl.getPath();
		// A null path means no row is under the pointer, so the drop is refused.
		if (dest == null)
		{
			return false;
		}
		DefaultMutableTreeNode target = (DefaultMutableTreeNode) dest
				.getLastPathComponent();

		EditorTreeNode targetNode = (EditorTreeNode) target.getUserObject();

		EditorTreeNode dragged;
		try
		{
			Transferable t = support.getTransferable();
			dragged = (EditorTreeNode) t.getTransferData(df);
			if (dragged.getType() == EditorTreeNode.NodeType.CHOICE)
			{
				return false;
			}
		} catch (UnsupportedFlavorException ufe)
		{
			System.err
					.print("You tried to drop an unsupported data type");
			return false;
		} catch (Exception e)
		{
			System.err
					.println("Exception during 'canImport' dropping data to the tree.");
			System.err.println(e.getMessage());
			return false;
		}

		TreePath dp = dl.getPath();
		TreePath ts1 = new TreePath(dtm.getRoot());
		TreePath ts2 = new TreePath(dtm.getPathToRoot((TreeNode) sourceNode));
		// isDescendant is also true for the source path itself, so dropping a node onto itself is
		// refused along with dropping it into its own subtree.
		if (ts2.isDescendant(dp))
		{
			if (CodegenConfig.getInstance().isSilent())
			{
				System.out.println("Can't drop in a substate");
			}
			return false;
		}

		DiagramModel m = dragged.getModel();

		// Drop on title
		if (dp.equals(ts1))
		{
			// The tree root accepts any dragged state or transition, but a region needs a state to
			// hang under.
			if (dragged.getType() == EditorTreeNode.NodeType.REGION)
			{
				return false;
			}
			if (CodegenConfig.getInstance().isSilent())
			{
				System.out.println("Allow to place state in root");
			}
			return true;
		}

		// Drop on target
		if (dragged.getType() == EditorTreeNode.NodeType.REGION)
		{
			// A region may only move onto a state that is not initial, final or already composite.
			if (targetNode.getType() == EditorTreeNode.NodeType.STATE)
			{
				if (CodegenConfig.getInstance().isSilent())
				{
					System.out.println("Drop target for Region is "
							+ targetNode.getState());
				}
				if (targetNode.getState().isInitial())
				{
					return false;
				}
				if (targetNode.getType() == EditorTreeNode.NodeType.CHOICE)
				{
					return false;
				}
				if (targetNode.getState().isFinal())
				{
					return false;
				}
				if (targetNode.getState().isComposite())
				{
					return false;
				}
				return true;
			}
			return false;
		}

		if (dragged.getType() == EditorTreeNode.NodeType.STATE)
		{
			if (targetNode.getType() == EditorTreeNode.NodeType.STATE)
			{
				// A state that has regions accepts a dropped state before the final and initial
				// checks run. Past those checks any other state accepts it, and a region row
				// always does.
				if (targetNode.getState().hasRegions())
				{
					return true;
				}
				if (targetNode.getState().isFinal())
				{
					if (CodegenConfig.getInstance().isSilent())
					{
						System.out
								.println("Ignore - State can't be placed under final");
					}
					return false;
				}
				if (targetNode.getState().isInitial())
				{
					if (CodegenConfig.getInstance().isSilent())
					{
						System.out
								.println("Ignore - State can't be placed under inital");
					}
					return false;
				}
				if (targetNode.getType() == EditorTreeNode.NodeType.TRANSITION)
				{
					if (CodegenConfig.getInstance().isSilent())
					{
						System.out
								.println("Ignore - State can't be placed under transition");
					}
					return false;
				}
				if (targetNode.getType() == EditorTreeNode.NodeType.CHOICE)
				{
					if (CodegenConfig.getInstance().isSilent())
					{
						System.out
								.println("Ignore - State can't be placed under choice");
					}
					return false;
				}
				return true;
			}
			if (targetNode.getType() == EditorTreeNode.NodeType.REGION)
			{
				return true;
			}

			// Any other target type refuses a state, and both paths are logged.
			logMessage("Drop path: " + dp + "; Source path:" + ts2);
			return false;
		}

		if (dragged.getType() == EditorTreeNode.NodeType.TRANSITION)
		{
			// A state or choice target must pass m.inSameModel together with the transition's
			// source vertex. An initial state then accepts the transition and a final state
			// refuses it, while region and transition rows always refuse.
			Vertex sourceNode = m.findAnyNodeByName(dragged.getTransition()
					.getSource());
			// make sure only valid states are targeted
			if (targetNode.getType() == EditorTreeNode.NodeType.STATE)
			{
				if (!m.inSameModel(sourceNode, targetNode.getState()))
				{
					return false;
				}
				// Transition can't be placed on final state
				if (targetNode.getState().isInitial())
				{
					return true;
				}
				if (targetNode.getState().isFinal())
				{
					return false;
				}
				return true;
			}
			if (targetNode.getType() == EditorTreeNode.NodeType.CHOICE)
			{
				if (m.inSameModel(sourceNode, targetNode.getChoice()))
				{
					return true;
				}
				return false;
			}
			if (targetNode.getType() == EditorTreeNode.NodeType.REGION)
			{
				return false;
			}
			if (targetNode.getType() == EditorTreeNode.NodeType.TRANSITION)
			{
				return false;
			}
			return false;
		}
		return false;
	}

	/**
	 * Runs canImport again so the same rules hold at the moment of the drop, then performs the
	 * move in the diagram model. Returns false on any failure; exceptions are printed, not
	 * rethrown.
	 */
	@Override
	public boolean importData(TransferSupport support)
	{
		if (!canImport(support))
		{
			return false;
		}
		if (!support.isDataFlavorSupported(NODE_FLAVOR))
		{
			logMessage("Tree doesn't accept a drop of this type.");
			return false;
		}
		try
		{
			// Fetch data
			DefaultTreeModel sourceModel = (DefaultTreeModel) ((JTree) support
					.getComponent()).getModel();
			Transferable t = support.getTransferable();
			EditorTreeNode nodeToMove = (EditorTreeNode) t
					.getTransferData(NODE_FLAVORS[0]);
			if (nodeToMove == null)
			{
				logMessage("nodeToMove is null");
				return false;
			}
			// Get drop location info.
			JTree.DropLocation dl = (JTree.DropLocation) support
					.getDropLocation();
			TreePath destinationPath = dl.getPath();
			if (destinationPath == null)
			{
				// A drop with no path goes to the tree root.
				destinationPath = new TreePath(sourceModel.getRoot());
				sourceModel.getChildCount(destinationPath.getParentPath());
			} else
			{
				// -1 for dropIndex if dropped directly upon a node
				int dropIndex = dl.getChildIndex();
				if (dropIndex == -1)
				{
					sourceModel.getChildCount(destinationPath
							.getLastPathComponent());
				}
			}

			// newNode only holds the dragged object for the transition branch; no Swing tree node
			// is inserted here.
			DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(
					nodeToMove);
			DefaultMutableTreeNode destNode = (DefaultMutableTreeNode) destinationPath
					.getLastPathComponent();

			if (nodeToMove.getType() == EditorTreeNode.NodeType.STATE)
			{
				// Finds the dragged state in the whole model and the model that owns it. The
				// target is the state id stored on the drop row, which for a region row is the
				// state recorded for that region.
				Vertex sourceState = model.getModel().findAnyNodeByName(
						nodeToMove.getId());
				DiagramModel oldModel = model.getModel().findOwningModel(
						sourceState);
				String targetStateId = ((EditorTreeNode) destNode
						.getUserObject()).getStateId();
				BaseVertex targetState = (BaseVertex) model.getModel()
						.findAnyNodeByName(targetStateId);
				DiagramModel targetModel = model.getModel().findOwningModel(
						targetState);

				StateChartXmlWriter writer = new StateChartXmlWriter();
				List<Choice> choices = new ArrayList<Choice>();
				// Exports the state to an XML document before it is removed from the model below,
				// collecting the choices met during export into choices.
				Document d = writer.buildStateDocument(oldModel, sourceState,
						choices);

				if (CodegenConfig.getInstance().isSilent())
				{
					String xml = writer.toXmlString(d);
					System.out.println("Exported State Data:");
					System.out.println(xml);
				}

				// remove state from its old model
				oldModel.removeNode(sourceState, true);
				// remove the choices collected during export
				for (Choice c : choices)
				{
					// Each collected choice is removed from whichever model holds its label. A
					// failure is ignored so the loop goes on with the remaining choices.
					try
					{
						model.findElement(c.getLabel()).removeChoice(c);
					} catch (Exception e)
					{
					}
				}

				// A target that is not yet composite first gets a new initial child with a random
				// UUID label, added to the target and to its model's root, before the import runs.
				if (!targetState.isComposite())
				{
					BaseVertex childState = new BaseVertex();
					childState.setLabel(UUID.randomUUID().toString());
					childState.markInitial();
					targetState.addChild(childState);
					model.findElement(targetState.getLabel()).getRoot()
							.addState(childState);
				}

				XmiTransitionImporter imp = new XmiTransitionImporter();
				// Rebuilds the exported state from the document under targetState inside
				// targetModel.
				imp.importRegion(d, model.getModel(), targetModel, targetState);

				editor.refreshModel(model.getModel());
			} else if (nodeToMove.getType() == EditorTreeNode.NodeType.REGION)
			{
				// Region nodes carry the region id, which is looked up among the states of the
				// top-level model.
				SubState child = model.getModel().getStates()
						.findState(nodeToMove.getId());

				StateChartXmlWriter writer = new StateChartXmlWriter();
				Document d = writer.buildSingleRegionDocument(child,
						new ArrayList<>());

				if (CodegenConfig.getInstance().isSilent())
				{
					String xml = writer.toXmlString(d);
					System.out.println("Exported Data:");
					System.out.println(xml);
				}

				String targetStateId = ((EditorTreeNode) destNode
						.getUserObject()).getStateId();
				BaseVertex targetState = (BaseVertex) model.getModel()
						.findAnyNodeByName(targetStateId);
				DiagramModel targetModel = model.findElement(targetState
						.getLabel());

				BaseVertex region = child.getRegion();
				// The region id is saved before the region is detached from its old parent, so
				// importNamedRegion can give the imported region the same id.
				String id = child.getRegionId();
				model.getModel().findOwningModel(region)
						.addStateToComposite(region, child);
				region.getRegions().removeState(child);

				XmiTransitionImporter imp = new XmiTransitionImporter();
				imp.importNamedRegion(d, model.getModel(), targetModel,
						targetState, id);

				if (CodegenConfig.getInstance().isSilent())
				{
					String xml;
					xml = writer.toXmlString(writer.buildDocument(
							model.getModel(), "", "", ""));
					System.out.println("New total model:");
					System.out.println(xml);
				}

				editor.refreshModel(model.getModel());
				// Region moves refresh the view as well as the model.
				editor.refreshView();

			} else if (nodeToMove.getType() == EditorTreeNode.NodeType.CHOICE)
			{
				// drop for choice points not allowed
				return false;
			} else if (nodeToMove.getType() == EditorTreeNode.NodeType.TRANSITION)
			{
				StateChartXmlWriter writer = new StateChartXmlWriter();
				// The transition is resolved from its id, exported from the model that owns its
				// source vertex and removed there before its copy is imported.
				Transition trans = ((EditorTreeNode) newNode.getUserObject())
						.getTransition();
				Vertex sourceNode = model.getModel().findAnyNodeByName(
						trans.getSource());
				DiagramModel oldModel = model.getModel().findOwningModel(
						sourceNode);
				Document doc = writer.buildTransitionDocument(oldModel, trans);
				if (CodegenConfig.getInstance().isSilent())
				{
					String xml = writer.toXmlString(doc);
					System.out.println("Exported Transition:");
					System.out.println(xml);
				}
				oldModel.removeTransition(trans.getId());

				XmiTransitionImporter imp = new XmiTransitionImporter();
				// For a transition the drop row's own id is used, so the target is the element on
				// that row rather than a region's owning state.
				String targetStateId = ((EditorTreeNode) destNode
						.getUserObject()).getId();
				BaseVertex targetNode = (BaseVertex) model.getModel()
						.findAnyNodeByName(targetStateId);
				imp.importTransitions(doc, model.getModel()
						.findOwningModel(targetNode), targetNode);
				editor.refreshModel(model.getModel());
			} else
			{
				return false;
			}

			// Report the move in the status line
			String msg = "";
			// The moved element is looked up again by id after the move to name it in the status
			// line; a region move reports an empty message.
			if (nodeToMove.getType() == EditorTreeNode.NodeType.CHOICE)
			{
				msg = "Choice " + nodeToMove.getChoice().getName() + " moved";
			} else if (nodeToMove.getType() == EditorTreeNode.NodeType.STATE)
			{
				msg = "State " + nodeToMove.getState().getName() + " moved";
			} else if (nodeToMove.getType() == EditorTreeNode.NodeType.TRANSITION)
			{
				msg = "Transition " + nodeToMove.getTransition().toString()
						+ " moved";
			}
			editor.showStatus(msg);

			return true;
		} catch (UnsupportedFlavorException ufe)
		{
			System.err
					.print("You tried to drop an unsupported data type");
			System.err.println(ufe.getMessage());
		} catch (Exception e)
		{
			System.err.print("Exception during " + "importData"
					+ " dropping data to the tree.");
			System.err.println(e.getMessage());
		}
		return false;
	}

	@Override
	public int getSourceActions(JComponent c)
	{
		// Only moves are offered; the tree never offers copy or link.
		return MOVE;
	}

	@Override
	protected Transferable createTransferable(JComponent c)
	{
		// Stores the selected tree node for canImport's subtree check and returns its
		// EditorTreeNode, which is its own Transferable. Any other selection gives null, which
		// starts no transfer.
		sourceNode = ((JTree) c).getLastSelectedPathComponent();
		EditorTreeNode node = null;
		if (sourceNode instanceof DefaultMutableTreeNode)
		{
			node = (EditorTreeNode) ((DefaultMutableTreeNode) sourceNode)
					.getUserObject();
		}
		return node;
	}

	void logMessage(String msg)
	{
		// Prints msg to standard output only when CodegenConfig.isSilent() returns true, the same
		// switch the other diagnostics in this class use.
		if (CodegenConfig.getInstance().isSilent())
		{
			System.out.println(msg);
		}
	}
}
