package statediagram.model.tree;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdom2.Document;
import org.jdom2.input.SAXBuilder;

import codegen.CodegenConfig;
import codegen.CodegenException;
import statediagram.drawer.DiagramExporter;
import statediagram.dialogs.CopyStateDialog;
import statediagram.dialogs.DiagramEditor;
import statediagram.dialogs.DiagramModelHolder;
import statediagram.dialogs.RegionNameDialog;
import statediagram.dialogs.StateDialog;
import statediagram.dialogs.TransitionDialog;
import statediagram.io.xml.StateChartXmlWriter;
import statediagram.model.BaseVertex;
import statediagram.model.Choice;
import statediagram.model.DiagramModel;
import statediagram.model.SubState;
import statediagram.model.Transition;
import statediagram.model.Vertex;
import statediagram.parser.XmiTransitionImporter;

/**
 * Implementation of the editor's state tree. Implements all logic for adding,
 * deleting and editing states, choices, transitions and regions at the tree.
 * It also handles unfolding and collapsing of multiple tree levels, and
 * exporting/importing of entire (sub) trees from and to the clipboard.
 * Furthermore, it initalizes the transfer handler to allow for drag&drop.
 *
 */
public class StateTree extends JTree implements ActionListener {

	/**
	 * Default serial version.
	 */
	private static final long serialVersionUID = -7223053778325437886L;
	
	JPopupMenu popupMenu;
	
	JMenuItem insertStateItem;
	JMenuItem insertTransitionItem;
	JMenuItem removeItem;
	JMenuItem insertInitStateItem;
	JMenuItem insertFinalStateItem;
	JMenuItem insertChoiceItem;
	JMenuItem foldUnfoldItem;
	JMenuItem editStateItem;
	JMenuItem editTransitionItem;
	JMenuItem editNotesItem;
	JMenuItem insertRegionItem;
	JMenuItem editRegionItem;
	JMenuItem convertToRegionItem;
	JMenuItem convertToStateItem;
	JMenuItem cutStateItem;
	JMenuItem pasteStateItem;
	JMenuItem copyStateItem;
	JCheckBoxMenuItem displayRegionTabItem;
	
	DiagramEditor window;
	DiagramModelHolder diagram;

	private StateTreeCellRenderer renderer;
	/**
	 * Static counter, shared by every StateTree instance.
	 */
	static int instanceCounter = 1;
	int regionCounter = 1;
	
	boolean unfolded = false;
	
	/**
	 * Clipboard state that is tracked (Nothing, Copied).
	 */
	ClipboardState clipboardState = ClipboardState.Nothing;

	/**
	 * Clipboard export state tracked (Nothing, Exported).
	 */
	ExportState exportState = ExportState.Nothing;
	
	DiagramEditor getWindow() {
		return window;
	}
	
	public void showStatus(String text) {
		window.setStatus(text);
	}
	
	/**
	 * Automatically generates a new choice name that is not already available.
	 * 
	 * @return A new non-clashing choice name.
	 */
	public String newStateName() {
		
		String stateName = "";
		
		int counter = 0;
		// The returned list is extended with region choice names; if getChoiceNames returns the
		// chart's own list, that list grows too.
		List<String> allStates = diagram.getModel().getChoiceNames();
		
		for(SubState region : diagram.getModel().getStates()) {
			allStates.addAll(region.getChoiceNames());
		}
		
		// Tries C0, C1, ... until the name is free among the choices of the main chart and all its
		// regions. For example, if C0 and C1 exist, C2 is returned.
		do {
			stateName = "C" + counter++;
		} while(allStates.contains(stateName));
		
		return stateName;
	}
	
	/**
	 * Automatically generates a new final state name that is not already
	 * available.
	 * 
	 * @return A new non-clashing final state name.
	 */
	public String newFinalStateName() {
		
		String stateName = "";
		
		int counter = 0;
		
		// Tries Final0, Final1, ... until the main chart finds no vertex with that id. The first
		// free number is used.
		do {
			stateName = "Final" + counter++;
		} while(diagram.getModel().findAnyNodeByName(stateName) != null);
		
		return stateName;
	}
	
	/**
	 * The renderer and the diagram field used by actions are pointed at the new manager.
	 */
	public void setDiagram(DiagramModelHolder diagram) {
		this.diagram = diagram;
		renderer.setModel(diagram);
	}

	/**
	 * Creates the state tree with the given tree model.
	 * 
	 * @param window
	 *            Reference to the editor window, where tree is included.
	 * @param stateChart
	 *            Underlying tree model.
	 */
	public StateTree(DiagramEditor window, DiagramModelHolder stateChart) {

		/* Store the underlying model */
		this.diagram = stateChart;
		this.window = window;
	}

