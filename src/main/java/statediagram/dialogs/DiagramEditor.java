/*
 * Builds the main window around one shared DiagramModelHolder and acts as the controller that the
 * tree, the property panels, the dialogs and the diagram panels call back. Edits flow through
 * markChanged, which records an undo step, refreshes the event overview and redraws; structural
 * reloads go through reloadDiagram instead. Every redraw exports the model to DOT using the
 * current StateChartExecutor and draw mode, then renders it with Graphviz into an image for the
 * main panel and for each open region panel. A simulation replaces the executor and receives
 * events from expired timers or UDP messages, and all of these reach fireEvent on the Swing event
 * thread. setModel and then openFile must run before any edit, because openFile creates the undo
 * engine.
 */
package statediagram.dialogs;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.fife.ui.rsyntaxtextarea.SyntaxConstants;

import codegen.CodegenConfig;
import codegen.CodegenException;
import statediagram.drawer.DiagramExporter;
import statediagram.eventview.EventOverviewPanel;
import statediagram.io.xml.StateChartXmlWriter;
import statediagram.model.DiagramModel;
import statediagram.model.EventSourceMapper;
import statediagram.model.SubState;
import statediagram.model.Transition;
import statediagram.model.Vertex;
import statediagram.model.tree.SimulationPanel;
import statediagram.model.tree.TransitionTreeBuilder;
import statediagram.simulator.DiagramPanel;
import statediagram.simulator.GraphvizRenderer;
import statediagram.simulator.MulticastPeer;
import statediagram.simulator.UdpReceiver;
import statediagram.simulator.json.StateWithCoordinates;
import statediagram.timer.StateChartExecutor;
import statediagram.timer.Timer;
import statediagram.timer.TimerCommandParser;

/**
 * The main window of the editor and the graphical simulator. It hosts the state tree, the
 * diagram view, the property views and the console, and is the controller they call back.
 */
public class DiagramEditor extends JFrame implements SyntaxStyleInfo {

	private static final long serialVersionUID = 1L;

	public enum WindowMode {SIMULATION, EDITOR}

	/**
	 * Fixed at construction; it decides the title, whether the UDP receiver starts, and whether
	 * openFile shows only the simulation tab.
	 */
	private final WindowMode mode;
	/**
	 * Path of the loaded file, or null; onSave writes to it, and asks for a path while it is null.
	 */
	private String inFile;

	/** The model holder shared by the state tree, its renderer, editor and transfer handler. */
	private final DiagramModelHolder holder = new DiagramModelHolder();

	private final SimulationPanel simulationPanel = new SimulationPanel();
	private final JScrollPane diagramScroll = new JScrollPane();
	private final DiagramPanel diagramPanel = new DiagramPanel(diagramScroll, this);
	private final JTabbedPane diagramTabs = new JTabbedPane();
	/**
	 * Open region tabs keyed by their SubState; the main diagram panel is not in this map.
	 */
	private final Map<SubState, DiagramPanel> regionPanels = new HashMap<SubState, DiagramPanel>();
	private final ConsolePanel console = new ConsolePanel();
	private final PropertiesPanel propertiesPanel = new PropertiesPanel();
	private final StatePropertiesPanel statePropertiesPanel = new StatePropertiesPanel();
	private final CardLayout propertyCards = new CardLayout();
	private final JPanel propertyPanel = new JPanel(propertyCards);
	private final EventOverviewPanel eventOverview = new EventOverviewPanel();
	private final JButton undoButton = new JButton("Undo");
	private final JButton redoButton = new JButton("Redo");
	private final JLabel statusLabel = new JLabel(" ");
	private final JLabel regionLabel = new JLabel("Main");

	private final GraphvizRenderer renderer;
	private DiagramExporter exporter;
	private UndoRedoEngine undoRedo;
	/**
	 * Replaced on every redraw outside a simulation and at each simulation start, so no run reuses
	 * another run's state.
	 */
	private StateChartExecutor executor = new StateChartExecutor();
	private DiagramExporter.DrawMode drawMode = DiagramExporter.DrawMode.DEFAULT;
	/**
	 * The DOT text last exported for the main diagram only; region panels do not change it.
	 */
	private String dotText = "";

