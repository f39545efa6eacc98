/*
 * Holds two tabs: an editor tree of the diagram's states, regions, choices and transitions, and a
 * simulation tab listing the events that can fire, with start/stop and timer controls. The
 * constructor builds the widgets and sets the timer ratio from CodegenConfig; setup must then run
 * to install the controller, swap the placeholder editor tree for a StateTree, and set the
 * renderer on the event list. setEventList creates the EventTreeBuilder that updateEventList later
 * reuses, and refresh rebuilds the editor model through TransitionTreeBuilder while keeping its
 * expanded rows. Left clicks on event rows go to the controller as event text.
 */
package statediagram.model.tree;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import codegen.CodegenConfig;
import codegen.CodegenException;
import statediagram.dialogs.DiagramEditor;
import statediagram.dialogs.DiagramModelHolder;
import statediagram.model.Choice;
import statediagram.model.DiagramModel;
import statediagram.model.Transition;
import statediagram.model.Vertex;
import statediagram.simulator.EventNode;

public class SimulationPanel extends javax.swing.JPanel {

    private static final long serialVersionUID = 1L;
    /**
     * Created only by setEventList, so updateEventList needs setEventList to have run first.
     */
    private EventTreeBuilder eventTreeBuilder;
    private final TransitionTreeBuilder transitionBuilder;
    /**
     * Current editor model, replaced on each setTransitionModel; refreshNode and getTreeModel use
     * it.
     */
    private DefaultTreeModel treeModel;
    private DiagramEditor controller;
    /**
     * Diagram holder set by setup; refresh and setTransitionModel build the editor model from it.
     */
    DiagramModelHolder statePanel;
    private TransitionTreeRenderer renderer;

    /**
     * Tells the model one node's content changed so its row is redrawn without rebuilding the
     * tree.
     */
    public void refreshNode(DefaultMutableTreeNode solveNode) {
        treeModel.nodeChanged(solveNode);
    }

    /**
     * Rebuilt on every right click of an event row.
     */
    JPopupMenu popupMenu;
    JMenuItem copyItem;

    public SimulationPanel() {
        initComponents();
        // Runs after initComponents, which creates ratioField, and replaces the "10" put in the
        // field there with the configured default.
        this.ratioField.setValue(CodegenConfig.getInstance().getTimerRatioDefault());
        transitionBuilder = new TransitionTreeBuilder();
    }

    /**
     * Setting a new model resets the tree's expansion, so expanded paths are saved before the
     * rebuild and reapplied after it; the model is rebuilt from statePanel, which setup must have
     * set.
     */
    public void refresh(DiagramModel diagramModel) {
        saveExpandedRows();
        this.setTransitionModel(statePanel);
        restoreExpandedRows(expandedRows.toString());
    }

    // Paths of the expanded editor rows, kept across a model rebuild
    private StringBuilder expandedRows;

    /**
     * Expands each row whose path string appears in the saved text. Rows are visited top-down and
     * getRowCount is read on every pass, so expanding a parent exposes its children to the same
     * loop and nested levels reopen in one sweep.
     */
    public void restoreExpandedRows(String string) {
        for (int i = 0; i < editorTree.getRowCount(); i++) {
            TreePath pathForRow = editorTree.getPathForRow(i);
            if (string.contains(pathForRow.toString())) {
                editorTree.expandRow(i);
            }
        }
    }

    /**
     * Records each expanded row's path string followed by a comma, e.g. "[root, A],[root, A, B],",
     * and also stores it in expandedRows for refresh.
     */
    public String saveExpandedRows() {
        expandedRows = new StringBuilder();
        try {
            for (int i = 0; i < editorTree.getRowCount(); i++) {
                TreePath pathForRow = editorTree.getPathForRow(i);
                if (editorTree.isExpanded(i)) {
                    expandedRows.append(pathForRow.toString());
                    expandedRows.append(",");
                }
            }
        } catch (Exception e) {
            // keep the rows collected so far
        }
        return expandedRows.toString();
    }