	/**
	 * Adding of various sub components to the state tree. Not called by the
	 * constructor, call it explicitly once the editor window is set up.
	 */
	public void initComponents() {
		
		/* Assign a renderer to the state tree */
		renderer = new StateTreeCellRenderer();
		
		renderer.setModel(diagram);

		
		/* Enable tooltips for the tree, without this tooltips won't be displayed */
		ToolTipManager.sharedInstance().registerComponent(this);
		
		this.setCellRenderer(renderer);
		this.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		
		/* Define menu depending on what has been selected */
		popupMenu = new JPopupMenu();

		insertStateItem = new JMenuItem("Insert State");
		insertStateItem.addActionListener(this);
		insertStateItem.setActionCommand("insert_state");
		insertStateItem.setIcon(new ImageIcon(this.getClass().getResource(
				"/statediagram/simulator/images/SimpleState.gif")));
		popupMenu.add(insertStateItem);

		editStateItem = new JMenuItem("Edit State");
		editStateItem.addActionListener(this);
		editStateItem.setActionCommand("edit_state");
		popupMenu.add(editStateItem);

		cutStateItem = new JMenuItem("Cut State to Clipboard");
		cutStateItem.addActionListener(this);
		cutStateItem.setActionCommand("export_state");
		popupMenu.add(cutStateItem);

		copyStateItem = new JMenuItem("Copy State to Clipboard");
		copyStateItem.addActionListener(this);
		copyStateItem.setActionCommand("copy_state");
		popupMenu.add(copyStateItem);

		pasteStateItem = new JMenuItem("Paste State from Clipboard");
		pasteStateItem.addActionListener(this);
		pasteStateItem.setActionCommand("paste_state");
		popupMenu.add(pasteStateItem);

		popupMenu.addSeparator();

		insertTransitionItem = new JMenuItem("Insert Transition");
		insertTransitionItem.addActionListener(this);
		insertTransitionItem.setActionCommand("insert_transition");
		insertTransitionItem.setIcon(new ImageIcon(this.getClass()
				.getResource(
						"/statediagram/simulator/images/Transition.gif")));
		popupMenu.add(insertTransitionItem);

		editTransitionItem = new JMenuItem("Edit Transition");
		editTransitionItem.addActionListener(this);
		editTransitionItem.setActionCommand("edit_transition");
		popupMenu.add(editTransitionItem);

		if (CodegenConfig.getInstance().isRegionsInEditorSupported() == true) {
			popupMenu.addSeparator();
			insertRegionItem = new JMenuItem("Insert Region");
			insertRegionItem.addActionListener(this);
			insertRegionItem.setActionCommand("insert_region");
			insertRegionItem.setIcon(new ImageIcon(this.getClass().getResource(
					"/statediagram/simulator/images/Region.gif")));
			popupMenu.add(insertRegionItem);

			editRegionItem = new JMenuItem("Edit Region");
			editRegionItem.addActionListener(this);
			editRegionItem.setActionCommand("edit_region");
			popupMenu.add(editRegionItem);

			convertToRegionItem = new JMenuItem("Move Children into new Region");
			convertToRegionItem.addActionListener(this);
			convertToRegionItem.setActionCommand("convert_to_region");
			popupMenu.add(convertToRegionItem);
			
			convertToStateItem = new JMenuItem("Convert to State with Children");
			convertToStateItem.addActionListener(this);
			convertToStateItem.setActionCommand("convert_to_state_with_children");
			popupMenu.add(convertToStateItem);
			
			displayRegionTabItem = new JCheckBoxMenuItem("Display Region in separate Tab");
			displayRegionTabItem.addActionListener(this);
			displayRegionTabItem.setActionCommand("region_in_separate_tab");
			popupMenu.add(displayRegionTabItem);
			
			popupMenu.addSeparator();
		}

		insertInitStateItem = new JMenuItem("Insert Initstate");
		insertInitStateItem.addActionListener(this);
		insertInitStateItem.setActionCommand("insert_init_state");
		insertInitStateItem.setIcon(new ImageIcon(this.getClass().getResource(
				"/statediagram/simulator/images/Initial.gif")));
		popupMenu.add(insertInitStateItem);

		insertFinalStateItem = new JMenuItem("Insert FinalState");
		insertFinalStateItem.addActionListener(this);
		insertFinalStateItem.setActionCommand("insert_final_state");
		insertFinalStateItem.setIcon(new ImageIcon(this.getClass()
				.getResource(
						"/statediagram/simulator/images/FinalState.gif")));
		popupMenu.add(insertFinalStateItem);

		insertChoiceItem = new JMenuItem("Insert Choice");
		insertChoiceItem.addActionListener(this);
		insertChoiceItem.setActionCommand("insert_choice_state");
		insertChoiceItem.setIcon(new ImageIcon(this.getClass().getResource(
				"/statediagram/simulator/images/Decision.gif")));
		popupMenu.add(insertChoiceItem);
		
		popupMenu.addSeparator();

		editNotesItem = new JMenuItem("Edit Notes");
		editNotesItem.addActionListener(this);
		editNotesItem.setActionCommand("edit_notes");
		popupMenu.add(editNotesItem);
		
		popupMenu.addSeparator();

		removeItem = new JMenuItem("Remove");
		removeItem.addActionListener(this);
		removeItem.setActionCommand("remove");
		removeItem.setIcon(new ImageIcon(this.getClass().getResource(
				"/statediagram/simulator/images/delete.png")));
		popupMenu.add(removeItem);

		popupMenu.addSeparator();

		foldUnfoldItem = new JMenuItem("Fold/Unfold");
		foldUnfoldItem.addActionListener(this);
		foldUnfoldItem.setActionCommand("fold_unfold");
		popupMenu.add(foldUnfoldItem);
		
		this.getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);

		/* Set the drop mode for hovering over tree nodes */
		this.setDropMode(DropMode.ON);
		this.setDragEnabled(true);

		/* Set the transfer handler for the tree */
		this.setTransferHandler(new TreeTransferHandler(
				window.getTreePanel(), diagram, window));
		
