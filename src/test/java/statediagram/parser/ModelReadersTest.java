/*
 * Feeds the same small machine, written in each supported input format, through codegen.Main with
 * -p, and with -t giving the path to the machine inside the model. It writes the result back with
 * -l SSC, and assertMachine checks the SSC text. The XMI inputs share one region built by
 * region(), whose function and string parameters give each reader's markup for triggers, guards,
 * effects, entry code and the choice; the other formats are written by hand. read() writes the
 * input into the temporary root, runs with "-o out" and returns out.xml, keeping the run so tests
 * can inspect console output. Later tests cover a round trip, label parsing, error messages and
 * reader-specific cases.
 */
package statediagram.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import codegen.MainRun;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each tool's model read with -p (and -t) and written back with -l SSC. Every model holds the same
 * machine: Idle (entry enterIdle();) -evGo [n>0] / n--;-> Busy { Sub1 -evNext-> Sub2 } -evCheck->
 * choice Check -[n==0]-> Idle, -[else]-> Busy.
 */
public class ModelReadersTest {

	/**
	 * All inputs and outputs go to this folder's root, so repeated read() calls within one test
	 * overwrite m.xml and out.xml.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Namespace declarations for the uml and xmi prefixes used by the XMI inputs.
	 */
	private static final String NS = "xmlns:uml='http://schema.omg.org/spec/UML/2.1' xmlns:xmi='http://schema.omg.org/spec/XMI/2.1'";

	/**
	 * Builds a transition whose id is "t" plus id; extras holds its trigger, guard and effect
	 * markup.
	 */
	private static String tr(int id, String source, String target, String extras) {
		return "<transition xmi:type='uml:Transition' xmi:id='t" + id + "' source='" + source + "' target='" + target + "'>" + extras + "</transition>";
	}

	/** The machine as an XMI 2 region; trig and guard give each tool's markup, edgesInChoice for MM. */
	private static String region(String entry, Function<String, String> trig, Function<String, String> guard, String effect,
			String choiceBody, boolean edgesInChoice) {
		// The choice's two outgoing edges, t6 and t7, are built once. They are placed inside the
		// choice vertex when edgesInChoice is set, and otherwise after t5 at region level.
		String choiceEdges = tr(6, "ch1", "s1", guard.apply("n==0")) + tr(7, "ch1", "s2", guard.apply("else"));
		String init = "<subvertex xmi:type='uml:Pseudostate' xmi:id='%s' kind='initial'/>";
		// The ids are fixed: s1 Idle, s2 Busy, s3 Sub1, s4 Sub2 and ch1 for the choice. The EA
		// choiceBody and the mm extension refer to these ids. Guard text such as "n&gt;0" stays
		// escaped because it lands in single-quoted attributes.
		return "<region xmi:type='uml:Region' xmi:id='r1'>" + String.format(init, "i1")
				+ "<subvertex xmi:type='uml:State' xmi:id='s1' name='Idle'>" + entry + "</subvertex>"
				+ "<subvertex xmi:type='uml:State' xmi:id='s2' name='Busy'><region xmi:type='uml:Region' xmi:id='r2'>" + String.format(init, "i2")
				+ "<subvertex xmi:type='uml:State' xmi:id='s3' name='Sub1'/><subvertex xmi:type='uml:State' xmi:id='s4' name='Sub2'/>"
				+ tr(3, "i2", "s3", "") + tr(4, "s3", "s4", trig.apply("evNext")) + "</region></subvertex>"
				+ "<subvertex xmi:type='uml:Pseudostate' xmi:id='ch1' name='Check' kind='choice'>" + (edgesInChoice ? choiceEdges : choiceBody) + "</subvertex>"
				+ tr(1, "i1", "s1", "") + tr(2, "s1", "s2", trig.apply("evGo") + guard.apply("n&gt;0") + effect)
				+ tr(5, "s2", "ch1", trig.apply("evCheck")) + (edgesInChoice ? "" : choiceEdges) + "</region>";
	}

	/**
	 * Writes one element per event with id "e_" plus the name, matching the trigger references
	 * that the callers build from the same prefix.
	 */
	private static String events(String element, String type) {
		String s = "";
		for (String e : new String[] { "evGo", "evNext", "evCheck" })
			s += "<" + element + " xmi:type='" + type + "' xmi:id='e_" + e + "' name='" + e + "'/>";
		return s;
	}

