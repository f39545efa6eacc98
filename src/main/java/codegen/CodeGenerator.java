/*
 * Runs one generation pass. generate stores the base name in the configuration, checks that the
 * XML library can be loaded, and then branches on the configured diagram type. For state diagrams,
 * readModel parses the input with a reader chosen by target tool and copies its results into the
 * model field. generateOutput then simulates that model, applies demo-mode limits, hands it to the
 * writer chosen by language and finally runs optional path reports. For activity diagrams,
 * generateActivityDiagram parses the activities, merges and validates each one, and writes C
 * files. The model and diagramReader fields carry state between these calls, so readModel must
 * finish before any output step reads them.
 */
package codegen;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.InputSource;

import emitter.c.CSourceWriter;
import activity.model.ActionMerger;
import activity.model.ActivityModel;
import activity.model.ActivityValidator;
import activitydiagram.reader.ModelReader;
import activitydiagram.reader.AstahActivityReader;
import activitydiagram.reader.ModelRootReader;
import activitydiagram.reader.ValueSpecModelReader;
import activitydiagram.reader.PackageReader;
import codegen.CodegenConfig.Language;
import codegen.CodegenConfig.TargetTool;
import statediagram.analysis.LoopPrinter;
import statediagram.analysis.StateTableWriter;
import statediagram.analysis.loops.LoopFinder;
import statediagram.analysis.StateTableWriterBase;
import statediagram.coverage.CoverageGenerator;
import statediagram.transitions.TransitionCollector;
import statediagram.cycles.PathPrinter;
import statediagram.cgen.header.HeaderGenerator;
import statediagram.cppgen.CppGenerator;
import statediagram.cppgen.FactoryFilesGenerator;
import statediagram.cppgen.StateFilesGenerator;
import statediagram.codegen.style.CSharpMachineGenerator;
import statediagram.java.MachineClassWriter;
import statediagram.python.PythonStateMachineWriter;
import statediagram.conditions.RustGenerator;
import statediagram.swift.SwiftMachineWriter;
import statediagram.model.DiagramModel;
import statediagram.model.ModelTransformer;
import statediagram.model.Vertex;
import statediagram.io.xml.StateChartXmlWriter;
import statediagram.parser.AstahStateDiagramParser;
import statediagram.parser.BaseParser;
import statediagram.parser.XmiStateParser2;
import statediagram.parser.UmlStateDiagramParser;
import statediagram.parser.XmlStateDiagramParser;
import statediagram.parser.PapyrusStateParser;
import statediagram.parser.PlantUmlParser;
import statediagram.parser.StateDiagramXmlReader;
import statediagram.parser.UmlStateXmiReader;
import statediagram.parser.XmiClassReader;
import statediagram.parser.XmiStateParser;
import statediagram.parser.XmiStateReader;
import statediagram.parser.XmiUrlDecodingReader;
import statediagram.parser.IdentifierSanitizer;

////////////////////////////////////////////////////////////////////////////////////////////
/**
   Reads a state or activity diagram model and writes the generated code.
 */
public class CodeGenerator {
	
	/**
	 * Used for the trial check at the start of generate and loaded after parsing in both branches;
	 * in demo mode its isTrialExpired result can end the run.
	 */
	private LicenseChecker license;
	
	/**
	 * Returns the object created in the constructor, which readModel fills in place, so callers
	 * see an empty model before parsing and the parsed one afterwards.
	 */
	public DiagramModel getModel() { return model; }
	public LicenseChecker getLicense() {  return license;	}

	/**
	 * Root of the XML document parsed in readModel; it is set only for tools other than ASTAH and
	 * PlantUML, whose parsers read the file path themselves.
	 */
	private Element rootElement;
	/**
	 * Shared by most language branches of generateOutput for their main output file; the CX branch
	 * declares a local writer of its own instead.
	 */
	private FileWriter writer;
	private DiagramModel model = null;
	/**
	 * Set by readModel; generateOutput later reads the note, the events and the state tree from
	 * it, so parsing has to happen first.
	 */
	private BaseParser diagramReader = null;

	////////////////////////////////////////////////////
	// for demo mode
	private static final int DEMO_MAX_STATES = 10;
	/**
	 * The demo checks compare with >=, so a model with exactly 10 states or 15 transitions is
	 * already rejected.
	 */
	private static final int DEMO_MAX_TRANSITIONS = 15;
	
	/**
	 * Holds the last input document built in readModel; the SCXML output branch builds a separate
	 * local document.
	 */
	private Document document;

	////////////////////////////////////////////////////
	public CodeGenerator() {
		
		// The model is made its own parent here, and readModel later fills this same object rather
		// than replacing it.
		license = new LicenseChecker();

		model = new DiagramModel();
		model.setParent(model);
	}
	
