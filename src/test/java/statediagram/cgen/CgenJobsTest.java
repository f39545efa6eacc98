/*
 * Generates C and C++ state machines from SSC models through codegen.Main, compiles them with gcc
 * or g++ in a temporary folder, runs the programs and compares what they print with expected
 * strings. Each test writes a v.cfg of generator options, calls generate to write the model and
 * app.h and run the generator, then writes a driver and calls exec twice: once to compile and once
 * to run. The MODEL drivers print the logged entry, exit and do code, then "|" and the innermost
 * state after each event, so one string checks both the order of actions and the states reached.
 * Other tests check the -doxygen graph comment, OptimizeExitCode and the validation hash.
 */
package statediagram.cgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import codegen.MainRun;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** -l cx and -l cppx through codegen.Main: the generated machines are built with gcc/g++ and run. */
public class CgenJobsTest {

	/**
	 * Each test gets a fresh folder that is removed afterwards, so files generated by one test
	 * never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Idle -evGo/cnt++-> choice: [cnt<3] Busy (history, S1/S2) else Ortho (region R1: A1 -> A2). */
	private static final String MODEL = """
			<ssc:StateChart xmlns:ssc="http://www.statechart.example/SSC/1_0" Version="1.0">
			<ssc:Header>#include "m_ext.h"
			#include "m.h"
			#include "app.h"</ssc:Header>
			<ssc:Action>steps++;</ssc:Action>
			<ssc:Transition FromState="init0" ToState="Idle"/>
			<ssc:Transition Event="evGo" FromState="Idle" ToState="C1" Action="cnt++;"/>
			<ssc:Transition FromState="C1" ToState="Busy" Guard="cnt&lt;3"/>
			<ssc:Transition FromState="C1" ToState="Ortho" Guard="else"/>
			<ssc:Transition Event="evStop" FromState="Busy" ToState="Idle"/>
			<ssc:Transition Event="evStop" FromState="Ortho" ToState="Idle"/>
			<ssc:InitState Id="init0"/>
			<ssc:State Name="Idle"><ssc:EntryCode>log_("Idle.entry");</ssc:EntryCode></ssc:State>
			<ssc:State Name="Busy" History="Flat">
			  <ssc:EntryCode>log_("Busy.entry");</ssc:EntryCode>
			  <ssc:ExitCode>log_("Busy.exit");</ssc:ExitCode>
			  <ssc:DoCode>log_("Busy.do");</ssc:DoCode>
			  <ssc:Transition FromState="init1" ToState="S1"/>
			  <ssc:Transition Event="evNext" FromState="S1" ToState="S2" Guard="ok"/>
			  <ssc:Transition Event="evNext" FromState="S2" ToState="S1"/>
			  <ssc:InitState Id="init1"/>
			  <ssc:State Name="S1"><ssc:EntryCode>log_("S1.entry");</ssc:EntryCode></ssc:State>
			  <ssc:State Name="S2"><ssc:EntryCode>log_("S2.entry");</ssc:EntryCode></ssc:State>
			</ssc:State>
			<ssc:State Name="Ortho">
			  <ssc:EntryCode>log_("Ortho.entry");</ssc:EntryCode>
			  <ssc:Region Name="R1">
			    <ssc:Transition FromState="init2" ToState="A1"/>
			    <ssc:Transition Event="evNext" FromState="A1" ToState="A2"/>
			    <ssc:InitState Id="init2"/>
			    <ssc:State Name="A1"><ssc:EntryCode>log_("A1.entry");</ssc:EntryCode></ssc:State>
			    <ssc:State Name="A2"><ssc:EntryCode>log_("A2.entry");</ssc:EntryCode></ssc:State>
			  </ssc:Region>
			</ssc:State>
			<ssc:ChoiceState Name="C1" Id="C1"/>
			</ssc:StateChart>
			""";

	/**
	 * MAIN_C loops over this array a fixed ten times, so the list must keep exactly ten entries;
	 * MAIN_CPP uses a range-for and follows any length.
	 */
	private static final String EVENTS = "{evGo, evNext, evStop, evGo, evStop, evGo, evStop, evGo, evNext, evStop}";

