/*
 * Checks codegen.Main end to end by starting it through MainRun in a temporary working folder. The
 * cases are: the version and unknown-flag handling, the -gencfg config templates of the C and Java
 * generators, C code from an SSC model, SSC written back and turned into the same C again, a
 * config file given with -U, and runs that must end with exit code 1 or with an error code. Files
 * are written here as ISO-8859-1, the charset MainRun.read uses, so the model bytes compare one to
 * one.
 */
package codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The start jobs of codegen.Main: version, config template, SSC model to C and back, -U. */
public class MainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A composite state, a choice, guards and entry/exit/do actions. */
	private static final String MODEL = "<ssc:StateChart xmlns:ssc=\"http://www.statechart.example/SSC/1_0\" Version=\"1.0\">\n"
			+ " <ssc:Header>int cnt;</ssc:Header>\n"
			+ " <ssc:Transition FromState=\"i0\" ToState=\"Idle\"/>\n"
			+ " <ssc:Transition Event=\"evGo\" FromState=\"Idle\" ToState=\"Busy\" Guard=\"cnt&gt;0\" Action=\"cnt--;\"/>\n"
			+ " <ssc:Transition FromState=\"i1\" ToState=\"Working\"/>\n"
			+ " <ssc:Transition Event=\"evPause\" FromState=\"Working\" ToState=\"Paused\"/>\n"
			+ " <ssc:Transition Event=\"evStop\" FromState=\"Busy\" ToState=\"c0\"/>\n"
			+ " <ssc:Transition FromState=\"c0\" ToState=\"Idle\" Guard=\"cnt&gt;5\"/>\n"
			+ " <ssc:Transition FromState=\"c0\" ToState=\"Done\" Guard=\"else\"/>\n"
			+ " <ssc:InitState Id=\"i0\"/>\n"
			+ " <ssc:State Name=\"Idle\"><ssc:EntryCode>cnt=1;</ssc:EntryCode>"
			+ "<ssc:ExitCode>@MethodA:leaveIdle();</ssc:ExitCode></ssc:State>\n"
			+ " <ssc:State Name=\"Busy\"><ssc:InitState Id=\"i1\"/>"
			+ "<ssc:State Name=\"Working\"><ssc:DoCode>work();</ssc:DoCode></ssc:State><ssc:State Name=\"Paused\"/></ssc:State>\n"
			+ " <ssc:ChoiceState Name=\"c0\" Id=\"c0\"/>\n"
			+ " <ssc:FinalState Name=\"Done\" Id=\"f0\"/>\n"
			+ "</ssc:StateChart>\n";

	private File write(String name, String text) throws IOException {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	private String read(String name) throws IOException {
		return MainRun.read(new File(tmp.getRoot(), name));
	}

	/** The generated text without the lines naming the command line and the model file. */
	private static String body(String code) {
		// (?m) lets ^ and $ match at every line, so each line holding either phrase is emptied
		// while its line break stays. These lines name the command line and the model file, which
		// differ between the two runs that sscModelToSscAndBack compares (m.xml against out.xml).
		return code.replaceAll("(?m)^.*(Command line options|generated from).*$", "");
	}

	@Test
	public void versionAndUnknownFlag() throws Exception {
		MainRun r = MainRun.run(tmp.getRoot(), null, "-i");
		assertEquals(0, r.exit);
		// -i needs no model file and exits with 0 after printing the version.
		assertTrue(r.out, r.out.startsWith("Version "));

		r = MainRun.run(tmp.getRoot(), null, "-zz", "m.xml");
		assertEquals(1, r.exit);
		assertTrue(r.err, r.err.contains("Unsupported command line flag -zz"));
	}

	@Test
	public void gencfgPrintsTemplate() throws Exception {
		MainRun r = MainRun.run(tmp.getRoot(), null, "-gencfg", "-l", "cx");
		assertEquals(0, r.exit);
		// The template is printed with each key on its own line, hence the newlines around each
		// expected pair. No key may print as =null, so no key of the template is left without a
		// value.
		assertTrue(r.out, r.out.contains("\nEventFirstValue=0\n") && r.out.contains("\nUINT8=unsigned char\n"));
		assertTrue(r.out, r.out.contains("\nFontname=Helvetica\n"));
		assertFalse(r.out, r.out.contains("=null"));

		r = MainRun.run(tmp.getRoot(), null, "-gencfg", "-l", "java");
		assertEquals(0, r.exit);
		assertTrue(r.out, r.out.contains("\nUseJavaEnums=yes\n") && r.out.contains("\nNamespace="));
		// The Java template has keys of its own and none of the C event numbering.
		assertFalse(r.out, r.out.contains("EventFirstValue"));
	}

	@Test
	public void sscModelToC() throws Exception {
		write("m.xml", MODEL);
		// cx is the name of the C generator; -l C is rejected in errorsEndWithMessageAndNoCode.
		MainRun r = MainRun.run(tmp.getRoot(), null, "-p", "SSC", "-l", "cx", "m.xml");
		assertEquals(r.out + r.err, 0, r.exit);
		String c = read("m.c");
		assertTrue(c, c.contains("case Busy:") && c.contains("if(cnt>5){") && c.contains("cnt--;"));
		// An exit action marked as a method stays the exit action, without its marker.
		assertTrue(c, c.contains("/* OnExit code of state Idle */\n                    leaveIdle();"));
		// unsigned char is the UINT8 value of the C template, which configFileChangesOutput
		// replaces.
		assertTrue(read("m.h"), read("m.h").contains("typedef unsigned char M_ENTRY_FLAG_T;"));
		assertTrue(read("m_ext.h").contains("#define evGo "));
		// The debug header lists the state names in sorted order, Busy Done Idle Paused Working,
		// each ended by \0 in the C string; the Java literal doubles each backslash.
		assertTrue(read("m_dbg.h").contains("\"Busy\\0Done\\0Idle\\0Paused\\0Working\\0"));
	}

	@Test
	public void sscModelToSscAndBack() throws Exception {
		write("m.xml", MODEL);
		// -l SSC writes the model back as SSC XML, and -o out sets the output base name, which
		// gives out.xml.
		MainRun r = MainRun.run(tmp.getRoot(), null, "-p", "SSC", "-l", "SSC", "-o", "out", "m.xml");
		assertEquals(r.out + r.err, 0, r.exit);
		String xml = read("out.xml");
		// The guard is written back with > escaped as &gt;, the same form as in the input.
		assertTrue(xml, xml.contains("<ssc:ChoiceState Name=\"c0\"") && xml.contains("Guard=\"cnt&gt;5\""));

		// The written model gives the same C code as the original.
		assertEquals(0, MainRun.run(tmp.getRoot(), null, "-p", "SSC", "-l", "cx", "m.xml").exit);
		tmp.newFolder("b");
		// Folder b must exist first, because output into a missing folder fails, as
		// errorsEndWithMessageAndNoCode shows. -o b/m keeps the base name m, so the two C files
		// are expected to match once body strips the differing lines.
		assertEquals(0, MainRun.run(tmp.getRoot(), null, "-p", "SSC", "-l", "cx", "-o", "b/m", "out.xml").exit);
		assertEquals(body(read("m.c")), body(read("b/m.c")));
	}

	@Test
	public void configFileChangesOutput() throws Exception {
		write("m.xml", MODEL);
		// Only UINT8 is set, and it replaces unsigned char in the typedef of M_ENTRY_FLAG_T.
		write("my.cfg", "UINT8=uint8_t\n");
		MainRun r = MainRun.run(tmp.getRoot(), null, "-U", "my.cfg", "-p", "SSC", "-l", "cx", "m.xml");
		assertEquals(r.out + r.err, 0, r.exit);
		assertTrue(read("m.h"), read("m.h").contains("typedef uint8_t M_ENTRY_FLAG_T;"));
	}

	@Test
	public void errorsEndWithMessageAndNoCode() throws Exception {
		write("m.xml", MODEL);
		// C is not a generator name, unlike cx, so Main exits with 1 and reports it.
		MainRun r = MainRun.run(tmp.getRoot(), null, "-p", "SSC", "-l", "C", "m.xml");
		assertEquals(1, r.exit);
		assertTrue(r.err, r.err.contains("Unknown code generator"));

		// The XML output cannot be written into a missing folder.
		r = MainRun.run(tmp.getRoot(), null, "-p", "SSC", "-l", "SSC", "-o", "nodir/out", "m.xml");
		assertEquals(r.err, 1, r.exit);

		// A bad config value ends the editor start with its message, not with a hang.
		write("bad.cfg", "EventFirstValue=abc\n");
		// -E starts the editor, and the bad number must end the run first. "For input string" is
		// how Java's number parsing begins its message for abc.
		r = MainRun.run(tmp.getRoot(), null, "-E", "-U", "bad.cfg", "-p", "SSC", "m.xml");
		assertEquals(1, r.exit);
		assertTrue(r.err, r.err.contains("For input string"));

		// A final state inside a composite state must not have outgoing transitions.
		write("f.xml", "<ssc:StateChart xmlns:ssc=\"http://www.statechart.example/SSC/1_0\" Version=\"1.0\">\n"
				+ " <ssc:Transition FromState=\"i0\" ToState=\"A\"/><ssc:Transition FromState=\"i1\" ToState=\"B\"/>\n"
				+ " <ssc:Transition Event=\"ev1\" FromState=\"B\" ToState=\"F\"/><ssc:Transition Event=\"ev2\" FromState=\"F\" ToState=\"B\"/>\n"
				+ " <ssc:InitState Id=\"i0\"/><ssc:State Name=\"A\"><ssc:InitState Id=\"i1\"/><ssc:State Name=\"B\"/>"
				+ "<ssc:FinalState Name=\"F\" Id=\"F\"/></ssc:State>\n</ssc:StateChart>\n");
		r = MainRun.run(tmp.getRoot(), null, "-p", "SSC", "-l", "cx", "f.xml");
		// The exit status keeps only the low 8 bits: 1022 is 0x3FE, so 1022 & 255 = 254. The full
		// code appears as E1022 in the standard output.
		assertEquals(r.out, 1022 & 255, r.exit); // the error code, as the process exit status keeps it
		assertTrue(r.out, r.out.contains("E1022"));
		// No f.c may be left behind when the model check fails.
		assertFalse(new File(tmp.getRoot(), "f.c").exists());
	}
}