	/**
	 * Returns 0 whenever it returns normally; failures leave through an exception or System.exit,
	 * and the outcome is never a different return value.
	 */
	public int generate(String baseFile, String pathToModel ) throws Exception {
		
		// Only the last path element is kept for names used inside the output, e.g. baseFile
		// out/motor gives baseNameNoSuffix motor, while baseFile itself stays the prefix of every
		// output path.
		String baseNameNoSuffix = new java.io.File(baseFile).getName();
		String pathToModelFileNoSuffix = new java.io.File(pathToModel).getName();

		// Read before parsing and before loadLicense, and passed on so that the demo-mode block
		// can stop the run on it.
		boolean trialPeriodOver = license.isPrefsTrialExpired();

		// make sure to reset the locale
		LocaleMessages.reset();
		LocaleMessages.setLocale("en","US"); // code generators output strings in english


		// get an instance which is initialized with default settings
		CodegenConfig.getInstance();
		// The base name must be in the configuration before validateSettings runs and before any
		// generator reads it.
		CodegenConfig.getInstance().setBaseName( baseNameNoSuffix);

		CodegenConfig.getInstance().validateSettings();
		
		////////////////////////////////////////////////////////////////////////////

		// if jdom.jar can not be loaded we exit with an explanation how to set
		// the jdom lib properly.
		try{
			// Class.forName is used only as a presence test; on ClassNotFoundException the help
			// text is printed and the process ends with status 1, so nothing below runs without
			// the library.
			Class.forName("org.jdom2.input.SAXBuilder" );
		}catch( ClassNotFoundException e) {
			System.out.println("" );
			System.out.println("jdom.jar file not found. Please check if jdom.jar was installed correctly." );
			System.out.println("" );
			System.out.println("- Either copy the jdom.jar file to the ext folder in your Java installation directory" );
			System.out.println("- Or point the java interpreter to the directoy where jdom.jar is located " );
			System.out.println("  Example to add the jdom.jar file path to the commandline options:" );
			System.out.println("  java -Djava.ext.dirs=. -jar codegen.jar  ... " );
			System.out.println("" );
			System.out.println("Read the manual (section installation) for more info." );
			
			System.exit(1);
		}
		
		////////////////////////////////////////////////////////////////////////////

		if( CodegenConfig.getInstance().getDiagramType() == CodegenConfig.DiagramType.STATEDIAGRAM) {
			// Every diagram type other than STATEDIAGRAM takes the activity path.
			generateOutput( pathToModel, trialPeriodOver, baseFile,baseNameNoSuffix, pathToModelFileNoSuffix);
		}
		else {
			generateActivityDiagram( pathToModel, baseFile,baseNameNoSuffix, pathToModelFileNoSuffix);
		}
		return 0;
	}