	/**
	 * GLOBALS defines what APP_H declares extern. ok starts at 1, so the guard on S1 to S2 holds;
	 * cnt and steps are file-scope ints and start at 0.
	 */
	private static final String GLOBALS = "int cnt, ok = 1, steps;\n";

	/**
	 * The model's Header includes app.h into the generated code, so its guards and actions can see
	 * cnt, ok, steps and log_.
	 */
	private static final String APP_H = "extern int cnt, ok, steps;\nvoid log_(const char *s);\n";

	/** What both machines log for EVENTS: entry/exit/do code, then "|innermost state" after each event. */
	private static final String STEPS = "Idle.entry Busy.entry S1.entry |S1 Busy.do S2.entry |S2 Busy.do Busy.exit Idle.entry |Idle "
			+ "Busy.entry S2.entry |S2 Busy.do Busy.exit Idle.entry |Idle Busy.entry S2.entry |S2 Busy.do Busy.exit Idle.entry |Idle "
			+ "Ortho.entry A1.entry |Ortho A2.entry |Ortho Idle.entry |Idle steps=10";

	/**
	 * The C driver starts from M_INSTANCEDATA_INIT and has no separate init call. Because STEPS
	 * begins "Idle.entry Busy.entry S1.entry |S1", the first m() call must enter Idle and then
	 * handle evGo. State names come from mGetNameByState in m_dbg.h.
	 */
	private static final String MAIN_C = "#include <stdio.h>\n#include \"m_ext.h\"\n#include \"m.h\"\n#include \"m_dbg.h\"\n" + GLOBALS
			+ "void log_(const char *s) { printf(\"%s \", s); }\n"
			+ "int main(void) { M_INSTANCEDATA_T d = M_INSTANCEDATA_INIT; M_EVENT_T ev[] = " + EVENTS + "; unsigned i;\n"
			+ "  for (i = 0; i < 10; i++) { m(&d, ev[i]); printf(\"|%s \", mGetNameByState(mGetInnermostActiveState(&d))); }\n"
			+ "  printf(\"steps=%d\", steps); return 0; }\n";

	/**
	 * The C++ driver calls initialize() before the first processEvent, yet its output must equal
	 * the same STEPS string.
	 */
	private static final String MAIN_CPP = "#include <cstdio>\n#include \"m_ext.h\"\n#include \"m.h\"\n" + GLOBALS
			+ "void log_(const char *s) { std::printf(\"%s \", s); }\n"
			+ "int main() { m mach; mach.initialize(); M_EVENT_T ev[] = " + EVENTS + ";\n"
			+ "  for (M_EVENT_T e : ev) { mach.processEvent(e); std::printf(\"|%s \", mach.getNameByState(mach.getInnermostActiveState())); }\n"
			+ "  std::printf(\"steps=%d\", steps); }\n";

	/**
	 * TemporaryFolder.newFolder fails on a name that already exists, so each call within one test
	 * needs its own name.
	 */
	private File dir(String name) throws IOException {
		return tmp.newFolder(name);
	}