	private boolean simulationRunning = false;
	/**
	 * Non-null only while a simulation runs with timers; it scans action output for timer commands
	 * and holds the running timers.
	 */
	private TimerCommandParser timerParser = null;
	private javax.swing.Timer tickTimer = null;
	/**
	 * Tick delay multiplier: each tick lasts Timer.MS_PER_TICK times this value, so a value of 2
	 * runs simulated time at half the speed of 1.
	 */
	private int timerRatio;

	public DiagramEditor(WindowMode mode, String outFile, String inFile, String configPath) {
		super(mode == WindowMode.SIMULATION ? "Statechart Simulator" : "Statechart Editor");
		this.mode = mode;
		this.inFile = inFile;
		// Closing this window ends the whole application.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		renderer = new GraphvizRenderer(CodegenConfig.getInstance().getDotPath());
		// the DPI level is kept in the config by the renderer's zoom steps
		renderer.setDpiLevel(CodegenConfig.getInstance().getRecursionLimit());
		// If the DOT exporter cannot be created, exporter stays null; renderPanel then draws
		// nothing and selectVertex skips marking the state, but the window still opens.
		try {
			exporter = new DiagramExporter(DiagramExporter.DrawerType.DOT);
		} catch (Exception e) {
			console.printError(e.getMessage());
		}
		// The starting ratio for simulation timers; setTimerRatio changes it later.
		timerRatio = CodegenConfig.getInstance().getTimerRatioDefault();
		// a state's export to the clipboard, a region or a drag keeps its inner transitions
		CodegenConfig.getInstance().enableTransitionsIntoStartStates();

		// the state tree asks for the tree panel while it is built, so the panel must exist first
		simulationPanel.setup(this, holder);
		propertiesPanel.setSettings(this);
		statePropertiesPanel.setController(this);
		console.setConfigPath(configPath);
		console.setLanguage(CodegenConfig.getInstance().getLanguage().toString());

		// the diagram panel reads its size from its image, so it needs one before it is laid out
		diagramPanel.setSourceImage(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
		diagramScroll.setViewportView(diagramPanel);
		diagramTabs.addTab("Diagram", diagramScroll);

		// The three property cards are switched by name: "empty" by clearStateView, "state" by
		// selectVertex and "transition" by selectTransition.
		propertyPanel.add(new JPanel(), "empty");
		propertyPanel.add(new JScrollPane(statePropertiesPanel), "state");
		propertyPanel.add(propertiesPanel, "transition");
		JTabbedPane bottomTabs = new JTabbedPane();
		bottomTabs.addTab("Properties", propertyPanel);
		bottomTabs.addTab("Events", eventOverview);
		bottomTabs.addTab("Console", console);

		JSplitPane rightSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, diagramTabs, bottomTabs);
		// The diagram tabs get 70 percent of any extra height when the split is resized, and the
		// lower tabs get 30 percent.
		rightSplit.setResizeWeight(0.7);
		rightSplit.setDividerLocation(520);
		JSplitPane mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, simulationPanel, rightSplit);
		mainSplit.setDividerLocation(300);

		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		undoButton.addActionListener(evt -> onUndo());
		redoButton.addActionListener(evt -> onRedo());
		JButton codeButton = new JButton("Code Editor");
		codeButton.addActionListener(evt -> onCodeEditor());
		JButton saveButton = new JButton("Save");
		saveButton.addActionListener(evt -> onSave());
		toolBar.add(undoButton);
		toolBar.add(redoButton);
		toolBar.add(codeButton);
		toolBar.add(saveButton);

		JPanel statusBar = new JPanel(new BorderLayout());
		statusBar.add(statusLabel, BorderLayout.CENTER);
		statusBar.add(regionLabel, BorderLayout.EAST);

		getContentPane().add(toolBar, BorderLayout.NORTH);
		getContentPane().add(mainSplit, BorderLayout.CENTER);
		getContentPane().add(statusBar, BorderLayout.SOUTH);
		setSize(new Dimension(1200, 800));

