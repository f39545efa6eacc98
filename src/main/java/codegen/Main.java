/*
 * Reads the command line into the shared CodegenConfig singleton, then either generates code in
 * batch mode or opens the diagram editor or simulator on the Swing event thread. main calls
 * parseArguments first. That method fills config fields and the static inputFile and outputFile,
 * and loads the configuration file last unless -U already loaded it. Only after parsing does main
 * build the CodeGenerator that both the batch path and generate rely on. In the two GUI run modes,
 * generate is queued with EventQueue.invokeLater and the main thread then sleeps in an endless
 * loop. The other modes call generator.generate directly and exit with status 0, or 1 on any
 * exception.
 */
package codegen;

import java.awt.EventQueue;
import java.util.logging.Level;

import javax.swing.JOptionPane;

import codegen.CodegenConfig.SearchStrategy;
import codegen.CodegenConfig.DiagramType;
import codegen.CodegenConfig.LanguageStyle;
import codegen.CodegenConfig.RunMode;
import statediagram.dialogs.DiagramEditor;
import statediagram.model.StateChart;

/**
 * Entry point whose static fields carry state between main, the queued event-thread task and
 * generate, so those fields must be set before generate runs.
 */
public class Main
{
    /**
     * Built during class initialization, so CodegenConfig.getInstance() already runs before main
     * starts; the text becomes the exception message when, in run mode NONE, the arguments do not
     * end in exactly one model file.
     */
    private static final String usageText =
        "statemaker codegen " + CodegenConfig.getInstance().getVersion()
            + "\nUsage: java -cp \"PATH-TO-JAR/*\" codegen.Main [-xls] [-gencfg] [-doxygen] [-Trace] [-verbose] [-U configfile]"
            + " [-t route:to:class] [-Lstates] [-Levents] [-l cppx|cx|SSC|java|swift|csharp|lua|python|rust] [-A]"
            + " [-s|-S|-E] [-c|-c1] [-p EA|MD|CADIFRA|UMODEL|ARGOUML|SSC|ASTAH|VP|Modelio|MM] [-o outfilename] modelfile\n";

    /**
     * Set by -o, or derived from the input file name in batch and command-line interactive modes;
     * passed on to the generator or the DiagramEditor.
     */
    public static String outputFile = null; // NOSONAR

    /**
     * Holds the first argument left after the flags; stays null when none is left, which GUI modes
     * allow.
     */
    public static String inputFile = null; // NOSONAR

    /**
     * Assigned in main only after argument parsing succeeded; generate dereferences it, so
     * generate must not be called before main creates it.
     */
    static CodeGenerator generator = null;

