/*
 * Launches codegen.Main inside the test JVM, finds the editor or simulator window it shows, and
 * drives that window's Swing UI from the test thread. Every read or action on components goes
 * through edt, which runs it on the event dispatch thread and waits for it. Commands that may open
 * a modal dialog are queued with invokeLater, so the test thread stays free to poll for the
 * dialog, fill its named fields and click its buttons. Assertions read the tree's node texts, the
 * DOT text, the console output and the saved XML. Each test disposes the windows it opened.
 */
package statediagram.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import codegen.CodegenConfig;
import codegen.Main;
import statediagram.model.tree.StateTree;
import statediagram.simulator.DiagramPanel;
import statediagram.simulator.EventNode;
import statediagram.simulator.json.StateWithCoordinates;

/**
 * Drives the editor window (-E) as a user does: the tree, its popup commands and their dialogs,
 * inline rename, clipboard copy/paste, undo/redo, the code editor and saving. Runs under Xvfb.
 */
public class DiagramEditorTest {

	/**
	 * Gives each test a fresh directory that is deleted afterwards; the editor saves back into the
	 * model file written there.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Tree rows show a transition as destination, colon, event and guard in brackets. So Idle's
	 * evGo transition appears as "Busy: evGo", and C0's else branch appears as "Idle: [else]". The
	 * &gt; is XML escaping for the guard x>0.
	 */
	static final String MODEL = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
			+ "<StateChart Version=\"1.0\">\n"
			+ "  <InitState Id=\"i0\"><Transition FromState=\"i0\" ToState=\"Idle\"/></InitState>\n"
			+ "  <State Name=\"Idle\"><Transition Event=\"evGo\" FromState=\"Idle\" ToState=\"Busy\"/></State>\n"
			+ "  <State Name=\"Busy\"><Transition Event=\"evCheck\" FromState=\"Busy\" ToState=\"C0\"/></State>\n"
			+ "  <ChoiceState Name=\"C0\" Id=\"C0\">\n"
			+ "    <Transition FromState=\"C0\" ToState=\"Idle\" Guard=\"else\"/>\n"
			+ "    <Transition FromState=\"C0\" ToState=\"Busy\" Guard=\"x&gt;0\"/>\n"
			+ "  </ChoiceState>\n"
			+ "  <State Name=\"Par\"><Region Name=\"R1\">\n"
			+ "    <InitState Id=\"i2\"><Transition FromState=\"i2\" ToState=\"P1\"/></InitState><State Name=\"P1\"/>\n"
			+ "  </Region></State>\n"
			+ "</StateChart>\n";