		// Only the simulator listens for events over UDP, and it starts listening as soon as the
		// window is built.
		if (mode == WindowMode.SIMULATION)
			startEventReceiver();
	}

	public void setModel(DiagramModel model) {
		// Only swaps the held model; nothing is redrawn until openFile or reloadDiagram runs.
		holder.setModel(model);
	}

	/**
	 * Shows the model held by the window: project label, tree, diagram, event overview, and a new
	 * undo history. The simulator shows only its simulation tab.
	 */
	public void openFile(String path) {
		inFile = path;
		setTitle(getTitle() + " - " + (path == null ? "untitled" : path));
		console.setProjectFile(path == null ? "" : path);
		// The first call creates the undo engine with the current model as its base; later calls
		// reset the history to the newly held model, so setModel must come first.
		if (undoRedo == null)
			undoRedo = new UndoRedoEngine(holder.getModel(), undoButton, redoButton);
		else
			undoRedo.reset(holder.getModel());
		reloadDiagram(holder.getModel());
		simulationPanel.resetEditor();
		if (mode == WindowMode.SIMULATION)
			simulationPanel.showSimulationTab();
	}

	/**
	 * A tree edit reports itself here: the step is recorded and drawn.
	 */
	public void setStatus(String text) {
		markChanged(text);
	}

	public void showStatus(String text) {
		// Same as setStatus, so a status message here also records an undo step and redraws.
		setStatus(text);
	}

	public TransitionTreeBuilder getTreePanel() {
		return simulationPanel.getTransitionBuilder();
	}

	public DefaultTreeModel getTreeModel() {
		return simulationPanel.getTreeModel();
	}

	public void refreshNode(DefaultMutableTreeNode node) {
		simulationPanel.refreshNode(node);
	}

	/**
	 * Shows the state in the property view and, outside a simulation, marks it in the diagram.
	 */
	public void selectVertex(Vertex v, boolean redraw) {
		// The property view switches even during a simulation; only the diagram redraw is
		// suppressed there.
		statePropertiesPanel.loadState(v);
		propertyCards.show(propertyPanel, "state");
		if (exporter != null)
			exporter.setSelectedState(v);
		if (redraw && !simulationRunning) {
			// SELECTED_STATE stays in effect for later redraws until setDrawMode, startSimulation
			// or stopSimulation changes it.
			drawMode = DiagramExporter.DrawMode.SELECTED_STATE;
			refreshView();
		}
	}

	public void selectTransition(Transition t) {
		propertiesPanel.setTransition(t);
		propertyCards.show(propertyPanel, "transition");
	}

	/**
	 * Brings the region's diagram tab to the front, if the region has one.
	 */
	public void setActiveRegion(SubState region) {
		DiagramPanel panel = regionPanels.get(region);
		if (panel != null) {
			// The panel sits in a JViewport inside its JScrollPane, and the scroll pane is the tab
			// component, hence the two getParent calls; the title is refreshed so that a renamed
			// region shows its current name.
			int i = diagramTabs.indexOfComponent(panel.getParent().getParent());
			diagramTabs.setTitleAt(i, region.getRegionName());
			diagramTabs.setSelectedIndex(i);
		}
	}

	public void setRegionLabel(String label) {
		regionLabel.setText(label);
	}

	public void openRegionTab(SubState region) {
		JScrollPane scroll = new JScrollPane();
		DiagramPanel panel = new DiagramPanel(scroll, this);
		// A 1x1 placeholder image gives the panel a size until renderPanel supplies the real
		// diagram.
		panel.setSourceImage(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
		scroll.setViewportView(panel);
		regionPanels.put(region, panel);
		diagramTabs.addTab(region.getRegionName(), scroll);
		// The new tab is rendered right away with the current executor and draw mode.
		renderPanel(panel, region);
	}

	public void closeRegionTab(SubState region) {
		DiagramPanel panel = regionPanels.remove(region);
		// A region without an open tab is ignored.
		if (panel == null)
			return;
		for (int i = 0; i < diagramTabs.getTabCount(); i++) {
			// Every tab is a JScrollPane, so the region's tab is found by the identity of its
			// viewport's view.
			if (((JScrollPane) diagramTabs.getComponentAt(i)).getViewport().getView() == panel) {
				diagramTabs.removeTabAt(i);
				break;
			}
		}
	}

	public void setDrawMode(DiagramExporter.DrawMode mode) {
		drawMode = mode;
		refreshView();
	}

	/**
	 * Rebuilds the tree (keeping its open rows), the event overview and the diagrams after a
	 * structural change.
	 */
	public void reloadDiagram(DiagramModel model) {
		holder.setModel(model);
		simulationPanel.refresh(model);
		// The event overview is rebuilt from the whole model each time, the same way markChanged
		// does it.
		eventOverview.populate(new EventSourceMapper().sourceStatesByEvent(model, false));
		refreshView();
	}

	/**
	 * Called after a drag and drop moved an element.
	 */
	public void refreshModel(DiagramModel model) {
		reloadDiagram(model);
	}

	public void refreshView() {
		// Outside a simulation, each redraw starts a fresh executor in its initial configuration;
		// during a simulation the running executor's active states are drawn instead.
		if (!simulationRunning)
			startExecutor();
		// The main panel is drawn first, then every open region panel, each with its own SubState
		// as the model.
		renderPanel(diagramPanel, holder.getModel());
		for (Map.Entry<SubState, DiagramPanel> e : regionPanels.entrySet())
			renderPanel(e.getValue(), e.getKey());
	}

	public void clearStateView() {
		propertyCards.show(propertyPanel, "empty");
	}

	public void markVertexChanged(Vertex v, String desc) {
		markChanged(desc);
	}

	public void markTransitionChanged(Transition t, String desc) {
		markChanged(desc);
	}

	private void markChanged(String desc) {
		// The step is recorded before the redraw, and its description also appears in the status
		// bar.
		undoRedo.record(holder.getModel(), desc);
		statusLabel.setText(desc);
		eventOverview.populate(new EventSourceMapper().sourceStatesByEvent(holder.getModel(), false));
		refreshView();
	}

	/**
	 * Edits the state in a StateDialog; true when the user changed it.
	 */
	public boolean editState(Vertex v) {
		// The sibling names include the edited state's own name; StateDialog accepts that name
		// because loadState remembers it as the original.
		List<String> siblings = new ArrayList<String>();
		if (v.getContainer() != null)
			for (Vertex s : v.getContainer().getChildren())
				siblings.add(s.getName());
		StateDialog dialog = new StateDialog(this, true, siblings,
				v.getContainer() == null ? "" : v.getContainer().getNote(), holder.getModel().getStateNames());
		dialog.loadState(v);
		dialog.setParentTitle(v.getContainer() == null ? "" : v.getContainer().getTitle());
		dialog.setEditor(this);
		dialog.setTitle("Edit state");
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
		if (dialog.isCancelled())
			return false;

		// The rename goes through the element that holder.findElement returns for the state's
		// label, before the other fields are copied over.
		holder.findElement(v.getLabel()).renameNode(v, dialog.getStateName());
		// Each action is cleared and then set from the dialog, so the dialog text replaces the old
		// code instead of being added to it.
		v.clearEntryAction();
		v.addEntryAction(dialog.getEntryAction());
		v.clearDoAction();
		v.addDoAction(dialog.getDoAction());
		v.clearExitAction();
		v.addExitAction(dialog.getExitAction());
		v.setComment(dialog.getDescription());
		String color = dialog.getFillColor();
		// An empty colour field falls back to the configured state fill colour, so the state
		// always gets a colour title.
		v.setTitle(color.isEmpty() ? CodegenConfig.getInstance().getStateFillColor() : color);
		// Maps the history combo index: 2 is deep, 1 is flat, and anything else is no history.
		if (dialog.getHistoryType() == 2)
			v.setHistory(Vertex.HistoryType.DEEP);
		else if (dialog.getHistoryType() == 1)
			v.setHistory(Vertex.HistoryType.FLAT);
		else
			v.setHistory(Vertex.HistoryType.NO);
		return true;
	}

	/**
	 * Edits the notes of the state in a NotesDialog; true when OK was pressed.
	 */
	public boolean editNotes(Vertex v) {
		NotesDialog dialog = new NotesDialog(this, true);
		dialog.setNotes(v.getComment());
		dialog.setTitle("Notes of " + v.getName());
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
		if (!dialog.isConfirmed())
			return false;
		v.setComment(dialog.getNotes());
		return true;
	}

	/**
	 * Edits the transition in a TransitionDialog; true when the user changed it. The destination
	 * is one of the given qualified names.
	 */
	public boolean editTransition(Transition t, List<String> names, boolean lockSource, String guard, int selectedIndex) {
		TransitionDialog dialog = new TransitionDialog(this, true, names, lockSource);
		dialog.loadTransition(t, guard, selectedIndex);
		dialog.setEditor(this);
		dialog.setTitle("Edit transition");
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
		if (dialog.isCancelled())
			return false;

		// With lockSource set, the trigger is not read back from the dialog, so the transition
		// keeps its event.
		if (!lockSource)
			t.setEvent(dialog.getTrigger());
		t.setGuard(dialog.getGuard());
		t.setAction(dialog.getAction());
		t.setNotation(dialog.getLabel());
		// The choice "Auto" is stored as an empty string; any other id is stored as given.
		t.setOwner(dialog.getSourceId().equals("Auto") ? "" : dialog.getSourceId());
		t.setComment(dialog.getDestinationId().equals("Auto") ? "" : dialog.getDestinationId());
		// The destination is resolved by qualified name in the element found for the transition's
		// id; if no state matches, the target is left unchanged.
		Vertex destination = holder.findElement(t.getId()).getVertexByQualifiedName(dialog.getDestination());
		if (destination != null)
			t.setTargetId(destination.getLabel());
		return true;
	}

	/**
	 * Sends the event (text as shown in the event list, e.g. "ev[guard]") to the running
	 * simulation and redraws. Timer commands in the executed actions are run.
	 */
	public void fireEvent(String event) throws CodegenException {
		// Without a running simulation the event is only logged, so UDP messages and ticks that
		// arrive between runs are dropped.
		if (!simulationRunning) {
			console.printLine("Simulation not started, event ignored: " + event);
			return;
		}
		// processEvent returns the output of the actions the step executed; an empty string means
		// none of them produced output.
		String output = executor.processEvent(event);
		console.printLine("Event " + event + " -> active states " + executor.getActiveStateNames());
		if (!output.isEmpty())
			console.printLine(output);
		// The output is scanned for timer commands only when timers are enabled, and the parser's
		// report goes to the console as info.
		if (timerParser != null)
			console.printInfo(timerParser.processScript(output));
		// The event list is refreshed to the transitions enabled in the new configuration, and
		// then the diagram is redrawn.
		updateSimulationView();
	}

	public void startSimulation(boolean timers) {
		try {
			// A new executor for each run, so no active states carry over from an earlier
			// simulation; the output of the initial step can already contain timer commands.
			executor = new StateChartExecutor();
			String output = executor.run(holder.getModel().getRoot().getRoot(), holder.getModel());
			// The flag is set only after run succeeds; on a CodegenException the simulation stays
			// stopped and the error goes to the console.
			simulationRunning = true;
			drawMode = DiagramExporter.DrawMode.SIMULATION;
			console.printLine("Simulation started, active states " + executor.getActiveStateNames());
			if (timers) {
				timerParser = new TimerCommandParser();
				console.printInfo(timerParser.processScript(output));
				// The Swing timer calls onTick on the event thread, so ticks and UDP events never
				// run fireEvent at the same time.
				tickTimer = new javax.swing.Timer(Timer.MS_PER_TICK * timerRatio, evt -> onTick());
				tickTimer.start();
			}
			simulationPanel.setEventList(holder.getModel(), enabledEvents());
			updateSimulationView();
		} catch (CodegenException e) {
			console.printError(e.getMessage());
		}
	}

	public void stopSimulation(boolean b) {
		// Stopping clears the timers and returns to DEFAULT drawing; the refreshView that follows
		// draws a fresh executor's initial configuration.
		if (tickTimer != null)
			tickTimer.stop();
		tickTimer = null;
		timerParser = null;
		simulationRunning = false;
		drawMode = DiagramExporter.DrawMode.DEFAULT;
		console.printLine("Simulation stopped");
		refreshView();
	}

	public void setTimerRatio(int ratio) {
		timerRatio = ratio;
		// A running tick timer picks up the new delay at once; otherwise the ratio is used at the
		// next startSimulation.
		if (tickTimer != null)
			tickTimer.setDelay(Timer.MS_PER_TICK * ratio);
	}

	/**
	 * One timer tick: every running timer counts down, and the events of expired timers are fired.
	 */
	private void onTick() {
		// A tick queued before stopSimulation can still arrive; with no parser it does nothing.
		if (timerParser == null)
			return;
		// Expired events are gathered first and fired after the loop, so every timer has ticked
		// once before fireEvent runs any timer commands.
		List<String> expired = new ArrayList<String>();
		for (Timer t : timerParser.timers.values()) {
			String event = t.tick();
			// A non-empty result from tick is taken as the event of a timer that has just expired.
			if (!event.isEmpty())
				expired.add(event);
		}
		for (String event : expired) {
			try {
				// A failing event is reported, and the remaining expired events are still fired.
				fireEvent(event);
			} catch (CodegenException e) {
				console.printError(e.getMessage());
			}
		}
	}

	private List<Transition> enabledEvents() throws CodegenException {
		return executor.collectEnabledEdges(DiagramModel.ResolveMode.RESOLVE_TRANS2_CHOICES);
	}

	private void updateSimulationView() throws CodegenException {
		simulationPanel.updateEventList(holder.getModel(), enabledEvents());
		refreshView();
	}

	public void setTopDownLayout(DiagramPanel panel) {
		// The layout direction is kept in the modified flag of the model shown by the panel: false
		// here, true in setLeftRightLayout.
		modelOf(panel).setModified(false);
		refreshView();
	}

	public void setLeftRightLayout(DiagramPanel panel) {
		modelOf(panel).setModified(true);
		refreshView();
	}

	private DiagramModel modelOf(DiagramPanel panel) {
		// A region panel maps back to its SubState, which serves as its model; any other panel,
		// such as the main one, gets the held model.
		for (Map.Entry<SubState, DiagramPanel> e : regionPanels.entrySet())
			if (e.getValue() == panel)
				return e.getKey();
		return holder.getModel();
	}

	public String getDotText() {
		return dotText;
	}

	public void selectState(String name) {
		simulationPanel.selectState(name);
	}

	/**
	 * The RSyntaxTextArea style of the configured language.
	 */
	@Override
	public String getSyntaxStyle() {
		// CPP and CPPX share the C++ style; any language not listed falls back to plain C.
		switch (CodegenConfig.getInstance().getLanguage()) {
		case CPP:
		case CPPX:
			return SyntaxConstants.SYNTAX_STYLE_CPLUSPLUS;
		case CSHARP:
			return SyntaxConstants.SYNTAX_STYLE_CSHARP;
		case JAVA:
			return SyntaxConstants.SYNTAX_STYLE_JAVA;
		case PYTHON:
			return SyntaxConstants.SYNTAX_STYLE_PYTHON;
		case LUA:
			return SyntaxConstants.SYNTAX_STYLE_LUA;
		case RUST:
			return SyntaxConstants.SYNTAX_STYLE_RUST;
		case SCXML:
			return SyntaxConstants.SYNTAX_STYLE_XML;
		default:
			return SyntaxConstants.SYNTAX_STYLE_C;
		}
	}

	/**
	 * A fresh executor in its initial configuration, for drawing outside a simulation.
	 */
	private void startExecutor() {
		executor = new StateChartExecutor();
		try {
			// Runs from the root's root state, and any failure is swallowed so that drawing
			// continues.
			executor.run(holder.getModel().getRoot().getRoot(), holder.getModel());
		} catch (Exception e) {
			// an incomplete model (e.g. no init transition yet) is still drawn
		}
	}

	private void renderPanel(DiagramPanel panel, DiagramModel model) {
		// Without an exporter nothing is drawn, and no message is given.
		if (exporter == null)
			return;
		try {
			// The exporter fills this list with the drawn states, and renderToImage receives it to
			// attach their coordinates before the panel gets it along with the image.
			List<StateWithCoordinates> states = new ArrayList<StateWithCoordinates>();
			String dot = exporter.exportDot(null, "", model, executor, drawMode, states);
			if (panel == diagramPanel)
				dotText = dot;
			// All panels share one renderer, so its DOT buffer is cleared and rebuilt as header,
			// body and footer for every panel.
			renderer.clearDotSource();
			renderer.appendDot(renderer.getGraphHeader());
			renderer.appendDot(dot);
			renderer.appendDot(renderer.getGraphFooter());
			BufferedImage image = renderer.renderToImage(renderer.getDotSource(), states);
			// With no image, the panel keeps its previous picture and states.
			if (image != null) {
				panel.setSourceImage(image);
				panel.setStates(states);
			}
		} catch (Exception e) {
			// A failure is reported to the console, and refreshView still goes on to draw the
			// other panels.
			console.printError("Can't render the diagram: " + e.getMessage());
		}
	}

	private void onUndo() {
		// undo returns null when there is nothing to undo, and nothing changes then.
		DiagramModel model = undoRedo.undo();
		if (model != null) {
			reloadDiagram(model);
			statusLabel.setText("Undo");
		}
	}

	private void onRedo() {
		try {
			// Any exception from redo or from the reload is caught and reported, and the status
			// text stays as it was.
			reloadDiagram(undoRedo.redo());
			statusLabel.setText("Redo");
		} catch (Exception e) {
			console.printError("Redo failed: " + e.getMessage());
		}
	}

	/**
	 * Edits the machine code: header, action, post-action and stateclass header code. The
	 * StateChartXmlWriter keeps them in the model as note, description, name and footer.
	 */
	private void onCodeEditor() {
		DiagramModel model = holder.getModel();
		// The dialog gets the file name without its directory, or an empty string for an unsaved
		// model.
		CodeEditorDialog dialog = new CodeEditorDialog(this, true, model, inFile == null ? "" : new File(inFile).getName());
		dialog.setLanguage(CodegenConfig.getInstance().getLanguage());
		dialog.setSyntaxStyle(this);
		dialog.setHeaderCode(model.getNote());
		dialog.setActionCode(model.getDescription());
		dialog.setPostActionCode(model.getName());
		dialog.setCppHeaderCode(model.getFooter());
		// The additional state includes are kept in the configuration, not in the model.
		dialog.setHHeaderCode(CodegenConfig.getInstance().getAdditionalIncludesStates());
		dialog.setTitle("Code Editor");
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
		if (dialog.isCancelled())
			return;
		model.setNote(dialog.getHeaderCode());
		model.setDescription(dialog.getActionCode());
		model.setName(dialog.getPostActionCode());
		model.setFooter(dialog.getCppHeaderCode());
		CodegenConfig.getInstance().setAdditionalIncludesStates(dialog.getHHeaderCode());
		// Recorded as an undo step like any other edit.
		markChanged("Code Editor");
	}

	/**
	 * Writes the model in the tool's XML to the file it was opened from (asked for when there
	 * is none).
	 */
	private void onSave() {
		if (inFile == null) {
			JFileChooser chooser = new JFileChooser();
			// Cancelling the chooser leaves inFile null and saves nothing.
			if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
				return;
			// The chosen path is kept, so later saves go there without asking.
			inFile = chooser.getSelectedFile().getPath();
		}
		try {
			DiagramModel model = holder.getModel();
			StateChartXmlWriter writer = new StateChartXmlWriter();
			String xml = writer.toXmlString(writer.buildDocument(model, model.getNote(), model.getDescription(), model.getFooter()));
			// The bytes use the configured encoding, and Files.write replaces the file if it
			// already exists.
			Files.write(new File(inFile).toPath(), xml.getBytes(CodegenConfig.getInstance().encoding));
			statusLabel.setText("Saved " + inFile);
		} catch (Exception e) {
			// Errors appear in a dialog, and the status bar keeps its old text.
			JOptionPane.showMessageDialog(this, "Can't save " + inFile + ": " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Listens on the configured UDP port (or multicast group) and fires each received text as an
	 * event, as a click in the event list does.
	 */
	private void startEventReceiver() {
		final int port = CodegenConfig.getInstance().getUdpPort();
		console.setPort(port);
		// The loop blocks on each receive in this background thread and ends only when an
		// exception escapes, which is then reported once on the event thread.
		Thread thread = new Thread(() -> {
			try {
				if (CodegenConfig.getInstance().isMulticastUdpConnection()) {
					MulticastPeer peer = new MulticastPeer(port, CodegenConfig.getInstance().getMulticastAddress());
					while (true) {
						peer.prepareReceive();
						dispatchReceived(peer.receive());
					}
				} else {
					UdpReceiver receiver = new UdpReceiver(port);
					while (true) {
						receiver.createPacket();
						dispatchReceived(receiver.receiveMessage());
					}
				}
			} catch (Exception e) {
				SwingUtilities.invokeLater(() -> console.printError("Can't receive events on UDP port " + port + ": " + e.getMessage()));
			}
		}, "UDP events");
		// As a daemon thread, the receiver does not keep the JVM running after the window closes.
		thread.setDaemon(true);
		thread.start();
	}

	private void dispatchReceived(String text) {
		// Trimming drops surrounding whitespace and line ends, so "  go\n" fires "go", and a blank
		// packet is ignored.
		final String event = text.trim();
		if (event.isEmpty())
			return;
		// fireEvent touches Swing components and the executor, so it is handed to the event thread
		// instead of running on the receiver thread.
		SwingUtilities.invokeLater(() -> {
			try {
				fireEvent(event);
			} catch (CodegenException e) {
				console.printError(e.getMessage());
			}
		});
	}
}