	/**
	 * Fixed order: parse, load the license, simulate, apply demo checks, return early when
	 * interactive, print the optional table and listings, write code for the language, then run
	 * optional reports. A parse failure prints its message and exits with status 1 instead of
	 * throwing.
	 */
	private void generateOutput(	String pathToModel, boolean trialPeriodOver, String baseFile,
			String baseNameNoSuffix, String pathToModelFileNoSuffix
			) throws IOException, Exception, CodegenException {

		try {
			// parse model and fill the model object with data
			diagramReader = readModel(pathToModel);
		}
		catch(Exception ex) {
			// For XML input failures this is the fixed message set in readModel, not the
			// underlying parser error.
			System.out.println( ex.getMessage());
			System.exit(1);
		}
		
		// Loaded only after parsing succeeded, so a broken model exits before the license is read.
		license.loadLicense();

		///////////// interactive mode. Just work with the model and don't generate code /////////////////////////

		String interactiveOut = "";
		// The executor runs on the model root in every run mode, not only interactive; its first
		// output is printed only in CMD_LINE_INTERACTIVE.
		statediagram.timer.StateChartExecutor executor = new statediagram.timer.StateChartExecutor();
		// interactive mode
		interactiveOut = executor.run(model.getRoot().getRoot(), model);

		if( CodegenConfig.getInstance().getRunMode() == CodegenConfig.RunMode.CMD_LINE_INTERACTIVE) {
			System.out.print(interactiveOut);

			// Reads one event per line from standard input until end of input; DUMP in any letter
			// case prints the active states instead of being sent as an event.
			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			System.out.println("Enter event name and press return");
			String line = br.readLine();
			while (line != null) {
				if( line.equalsIgnoreCase("DUMP") ) {
					System.out.println( "Innermost active state is: " + executor.getActiveStates());
				}
				else {
					System.out.println("msg: " + line);
					// Every line goes to the same executor, so state reached by one event carries
					// over to the next line.
					interactiveOut = executor.processEvent(line);
					System.out.println(interactiveOut);
					System.out.println("----------------------");
				}
				line = br.readLine();
			}
		}

		///////////// Demo mode limitations /////////////////////////

		if (CodegenConfig.getInstance().isReady()) {

			// The checks below run only when isReady is true. In GUI_EDITOR mode each failed check
			// throws CodegenException, so the editor keeps running; otherwise the process exits
			// with status 1 for expiry and 2000 for size limits.
			Logger testLogger = Logger.getLogger("sinelabore_log");

			testLogger.info("Running in demo mode!");
			System.out.println("Running in demo mode!");

			// trialPeriodOver was read before loadLicense, whereas isTrialExpired below is asked
			// after it, so the two checks can disagree.
			if (trialPeriodOver) {
				testLogger.info("You have tried Statewright for 30 days now and you also want to be paid for your work.");
				testLogger.info("Please be fair and buy a license now! Thank you for your support.");
				System.out.println("You have tried Statewright for 30 days now and you also want to be paid for your work.");
				System.out.println("Please be fair and buy a license now! Thank you for your support.");

				if (CodegenConfig.getInstance().getRunMode() == CodegenConfig.RunMode.GUI_EDITOR) {
					throw new CodegenException("You have tried Statewright for 30 days now and you also want to be paid for your work.");
				} else
					System.exit(1);
			}

			if (license.isTrialExpired()) {

				testLogger.info("Your version is expired.");
				testLogger.info("Please be fair and buy a license now! Thank you for your support.");
				System.out.println("Your version is expired. ");
				System.out.println("Please be fair and buy a license now! Thank you for your support.");

				if (CodegenConfig.getInstance().getRunMode() == CodegenConfig.RunMode.GUI_EDITOR) {
					throw new CodegenException("Your version is expired.\nPlease be fair and buy a license now!");
				} else
					System.exit(1);
			}

			// demo max states
			if ( model.getRoot().countStates() >= DEMO_MAX_STATES) {
				testLogger.warning("In the demo mode only up to 10 states are supported.");
				System.out.println("In the demo mode only up to 10 states are supported.");
				if (CodegenConfig.getInstance().getRunMode() == CodegenConfig.RunMode.GUI_EDITOR) {
					throw new CodegenException("In the demo mode only up to 10 states are supported.");
				} else
					System.exit(2000);
			}

			// max 15 transitions
			if (  model.getTransitions().countTransitions() >= DEMO_MAX_TRANSITIONS) {
				testLogger.warning("In the demo mode only up to 15 transitions are supported.");
				System.out.println("In the demo mode only up to 15 transitions are supported.");
				if (CodegenConfig.getInstance().getRunMode() == CodegenConfig.RunMode.GUI_EDITOR) {
					throw new CodegenException("In the demo mode only up to 15 transitions are supported.");
				} else
					System.exit(2000);
			}

		}

		// Simulation only: no code is generated.
		if( CodegenConfig.getInstance().getRunMode() == CodegenConfig.RunMode.CMD_LINE_INTERACTIVE) {
			// Interactive runs stop here, after simulation and the demo checks, so no files are
			// written for them.
			return;
		}

		////////////////////////////////// create excel table layout /////////////////////////////////////////
		if (CodegenConfig.getInstance().isLogEnabled()) {

			System.out.println("Creating state table in xls format");
			// The table uses the EXCEL format and the StateState layout, and its output location
			// is built from baseFile.
			StateTableWriter stw = new StateTableWriterBase().createWriter(StateTableWriterBase.StateTableFormat.EXCEL);
			stw.write(baseFile, null, model, StateTableWriterBase.StateTableLayout.StateState);

		}

		///////////////////////////////////////////////////////////////////////////
		if (CodegenConfig.getInstance().isVerbose()) {
			// Prints the tree of the state machine held by the reader, not a copy built from the
			// model.
			diagramReader.getStateMachine().printTree();
		}

		//////////////////////////////////////////////////////////////////////////////////////
		// list the events of the transitions
		////////////////////////////////////////////////////////////////////////////////

		if( CodegenConfig.getInstance().isSkipValidation())
			diagramReader.getStateMachine().printEvents( diagramReader.getTransitions());

		////////////////////////////////////////////////////////////////////////////////
		String className = diagramReader.getNote();
		// The parser's note becomes the machine name; when it is null, the configured
		// getUnknownStateHandler value is used instead. The name is stored in the configuration
		// before any language writer runs.
		if( className == null) {
			className = CodegenConfig.getInstance().getUnknownStateHandler();
		}
		CodegenConfig.getInstance().setMachineName(className);

		// Exactly one language branch runs, and each names its files as baseFile plus a fixed
		// suffix, e.g. out/motor with Language.JAVA gives out/motor.java. A language that matches
		// no branch throws CodegenException with code 2001.
		if (CodegenConfig.getInstance().getLanguage() == Language.JAVA) {

			File hFile = new File(baseFile + ".java");
			writer = new FileWriter(hFile);

			new MachineClassWriter(model, baseNameNoSuffix).generate(baseNameNoSuffix, writer, pathToModelFileNoSuffix, model);

			writer.close();
		}
		else if (CodegenConfig.getInstance().getLanguage() == Language.CSHARP) {

			File hFile = new File(baseFile + ".cs");
			writer = new FileWriter(hFile);

			new CSharpMachineGenerator(model, baseNameNoSuffix).generate(baseNameNoSuffix, writer, pathToModelFileNoSuffix, model);

			writer.close();
		}
		else if (CodegenConfig.getInstance().getLanguage() == Language.PYTHON) {
			File hFile = new File(baseFile + ".py");
			writer = new FileWriter(hFile);

			new PythonStateMachineWriter(model, baseNameNoSuffix).generateMachine(baseNameNoSuffix, writer, pathToModelFileNoSuffix, model);

			writer.close();

			/////////////// generate come for ANSI C ///////////////////////
		}
		else if (CodegenConfig.getInstance().getLanguage() == Language.CX) {

			File hFile = new File(baseFile + ".c");
			// A local writer is used here rather than the field, and it is closed together with
			// the three header writers after generate returns.
			FileWriter writer = new FileWriter(hFile);

			// One HeaderGenerator produces every C output: the .c source, the _dbg.h macros, the
			// _ext.h and .h headers, and the validation and trace files when those are enabled.
			HeaderGenerator hw = new HeaderGenerator(model, baseNameNoSuffix);

			// external file
			String ext_filename_no_suffix = baseFile + "_ext";
			hFile = new File(ext_filename_no_suffix + ".h");
			FileWriter ext_hwriter = new FileWriter(hFile);
			// internal header file
			hFile = new File(baseFile + ".h");
			FileWriter hwriter = new FileWriter(hFile);
			// macros
			hFile = new File(baseFile + "_dbg.h");
			FileWriter dbg_macroswriter = new FileWriter(hFile);

			// All four writers must be open before this call, because it fills them in a single
			// pass.
			hw.generate(baseNameNoSuffix, writer, dbg_macroswriter, ext_hwriter, hwriter, pathToModelFileNoSuffix, model);

			writer.close();
			dbg_macroswriter.close();
			hwriter.close();
			ext_hwriter.close();

			// validation file
			if( CodegenConfig.getInstance().isValidationCall() ) {
				// The validation pair reopens writer and hwriter, which were closed above, on new
				// files.
				hFile = new File(baseFile + "_validate.c");
				writer = new FileWriter(hFile);
				hFile = new File(baseFile + "_validate.h");
				hwriter = new FileWriter(hFile);
				hw.generateSourceAndHeader(baseNameNoSuffix, writer, hwriter, pathToModelFileNoSuffix, model);
				hwriter.close();
				writer.close();
			}

			if( CodegenConfig.getInstance().isTraceEnabled()) {
				// trace file
				hFile = new File(baseFile + "_trace.h");
				hwriter = new FileWriter(hFile);
				// trace file
				hFile = new File(baseFile + "_trace.c");
				FileWriter trace_cwriter = new FileWriter(hFile);
				// java file
				hFile = new File(baseFile + "_trace.java");
				FileWriter trace_javawriter = new FileWriter(hFile);

				// writeEventHeader is called twice with the same trace name: with true for the
				// _trace.java file and with false for the _trace.h header.
				hw.writeEventHeader(baseNameNoSuffix, baseNameNoSuffix + "_trace", trace_javawriter, pathToModelFileNoSuffix, true, model);
				hw.writeEventHeader(baseNameNoSuffix, baseNameNoSuffix + "_trace", hwriter, pathToModelFileNoSuffix, false, model );
				hw.writeTraceHeader(baseNameNoSuffix, baseNameNoSuffix + "_trace", trace_cwriter, pathToModelFileNoSuffix, model );

				trace_javawriter.close();
				hwriter.close();
				trace_cwriter.close();
			}
		}
		else if (CodegenConfig.getInstance().getLanguage() == Language.SWIFT) {

			File hFile = new File(baseFile + ".swift");
			writer = new FileWriter(hFile);

			new SwiftMachineWriter(model, baseNameNoSuffix).generate(baseNameNoSuffix, writer, pathToModelFileNoSuffix, model);

			writer.close();
		}
		else if (CodegenConfig.getInstance().getLanguage() == Language.LUA) {

			File file = new File(baseFile + ".lua");
			writer = new FileWriter(file);

			new statediagram.lua.CodeGenBase(model, baseNameNoSuffix).generate(baseNameNoSuffix, writer, pathToModelFileNoSuffix, model);

			writer.close();
		}
		else if (CodegenConfig.getInstance().getLanguage() == Language.RUST) {

			File file = new File(baseFile + ".rs");
			writer = new FileWriter(file);

			// The Rust type name is derived from baseNameNoSuffix by RustGenerator.upperFirst and
			// replaces the base name in both the constructor and generate.
			String rustClassName = RustGenerator.upperFirst(baseNameNoSuffix);

			new RustGenerator(model, rustClassName).generate(rustClassName, writer, pathToModelFileNoSuffix, model);

			writer.close();
		}

		////////////////////////////// C++ ////////////////////////////////
		else if (CodegenConfig.getInstance().getLanguage() == Language.CPPX) {

			File hFile = new File(baseFile + ".cpp");
			writer = new FileWriter(hFile);

			// This one generator writes the .cpp source, the .h header and the _ext.h event header
			// in turn, and each file's writer is closed before the next is opened. The factory and
			// state files are then written by their own generators from baseFile.
			CppGenerator gen = new CppGenerator(model, baseNameNoSuffix);
			gen.writeSource(baseNameNoSuffix, writer, pathToModelFileNoSuffix, model);
			writer.close();

			hFile = new File(baseFile + ".h");
			writer = new FileWriter(hFile);

			gen.writeHeader(baseNameNoSuffix, writer, pathToModelFileNoSuffix, model);
			writer.close();

			// external file
			hFile = new File(baseFile + "_ext.h");
			writer = new FileWriter(hFile);
			gen.writeEventHeader(baseNameNoSuffix, writer, pathToModelFileNoSuffix, model);
			writer.close();

			FactoryFilesGenerator factGen = new FactoryFilesGenerator(model, baseNameNoSuffix);
			factGen.generateFactory( baseFile, baseNameNoSuffix, pathToModelFileNoSuffix, model);

			StateFilesGenerator stateGen = new StateFilesGenerator(model, baseNameNoSuffix);
			stateGen.generateFiles( baseFile, baseNameNoSuffix, pathToModelFileNoSuffix, model);


			if( CodegenConfig.getInstance().isTraceEnabled()) {

				// trace file
				hFile = new File(baseFile + "_trace.h");
				FileWriter hwriterTrace = new FileWriter(hFile);

				// java file
				hFile = new File(baseFile + "_trace.java");
				FileWriter trace_javawriter = new FileWriter(hFile);

				gen.writeEventHeader(baseNameNoSuffix, baseNameNoSuffix + "_trace", trace_javawriter, pathToModelFileNoSuffix, true, model);
				gen.writeEventHeader(baseNameNoSuffix, baseNameNoSuffix + "_trace", hwriterTrace, pathToModelFileNoSuffix, false, model );

				// The _trace.cpp source is written only when isUseStdLibrary is false; the
				// _trace.h and _trace.java files are written either way.
				if(  ! CodegenConfig.getInstance().isUseStdLibrary()) {
					hFile = new File(baseFile + "_trace.cpp");
					FileWriter trace_cwriter = new FileWriter(hFile);
					gen.writeTraceSource(baseNameNoSuffix, baseNameNoSuffix + "_trace", trace_cwriter, pathToModelFileNoSuffix, model );
					trace_cwriter.close();
				}

				trace_javawriter.close();					
				hwriterTrace.close();
			}

		}
		//////////////////////////////////////////////////////////////////////////////////
		else if (CodegenConfig.getInstance().getLanguage() == Language.SCXML) {

			// In this branch an IOException is printed and thrown again, so the report step is
			// not reached.
			try {
				OutputStreamWriter outXML = null;

				StateChartXmlWriter xmlWriter = new StateChartXmlWriter();
				// use state names found in the model
				xmlWriter.enableDescriptiveNames();
				
				// Both the output stream and the pretty format use the configured encoding, so the
				// encoding named in the XML declaration matches the bytes written.
				outXML = new OutputStreamWriter(new java.io.FileOutputStream(baseFile + ".xml"), CodegenConfig.getInstance().encoding);

				// The note, description and footer come from the header info, name and alias that
				// readModel copied from the parser.
				Document document = xmlWriter.buildDocument(model, model.getNote(), model.getDescription(), model.getFooter() );
				org.jdom2.output.XMLOutputter outXMLProcessor = new org.jdom2.output.XMLOutputter();
				
				org.jdom2.output.Format outformat = org.jdom2.output.Format.getPrettyFormat();
				outformat.setEncoding(CodegenConfig.getInstance().encoding);
		        
	            outXMLProcessor.setFormat(outformat);				
				outXMLProcessor.output(document, outXML);

				outXML.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}


		} 
		else {
			// Code 2001 marks an unknown language; throwing here also skips the report step.
			throw new CodegenException("Unknown code generator selected.", 2001);

		}

		/////////////// generate optional docs /////////////////////////////

		if (CodegenConfig.getInstance().isDirty()) {

			// Reports run only when isDirty is true. DepthFirst and BreadthFirst each write a
			// report whose file name is based on baseFile, and any other strategy prints the paths
			// and loops instead.
			if (CodegenConfig.getInstance().getSearchStrategy() == CodegenConfig.SearchStrategy.DepthFirst) {

				TransitionCollector transitionGen = new TransitionCollector(model, false);
				transitionGen.setReportFileName(baseFile);
				transitionGen.findPaths();

			} 
			else if (CodegenConfig.getInstance().getSearchStrategy() == CodegenConfig.SearchStrategy.BreadthFirst) {
				
				CoverageGenerator covGen = new CoverageGenerator(model);
				covGen.setReportFileName(baseFile);
				covGen.findPaths();
			}
			else {
				
				new PathPrinter().printPaths( model);
				new LoopPrinter().printLoops("LoopFinder", new LoopFinder().findLoops(model), model);
			}

		}
	}


