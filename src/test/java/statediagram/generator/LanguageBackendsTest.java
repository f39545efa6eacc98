/*
 * Runs codegen.Main with the java, python, lua, csharp, rust and swift back-ends and checks what
 * each one writes. generate puts the model and a codegen.cfg into a folder named after the
 * language and runs the generator there. Each test then adds a driver that supplies trace() and
 * ok(), builds or runs it with the matching tool through exec, and compares the joined
 * "state:trace|" record of each step with STEPS or REGION_STEPS. exec skips a test, rather than
 * failing it, when its tool cannot be started. For swift, only the generated text is matched.
 */
package statediagram.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import codegen.MainRun;

/**
 * Runs the Java, Python, Lua, C#, Rust and Swift back-ends from codegen.Main on one small model
 * (composite state entered through a choice, guards, entry/exit/do code; a state with two regions
 * for the back-ends that support regions) and builds or runs what they write.
 */
public class LanguageBackendsTest {

	/**
	 * Each test gets a fresh folder. generate names its subfolder after the language, so each
	 * language can be generated once per test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Actions and guards call trace(..) and ok(), which each driver supplies. */
	static final String MODEL = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
			+ "<ssc:StateChart xmlns:ssc=\"http://www.statechart.example/SSC/1_0\" Version=\"1.0\">\n"
			+ " <ssc:Transition FromState=\"init0\" ToState=\"C0\"/>\n"
			+ " <ssc:Transition FromState=\"C0\" ToState=\"Run\" Guard=\"ok()\"/>\n"
			+ " <ssc:Transition FromState=\"C0\" ToState=\"Idle\" Guard=\"else\"/>\n"
			+ " <ssc:Transition Event=\"evGo\" FromState=\"Idle\" ToState=\"Run\" Guard=\"ok()\" Action=\"trace(&quot;go&quot;);\"/>\n"
			+ " <ssc:Transition Event=\"evStop\" FromState=\"Run\" ToState=\"Idle\"/>\n"
			+ " <ssc:Transition FromState=\"init1\" ToState=\"C1\"/>\n"
			+ " <ssc:Transition FromState=\"C1\" ToState=\"A\" Guard=\"ok()\"/>\n"
			+ " <ssc:Transition FromState=\"C1\" ToState=\"B\" Guard=\"else\"/>\n"
			+ " <ssc:Transition Event=\"evNext\" FromState=\"A\" ToState=\"B\"/>\n"
			+ " <ssc:Transition Event=\"evNext\" FromState=\"B\" ToState=\"A\"/>\n"
			+ " <ssc:InitState Id=\"init0\"/>\n"
			+ " <ssc:ChoiceState Name=\"C0\" Id=\"C0\"/>\n"
			+ " <ssc:State Name=\"Idle\"><ssc:EntryCode>trace(\"enter Idle\");</ssc:EntryCode>"
			+ "<ssc:ExitCode>trace(\"exit Idle\");</ssc:ExitCode></ssc:State>\n"
			+ " <ssc:State Name=\"Run\"><ssc:EntryCode>trace(\"enter Run\");</ssc:EntryCode>"
			+ "<ssc:ExitCode>trace(\"exit Run\");</ssc:ExitCode>\n"
			+ "  <ssc:InitState Id=\"init1\"/><ssc:ChoiceState Name=\"C1\" Id=\"C1\"/>\n"
			+ "  <ssc:State Name=\"A\"><ssc:DoCode>trace(\"do A\");</ssc:DoCode><ssc:ExitCode>trace(\"exit A\");</ssc:ExitCode></ssc:State>\n"
			+ "  <ssc:State Name=\"B\"><ssc:EntryCode>trace(\"enter B\");</ssc:EntryCode></ssc:State>\n"
			+ " </ssc:State>\n"
			+ "</ssc:StateChart>\n";