	/**
	 * Returns a guard builder that puts the guard text into a specification body attribute inside
	 * the given wrapper element.
	 */
	private static Function<String, String> specBody(String wrapper) {
		return g -> "<" + wrapper + "><specification body='" + g + "'/></" + wrapper + ">";
	}

	/** The last run of read(). */
	private MainRun run;

	private File write(String name, String text) throws IOException {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	/** Runs the reader and returns the written SSC file. */
	private String read(String file, String text, String... flags) throws Exception {
		write(file, text);
		// The flags come first, followed by the five fixed arguments "-l SSC -o out" and the input
		// file, so the file is always last.
		String[] args = new String[flags.length + 5];
		System.arraycopy(flags, 0, args, 0, flags.length);
		System.arraycopy(new String[] { "-l", "SSC", "-o", "out", file }, 0, args, flags.length, 5);
		run = MainRun.run(tmp.getRoot(), null, args);
		assertEquals(run.out + run.err, 0, run.exit);
		// With "-o out", the SSC writer produces out.xml in the same folder.
		return MainRun.read(new File(tmp.getRoot(), "out.xml"));
	}

	private static void assertMachine(String x) {
		// The SSC writer puts attributes in the order Event, ToState, FromState, Guard, Action and
		// escapes > as &gt;.
		assertTrue(x, x.contains("Event=\"evGo\" ToState=\"Busy\" FromState=\"Idle\" Guard=\"n&gt;0\" Action=\"n--;\""));
		assertTrue(x, x.contains("<EntryCode>enterIdle();</EntryCode>"));
		// Busy must list an initial state with any id, then Sub1, then Sub2, in that order.
		assertTrue(x, x.matches("(?s).*<ssc:State Name=\"Busy\">\\s*<ssc:InitState Id=\"\\w+\" />\\s*<ssc:State Name=\"Sub1\" />\\s*<ssc:State Name=\"Sub2\" />.*"));
		assertTrue(x, x.contains("Event=\"evNext\" ToState=\"Sub2\" FromState=\"Sub1\""));
		// The readers name the choice differently, so its id is taken from the target of evCheck
		// and used in the remaining checks.
		Matcher m = Pattern.compile("Event=\"evCheck\" ToState=\"(\\w+)\" FromState=\"Busy\"").matcher(x);
		assertTrue(x, m.find());
		String choice = m.group(1);
		// The choice's Name may be Check or empty; its Id must be the one found above.
		assertTrue(x, x.matches("(?s).*<ssc:ChoiceState Name=\"(Check)?\" Id=\"" + choice + "\".*"));
		assertTrue(x, x.contains("ToState=\"Idle\" FromState=\"" + choice + "\" Guard=\"n==0\""));
		assertTrue(x, x.contains("ToState=\"Busy\" FromState=\"" + choice + "\" Guard=\"else\""));
	}

	/**
	 * The %s slot lets a test add extra elements just before the closing tag; the choice carries a
	 * Note that the round trip checks.
	 */
	private static final String SSC_MODEL = "<ssc:StateChart xmlns:ssc='http://www.statechart.example/SSC/1_0' Version='1.0'>"
			+ "<ssc:Transition FromState='i0' ToState='Idle'/>"
			+ "<ssc:Transition Event='evGo' FromState='Idle' ToState='Busy' Guard='n&gt;0' Action='n--;'/>"
			+ "<ssc:Transition Event='evCheck' FromState='Busy' ToState='ch1'/>"
			+ "<ssc:Transition FromState='ch1' ToState='Idle' Guard='n==0'/><ssc:Transition FromState='ch1' ToState='Busy' Guard='else'/>"
			+ "<ssc:Transition FromState='i1' ToState='Sub1'/><ssc:Transition Event='evNext' FromState='Sub1' ToState='Sub2'/>"
			+ "<ssc:InitState Id='i0'/><ssc:State Name='Idle'><ssc:EntryCode>enterIdle();</ssc:EntryCode></ssc:State>"
			+ "<ssc:State Name='Busy'><ssc:InitState Id='i1'/><ssc:State Name='Sub1'/><ssc:State Name='Sub2'/></ssc:State>"
			+ "<ssc:ChoiceState Name='Check' Id='ch1'><Note>pick a way</Note></ssc:ChoiceState>%s</ssc:StateChart>";

	@Test
	public void ssc() throws Exception {
		assertMachine(read("m.xml", String.format(SSC_MODEL, ""), "-p", "SSC"));
	}

	@Test
	public void cadifra() throws Exception {
		// This input has no choice element. Check is a State titled "<Check>", entry code is an
		// "onEntry:" compartment line, and each transition carries its "event [guard] / action"
		// label.
		assertMachine(read("m.xml", "<Document ProductVersion='1.3.2'><InitialState id='1'/>"
				+ "<State id='2'><Text>Idle</Text><Compartment><Text>onEntry: enterIdle();</Text></Compartment></State>"
				+ "<State id='3'><Text>Busy</Text><InitialState id='4'/><State id='5'><Text>Sub1</Text></State><State id='6'><Text>Sub2</Text></State></State>"
				+ "<State id='7'><Text>&lt;Check&gt;</Text></State>"
				+ cad(10, 1, 2, "") + cad(11, 2, 3, "evGo [n&gt;0] / n--;") + cad(12, 4, 5, "") + cad(13, 5, 6, "evNext")
				+ cad(14, 3, 7, "evCheck") + cad(15, 7, 2, "[n==0]") + cad(16, 7, 3, "[else]") + "</Document>", "-p", "CADIFRA"));
	}

	/**
	 * End Type 1 names the source state and Type 2 the target; the label segment is added only
	 * when the label is not empty.
	 */
	private static String cad(int id, int from, int to, String label) {
		return "<Transition id='" + id + "'><End Type='1' State='" + from + "'/><End Type='2' State='" + to + "'/>"
				+ (label.isEmpty() ? "" : "<Segment><Anchor><FreeText><Text>" + label + "</Text></FreeText></Anchor></Segment>") + "</Transition>";
	}

	@Test
	public void plantUml() throws Exception {
		// Besides the machine, the text holds a note on Idle that is not part of it. The guard
		// here appears unescaped as n>0.
		assertMachine(read("m.puml", "@startuml\n[*] --> Idle\nIdle : onEntry: enterIdle();\nnote left of Idle : waits\nIdle --> Busy : evGo [n>0] / n--;\n"
				+ "state Busy {\n  [*] --> Sub1\n  Sub1 --> Sub2 : evNext\n}\nstate Check <<choice>>\nBusy --> Check : evCheck\n"
				+ "Check --> Idle : [n==0]\nCheck --> Busy : [else]\n@enduml\n", "-p", "PlantUML"));
	}

	/**
	 * Events are uml:Trigger packagedElements that the triggers reference by idref. The choice
	 * lists its incoming and outgoing transitions, and -t Model:Machine names the package and then
	 * the class.
	 */
	private static final String EA = "<xmi:XMI " + NS + "><uml:Model name='EA_Model'><packagedElement xmi:type='uml:Package' xmi:id='P' name='Model'>"
			+ "<packagedElement xmi:type='uml:Class' xmi:id='C' name='Machine'><ownedBehavior xmi:type='uml:StateMachine' xmi:id='SM'>"
			+ region("<entry xmi:type='uml:Activity' name='enterIdle();'/>", e -> "<trigger xmi:idref='e_" + e + "'/>", specBody("guard"),
					"<effect body='n--;'/>", "<incoming xmi:idref='t5'/><outgoing xmi:idref='t6'/><outgoing xmi:idref='t7'/>", false)
			+ "</ownedBehavior></packagedElement>" + events("packagedElement", "uml:Trigger") + "</packagedElement></uml:Model></xmi:XMI>";

	@Test
	public void enterpriseArchitect() throws Exception {
		assertMachine(read("m.xml", EA, "-p", "EA", "-t", "Model:Machine"));
	}

	/**
	 * Shared by the two -p MD tests. Only the effect markup varies; triggers use event='e_..' and
	 * guards sit in ownedRule.
	 */
	private static String md(String effect) {
		String r = region("<entry name='enterIdle();'/>", e -> "<trigger event='e_" + e + "'/>", specBody("ownedRule"), effect, "", false);
		return "<xmi:XMI " + NS + "><uml:Model xmi:id='M' name='Data'><packagedElement xmi:type='uml:Class' xmi:id='C' name='Machine'>"
				+ "<ownedBehavior xmi:type='uml:StateMachine' xmi:id='SM'>" + r + "</ownedBehavior></packagedElement>"
				+ events("packagedElement", "uml:SignalEvent") + "</uml:Model></xmi:XMI>";
	}

	@Test
	public void magicDraw() throws Exception {
		assertMachine(read("m.xml", md("<effect name='n--;'/>"), "-p", "MD", "-t", "Model:Machine"));
	}

	/** MagicDraw: an effect's body is its action, with a warning only when a name is set beside it. */
	@Test
	public void magicDrawEffectBody() throws Exception {
		// Runs once with no name on the effect and once with name='old();' set beside its body.
		for (String name : new String[] { "", " name='old();'" }) {
			assertMachine(read("m.xml", md("<effect" + name + "><body>n--;</body></effect>"), "-p", "MD", "-t", "Model:Machine"));
			// The warning must appear only when a name is set, and in both runs the body's n--; is
			// taken as the action.
			assertEquals(run.out, !name.isEmpty(), run.out.contains("defined in 'name' field"));
		}
	}

	/** Also holds a note attached to nothing. */
	@Test
	public void uModel() throws Exception {
		// Triggers are given by name, and guards use a specification with a value attribute.
		String r = region("<entry name='enterIdle();'/>", e -> "<trigger name='" + e + "'/>",
				g -> "<guard><specification value='" + g + "'/></guard>", "<effect name='n--;'/>", "", false);
		// A uml:Comment sits in the package beside the class without being attached to any
		// element, and reading must still succeed.
		assertMachine(read("m.xml", "<xmi:XMI " + NS + "><uml:Package xmi:id='R' name='Root'><packagedElement xmi:type='uml:Package' xmi:id='P' name='Pkg'>"
				+ "<packagedElement xmi:type='uml:Class' xmi:id='C' name='Machine'><ownedBehavior xmi:type='uml:StateMachine' xmi:id='SM'>" + r
				+ "</ownedBehavior></packagedElement><packagedElement xmi:type='uml:Comment' xmi:id='K' body='a free note'/></packagedElement></uml:Package></xmi:XMI>",
				"-p", "UMODEL", "-t", "Pkg:Machine"));
	}

	/**
	 * Includes the exporter's Documentation element; packages, the class and the events are all
	 * nested as ownedMember.
	 */
	private static final String VP = "<xmi:XMI " + NS + "><xmi:Documentation exporter='Visual Paradigm' exporterVersion='8.0'/><uml:Model xmi:id='M' name='model'>"
			+ "<ownedMember xmi:type='uml:Package' xmi:id='P' name='Pkg'><ownedMember xmi:type='uml:Class' xmi:id='C' name='Machine'>"
			+ "<ownedBehavior xmi:type='uml:StateMachine' xmi:id='SM'>"
			+ region("<entry body='enterIdle();'/>", e -> "<trigger xmi:idref='e_" + e + "'/>", specBody("guard"), "<effect body='n--;'/>", "", false)
			+ "</ownedBehavior></ownedMember></ownedMember>" + events("ownedMember", "uml:SignalEvent") + "</uml:Model></xmi:XMI>";

	@Test
	public void visualParadigm() throws Exception {
		assertMachine(read("m.xmi", VP, "-p", "VP", "-t", "Pkg:Machine"));
	}

	@Test
	public void mm() throws Exception {
		// The entry argument is empty and the choice edges sit inside the choice vertex. Idle's
		// entry code comes only from the extension's __M_actions tag on s1.
		String r = region("", e -> "<trigger name='" + e + "'/>", specBody("guard"), "<effect body='n--;'/>", "", true);
		assertMachine(read("m.xmi", "<xmi:XMI " + NS + "><packagedElement xmi:type='uml:Package' xmi:id='P' name='Pkg'>"
				+ "<packagedElement xmi:type='uml:Class' xmi:id='C' name='Machine'><ownedElement xmi:type='uml:StateMachine' xmi:id='SM'>" + r
				+ "</ownedElement></packagedElement></packagedElement><xmi:Extension><profileContainer><metaElement xmi:idref='s1'>"
				+ "<data tag='__M_actions' value='onEntry: enterIdle();'/></metaElement></profileContainer></xmi:Extension></xmi:XMI>",
				"-p", "MM", "-t", "Pkg:Machine"));
	}

	@Test
	public void starUml() throws Exception {
		// Entry, guard and effect text is percent-encoded. The guard replacements turn "n&gt;0"
		// into "n%3E0" and "n==0" into "n%3D%3D0", and assertMachine expects the decoded text.
		String r = region("<entry name='enterIdle%28%29%3B'/>", e -> "<trigger name='" + e + "'/>",
				g -> "<guard specification='" + g.replace("&gt;", "%3E").replace("=", "%3D") + "'/>", "<effect name='n--%3B'/>", "", false);
		assertMachine(read("m.xmi", "<xmi:XMI " + NS + "><uml:Model xmi:id='M' name='Model'><packagedElement xmi:type='uml:Class' xmi:id='C' name='Machine'>"
				+ "<ownedMember xmi:type='uml:StateMachine' xmi:id='SM'>" + r + "</ownedMember></packagedElement></uml:Model></xmi:XMI>",
				"-p", "StarUML", "-t", "Machine"));
	}

	/**
	 * Entry, guard and effect text sits in body child elements. The same model also feeds the
	 * papyrusOperation and modelio tests.
	 */
	private static final String PAPYRUS = "<uml:Model " + NS + " xmi:id='M' name='M'><packagedElement xmi:type='uml:Class' xmi:id='C' name='Machine'>"
			+ "<ownedBehavior xmi:type='uml:StateMachine' xmi:id='SM'>"
			+ region("<entry><body>enterIdle();</body></entry>", e -> "<trigger event='e_" + e + "'/>",
					g -> "<ownedRule><specification><body>" + g + "</body></specification></ownedRule>", "<effect><body>n--;</body></effect>", "", false)
			+ "</ownedBehavior></packagedElement>" + events("packagedElement", "uml:SignalEvent") + "</uml:Model>";

	/** Also with a comment owned by a state, read from the comment itself. */
	@Test
	public void papyrus() throws Exception {
		assertMachine(read("m.uml", PAPYRUS, "-p", "Papyrus", "-t", "Machine"));
		// Turns Sub2 into an open element that owns a comment whose body is "compartment:"
		// followed by an onEntry line.
		String x = read("m.uml", PAPYRUS.replace("name='Sub2'/>",
				"name='Sub2'><ownedComment xmi:id='k'><body>compartment:\nonEntry: enterSub2();</body></ownedComment></subvertex>"), "-p", "Papyrus", "-t", "Machine");
		assertTrue(x, x.contains("<EntryCode>enterSub2();</EntryCode>"));
	}

	/** A Papyrus operation: the return parameter gives the return type, an unknown parameter type is type_missing. */
	@Test
	public void papyrusOperation() throws Exception {
		// Adds the operation calc before the state machine. Its parameters have the int primitive
		// type, the Mode enumeration, and int as the return parameter; both types are declared at
		// the end of the model.
		write("m.uml", PAPYRUS.replace("<ownedBehavior", "<ownedOperation xmi:id='o' name='calc'><ownedParameter xmi:id='p1' name='x' type='pt'/>"
				+ "<ownedParameter xmi:id='p2' name='mode' type='en'/><ownedParameter xmi:id='p3' name='r' type='pt' direction='return'/></ownedOperation><ownedBehavior")
				.replace("</uml:Model>", "<packagedElement xmi:type='uml:PrimitiveType' xmi:id='pt' name='int'/>"
						+ "<packagedElement xmi:type='uml:Enumeration' xmi:id='en' name='Mode'/></uml:Model>"));
		// -l CX writes C files, and the test reads the declaration from m.h.
		MainRun r = MainRun.run(tmp.getRoot(), null, "-p", "Papyrus", "-t", "Machine", "-l", "CX", "m.uml");
		assertEquals(r.out + r.err, 0, r.exit);
		String h = MainRun.read(new File(tmp.getRoot(), "m.h"));
		// The return parameter gives the return type int, int x keeps its type, and the
		// enumeration-typed mode becomes type_missing after the instanceVar parameter.
		assertTrue(h, h.matches("(?s).*\\bint calc\\(\\w+ \\* const instanceVar, int x, type_missing mode\\);.*"));
	}

	@Test
	public void modelio() throws Exception {
		// The -p Modelio reader gets the same text as -p Papyrus.
		assertMachine(read("m.uml", PAPYRUS, "-p", "Modelio", "-t", "Machine"));
	}

	/** Also with an unnamed element before the package and an unnamed class before the class. */
	@Test
	public void argoUmlClassTwoPackagesDeep() throws Exception {
		// The -t path walks four levels: model M, packages P1 and P2, then the class.
		assertMachine(read("m.xmi", ARGO, "-p", "ARGOUML", "-t", "M:P1:P2:Machine"));
		// Inserts an unnamed Association before P1 and an unnamed Class c0 before Machine; the
		// same path must still find the machine.
		assertMachine(read("m.xmi", ARGO.replace("<UML:Package xmi.id='p1'", "<UML:Association xmi.id='a'/><UML:Package xmi.id='p1'")
				.replace("<UML:Class xmi.id='c'", "<UML:Class xmi.id='c0'/><UML:Class xmi.id='c'"), "-p", "ARGOUML", "-t", "M:P1:P2:Machine"));
	}

	/**
	 * The machine in the older UML: namespace form. Events are SignalEvents whose ids equal their
	 * names, and the choice lists t5 to t7 as its incoming and outgoing transitions.
	 */
	private static final String ARGO = "<XMI xmlns:UML='org.omg.xmi.namespace.UML'><XMI.content><UML:Model xmi.id='m' name='M'><UML:Namespace.ownedElement>"
			+ "<UML:Package xmi.id='p1' name='P1'><UML:Namespace.ownedElement><UML:Package xmi.id='p2' name='P2'><UML:Namespace.ownedElement>"
			+ "<UML:Class xmi.id='c' name='Machine'><UML:Namespace.ownedElement><UML:StateMachine xmi.id='sm'><UML:StateMachine.top>"
			+ "<UML:CompositeState xmi.id='top' name='top'><UML:CompositeState.subvertex><UML:Pseudostate xmi.id='i1' kind='initial'/>"
			+ "<UML:SimpleState xmi.id='s1' name='Idle'><UML:State.entry>" + argoAction("enterIdle();") + "</UML:State.entry></UML:SimpleState>"
			+ "<UML:CompositeState xmi.id='s2' name='Busy'><UML:CompositeState.subvertex><UML:Pseudostate xmi.id='i2' kind='initial'/>"
			+ "<UML:SimpleState xmi.id='s3' name='Sub1'/><UML:SimpleState xmi.id='s4' name='Sub2'/></UML:CompositeState.subvertex></UML:CompositeState>"
			+ "<UML:Pseudostate xmi.id='ch' name='Check' kind='choice'><UML:StateVertex.outgoing><UML:Transition xmi.idref='t6'/><UML:Transition xmi.idref='t7'/>"
			+ "</UML:StateVertex.outgoing><UML:StateVertex.incoming><UML:Transition xmi.idref='t5'/></UML:StateVertex.incoming></UML:Pseudostate>"
			+ "</UML:CompositeState.subvertex></UML:CompositeState></UML:StateMachine.top><UML:StateMachine.transitions>"
			+ argoTr(1, "i1", "s1", "") + argoTr(2, "s1", "s2", argoEvent("evGo") + argoGuard("n&gt;0")
					+ "<UML:Transition.effect>" + argoAction("n--;") + "</UML:Transition.effect>")
			+ argoTr(3, "i2", "s3", "") + argoTr(4, "s3", "s4", argoEvent("evNext")) + argoTr(5, "s2", "ch", argoEvent("evCheck"))
			+ argoTr(6, "ch", "s1", argoGuard("n==0")) + argoTr(7, "ch", "s2", argoGuard("else"))
			+ "</UML:StateMachine.transitions></UML:StateMachine></UML:Namespace.ownedElement></UML:Class>"
			+ "<UML:SignalEvent xmi.id='evGo' name='evGo'/><UML:SignalEvent xmi.id='evNext' name='evNext'/><UML:SignalEvent xmi.id='evCheck' name='evCheck'/>"
			+ "</UML:Namespace.ownedElement></UML:Package></UML:Namespace.ownedElement></UML:Package></UML:Namespace.ownedElement></UML:Model></XMI.content></XMI>";

	private static String argoAction(String body) {
		return "<UML:UninterpretedAction><UML:Action.script><UML:ActionExpression body='" + body + "'/></UML:Action.script></UML:UninterpretedAction>";
	}

	private static String argoEvent(String id) {
		return "<UML:Transition.trigger><UML:SignalEvent xmi.idref='" + id + "'/></UML:Transition.trigger>";
	}

	private static String argoGuard(String body) {
		return "<UML:Transition.guard><UML:Guard><UML:Guard.expression><UML:BooleanExpression body='" + body + "'/></UML:Guard.expression></UML:Guard></UML:Transition.guard>";
	}

	private static String argoTr(int id, String source, String target, String extras) {
		// Trigger, guard and effect markup goes before the source and target references.
		return "<UML:Transition xmi.id='t" + id + "'>" + extras + "<UML:Transition.source><UML:StateVertex xmi.idref='" + source
				+ "'/></UML:Transition.source><UML:Transition.target><UML:StateVertex xmi.idref='" + target + "'/></UML:Transition.target></UML:Transition>";
	}

	// ---- faults the jobs rest on ----

	/** -p SSC -> -l SSC -> -p SSC: choice comment, choice linked by its Id, layout flag, region transitions, attribute without type. */
	@Test
	public void sscRoundTripKeepsWhatWasRead() throws Exception {
		// The extras add a layout flag, an attribute with no DataType, and a state Par with two
		// regions.
		String first = read("m.xml", String.format(SSC_MODEL, "<LayoutLRDirection>yes</LayoutLRDirection>"
				+ "<ssc:Attributes><ssc:Attribute VariableName='flag' DefaultValue='0'/></ssc:Attributes>"
				+ "<ssc:State Name='Par'><ssc:Region Name='Up'><ssc:Transition FromState='u0' ToState='U1'/>"
				+ "<ssc:InitState Id='u0'/><ssc:State Name='U1'/></ssc:Region><ssc:Region Name='Down'><ssc:Transition FromState='d0' ToState='D1'/>"
				+ "<ssc:InitState Id='d0'/><ssc:State Name='D1'/></ssc:Region></ssc:State>"), "-p", "SSC");
		assertMachine(first);
		assertTrue(first, first.matches("(?s).*<ssc:ChoiceState Name=\"Check\" Id=\"ch1\">\\s*<Note>pick a way</Note>.*"));
		assertTrue(first, first.contains("<LayoutLRDirection>yes</LayoutLRDirection>"));
		assertTrue(first, first.contains("<ssc:Attribute VariableName=\"flag\" DefaultValue=\"0\""));
		assertTrue(first, first.matches("(?s).*<ssc:Region Name=\"Up\">.*<ssc:Transition ToState=\"U1\" FromState=\"u0\" />.*</ssc:Region>.*"));
		// Renaming the first output lets the second run read it and write a new out.xml.
		Files.move(new File(tmp.getRoot(), "out.xml").toPath(), new File(tmp.getRoot(), "first.xml").toPath());
		MainRun r = MainRun.run(tmp.getRoot(), null, "-p", "SSC", "-l", "SSC", "-o", "out", "first.xml");
		assertEquals(r.out + r.err, 0, r.exit);
		String second = MainRun.read(new File(tmp.getRoot(), "out.xml"));
		// XML comments are removed from both outputs before they are compared; without DOTALL, the
		// pattern only strips comments on one line. Apart from those comments, a second pass must
		// reproduce the first output exactly.
		assertEquals(first.replaceAll("<!--.*-->", ""), second.replaceAll("<!--.*-->", ""));
	}

	/** Transition labels "event [guard] / action" with and without blanks, guard or action. */
	@Test
	public void transitionLabels() throws Exception {
		// Three label forms: a full label, one without a guard, and "c[y]" with no blank and no
		// action.
		String x = read("m.xml", "<Document ProductVersion='1.3.2'><InitialState id='1'/><State id='2'><Text>Idle</Text></State>"
				+ "<State id='3'><Text>Busy</Text></State>" + cad(10, 1, 2, "") + cad(11, 2, 3, "a [x&gt;0] / go();")
				+ cad(12, 3, 2, "b / stop();") + cad(13, 3, 3, "c[y]") + "</Document>", "-p", "CADIFRA");
		assertTrue(x, x.contains("Event=\"a\" ToState=\"Busy\" FromState=\"Idle\" Guard=\"x&gt;0\" Action=\"go();\""));
		assertTrue(x, x.contains("Event=\"b\" ToState=\"Idle\" FromState=\"Busy\" Action=\"stop();\""));
		assertTrue(x, x.contains("Event=\"c\" ToState=\"Busy\" FromState=\"Busy\" Guard=\"y\" />"));
	}

	/** A -t path that names nothing in the model ends with the reader's message, not a stack trace. */
	@Test
	public void wrongModelPathGivesReadersMessage() throws Exception {
		// Each row gives the reader, the model, a path that names nothing, and the message
		// expected. The loop variable run shadows the field of the same name.
		String[][] runs = { { "EA", EA, "Model:Nope", "Could not find class Nope" }, { "VP", VP, "Pkg:Nope", "Can't find the statediagram.model element Nope" },
				{ "ARGOUML", ARGO, "M:P1:X:Machine", "Check the tree '-t ....'" } };
		for (String[] run : runs) {
			write("m.xmi", run[1]);
			MainRun r = MainRun.run(tmp.getRoot(), null, "-p", run[0], "-t", run[2], "-l", "SSC", "m.xmi");
			// The run must end with exit code 1, print the reader's message to stdout, and name no
			// Exception in either stream.
			assertEquals(r.out + r.err, 1, r.exit);
			assertTrue(r.out + r.err, r.out.contains(run[3]));
			assertFalse(r.out + r.err, (r.out + r.err).contains("Exception"));
		}
	}

	/** A plain note on an Astah transition leaves its event, guard and action. */
	@Test
	public void astahTransitionNote() throws Exception {
		// The note is a comment element inside transition t1; -t walks package, class and diagram.
		String x = read("m.xml", "<project name='P'><package name='pkg'><class name='Motor'><statemachinediagram name='Main'>"
				+ "<pseudostate kind='initial' id='i0'/><state name='Idle' id='s1'/><state name='Run' id='s2'/><transition id='t0' source='i0' target='s1'/>"
				+ "<transition id='t1' source='s1' target='s2' event='go' guard='x&gt;0' action='a();'><comment>check this</comment></transition>"
				+ "</statemachinediagram></class></package></project>", "-p", "ASTAH", "-t", "pkg:Motor:Main");
		assertTrue(x, x.contains("Event=\"go\" ToState=\"Run\" FromState=\"Idle\" Guard=\"x&gt;0\" Action=\"a();\""));
	}

	/** MagicDraw: a submachine state inside a region belongs to that region's chart. */
	@Test
	public void magicDrawSubmachineInRegion() throws Exception {
		String init = "<subvertex xmi:type='uml:Pseudostate' xmi:id='%s' kind='initial'/>";
		// Par holds the regions Left and Right. Sub in Left refers to the second state machine
		// SM2, whose region holds Inner.
		write("m.xml", "<xmi:XMI " + NS + "><uml:Model xmi:id='M' name='Data'><packagedElement xmi:type='uml:Class' xmi:id='C' name='Machine'>"
				+ "<ownedBehavior xmi:type='uml:StateMachine' xmi:id='SM1'><region xmi:type='uml:Region' xmi:id='R1'>" + String.format(init, "i1")
				+ "<subvertex xmi:type='uml:State' xmi:id='s1' name='Par'>"
				+ "<region xmi:type='uml:Region' xmi:id='R2' name='Left'>" + String.format(init, "i2")
				+ "<subvertex xmi:type='uml:State' xmi:id='s2' name='Sub' submachine='SM2'/>" + tr(2, "i2", "s2", "") + "</region>"
				+ "<region xmi:type='uml:Region' xmi:id='R3' name='Right'>" + String.format(init, "i3")
				+ "<subvertex xmi:type='uml:State' xmi:id='s3' name='B1'/>" + tr(3, "i3", "s3", "") + "</region></subvertex>"
				+ tr(1, "i1", "s1", "") + "</region></ownedBehavior>"
				+ "<ownedBehavior xmi:type='uml:StateMachine' xmi:id='SM2' name='SubMachine' submachineState='s2'><submachineState xmi:idref='s2'/>"
				+ "<region xmi:type='uml:Region' xmi:id='R9'>" + String.format(init, "i9") + "<subvertex xmi:type='uml:State' xmi:id='s9' name='Inner'/>"
				+ tr(9, "i9", "s9", "") + "</region></ownedBehavior></packagedElement></uml:Model></xmi:XMI>");
		// Generates C with -l CX so the test can check how the nested states are tested in m.c.
		MainRun r = MainRun.run(tmp.getRoot(), null, "-p", "MD", "-t", "Model:Machine", "-l", "CX", "m.xml");
		assertEquals(r.out + r.err, 0, r.exit);
		String c = MainRun.read(new File(tmp.getRoot(), "m.c"));
		// The submachine's state variable is named after Sub, and the region's after Left. Inner
		// counts as active only when both tests hold.
		assertTrue(c, c.contains("(instanceVar->stateVarSub== Inner)&&(instanceVar->stateVarLeft== Sub)"));
	}
}