	/**
	 * Picks an activity reader by target tool (EA, UMODEL, ASTAH or Modelio) and throws
	 * CodegenException for any other tool. Each parsed activity is then merged, validated and
	 * relabelled, and a .c and .h pair is written only for Language.CX. Other languages print a
	 * message to standard error for each activity and write nothing.
	 */
	private void generateActivityDiagram(String pathToModel, String baseFile,	
			String baseNameNoSuffix, String pathToModelFileNoSuffix 
			) throws Exception, CodegenException {

		ModelReader reader = null;

		if (CodegenConfig.getInstance().getTargetTool().compareTo(TargetTool.EA) == 0) {
			reader = new ModelRootReader();
		} 
		else if (CodegenConfig.getInstance().getTargetTool().compareTo(TargetTool.UMODEL) == 0) {
			reader = new PackageReader();
		} 
		else if (CodegenConfig.getInstance().getTargetTool().compareTo(TargetTool.ASTAH) == 0) {
			reader = new AstahActivityReader();
		} 
		else if (CodegenConfig.getInstance().getTargetTool().compareTo(TargetTool.Modelio) == 0) {
			reader = new ValueSpecModelReader();
		} 
		else {
			throw new CodegenException("This tool does not support code generation from activity diagrams yet. Send a feature request if you have a strong need!");
		}

		reader.parseFile(pathToModel);

		license.loadLicense();

		/* iterate over all activities in the parsed model */

		for (final ActivityModel activity : reader.getGraphs()) {
			// Runs before validation and rebuildLabels, so both of them work on the merged
			// actions.
			new ActionMerger().mergeActions(activity);

			new ActivityValidator().print(activity);

			activity.rebuildLabels();

			// Write off the model file

			if (CodegenConfig.getInstance().getLanguage() == CodegenConfig.Language.CX) {

				// Both paths join baseFile, the main activity name and the configured postfix,
				// e.g. out/motor, Run and _act give out/motor_Run_act.c and out/motor_Run_act.h.
				// The source writer receives baseNameNoSuffix, while the header writer receives
				// file_name without the base.
				String codemodel_filename_no_suffix = baseFile + "_"
						+ activity.getMainActivity().getName()
						+ CodegenConfig.getInstance().getActivityFileNamePostfix();
				String file_name = activity.getMainActivity().getName()
						+ CodegenConfig.getInstance().getActivityFileNamePostfix();

				/////////////////////////// begin /////////////////////////////////
				File hFile = new File(codemodel_filename_no_suffix + ".c");

				File file = new File(baseFile + "_" + file_name + ".h");

				FileWriter writer = new FileWriter(hFile);
				FileWriter hwriter = new FileWriter(file);

				CSourceWriter g = new CSourceWriter();
				g.writeSourceFile(baseNameNoSuffix, writer, pathToModelFileNoSuffix, activity);
				g.writeHeaderFile(file_name, hwriter, pathToModelFileNoSuffix, activity );

				writer.close();
				hwriter.close();
			} 
			else 
				System.err.println("Sorry only CX lanuguage backend is supported so far for activity diagrams!");
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	public BaseParser readModel( String pathToModel) throws Exception {

		// ASTAH and PlantUML inputs go straight to their parsers by path; every other tool is
		// first parsed here as XML, with external general and parameter entities turned off.
		if( CodegenConfig.getInstance().getTargetTool().compareTo(TargetTool.ASTAH) != 0
				&& CodegenConfig.getInstance().getTargetTool().compareTo(TargetTool.PlantUML) != 0 ) {

			try {

				SAXBuilder builder = new SAXBuilder();
				// do not resolve external entities
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				
				// For SCXML the input passes through an InputSource carrying the configured
				// encoding; other tools leave the encoding to the file itself.
				if( CodegenConfig.getInstance().getTargetTool().compareTo(TargetTool.SCXML) == 0) {
					
					InputSource is = new InputSource(pathToModel);
					is.setEncoding(CodegenConfig.getInstance().encoding);
					document =  builder.build(is);
				}
				else {
					document =  builder.build(pathToModel);
				}
				
				
				rootElement = document.getRootElement();
			}
			catch(Exception ex) {
				// Any failure, whether from a missing file or malformed XML, is turned into one
				// Exception with this fixed message.
				throw new Exception( "Exception: The statediagram.model file could not be found or is not well formed.");
			}
		}

		////////////////////////////////////////////////////////////////////////////

		if( CodegenConfig.getInstance().getTargetTool().compareTo(TargetTool.CADIFRA) == 0) {

			// Each tool constant selects one parser class, and Modelio and Papyrus share the same
			// parser.
			diagramReader = new XmlStateDiagramParser();
			diagramReader.parseElement( rootElement );
		}
		else if( CodegenConfig.getInstance().getTargetTool().compareTo(TargetTool.EA) == 0) {

			diagramReader = new XmiStateParser2();
			diagramReader.parseElement( rootElement );
		}
		else if( CodegenConfig.getInstance().getTargetTool().compareTo(TargetTool.MAGIC_DRAW) == 0) {

			diagramReader = new UmlStateDiagramParser();
			diagramReader.parseElement( rootElement );
		}
		else if( CodegenConfig.getInstance().getTargetTool().compareTo(TargetTool.UMODEL) == 0) {

			diagramReader = new UmlStateXmiReader();
			diagramReader.parseElement( rootElement );
		}
		else if( CodegenConfig.getInstance().getTargetTool().compareTo(TargetTool.ARGOUML) == 0) {

			diagramReader = new XmiStateParser();
			diagramReader.parseElement( rootElement );
		}
		else if( CodegenConfig.getInstance().getTargetTool().compareTo(TargetTool.SCXML) == 0) {

			diagramReader = new StateDiagramXmlReader();
			diagramReader.parseElement( rootElement );

			// For SCXML, the reader's left-to-right layout flag is stored in the model through
			// setModified.
			model.setModified( ((StateDiagramXmlReader)diagramReader).isLayoutLRDirection());
		}
		else if( CodegenConfig.getInstance().getTargetTool().compareTo(TargetTool.VP) == 0) {

			diagramReader = new XmiStateReader();
			diagramReader.parseElement( rootElement );
		}
		else if( CodegenConfig.getInstance().getTargetTool().compareTo(TargetTool.Modelio) == 0 ||
				CodegenConfig.getInstance().getTargetTool().compareTo(TargetTool.Papyrus ) == 0) {

			diagramReader = new PapyrusStateParser();
			diagramReader.parseElement( rootElement );
		}
		else if( CodegenConfig.getInstance().getTargetTool().compareTo(TargetTool.MM) == 0) {

			diagramReader = new XmiClassReader();
			diagramReader.parseElement( rootElement );
		}
		else if( CodegenConfig.getInstance().getTargetTool().compareTo(TargetTool.StarUML) == 0) {

			// The configured additional include text is appended to this reader, after newline
			// normalisation, before parseElement runs.
			diagramReader = new XmiUrlDecodingReader();
			
			((XmiUrlDecodingReader)diagramReader).appendText( text.BodyTextDecoder.normalizeNewlines(CodegenConfig.getInstance().getAdditionalMachineImplementationInclude()));
			diagramReader.parseElement( rootElement );
		}
		else if( CodegenConfig.getInstance().getTargetTool().compareTo(TargetTool.ASTAH) == 0) {

			try {
				
				// Catching Throwable also covers class-loading errors when that parser's libraries
				// are missing; the help text then shows the class path and ext folders, and the
				// process exits with status 1.
				diagramReader = new AstahStateDiagramParser();
				diagramReader.parseFile( pathToModel );
			}
			catch(Throwable ex) {
				System.out.println("" );
				System.out.println("The astah* jar files were not found. Please check if jar files were installed correctly." );
				System.out.println("" );
				System.out.println("- Either copy the astah* jar files to the ext folder in your Java installation directory" );
				System.out.println("- Or point the java interpreter to the directoy where the jar files were located " );
				System.out.println("  Example if the jar files are in the present directory:" );
				System.out.println("  java -Djava.ext.dirs=. -jar codegen.jar  ... " );
				System.out.println("" );
				System.out.println("Class path " + System.getProperty("java.class.path" ));
				System.out.println("Ext Folders " + System.getProperty("java.ext.dirs" ));					
				
				System.out.println("Read the manual (section about using astah*) for more info." );
				
				System.exit(1);
			}

		}
		else if( CodegenConfig.getInstance().getTargetTool().compareTo(TargetTool.PlantUML) == 0) {

			diagramReader = new PlantUmlParser();
			diagramReader.parseFile( pathToModel );
		}

		// The parser's results are copied into the existing model: the root state machine and the
		// transitions, then id, name, header info and alias as name, description, note and footer;
		// the stereotype goes to the configuration.
		model.setRoot( diagramReader.getStateMachine());
		model.getTransitions().addTransitions( diagramReader.getTransitions());
		model.setName( diagramReader.getId());
		model.setDescription(diagramReader.getName());
		model.setNote(diagramReader.getInfo().header);

		model.setFooter( diagramReader.getAlias());

		CodegenConfig.getInstance().setAdditionalIncludesStates( diagramReader.getStereotype());

		////////////// fix model /////////////////////////////////////////////////////////////////
		new ModelTransformer().processDiagram(model, diagramReader);

		// Scans the nodes after ModelTransformer has run. For each entry, exit and do action, the
		// first of the three configured prefixes A, B and C that matches wins, and the action is
		// rewritten and recorded under that type id.
		List<Vertex> vArray = model.getAllNodes( true);

		String defA = CodegenConfig.getInstance().getIndicationActivitiesAreMethodsTypeA();
		String defB = CodegenConfig.getInstance().getIndicationActivitiesAreMethodsTypeB();
		String defC = CodegenConfig.getInstance().getIndicationActivitiesAreMethodsTypeC();

		// The register methods below add their method names to the map returned here.
		Map<String,String>	methodsImports = model.getProperties();

		for( Vertex v : vArray) {

			if( v.hasEntryAction()) {

				String entry = v.getEntryAction();

				if( entry.startsWith( defA)) {
					registerEntryMethod(methodsImports, defA, v, entry, "A" );
				}
				else if( entry.startsWith( defB)) {
					registerEntryMethod(methodsImports, defB, v, entry, "B" );
				}
				else if( entry.startsWith( defC)) {
					registerEntryMethod(methodsImports, defC, v, entry, "C" );
				}
			} 
			if( v.hasExitAction()) {

				String exit = v.getExitAction();

				if( exit.startsWith( defA)) {
					registerExitMethod(methodsImports, defA, v, exit, "A"  );
				}
				else if( exit.startsWith( defB)) {
					registerExitMethod(methodsImports, defB, v, exit, "B"  );
				}
				else if( exit.startsWith( defC)) {
					registerExitMethod(methodsImports, defC, v, exit, "C"  );
				}

			} 
			if( v.hasDoAction()) {

				String doA = v.getDoAction();

				if( doA.startsWith( defA)) {
					registerDoMethod(methodsImports, defA, v, doA, "A"  );
				}
				else if( doA.startsWith( defB)) {
					registerDoMethod(methodsImports, defB, v, doA, "B"  );
				}
				else if( doA.startsWith( defC)) {
					registerDoMethod(methodsImports, defC, v, doA, "C"  );
				}
			} 
		}

		return diagramReader;
	}

	/**
	 * Replaces the vertex's entry action with the text after the prefix, then stores that text
	 * without its last character as the key, with typeid as the value. E.g. prefix P and action
	 * Pinit( set the entry action to init( and map init to A. The caller checked startsWith, so
	 * the first substring cannot fail. Empty text after the prefix makes the second substring
	 * throw.
	 */
	public void registerEntryMethod( Map<String,String> methodsImports, String prefix, Vertex v, String action, String typeid) {

		v.clearEntryAction();

		// remove prefix
		String methodName = action.substring( prefix.length());
		v.addEntryAction(methodName);

		// drop the last character
		methodName = methodName.substring(0, methodName.length() -1);

		try {
			// The catch only prints a message, and the vertex action has already been rewritten by
			// then, so a failed put still leaves the vertex changed.
			methodsImports.put(methodName, typeid );
		}
		catch(Exception ex) {
			System.out.println("key availabel");
		}
	}

	/**
	 * Same steps as registerEntryMethod, applied to the vertex's exit action.
	 */
	public void registerExitMethod( Map<String,String> methodsImports, String prefix, Vertex v, String action , String typeid) {

		v.clearExitAction();

		// remove prefix
		String methodName = action.substring( prefix.length());
		v.addExitAction(methodName);

		// drop the last character
		methodName = methodName.substring(0, methodName.length() -1);

		try {
			methodsImports.put(methodName, typeid );
		}
		catch(Exception ex) {
			System.out.println("key availabel");
		}
	}

	/**
	 * Same steps as registerEntryMethod, applied to the vertex's do action.
	 */
	public void registerDoMethod( Map<String,String> methodsImports, String prefix, Vertex v, String action , String typeid) {

		v.clearDoAction();

		// remove prefix
		String methodName = action.substring( prefix.length());
		v.addDoAction(methodName);

		// drop the last character
		methodName = methodName.substring(0, methodName.length() -1);

		try {
			methodsImports.put(methodName, typeid );
		}
		catch(Exception ex) {
			System.out.println("key availabel");
		}
	}
}