    /**
     * Returns true only for -i, which asks main to exit with status 0, and false after a complete
     * parse. Invalid input is reported by throwing an Exception whose message main prints. Flags
     * are read only while arguments start with "-", so every flag must come before the model file.
     */
    private static boolean parseArguments(final String[] args) throws Exception
    {
        // Shared by the flag loop and the later input-file pickup; flags that take a value advance
        // it a second time, so after the loop it points at the first non-flag argument.
        int argIndex = 0;

        boolean verbose = false;
        boolean isGenConfig = false;
        boolean isLoadConfig = false;
        String inputLanguageCommandLine = null;
        Integer udpPort = null;
        // Called before the static GeneratorLog.logger is used on the next line, so the instance
        // exists before the first log call.
        GeneratorLog.getInstance();
        GeneratorLog.logger.log(Level.INFO, "Statemaker Version: " + CodegenConfig.getInstance().getVersion());
        CodegenConfig config = CodegenConfig.getInstance();
        // CX is the default language, and later -l flags override it.
        config.setLanguage(CodegenConfig.Language.CX);

        // Save commandline parameters as vars in case something needs to output an argument call to a
        // executable
        String sArgs = "";
        // Every argument gets a trailing space, e.g. {"-l","cx","m.xml"} becomes "-l cx m.xml ".
        for (String para : args)
        {
            sArgs += para + " ";
        }
        config.setExtraMachineVars(sArgs);

        // With no arguments the editor opens with CX and the SCXML target. The flag loop then does
        // nothing, and reading args[0] at the input-file step fails and is caught, so inputFile
        // stays null.
        if (args.length == 0)
        {
            config.setRunMode(RunMode.GUI_EDITOR);
            config.setLanguage(CodegenConfig.Language.CX);
            config.setTargetTool(CodegenConfig.TargetTool.SCXML);
        }

        // A lone argument without a leading dash is taken as the model file for the editor;
        // argIndex stays 0, so the same argument is picked up as inputFile below.
        if (args.length == 1 && args[0].charAt(0) != '-')
        {
            System.out.println("Statechart in editor mode.");
            config.setRunMode(RunMode.GUI_EDITOR);
            config.setLanguage(CodegenConfig.Language.CX);
            config.setTargetTool(CodegenConfig.TargetTool.SCXML);
        }
        else
        {
            // Stops at the first argument without a leading dash; whatever follows it is never
            // parsed as a flag.
            while (argIndex < args.length && args[argIndex].startsWith("-"))
            {
                String arg = args[argIndex++];

                // Only recorded here; the sections are printed after the loop so that a later -l
                // can still supply the language.
                if (arg.equalsIgnoreCase("-gencfg"))
                {
                    isGenConfig = true;
                }
                else if (arg.equalsIgnoreCase("-verbose") || arg.equalsIgnoreCase("-v"))
                {
                    System.out.println("Verbose mode on");
                    verbose = true;
                    config.setDebugOutput(true);
                }
                else if (arg.equalsIgnoreCase("-port"))
                {
                    try
                    {
                        // Stored once the configuration is loaded, as the config does not exist yet.
                        udpPort = Integer.parseInt(args[argIndex++]);
                        System.out.println("UDP port beeing used is " + udpPort);
                    }
                    catch (NumberFormatException e)
                    {
                        System.err.println("Specify correct UDP port value");
                        System.exit(1);
                    }
                }

                else if (arg.equalsIgnoreCase("-doxygen"))
                {
                    System.out.println("Create inline doxygen of state machine function");
                    config.setPending(true);
                }
                else if (arg.equalsIgnoreCase("-debug") || arg.equalsIgnoreCase("-d"))
                {
                    System.out.println("Debug messages on");
                    config.setSilent(true);
                }
                else if (arg.equalsIgnoreCase("-Trace"))
                {
                    System.out.println("Generate trace code");
                    config.setTraceEnabled(true);
                }
                else if (arg.equalsIgnoreCase("-xls"))
                {
                    System.out.println("Generate state table in xls format");
                    config.setLogEnabled(true);
                }
                else if (arg.compareTo("-s") == 0)
                {
                    System.out.print("Command line simulation mode enabled");
                    System.out.println("-->No code will be generated!");
                    config.setRunMode(RunMode.CMD_LINE_INTERACTIVE);
                }
                else if (arg.compareTo("-S") == 0)
                {
                    System.out.println("Start in graphical simulation mode.");
                    System.out.println("-->No code will be generated!");
                    config.setRunMode(RunMode.GUI_INTERACTIVE);
                }
                else if (arg.compareTo("-E") == 0)
                {
                    System.out.println("Statechart in editor mode.");
                    config.setRunMode(RunMode.GUI_EDITOR);
                }
                else if (arg.contains("-a") || arg.contains("-A"))
                {
                    CodegenConfig.getInstance().setDiagramType(DiagramType.ACTIVITYDIAGRAM);
                }
                else if (arg.equalsIgnoreCase("-i"))
                {
                    System.out.println(config.getVersion());
                    return true;
                }
                else if (arg.equalsIgnoreCase("-c"))
                {
                    System.err.println("Note: coverage algorithms not always reach 100% coverage");
                    config.setSearchStrategy(SearchStrategy.DepthFirst);
                    config.setDirty(true);
                }

                else if (arg.equalsIgnoreCase("-c1"))
                {
                    System.err.println("Note: coverage algorithms not always reach 100% coverage");
                    config.setSearchStrategy(SearchStrategy.BreadthFirst);
                    config.setDirty(true);
                }
                else if ((arg.contains("-cL")) || (arg.contains("-cl")))
                {
                    try
                    {
                        config.setVerbosityLevel(Integer.parseInt(arg.substring(3)));
                    }
                    catch (NumberFormatException e)
                    {
                        // A missing or invalid level is ignored.
                    }
                    config.setSearchStrategy(SearchStrategy.LoopDetection);
                    config.setDirty(true);
                }

                else if (arg.equalsIgnoreCase("-t"))
                {
                    if (argIndex < args.length)
                    {
                        config.setStatusMessage(args[argIndex++]);
                    }
                    else
                    {
                        throw new Exception(
                            "-t requires the path to the class in the xmi file. E.g. \"Model:Class Model:test\"");
                    }

                }
                else if (arg.equals("-U"))
                {
                    if (argIndex < args.length)
                    {
                        isLoadConfig = true;
                        config.setConfigFileName(args[argIndex++]);
                        config.loadConfiguration();
                    }
                    else
                    {
                        throw new Exception("-U requires a filename");
                    }

                }
                else if (arg.equals("-L"))
                {
                    if (argIndex < args.length)
                    {
                        config.setOutputFileName(args[argIndex++]);
                    }
                    else
                    {
                        throw new Exception("-U requires a filename");
                    }

                }

                else if (arg.equals("-l"))
                {
                    if (argIndex < args.length)
                    {
                        String lang = args[argIndex++];
                        inputLanguageCommandLine = lang;
                        if (lang.equalsIgnoreCase("C"))
                        {
                            config.setLanguage(CodegenConfig.Language.C);
                            System.out.println(">>>>> This backend is not maintained anymore. Please switch to CX soon. <<<<");
                        }
                        else if (lang.equalsIgnoreCase("CX"))
                        {
                            config.setLanguage(CodegenConfig.Language.CX);
                        }
                        else if (lang.equalsIgnoreCase("CPP"))
                        {
                            config.setLanguage(CodegenConfig.Language.CPP);
                            System.out.println(">>>>> This backend is not maintained anymore. Please switch to CPPX soon. <<<<");
                        }
                        else if (lang.equalsIgnoreCase("CPPX"))
                        {
                            config.setLanguage(CodegenConfig.Language.CPPX);
                        }
                        else if (lang.equalsIgnoreCase("OBJC"))
                        {
                            System.out.println(">>>>> This backend is not supported in this version.  <<<<");
                            System.exit(1);
                        }
                        else if (lang.equalsIgnoreCase("NESC"))
                        {
                            System.out.println(">>>>> This backend is not supported in this version.  <<<<");
                            System.exit(1);
                        }
                        else if (lang.equalsIgnoreCase("SSC"))
                        {
                            config.setLanguage(CodegenConfig.Language.SCXML);
                        }
                        else if (lang.equalsIgnoreCase("ADA"))
                        {
                            System.out.println(">>>>> This backend is not supported in this version.  <<<<");
                            System.exit(1);
                        }
                        else if (lang.equalsIgnoreCase("JAVA"))
                        {
                            config.setLanguage(CodegenConfig.Language.JAVA);
                            config.setLanguageStyle(LanguageStyle.CPP_LIKE);
                        }
                        else if (lang.equalsIgnoreCase("CSHARP"))
                        {
                            config.setLanguage(CodegenConfig.Language.CSHARP);
                            System.out.println("ReturnEventProcessed set to 'yes' by default. Don't overwrite by config file.");
                            config.setLanguageStyle(LanguageStyle.CPP_LIKE);
                        }
                        else if (lang.equalsIgnoreCase("SWIFT"))
                        {
                            config.setLanguage(CodegenConfig.Language.SWIFT);
                            config.setLanguageStyle(LanguageStyle.CPP_LIKE);
                        }
                        else if (lang.equalsIgnoreCase("PYTHON"))
                        {
                            config.setLanguage(CodegenConfig.Language.PYTHON);
                            config.setLanguageStyle(LanguageStyle.CPP_LIKE);
                        }
                        else if (lang.equalsIgnoreCase("LUA"))
                        {
                            config.setLanguage(CodegenConfig.Language.LUA);
                            config.setLanguageStyle(LanguageStyle.LUA_LIKE);
                        }
                        else if (lang.equalsIgnoreCase("RUST"))
                        {
                            config.setLanguage(CodegenConfig.Language.RUST);
                            config.setLanguageStyle(LanguageStyle.C_LIKE);
                        }
                        else
                        {
                            throw new Exception(
                                "-l requires a langage C, CPP, SSC, Java, Swift, Lua, Python, Rust or CSHARP ");
                        }
                    }
                    else
                    {
                        throw new Exception(
                            "-l requires a langage C, CPP, SSC, Java, Swift, Lua, Python, Rust or CSHARP ...");
                    }
                }
                else if (arg.equalsIgnoreCase("-Levents"))
                {
                    System.out.println("List events");
                    config.setSkipValidation(true);
                }
                else if (arg.equalsIgnoreCase("-Lstates"))
                {
                    System.out.println("List states");
                    config.setVerbose(true);
                }
                else if (arg.equals("-o"))
                {
                    if (argIndex < args.length)
                    {
                        outputFile = args[argIndex++];
                    }
                    else
                    {
                        throw new Exception("-o requires a filename");
                    }
                }
                else if (arg.equals("-p"))
                {
                    if (argIndex < args.length)
                    {
                        String parseName = args[argIndex++];
                        if (parseName.equalsIgnoreCase("EA"))
                        {
                            config.setTargetTool(CodegenConfig.TargetTool.EA);
                        }
                        else if (parseName.equalsIgnoreCase("CADIFRA"))
                        {
                            config.setTargetTool(CodegenConfig.TargetTool.CADIFRA);
                        }
                        else if (parseName.equalsIgnoreCase("MD"))
                        {
                            config.setTargetTool(CodegenConfig.TargetTool.MAGIC_DRAW);
                        }
                        else if (parseName.equalsIgnoreCase("UMODEL"))
                        {
                            config.setTargetTool(CodegenConfig.TargetTool.UMODEL);
                        }
                        else if (parseName.equalsIgnoreCase("ARGOUML"))
                        {
                            config.setTargetTool(CodegenConfig.TargetTool.ARGOUML);
                        }
                        else if (parseName.equalsIgnoreCase("SSC"))
                        {
                            config.setTargetTool(CodegenConfig.TargetTool.SCXML);
                        }
                        else if (parseName.equalsIgnoreCase("ASTAH"))
                        {
                            config.setTargetTool(CodegenConfig.TargetTool.ASTAH);
                        }
                        else if (parseName.equalsIgnoreCase("VP"))
                        {
                            config.setTargetTool(CodegenConfig.TargetTool.VP);
                        }
                        else if (parseName.equalsIgnoreCase("Modelio"))
                        {
                            config.setTargetTool(CodegenConfig.TargetTool.Modelio);
                        }
                        else if (parseName.equalsIgnoreCase("MM"))
                        {
                            config.setTargetTool(CodegenConfig.TargetTool.MM);
                        }
                        else if (parseName.equalsIgnoreCase("StarUML"))
                        {
                            config.setTargetTool(CodegenConfig.TargetTool.StarUML);
                        }
                        else if (parseName.equalsIgnoreCase("Papyrus"))
                        {
                            config.setTargetTool(CodegenConfig.TargetTool.Papyrus);
                        }
                        else if (parseName.equalsIgnoreCase("PlantUML"))
                        {
                            config.setTargetTool(CodegenConfig.TargetTool.PlantUML);
                        }
                        else
                        {
                            throw new Exception(
                                "-p requires a statediagram.parser type (either EA, MD, UMODEL, SSC, ASTAH, VP, Modelio, Papyrus or CADIFRA)");
                        }
                    }
                }
                else
                {
                    throw new Exception("Unsupported command line flag " + arg);
                }
            }
        }

        // Prints the configuration template to standard output and exits with status 0, so
        // input-file handling never runs. The event, diagram and general sections are always
        // printed; only the listed languages add their own sections, so LUA, PYTHON, RUST or SSC
        // get just the three common ones.
        if (isGenConfig == true)
        {
            if (inputLanguageCommandLine == null)
            {
                System.out.println("You must specify the target language to generate a config file!\n");
                System.exit(1);
            }
            System.out
                .println("# Output configuration options for the given language. Pipe them into a file for further use!");
            System.out.println(config.buildEventSection());
            System.out.println(config.buildDiagramSection());
            System.out.println(config.buildGeneralSection());

            if (inputLanguageCommandLine.equalsIgnoreCase("C"))
            {
                System.out.println(config.buildStateMachineSection());
            }
            else if (inputLanguageCommandLine.equalsIgnoreCase("CX"))
            {
                System.out.println(config.buildStateMachineSection());
            }
            else if (inputLanguageCommandLine.equalsIgnoreCase("CPP")
                || inputLanguageCommandLine.equalsIgnoreCase("CPPX"))
            {
                System.out.println(config.buildNamespaceSection());
                System.out.println(config.buildStateClassSection());
            }
            else if (inputLanguageCommandLine.equalsIgnoreCase("OBJC"))
            {
                System.out.println(config.buildNamespaceSection());
                System.out.println(config.buildEmptySection());
            }
            else if (inputLanguageCommandLine.equalsIgnoreCase("ADA"))
            {
                System.out.println(config.buildEmptySection());
            }
            else if (inputLanguageCommandLine.equalsIgnoreCase("JAVA"))
            {
                System.out.println(config.buildNamespaceSection());
                System.out.println(config.buildJavaSection());
            }
            else if (inputLanguageCommandLine.equalsIgnoreCase("CSHARP"))
            {
                System.out.println(config.buildNamespaceSection());
                System.out.println(config.buildStateSection());
            }
            else if (inputLanguageCommandLine.equalsIgnoreCase("SWIFT"))
            {
                System.out.println(config.buildSwiftSection());
            }

            System.exit(0);
        }

        // If we have unset arguments, than either the spec was wrong
        // or no spec matchted, i.e. the file name.
        if (argIndex != args.length - 1 && config.getRunMode() == RunMode.NONE)
        {
            throw new Exception(Main.usageText);
        }

        // When no argument is left, args[argIndex] throws ArrayIndexOutOfBoundsException, which is
        // caught here; the message is printed and inputFile keeps its null value.
        try
        {
            inputFile = args[argIndex++];
            if (inputFile == null && config.getRunMode() == RunMode.NONE && config.getRunMode() != RunMode.NONE)
            {
                throw new Exception(Main.usageText);
            }
        }
        catch (Exception e)
        {
            System.out.println("No input file given.");
        }

        // Derives the base name by cutting at the first dot: "model.xml" gives "model", "a.b.xml"
        // gives "a", and ".hidden" (dot at index 0) keeps the whole name.
        if (outputFile == null
            && (config.getRunMode() == RunMode.NONE || config.getRunMode() == RunMode.CMD_LINE_INTERACTIVE))
        {
            int pointIndex = inputFile.indexOf('.');
            if (pointIndex <= 0)
            {
                // No point in filename: use the whole name.
                pointIndex = inputFile.length();
            }
            outputFile = inputFile.substring(0, pointIndex);
            System.out.println("No output file name specified. Using " + outputFile
                + " + language specific postfix.");
        }

        // Models of these tools need the path to the class given via -t.
        if (((config.getTargetTool().compareTo(CodegenConfig.TargetTool.EA) != 0)
            && (config.getTargetTool().compareTo(CodegenConfig.TargetTool.MAGIC_DRAW) != 0)
            && (config.getTargetTool().compareTo(CodegenConfig.TargetTool.ARGOUML) != 0)
            && (config.getTargetTool().compareTo(CodegenConfig.TargetTool.ASTAH) != 0)
            && (config.getTargetTool().compareTo(CodegenConfig.TargetTool.VP) != 0)
            && (config.getTargetTool().compareTo(CodegenConfig.TargetTool.UMODEL) != 0)
            && (config.getTargetTool().compareTo(CodegenConfig.TargetTool.MM) != 0)
            && (config.getTargetTool().compareTo(CodegenConfig.TargetTool.Modelio) != 0))
            || config.getStatusMessage() != null)
        {
            // Commandline parsing was success
        }
        else
        {
            throw new Exception(
                "No path to class in statediagram.model file specified. Use -t to define path.\n");
        }

        if (verbose)
        {
            System.out.println("Command line parsing success!");
        }

        // Loading comes after every flag has been read; the UDP port is applied after the load, so
        // the command-line value is set later than anything the file sets.
        if (isLoadConfig == false)
        {
            // We load the configuration, to setup our system correctly.
            config.loadConfiguration();
        }
        if (udpPort != null)
        {
            config.setUdpPort(udpPort);
        }
        return false;
    }

