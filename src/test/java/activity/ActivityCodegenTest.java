/*
 * Runs codegen.Main with -A on one small activity per model reader (EA, UModel and Modelio XMI,
 * and Astah project XML), compiles the generated m_run.c with gcc next to a C main, and checks the
 * order in which the actions ran. The actions call step(1) and step(2); MAIN_C records each step
 * as a digit in trace and prints it, so "12" means both actions ran and "1" means the decision
 * took its else branch. All helpers share the TemporaryFolder as their working folder: assertRuns
 * writes m.xml and main.c there, MainRun starts Main in it, and exec runs gcc and the program
 * there. Further tests check Astah diagram paths, an Astah state machine turned into C, and the
 * message for a tool that has no activity reader.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import codegen.MainRun;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Activity diagrams (-A) to C for each reader, and Astah projects through the API stand-in. */
public class ActivityCodegenTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The three XMI models share these namespace declarations, and the uml and xmi prefixes on
	 * their element and attribute names depend on them.
	 */
	private static final String XMI_NS = "xmlns:uml=\"http://schema.omg.org/spec/UML/2.1\" xmlns:xmi=\"http://schema.omg.org/spec/XMI/2.1\"";

	/** start, first, decision [x > 0] -> second -> merge, [else] -> merge, merge -> end. */
	private static String activity(String guardTrue, String guardElse) {
		// Only the guard markup differs between readers, so each test passes its own. guardTrue
		// leads the decision to second, and guardElse goes straight to the merge. With x = 1 the
		// run is first, second, end and prints "12"; with x = 0 it is first, end and prints "1".
		return "<ownedBehavior xmi:type='uml:Activity' xmi:id='A' name='run'>"
				+ "<node xmi:type='uml:InitialNode' xmi:id='n0' name='start' outgoing='e0'/>"
				+ "<node xmi:type='uml:OpaqueAction' xmi:id='n1' name='first' body='step(1);' incoming='e0' outgoing='e1'/>"
				+ "<node xmi:type='uml:DecisionNode' xmi:id='n2' name='check' incoming='e1' outgoing='e2 e3'/>"
				+ "<node xmi:type='uml:OpaqueAction' xmi:id='n3' name='second' body='step(2);' incoming='e2' outgoing='e4'/>"
				+ "<node xmi:type='uml:MergeNode' xmi:id='n4' name='join' incoming='e3 e4' outgoing='e5'/>"
				+ "<node xmi:type='uml:ActivityFinalNode' xmi:id='n5' name='end' incoming='e5'/>"
				+ "<edge xmi:type='uml:ControlFlow' xmi:id='e0' source='n0' target='n1'/>"
				+ "<edge xmi:type='uml:ControlFlow' xmi:id='e1' source='n1' target='n2'/>"
				+ "<edge xmi:type='uml:ControlFlow' xmi:id='e2' source='n2' target='n3'>" + guardTrue + "</edge>"
				+ "<edge xmi:type='uml:ControlFlow' xmi:id='e3' source='n2' target='n4'>" + guardElse + "</edge>"
				+ "<edge xmi:type='uml:ControlFlow' xmi:id='e4' source='n3' target='n4'/>"
				+ "<edge xmi:type='uml:ControlFlow' xmi:id='e5' source='n4' target='n5'/>"
				+ "</ownedBehavior>";
	}

	/**
	 * &#10; is an XML character reference for a newline. Once parsed, the comment holds the
	 * activity_header: keyword line and two extern declarations for the step and x that the
	 * actions use.
	 */
	private static final String HEADER = "activity_header:&#10;extern void step(int);&#10;extern int x;";

	/**
	 * Astah uses the same control kind, decisionMerge, for both the decision and the merge. Flows
	 * name their nodes, or use the id for the initial node, and the guard's > is written as &gt;
	 * inside the attribute.
	 */
	private static final String ASTAH_ACTIVITY = "<project name='p'><package name='pkg'><class name='Device'>"
			+ "<activitydiagram name='run'>"
			+ "<control kind='initial' id='start'/><action name='first' definition='step(1);'/>"
			+ "<control kind='decisionMerge' name='check'/><action name='second' definition='step(2);'/>"
			+ "<control kind='decisionMerge' name='join'/><control kind='final' name='end'/>"
			+ "<flow source='start' target='first'/><flow source='first' target='check'/>"
			+ "<flow source='check' target='second' guard='x &gt; 0'/><flow source='check' target='join' guard='else'/>"
			+ "<flow source='second' target='join'/><flow source='join' target='end'/>"
			+ "<comment>" + HEADER + "</comment>"
			+ "</activitydiagram></class></package></project>";

	/**
	 * trace is a zero-filled global, so puts stops right after the last digit that step wrote. x
	 * comes from the first program argument, so one binary serves every case.
	 */
	private static final String MAIN_C = "#include <stdio.h>\n#include <stdlib.h>\n#include \"m_run.h\"\n"
			+ "int x; char trace[16]; int n;\nvoid step(int s) { trace[n++] = '0' + s; }\n"
			+ "int main(int argc, char **argv) { x = atoi(argv[1]); run(); puts(trace); return 0; }\n";

	private File write(String name, String text) throws IOException {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private String exec(long seconds, String... cmd) throws Exception {
		// Standard error is merged into the output, so a gcc error message ends up in the failure
		// text of the exit-code assertion below.
		Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
		boolean ended = p.waitFor(seconds, TimeUnit.SECONDS);
		// A process still running after the timeout is killed before the assertion fails, so a
		// hung program does not outlive the test.
		if (!ended)
			p.destroyForcibly();
		assertTrue("ended: " + String.join(" ", cmd), ended);
		// Trimming drops the newline that puts adds, so the output "12\n" compares equal to "12".
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		assertEquals(out, 0, p.exitValue());
		return out;
	}

	/** Generates the activity "run" of m.xml, compiles it with a main and runs it for x = 1 and x = 0. */
	private void assertRunsInFlowOrder(String model, String... args) throws Exception {
		// For x = 0 the decision takes else and skips second, so only step(1) runs and the program
		// prints "1".
		assertRuns(model, "1", args);
	}

	private void assertRuns(String model, String whenZero, String... args) throws Exception {
		// The model must be named m.xml: the checks and the gcc command expect m_run.h and
		// m_run.c, made from the file's base name m and the activity name run.
		write("m.xml", model);
		MainRun r = MainRun.run(tmp.getRoot(), null, args);
		// The header check comes before gcc, so a failed generation reports Main's own output
		// rather than a compiler error.
		assertTrue(r.out + r.err, new File(tmp.getRoot(), "m_run.h").isFile());
		write("main.c", MAIN_C);
		// gcc gets 60 seconds and each run of prog gets 5. -Wall only adds warnings, which do not
		// change the exit code, so only compile errors fail exec.
		exec(60, "gcc", "-Wall", "-o", "prog", "m_run.c", "main.c");
		assertEquals("12", exec(5, "./prog", "1"));
		assertEquals(whenZero, exec(5, "./prog", "0"));
	}

	@Test
	public void eaActivity() throws Exception {
		// EA keeps the guard in a body attribute. The header comment is a packaged element of the
		// package, next to the class, which -t names as Model:Device.
		assertRunsInFlowOrder("<xmi:XMI " + XMI_NS + "><uml:Model name='M'><packagedElement xmi:type='uml:Package' name='Model'>"
				+ "<packagedElement xmi:type='uml:Class' name='Device'>" + activity("<guard body='x &gt; 0'/>", "<guard body='else'/>")
				+ "</packagedElement><packagedElement xmi:type='uml:Comment' body='" + HEADER + "'/></packagedElement></uml:Model></xmi:XMI>",
				"-A", "-p", "EA", "-t", "Model:Device", "-l", "cx", "m.xml");
	}

	@Test
	public void loopThroughMergeAndDecision() throws Exception {
		// Here the merge again comes before the decision, so second loops back to it; each pass
		// prints 2 and decrements x, until the else edge leads to end.
		String loop = "<ownedBehavior xmi:type='uml:Activity' xmi:id='A' name='run'>"
				+ "<node xmi:type='uml:InitialNode' xmi:id='n0' name='start' outgoing='e0'/>"
				+ "<node xmi:type='uml:OpaqueAction' xmi:id='n1' name='first' body='step(1);' incoming='e0' outgoing='e1'/>"
				+ "<node xmi:type='uml:MergeNode' xmi:id='n2' name='again' incoming='e1 e4' outgoing='e2'/>"
				+ "<node xmi:type='uml:DecisionNode' xmi:id='n3' name='more' incoming='e2' outgoing='e3 e5'/>"
				+ "<node xmi:type='uml:OpaqueAction' xmi:id='n4' name='second' body='step(2); x--;' incoming='e3' outgoing='e4'/>"
				+ "<node xmi:type='uml:ActivityFinalNode' xmi:id='n5' name='end' incoming='e5'/>"
				+ "<edge xmi:type='uml:ControlFlow' xmi:id='e0' source='n0' target='n1'/>"
				+ "<edge xmi:type='uml:ControlFlow' xmi:id='e1' source='n1' target='n2'/>"
				+ "<edge xmi:type='uml:ControlFlow' xmi:id='e2' source='n2' target='n3'/>"
				+ "<edge xmi:type='uml:ControlFlow' xmi:id='e3' source='n3' target='n4'><guard body='x &gt; 0'/></edge>"
				+ "<edge xmi:type='uml:ControlFlow' xmi:id='e4' source='n4' target='n2'/>"
				+ "<edge xmi:type='uml:ControlFlow' xmi:id='e5' source='n3' target='n5'><guard body='else'/></edge>"
				+ "</ownedBehavior>";
		assertRunsInFlowOrder("<xmi:XMI " + XMI_NS + "><uml:Model name='M'><packagedElement xmi:type='uml:Package' name='Model'>"
				+ "<packagedElement xmi:type='uml:Class' name='Device'>" + loop
				+ "</packagedElement><packagedElement xmi:type='uml:Comment' body='" + HEADER + "'/></packagedElement></uml:Model></xmi:XMI>",
				"-A", "-p", "EA", "-t", "Model:Device", "-l", "cx", "m.xml");
		// The helper leaves prog built, so it runs again with x = 3. The output is step(1), then
		// three passes through second that take x from 3 to 0, then end, giving "1222".
		assertEquals("1222", exec(5, "./prog", "3"));
	}

	@Test
	public void umodelActivity() throws Exception {
		// UModel keeps the guard in a value attribute, and its header comment uses the section
		// sign as the line separator where the other readers get a newline reference.
		assertRunsInFlowOrder("<xmi:XMI " + XMI_NS + "><uml:Model name='M'><packagedElement xmi:type='uml:Package' name='Pkg'>"
				+ "<packagedElement xmi:type='uml:Class' name='Device'>" + activity("<guard value='x &gt; 0'/>", "<guard value='else'/>")
				+ "</packagedElement><packagedElement xmi:type='uml:Comment' body='" + HEADER.replace("&#10;", "\u00a7") + "'/>"
				+ "</packagedElement></uml:Model></xmi:XMI>",
				"-A", "-p", "UMODEL", "-t", "Pkg:Device", "-l", "cx", "m.xml");
	}

	@Test
	public void modelioActivity() throws Exception {
		// Modelio puts the guard text and the header comment in body child elements. Its target is
		// the class name alone, because the class sits directly under the model.
		assertRunsInFlowOrder("<uml:Model " + XMI_NS + " name='M'><packagedElement xmi:type='uml:Class' name='Device'>"
				+ "<ownedComment xmi:type='uml:Comment'><body>" + HEADER + "</body></ownedComment>"
				+ activity("<guard><body>x &gt; 0</body></guard>", "<guard><body>else</body></guard>") + "</packagedElement></uml:Model>",
				"-A", "-p", "Modelio", "-t", "Device", "-l", "cx", "m.xml");
	}

	@Test
	public void astahActivity() throws Exception {
		// The Astah target names the package, the class and the diagram, in that order.
		assertRunsInFlowOrder(ASTAH_ACTIVITY, "-A", "-p", "ASTAH", "-t", "pkg:Device:run", "-l", "cx", "m.xml");
	}

	/** first, second and third (an action without definition) become one action. */
	@Test
	public void chainedActionsAreMergedInOrder() throws Exception {
		// This activity has no decision, so both runs print "12"; third has no definition and adds
		// no step.
		String merged = "<project><class name='Device'><activitydiagram name='run'>"
				+ "<control kind='initial' id='start'/><action name='first' definition='step(1);'/>"
				+ "<action name='second' definition='step(2);'/><action name='third'/><control kind='final' name='end'/>"
				+ "<flow source='start' target='first'/><flow source='first' target='second'/><flow source='second' target='third'/>"
				+ "<flow source='third' target='end'/><comment>" + HEADER + "</comment></activitydiagram></class></project>";
		assertRuns(merged, "12", "-A", "-p", "ASTAH", "-t", "Device:run", "-l", "cx", "m.xml");
		// The generated C names the three nodes, in flow order, in the line that records the
		// merge.
		assertTrue(MainRun.read(new File(tmp.getRoot(), "m_run.c")).contains("Merged from nodes:   first second third"));
	}

	@Test
	public void astahActivityPath() throws Exception {
		write("m.xml", ASTAH_ACTIVITY);
		// The case of each part differs from the model (pkg, Device, run), yet the diagram is
		// found, so the path is matched without regard to case.
		MainRun r = MainRun.run(tmp.getRoot(), null, "-A", "-p", "ASTAH", "-t", "PKG:device:RUN", "-l", "cx", "m.xml");
		assertTrue(r.out + r.err, new File(tmp.getRoot(), "m_run.c").isFile());
		// Leaving out the package fails with exit code 1, because this model puts the class inside
		// package pkg.
		r = MainRun.run(tmp.getRoot(), null, "-A", "-p", "ASTAH", "-t", "Device:run", "-l", "cx", "m.xml");
		assertTrue(r.err, r.exit == 1 && r.err.contains("Could not find diagram"));
		// A missing model file also ends with exit code 1, and the error text names the file.
		r = MainRun.run(tmp.getRoot(), null, "-A", "-p", "ASTAH", "-t", "pkg:Device:run", "-l", "cx", "none.xml");
		assertTrue(r.err, r.exit == 1 && r.err.contains("none.xml"));
	}

	@Test
	public void astahStateMachine() throws Exception {
		write("m.xml", "<project name='p'><package name='pkg'><class name='Motor'><statemachinediagram name='Main'>"
				+ "<pseudostate kind='initial' id='i'/><state name='Idle' entry='motorOff();'/><state name='Running'/>"
				+ "<transition source='i' target='Idle'/><transition source='Idle' target='Running' event='evStart'/>"
				+ "<transition source='Running' target='Idle' event='evStop'/>"
				+ "</statemachinediagram></class></package></project>");
		// Without -A, the Astah reader takes the state machine diagram. The m.c and m.h files,
		// named after the model file, must hold the state names, the entry action and the event.
		MainRun r = MainRun.run(tmp.getRoot(), null, "-p", "ASTAH", "-t", "pkg:Motor:Main", "-l", "cx", "m.xml");
		String c = MainRun.read(new File(tmp.getRoot(), "m.c")) + MainRun.read(new File(tmp.getRoot(), "m.h"));
		assertTrue(r.out + r.err, c.contains("Idle") && c.contains("Running") && c.contains("motorOff();") && c.contains("evStart"));
	}

	@Test
	public void activityToolWithoutReader() throws Exception {
		write("m.xml", "<xmi:XMI " + XMI_NS + "/>");
		// MD has no activity reader; only the message is checked here, not the exit code.
		MainRun r = MainRun.run(tmp.getRoot(), null, "-A", "-p", "MD", "-t", "Model:Device", "-l", "cx", "m.xml");
		assertTrue(r.out + r.err, (r.out + r.err).contains("This tool does not support code generation from activity diagrams"));
	}
}