	/** MODEL plus a state Par with regions R1 and R2; R2 uses the machine's own LAMP_NO_MSG event. */
	static final String REGIONS = MODEL.replace("</ssc:StateChart>", " <ssc:State Name=\"Par\">"
			+ "<ssc:ExitCode>trace(\"exit Par\");</ssc:ExitCode>\n"
			+ "  <ssc:Transition Event=\"evPar\" FromState=\"Idle\" ToState=\"Par\"/>\n"
			+ "  <ssc:Transition Event=\"evStop\" FromState=\"Par\" ToState=\"Idle\"/>\n"
			+ "  <ssc:Region Name=\"R1\"><ssc:Transition FromState=\"r1i\" ToState=\"P1\"/>"
			+ "<ssc:Transition Event=\"evA\" FromState=\"P1\" ToState=\"P2\"/><ssc:InitState Id=\"r1i\"/>\n"
			+ "   <ssc:State Name=\"P1\"><ssc:EntryCode>trace(\"enter P1\");</ssc:EntryCode></ssc:State>"
			+ "<ssc:State Name=\"P2\"><ssc:ExitCode>trace(\"exit P2\");</ssc:ExitCode></ssc:State></ssc:Region>\n"
			+ "  <ssc:Region Name=\"R2\"><ssc:Transition FromState=\"r2i\" ToState=\"Q1\"/>"
			+ "<ssc:Transition Event=\"evB\" FromState=\"Q1\" ToState=\"Q2\"/>"
			+ "<ssc:Transition Event=\"LAMP_NO_MSG\" FromState=\"Q2\" ToState=\"Q1\"/><ssc:InitState Id=\"r2i\"/>\n"
			+ "   <ssc:State Name=\"Q1\"/><ssc:State Name=\"Q2\"><ssc:EntryCode>trace(\"enter Q2\");</ssc:EntryCode></ssc:State></ssc:Region>\n"
			+ " </ssc:State>\n</ssc:StateChart>");

	/** State after each step and the trace it wrote: start with ok() false, then evGo, evNext, evStop with ok() true. */
	static final String STEPS = "Idle:enter Idle|A:exit Idle,go,enter Run|B:do A,exit A,enter B|Idle:exit Run,enter Idle|";

	/** The steps through the regions, from the start with ok() false: evPar, evA, evB, evStop. */
	static final String REGION_STEPS = "Par P1 Q1:enter Idle,exit Idle,enter P1|Par P2 Q1:|Par P2 Q2:enter Q2|Idle P2 Q2:exit P2,exit Par,enter Idle|";

	/** Writes the model and a codegen.cfg, runs codegen.Main for the language and returns the folder. */
	private File generate(String lang, String model, String cfg) throws Exception {
		File dir = tmp.newFolder(lang);
		write(dir, "Lamp.xml", model);
		write(dir, "codegen.cfg", cfg);
		// -p SSC reads Lamp.xml and -l picks the back-end. codegen.cfg is not named in the
		// arguments; it only lies in the folder the generator runs in.
		MainRun r = MainRun.run(dir, null, "-p", "SSC", "-l", lang, "Lamp.xml");
		assertEquals(r.out + r.err, 0, r.exit);
		return dir;
	}