    /**
     * The editor tree made by initComponents is replaced here, so the closing setViewportView is
     * what puts the new StateTree on screen; its initComponents runs before the cell editor is
     * attached.
     */
    public void setup(final DiagramEditor controller, final DiagramModelHolder p) {
        this.controller = controller;
        this.statePanel = p;
        renderer = new TransitionTreeRenderer();
        this.eventTree.setCellRenderer(renderer);
        this.editorTree = new StateTree(controller, p);
        ((StateTree) editorTree).initComponents();
        StateTreeCellEditor cellEditor = new StateTreeCellEditor(
                editorTree, p);
        editorTree.setCellEditor(cellEditor);
        editorTree.setEditable(true);
        editorTree.putClientProperty("JTree.lineStyle", "Angled");
        eventTree.setMaximumSize(null);
        eventTree.setName("Event List");
        // The event list stays disabled until the Start toggle enables it.
        eventTree.setEnabled(false);

        simulatorPanel.setViewportView(editorTree);

    }

    public void resetEditor() {
        ((StateTree) editorTree).unfoldAll();
    }

    public void updateEventList(DiagramModel statePanel,
            List<Transition> enabledEvents) {
        // Reuses the builder from setEventList, which clears its seen keys and builds from the new
        // list.
        eventTree.setModel(eventTreeBuilder.rebuild(enabledEvents));
    }

    public void setEventList(final DiagramModel dpnl,
            final List<Transition> enabledEvents) {
        eventTreeBuilder = new EventTreeBuilder(enabledEvents, dpnl);
        eventTree.setModel(eventTreeBuilder.buildModel());
    }

    public void setTransitionModel(final DiagramModelHolder p) {
        // Builds a fresh model from the holder and installs it, discarding the editor tree's
        // expansion state.
        treeModel = transitionBuilder.buildModel(p);
        editorTree.setModel(treeModel);
    }

    JTabbedPane getTabs() {
        return tabs;
    }

    public void enableSimulationTab() {
        // Index 1 is the Simulation tab and index 0 the Editor tab, in the order initComponents
        // adds them.
        tabs.setEnabledAt(1, true);
    }

    public void disableSimulationTab() {
        tabs.setEnabledAt(1, false);
    }

    public void showSimulationTab() {
        // Locks the Editor tab while selecting Simulation.
        tabs.setEnabledAt(0, false);
        tabs.setSelectedIndex(1);
    }

    public DefaultTreeModel getTreeModel() {
        return treeModel;
    }

    public TransitionTreeBuilder getTransitionBuilder() {
        return transitionBuilder;
    }

