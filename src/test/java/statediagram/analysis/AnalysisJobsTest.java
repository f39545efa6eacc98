/*
 * Runs the analysis jobs of codegen.Main on an SSC model with a composite state Run, a choice c0
 * and guarded transitions, then checks the printed text and the written .xls workbooks. The jobs
 * are the -xls transition table, depth- and breadth-first coverage paths with their test sheets,
 * the loop report, command-line simulation, and the state and event lists. Each test writes its
 * model as m.xml into the TemporaryFolder and starts Main there through MainRun, so output files
 * such as m.xls and m_tests.xls land next to it. Workbooks are read with Apache POI, and cells
 * turns each row into plain strings.
 */
package statediagram.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import codegen.MainRun;

/** The analysis and simulation jobs of codegen.Main, on a model with a composite, a choice and guards. */
public class AnalysisJobsTest {

	/**
	 * The choice c0 leads to Run under ok() and to Error under else, so evCheck shows up in the
	 * results as evCheck[ok()] and evCheck[else]. Run holds Slow and Fast, and init1 leads to
	 * Slow.
	 */
	private static final String MODEL = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
			+ "<ssc:StateChart xmlns:ssc=\"http://www.statechart.example/SSC/1_0\" Version=\"1.0\">\n"
			+ "<ssc:Transition FromState=\"init0\" ToState=\"Idle\"/>\n"
			+ "<ssc:Transition Event=\"evStart\" FromState=\"Idle\" ToState=\"Run\" Action=\"start();\"/>\n"
			+ "<ssc:Transition Event=\"evStop\" FromState=\"Run\" ToState=\"Idle\"/>\n"
			+ "<ssc:Transition FromState=\"init1\" ToState=\"Slow\"/>\n"
			+ "<ssc:Transition Event=\"evUp\" FromState=\"Slow\" ToState=\"Fast\" Guard=\"v&lt;9\"/>\n"
			+ "<ssc:Transition Event=\"evDown\" FromState=\"Fast\" ToState=\"Slow\"/>\n"
			+ "<ssc:Transition Event=\"evCheck\" FromState=\"Idle\" ToState=\"c0\"/>\n"
			+ "<ssc:Transition FromState=\"c0\" ToState=\"Run\" Guard=\"ok()\"/>\n"
			+ "<ssc:Transition FromState=\"c0\" ToState=\"Error\" Guard=\"else\"/>\n"
			+ "<ssc:Transition Event=\"evReset\" FromState=\"Error\" ToState=\"Idle\"/>\n"
			+ "<ssc:InitState Id=\"init0\"/>\n"
			+ "<ssc:State Name=\"Idle\"><ssc:EntryCode>lampOff();</ssc:EntryCode></ssc:State>\n"
			+ "<ssc:State Name=\"Run\"><ssc:EntryCode>motorOn();</ssc:EntryCode><ssc:ExitCode>motorOff();</ssc:ExitCode>\n"
			+ " <ssc:InitState Id=\"init1\"/><ssc:State Name=\"Slow\"/><ssc:State Name=\"Fast\"/></ssc:State>\n"
			+ "<ssc:State Name=\"Error\"/>\n"
			+ "<ssc:ChoiceState Name=\"c0\" Id=\"c0\"/>\n"
			+ "</ssc:StateChart>\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MainRun run(String model, String stdin, String... flags) throws Exception {
		File dir = tmp.getRoot();
		Files.write(new File(dir, "m.xml").toPath(), model.getBytes(StandardCharsets.ISO_8859_1));
		// The array holds four fixed arguments, then the flags, then the model file; with one flag
		// it has 6 slots: -p SSC -l JAVA, the flag, m.xml.
		String[] args = new String[flags.length + 5];
		args[0] = "-p";
		args[1] = "SSC";
		args[2] = "-l";
		// JAVA is passed for every job, yet the simulation test shows that no m.java is written.
		args[3] = "JAVA";
		System.arraycopy(flags, 0, args, 4, flags.length);
		args[args.length - 1] = "m.xml";
		MainRun r = MainRun.run(dir, stdin, args);
		// Every job run through this helper must exit with 0;
		// choiceWithTwoIncomingTransitionsIsReported calls MainRun directly instead.
		assertEquals(r.out + r.err, 0, r.exit);
		return r;
	}

	/** Cells of a row as text, "\r" between the events of a cell. */
	private static String[] cells(Row row) {
		// getLastCellNum is one past the last cell index, so the array covers every column up to
		// the last filled one; missing cells in between become empty strings.
		String[] s = new String[row.getLastCellNum()];
		for (int i = 0; i < s.length; i++)
			s[i] = row.getCell(i) == null ? "" : row.getCell(i).toString();
		return s;
	}

	private static HSSFWorkbook open(File f) throws Exception {
		try (FileInputStream in = new FileInputStream(f)) {
			// HSSFWorkbook reads the whole stream while it is built, so the stream can be closed
			// on return.
			return new HSSFWorkbook(in);
		}
	}

	@Test
	public void xlsWritesOneRowPerStateWithItsIncomingEvents() throws Exception {
		run(MODEL, null, "-xls");
		try (HSSFWorkbook wb = open(new File(tmp.getRoot(), "m.xls"))) {
			Sheet sh = wb.getSheetAt(0);
			String[] header = cells(sh.getRow(0));
			// Row 0 heads the columns with the top states from column 2 on (Idle at 2, Run at 3,
			// Error at 6), and row 1 puts Run's sub-state Slow at column 4.
			assertEquals("Idle", header[2]);
			assertEquals("Run", header[3]);
			assertEquals("Slow", cells(sh.getRow(1))[4]);
			assertEquals("Error", header[6]);
			// rows 4.. : Idle, Run, Slow, Fast, Error; a cell holds the events from the column's state
			assertEquals("Idle", cells(sh.getRow(4))[0]);
			// Row 4 is Idle and column 3 is Run: Run reaches Idle by evStop, and each event in a
			// cell ends with \r.
			assertEquals("evStop\r", cells(sh.getRow(4))[3]);
			// Row 5 is Run and column 2 is Idle. evStart leads there directly, and evCheck leads
			// there through the choice, so the choice's guard follows the event.
			assertEquals("evStart\revCheck[ok()]\r", cells(sh.getRow(5))[2]);
			// Sub-state rows put their name one column further right, Fast in column 1 where Idle
			// stands in column 0.
			assertEquals("Fast", cells(sh.getRow(7))[1]);
			assertEquals("evUp[v<9]\r", cells(sh.getRow(7))[4]);
			assertEquals("evCheck[else]\r", cells(sh.getRow(8))[2]);
		}
	}

	@Test
	public void depthFirstCoveragePrintsPathsAndWritesTests() throws Exception {
		MainRun r = run(MODEL, null, "-c");
		// -c prints each step of a path from the active states, here the evCheck step that the
		// else guard sends to Error.
		assertTrue(r.out, r.out.contains("From presently active state(s): [Idle] taking event evCheck[else] ending in [Error]"));
		assertTrue(r.out, r.out.contains("Transition Coverage for suggested path(s) 100%"));
		try (HSSFWorkbook wb = open(new File(tmp.getRoot(), "m_tests.xls"))) {
			// m_tests.xls gets two sheets, one of them Test Route 1. Its row 0 holds the column
			// titles, and row 4 holds the step from Error back to Idle by evReset.
			assertEquals(2, wb.getNumberOfSheets());
			Sheet sh = wb.getSheet("Test Route 1");
			assertEquals("From", cells(sh.getRow(0))[0]);
			String[] last = cells(sh.getRow(4));
			assertEquals("Error|Idle|evReset", last[0] + "|" + last[1] + "|" + last[2]);
		}
	}

	@Test
	public void breadthFirstCoveragePrintsTreeAndWritesTests() throws Exception {
		MainRun r = run(MODEL, null, "-c1");
		assertTrue(r.out, r.out.contains("Testcoverage Tree:"));
		assertTrue(r.out, r.out.contains("From 'Slow' taking event evUp[v<9] ending in 'Fast'"));
		assertTrue(r.out, r.out.contains("Transition Coverage for suggested path(s) 100%"));
		try (HSSFWorkbook wb = open(new File(tmp.getRoot(), "m_tests.xls"))) {
			// The breadth-first job writes seven sheets for this model, against two for
			// depth-first; row 1 of Test Route 6 is Idle to Error by evCheck[else].
			assertEquals(7, wb.getNumberOfSheets());
			String[] row = cells(wb.getSheet("Test Route 6").getRow(1));
			assertEquals("Idle|Error|evCheck[else]", row[0] + "|" + row[1] + "|" + row[2]);
		}
	}

	@Test
	public void loopReportListsCyclesAndLoops() throws Exception {
		MainRun r = run(MODEL, null, "-cL2");
		// Lines such as Idle -> Run list state cycles, and the lines after "from Idle:" list loops
		// as chains of events.
		assertTrue(r.out, r.out.contains("Idle -> Run\n"));
		assertTrue(r.out, r.out.contains("Idle -> Error\n"));
		// The loop finder follows sub-states too, and the level bounds the loops' length.
		assertTrue(r.out, r.out.contains("from Idle:\nevStart -> evUp[v<9] -> evStop\n"));
		// The regex finds a line with at least three arrows, that is, four or more events. With
		// level 2 none may appear, while the three-event loop above does.
		assertFalse(r.out, r.out.matches("(?s).*\\n\\S+ -> \\S+ -> \\S+ -> .*"));
		// A path that only repeats a loop found before (H -> B -> H twice) is no new loop.
		r = run("<ssc:StateChart xmlns:ssc=\"http://www.statechart.example/SSC/1_0\" Version=\"1.0\">\n"
				+ "<ssc:Transition FromState=\"i\" ToState=\"H\"/><ssc:InitState Id=\"i\"/>\n"
				+ "<ssc:Transition Event=\"toA\" FromState=\"H\" ToState=\"A\"/><ssc:Transition Event=\"fromA\" FromState=\"A\" ToState=\"H\"/>\n"
				+ "<ssc:Transition Event=\"toB\" FromState=\"H\" ToState=\"B\"/><ssc:Transition Event=\"fromB\" FromState=\"B\" ToState=\"H\"/>\n"
				+ "<ssc:Transition Event=\"aToB\" FromState=\"A\" ToState=\"B\"/>\n"
				+ "<ssc:State Name=\"H\"/><ssc:State Name=\"A\"/><ssc:State Name=\"B\"/></ssc:StateChart>\n", null, "-cL3");
		// With level 3 the loop through A and B is still found, as toA -> aToB -> fromB.
		assertTrue(r.out, r.out.contains("toA -> aToB -> fromB\n"));
		assertFalse(r.out, r.out.contains("toB -> fromB -> toB -> fromB"));
	}

	@Test
	public void commandLineSimulationFollowsEvents() throws Exception {
		// Each line of standard input is one event. DUMP prints the innermost active state, evFoo
		// is an event the model does not have, and evUp is sent with its guard text.
		MainRun r = run(MODEL, "evStart\nDUMP\nevFoo\nDUMP\nevUp[v<9]\nDUMP\nevStop\nevCheck\nDUMP\n", "-s");
		String o = r.out;
		int start = o.indexOf("msg: evStart");
		// On evStart, the transition action start(); must print before Run's entry motorOn();,
		// searched from the evStart message on.
		assertTrue(o, start > 0 && o.indexOf("start();\nmotorOn();", start) > 0);
		// The unknown event leaves the state at Slow, as the dumps before and after it show.
		assertTrue(o, o.contains("Innermost active state is: Slow\nmsg: evFoo\n\n----------------------\nInnermost active state is: Slow\n"));
		// evStop from Fast leaves the composite Run, so Run's exit action prints before Idle's
		// entry action.
		assertTrue(o, o.contains("Innermost active state is: Fast\nmsg: evStop\nmotorOff();\nlampOff();"));
		assertTrue(o, o.contains("Innermost active state is: Error"));
		// Simulation writes no code, even with -l JAVA.
		assertFalse(new File(tmp.getRoot(), "m.java").exists());
	}

	@Test
	public void listStatesAndEvents() throws Exception {
		String states = run(MODEL, null, "-Lstates").out;
		assertTrue(states, states.contains("State tree:"));
		// Each state is listed with its id, with its entry and exit code tab-indented below it.
		assertTrue(states, states.contains("Run: Id = Run\n\t\tEntry: motorOn();\n\t\tExit:  motorOff();"));
		assertTrue(states, states.contains("Fast: Id = Fast"));
		String events = run(MODEL, null, "-Levents").out;
		assertTrue(events, events.contains("Event list:"));
		for (String e : new String[] { "evStart", "evStop", "evUp", "evDown", "evCheck", "evReset" })
			assertTrue(events, events.contains("\t" + e + "\n"));
	}

	/** A choice entered by two transitions is reported (E1005), not a crash. */
	@Test
	public void choiceWithTwoIncomingTransitionsIsReported() throws Exception {
		// Busy has no state line and is only named in transitions; the choice C1 is entered from
		// both Idle and Busy.
		Files.write(new File(tmp.getRoot(), "ch.puml").toPath(), ("@startuml\n[*] --> Idle\nstate C1 <<choice>>\n"
				+ "Idle --> C1 : evCheck\nBusy --> C1 : evCheck2\nC1 --> Idle : [cnt==0]\nC1 --> Busy : [else]\n@enduml\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		MainRun r = MainRun.run(tmp.getRoot(), null, "-p", "PlantUML", "-c", "ch.puml");
		// Only the text is checked, not the exit code; "is null" would show a failed null
		// dereference rather than the E1005 report.
		assertTrue(r.out + r.err, (r.out + r.err).contains("E1005") && !(r.out + r.err).contains("is null"));
	}

	/** A taken transition counted twice must not hide a transition that no path covers. */
	@Test
	public void uncoveredTransitionReportedDespiteRepeatedOnes() throws Exception {
		// Main runs in this folder and picks this file up without -U. The key allows evStop on
		// both Run and its sub-state Slow.
		Files.write(new File(tmp.getRoot(), "codegen.cfg").toPath(),
				"AllowTransitionsWithSameEventOnMultipleHierarchies=yes\n".getBytes(StandardCharsets.ISO_8859_1));
		MainRun r = run("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
				+ "<ssc:StateChart xmlns:ssc=\"http://www.statechart.example/SSC/1_0\" Version=\"1.0\">\n"
				+ "<ssc:Transition FromState=\"init0\" ToState=\"Idle\"/>\n"
				+ "<ssc:Transition Event=\"evStart\" FromState=\"Idle\" ToState=\"Run\"/>\n"
				+ "<ssc:Transition Event=\"evStop\" FromState=\"Run\" ToState=\"Idle\"/>\n"
				+ "<ssc:Transition Event=\"evStop\" FromState=\"Slow\" ToState=\"Idle\"/>\n"
				+ "<ssc:Transition FromState=\"init1\" ToState=\"Slow\"/>\n"
				+ "<ssc:Transition Event=\"evX\" FromState=\"Lost\" ToState=\"Idle\"/>\n"
				+ "<ssc:InitState Id=\"init0\"/><ssc:State Name=\"Idle\"/>\n"
				+ "<ssc:State Name=\"Run\"><ssc:InitState Id=\"init1\"/><ssc:State Name=\"Slow\"/></ssc:State>\n"
				+ "<ssc:State Name=\"Lost\"/>\n"
				+ "</ssc:StateChart>\n", null, "-c");
		// There are four event transitions: evStart, evStop from Run, evStop from Slow, and evX.
		// The unreachable Lost leaves evX uncovered, so 3 of 4 gives 75%, even though a path may
		// take an evStop more than once.
		assertTrue(r.out, r.out.contains("Transition Coverage for suggested path(s) 75%"));
		assertTrue(r.out, r.out.contains("Lost -> Idle triggered by evX"));
		assertTrue(r.out, r.out.contains("M1024: State Lost is not reachable"));
	}
}