	/**
	 * Writes the text as UTF-8 and replaces any file of that name.
	 */
	private static void write(File dir, String name, String text) throws IOException {
		Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The command runs in dir with stderr merged into stdout. The test fails if the process runs
	 * longer than 60 seconds or exits with a non-zero code; the output becomes the failure
	 * message. The output is trimmed, so the trailing blank left by the drivers' "%s " format is
	 * removed.
	 */
	private static String exec(File dir, String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		assertTrue("ended: " + String.join(" ", cmd), p.waitFor(60, TimeUnit.SECONDS));
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		assertEquals(out, 0, p.exitValue());
		return out;
	}

	/** Writes the model and app.h into dir and runs codegen.Main there with the given options. */
	private static MainRun generate(File dir, String model, String appH, String... args) throws Exception {
		write(dir, "m.xml", model);
		write(dir, "app.h", appH);
		// The caller's options come first and "-p SSC m.xml" is appended last, so the model file
		// is always the final argument.
		List<String> all = new ArrayList<>(List.of(args));
		all.addAll(List.of("-p", "SSC", "m.xml"));
		MainRun r = MainRun.run(dir, null, all.toArray(new String[0]));
		assertEquals(r.out + r.err, 0, r.exit);
		return r;
	}

	/** Inline state changes and the ChangeToState functions step alike. */
	@Test
	public void cMachineStepsAsModelled() throws Exception {
		// Both settings of InlineChangeToStateCode must give the same log. inline also serves as
		// the assertion message, so a failure names the variant.
		for (String inline : new String[] { "yes", "no" }) {
			File d = dir("c" + inline);
			write(d, "v.cfg", "InlineChangeToStateCode=" + inline + "\n");
			generate(d, MODEL, APP_H, "-U", "v.cfg", "-l", "cx");
			write(d, "main.c", MAIN_C);
			// With -Wall -Werror, any warning in the generated m.c fails the test.
			exec(d, "gcc", "-Wall", "-Werror", "-o", "prog", "main.c", "m.c");
			// A worked trace of STEPS. The first evGo takes the choice to Busy and enters S1.
			// evNext runs Busy.do, then moves S1 to S2 because ok is 1. evStop exits Busy to Idle.
			// The next two evGo re-enter Busy at S2 through flat history. The fourth evGo fails
			// cnt<3 and takes else to Ortho, whose region enters A1. evNext then moves A1 to A2,
			// but the innermost state still prints as Ortho.
			assertEquals(inline, STEPS, exec(d, "./prog"));
		}
	}

	@Test
	public void cValidationAndTraceFilesLinkAndGetTheTableIds() throws Exception {
		File d = dir("trace");
		// ValidationCall=yes makes the generated code call mValidationHandler, which the driver
		// below supplies.
		write(d, "v.cfg", "ValidationCall=yes\n");
		// Here app.h also includes m_trace.h and m_validate.h, so m.c sees their declarations;
		// -Trace makes the generator write the trace files.
		generate(d, MODEL, "#include \"m_trace.h\"\n#include \"m_validate.h\"\n" + APP_H, "-U", "v.cfg", "-Trace", "-l", "cx");
		write(d, "main.c", "#include <stdio.h>\n#include \"m_ext.h\"\n#include \"m_validate.h\"\n" + GLOBALS
				+ "extern const char *const mTraceEvents[];\nvoid log_(const char *s) { (void)s; }\n"
				+ "void mTraceEvent(unsigned short id, unsigned short e) { (void)id; printf(\"%s \", mTraceEvents[e]); }\n"
				+ "void mR1TraceEvent(unsigned short id, unsigned short e) { (void)id; printf(\"R1:%s \", mTraceEvents[e]); }\n"
				+ "void mValidationHandler(M_STATES_T f, M_STATES_T t, unsigned char id) { (void)id;\n"
				+ "  printf(\"%s \", mValidate(f, t) != mValidate(S1, Idle) ? \"ok\" : \"BAD\"); }\n"
				+ "int main(void) { M_INSTANCEDATA_T d = M_INSTANCEDATA_INIT; M_EVENT_T ev[] = {evGo, evNext, evStop, evGo, evStop, evGo, evStop, evGo, evNext}; unsigned i;\n"
				+ "  for (i = 0; i < 9; i++) { m(&d, ev[i]); } return 0; }\n");
		// mTraceEvents is only declared extern in main.c and must come from the generated trace
		// code, while the three callbacks come from main.c. The link succeeds only when both sides
		// agree on these names.
		exec(d, "gcc", "-Wall", "-Werror", "-o", "prog", "main.c", "m.c", "m_validate.c", "m_trace.c");
		// Each trace name is looked up in mTraceEvents by its id. The handler prints "ok" whenever
		// the reported pair's mValidate value differs from that of S1 to Idle, a pair with no
		// transition of its own. The region's evNext reaches mR1TraceEvent and is not followed by
		// an "ok". The trailing blank is trimmed away.
		assertEquals("__INIT__ ok evGo[cnt<3] ok evNext[ok] ok evStop ok evGo[cnt<3] ok evStop ok evGo[cnt<3] ok evStop "
				+ "ok evGo[else] ok R1:evNext", exec(d, "./prog"));
		// The trace table is also written as m_trace.java, and it holds the same names, guard text
		// included.
		assertTrue(MainRun.read(new File(d, "m_trace.java")).contains("\"evGo[else]\""));
	}

	/** Each C++ variant (plain, separate state classes with a factory, change-state functions) steps alike. */
	@Test
	public void cppMachineStepsAsModelled() throws Exception {
		// There are three configurations, and the index i names their folders cpp0, cpp1 and cpp2.
		// The second one, SeparateStateClasses, is checked again after the loop.
		String[][] configs = { {}, { "SeparateStateClasses=yes", "AdditionalIncludesStates=#include \"app.h\"" },
				{ "InlineChangeToStateCode=no" } };
		for (int i = 0; i < configs.length; i++) {
			String[] config = configs[i];
			File d = dir("cpp" + i);
			// An empty configuration still writes a line, so v.cfg exists for -U.
			write(d, "v.cfg", String.join("\n", config) + "\n");
			generate(d, MODEL, APP_H, "-U", "v.cfg", "-l", "cppx");
			write(d, "main.cpp", MAIN_CPP);
			List<String> cmd = new ArrayList<>(List.of("g++", "-Wall", "-Werror", "-o", "prog"));
			// Every .cpp in the folder is compiled, because SeparateStateClasses=yes writes extra
			// sources such as S2State.cpp beside the machine and main.cpp.
			for (String f : d.list())
				if (f.endsWith(".cpp"))
					cmd.add(f);
			exec(d, cmd.toArray(new String[0]));
			assertEquals(String.join(" ", config), STEPS, exec(d, "./prog"));
		}
		// Only the SeparateStateClasses run in cpp1 has to have written the factory header and a
		// per-state source.
		assertTrue(new File(tmp.getRoot(), "cpp1/mFactory.h").isFile() && new File(tmp.getRoot(), "cpp1/S2State.cpp").isFile());
	}

	@Test
	public void doxygenGraphComment() throws Exception {
		File d = dir("dox");
		generate(d, MODEL, APP_H, "-doxygen", "-l", "cx");
		String c = MainRun.read(new File(d, "m.c"));
		// The graph sits between the \dot and \enddot markers inside the generated m.c.
		int start = c.indexOf("\\dot\n"), end = c.indexOf("\\enddot");
		assertTrue(c, start > 0 && end > start);
		// Adding 5 skips the five characters of "\dot" plus its newline, so the graph starts at
		// "digraph G {".
		String graph = c.substring(start + 5, end);
		assertTrue(graph, graph.startsWith("digraph G {") && graph.contains("subgraph \"clusterBusy\"")
				&& graph.contains("&lt;&lt;Region&gt;&gt;<br ALIGN=\"Center\"/> R1"));
		assertFalse(graph, graph.contains("null"));
		write(d, "g.dot", graph);
		// The graph is rendered to SVG with the dot tool. exec fails on a non-zero exit, so a
		// graph that dot cannot parse fails the test.
		exec(d, "dot", "-Tsvg", "-o", "g.svg", "g.dot");
	}

	/** OptimizeExitCode=yes shares only the exits common to all of Y's evE transitions: X stays active on the way to Z. */
	@Test
	public void cOptimizedExitCodeLeavesOnlyTheStatesEachTransitionLeaves() throws Exception {
		File d = dir("optexit");
		write(d, "v.cfg", "OptimizeExitCode=yes\n");
		generate(d, """
				<ssc:StateChart xmlns:ssc="http://www.statechart.example/SSC/1_0" Version="1.0">
				<ssc:Header>#include "m_ext.h"
				#include "m.h"
				#include "app.h"</ssc:Header>
				<ssc:Transition FromState="i0" ToState="A"/><ssc:InitState Id="i0"/>
				<ssc:State Name="A"><ssc:Transition FromState="i1" ToState="X"/><ssc:InitState Id="i1"/>
				  <ssc:State Name="X"><ssc:ExitCode>log_("X.exit");</ssc:ExitCode>
				    <ssc:Transition FromState="i2" ToState="Y"/><ssc:InitState Id="i2"/>
				    <ssc:Transition Event="evE" FromState="Y" ToState="B" Guard="g==2"/>
				    <ssc:Transition Event="evE" FromState="Y" ToState="Z" Guard="g==1"/>
				    <ssc:Transition Event="evE" FromState="Y" ToState="D" Guard="g==0"/>
				    <ssc:State Name="Y"/><ssc:State Name="Z"/>
				  </ssc:State>
				</ssc:State>
				<ssc:State Name="B"/>
				<ssc:State Name="C"><ssc:Transition FromState="i3" ToState="D"/><ssc:InitState Id="i3"/><ssc:State Name="D"/></ssc:State>
				</ssc:StateChart>
				""", "extern int g;\nvoid log_(const char *s);\n", "-U", "v.cfg", "-l", "cx");
		// For g = 0, 1 and 2, the driver builds a fresh instance and sends one evE. The first call
		// enters A, X and Y and then handles evE, so exactly one guard of Y holds each time.
		write(d, "main.c", "#include <stdio.h>\n#include \"m_ext.h\"\n#include \"m.h\"\n#include \"m_dbg.h\"\nint g;\n"
				+ "void log_(const char *s) { printf(\"%s \", s); }\n"
				+ "int main(void) { for (g = 0; g < 3; g++) { M_INSTANCEDATA_T d = M_INSTANCEDATA_INIT; m(&d, evE);\n"
				+ "  printf(\"|%s \", mGetNameByState(mGetInnermostActiveState(&d))); } return 0; }\n");
		exec(d, "gcc", "-o", "prog", "main.c", "m.c"); // no -Werror: evConsumed is set but not used
		// A worked trace: g=0 goes to D inside C, outside X, giving "X.exit |D". g=1 goes to Z
		// inside X, which is not exited, giving "|Z". g=2 goes to B outside A, giving "X.exit |B".
		assertEquals("X.exit |D |Z X.exit |B", exec(d, "./prog"));
	}

	/** The validation hash must tell transitions apart even when there are fewer transitions than states. */
	@Test
	public void validationHashDoesNotCollide() throws Exception {
		File d = dir("hash");
		write(d, "v.cfg", "ValidationCall=yes\n");
		// The model has three states A, B and C and two transitions on e: A to B and B to C.
		generate(d, "<ssc:StateChart xmlns:ssc=\"http://www.statechart.example/SSC/1_0\" Version=\"1.0\">"
				+ "<ssc:Transition FromState=\"i\" ToState=\"A\"/><ssc:Transition Event=\"e\" FromState=\"A\" ToState=\"B\"/>"
				+ "<ssc:Transition Event=\"e\" FromState=\"B\" ToState=\"C\"/><ssc:InitState Id=\"i\"/>"
				+ "<ssc:State Name=\"A\"/><ssc:State Name=\"B\"/><ssc:State Name=\"C\"/></ssc:StateChart>", "", "-U", "v.cfg", "-l", "cx");
		write(d, "main.c", "#include <stdio.h>\n#include \"m_validate.h\"\n"
				+ "int main(void) { printf(\"%d %d\", mValidate(A, B) == mValidate(B, C), mValidate(C, A) == mValidate(B, C)); return 0; }\n");
		// Only main.c and m_validate.c are compiled, so mValidate must link without m.c.
		exec(d, "gcc", "-Wall", "-Werror", "-o", "prog", "main.c", "m_validate.c");
		// "1" means the two modelled pairs A,B and B,C give the same value; "0" means the
		// unmodelled pair C,A gives a different one.
		assertEquals("1 0", exec(d, "./prog"));
	}
}