    private void initComponents() {

        tabs = new JTabbedPane();
        simulatorPanel = new JScrollPane();
        editorTree = new JTree();
        panelSimulation = new JPanel();
        eventScrollPane = new JScrollPane();
        eventTree = new JTree();
        controlPanel = new JPanel();
        startStopSimulator = new JCheckBox();
        startButton = new JToggleButton();
        ratioPanel = new JPanel();
        labelRatio = new JLabel();
        ratioField = new JFormattedTextField();

        setLayout(new BorderLayout());

        // Placeholder models until setup and setEventList install the real ones.
        DefaultMutableTreeNode treeNode1 = new DefaultMutableTreeNode("root");
        editorTree.setModel(new DefaultTreeModel(treeNode1));

        simulatorPanel.setViewportView(editorTree);

        tabs.addTab("Editor", simulatorPanel);

        panelSimulation.setLayout(new GridBagLayout());

        eventScrollPane.setBorder(null);
        eventScrollPane.setMinimumSize(new Dimension(81, 69));

        DefaultMutableTreeNode treeNode2 = new DefaultMutableTreeNode("root");
        eventTree.setModel(new DefaultTreeModel(treeNode2));
        eventTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                handleEventClick(evt);
            }
        });
        eventScrollPane.setViewportView(eventTree);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // Weights of 1.0 give the event list all spare space; the control and ratio rows below
        // keep their preferred size.
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        panelSimulation.add(eventScrollPane, gridBagConstraints);

        controlPanel.setLayout(new GridBagLayout());

        startStopSimulator.setText("Activate Timers");
        startStopSimulator.setToolTipText("Activate Automatic Timer Simulation");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        controlPanel.add(startStopSimulator, gridBagConstraints);
        startStopSimulator.getAccessibleContext().setAccessibleName("With Timers");
        startStopSimulator.getAccessibleContext().setAccessibleDescription("Activate Timer Simulation");

        startButton.setText("Start");
        startButton.setActionCommand("");
        startButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onStartToggle(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        controlPanel.add(startButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        panelSimulation.add(controlPanel, gridBagConstraints);

        ratioPanel.setLayout(new GridBagLayout());

        labelRatio.setHorizontalAlignment(SwingConstants.LEFT);
        labelRatio.setText("Timer Ratio 1:");
        labelRatio.setHorizontalTextPosition(SwingConstants.LEFT);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        ratioPanel.add(labelRatio, gridBagConstraints);

        // The formatter parses the text into a Number value, which onRatioChanged reads; the
        // pattern shows the value without decimals.
        NumberFormatter formatter = new NumberFormatter(new DecimalFormat("###"));
        ratioField.setFormatterFactory(new DefaultFormatterFactory(formatter));

        ratioField.setText("10");
        ratioField.setToolTipText("Ratio to slow down timers");
        // Fires when Enter commits the field.
        ratioField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onRatioChanged(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        ratioPanel.add(ratioField, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        panelSimulation.add(ratioPanel, gridBagConstraints);

        tabs.addTab("Simulation", panelSimulation);

        add(tabs, BorderLayout.CENTER);

        tabs.getAccessibleContext().setAccessibleName("Simulation");
    }

    /**
     * Row 0 is the root, which holds no EventNode, so it is skipped along with clicks outside any
     * row. A left click fires the event text in the controller; a right click offers to copy that
     * text instead. A CodegenException from firing is logged and the click is otherwise dropped.
     */
    private void handleEventClick(final java.awt.event.MouseEvent evt) {
        try {
            final int row = eventTree.getRowForLocation(evt.getX(), evt.getY());
            if (row == -1)
                return;
            if (row == 0)
                return;

            final String target = getEventText(evt);
            if (SwingUtilities.isLeftMouseButton(evt)) {
                controller.fireEvent(target);
            } else if (SwingUtilities.isRightMouseButton(evt)) {
                popupMenu = new JPopupMenu();
                copyItem = new JMenuItem("Copy Event Text");
                popupMenu.add(copyItem);
                copyItem.addMouseListener(new MouseAdapter() {

                    @Override
                    public void mouseReleased(MouseEvent e) {
                        if (target != null) {
                            final StringSelection selection = new StringSelection(target);
                            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
                        }
                    }
                });

                popupMenu.show((JComponent) evt.getSource(), evt.getX(), evt.getY());
            }
        } catch (CodegenException ex) {
            Logger.getLogger(SimulationPanel.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Rebuilds the text the controller expects from the clicked EventNode's transition: event go
     * with guard x>1 becomes "go[x>1]", and a null or empty guard leaves just "go". Unlike
     * EventTreeBuilder's key, no colon or newline is added.
     */
    protected String getEventText(final java.awt.event.MouseEvent evt) {
        final TreePath path = eventTree.getPathForLocation(evt.getX(), evt.getY());
        final DefaultMutableTreeNode solveNode = (DefaultMutableTreeNode) path.getLastPathComponent();
        final Transition trans = ((EventNode) solveNode.getUserObject()).transition;
        String event = trans.getEvent();
        String guard = trans.getGuard();
        if (guard != null && (guard.length() != 0)) {
            event += "[" + guard + "]";
        }
        return event;

    }

    /**
     * The toggle's new state picks the branch. While running, the timer checkbox is disabled so
     * timer mode cannot change mid-run, and the event list is enabled so clicks can fire events;
     * stopping reverses all three.
     */
    private void onStartToggle(final ActionEvent evt) {
        boolean selected = startButton.getModel().isSelected();
        boolean timers = startStopSimulator.getModel().isSelected();

        if (selected) {
            startStopSimulator.setEnabled(false);
            startButton.setText("Stop");
            controller.startSimulation(timers);
            eventTree.setEnabled(true);
        } else {
            controller.stopSimulation(selected);
            startStopSimulator.setEnabled(true);
            startButton.setText("Start");
            eventTree.setEnabled(false);
        }
    }

    /**
     * Uses the field's committed value, cut to an int with intValue, as the timer ratio.
     */
    private void onRatioChanged(final ActionEvent evt) {
        int ratio = ((Number) ratioField.getValue()).intValue();
        controller.setTimerRatio(ratio);

    }

    private JScrollPane simulatorPanel;
    private JTree editorTree;
    private JPanel panelSimulation;
    private JPanel controlPanel;
    private JPanel ratioPanel;
    private javax.swing.JToggleButton startButton;
    private javax.swing.JCheckBox startStopSimulator;
    private javax.swing.JFormattedTextField ratioField;
    private javax.swing.JLabel labelRatio;
    private javax.swing.JScrollPane eventScrollPane;
    private javax.swing.JTree eventTree;
    private JTabbedPane tabs;

    /**
     * Searches the editor tree for the first STATE or CHOICE node whose name equals stateName and
     * selects it; if none matches the selection is left as it was. depthFirstEnumeration visits
     * children before their parents, so a nested node wins over an outer one with the same name.
     * Every node's user object is cast to EditorTreeNode.
     */
    public void selectState(String stateName) {
        TreePath path = null;
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) this.editorTree.getModel().getRoot();
        DefaultMutableTreeNode found = null;
        Enumeration enu1 = root.depthFirstEnumeration();
        while (enu1.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) enu1.nextElement();
            EditorTreeNode nodeInfo = (EditorTreeNode) node.getUserObject();
            if (nodeInfo.getType() == EditorTreeNode.NodeType.STATE) {
                Vertex state = nodeInfo.getState();
                if (state != null && state.getName() != null && state.getName().equals(stateName)) {
                    found = node;
                    break;
                }
            } else if (nodeInfo.getType() == EditorTreeNode.NodeType.CHOICE) {
                Choice choice = nodeInfo.getChoice();
                if (choice.getName() != null && choice.getName().equals(stateName)) {
                    found = node;
                    break;
                }
            }
        }
        if (null != found) {
            TreeNode[] nodes = found.getPath();
            path = new TreePath(nodes);
            this.editorTree.setSelectionPath(path);
        }
    }

    public void applyRatio(final int ratio) {

    }

    /**
     * Builds an HTML text with one line per transition in the form source->target : event, looking
     * up both ends by name in the model, or a single "No remaining transitions" line for an empty
     * list.
     */
    public final void describeRemaining(java.util.List<Transition> sm,
            DiagramModel model) {
        Iterator<Transition> iterator = sm.iterator();
        String result;
        if (sm.isEmpty()) {
            result = "<HTML>No remaining transitions<br/>";
        } else {
            result = "<HTML>Remaining transitions:<br/>";
            while (iterator.hasNext()) {
                Transition m = iterator.next();
                Object source = model.findAnyNodeByName(m.getSource());
                Object target = model.findAnyNodeByName(m.getTargetId());
                result += source + "->" + target + " : " + m.getEvent()
                        + "<br/>";

            }
        }
        result += "</HTML>";
    }

}