    /**
     * Parses arguments, checks the coverage setting against the processing order, then takes the
     * GUI or the batch path; every failure ends the process with status 1.
     */
    public static void main(final String[] args) throws CodegenException
    {
        // Set before any Swing window is created, because the macOS look and feel reads this
        // property to place menus in the screen menu bar.
        System.setProperty("apple.laf.useScreenMenuBar", "true");

        boolean shouldExit = false;

        try
        {
            shouldExit = Main.parseArguments(args);
        }
        catch (Exception e)
        {
            System.err.print(e.getMessage());
            System.exit(1);
        }
        if (shouldExit)
        {
            // Only the version was requested. Stop.
            System.exit(0);
        }
        // Only warns and keeps running: coverage flags (-c, -c1, -cL) set the dirty flag, and that
        // search assumes the non-reversed state processing order.
        if (CodegenConfig.getInstance().isReverseStateProcessingOrder())
        {
            if (CodegenConfig.getInstance().isDirty())
            {
                System.err.println("Reverse processing order configured in configuration file.");
                System.err.println("The coverage algorithm assumes UML like processing order.");
                System.err.println("Printed testcases for coverage will not be correct.");
            }
        }

        try
        {
            // Initialize the generator.
            generator = new CodeGenerator();

            if ((CodegenConfig.getInstance().getRunMode() == RunMode.GUI_EDITOR)
                || (CodegenConfig.getInstance().getRunMode() == RunMode.GUI_INTERACTIVE))
            {

                // Swing components must be built on the event dispatch thread, so the editor or
                // simulator is opened there; any exception from generate ends the process with
                // status 1.
                java.awt.EventQueue.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            Main.generate(Main.outputFile, Main.inputFile);
                        }
                        catch (Exception e)
                        {
                            System.err.println(e.getMessage());
                            System.exit(1);
                        }
                    }
                });

                // Keeps the main thread alive without doing work while the GUI runs on the event
                // thread.
                while (true)
                {
                    Thread.sleep(1000);
                }
            }

            // Batch and command-line interactive modes run in the main thread and exit with status
            // 0 on success.
            generator.generate(Main.outputFile, Main.inputFile);
            System.exit(0); // NOSONAR
        }
        catch (Exception e)
        {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Validates settings and loads the license before touching the model. It then reads the model,
     * falling back to an empty chart, and opens a DiagramEditor whose window mode follows the run
     * mode. In the shown code it is only reached from the GUI path in main.
     */
    public static void generate(final String outFile, final String inFile) throws CodegenException
    {
        CodegenConfig.getInstance();
        CodegenConfig.getInstance().validateSettings();

        generator.getLicense().loadLicense();

        // The trial checks run only when isValidationCall is true; either expiry shows a dialog
        // and exits with status 1 before the model is read.
        if (CodegenConfig.getInstance().isValidationCall())
        {
            if (generator.getLicense().isTrialExpired())
            {
                System.out.println("Your version is expired. ");
                System.out.println("Demo version expired. Please get in touch with the statemaker suppport.");
                JOptionPane.showMessageDialog(null,
                    "Demo version expired. Please get in touch with the statemaker suppport.");
                System.exit(1);
            }
            if (generator.getLicense().isFileTrialExpired())
            {
                System.out
                    .println("You have tried statemaker for 30 days now and you also want to be paid for your work.");
                System.out.println("Please be fair and buy a license now! Thank you for your support.");
                JOptionPane.showMessageDialog(null,
                    "You have been using the demo version for some time now.\nPlease be fair and buy a license now.");
                System.exit(1);
            }
        }

        // A model that fails to parse does not abort: the root is replaced with a new StateChart
        // so the editor opens an empty diagram.
        try
        {
            generator.readModel(inFile);
        }
        catch (Exception e)
        {
            GeneratorLog.logger.log(Level.INFO, "Exception in parsing model file: " + inFile);
            System.out.println(e.getMessage());
            System.out.println("Create empty statediagram.model.");
            generator.getModel().setRoot(new StateChart());
        }

        try
        {
            // Stays null unless the run mode is GUI_INTERACTIVE or GUI_EDITOR, the only modes from
            // which main calls this method.
            DiagramEditor simDialog = null;
            if (CodegenConfig.getInstance().getRunMode() == RunMode.GUI_INTERACTIVE)
            {
                simDialog = new DiagramEditor(DiagramEditor.WindowMode.SIMULATION, outFile, inFile,
                    CodegenConfig.getInstance().getConfigPath());
            }
            else if (CodegenConfig.getInstance().getRunMode() == RunMode.GUI_EDITOR)
            {
                simDialog = new DiagramEditor(DiagramEditor.WindowMode.EDITOR, outFile, inFile,
                    CodegenConfig.getInstance().getConfigPath());
            }

            // The generator's model is handed to the dialog before it becomes visible, and
            // openFile runs after that with the same input name, which is null when no model file
            // was given.
            simDialog.setModel(generator.getModel());
            simDialog.setVisible(true);
            simDialog.openFile(inFile);
        }
        catch (Exception e)
        {
            // Errors from building or showing the dialog are printed with a stack trace, and the
            // method returns normally.
            System.out.println("Error in statediagram.simulator. Issue a bug report.");
            e.printStackTrace(); // NOSONAR
        }
    }
}