		this.addKeyListener(new KeyAdapter() {
			
			public void keyPressed(KeyEvent e) {
				
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) getLastSelectedPathComponent();
				
				// Key handling ignores an empty selection and the root, whose user object is not
				// an EditorTreeNode.
				if (node == null) return;
				
				if(node.isRoot() == true)
					return;

				// Every non-root node is expected to hold an EditorTreeNode; any other user object
				// throws ClassCastException.
				EditorTreeNode entry = (EditorTreeNode) node.getUserObject();
				
				/* Delete key removes the selected element */
				if (e.getKeyCode() == KeyEvent.VK_DELETE) { /* Delete pressed */
					removeNode(entry, node, true, true, null);
				}
			}
		});

		this.addMouseListener(new MouseAdapter() {

			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger() == true)
					showPopupMenu(e);
			}

			private void showPopupMenu(MouseEvent e) {

				DefaultMutableTreeNode node = (DefaultMutableTreeNode) getLastSelectedPathComponent();

				if (node == null)
					return;

				/* Disable cut/copy/paste */
				if (displayRegionTabItem != null) {
					// Each opening starts with these items disabled, so state left over from the
					// previous node never carries across.
					displayRegionTabItem.setEnabled(false);
					displayRegionTabItem.setState(false);
				}

				cutStateItem.setEnabled(false);
				pasteStateItem.setEnabled(false);
				copyStateItem.setEnabled(false);
				
				if (node.isRoot() == true) {

					// Paste is only offered after a cut or copy made in this editor since the last
					// paste. Text placed on the system clipboard by other programs does not enable
					// it.
					if ((exportState == ExportState.Exported)
							|| (clipboardState == ClipboardState.Copied))
						pasteStateItem.setEnabled(true);

					editStateItem.setEnabled(false);
					insertTransitionItem.setEnabled(false);
					insertStateItem.setEnabled(true);
					insertInitStateItem.setEnabled(true);
					insertFinalStateItem.setEnabled(true);
					insertChoiceItem.setEnabled(true);
					removeItem.setEnabled(false);
					editTransitionItem.setEnabled(false);
					
					if(CodegenConfig.getInstance().isRegionsInEditorSupported() == true) {
						insertRegionItem.setEnabled(false);
						editRegionItem.setEnabled(false);
						convertToRegionItem.setEnabled(false);
						convertToStateItem.setEnabled(false);
					}

					popupMenu.show((JComponent) e.getSource(),
							e.getX(), e.getY());
				} else {

					removeItem.setEnabled(true);

					EditorTreeNode entry = (EditorTreeNode) node.getUserObject();

					if (entry.getType() == EditorTreeNode.NodeType.CHOICE) {
						editStateItem.setEnabled(false);
						insertTransitionItem.setEnabled(true);
						insertStateItem.setEnabled(false);
						insertInitStateItem.setEnabled(false);
						insertFinalStateItem.setEnabled(false);
						insertChoiceItem.setEnabled(false);
						editTransitionItem.setEnabled(false);
						editNotesItem.setEnabled(false);
						
						if(CodegenConfig.getInstance().isRegionsInEditorSupported() == true) {
							insertRegionItem.setEnabled(false);
							editRegionItem.setEnabled(false);
							convertToRegionItem.setEnabled(false);
							convertToStateItem.setEnabled(false);
						}

					} else if (entry.getType() == EditorTreeNode.NodeType.REGION) {
						
						SubState region = ((EditorTreeNode) node.getUserObject()).getRegion();

						editStateItem.setEnabled(false);
						insertTransitionItem.setEnabled(false);
						insertStateItem.setEnabled(true);
						insertInitStateItem.setEnabled(true);
						insertFinalStateItem.setEnabled(true);
						insertChoiceItem.setEnabled(true);
						editTransitionItem.setEnabled(false);
						editNotesItem.setEnabled(false);
						convertToRegionItem.setEnabled(false);
						convertToStateItem.setEnabled(true);

						/* Check box reflects whether the region is shown in its own tab */
						if (region.isReference()) {
							displayRegionTabItem.setEnabled(true);
							displayRegionTabItem.setState(true);
						} else {
							displayRegionTabItem.setEnabled(true);
							displayRegionTabItem.setState(false);
						}
						
						if(CodegenConfig.getInstance().isRegionsInEditorSupported() == true) {
							insertRegionItem.setEnabled(false);
							editRegionItem.setEnabled(true);
							
							// Converting back to a state is only allowed when the owner holds
							// exactly one region.
							if(region.getRegion().getRegions().size() == 1) {
								convertToStateItem.setEnabled(true);
							}
							else
								convertToStateItem.setEnabled(false);
						}
						
					} else if (entry.getType() == EditorTreeNode.NodeType.STATE) {

						Vertex vertex = entry.getState();

						
						if (vertex.isFinal() == true) {

							copyStateItem.setEnabled(true);
							cutStateItem.setEnabled(true);
							// Opening the menu on a final state leaves both clipboard flags as they
							// are, so a pending cut or copy can still be pasted elsewhere.

							editStateItem.setEnabled(false);
							insertTransitionItem.setEnabled(false);
							insertStateItem.setEnabled(false);
							insertInitStateItem.setEnabled(false);
							insertFinalStateItem.setEnabled(false);
							insertChoiceItem.setEnabled(false);
							editTransitionItem.setEnabled(false);
							editNotesItem.setEnabled(true);
							
							if(CodegenConfig.getInstance().isRegionsInEditorSupported() == true) {
								insertRegionItem.setEnabled(false);
								editRegionItem.setEnabled(false);
								convertToRegionItem.setEnabled(false);
								convertToStateItem.setEnabled(false);
							}

						} else if (vertex.isInitial() == true) {

							editStateItem.setEnabled(false);
							insertTransitionItem.setEnabled(true);
							insertStateItem.setEnabled(false);
							insertInitStateItem.setEnabled(false);
							insertFinalStateItem.setEnabled(false);
							insertChoiceItem.setEnabled(false);
							editTransitionItem.setEnabled(false);
							editNotesItem.setEnabled(true);
							
							if(CodegenConfig.getInstance().isRegionsInEditorSupported() == true) {
								insertRegionItem.setEnabled(false);
								editRegionItem.setEnabled(false);
								convertToRegionItem.setEnabled(false);
								convertToStateItem.setEnabled(false);
							}
						} else {
							
							insertTransitionItem.setEnabled(true);
							editStateItem.setEnabled(true);
							
							cutStateItem.setEnabled(true);		// Export and delete a state
							copyStateItem.setEnabled(true);		// Only copy a state without deleting it
							editNotesItem.setEnabled(true);

							/* Enable paste only after a state has been exported or copied */
							if ((exportState == ExportState.Exported)
									|| (clipboardState == ClipboardState.Copied))
								pasteStateItem.setEnabled(true);

							/* Do not allow for further nesting */
							if(vertex.hasRegions()) {
								insertStateItem.setEnabled(false);
								insertInitStateItem.setEnabled(false);
								insertFinalStateItem.setEnabled(false);
							}
							else {
								
								// Insert State is disabled once the state's depth reaches the
								// configured maximum, limiting how deep states can nest.
								int depth = diagram.findElement(vertex.getLabel()).getNestingLevel(vertex);
								
								if(depth >= CodegenConfig.getInstance().getMaxDepth()) {
									insertStateItem.setEnabled(false);
								}							
								else {
									insertStateItem.setEnabled(true);
								}

								insertInitStateItem.setEnabled(true);
								insertFinalStateItem.setEnabled(true);
							}
							
							insertChoiceItem.setEnabled(true);
							editTransitionItem.setEnabled(false);

						
							
							if(CodegenConfig.getInstance().isRegionsInEditorSupported() == true) {
								
								/* Only allow insertion of regions at certain levels */
								if((diagram.findElement(vertex.getLabel()) instanceof SubState) == false)
									editRegionItem.setEnabled(false);
								else {
									insertRegionItem.setEnabled(false);
									editRegionItem.setEnabled(false);
								}
								
								convertToStateItem.setEnabled(false);
								
								if(vertex.isComposite()) {
									convertToRegionItem.setEnabled(true);
									insertRegionItem.setEnabled(false);
								}
								else {
									convertToRegionItem.setEnabled(false);
									insertRegionItem.setEnabled(true);
								}
							}
						}
					} else if (entry.getType() == EditorTreeNode.NodeType.TRANSITION) {

						editStateItem.setEnabled(false);
						insertTransitionItem.setEnabled(false);
						insertStateItem.setEnabled(false);
						insertInitStateItem.setEnabled(false);
						insertFinalStateItem.setEnabled(false);
						insertChoiceItem.setEnabled(false);
						editTransitionItem.setEnabled(true);
						editNotesItem.setEnabled(false);
						
						if(CodegenConfig.getInstance().isRegionsInEditorSupported() == true) {
							insertRegionItem.setEnabled(false);
							editRegionItem.setEnabled(false);
							convertToRegionItem.setEnabled(false);
							convertToStateItem.setEnabled(false);
						}
					}

					popupMenu.show((JComponent) e.getSource(),
							e.getX(), e.getY());
				}
			}

			public void mousePressed(MouseEvent e) {

				// The popup is shown on right-button press as well as on the platform popup
				// trigger on release. On some platforms both fire, and the menu is shown twice.
				if (SwingUtilities.isRightMouseButton(e) == false)
					return;

				showPopupMenu(e);
			}
		});

		this.addTreeSelectionListener(new TreeSelectionListener() {

			public void valueChanged(TreeSelectionEvent arg) {

				DefaultMutableTreeNode node = (DefaultMutableTreeNode) getLastSelectedPathComponent();

				if (node == null) {
					return;
				}

				/* The rootnode is not of a specialized class that can be handled */
				if (node.isRoot())
					return;

				EditorTreeNode item = (EditorTreeNode) node.getUserObject();

				if (item == null)
					return;

				if (item.getType() == EditorTreeNode.NodeType.CHOICE) {

					Choice choice = item.getChoice();
					window.selectVertex(choice, true);
				} else if (item.getType() == EditorTreeNode.NodeType.STATE) {

					Vertex vertex = item.getState();
					window.selectVertex(vertex, true);
					
					DiagramModel stateModel = diagram.findElement(vertex.getLabel());
						
					// The region label shows "Main" for states outside any region.
					if(stateModel instanceof SubState)
						window.setRegionLabel(((SubState) stateModel).getRegionName());
					else
						window.setRegionLabel("Main");

				} else if (item.getType() == EditorTreeNode.NodeType.TRANSITION) {

					Transition transition = item.getTransition();
					window.selectTransition(transition);
				} else if (item.getType() == EditorTreeNode.NodeType.REGION) {
					
					SubState region = item.getRegion();
					
					/* Set the currently active region */
					window.setActiveRegion(region);
					
					/* Show currently selected region */
					window.setRegionLabel(region.getRegionName());
					
				}
			}
		});
	}

	@Override
	public void actionPerformed(ActionEvent event) {

		DefaultMutableTreeNode node = (DefaultMutableTreeNode) getLastSelectedPathComponent();

		if (node == null)
			return;

		EditorTreeNode entry = (EditorTreeNode) node.getUserObject();

		if(event.getActionCommand().equals("convert_to_state_with_children")) {
			try {
				
				StateChartXmlWriter exporter = new StateChartXmlWriter();

				List<Choice> choiceList = new ArrayList<Choice>();
				
				EditorTreeNode regionItem = (EditorTreeNode) node.getUserObject();
				SubState region = regionItem.getRegion();
				
				Vertex regionvertex = region.getRegion();
				DiagramModel parentModel = diagram.findElement(regionvertex.getLabel());
								
				/* Export region to XML document */
				Document xmlData = exporter.buildRegionDocument(region, choiceList);

				// removeFromTree is true here, so the region node is taken out of the tree. The
				// states are then re-imported below the owning vertex, and reloadDiagram rebuilds
				// the view.
				removeNode(regionItem, node, false, true, null);
									
				XmiTransitionImporter i = new XmiTransitionImporter();
				i.importRegion(xmlData, parentModel, parentModel, (BaseVertex) regionvertex);

				window.reloadDiagram(diagram.getModel());
				window.setStatus("Converted region to states");
				
			} catch (Exception e) {
				
				System.out.println("Error in converting a region to a state with children. Something went wrong.");
				return;
			}
					
		}
		else if(event.getActionCommand().equals("region_in_separate_tab")) {
			
			EditorTreeNode regionNode = (EditorTreeNode) node.getUserObject();
			SubState region = regionNode.getRegion();
			
			if(region.isReference() == true) {
				// The check box is cleared on both branches; its displayed state is set again by
				// showPopupMenu each time the menu opens.
				displayRegionTabItem.setState(false);
				region.setReference(false);
				window.closeRegionTab(region);
			}
			else {
				displayRegionTabItem.setState(false);
				region.setReference(true);
				window.openRegionTab(region);
			}

			window.setDrawMode(DiagramExporter.DrawMode.DEFAULT);
		}
		else if (event.getActionCommand().equals("convert_to_region")) {
			
			Document xmlData = null;
						
			try {
								
				Vertex newToplevelVertex = entry.getState();
				DiagramModel parentModel = diagram.findElement(newToplevelVertex.getLabel());
				
				StateChartXmlWriter exporter = new StateChartXmlWriter();
																
				List<Choice> choiceList = new ArrayList<Choice>();
								
				/* Export the children of the state to an XML document */
				xmlData = exporter.buildSubStatesDocument(parentModel, newToplevelVertex, choiceList);			
				
				/* Remove the content of the current state; the node itself stays in the tree */
				removeNode(entry, node, false, false, null);
								
				/* Remove the exported choice states from their models */
				for(Choice choice : choiceList) {
					diagram.findElement(choice.getLabel()).removeChoice(choice);
				}
								
				// regionCounter gives each converted region a distinct default name, for example
				// NewRegion1, then NewRegion2. Nothing here checks that name against existing
				// states or regions.
				SubState region = addRegion(node, (BaseVertex) entry.getState(), "NewRegion" + regionCounter++, "Created by conversion");
												
				/* And do import from XML code into new region !*/
				XmiTransitionImporter importer = new XmiTransitionImporter();
				// The exported children are imported into the freshly created region, which
				// replaces them under the same state.
				importer.importStateBody(parentModel, xmlData, region);
				
				window.reloadDiagram(diagram.getModel());
				window.setStatus("Converted region");
				
			} catch (Exception e) {
				
				System.out.println("Error in converting states to region. Something went wrong.");
				return;
			}
		} 
		else if (event.getActionCommand().equals("insert_state") && 
				 ((((EditorTreeNode) node.getUserObject()).getType() == EditorTreeNode.NodeType.STATE) ||
				  (((EditorTreeNode) node.getUserObject()).getType() == EditorTreeNode.NodeType.REGION))) {

			Vertex parentVertex = findState(node);
			Vertex topmostVertex = parentVertex.getContainer();
			
			// For a top-level parent with no parent vertex, its own children are listed instead of
			// its siblings.
			if(topmostVertex == null)
				topmostVertex = parentVertex;

			List<String> mergedVertexList = new ArrayList<String>();

			/* Collect names of the other states */
			for (Vertex v : topmostVertex.getChildren()) {
				
				if (v.isInitial() == true)
					continue;

				if(v.equals(parentVertex) == true)
					continue;

				if(v.hasRegions())
					continue;
				
				mergedVertexList.add(v.getQualifiedName());
			}

	    	List<String> regionList = diagram.getModel().getStateNames();
	    			    			
		    /* Open editor dialog for new state */
			StateDialog dialog = new StateDialog(window, true, mergedVertexList, parentVertex.getNote(), regionList);
			dialog.setLocationRelativeTo(window);
			dialog.setParentTitle(parentVertex.getTitle());
			dialog.setTitle("Create new state");
			dialog.setEditor(window);
			dialog.setVisible(true);

			String stateName = dialog.getStateName();

			/* User pressed cancel */
			if (dialog.isCancelled())
				return;

			try {
				/* Create new state */
				BaseVertex newstate = new BaseVertex();
				
				/* Set new UUID */
				newstate.setLabel(UUID.randomUUID().toString());
				newstate.setName(stateName);
				newstate.addEntryAction(dialog.getEntryAction());
				newstate.addDoAction(dialog.getDoAction());
				newstate.addExitAction(dialog.getExitAction());
				newstate.setComment(dialog.getDescription());
				
				String colorString = dialog.getFillColor();
				
				// An empty colour from the dialog falls back to the configured default state fill
				// colour.
				if(colorString.isEmpty())
					colorString = CodegenConfig.getInstance().getStateFillColor();

				newstate.setTitle(colorString);

				// History type codes from the dialog: 2 selects deep history, 1 selects shallow
				// history, and any other value leaves history off.
				if(dialog.getHistoryType() == 2)
					newstate.setDeep();
				else
					if(dialog.getHistoryType() == 1)
						newstate.setFlat();

				// Before the first ordinary child is added under a parent, an init state is
				// inserted. This guarantees every level that has states also has an init state.
				if(diagram.findElement(parentVertex.getLabel()).hasInit(parentVertex) == false) {

					/* Before adding state, add a init state */
					BaseVertex initstate = new BaseVertex();
					initstate.markInitial();
					initstate.setLabel(UUID.randomUUID().toString());

					parentVertex.addChild(initstate);
					diagram.findElement(parentVertex.getLabel()).getRoot().addState(initstate);
									
					entry = new EditorTreeNode(parentVertex, initstate, diagram);
					
					DefaultMutableTreeNode initstateNode = new DefaultMutableTreeNode(entry);

					window.getTreeModel()
							.insertNodeInto(initstateNode, node,
									node.getChildCount());
				}

				parentVertex.addChild(newstate);
				diagram.findElement(parentVertex.getLabel()).getRoot().addState(newstate);
								
				entry = new EditorTreeNode(parentVertex, newstate, diagram);
				
				DefaultMutableTreeNode newstateNode = new DefaultMutableTreeNode(
						entry);

				window.getTreeModel()
						.insertNodeInto(newstateNode, node,
								node.getChildCount());

				this.scrollPathToVisible(new TreePath(newstateNode.getPath()));

				window.markVertexChanged(newstate, "New State");

			} catch (CodegenException e) {
				System.out.println("Could not add state!");
			}
		}

		if(event.getActionCommand().equals("insert_region")) {
			
			BaseVertex parentVertex  = (BaseVertex) entry.getState();
			
			RegionNameDialog dialog = new RegionNameDialog(window, true, null, "");
	    	
			dialog.setLocationRelativeTo(window);
			dialog.setTitle("Create new region");
			dialog.setVisible(true);
			
			if (dialog.isConfirmed() == false)
				return;
			
			String regionName = dialog.getRegionName();
			String entryAction = dialog.getNotes();
			
			// A new region name must not match any state or region, because regions and states are
			// listed together as state-dialog targets.
			Vertex specifiedVertex = diagram.findElement(parentVertex.getLabel()).findNodeInModel(regionName, diagram.getModel());
			SubState otherRegion = diagram.getModel().findState(regionName);
			
			if((specifiedVertex != null)  || (otherRegion != null)) {
	        	JOptionPane.showMessageDialog(this, "The given region name is not unique (other state or region uses this name already). Use a different name.", "Error", JOptionPane.ERROR_MESSAGE);
	        	return;
	        }

			addRegion(node, parentVertex, regionName, entryAction);
			
			window.setStatus("Insert region " + regionName);
		}
		
		if(event.getActionCommand().equals("edit_region")) {
			
			SubState region = entry.getRegion();
			
			RegionNameDialog dialog = new RegionNameDialog(window, true, region.getRegionName(), region.getRegionNote());
	    	
			dialog.setLocationRelativeTo(window);
			dialog.setTitle("Edit region");
			dialog.setVisible(true);
			
			/* User pressed cancel */
			if (dialog.isConfirmed() == false)
				return;
					        	
			/* Ensures that the new name is unique */
			Vertex specifiedVertex = diagram.getModel().findNodeInModel(dialog.getRegionName(), diagram.getModel());
			SubState otherRegion = diagram.getModel().findState(dialog.getRegionName());

			// Keeping the region's own name is allowed; it only clashes with a state name or with
			// a different region.
			if((specifiedVertex != null)  || ((otherRegion != null) && (otherRegion.equals(region) == false))) {
				
				JOptionPane.showMessageDialog(this, 
						"The given region name is not unique (other state or region uses this name already). Use a different name.", 
						"Error", 
						JOptionPane.ERROR_MESSAGE);
				
				return;
			}

			region.setRegionNote(dialog.getNotes());
			
			region.setRegionName(dialog.getRegionName());

			this.scrollPathToVisible(new TreePath(node.getPath()));
			window.setStatus("Edit region" + region.getRegionName());
			window.refreshNode(node);
			window.setActiveRegion(region);
		}
		
		if(event.getActionCommand().equals("edit_notes")) {
			
			Vertex vertex =  entry.getState();
			
			if(window.editNotes(vertex) == true) {
				window.markVertexChanged(vertex, "Edit Notes");
			}
		}

		if (event.getActionCommand().equals("edit_state")) {

			Vertex vertex =  entry.getState();
			
			if (window.editState(vertex) == true) {				
				window.markVertexChanged(vertex, "Edit State");
				window.refreshNode(node);
			}
		}

		if (event.getActionCommand().equals("export_state")) {

			try {
				Vertex vertex = entry.getState();

				StateChartXmlWriter exporter = new StateChartXmlWriter();

				List<Choice> choiceList = new ArrayList<Choice>();

				DiagramModel stateChart = diagram.findElement(vertex.getLabel());

				// The export is taken before removeNode, because the removal deletes the vertex
				// and its children from the chart that the writer reads.
				Document xmlData = exporter.buildStateDocument(stateChart, vertex,
						choiceList);

				String xmlString = exporter.toXmlString(xmlData);
				
				if(CodegenConfig.getInstance().isSilent() == true) {
					System.out.println("Exported State Data:");
					System.out.println(xmlString);
				}

				// The XML reaches the clipboard before the state is removed from the model. If
				// setContents throws, the catch only logs, and the state stays in place.
				Toolkit.getDefaultToolkit().getSystemClipboard()
						.setContents(new StringSelection(xmlString), null);

				removeNode(entry, node, true, true, "Export and Delete State");

				exportState = ExportState.Exported;
			} catch (Exception e) {
				System.err.println("Export of state to clipboard failed.");
			}
		}

		if ((event.getActionCommand().equals("import_state")) || 
		    (event.getActionCommand().equals("paste_state"))) {

			try {

				DataFlavor flavor = DataFlavor.stringFlavor;
				Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();

				if (c.isDataFlavorAvailable(flavor) == true) {
					String xmlString = (String) c.getData(flavor);

					if ((xmlString != null) && (xmlString.isEmpty() == false)) {

						BaseVertex vertex = (BaseVertex) entry.getState();
						
						DiagramModel model = diagram.findElement(vertex.getLabel());

						SAXBuilder builder = new SAXBuilder();

						/* Do not resolve external entities from clipboard data */
						builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
						builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

						/* Build the document tree */
						Document xmlData = builder.build(new StringReader(
								xmlString));

						XmiTransitionImporter importer = new XmiTransitionImporter();

						importer.importRegion(xmlData, diagram.getModel(), model, 
								vertex);

						window.reloadDiagram(diagram.getModel());
						window.clearStateView();
						window.markVertexChanged(vertex, "Import/Paste State");
						
					}
				}
			} catch (Exception e) {
				System.err.println("Import of state to clipboard failed.");
			}
			
			// Both clipboard flags are reset even when the import fails or the clipboard holds no
			// text. Paste is then disabled until the next cut or copy.
			exportState = ExportState.Nothing;
			clipboardState = ClipboardState.Nothing;
		}
		
		/* Copy menu item: Similar to export, however copied state remains unchanged */
		if (event.getActionCommand().equals("copy_state")) {
			
			try {
				Vertex vertex = entry.getState();

				StateChartXmlWriter exporter = new StateChartXmlWriter();

				List<Choice> choiceList = new ArrayList<Choice>();

				DiagramModel stateChart = diagram.findElement(vertex.getLabel());

				/* Store the complete state tree beneath the selected state */
				Document xmlData = exporter.buildStateDocument(stateChart, vertex,
						choiceList);

				/* Helper that applies the prefix */
				CopyStateDialog dialog = new CopyStateDialog();

				/* Query prefix name for all elements in the exported state chart segment */
				String prefixName = (String) JOptionPane.showInputDialog(
						this, "Specify prefix for inserted states", "", 
						JOptionPane.PLAIN_MESSAGE, null, null, dialog.getPrefix());

				/* Apply the prefix to the exported elements */
				dialog.renameElements(xmlData.getRootElement(), prefixName);
										
				/* Translate to XML string */
				String xmlString = exporter.toXmlString(xmlData);

				if(CodegenConfig.getInstance().isSilent() == true) {
					System.out.println("Copied State Data:");
					System.out.println(xmlString);
				}

				/* Copy XML string to clipboard ! */
				Toolkit.getDefaultToolkit().getSystemClipboard()
						.setContents(new StringSelection(xmlString), null);

				clipboardState = ClipboardState.Copied;
			} catch (Exception e) {
				System.err.println("Copy of state to clipboard failed.");
			}
		}

		if ((event.getActionCommand().equals("insert_init_state")) && 
		    ((((EditorTreeNode) node.getUserObject()).getType() == EditorTreeNode.NodeType.STATE) ||
			 (((EditorTreeNode) node.getUserObject()).getType() == EditorTreeNode.NodeType.REGION))) {

			try {

				Vertex vertex = findState(node);

				DiagramModel model = diagram.findElement(vertex.getLabel());
				
				/* Maybe init state already exists and is in our data set ? */
				if (model.findInit(vertex) != null) {
					JOptionPane
							.showMessageDialog(
									this,
									"There is already an init state on this level.",
									"Error", JOptionPane.ERROR_MESSAGE);
				} else {				
					BaseVertex initstate = new BaseVertex();

					initstate.setLabel(UUID.randomUUID().toString());
					initstate.markInitial();

					// An init state at the root goes in as a top-level vertex. Anywhere else it
					// becomes a child of the state found for the selected node.
					if (node.isRoot()) {
						model.getRoot().addRootState(initstate);
						
					} else {
						vertex.addChild(initstate);
						diagram.findElement(vertex.getLabel()).getRoot().addState(initstate);
					}

					entry = new EditorTreeNode(vertex, initstate, diagram);
					
					DefaultMutableTreeNode initstateItem = new DefaultMutableTreeNode(entry);

					window.getTreeModel().insertNodeInto(initstateItem, node, node.getChildCount());
					this.scrollPathToVisible(new TreePath(initstateItem.getPath()));
					window.setStatus("New Init State");
				}
			} catch (CodegenException e) {
				System.out.println("Could not add init state due to internal error.");
			}

		}

		if ((event.getActionCommand().equals("insert_final_state")) && 
			((((EditorTreeNode) node.getUserObject()).getType() == EditorTreeNode.NodeType.STATE) ||
			 (((EditorTreeNode) node.getUserObject()).getType() == EditorTreeNode.NodeType.REGION))) {

			try {

				Vertex vertex = findState(node);
				
				BaseVertex finalstate = new BaseVertex();

				String finalstateName = newFinalStateName();
				finalstate.setName(finalstateName);
				// Final states use their generated name as their id, unlike other elements, which
				// get a random UUID. newFinalStateName looks names up by id, so this is what keeps
				// later final names unique.
				finalstate.setLabel(finalstateName);
				finalstate.markFinal();

				vertex.addChild(finalstate);
				diagram.findElement(vertex.getLabel()).getRoot().addState(finalstate);
								
				entry = new EditorTreeNode(vertex, finalstate, diagram);
				DefaultMutableTreeNode finalstateItem = new DefaultMutableTreeNode(entry);

				window.getTreeModel().insertNodeInto(finalstateItem, node, node.getChildCount());
				this.scrollPathToVisible(new TreePath(finalstateItem.getPath()));
				window.setStatus("New Final State");
			} catch (CodegenException e) {
				System.out.println("Could not add final state due to internal error.");
			}
		}

		if ((event.getActionCommand().equals("insert_choice_state")) && 
			((((EditorTreeNode) node.getUserObject()).getType() == EditorTreeNode.NodeType.STATE) ||
			 (((EditorTreeNode) node.getUserObject()).getType() == EditorTreeNode.NodeType.REGION))) {

			try {
				// The owner name is used to find both the chart and the vertex that the choice
				// belongs to.
				String ownerName = ((EditorTreeNode) node.getUserObject()).getStateId();

				DiagramModel stateParentChart = diagram.findElement(ownerName);

				Vertex vertex = stateParentChart.findNodeByName(ownerName);

				Choice choice = new Choice();
				choice.setLabel(UUID.randomUUID().toString());
				String choiceName = newStateName();
				choice.setName(choiceName);

				stateParentChart.addChoice(choice);

				entry = new EditorTreeNode(vertex, choice, diagram);

				DefaultMutableTreeNode choiceItem = new DefaultMutableTreeNode(entry);

				window.getTreeModel().insertNodeInto(choiceItem, node, node.getChildCount());
				this.scrollPathToVisible(new TreePath(choiceItem.getPath()));
				window.setStatus("New Choice");
			} catch (Exception e) {
				JOptionPane
						.showMessageDialog(
								this,"Internal error: Could not add the choice state. Submit a bug report.",
								"Error", JOptionPane.ERROR_MESSAGE);
			}
		}

		if (event.getActionCommand().equals("remove")) {

			if (node.isRoot())
				return;
			
			removeNode(entry, node, true, true, null);
		}

		/* Edit an existing transition */
		if (event.getActionCommand().equals("edit_transition")) {
			List<String> existingNames = collectNames(entry);

			DiagramModel model = diagram.findElement(entry.getId());
			Transition transition = model.getTransitions().findTransition(entry.getId());

			boolean lockSource = false;
			boolean lockDestination = false;
			int selectedItemIndex = 0;

			/* If parent is a choice, enable locking of the source selection */
			EditorTreeNode parentNodeItem = (EditorTreeNode) ((DefaultMutableTreeNode) node.getParent()).getUserObject();

			// A transition below a choice, or one leaving an init state, keeps its source fixed in
			// the edit dialog.
			if (parentNodeItem.getType() == EditorTreeNode.NodeType.CHOICE)
				lockSource = true;
			else {
				/* Is this transition a "leaving from an initial state"? */
				Vertex v = model.findNodeByName(transition.getSource());

				if ((v != null) && (v.isInitial())) {
					lockSource = true;
				}
			}

			/* Prepare selection index for destination */
			Vertex vertex = model.findNodeByName(transition.getTargetId());

			if (vertex != null) {

				// Preselects the current destination in the dialog. If it is not in the list,
				// index 0 is used.
				for (int i = 0; i < existingNames.size(); i++)
					if (existingNames.get(i).equals(vertex.getQualifiedName()))
						selectedItemIndex = i;
			}

			String previousDestination = transition.getTargetId();

			// lockDestination is always false here, so the combined flag equals lockSource.
			if (window.editTransition(transition, existingNames,
					lockSource | lockDestination, transition.getGuard(), selectedItemIndex) == true) {
				
				/* Update the choices at the old and the new destination */
				String newDestination = transition.getTargetId();
				
				// When the destination changes, the incoming-transition id is moved from the old
				// choice to the new one, so choices track their incoming edges.
				Vertex element = model.findNodeByName(previousDestination);

				if (element instanceof Choice)
					((Choice) element).removeIncoming(transition.getId());

				element = model.findNodeByName(newDestination);

				if (element instanceof Choice)
					((Choice) element).addIncoming(transition.getId());

				window.markTransitionChanged(transition, "Transition Change");
				window.refreshNode(node);
			}
		}

		if (event.getActionCommand().equals("insert_transition")) {

			List<String> existingNames = new ArrayList<String>();

			boolean lockSource = false;

			Vertex vertex;
			String modelName = "";
			
			/* Transition from a choice */
			if ((((EditorTreeNode) node.getUserObject()).getType() == EditorTreeNode.NodeType.CHOICE)) {

				lockSource = true;

				modelName = ((EditorTreeNode) node.getUserObject()).getChoiceId();

				vertex = diagram.findElement(modelName).findChoice(modelName);

			} else {

				/* Transition starts directly from state */
				modelName = ((EditorTreeNode) node.getUserObject()).getState().getLabel();

				vertex = diagram.findElement(modelName).getRoot().getState(modelName);

				if (vertex.isInitial() == true)
					lockSource = true;
			}

			// A transition from an init state may only target non-initial siblings or choices, so
			// an init state can never point to itself.
			if (vertex.isInitial() == true) {
				/* Initial state must not transition to itself ! */
				for (Vertex v : vertex.getContainer().getChildren())
					if (v.isInitial() == false)
						existingNames.add(v.getQualifiedName());
				
				/* Choices are valid destinations too */
				existingNames.addAll(diagram.findElement(modelName).getChoiceNames());
			}
			else
				existingNames = collectNames(entry);

			TransitionDialog dialog = new TransitionDialog(window, true, existingNames, lockSource);

			dialog.setLocationRelativeTo(window);
			dialog.setEditor(window);
			dialog.setTitle("Create transition");
			dialog.setVisible(true);

			String event1 = dialog.getDestination();

			if (dialog.isCancelled() == true)
				return;

			/* No destination specified */
			if ((event1 == null) || (event1.length() <= 0)) {
				return;
			}

			Transition transition = new Transition(UUID.randomUUID().toString());

			transition.setSource(modelName);
			
			transition.setEvent(dialog.getTrigger());

			transition.setGuard(dialog.getGuard());

			transition.setAction(dialog.getAction());

			transition.setComment(dialog.getComment());

			transition.setNotation(dialog.getLabel());

			String transitionSrcId = dialog.getSourceId();
			String transitionDestId = dialog.getDestinationId();

			/* Auto defines the name of the source vertex as source id */
			if (transitionSrcId.equals("Auto"))
				transition.setOwner("");
			else
			  transition.setOwner(transitionSrcId);

			/* Auto defines the name of the destination vertex as destination id */
			if (transitionDestId.equals("Auto"))
				transition.setComment("");
			else
				transition.setComment(transitionDestId);

			// Throws NullPointerException if the chosen qualified name does not resolve in this
			// chart; no catch surrounds it.
			transition.setTargetId(diagram.findElement(modelName).getVertexByQualifiedName(
					event1).getLabel());

			if (((EditorTreeNode) node.getUserObject()).getType() == EditorTreeNode.NodeType.CHOICE) {

				diagram.findElement(modelName).findChoice(
						((EditorTreeNode) node.getUserObject()).getChoiceId()
								).addOutgoing(transition.getId());
			}

			Vertex destinationVertex = diagram.findElement(modelName).getVertexByQualifiedName(event1);

			if ((destinationVertex != null) && (destinationVertex instanceof Choice))
				((Choice) destinationVertex).addIncoming(transition.getId());

			/* Add new transition to model */
			diagram.findElement(modelName).getTransitions().addTransition(transition);

			/* Add new transition to tree */
			entry = new EditorTreeNode(vertex, transition, diagram);

			DefaultMutableTreeNode transitionItem = new DefaultMutableTreeNode(entry);

			// New transitions are inserted at index 0, so they appear above the child states of
			// the node.
			window.getTreeModel().insertNodeInto(transitionItem, node, 0);
			this.scrollPathToVisible(new TreePath(transitionItem.getPath()));
			window.setStatus("New Transition / Transition Changes");
			
			/* Repaints the state tree so that icons and state names are updated */
			this.updateUI();
		}

		if (event.getActionCommand().equals("fold_unfold")) {
			
			if (unfolded == false)
				unfoldAll();
			else {
				TreeNode root = (TreeNode) this.getModel().getRoot();

				// The whole tree is collapsed, then the root alone is reopened so the top level
				// stays visible instead of a single closed root node.
				this.collapseTree(this, new TreePath(root));
				this.expandPath(new TreePath(root));
				
				unfolded = false;
			}
		}
	}
	
	/**
	 * Adds a new region pseudostate to the state chart below the currently
	 * selected one.
	 * 
	 * @param node
	 *            The parent node the new region is appended to.
	 * @param parentVertex
	 *            The state that owns the new region.
	 * @param regionName
	 *            The name of the new region.
	 * @param entryAction
	 *            The entry action for the region.
	 * @return The newly added subregion.
	 */
	private SubState addRegion(DefaultMutableTreeNode node, BaseVertex parentVertex, 
			String regionName, String entryAction) {
		
		/* Create a new region and append below selected state */
		SubState region = new SubState(parentVertex, diagram.getModel());						
		region.setRegionName(regionName);
		region.setRegionId(UUID.randomUUID().toString());
		region.setRegionNote(entryAction);
		region.setParent(diagram.getModel());
				
		/* and make sure that the new region is stored in the diagram model */
		parentVertex.addSubState(region);
		diagram.getModel().addState(region);
		
		/* Added current region */
		EditorTreeNode regionEntry = new EditorTreeNode(parentVertex, region, diagram);
		DefaultMutableTreeNode regionItem = new DefaultMutableTreeNode(regionEntry);
		window.getTreeModel().insertNodeInto(regionItem, node, node.getChildCount());
		this.scrollPathToVisible(new TreePath(regionItem.getPath()));
		
		return region;
	}

	/**
	 * Opens up all levels of the state tree and displays the tree in
	 * fully expanded form.
	 * 
	 */
	public void unfoldAll() {

		TreeNode root = (TreeNode) this.getModel().getRoot();

		expandTree(this, new TreePath(root));
		
		unfolded = true;
	}

	/**
	 * Finds the state from a given tree node, which can either be a STATE type node
	 * or a REGION type node.
	 * 
	 * @param node
	 *            The editor tree node which is either dedicated to a STATE or REGION item.
	 * @return The vertex (a state) represented by the given tree node.
	 */
	private Vertex findState(DefaultMutableTreeNode node) {

		Vertex vertex;

		EditorTreeNode entry = (EditorTreeNode) node.getUserObject();

		DiagramModel stateParentChart = diagram
				.findElement(entry.getId());

		vertex = stateParentChart.findNodeByName(entry.getId());
		
		// A region node names no vertex in its chart, so the region's entry vertex stands in as
		// the parent.
		if(vertex == null) {
			/* Take entry vertex of region */
			vertex = stateParentChart.getRoot().getRoot();
		}

		return vertex;
	}

	/**
	 * Removes the element of a node from the model and the node from the state tree.
	 * 
	 * @param entry  The tree entry whose type decides how the node is removed.
	 * @param node  Specifies the node in the tree.
	 * @param logStatus  Enables/disables a status update at the end of the removal operation.
	 * @param removeFromTree  In case the node is a STATE node, specifies whether the node
	 *                        is removed from the tree ('remove' case) or only loses its
	 *                        children (convert operation).
	 * @param message  Allows to change the status message under which the item removal is logged.
	 *                 (In case none is given, the default status message is displayed).
	 */
	public void removeNode(EditorTreeNode entry,
			DefaultMutableTreeNode node,  boolean logStatus, boolean removeFromTree,
			String message) {
		
		if (entry.getType() == EditorTreeNode.NodeType.CHOICE) {
			 
			Choice choice = ((EditorTreeNode) node.getUserObject())
					.getChoice();			
			
			diagram.findElement(choice.getLabel()).removeChoice(choice);
			
			window.getTreeModel().removeNodeFromParent(node);
			
			if(logStatus == true)
				window.setStatus("Remove Choice");
			
		} else if (entry.getType() == EditorTreeNode.NodeType.STATE) {
									
			Vertex vertex = ((EditorTreeNode) node.getUserObject())
					.getState();
						
			/* Delete state from local and global chart */
			diagram.findElement(vertex.getLabel()).removeNode(vertex, removeFromTree);
			
			// With removeFromTree false, only the children are dropped and the node is kept for
			// the conversion to region.
			if(removeFromTree == true) {
				window.getTreeModel().removeNodeFromParent(node);	
			} else {
				/* During a conversion the node stays in the tree and only loses its children */
				node.removeAllChildren();
			}

			if(logStatus == true) {
				if(message == null)
					window.setStatus("Remove State");
				else
					window.setStatus(message);
			}

			/* Make sure that no state remains displayed in the state view */
			window.clearStateView();

		} else if (entry.getType() == EditorTreeNode.NodeType.TRANSITION) {

			Transition transition = ((EditorTreeNode) node
					.getUserObject()).getTransition();

			if (transition != null) {
				// The chart is looked up by the transition id, which getChart is expected to
				// resolve.
				DiagramModel modelItem = diagram.findElement(transition.getId());
				modelItem.removeTransition(transition.getId());
			}

			window.getTreeModel().removeNodeFromParent(node);
			
			if(logStatus == true)
				window.setStatus("Remove Transition");
		} else if (entry.getType() == EditorTreeNode.NodeType.REGION) {
			
			try {
				
				SubState region = ((EditorTreeNode) node.getUserObject())
						.getRegion();

				if (region != null) {
					BaseVertex vertex = region.getRegion();

					// The region is removed from the container that holds its owning vertex, and
					// then its tree node is removed.
					diagram.getModel().findOwningModel(vertex).getStates().removeState(region);
					diagram.getModel().getStates().removeState(region);
					vertex.getRegions().removeState(region);

					window.getTreeModel().removeNodeFromParent(node);
					
					if(logStatus == true)
						window.setStatus("Remove region " + region.getRegionName());

					/* Close the region's tab if it is open */
					if (region.isReference()) {
						// An open tab is closed after removal, so no tab is left showing a region
						// that no longer exists.
						window.closeRegionTab(region);
					}
				}
			} catch (CodegenException e) {
				System.out.println("Error in removing the region. Submit a bug remport with a minimal example please.");
			}
		} else {
			System.out.println("Internal errror: Tried to remove unknown type of tree node!!!");
		}
	}

	/**
	 * Collapses the complete tree from the specified starting point downwards.
	 * 
	 * @param tree
	 *            Reference to the tree that is to be collapsed.
	 * @param path
	 *            The tree path that refers to the root node of the state tree
	 *            and thus effectively is defining the collapsed tree.
	 */
	private void collapseTree(JTree tree, TreePath path) {

		TreeNode node = (TreeNode) path.getLastPathComponent();

		// getChildCount() is never negative, so this test always passes; leaf nodes simply yield
		// an empty enumeration and the recursion stops there.
		if (node.getChildCount() >= 0) {
			Enumeration<?> enumeratedTree = node.children();

			while (enumeratedTree.hasMoreElements()) {
				TreeNode subtree = (TreeNode) enumeratedTree.nextElement();

				// Children are collapsed before their parent. Collapsing the parent first would
				// leave the descendants' expanded flags set, and they would reappear expanded when
				// the parent is opened again.
				collapseTree(tree, path.pathByAddingChild(subtree));
			}
		}

		/* First do all subtrees and then furthermore work on current root */
		tree.collapsePath(path);
	}

	/**
	 * Expands the complete tree completely from the specified starting point
	 * downwards.
	 * 
	 * @param tree
	 *            Reference to the tree that is to be expanded.
	 * @param path
	 *            The tree path that refers to the root node of the state tree
	 *            and thus effectively is defining the expanded tree.
	 */
	private void expandTree(JTree tree, TreePath path) {

		TreeNode node = (TreeNode) path.getLastPathComponent();

		// getChildCount() is never negative, so this test always passes; the recursion ends at
		// leaves because their enumeration is empty.
		if (node.getChildCount() >= 0) {
			Enumeration<?> enumeratedTree = node.children();

			while (enumeratedTree.hasMoreElements()) {
				TreeNode subtree = (TreeNode) enumeratedTree.nextElement();

				// Children are expanded before their parent. expandPath on a child also makes its
				// ancestors expanded, so the whole path ends up open.
				expandTree(tree, path.pathByAddingChild(subtree));
			}
		}

		/* First do all subtrees and then furthermore work on current root */
		tree.expandPath(path);
	}

	/**
	 * Assembles the names of all states in the diagram an item is a member of,
	 * plus the names of the choices unless the item itself is a choice.
	 * 
	 * @param entry
	 *            The tree entry element, where the parent diagram has to be
	 *            retrieved.
	 * 
	 * @return The list of names.
	 */
	private List<String> collectNames(EditorTreeNode entry) {
		
		DiagramModel diagram = this.diagram.findElement(entry.getId());

		// The name list comes from the model; choice names are appended to it unless the entry is
		// a choice itself.
		List<String> eventNames = diagram.getAllNodeNames(true);

		if (entry.getType() != EditorTreeNode.NodeType.CHOICE) {
			List<String> regionList = diagram.getChoiceNames();

			eventNames.addAll(regionList);
		}
		
		return eventNames;
	}

	
	/**
	 * Copy/Clipboard state that is tracked (Nothing, Copied).
	 *
	 */
	enum ClipboardState {
		Nothing, // No copy has been added to the clipboard
		Copied; // Something copied onto the clipboard
	}

	/**
	 * Export state tracked (Nothing, Exported).
	 *
	 */
	enum ExportState {
		Nothing, // No export of a state chart segment
		Exported; // Exported to the clipboard
	}

}
