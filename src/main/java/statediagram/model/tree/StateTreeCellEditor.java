/*
 * Lets the user rename states, choices and regions in place in the tree by typing into a text
 * field. getTreeCellEditorComponent remembers the edited EditorTreeNode and fills the field with
 * its label. When editing stops, getCellEditorValue checks the typed name and, if it is accepted,
 * applies it to the diagram model and shows a status message. isCellEditable decides which rows
 * may be edited at all.
 */
package statediagram.model.tree;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import statediagram.dialogs.DiagramModelHolder;
import statediagram.dialogs.NameValidator;
import statediagram.model.DiagramModel;
import statediagram.model.SubState;
import statediagram.model.Vertex;

public class StateTreeCellEditor extends DefaultCellEditor
{
	private JTextField textField;
	/**
	 * Set by getTreeCellEditorComponent and read by getCellEditorValue, so the value call relies
	 * on an edit having started first.
	 */
	private EditorTreeNode node;
	private JTree tree;
	private DiagramModelHolder model;

	public StateTreeCellEditor(JTree tree, DiagramModelHolder model)
	{
		super(new JTextField());
		textField=(JTextField)editorComponent;
		this.tree = tree;
		this.model = model;
	}
		
	@Override
	public Component getTreeCellEditorComponent(JTree tree, Object value,
			boolean isSelected, boolean expanded, boolean leaf, int row)
	{
		DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) value;
		node = ((EditorTreeNode) (treeNode).getUserObject());
             textField.setText(node.toString());
		return textField;
	}

	/**
	 * Always returns the EditorTreeNode rather than the typed text, so the tree keeps a node
	 * object as the row's user object. A rejected name (invalid, unchanged or already used) leaves
	 * the model untouched. A state name must be unused by any node and any SubState in the whole
	 * model, while a choice name is checked only inside its own model.
	 */
	@Override
	public Object getCellEditorValue()
	{
		String newName = textField.getText();
		if (node.getType()==EditorTreeNode.NodeType.STATE)
		{
			String oldName = node.getState().getName();
			DiagramModel m = model.findElement(node.getState().getLabel());
			Vertex existing = model.getModel().findNodeInModel(newName, model.getModel());
			SubState existingState = model.getModel().findState(newName);
			NameValidator validator = new NameValidator();
			if (existing==null && validator.isValidName(newName) && existingState==null && !oldName.equals(newName))
			{
				// The owning model renames first, then the vertex itself takes the new name.
				m.renameNode(node.getState(), newName);
				node.getState().setName(newName);
				((StateTree)this.tree).getWindow().showStatus("Rename State");
				return node;
			}
		}
		else if (node.getType()==EditorTreeNode.NodeType.CHOICE)
		{
			String oldName = node.getChoice().getName();
			DiagramModel m = model.findElement(node.getId());
			Vertex existing = m.findNodeInModel(newName, m);
			NameValidator validator = new NameValidator();
			if (existing==null && validator.isValidName(newName) && !oldName.equals(newName))
			{
				node.getChoice().setName(newName);
				((StateTree)this.tree).getWindow().showStatus("Rename Choice");
				return node;
			}
		}
		else
		{
			// Every other type lands here. isCellEditable opens edits only on regions besides
			// states and choices, so this is the region rename; the name must be free as a state
			// in the region's model and as a node in the whole model.
			String oldName = node.getRegion().getRegionName();
			DiagramModel m = model.findElement(node.getRegion().getRegionId());
			Vertex existing = model.getModel().findNodeInModel(newName, model.getModel());
			NameValidator validator = new NameValidator();
			if (m.findState(newName)==null && validator.isValidName(newName) && !oldName.equals(newName) && existing==null)
			{
				m.renameState(node.getRegion(), newName);
				((StateTree)this.tree).getWindow().showStatus("Rename Region");
				return node;
			}
		}
		
		return node;
	}

	@Override
	public boolean isCellEditable(EventObject event)
	{
		boolean returnValue = false;
		// Only edits started by a mouse event are accepted; any other event returns false.
		if (event instanceof MouseEvent)
		{
			MouseEvent mouseEvent = (MouseEvent) event;
			TreePath path = tree.getPathForLocation(mouseEvent.getX(),
					mouseEvent.getY());
			if (path != null)
			{
				Object node = path.getLastPathComponent();
				if ((node != null) && node instanceof DefaultMutableTreeNode)
				{
					DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) node;
					EditorTreeNode ed = ((EditorTreeNode) (treeNode).getUserObject());
					// Choices, regions and states other than an initial state or the tree root are
					// editable; transitions never are.
					returnValue = (ed.getType() == EditorTreeNode.NodeType.STATE && 
							    	!ed.getState().isInitial() && !treeNode.isRoot())
							      || (ed.getType() == EditorTreeNode.NodeType.CHOICE)
							      || (ed.getType() == EditorTreeNode.NodeType.REGION);
				}
			}

		}
		return returnValue;
	}

}