	/** Starts codegen.Main in this JVM (it parks its thread) and waits for its new window. */
	static DiagramEditor open(String... args) throws Exception {
		// Frames that already exist are excluded, so reopening a model in the same test returns
		// the new window and not the old one.
		List<Frame> before = new ArrayList<Frame>();
		for (Frame f : Frame.getFrames())
			before.add(f);
		Thread main = new Thread(() -> {
			try {
				Main.main(args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// As a daemon, the launched thread does not keep the JVM alive once the tests are done.
		main.setDaemon(true);
		main.start();
		// Polls 300 times at 100 ms, so it waits about 30 seconds before failing.
		for (int i = 0; i < 300; i++) {
			for (Frame f : Frame.getFrames())
				if (f instanceof DiagramEditor && f.isShowing() && !before.contains(f)) {
					edt(() -> null); // let openFile finish
					return (DiagramEditor) f;
				}
			Thread.sleep(100);
		}
		throw new AssertionError("no window");
	}

	/**
	 * Uses invokeAndWait, so the result is ready when the call returns, and an empty callable acts
	 * as a barrier behind earlier queued events. An Exception from the callable is rethrown on the
	 * test thread. An Error such as AssertionError is not caught here and comes out of
	 * invokeAndWait wrapped in an InvocationTargetException.
	 */
	static <T> T edt(Callable<T> c) throws Exception {
		AtomicReference<T> r = new AtomicReference<T>();
		AtomicReference<Exception> ex = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				r.set(c.call());
			} catch (Exception e) {
				ex.set(e);
			}
		});
		if (ex.get() != null)
			throw ex.get();
		return r.get();
	}

	/**
	 * Searches depth first in pre-order, and a matching container is both added and searched
	 * further. The cast is checked by isInstance, so get(0) is the first match in that order.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Component> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add((T) c);
			if (c instanceof Container)
				found.addAll(find((Container) c, type));
		}
		return found;
	}

	/**
	 * Matches on Component.getName, so a component without a name never matches.
	 */
	static <T extends Component> T find(Container root, Class<T> type, String name) {
		for (T c : find(root, type))
			if (name.equals(c.getName()))
				return c;
		throw new AssertionError("no " + name);
	}

	static AbstractButton button(Container root, String text) {
		for (AbstractButton b : find(root, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	/** Waits for a newly shown modal dialog of the given class. */
	static <T extends JDialog> T dialog(Class<T> type) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					return type.cast(w);
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog " + type.getSimpleName());
	}

	static StateTree tree(DiagramEditor ed) {
		return find(ed.getContentPane(), StateTree.class).get(0);
	}

	/**
	 * depthFirstEnumeration visits every node in post-order, collapsed ones included, so the
	 * result does not depend on which rows are expanded. The root comes last.
	 */
	static List<String> rows(JTree tree) throws Exception {
		return edt(() -> {
			List<String> l = new ArrayList<String>();
			Enumeration<?> e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
			while (e.hasMoreElements())
				l.add(((DefaultMutableTreeNode) e.nextElement()).getUserObject().toString());
			return l;
		});
	}

	/**
	 * The root's text is "root", which lets commands target the top level.
	 */
	static DefaultMutableTreeNode node(JTree tree, String text) throws Exception {
		return edt(() -> {
			Enumeration<?> e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
			while (e.hasMoreElements()) {
				DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
				if (n.getUserObject().toString().equals(text))
					return n;
			}
			throw new AssertionError("no tree node " + text);
		});
	}

	/** Selects the node and runs a popup command; dialogs it opens are driven by the caller. */
	static void command(StateTree tree, String nodeText, String command) throws Exception {
		// The selection is set synchronously so the queued action sees it. The action itself goes
		// through invokeLater because a command that shows a modal dialog stays inside
		// actionPerformed until the dialog closes, and invokeAndWait would block the test thread
		// there. Later edt calls are queued behind it.
		DefaultMutableTreeNode n = node(tree, nodeText);
		edt(() -> {
			tree.setSelectionPath(new TreePath(n.getPath()));
			return null;
		});
		SwingUtilities.invokeLater(() -> tree.actionPerformed(new ActionEvent(tree, 0, command)));
	}

	/**
	 * doClick runs the button's listeners before the call returns, so a dialog closed by OK is
	 * hidden when the call returns.
	 */
	static void click(AbstractButton b) throws Exception {
		edt(() -> {
			b.doClick();
			return null;
		});
	}

	static void setText(JTextComponent c, String text) throws Exception {
		edt(() -> {
			c.setText(text);
			return null;
		});
	}

	@Test
	public void editsModelAndSavesIt() throws Exception {
		// The file is written in ISO-8859-1, the encoding its XML declaration names.
		File model = tmp.newFile("m.xml");
		Files.write(model.toPath(), MODEL.getBytes(StandardCharsets.ISO_8859_1));
		DiagramEditor ed = open("-E", "-p", "SSC", model.getPath());
		StateTree tree = tree(ed);
		edt(() -> {
			tree.expandRow(0);
			return null;
		});

		// the tree and the diagram show the machine
		List<String> rows = rows(tree);
		for (String s : new String[] {"Idle", "Busy", "C0", "R1", "P1", "Busy: evGo", "Idle: [else]"})
			assertTrue(s + " in " + rows, rows.contains(s));
		assertTrue(ed.getDotText().contains("Busy"));
		// A width over 100 shows the diagram panel was laid out with content.
		assertTrue(find(ed.getContentPane(), DiagramPanel.class).get(0).getWidth() > 100);

		// insert a state
		command(tree, "root", "insert_state");
		// command has already returned, and this call waits for the modal dialog the command
		// opened.
		StateDialog sd = dialog(StateDialog.class);
		setText(find(sd.getContentPane(), JTextField.class, "stateName"), "Extra");
		click(button(sd.getContentPane(), "OK"));
		assertTrue(rows(tree).contains("Extra"));
		assertTrue(ed.getDotText().contains("Extra"));

		// insert a transition with event and guard
		command(tree, "Extra", "insert_transition");
		TransitionDialog td = dialog(TransitionDialog.class);
		edt(() -> {
			find(td.getContentPane(), JComboBox.class, "destination").setSelectedItem("Idle");
			return null;
		});
		setText(find(td.getContentPane(), JTextField.class, "trigger"), "evBack");
		setText(find(td.getContentPane(), JTextField.class, "guard"), "y==1");
		click(button(td.getContentPane(), "OK"));
		// The expected label combines destination Idle, trigger evBack and guard y==1.
		assertTrue(rows(tree).toString(), rows(tree).contains("Idle: evBack[y==1]"));

		// edit it
		command(tree, "Idle: evBack[y==1]", "edit_transition");
		TransitionDialog td2 = dialog(TransitionDialog.class);
		setText(find(td2.getContentPane(), JTextField.class, "guard"), "y==2");
		click(button(td2.getContentPane(), "OK"));
		assertTrue(rows(tree).contains("Idle: evBack[y==2]"));

		// a region: a name the NameValidator refuses shows its message, a good one is inserted
		command(tree, "Extra", "insert_region");
		RegionNameDialog rd = dialog(RegionNameDialog.class);
		JTextField regionName = find(rd.getContentPane(), JTextField.class).get(0);
		setText(regionName, "1x");
		click(button(rd.getContentPane(), "OK"));
		// A refused name keeps the dialog open, so clicking OK a second time with a valid name
		// completes the insert.
		assertTrue(rd.isShowing());
		assertTrue(edt(() -> {
			for (JLabel l : find(rd.getContentPane(), JLabel.class))
				if (l.isVisible() && l.getText().equals("First character must not be a figure"))
					return true;
			return false;
		}));
		setText(regionName, "Reg2");
		click(button(rd.getContentPane(), "OK"));
		assertTrue(rows(tree).contains("Reg2"));

		// a choice, then remove it and the region
		command(tree, "Busy", "insert_choice_state");
		// Insert_choice_state opens no dialog; the barrier waits for the queued command before the
		// rows are read.
		edt(() -> null);
		assertTrue(rows(tree).contains("C1"));
		// Both removals are queued back to back, and one barrier after them covers both.
		command(tree, "C1", "remove");
		command(tree, "Reg2", "remove");
		edt(() -> null);
		assertFalse(rows(tree).contains("C1"));
		assertFalse(rows(tree).contains("Reg2"));

		// edit a state
		command(tree, "Extra", "edit_state");
		StateDialog sd2 = dialog(StateDialog.class);
		setText(find(sd2.getContentPane(), JTextComponent.class, "entryCode"), "enterExtra();");
		click(button(sd2.getContentPane(), "OK"));

		// notes: Cancel drops the text, OK applies it
		for (String button : new String[] {"Cancel", "OK"}) {
			command(tree, "Extra", "edit_notes");
			NotesDialog nd = dialog(NotesDialog.class);
			setText(find(nd.getContentPane(), JTextComponent.class).get(0), button + " note");
			click(button(nd.getContentPane(), button));
		}

		// inline rename: a valid name is taken, a refused one is not
		renameInline(tree, "Busy", "Busy2");
		assertTrue(edt(ed::getDotText).contains("Busy2"));
		// A name starting with a figure is refused, so the row keeps its old text.
		renameInline(tree, "Busy2", "1bad");
		assertTrue(rows(tree).contains("Busy2"));
		assertFalse(rows(tree).contains("1bad"));

		// copy a state with a prefix and paste it at the top level
		command(tree, "Idle", "copy_state");
		// The prefix prompt is a plain JDialog, found as the first showing JDialog.
		JDialog prefix = dialog(JDialog.class);
		setText(find(prefix.getContentPane(), JTextField.class).get(0), "cp_");
		click(button(prefix.getContentPane(), "OK"));
		// Waits for the queued copy to finish before the paste is queued.
		edt(() -> null);
		command(tree, "root", "paste_state");
		edt(() -> null);
		assertTrue(rows(tree).toString(), rows(tree).contains("cp_Idle"));

		// undo and redo the paste
		click(button(ed.getContentPane(), "Undo"));
		assertFalse(rows(tree).contains("cp_Idle"));
		click(button(ed.getContentPane(), "Redo"));
		assertTrue(rows(tree).contains("cp_Idle"));

		// the machine code, then save
		SwingUtilities.invokeLater(() -> button(ed.getContentPane(), "Code Editor").doClick());
		CodeEditorDialog ce = dialog(CodeEditorDialog.class);
		// headerArea is a private field, read by reflection to set its text; the saved XML is
		// later checked for that text.
		java.lang.reflect.Field header = CodeEditorDialog.class.getDeclaredField("headerArea");
		header.setAccessible(true);
		setText((JTextComponent) header.get(ce), "#include \"mine.h\"");
		click(button(ce.getContentPane(), "OK"));
		click(button(ed.getContentPane(), "Save"));
		edt(() -> {
			ed.dispose();
			return null;
		});

		// reopened, the edits are there
		DiagramEditor again = open("-E", "-p", "SSC", model.getPath());
		List<String> saved = rows(tree(again));
		for (String s : new String[] {"Extra", "Busy2", "cp_Idle", "Idle: evBack[y==2]"})
			assertTrue(s + " in " + saved, saved.contains(s));
		String xml = new String(Files.readAllBytes(model.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(xml.contains("mine.h"));
		assertTrue(xml.contains("enterExtra();"));
		assertTrue(xml.contains("OK note"));
		assertFalse(xml.contains("Cancel note"));
		edt(() -> {
			again.dispose();
			return null;
		});
	}

	/**
	 * Locked is a composite holding the Armed and Alarm cycle. The AdditionalIncludesStates text
	 * is what the code editor reports as the H header.
	 */
	static final String DOOR = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
			+ "<StateChart Version=\"1.0\">\n"
			+ "  <AdditionalIncludesStates>#include \"door.h\"</AdditionalIncludesStates>\n"
			+ "  <InitState Id=\"i0\"><Transition FromState=\"i0\" ToState=\"Locked\"/></InitState>\n"
			+ "  <State Name=\"Locked\">\n"
			+ "    <InitState Id=\"i1\"><Transition FromState=\"i1\" ToState=\"Armed\"/></InitState>\n"
			+ "    <State Name=\"Armed\"><Transition Event=\"evAlarm\" FromState=\"Armed\" ToState=\"Alarm\"/></State>\n"
			+ "    <State Name=\"Alarm\"><Transition Event=\"evReset\" FromState=\"Alarm\" ToState=\"Armed\"/></State>\n"
			+ "  </State>\n"
			+ "</StateChart>\n";

	/**
	 * TemporaryFolder.newFile fails if the file already exists, so this can run only once per
	 * test.
	 */
	static File door(TemporaryFolder tmp) throws Exception {
		File model = tmp.newFile("door.xml");
		Files.write(model.toPath(), DOOR.getBytes(StandardCharsets.ISO_8859_1));
		return model;
	}

	@Test
	public void treeEditsAreDrawnAndUndoneOneByOne() throws Exception {
		DiagramEditor ed = open("-E", "-p", "SSC", door(tmp).getPath());
		StateTree tree = tree(ed);
		command(tree, "Alarm", "insert_transition");
		TransitionDialog td = dialog(TransitionDialog.class);
		setText(find(td.getContentPane(), JTextField.class, "trigger"), "evSelf");
		click(button(td.getContentPane(), "OK"));
		assertTrue(edt(ed::getDotText).contains("evSelf"));
		// "Armed: evReset" is Alarm's evReset transition to Armed.
		command(tree, "Armed: evReset", "remove");
		assertFalse(edt(ed::getDotText).contains("evReset"));

		// one Undo takes back the removal only
		click(button(ed.getContentPane(), "Undo"));
		assertTrue(edt(ed::getDotText).contains("evReset"));
		assertTrue(edt(ed::getDotText).contains("evSelf"));
		click(button(ed.getContentPane(), "Redo"));
		assertFalse(edt(ed::getDotText).contains("evReset"));

		// a new edit after Undo drops the undone one: Undo then never brings it back
		for (String ev : new String[] {"evOne", "evTwo"}) {
			command(tree, "Alarm", "insert_transition");
			TransitionDialog t = dialog(TransitionDialog.class);
			setText(find(t.getContentPane(), JTextField.class, "trigger"), ev);
			click(button(t.getContentPane(), "OK"));
			click(button(ed.getContentPane(), "Undo"));
		}
		String dot = edt(ed::getDotText);
		assertFalse(dot, dot.contains("evOne") || dot.contains("evTwo"));
		edt(() -> {
			ed.dispose();
			return null;
		});
	}

	@Test
	public void keepsInnerTransitionsRegionTabAndHeaders() throws Exception {
		File model = door(tmp);
		DiagramEditor ed = open("-E", "-l", "SSC", "-p", "SSC", model.getPath());
		StateTree tree = tree(ed);

		// a composite copied and pasted, then its children moved into a region
		command(tree, "Locked", "copy_state");
		JDialog prefix = dialog(JDialog.class);
		setText(find(prefix.getContentPane(), JTextField.class).get(0), "cp_");
		click(button(prefix.getContentPane(), "OK"));
		command(tree, "root", "paste_state");
		// The test expects the converted children in a region named NewRegion1, with inner
		// transitions renamed, for example cp_Armed's evAlarm transition shown as "cp_Alarm:
		// evAlarm".
		command(tree, "cp_Locked", "convert_to_region");
		assertTrue(rows(tree).toString(), rows(tree).contains("cp_Alarm: evAlarm"));

		// the region's own tab takes its new name
		command(tree, "NewRegion1", "region_in_separate_tab");
		command(tree, "NewRegion1", "edit_region");
		RegionNameDialog rd = dialog(RegionNameDialog.class);
		setText(find(rd.getContentPane(), JTextField.class).get(0), "Guard");
		click(button(rd.getContentPane(), "OK"));
		// The tabbed pane whose first tab is "Diagram" is the editor's; after the region is
		// renamed, its selected tab must read Guard.
		assertEquals("Guard", edt(() -> {
			for (JTabbedPane tabs : find(ed.getContentPane(), JTabbedPane.class))
				if (tabs.indexOfTab("Diagram") == 0)
					return tabs.getTitleAt(tabs.getSelectedIndex());
			return null;
		}));

		// the code editor selects the language and shows and keeps the H header
		SwingUtilities.invokeLater(() -> button(ed.getContentPane(), "Code Editor").doClick());
		CodeEditorDialog ce = dialog(CodeEditorDialog.class);
		assertEquals(CodegenConfig.Language.SCXML, edt(() -> ce.getLanguageType()));
		// The header text comes from the model's AdditionalIncludesStates element.
		assertEquals("#include \"door.h\"", edt(() -> ce.getHHeaderCode()));
		edt(() -> {
			ce.setHHeaderCode("#include \"guard.h\"");
			return null;
		});
		click(button(ce.getContentPane(), "OK"));
		click(button(ed.getContentPane(), "Save"));
		edt(() -> {
			ed.dispose();
			return null;
		});
		// The file is read after dispose, once Save has written it.
		assertTrue(new String(Files.readAllBytes(model.toPath()), StandardCharsets.ISO_8859_1).contains("guard.h"));
		DiagramEditor again = open("-E", "-p", "SSC", model.getPath());
		List<String> saved = rows(tree(again));
		for (String s : new String[] {"Guard", "cp_Alarm: evAlarm", "cp_Armed: evReset"})
			assertTrue(s + " in " + saved, saved.contains(s));
		edt(() -> {
			again.dispose();
			return null;
		});
	}

	@Test
	public void dragsRegionOntoAnotherState() throws Exception {
		File model = tmp.newFile("m.xml");
		Files.write(model.toPath(), MODEL.getBytes(StandardCharsets.ISO_8859_1));
		DiagramEditor ed = open("-E", "-p", "SSC", model.getPath());
		StateTree tree = tree(ed);
		// R1 is the dragged node and Idle is the drop target.
		DefaultMutableTreeNode[] from = {node(tree, "R1"), node(tree, "Idle")};
		Point[] at = edt(() -> {
			Point[] p = new Point[2];
			for (int k = 0; k < 2; k++) {
				// makeVisible expands the parents, so getPathBounds returns a rectangle for a row
				// that could be collapsed.
				tree.makeVisible(new TreePath(from[k].getPath()));
				Rectangle r = tree.getPathBounds(new TreePath(from[k].getPath()));
				p[k] = new Point(tree.getLocationOnScreen().x + r.x + r.width / 2, tree.getLocationOnScreen().y + r.y + r.height / 2);
			}
			return p;
		});
		Robot robot = new Robot();
		robot.setAutoDelay(30);
		robot.mouseMove(at[0].x, at[0].y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// The pointer moves in 20 equal steps from source to target, so the tree gets a series of
		// drag events. Integer math makes step 10 the midpoint, for example x 100 to 300 gives
		// 200.
		for (int i = 1; i <= 20; i++)
			robot.mouseMove(at[0].x + (at[1].x - at[0].x) * i / 20, at[0].y + (at[1].y - at[0].y) * i / 20);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// Waits until the drop has been processed before the tree is inspected.
		robot.waitForIdle();
		// the region now stands under Idle alone
		assertEquals("Idle", node(tree, "R1").getParent().toString());
		// Exactly one R1 row means the region was moved, not copied.
		assertEquals(1, rows(tree).stream().filter("R1"::equals).count());
		edt(() -> {
			ed.dispose();
			return null;
		});
	}

	/**
	 * Run's entry code carries the timer markup as escaped comment lines; the timer fires
	 * evTimeout after 1500 ms.
	 */
	static final String SIM_MODEL = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
			+ "<StateChart Version=\"1.0\">\n"
			+ "  <InitState Id=\"i0\"><Transition FromState=\"i0\" ToState=\"Idle\"/></InitState>\n"
			+ "  <State Name=\"Idle\">\n"
			+ "    <Transition Event=\"evStart\" FromState=\"Idle\" ToState=\"Run\"/>\n"
			+ "    <Transition Event=\"evCheck\" FromState=\"Idle\" ToState=\"C0\"/>\n"
			+ "  </State>\n"
			+ "  <State Name=\"Run\">\n"
			+ "    <EntryCode>// @@@&lt;TimerCreate id=\"t1\" timeout_ms=\"1500\" event=\"evTimeout\"/&gt;\n"
			+ "// @@@&lt;TimerStartOnce id=\"t1\"/&gt;</EntryCode>\n"
			+ "    <Transition Event=\"evTimeout\" FromState=\"Run\" ToState=\"Idle\"/>\n"
			+ "    <InitState Id=\"i1\"><Transition FromState=\"i1\" ToState=\"A\"/></InitState>\n"
			+ "    <State Name=\"A\"><Transition Event=\"evNext\" FromState=\"A\" ToState=\"B\"/></State>\n"
			+ "    <State Name=\"B\"><Transition Event=\"evNext\" FromState=\"B\" ToState=\"A\"/></State>\n"
			+ "  </State>\n"
			+ "  <ChoiceState Name=\"C0\" Id=\"C0\">\n"
			+ "    <Transition FromState=\"C0\" ToState=\"Run\" Guard=\"x&gt;0\"/>\n"
			+ "    <Transition FromState=\"C0\" ToState=\"Idle\" Guard=\"else\"/>\n"
			+ "  </ChoiceState>\n"
			+ "</StateChart>\n";

	/**
	 * Reads the first text component inside the first ConsolePanel.
	 */
	static String console(DiagramEditor ed) throws Exception {
		return edt(() -> find(find(ed.getContentPane(), ConsolePanel.class).get(0), JTextComponent.class).get(0).getText());
	}

	/**
	 * Polls for about 5 seconds, then fails and shows the whole console as the message.
	 */
	static void waitFor(DiagramEditor ed, String text) throws Exception {
		for (int i = 0; i < 50 && !console(ed).contains(text); i++)
			Thread.sleep(100);
		assertTrue(console(ed), console(ed).contains(text));
	}

	/** Clicks the row of the event list whose transition has the given event. */
	static void clickEvent(JTree events, String event) throws Exception {
		edt(() -> {
			// Starts at row 1 and skips row 0, the root. Choice branches appear as separate events
			// whose text includes the guard, such as evCheck[x>0].
			for (int row = 1; row < events.getRowCount(); row++) {
				Object o = ((DefaultMutableTreeNode) events.getPathForRow(row).getLastPathComponent()).getUserObject();
				if (((EventNode) o).transition.getEvent().equals(event)) {
					Rectangle r = events.getRowBounds(row);
					events.dispatchEvent(new MouseEvent(events, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
							r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
					return null;
				}
			}
			throw new AssertionError("no event " + event);
		});
	}

	/** Opens the diagram's popup as a right click does and picks the item. */
	static void popup(DiagramPanel panel, String item) throws Exception {
		edt(() -> {
			// The press carries popupTrigger true, as a right click does. Every window is then
			// searched, because the popup menu may be shown in its own window.
			panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
					5, 5, 1, true, MouseEvent.BUTTON3));
			for (Window w : Window.getWindows())
				for (JMenuItem m : find(w, JMenuItem.class))
					if (m.isShowing() && m.getText().equals(item)) {
						m.doClick();
						return null;
					}
			throw new AssertionError("no popup item " + item);
		});
	}

	@Test
	public void simulatesWithTimersAndUdp() throws Exception {
		File model = tmp.newFile("s.xml");
		Files.write(model.toPath(), SIM_MODEL.getBytes(StandardCharsets.ISO_8859_1));
		File cfg = tmp.newFile("gui.cfg");
		Files.write(cfg.toPath(), "EnabledGUISelection=yes\n".getBytes(StandardCharsets.ISO_8859_1));
		int port;
		// Binding to port 0 picks a free port, and closing the socket releases it for the
		// simulator.
		try (DatagramSocket s = new DatagramSocket(0)) {
			port = s.getLocalPort();
		}
		DiagramEditor ed = open("-S", "-U", cfg.getPath(), "-port", "" + port, "-p", "SSC", model.getPath());
		JTree events = find(ed.getContentPane(), JTree.class, "Event List");

		// start with timers on; the choice's guards are separate events
		click(button(ed.getContentPane(), "Activate Timers"));
		click(button(ed.getContentPane(), "Start"));
		waitFor(ed, "active states [Idle]");
		// Idle takes evCheck to C0, whose x>0 branch enters Run, and Run's initial state is A.
		clickEvent(events, "evCheck[x>0]");
		waitFor(ed, "Event evCheck[x>0] -> active states [A]");
		clickEvent(events, "evNext");
		waitFor(ed, "Event evNext -> active states [B]");
		// Run's entry action started a timer: its timeout fires by itself
		waitFor(ed, "Event evTimeout -> active states [Idle]");

		// events sent as UDP datagrams; one without a transition from Idle changes nothing
		try (DatagramSocket s = new DatagramSocket()) {
			for (String ev : new String[] {"evNext", "evStart"}) {
				byte[] b = ev.getBytes(StandardCharsets.ISO_8859_1);
				s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), port));
				// From Idle, evNext has no transition, so Idle stays active; evStart then enters
				// Run and its initial state A.
				waitFor(ed, "Event " + ev + " -> active states [" + (ev.equals("evNext") ? "Idle" : "A") + "]");
			}
		}

		// the diagram's popup: layouts and image copy; a click on a state selects it in the tree
		DiagramPanel panel = find(ed.getContentPane(), DiagramPanel.class).get(0);
		popup(panel, "Set left to right layout");
		assertTrue(ed.getDotText().contains("rankdir=LR"));
		popup(panel, "Set top to down layout");
		assertTrue(ed.getDotText().contains("rankdir=TB"));
		popup(panel, "Copy image to clipboard");
		assertTrue(Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.imageFlavor));
		StateTree tree = tree(ed);
		assertEquals("Idle", edt(() -> {
			// Layout states carry a "struct" prefix on the model name. The click goes to the
			// rectangle's center: x1 10.4 and x2 50.8 give (int) 61.2 = 61, then 61 / 2 = 30.
			for (StateWithCoordinates st : panel.getStates())
				if (st.name.equals("structIdle"))
					panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
							(int) (st.rect.x1 + st.rect.x2) / 2, (int) (st.rect.y1 + st.rect.y2) / 2, 1, false, MouseEvent.BUTTON1));
			return tree.getSelectionPath().getLastPathComponent().toString();
		}));
		edt(() -> {
			ed.dispose();
			return null;
		});
	}

	/** Starts editing with a click on the selected row, types the name and ends editing. */
	static void renameInline(StateTree tree, String from, String to) throws Exception {
		// Press and release on the already selected row start inline editing, and the assertion
		// confirms it. The name is typed into the editor's text field, and stopEditing commits it,
		// so the tree can accept or refuse it.
		DefaultMutableTreeNode n = node(tree, from);
		edt(() -> {
			TreePath path = new TreePath(n.getPath());
			tree.setSelectionPath(path);
			Rectangle r = tree.getPathBounds(path);
			for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
				tree.dispatchEvent(new MouseEvent(tree, id, System.currentTimeMillis(), 0,
						r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
			assertTrue(tree.isEditing());
			((JTextField) tree.getCellEditor().getTreeCellEditorComponent(tree, n, true, false, true, 0)).setText(to);
			tree.stopEditing();
			return null;
		});
	}
}