	private static void write(File dir, String name, String text) throws IOException {
		// ISO-8859-1 matches the encoding named in MODEL's XML declaration. The drivers are plain
		// ASCII, so their bytes are the same either way.
		Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Runs a tool in dir and returns what it printed; skips the test where the tool is not installed. */
	private static String exec(File dir, String... cmd) throws Exception {
		Process p;
		try {
			// ProcessBuilder.start throws IOException when the program cannot be started.
			p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		} catch (IOException e) {
			// assumeNoException turns that into a skipped test. The throw below only lets the
			// compiler see that p is always assigned.
			Assume.assumeNoException(e);
			throw e;
		}
		// All output is read before waiting; the stream ends when the process exits.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		assertEquals(out, 0, p.exitValue());
		return out;
	}

	@Test
	public void javaClassCompilesAndSteps() throws Exception {
		// The test reads Base's public fields from a Lamp instance, so with BaseClassMachine=Base
		// the generated Lamp must extend Base and take trace and ok from it.
		File dir = generate("java", MODEL, "BaseClassMachine=Base\nInlineChangeToStateCode=no\n");
		write(dir, "Base.java", "public class Base { public java.util.List<String> log = new java.util.ArrayList<>();"
				+ " public boolean okv; void trace(String s) { log.add(s); } boolean ok() { return okv; } }");
		// The JDK compiler runs in-process and writes the classes into dir; 0 means the
		// compilation succeeded.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(),
				new File(dir, "Lamp.java").getPath(), new File(dir, "Base.java").getPath()));
		// Lamp is not on the test's classpath, so it is loaded from dir and driven only through
		// reflection.
		try (URLClassLoader cl = new URLClassLoader(new URL[] { dir.toURI().toURL() })) {
			Class<?> c = cl.loadClass("Lamp");
			Class<?> base = cl.loadClass("Base");
			Object m = c.getConstructor().newInstance();
			@SuppressWarnings("unchecked")
			java.util.List<String> log = (java.util.List<String>) base.getField("log").get(m);
			Method state = c.getMethod("getInnermostActiveState");
			// Lamp's events form the nested enum Lamp$Events; the raw Class is what Enum.valueOf
			// needs here.
			Class events = cl.loadClass("Lamp$Events");
			String seen = "";
			// initialize() runs while okv is still false, so the choice C0 takes else to Idle,
			// which gives "Idle:enter Idle".
			c.getMethod("initialize").invoke(m);
			seen += state.invoke(m) + ":" + String.join(",", log) + "|";
			base.getField("okv").set(m, true);
			for (String ev : new String[] { "evGo", "evNext", "evStop" }) {
				// The log is cleared before each event, so each step records only its own trace.
				log.clear();
				c.getMethod("processEvent", events).invoke(m, Enum.valueOf(events, ev));
				seen += state.invoke(m) + ":" + String.join(",", log) + "|";
			}
			// A worked trace. evGo passes ok(), exits Idle, runs go and enters Run, whose choice
			// C1 picks A; A has no entry code. evNext runs do A before exit A, then enter B.
			// evStop leaves B, which has no exit code, so only exit Run shows before enter Idle.
			assertEquals(STEPS, seen);
		}
	}

	/** -Trace writes an empty trace table for a machine without events and the rest of the class after it. */
	@Test
	public void javaTraceWithoutEventsKeepsTheClassWhole() throws Exception {
		File dir = tmp.newFolder();
		// Keeps MODEL only up to its first transition, which is the XML declaration and the
		// StateChart opening, and adds one initial transition to a single state. The machine
		// therefore has no events.
		write(dir, "Lamp.xml", MODEL.substring(0, MODEL.indexOf(" <ssc:Transition")) + " <ssc:Transition FromState=\"init0\" ToState=\"Idle\"/>"
				+ "<ssc:InitState Id=\"init0\"/><ssc:State Name=\"Idle\"/>\n</ssc:StateChart>\n");
		assertEquals(0, MainRun.run(dir, null, "-p", "SSC", "-l", "java", "-Trace", "Lamp.xml").exit);
		String out = MainRun.read(new File(dir, "Lamp.java"));
		// The trace array must be empty yet closed, and initialize() must still follow it.
		assertTrue(out, out.contains("public String[] traceEvents={\n    };") && out.contains("public void initialize(){"));
	}

	@Test
	public void pythonModuleImportsAndSteps() throws Exception {
		File dir = generate("python", MODEL, "InlineChangeToStateCode=no\nOptimizeExitCode=yes\n");
		// The driver replaces the module globals trace and ok before building the machine, so the
		// generated code must look them up by module-level name at call time. okv is a list, so
		// the lambda sees the later change to True.
		write(dir, "drive.py", "import Lamp\nlog=[]\nokv=[False]\nLamp.trace=log.append\nLamp.ok=lambda: okv[0]\n"
				+ "s=Lamp.Lamp()\nout=s.getInnermostActiveState()+':'+','.join(log)+'|'\nokv[0]=True\n"
				+ "for e in ['evGo','evNext','evStop']:\n del log[:]\n s.processEvent(e)\n"
				+ " out+=s.getInnermostActiveState()+':'+','.join(log)+'|'\nprint(out)\n");
		assertEquals(STEPS, exec(dir, "python3", "drive.py").trim());
	}

	@Test
	public void luaModuleLoadsAndSteps() throws Exception {
		File dir = generate("lua", REGIONS, "InlineChangeToStateCode=no\n");
		write(dir, "drive.lua", "local log = {}\nfunction trace(s) log[#log+1] = s end\nfunction ok() return false end\n"
				+ "local s = dofile('Lamp.lua'):new()\nlocal out = ''\n"
				+ "for _, e in ipairs({'evPar', 'evA', 'evB', 'evStop'}) do\n log = {}\n s:processEvent({event=e})\n"
				+ " out = out .. s.stateVar .. ' ' .. s.stateVarR1 .. ' ' .. s.stateVarR2 .. ':' .. table.concat(log, ',') .. '|'\nend\nprint(out)\n");
		// A worked trace with ok() always false. No initialize() is called, so evPar's step logs
		// enter Idle before exit Idle and enter P1, while R2 starts in Q1. evA reaches P2 with no
		// trace, and evB enters Q2. evStop exits P2 and Par and enters Idle; the region variables
		// keep P2 and Q2.
		assertEquals(REGION_STEPS, exec(dir, "lua5.4", "drive.lua").trim());
	}

	@Test
	public void csharpClassCompiles() throws Exception {
		File dir = generate("csharp", REGIONS, "BaseClassMachine=Base\nInlineChangeToStateCode=no\n");
		write(dir, "Base.cs", "public class Base { protected void trace(string s) {} protected bool ok() { return true; } }");
		// The C# output is only compiled into a library with mcs and is not stepped.
		exec(dir, "mcs", "-target:library", "-out:Lamp.dll", "Lamp.cs", "Base.cs");
	}

	@Test
	public void rustMachineCompilesAndSteps() throws Exception {
		// Adds a temp attribute of type u8 with default 5, so the machine gets a field to print at
		// the end.
		File dir = generate("rust", REGIONS.replace("</ssc:StateChart>",
				"<ssc:Attributes><ssc:Attribute VariableName=\"temp\" DataType=\"u8\" DefaultValue=\"5\"/></ssc:Attributes></ssc:StateChart>"),
				"InlineChangeToStateCode=no\n");
		// include! pastes Lamp.rs into the driver, so def_fsm! comes from the generated code. The
		// driver passes count: u32 = 7 and prints s.count at the end. LOG is a static mut, so each
		// access sits in unsafe.
		write(dir, "drive.rs", "#![allow(warnings)]\ninclude!(\"Lamp.rs\");\nstatic mut LOG: Vec<String> = Vec::new();\n"
				+ "fn trace(s: &str) { unsafe { LOG.push(s.to_string()); } }\nfn ok() -> bool { false }\ndef_fsm!(u8, u8, count: u32 = 7);\n"
				+ "fn main() { let mut s = Lamp::default(); let mut out = String::new();\n"
				+ " for e in [LampEvents::evPar, LampEvents::evA, LampEvents::evB, LampEvents::evStop] {\n"
				+ "  s.handle_event(e, 0, 0);\n"
				+ "  unsafe { out += &format!(\"{} {} {}:{}|\", s.state_var, s.state_varR1, s.state_varR2, LOG.join(\",\")); LOG.clear(); } }\n"
				+ " println!(\"{}{} {}\", out, s.count, s.temp); }\n");
		exec(dir, "rustc", "--edition", "2021", "-o", "drive", "drive.rs");
		// ok() is false as in the Lua driver, so the steps match REGION_STEPS, followed by count 7
		// and temp 5.
		assertEquals(REGION_STEPS + "7 5", exec(dir, new File(dir, "drive").getPath()).trim());
	}

	/** No Swift compiler here: the output is checked against the model instead. */
	@Test
	public void swiftClassMatchesModel() throws Exception {
		File dir = generate("swift", REGIONS, "InlineChangeToStateCode=no\n");
		String out = MainRun.read(new File(dir, "Lamp.swift"));
		// The case line that lists LAMP_NO_MSG must end in a character that is neither a comma nor
		// a blank.
		assertTrue(out, out.matches("(?s).*enum Events : Int \\{\n\\s*case [^\n]*LAMP_NO_MSG[^\n]*[^,\\s]\n.*"));
		// Even with InlineChangeToStateCode=no, the Swift output must hold no ChangeToState code.
		assertFalse(out, out.contains("ChangeToState"));
		assertTrue(out, out.contains("func LampR2(msg : Events) -> Int {\n\n        var evConsumed : Int = 0;\n\n        switch (stateVars.stateVarR2) {"));
		// The machine's handler calls R1's handler and ORs its result into evConsumed.
		assertTrue(out, out.contains("evConsumed |= LampR1( msg : msg );"));
	}
}
