/*
 * Holds the code generator's settings as a single shared object: two layers of
 * java.util.Properties plus plain fields for run state that callers set directly. getInstance
 * creates the object and loads defaults from a classpath resource; loadConfiguration then builds
 * the config layer, which falls back to those defaults and merges up to three files. Accessors
 * turn stored strings into booleans (mostly by a case-insensitive "yes" test), into integers with
 * a fixed fallback, or return them raw. Call order matters: loadConfiguration must run before any
 * accessor that reads config, and the language must be set before it for the per-language model
 * depth to be read. validateSettings checks combinations of settings, and the build…Section
 * methods render default values as commented config file text.
 */
package codegen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import statediagram.dialogs.DiagramDimensions;
import statediagram.file.PathUtil;
import statediagram.parser.Attribute2;
import statediagram.parser.Operation;

/** This object holds the main configuration settings.
 * This is a singleton object. */
public class CodegenConfig
{
	/**
	 * Appended to a fixed prefix by getVersion, which getGraphSettings in turn places in a comment
	 * line.
	 */
	private static String buildNumber = "3673";
	/**
	 * Created on the first getInstance call and reused afterwards; getInstance loads the defaults
	 * right after construction, so every object it hands out already has them.
	 */
	private static CodegenConfig instance = null;
	/**
	 * Stays null until loadConfiguration runs. It is built with defaults as its fallback, so
	 * getProperty looks in file-loaded or set values first and then in defaults, while setProperty
	 * changes only this layer.
	 */
	private Properties config;
	/**
	 * Filled from the bundled resource by loadDefaults; it is the source for saveDefaults and for
	 * every build…Section method, and among the shown setters only setDotPath writes to it.
	 */
	private Properties defaults;

	/**
	 * Only its own getter and setter read and write it; it starts true, while dirty starts false.
	 */
	private boolean ready = true;
	private boolean dirty = false;

	private boolean traceEnabled = false;
	private boolean verbose = false;
	private boolean skipValidation = false;

	private boolean pending = false;
	private String extraMachineVars = "";
	/**
	 * Starts at 3, is reset to 4 by setLanguage, and is replaced by a language-specific config
	 * value when updateMaxDepth runs at the end of loadConfiguration.
	 */
	private int maxDepth = 3;
	public String encoding = "ISO-8859-1";

	private int verbosityLevel = 0;
	public DiagramDimensions model = null;
	private String baseName = "";

	protected String machineName;

	/**
	 * Stays 7 until setRecursionLimit sets it; no range check is applied.
	 */
	private int recursionLimit = 7;

		/** Used to enable or disable special features */
	private ArrayList<String> specialFeatures = new ArrayList<String>();

	/**
	 * Filled once, lazily, by getInstanceAttributes; the getter returns this same list, so entries
	 * added by callers through the public field are returned as well.
	 */
	public List<Attribute2> instanceAttributes = new ArrayList<Attribute2>();
	public List<Operation> transitions = new ArrayList<Operation>();

	/**
	 * Guards the one-time read in getInstanceAttributes; it is set before reading starts.
	 */
	boolean instanceAttributesLoaded = false;

	/** This is the configuration file name */
	private String configFileName = "codegen.cfg";

	/** This is the path of the configuration file */
	private String configPath = null;
	/**
	 * Becomes true when setOutputFileName receives a non-null name; being public, it can also be
	 * written directly without going through that setter.
	 */
	public boolean outputNameSet = false;
	public String outputFileName = "";

	/**
	 * Starts as NONE until setRunMode is called.
	 */
	private RunMode runMode = RunMode.NONE;
	private Language language = Language.CX;
	private TargetTool targetTool = TargetTool.CADIFRA;
	private LanguageStyle languageStyle = LanguageStyle.C_LIKE;

	private DiagramType diagramType = DiagramType.STATEDIAGRAM;

	/**
	 * DepthFirst until setSearchStrategy picks another value.
	 */
	private SearchStrategy searchStrategy = SearchStrategy.DepthFirst;

	private boolean debugOutput = false;
	private boolean silent = false;
	private boolean logEnabled = false;
	private String statusMessage;

	public enum SearchStrategy
	{
		DepthFirst,
		BreadthFirst,
		LoopDetection
	}

	public enum TargetTool
	{
		EA,
		CADIFRA,
		MAGIC_DRAW,
		UMODEL,
		ARGOUML,
		SCXML,
		ASTAH,
		VP,
		Modelio,
		MM,
		StarUML,
		Papyrus,
		PlantUML
	}

	public enum RunMode
	{
		GUI_INTERACTIVE,
		GUI_EDITOR,
		CMD_LINE_INTERACTIVE,
		NONE
	}

	public enum LanguageStyle
	{
		C_LIKE,
		CPP_LIKE,
		ADA_LIKE,
		LUA_LIKE,
	}

	public enum Language
	{
		C,
		CPP,
		CPPX,
		OBJC,
		NESC,
		ADA,
		CSHARP,
		SCXML,
		CX,
		JAVA,
		SWIFT,
		PYTHON,
		LUA,
		RUST
	};

	public enum DiagramType
	{
		STATEDIAGRAM,
		ACTIVITYDIAGRAM
	}

	/**
	 * Follows the yes-flag pattern that many getters below share: the value is read through the
	 * config layer (so a default applies if no file sets it) and only "yes" in any letter case
	 * gives true. "YES" gives true, while "no", "true" or "1" give false. The key must have a
	 * value in one of the two layers.
	 */
	public boolean isDeveloperMode()
	{
		String developerMode = getConfig().getProperty("DeveloperMode");

		if(developerMode.equalsIgnoreCase("yes")) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the raw string, including an empty one; it is null only if neither layer has the
	 * key.
	 */
	public String getOtherClassInstanceAttributePostfix()
	{
		return getConfig().getProperty("OtherClassInstanceAttributePostfix");
	}

	/**
	 * Builds the list from numbered key triples: a name key, a type key and a default value key
	 * that share an index from 0 upward, stopping at the first index that is not complete.
	 */
	public List<Attribute2> getInstanceAttributes()
	{
		// read the instance attributes from the config file once
		if(instanceAttributesLoaded == false) {
			// The flag is set before the loop, so later calls return the list as it stands even
			// when no entry was found, and the file is never re-read for attributes.
			instanceAttributesLoaded = true;

			String dataType;
			String varName;
			String defaultVal;
			boolean entryFound = false;
			int idx = 0;
			// Each pass reads the three keys for the current index; the loop ends as soon as one
			// index lacks a complete triple, so a gap ends the list.
			while(true) {
				varName = getConfig().getProperty("INSTANCE_ATTRIBUTE_" + idx);
				dataType = getConfig().getProperty("INSTANCE_ATTRIBUTE_TYPE_" + idx);
				defaultVal = getConfig().getProperty("INSTANCE_ATTRIBUTE_DEFAULT_VALUE_" + idx);

				// An entry is kept only when name, type and default value are all present and
				// non-empty.
				if(varName != null && !varName.isEmpty() && defaultVal != null && !defaultVal.isEmpty() && dataType != null && !dataType.isEmpty()) {
					entryFound = true;
					Attribute2 ia = new Attribute2();
					ia.dataType = dataType;
					ia.variableName = varName;
					ia.defaultValue = defaultVal;
					instanceAttributes.add(ia);
				} else if((varName != null && !varName.isEmpty()) ||
						  (dataType != null && !dataType.isEmpty()) ||
						  (defaultVal != null && !defaultVal.isEmpty())) {
					if((varName != null && !varName.isEmpty() && dataType != null && !dataType.isEmpty() && defaultVal != null && !defaultVal.isEmpty()) == false) {
						System.err.println("The config file contains additional instance attributes without default values or vice versa. Make the sepcification consistent.");
					}
					entryFound = false;
				} else {
					entryFound = false;
				}
				// The index moves on before the break test, but after a break it is no longer
				// used.
				idx++;
				if(entryFound == false) {
					break;
				}
			}
		}
		return instanceAttributes;
	}

	/**
	 * Returns 1 when the config layer is not yet loaded or when the value is not a whole number.
	 */
	public int getTimerRatioDefault()
	{
		int ret = 1;

		try {
			// Covers calls made before loadConfiguration, when config is still null.
			if(config == null) {
				return ret;
			}
			// A missing key also ends up in the catch, because Integer.parseInt(null) throws
			// NumberFormatException, so the result stays 1.
			ret = Integer.parseInt(getConfig().getProperty("TimerRatioDefault"));
		} catch(NumberFormatException e) {
			System.err.println("TimerRatioDefault has wrong format");
		}
		return ret;
	}

	public String getTimerFunctionsMagicSequence()
	{
		return getConfig().getProperty("TimerFunctionsMagicSequence");
	}

	public boolean isScxmlObfuscationEnabled()
	{
		String timerMode = getConfig().getProperty("EnabledSCXMLObfuscation");

		if(timerMode.equalsIgnoreCase("yes")) {
			return true;
		}

		return false;
	}

	/**
	 * Matches a whole feature name exactly and with case; "abc" does not match an enabled "ABC".
	 */
	boolean hasSpecialFeature(String s)
	{
		if(specialFeatures.contains(s) == true) {
			return true;
		}
		return false;
	}

	public boolean isGuiSelectionEnabled()
	{
		String timerMode = getConfig().getProperty("EnabledGUISelection");

		if(timerMode.equalsIgnoreCase("yes")) {
			return true;
		}

		return false;
	}

	/**
	 * Adds a comma-separated list of feature names to those already enabled; null or empty input
	 * changes nothing.
	 */
	public void enableSpecialFeatures(String features)
	{
		if(features == null || features.isEmpty()) {
			return;
		}

		// The regex also swallows spaces around each comma: "A , B,C" becomes A, B and C. Spaces
		// before the first name or after the last one stay in place.
		List<String> list = Arrays.asList(features.split("\\s*,\\s*"));
		// Names are appended without removing duplicates, so repeated calls accumulate.
		specialFeatures.addAll(list);

		// The echo appears only when debug output was switched on before this call.
		if(debugOutput == true) {
			System.out.println("Enabled special features: " + specialFeatures + "\n");
		}
	}

	public boolean isRegionsInEditorSupported()
	{
		String support = getConfig().getProperty("SupportRegionsInEditor");

		if(support.equalsIgnoreCase("yes")) {
			return true;
		}

		return false;
	}

	public boolean isIncludeTransitionsIntoStartStates()
	{
		String include = getConfig().getProperty("IncludeTransitionsIntoStatesTheyStartFrom");

		if(include.equalsIgnoreCase("yes")) {
			return true;
		}

		return false;
	}

	/**
	 * Writes to the config layer only, so the change lasts until loadConfiguration builds a new
	 * config object, and saveDefaults does not store it.
	 */
	public void enableTransitionsIntoStartStates()
	{
		getConfig().setProperty("IncludeTransitionsIntoStatesTheyStartFrom", "yes");
	}

	public boolean isSplitEventGuardActionLines()
	{
		String separate = getConfig().getProperty("SplitEventGuardActionInSeparateLines");

		if(separate.equalsIgnoreCase("yes")) {
			return true;
		}

		return false;
	}

	public int getRecursionLimit()
	{
		return this.recursionLimit;
	}

	/**
	 * Any int is accepted, including zero or negative values.
	 */
	public void setRecursionLimit(int limit)
	{
		this.recursionLimit = limit;
	}

	public String getActivityFileNamePostfix()
	{
		return getConfig().getProperty("ActivityFileNamePostfix");
	}

	public String getActivitySubfunctionParameterDefinition()
	{
		return getConfig().getProperty("ActivitySubfunctionParameterDefintion");
	}

	public String getActivitySubfunctionCallingParameter()
	{
		return getConfig().getProperty("ActivitySubfunctionCallingParameter");
	}

	public String getActivityFunctionParameterDefinition()
	{
		return getConfig().getProperty("ActivityFunctionParameterDefinition");
	}

	public String getActivityFunctionPrefixHeader()
	{
		return getConfig().getProperty("ActivityFunctionPrefixHeader");
	}

	public String getActivityFunctionPrefixCFile()
	{
		return getConfig().getProperty("ActivityFunctionPrefixCFile");
	}

	public String getActivityFunctionReturnCode()
	{
		return getConfig().getProperty("ActivityFunctionReturnCode");
	}

	/**
	 * Kept only in memory; no config key is written.
	 */
	public void setBaseName(String name)
	{
		baseName = name;
	}

	public String getBaseName()
	{
		return baseName;
	}

	public boolean isPrefixStateNamesWithMachineName()
	{
		String flag = getConfig().getProperty("PrefixStateNamesWithMachineName");

		if(flag.equalsIgnoreCase("yes")) {
			return true;
		}

		return false;
	}

	public boolean isOptimizeExitCode()
	{
		String flag = getConfig().getProperty("OptimizeExitCode");

		if(flag.equalsIgnoreCase("yes")) {
			return true;
		}

		return false;
	}

	public boolean isPrefixInstanceVarWithMachineName()
	{
		String flag = getConfig().getProperty("PrefixInstanceVarWithMachineName");

		if(flag.equalsIgnoreCase("yes")) {
			return true;
		}

		return false;
	}

	public boolean isPrefixStateNamesWithParentName()
	{
		String flag = getConfig().getProperty("PrefixStateNamesWithParentName");

		if(flag.equalsIgnoreCase("yes")) {
			return true;
		}

		return false;
	}

	/**
	 * Stored in a protected field, so subclasses can read it directly.
	 */
	public void setMachineName(String name)
	{
		machineName = name;
	}

	public String getMachineName()
	{
		return machineName;
	}

	/**
	 * An empty value becomes null, so callers can test for null to learn whether a handler text
	 * was configured; the key itself must exist in one of the layers.
	 */
	public String getUnknownEventHandler()
	{
		String handler = CodegenConfig.getInstance().getConfig().getProperty("UnknownEventHandler");

		if(handler.isEmpty()) {
			return null;
		}

		return handler;
	}

	/**
	 * Same rule as the event handler: an empty string is reported as null.
	 */
	public String getUnknownStateHandler()
	{
		String handler = CodegenConfig.getInstance().getConfig().getProperty("UnknownStateHandler");

		if(handler.isEmpty()) {
			return null;
		}
		return handler;
	}

	/**
	 * The result depends on call order: 4 after setLanguage, then the per-language value after
	 * loadConfiguration, or 3 if neither has run.
	 */
	public int getMaxDepth()
	{
		return maxDepth;
	}

	public String getExtraMachineVars()
	{
		return extraMachineVars;
	}

	/**
	 * Sets only this field; the AdditionalLocalMachineVars config key is written by
	 * setAdditionalLocalMachineVars, which is separate from this field.
	 */
	public void setExtraMachineVars(String s)
	{
		extraMachineVars = s;
	}

	public boolean isPending()
	{
		return pending;
	}

	public void setPending(boolean val)
	{
		pending = val;
	}

	public String getOutputFileName()
	{
		return outputFileName;
	}

	public boolean isOutputNameSet()
	{
		return outputNameSet;
	}

	/**
	 * A null name is ignored and leaves the set flag unchanged; an empty string is accepted and
	 * still marks the name as set.
	 */
	public void setOutputFileName(String name)
	{
		if(name == null) {
			return;
		}
		outputFileName = name;
		outputNameSet = true;
	}

	public String getConfigFileName()
	{
		return configFileName;
	}

	/**
	 * A null name keeps the current one. A new name only takes effect for later calls of
	 * loadConfiguration and saveDefaults, which read it each time.
	 */
	public void setConfigFileName(String fileName)
	{
		if(fileName != null) {
			this.configFileName = fileName;
		}
	}

	public boolean isVerbose()
	{
		return verbose;
	}

	public void setVerbose(boolean verbose)
	{
		this.verbose = verbose;
	}

	public boolean isSkipValidation()
	{
		return skipValidation;
	}

	public void setSkipValidation(boolean skipValidation)
	{
		this.skipValidation = skipValidation;
	}

	public LanguageStyle getLanguageStyle()
	{
		return languageStyle;
	}

	public void setLanguageStyle(LanguageStyle languageStyle)
	{
		this.languageStyle = languageStyle;
	}

	/**
	 * Returns the live defaults object; changes made through it show up in every config lookup
	 * that falls back to defaults.
	 */
	public Properties getDefaults()
	{
		return defaults;
	}

	public boolean isLogEnabled()
	{
		return logEnabled;
	}

	public void setLogEnabled(boolean logEnabled)
	{
		this.logEnabled = logEnabled;
	}

	public String getStatusMessage()
	{
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage)
	{
		this.statusMessage = statusMessage;
	}

	/**
	 * Joins the fixed prefix with buildNumber into one string.
	 */
	public final String getVersion()
	{
		return "Version " + "6.0.4." + buildNumber;
	}

	/**
	 * With "yes" the current time from new Date().toString() is followed by " / "; any other value
	 * gives a single space, so the header layout keeps a separator either way.
	 */
	public final String getFileHeaderDate()
	{
		String date = getInstance().getConfig().getProperty("IncludeDateFileHeaders");

		if(date.equalsIgnoreCase("yes")) {
			return new Date().toString()  + " / ";
		} else {
			return " ";
		}
	}

	public final String getReleaseDate()
	{
		final String days = "20/7/2022";
		return days;
	}

	/**
	 * Returns if the model allows the same event on different hierarchy levels for transitions.
	 * Returns true if the same event on different hierarchy levels for transitions is allowed.
	 * @return true .. permitted, false .. not permitted
	 */
	public final boolean isSameEventOnMultipleHierarchies()
	{
		String sme = getInstance().getConfig().getProperty("AllowTransitionsWithSameEventOnMultipleHierarchies");
		if(sme.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns if a choice may have multiple incoming transitions.
	 * If true multiple incoming transitions are possible otherwise not.
	 * @return true .. multiple incomming transitions are allowed. false .. not permitted
	 */
	public final boolean isMultipleIncomingChoiceTransitions()
	{
		String sme = getInstance().getConfig().getProperty("AllowMultipleIncomingTransitionsForChoice");
		if(sme.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	/**
	 * Reports the in-memory flag set by setReady; no config key is involved.
	 */
	public final boolean isReady()
	{
		return ready;
	}

	public boolean isDirty()
	{
		return dirty;
	}

	public void setDirty(boolean set)
	{
		dirty = set;
	}

	public void setReady(boolean set)
	{
		ready = set;
	}

/**
 * Returns the type of debug strings.
 * */
	public String getDebugStringType()
	{
		final String type = getInstance().getConfig().getProperty("TypeOfDbgString");
		return type;
	}

	/** Singleton pattern */
	public static CodegenConfig getInstance()
	{
		if(instance == null) {
			instance = new CodegenConfig();
			// Defaults must be loaded before any config layer is built, because loadConfiguration
			// passes them as its fallback.
			instance.loadDefaults();
		}
		return instance;
	}

	/**
	 * Sets the verbosity level of the program output.
	 */
	public void setVerbosityLevel(int level)	{
		verbosityLevel = level;
	}

	public int getVerbosityLevel()
	{
		return verbosityLevel;
	}

	/** Loades the default settings from a file within the resources folder. */
	void loadDefaults()
	{
		defaults = new Properties();

		InputStream input;
		try {
			input = this.getClass().getResourceAsStream("/codegen/default.cfg");
			defaults.load(input);
			// The stream is closed only after a successful load.
			input.close();
		} catch (IOException e) {
			System.out.print("Internal error: Default configuration file not found.\n");
			System.out.print("Please submit a bug report\n");
			System.exit(1);
		}
	}

	/**
	 * Null before loadConfiguration, empty when the project file could not be read, and otherwise
	 * the absolute path of the last file that loadConfiguration found among the first two it
	 * tries.
	 */
	public String getConfigPath()
	{
		return configPath;
	}

	/**
	 * Loades the configuration file. If the file is not found the default settings are used. **/
	public void loadConfiguration()
	{
		try {
			// A new config object is built on each call, so values set earlier with setProperty or
			// merged with loadConfigFile are discarded.
			config = new Properties(defaults);
			File directory = new File(getConfigFileName());
			FileInputStream input = new FileInputStream(directory);
			config.load(input);
			// The path is recorded only after the file was read without error.
			configPath = directory.getAbsolutePath();
			System.out.println("Config path: " + configPath);
		} catch (IOException e ) {
			// Reading the other files and the depth update still go ahead; lookups then fall back
			// to defaults wherever no later file supplies a key.
			configPath = "";
			System.out.print("Configuration file <" + getConfigFileName() + "> not found.\n");
			System.out.print("The configuration file must be located in the project directory.\n");
		}
		try {
			// A second file, relative to the working directory, is merged over the project file,
			// so keys it contains override the project values.
			File directory = new File("codegen.cf");
			if(directory.exists()) {
				System.out.print("Configuration file codegen.cf found.\n");
			}
			// If the file does not exist, opening it throws, the empty catch swallows the error,
			// and configPath keeps its previous value.
			FileInputStream input = new FileInputStream(directory);
			config.load(input);
			configPath = directory.getAbsolutePath();
			System.out.println("Config path: " + configPath);
		} catch (IOException e ) {}

		try {
			// The user-home file is merged last, so any key it contains overrides both project
			// files for this run.
			String filePath = PathUtil.joinPath(System.getProperty("user.home"), "codegen.cfg");
			File directory = new File(filePath);
			FileInputStream input = new FileInputStream(directory);
			config.load(input);
		} catch (IOException e ) {
			System.out.print("No default configuration in user folder (codegen.cfg).\n");
			System.out.print("Only project specific ones used.\n");
		}
		// Runs after all files are merged so the depth key can come from any layer; it uses
		// whatever language was set before this call.
		updateMaxDepth();
	}

	/**
	 * Merges one more file into the existing config layer and returns 0 when it was read, or 1 on
	 * any IOException such as a missing file.
	 */
	public int loadConfigFile(String dir, String fileName)
	{
		try {

			String filePath = PathUtil.joinPath(dir, fileName);
			File directory = new File(filePath);
			FileInputStream input = new FileInputStream(directory);
			// Needs loadConfiguration to have built config first; keys from this file override
			// those already present.
			config.load(input);
		} catch (IOException e ) {
			return 1;
		}
		return 0;
	}

	/**
	 * Chooses the depth key by language: CX, CPPX, JAVA and CSHARP each have their own key and
	 * every other language uses MAX_MODEL_DEPTH_OTHER. With language JAVA and
	 * MAX_MODEL_DEPTH_JAVA=5, maxDepth becomes 5.
	 */
	private void updateMaxDepth()
	{
		try {
			if(language == Language.CX) {
				this.maxDepth = Integer.parseInt(getConfig().getProperty("MAX_MODEL_DEPTH_CX"));
			} else if(language == Language.CPPX) {
				this.maxDepth = Integer.parseInt(getConfig().getProperty("MAX_MODEL_DEPTH_CPPX"));
			} else if(language == Language.JAVA) {
				this.maxDepth = Integer.parseInt(getConfig().getProperty("MAX_MODEL_DEPTH_JAVA"));
			} else if(language == Language.CSHARP) {
				this.maxDepth = Integer.parseInt(getConfig().getProperty("MAX_MODEL_DEPTH_CSHARP"));
			} else {
				this.maxDepth = Integer.parseInt(getConfig().getProperty("MAX_MODEL_DEPTH_OTHER"));
			}
		} catch(NumberFormatException e) {
			System.out.println("Max depth setting of state machine is not a number. Using 4 as default.");
		}
	}

	/**
	 * Sets the additional machine variables within the configuration structure.
	 */
	public void setAdditionalLocalMachineVars(String vars)
	{
		CodegenConfig.getInstance().getConfig().setProperty("AdditionalLocalMachineVars", vars);
	}

	/** Writes the default properties into the config file. */
	void saveDefaults()
	{
		try {
			FileOutputStream output = new FileOutputStream(getConfigFileName());
			defaults.store(output, "Codegen Configuration");
			output.close();
		} catch (Exception e) {
			  e.printStackTrace();
		}
	}

	/**
	 * Null until loadConfiguration runs, so callers that read keys through it depend on that call
	 * having happened.
	 */
	public Properties getConfig()
	{
		return config;
	}

	public TargetTool getTargetTool()
	{
		return targetTool;
	}

	public void setTargetTool(TargetTool targetTool)
	{
		this.targetTool = targetTool;
	}

	public boolean isDebugOutput()
	{
		return debugOutput;
	}

	public void setDebugOutput(boolean debugOutput)
	{
		this.debugOutput = debugOutput;
	}

	public boolean isSilent()
	{
		return silent;
	}

	public void setSilent(boolean silent)
	{
		this.silent = silent;
	}

	public RunMode getRunMode()
	{
		return runMode;
	}

	public void setRunMode(RunMode mode)
	{
		this.runMode = mode;
	}

	/**
	 * Reads through getInstance rather than this, which is the same object because instances are
	 * only created by getInstance.
	 */
	public boolean isSaveCheckedOnly()
	{
		String save = CodegenConfig.getInstance().getConfig().getProperty("SaveCheckedOnly");
		if(save.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	public boolean isReturnEventProcessed()
	{
		String value = getConfig().getProperty("ReturnEventProcessed");

		if(value.equalsIgnoreCase("yes")) {
			return true;
		}

		return false;
	}

	/**
	 * Stores the flag as "yes" or "no" in the config layer, which keeps the string form that
	 * isReturnEventProcessed expects.
	 */
	public void setReturnEventProcessed(boolean ret)
	{

		if(ret == true ) {
			getConfig().setProperty("ReturnEventProcessed", "yes");
		} else {
			getConfig().setProperty("ReturnEventProcessed", "no");
		}
	}

	public boolean isUseJavaEnums()
	{
		String value = CodegenConfig.getInstance().getConfig().getProperty("UseJavaEnums");

		if(value.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	public boolean isEnableTrailingReturnType()
	{
		String value = CodegenConfig.getInstance().getConfig().getProperty("EnableTrailingReturnType");

		if(value.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	public boolean isNotUseRedundantVoidArgument()
	{
		String value = CodegenConfig.getInstance().getConfig().getProperty("NotUseRedundantVoidArgument");

		if(value.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	public boolean isUseEnumBaseTypes()
	{
		String value = CodegenConfig.getInstance().getConfig().getProperty("UseEnumBaseTypes");

		if(value.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	public boolean isUseStdLibrary()
	{
		String value = CodegenConfig.getInstance().getConfig().getProperty("UseStdLibrary");

		if(value.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	public void enableStdLibrary()
	{
		CodegenConfig.getInstance().getConfig().setProperty("UseStdLibrary", "yes");
	}

	public boolean isUseUnderlineForIncludeProtection()
	{
		String value = CodegenConfig.getInstance().getConfig().getProperty("UseUnderlineForIncludeProtection");

		if(value.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	public String getProtectHeaderPrefixString()
	{
		return CodegenConfig.getInstance().getConfig().getProperty("ProtectHeaderPrefixString");
	}

	public boolean isIncludeNamespaceInHeaderProtection()
	{
		String value = CodegenConfig.getInstance().getConfig().getProperty("IncludeNamespaceInHeaderProtection");

		if(value.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	public boolean isReverseStateProcessingOrder()
	{
		String value = CodegenConfig.getInstance().getConfig().getProperty("ReverseStateProcessingOrder");

		if(value.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	/**
	 * Unlike isReverseStateProcessingOrder, this check also needs the special feature of the same
	 * name to be enabled through enableSpecialFeatures.
	 */
	public boolean isReverseStateProcessingOrderLicensed()
	{
		String value = CodegenConfig.getInstance().getConfig().getProperty("ReverseStateProcessingOrder");

		if(value.equalsIgnoreCase("yes")) {

			// The feature name must match exactly and with case.
			if(hasSpecialFeature("ReverseStateProcessingOrder")) {
				return true;
			}
			System.err.println("ReverseStateProcessingOrder is a customer specific features that requires a special license.");
			System.err.println("Please request a quote from info@vendor.example");
			// When the flag is "yes" but the feature is absent, the message is printed and the
			// process ends with status 1, so the method returns only true or false and never
			// continues in that case.
			System.exit(1);
		}
		return false;
	}

	public String getVisibilityInitializedVar()
	{
		return CodegenConfig.getInstance().getConfig().getProperty("VisibilityInitializedVar");
	}

	public String getVisibilityStateVars()
	{
		return CodegenConfig.getInstance().getConfig().getProperty("VisibilityStateVars");
	}

	public String getEnumBaseTypeForEvents()
	{
		return CodegenConfig.getInstance().getConfig().getProperty("EnumBaseTypeForEvents");
	}

	public String getEnumBaseTypeForStates()
	{
		return CodegenConfig.getInstance().getConfig().getProperty("EnumBaseTypeForStates");
	}

	public String getReturnAndProcessEventType()
	{
		return CodegenConfig.getInstance().getConfig().getProperty("ReturnAndProcessEventTypeOfStateMachine");
	}

	public boolean isCppxTemplateUse()
	{
		String value = CodegenConfig.getInstance().getConfig().getProperty("CppxTemplateUse");

		if(value.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	public String getCppxTemplateParameter()
	{
		return CodegenConfig.getInstance().getConfig().getProperty("CppxTemplateParameter");
	}

	public String getCppxTemplateMsgAccessor()
	{
		return CodegenConfig.getInstance().getConfig().getProperty("CppxTemplateMsgAccessor");
	}

	public String getInitializedFlagType()
	{
		return CodegenConfig.getInstance().getConfig().getProperty("InitializedFlagTypeOfStateMachine");
	}

	public boolean isCallInitializeInCtor()
	{
		String value = CodegenConfig.getInstance().getConfig().getProperty("CallInitializeInCtor");

		if(value.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	public boolean isCreateFactoryMethodsVirtual()
	{
		String val = getConfig().getProperty("CreateFactoryMethodsVirtual");

		if(val.equalsIgnoreCase("yes")) {
			return true;
		}

		return false;
	}

	public String getStateMachineClassDestructor()
	{
		return getConfig().getProperty("StateMachineClassHasDestructor");
	}

	/**
	 * Null, empty or whitespace-only values count as not set; "  " gives false because isBlank
	 * ignores whitespace.
	 */
	public boolean hasHsmUserDefinedParameter()
	{
		final String parameter = getHsmUserDefinedParameter();

		if(parameter != null && !parameter.isBlank()) {
			return true;
		} else {
			return false;
		}
	}

	public String getHsmUserDefinedParameter()
	{
		return getConfig().getProperty("HsmFunctionUserDefinedParameter");
	}

	public void setHsmUserDefinedParameter(String param)
	{
		getConfig().setProperty("HsmFunctionUserDefinedParameter", param);
	}

	/**
	 * Returns the value with surrounding whitespace trimmed, so "  " comes back as an empty
	 * string; the key must exist in one of the layers.
	 */
	public String getHsmUserDefinedEventParameter()
	{
		final String v = getConfig().getProperty("HsmFunctionUserDefinedEventParameter").trim();

		if(v.length() != 0) {
			return v;
		}
		return "";
	}

	public void setHsmUserDefinedEventParameter(String param)
	{
		getConfig().setProperty("HsmFunctionUserDefinedEventParameter", param);
	}

	public String getStateMachineFunctionPrefixCFile()
	{
		final String preFixC = getConfig().getProperty("StateMachineFunctionPrefixCFile");
		return preFixC;
	}

	public String getStateMachineFunctionPrefixHeader()
	{
		final String preFix = getConfig().getProperty("StateMachineFunctionPrefixHeader");
		return preFix;
	}

	public void setStateMachineFunctionPrefixHeader(String prefixStr)
	{
		getConfig().setProperty("StateMachineFunctionPrefixHeader", prefixStr);
	}

	public void setStateMachineFunctionPrefixCFile(String prefixStr) {
		getConfig().setProperty("StateMachineFunctionPrefixCFile", prefixStr);
	}

	/**
	 * Stores the flag as "yes" or "no" to match the string test its getter applies.
	 */
	public void setHsmFunctionWithInstanceParameters(boolean instanceParameters)
	{
		if(instanceParameters == true ) {
			getConfig().setProperty("HsmFunctionWithInstanceParameters", "yes");
		} else {
			getConfig().setProperty("HsmFunctionWithInstanceParameters", "no");
		}
	}

	/**
	 * This test is the reverse of the yes-flag pattern: only "no" in any case gives false, while
	 * "yes", "maybe" or an empty string all give true.
	 */
	public boolean isHsmFunctionWithInstanceParameters()
	{
		int ret;
		ret = getConfig().getProperty("HsmFunctionWithInstanceParameters").compareToIgnoreCase("no");
		if(ret == 0 ) {
			return false;
		}
		return true;
	}

	/**
	 * Same reverse rule: any value other than a case-insensitive "no" enables the event parameter.
	 */
	public boolean isHsmFunctionWithEventParameter()
	{
		int ret;
		ret = getConfig().getProperty("HsmFunctionWithEventParameter").compareToIgnoreCase("no");
		if(ret == 0 ) {
			return false;
		}
		return true;
	}

	public void setHsmFunctionWithEventParameter(boolean instanceParameters)
	{

		if(instanceParameters == true ) {
			getConfig().setProperty("HsmFunctionWithEventParameter", "yes");
		} else {
			getConfig().setProperty("HsmFunctionWithEventParameter", "no");
		}
	}

	/**
	 * Same reverse rule as the two checks above, applied to the C++ key.
	 */
	public boolean isCppHsmFunctionWithEventParameter()
	{
		final int ret = CodegenConfig.getInstance().getConfig().getProperty("CppHsmFunctionWithEventParameter").compareToIgnoreCase("no");
		if(ret == 0 ) {
			return false;
		}
		return true;
	}

	public boolean isEventsAreBitCoded()
	{
		final String codes = CodegenConfig.getInstance().getConfig().getProperty("EventsAreBitCoded");
		if(codes.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	public final boolean isUseHammingCodesForEvents()
	{
		String s = "";
		// The bare getInstance call only makes sure the singleton exists; its result is discarded
		// and the value is read through a second call.
		getInstance();
		s = getInstance().getConfig().getProperty("UseHammingCodesForEvents");
		if(s.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	public final boolean isUseHammingCodesForStates()
	{
		String s = "";
		getInstance();
		s = getInstance().getConfig().getProperty("UseHammingCodesForStates");
		if(s.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	/**
	 * Falls back to 2 with a message when the value is absent or not a whole number, because the
	 * catch takes every exception from parsing, including the one for null.
	 */
	public int getHammingDistance()
	{
		Integer d;

		getInstance();
		String s = getInstance().getConfig().getProperty("HammingDistance");
		try {
			d = Integer.parseInt(s);
		} catch (Exception e) {
			d = 2;
			System.out.println("M: Problem with the specified HammingDistance. Using default " + d);
		}
		return d;
	}

	public final boolean isValidationCall()
	{
		getInstance();
		String s = getInstance().getConfig().getProperty("ValidationCall");

		if(s.equalsIgnoreCase("yes")) {
			return true;
		}

		return false;
	}

	public final String getAdditionalValidateIncludes() {
		getInstance();
		return getInstance().getConfig().getProperty("AdditionalValidateIncludes");
	}

	public final String getAdditionalMachineInclude()
	{
		getInstance();
		return getInstance().getConfig().getProperty("AdditionalMachineInclude");
	}

	/**
	 * Unlike most getters here, this one turns a missing key into an empty string, so callers can
	 * concatenate the result directly.
	 */
	public final String getAdditionalMachineImplementationInclude()
	{
		getInstance();
		String value = getInstance().getConfig().getProperty("AdditionalMachineImplementationInclude");

		if(value == null) {
			return "";
		}

		return value;
	}

	public final String getUint8Type()
	{
		getInstance();
		return getInstance().getConfig().getProperty("UINT8");
	}

	public final String getUint16Type()
	{
		getInstance();
		return getInstance().getConfig().getProperty("UINT16");
	}

	public final String getBoolType()
	{
		getInstance();
		return getInstance().getConfig().getProperty("BOOL");
	}

	public final String getBoolTrue()
	{
		getInstance();
		return getInstance().getConfig().getProperty("BOOL_TRUE");
	}

	public final String getBoolFalse()
	{
		getInstance();
		return getInstance().getConfig().getProperty("BOOL_FALSE");
	}

	public final String getAdditionalTraceInclude()
	{
		getInstance();
		return getInstance().getConfig().getProperty("AdditionalTraceInclude");
	}

	public final String getAdditionalIncludesStates()
	{
		getInstance();
		return getInstance().getConfig().getProperty("AdditionalIncludesStates");
	}

	/**
	 * A null value is ignored. The key is written to the config field directly, so
	 * loadConfiguration must have built it first.
	 */
	public final void setAdditionalIncludesStates(String s)
	{
		getInstance();
		if(s == null) {
			return;
		}
		config.setProperty("AdditionalIncludesStates", s);
	}

	public String getBaseClassFactory()
	{
		getInstance();
		return getInstance().getConfig().getProperty("BaseClassFactory");
	}

	public String getAdditionalIncludesFactory()
	{
		getInstance();
		return getInstance().getConfig().getProperty("AdditionalIncludesFactory");
	}

	public String getBaseClassStates()
	{
		getInstance();
		return getInstance().getConfig().getProperty("BaseClassStates");
	}

	public String getBaseClassMachine()
	{
		getInstance();
		return getInstance().getConfig().getProperty("BaseClassMachine");
	}

	public boolean isPartialClass()
	{
		getInstance();
		String value = getInstance().getConfig().getProperty("PartialClass");
		if(value.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	public boolean isBackrefToMachineInStateClasses()
	{
		getInstance();
		String value = getInstance().getConfig().getProperty("BackrefToMachineInStateClasses");
		if(value.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	public boolean isCreateOneCppStateHeaderFileOnly()
	{
		getInstance();
		String value = getInstance().getConfig().getProperty("CreateOneCppStateHeaderFileOnly");
		if(value.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	public boolean isSeparateStateClasses()
	{
		getInstance();
		String value = getInstance().getConfig().getProperty("SeparateStateClasses");
		if(value.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	public boolean isProcessLineEnd()
	{
		getInstance();
		String value = getInstance().getConfig().getProperty("ProcessLineEnd");
		if(value.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	public boolean isShowStateNotes()
	{
		getInstance();
		String value = getInstance().getConfig().getProperty("ShowStateNotes");
		if(value.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	/**
	 * A leading '#' is dropped, so "#fff8e6" becomes "fff8e6", while a value without it passes
	 * through unchanged; the key must exist in one of the layers.
	 */
	public String getStateFillColor()
	{
		 getInstance();
		 String color = getInstance().getConfig().getProperty("StateFillColor");
		 if(color.startsWith("#")) {
			 color = color.substring(1);
		 }
		 return color;
	}

	public String getFontSize()
	{
		getInstance();
		return getInstance().getConfig().getProperty("Fontsize");
	}

	public String getFontName()
	{
		getInstance();
		return getInstance().getConfig().getProperty("Fontname");
	}

	public String getStateNotesFont()
	{
		getInstance();
		return getInstance().getConfig().getProperty("StateNotesFont");
	}

	public String getStateNotesFillColor()
	{
		getInstance();
		return getInstance().getConfig().getProperty("StateNotesFillColor");
	}

	public String getStateNotesFontName()
	{
		getInstance();
		return getInstance().getConfig().getProperty("StateNotesFontname");
	}

	public String getStateNotesFontColor()
	{
		getInstance();
		return getInstance().getConfig().getProperty("StateNotesFontColor");
	}

	public String getStateNotesFrameColor()
	{
		getInstance();
		return getInstance().getConfig().getProperty("StateNotesFrameColor");
	}

	public String getStateNotesFontSize()
	{
		getInstance();
		return getInstance().getConfig().getProperty("StateNotesFontSize");
	}

	/**
	 * Text put in front of the graph header of a region picture. DOT allows only comments
	 * before the graph, so this is a comment line naming the generator version.
	 */
	public String getGraphSettings()
	{
		return "// " + getVersion() + "\n";
	}

	/**
	 * Picks DotPathWin when OperatingSystem.isWindows reports true and DotPath otherwise; each is
	 * returned raw.
	 */
	public String getDotPath()
	{
		getInstance();

		if(OperatingSystem.isWindows()) {
			return getInstance().getConfig().getProperty("DotPathWin");
		} else {
			return getInstance().getConfig().getProperty("DotPath");
		}
	}

	/**
	 * Writes both layers so the path survives a later saveDefaults and still applies through the
	 * fallback after loadConfiguration rebuilds config. Only DotPath is written, not DotPathWin.
	 */
	public void setDotPath(String path)
	{
		config.setProperty("DotPath", path);
		defaults.setProperty("DotPath", path);
	}

	public boolean isInteractiveWithTransitions()
	{
		getInstance();
		String value = getInstance().getConfig().getProperty("InteractiveWithTransitions");
		if(value.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	public boolean isShowOnlyHotTransitions()
	{
		getInstance();
		String value = getInstance().getConfig().getProperty("ShowOnlyHotTransitions");
		if(value.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	public boolean isMulticastUdpConnection()
	{
		getInstance();
		// Whitespace is stripped first, so " yes " counts as enabled, unlike the other yes-flags,
		// which compare the value as stored.
		final String value = getInstance().getConfig().getProperty("MulticastUdpConnection").strip();
		if(value.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	public String getMulticastAddress()
	{
		getInstance();
		final String value = getInstance().getConfig().getProperty("MulticastAddress");
		return value;
	}

	/**
	 * The int is stored as decimal text in config only; no port range check is applied.
	 */
	public void setUdpPort(int udpPort) {
		final String uPort = Integer.toString(udpPort);
		config.setProperty("UdpPort", uPort);
	}

	/**
	 * Falls back to 4445 with a message when the value is absent or not a whole number.
	 */
	public int getUdpPort()
	{
		Integer port;

		getInstance();
		String s = getInstance().getConfig().getProperty("UdpPort");
		try {
			port = Integer.parseInt(s);
		} catch (Exception e) {
			port = 4445;
			System.out.println("M1: Problem with the specified UDP port. Using default " + port);
		}
		return port;
	}

	/**
	 * Falls back to 9 with a message under the same parsing rule as the UDP port.
	 */
	public int getNumberOfTransitionChars()
	{
		Integer numberOfTransitionChars;

		getInstance();
		String s = getInstance().getConfig().getProperty("NumberOfTransitionChars");
		try {
			numberOfTransitionChars = Integer.parseInt(s);
		} catch (Exception e) {
			numberOfTransitionChars = 9;
			System.out.println("M1: Problem with the specified NumberOfTransitionChars. Using default " + numberOfTransitionChars);
		}
		return numberOfTransitionChars;
	}

	/**
	 * Stored as decimal text in config only, so it is lost when loadConfiguration runs again.
	 */
	public void setNumberOfTransitionChars(int chars) {
		String str = Integer.toString(chars);
		config.setProperty("NumberOfTransitionChars", str);
	}

	public void setNumberOfEntryExitDoCodeChars(int chars) {
		String str = Integer.toString(chars);
		config.setProperty("NumberOfEntryExitDoCodeChars", str);
	}

	public boolean isDisplayEntryExitDoCode()
	{
		getInstance();
		String display = getInstance().getConfig().getProperty("DisplayEntryExitDoCode");
		if(display.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	/**
	 * Falls back to 10 with a message when the value is absent or not numeric.
	 */
	public int getNumberOfEntryExitDoCodeChars()
	{
		Integer numberOfEntryExitDoCodeChars;

		getInstance();
		String s = getInstance().getConfig().getProperty("NumberOfEntryExitDoCodeChars");
		try {
			numberOfEntryExitDoCodeChars = Integer.parseInt(s);
		} catch (Exception e) {
			numberOfEntryExitDoCodeChars = 10;
			System.out.println("M1: Problem with the specified NumberOfEntryExitDoCodeChars. Using default " + numberOfEntryExitDoCodeChars);
		}
		return numberOfEntryExitDoCodeChars;
	}

	public boolean isUseInstancePointer()
	{
		String s = "";
		getInstance();
		s = getInstance().getConfig().getProperty("UseInstancePointer");
		if(s.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	public boolean isInlineChangeToStateCode()
	{
		String s = "";
		getInstance();
		s = getInstance().getConfig().getProperty("InlineChangeToStateCode");
		if(s.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	public String getPrefixEvents()
	{
		getInstance();
		return getInstance().getConfig().getProperty("PrefixEvents");
	}

	public String getPrefixSimpleStates()
	{
		getInstance();
		return getInstance().getConfig().getProperty("PrefixSimpleStates");
	}

	public String getPrefixCompositeStates()
	{
		getInstance();
		return getInstance().getConfig().getProperty("PrefixCompositeStates");
	}

	public String getPrefixChoice()
	{
		getInstance();
		return getInstance().getConfig().getProperty("PrefixChoice");
	}

	public String getPrefixInitial()
	{
		getInstance();
		return getInstance().getConfig().getProperty("PrefixInitial");
	}

	public String getPrefixFinal()
	{
		getInstance();
		return getInstance().getConfig().getProperty("PrefixFinal");
	}

	public String getNamespace()
	{
		getInstance();
		return getInstance().getConfig().getProperty("Namespace");
	}

	public boolean isUseEventObject()
	{
		String s = "";
		getInstance();
		s = getInstance().getConfig().getProperty("UseEventObject");
		if(s.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	public String getEventObjectType()
	{
		getInstance();
		return getInstance().getConfig().getProperty("EventObjectType");
	}

	/**
	 * A missing key yields "void " (with its trailing space) and a message, so generated C text
	 * always gets a prefix.
	 */
	public String getSeparateExitEntryFunctionsPrefixCFile()
	{
		String s = "";
		getInstance();
		s = getInstance().getConfig().getProperty("SeparateExitEntryFunctionsPrefixCFile");
		if(s == null) {
			s = "void ";
			System.out.println("SeparateEntryExitFunctionsPrefixCFile property missing. Set to 'void'");
		}
		return s;
	}

	public String getUmlInt()
	{
		getInstance();
		return getInstance().getConfig().getProperty("UMLInt");
	}

	public String getUmlFloat()
	{
		getInstance();
		return getInstance().getConfig().getProperty("UMLFloat");
	}

	public String getUmlShort()
	{
		getInstance();
		return getInstance().getConfig().getProperty("UMLShort");
	}

	public String getUmlLong()
	{
		getInstance();
		return getInstance().getConfig().getProperty("UMLLong");
	}

	public String getUmlString()
	{
		getInstance();
		return getInstance().getConfig().getProperty("UMLString");
	}

	public String getUmlDouble()
	{
		getInstance();
		return getInstance().getConfig().getProperty("UMLDouble");
	}

	/**
	 * Same fallback as the C file variant, applied to the header prefix.
	 */
	public String getSeparateExitEntryFunctionsPrefixHFile()
	{
		String s = "";
		getInstance();
		s = getInstance().getConfig().getProperty("SeparateExitEntryFunctionsPrefixHFile");
		if(s == null) {
			s = "void ";
			System.out.println("SeparateEntryExitFunctionsPrefixHFile property missing. Set to 'void'");
		}
		return s;
	}

	public String getSwiftEventHandlerParameters()
	{
		getInstance();
		String value = getInstance().getConfig().getProperty("SwiftEventHandlerParameters");
		return value;
	}

	public String getSwiftRegionEventHandlerParameters()
	{
		getInstance();
		String value = getInstance().getConfig().getProperty("SwiftRegionEventHandlerParameters");
		return value;
	}

	public String getSwiftRegionEventHandlerCallingParameters()
	{
		getInstance();
		String value = getInstance().getConfig().getProperty("SwiftRegionEventHandlerCallingParameters");
		return value;
	}

	/**
	 * A missing key becomes an empty string; the same holds for the B and C variants and for the
	 * three prefix getters below.
	 */
	public String getIndicationActivitiesAreMethodsTypeA()
	{
		String s = "";
		getInstance();
		s = getInstance().getConfig().getProperty("IndicationActivitiesAreMethodsTypeA");
		if(s == null) {
			return "";
		}
		return s;
	}
	public String getIndicationActivitiesAreMethodsTypeB()
	{
		String s = "";
		getInstance();
		s = getInstance().getConfig().getProperty("IndicationActivitiesAreMethodsTypeB");
		if(s == null) {
			return "";
		}
		return s;
	}
	public String getIndicationActivitiesAreMethodsTypeC()
	{
		String s = "";
		getInstance();
		s = getInstance().getConfig().getProperty("IndicationActivitiesAreMethodsTypeC");
		if(s == null) {
			return "";
		}
		return s;
	}

	public String getPrefixActivityMethodsTypeA()
	{
		String s = "";
		getInstance();
		s = getInstance().getConfig().getProperty("PrefixActivityMethodsTypeA");
		if(s == null) {
			return "";
		}
		return s;
	}

	public String getPrefixActivityMethodsTypeB()
	{
		String s = "";
		getInstance();
		s = getInstance().getConfig().getProperty("PrefixActivityMethodsTypeB");
		if(s == null) {
			return "";
		}
		return s;
	}

	public String getPrefixActivityMethodsTypeC()
	{
		String s = "";
		getInstance();
		s = getInstance().getConfig().getProperty("PrefixActivityMethodsTypeC");
		if(s == null) {
			return "";
		}
		return s;
	}

	public Language getLanguage()
	{
		return language;
	}

	/**
	 * Sets maxDepth to 4 without re-reading the per-language key, so calling it after
	 * loadConfiguration overwrites the configured depth until updateMaxDepth runs again.
	 */
	public void setLanguage(Language lang)
	{
		this.maxDepth = 4;
		this.language = lang;
	}

	public boolean isTraceEnabled()
	{
		return traceEnabled;
	}

	public void setTraceEnabled(boolean val)
	{
		this.traceEnabled = val;
	}

	/**
	 * Checks combinations of settings after loading, prints numbered messages, may turn on
	 * UseStdLibrary, and ends the process in one case; it needs config loaded and the language
	 * set.
	 */
	void validateSettings()
	{

		// Both prefix values are used through length(), so both keys must exist in a layer.
		String sm3 = getInstance().getConfig().getProperty("StateMachineFunctionPrefixCFile");
		String sm4 = getInstance().getConfig().getProperty("StateMachineFunctionPrefixHeader");

		// return type for state machine function set?
		if(isReturnEventProcessed() == true && (sm3.length() != 0 || sm4.length() != 0)) {
			// return type set for state machine function as well
			if(getLanguage().equals(Language.C)) {
				System.out.println("M1039: You have set the return type of the state machine function and also want to return if events were processed.");
				System.out.println("This might be ok but usually it is not. Check your "+ getConfigFileName() +" settings.\n");
			}
		}

		// Messages only; no setting is changed here.
		if(isEventsAreBitCoded() == true) {
			if(getInstance().getLanguage() == Language.C || getInstance().getLanguage() == Language.C) {
				// print warning
				System.out.println("M2002: The flag 'EventsAreBitCoded' is set to 'yes'. You can't use the getNameByEvent function (e.g. for debugging) in this case.\n");
			}
		}

		// EventFirstValue != 0? Then getNameByEvent() not valid
		String evFirst = getInstance().getConfig().getProperty("EventFirstValue");
		// EventFirstValue must parse as an integer; otherwise the NumberFormatException is not
		// caught here and leaves this method.
		int evFirstVal = Integer.parseInt(evFirst);
		// A non-zero first value only prints a notice for C output.
		if(evFirstVal != 0) {
			if(getInstance().getLanguage() == Language.C || getInstance().getLanguage() == Language.C) {

				System.out.println("M2004: Flags 'EventFirstValue' is != 0. In this case the getNameByEvent function can't be used as it assumes\n");
				System.out.println("       that events start from zero.\n");
			}
		}

		// EventFirstValue != 0 combined with EventsAreBitCoded? This combination doesn't make sense
		if(evFirstVal != 0 && isEventsAreBitCoded() == true) {
			System.out.println("M2003: Flags 'EventFirstValue' is != 0 and 'EventsAreBitCoded' ist set to 'yes' at the same time.\n");
			System.out.println("       Flag 'EventFirstValue' is ignored in this case.\n");
		}

		// The event validation code requires that events start from zero
		if((evFirstVal != 0) && getInstance().isValidationCall()) {
			System.out.println("M2009:  Both EventFirstValue and ValidationCall is set.");
			System.out.println("        The validation code requires that events start from zero.");
			System.exit(1);
		}

		// If trailing return types are on but the std library flag is not "yes", the flag is
		// written to config as "yes" and a notice is printed, so later isUseStdLibrary calls
		// return true.
		if(getInstance().isEnableTrailingReturnType() && !getInstance().isUseStdLibrary()) {
			getInstance().enableStdLibrary();
			System.out.println("Parameter 'EnableTrailingReturnType' set to 'yes' but 'UseStdLibrary' set to 'no'. 'UseStdLibrary' set to 'yes' forced.");
		}
	}

	String buildGeneralSection()
	{
		String sect = "";

		sect += "#Defines the text each generated file starts with.\n";
		sect += "Copyright=/* (C) Your company*/\n";
		sect += "#\n";

		sect += "#Defines if real tabs or spaces are used for indentation.\n";
		// A key absent from defaults is written as the text "null", as Java string concatenation
		// does with a null reference.
		sect += "Realtab=" + defaults.getProperty("Realtab") + "\n";
		sect += "#\n";

		sect += "#If realtab is 'no' this key defines how many spaces to use per tab\n";
		sect += "Tabsize=" + defaults.getProperty("Tabsize") + "\n";
		sect += "#\n";

		sect += "#Some systems can use special compiler keywords to place the debug strings in program memory or a specifc segment\n";
		sect += "TypeOfDbgString=" + defaults.getProperty("TypeOfDbgString") + "\n";
		sect += "#\n";

		sect += "#If set to 'no' the data and time info is supressed in each file header\n";
		sect += "IncludeDateFileHeaders=" + defaults.getProperty("IncludeDateFileHeaders") + "\n";

		return sect;
	}

	/**
	 * Renders the C state machine keys from defaults, each as a "#" comment line explaining it,
	 * then "Key=value", then a "#" separator line.
	 */
	String buildStateMachineSection()
	{
		String sect = "";

		sect += "#\n";
		sect += "#Prefix of the state machine function in the H file.\n";
		sect += "StateMachineFunctionPrefixHeader=" + defaults.getProperty("StateMachineFunctionPrefixHeader") + "\n";
		sect += "#\n";

		sect += "#Prefix of the state machine function in the C file.\n";
		sect += "StateMachineFunctionPrefixCFile=" + defaults.getProperty("StateMachineFunctionPrefixCFile") + "\n";
		sect += "#\n";

		sect += "#Defines if event definitions start from zero or another value.\n";
		sect += "EventFirstValue=" + defaults.getProperty("EventFirstValue") + "\n";
		sect += "#\n";

		sect += "#Defines the C mechanism used for event definition. Options are 'define' or 'enum'.\n";
		sect += "EventDeclarationType=" + defaults.getProperty("EventDeclarationType") + "\n";
		sect += "#\n";

		sect += "#In case events are declared as 'define' the event type can be specified here.\n";
		sect += "EventTypeInCaseOfDefine=" + defaults.getProperty("EventTypeInCaseOfDefine") + "\n";
		sect += "#\n";

		sect += "#\n";
		sect += "TypeOfDbgString=" + defaults.getProperty("TypeOfDbgString") + "\n";
		sect += "#\n";

		sect += "#This flag can be used to instruct the code generator to generate bit-coded events.\n";
		sect += "EventsAreBitCoded=" + defaults.getProperty("EventsAreBitCoded") + "\n";
		sect += "#\n";

		sect += "#Defines if the state machine function has a pointer to the instance data as parameter.\n";
		sect += "HsmFunctionWithInstanceParameters=" + defaults.getProperty("HsmFunctionWithInstanceParameters") + "\n";
		sect += "#\n";

		sect += "#If set to 'yes' an event is generated as parameter for the state handler function. HsmFunctionWithInstanceParameter must be set to 'yes' also.\n";
		sect += "HsmFunctionWithEventParameter=" + defaults.getProperty("HsmFunctionWithEventParameter") + "\n";
		sect += "#\n";

		sect += "#A user provided type that is used as parameter for the state handler function. HsmFunctionWithInstanceParameter must be set to 'yes' also.\n";
		sect += "HsmFunctionUserDefinedParameter=" + defaults.getProperty("HsmFunctionUserDefinedParameter") + "\n";
		sect += "#\n";

		sect += "#Prefix the message variable (msg) within the state machine with the machine name.\n";
		sect += "PrefixMsgWithMachineName=" + defaults.getProperty("PrefixMsgWithMachineName") + "\n";
		sect += "#\n";

		sect += "#If set to 'no' instance data is accessed by value. If set to 'yes' instance data is accessed by reference. \n";
		sect += "UseInstancePointer=" + defaults.getProperty("UseInstancePointer") + "\n";
		sect += "#\n";

		sect += "#If set to 'yes' the code to change the state variables is inlined.\n";
		sect += "InlineChangeToStateCode=" + defaults.getProperty("InlineChangeToStateCode") + "\n";
		sect += "#\n";

		sect += "#Allows to define local variables etc. within the state machine.\n";
		sect += "AdditionalLocalMachineVars=" + defaults.getProperty("AdditionalLocalMachineVars") + "\n";
		sect += "#\n";

		sect += "#Allows to define code that is executed if a state variable holds an invalid state.\n";
		sect += "UnknownStateHandler=" + defaults.getProperty("UnknownStateHandler") + "\n";
		sect += "#\n";

		sect += "#Return a value that indicates if an event was processed.\n";
		sect += "ReturnEventProcessed=" + defaults.getProperty("ReturnEventProcessed") + "\n";
		sect += "#\n";

		sect += "# Set to yes to creates validation code in the state machine and the validation c/h files\n";
		sect += "# You have to provide the validation handler that actually calls the validate function.\n";
		sect += "# If validation fails it is up to you to define the reaction.\n";
		sect += "ValidationCall=" + defaults.getProperty("ValidationCall") + "\n";
		sect += "#\n";

		sect += "#\n";
		sect += "# Provide your own inlcude file here which defines the required data types\n";
		sect += "AdditionalValidateIncludes=" + defaults.getProperty("AdditionalValidateIncludes") + "\n";
		sect += "#\n";

		sect += "#\n";
		sect += "#Provide your own include file for the definition of simple data types used in the state machine header file.\n";
		sect += "AdditionalMachineInclude=" + defaults.getProperty("AdditionalMachineInclude") + "\n";
		sect += "#\n";

		sect += "#Provide an own definition for this data type\n";
		sect += "UINT8=" + defaults.getProperty("UINT8") + "\n";
		sect += "#\n";

		sect += "#Provide an own definition for this data type\n";
		sect += "UINT16=" + defaults.getProperty("UINT16") + "\n";
		sect += "#\n";

		sect += "#Provide an own definition for this data type\n";
		sect += "BOOL=" + defaults.getProperty("BOOL") + "\n";
		sect += "#\n";

		sect += "#Switch on generation of events with a given hamming distance between each event value.\n";
		sect += "UseHammingCodesForEvents=" + defaults.getProperty("UseHammingCodesForEvents") + "\n";
		sect += "#\n";

		sect += "#Switch on generation of states with a given hamming distance between each state value.\n";
		sect += "UseHammingCodesForStates=" + defaults.getProperty("UseHammingCodesForStates") + "\n";
		sect += "#\n";

		sect += "#Hamming distance used for states and events if switched on.\n";
		sect += "HammingDistance=" + defaults.getProperty("HammingDistance") + "\n";
		sect += "#\n";

		sect += "#\n";
		sect += "#Prefix state definitions with machine name (yes/no)\n";
		sect += "PrefixStateNamesWithMachineName=" + defaults.getProperty("PrefixStateNamesWithMachineName") + "\n";
		sect += "#\n";

		sect += "#Prefix state definitions with parent name (yes/no)\n";
		sect += "PrefixStateNamesWithParentName=" + defaults.getProperty("PrefixStateNamesWithParentName") + "\n";
		sect += "#\n";

		sect += "#Prefix instanceVar string with machine name (yes/no)\n";
		sect += "PrefixInstanceVarWithMachineName=" + defaults.getProperty("PrefixInstanceVarWithMachineName") + "\n";

		return sect;
	}

	/**
	 * Renders the naming prefixes for events, simple states, composite states and choices; the
	 * initial and final prefixes read by the getters above are not included.
	 */
	String buildEventSection()
	{
		String sect = "";

		sect += "#\n";
		sect += "#Allows to define naming conventions for events\n";
		sect += "PrefixEvents=" + defaults.getProperty("PrefixEvents") + "\n";
		sect += "#\n";

		sect += "#Allows to define naming conventions for simple states\n";
		sect += "PrefixSimpleStates=" + defaults.getProperty("PrefixSimpleStates") + "\n";
		sect += "#\n";

		sect += "#Allows to define naming conventions for composite states\n";
		sect += "PrefixCompositeStates=" + defaults.getProperty("PrefixCompositeStates") + "\n";
		sect += "#\n";

		sect += "#Allows to define naming conventions for choice states\n";
		sect += "PrefixChoice=" + defaults.getProperty("PrefixChoice") + "\n";

		return sect;
	}

	/**
	 * Renders the picture and editor keys; DotPath and DotPathWin come from defaults, so a path
	 * set by setDotPath is written here because that setter updates both layers.
	 */
	String buildDiagramSection()
	{
		String sect = "";

		sect += "#\n";
		sect += "#Path to 'dot.exe'.\n";
		// This line stays a comment in the written file and shows the doubled backslashes that the
		// properties format needs for a Windows path.
		sect += "#DotPath=\"C:\\\\Program Files\\\\Graphviz2.22\\\\bin\\\\dot.exe\"\n";
		sect += "DotPath=" + defaults.getProperty("DotPath") + "\n";
		sect += "DotPathWin=" + defaults.getProperty("DotPathWin") + "\n";
		sect += "#\n";

		sect += "#Port the graphical statediagram.simulator listens for event strings. \n";
		sect += "UdpPort=" + defaults.getProperty("UdpPort") + "\n";
		sect += "#\n";

		sect += "#Options 'yes' and 'no' are possible. If set to 'yes' only hot transitions are shown\n";
		sect += "ShowOnlyHotTransitions=" + defaults.getProperty("ShowOnlyHotTransitions") + "\n";
		sect += "#\n";

		sect += "#It is possible to limit the length of the event text. This keeps the image compact.\n";
		sect += "NumberOfTransitionChars=" + defaults.getProperty("NumberOfTransitionChars") + "\n";
		sect += "#\n";

		sect += "#If set to 'yes' only correct models can be saved.\n";
		sect += "SaveCheckedOnly=" + defaults.getProperty("SaveCheckedOnly") + "\n";
		sect += "#\n";

		sect += "#If set to 'yes' action code is displayed in the state diagram of the integrated statediagram.editor.\n";
		sect += "DisplayEntryExitDoCode=" + defaults.getProperty("DisplayEntryExitDoCode") + "\n";
		sect += "#\n";

		sect += "#Limit action code in the integrated statediagram.editor to the given number of chars.\n";
		sect += "NumberOfEntryExitDoCodeChars=" + defaults.getProperty("NumberOfEntryExitDoCodeChars") + "\n";
		sect += "#\n";

		sect += "#Fontname used in dot output. Only use available fontnames in your system.\n";
		sect += "Fontname=" + defaults.getProperty("Fontname") + "\n";
		sect += "#\n";

		sect += "ShowStateNotes=" + defaults.getProperty("ShowStateNotes") + "\n";
		sect += "#\n";

		sect += "StateNotesFont=" + defaults.getProperty("StateNotesFont") + "\n";
		sect += "#\n";

		sect += "StateNotesFillColor=" + defaults.getProperty("StateNotesFillColor") + "\n";
		sect += "#\n";

		sect += "StateNotesFontname=" + defaults.getProperty("StateNotesFontname") + "\n";
		sect += "#\n";

		sect += "StateNotesFontColor=" + defaults.getProperty("StateNotesFontColor") + "\n";
		sect += "#\n";

		sect += "StateNotesFrameColor=" + defaults.getProperty("StateNotesFrameColor") + "\n";
		sect += "#\n";

		sect += "StateNotesFontSize=" + defaults.getProperty("StateNotesFontSize") + "\n";
		sect += "#\n";

		sect += "#Example: #fff8e6\n";
		sect += "StateFillColor=" + defaults.getProperty("StateFillColor") + "\n";
		sect += "#\n";

		sect += "#\n";

		return sect;
	}

	/**
	 * Renders the namespace and machine base class keys used by object-oriented outputs.
	 */
	String buildNamespaceSection()
	{
		String sect = "";

		sect += "#\n";
		sect += "#Optional namespace used in the generated C#, Java and C++ file.\n";
		sect += "Namespace=" + defaults.getProperty("Namespace") + "\n";
		sect += "#\n";

		sect += "#Define a base classes for the generated machine class.\n";
		sect += "BaseClassMachine=" + defaults.getProperty("BaseClassMachine") + "\n";

		return sect;
	}

	/**
	 * Renders only the Java enum switch.
	 */
	String buildJavaSection()
	{
		String sect = "";

		sect += "#\n";
		sect += "#Use enums or static ints to define states and events. Useful for Java 1.4 compatibility.\n";
		sect += "UseJavaEnums=" + defaults.getProperty("UseJavaEnums") + "\n";
		sect += "#\n";

		return sect;
	}

	/**
	 * Renders the C++ class generation keys; several keys, such as BaseClassStates and
	 * AdditionalMachineInclude, also appear in other sections, so a file joined from several
	 * sections can hold the same key twice.
	 */
	String buildStateClassSection()
	{
		String sect = "";

		sect += "#\n";
		sect += "#Define an optional base classes for the generated state classes.\n";
		sect += "BaseClassStates=" + defaults.getProperty("BaseClassStates") + "\n";
		sect += "#\n";

		sect += "#If set to yes virtual create methods are gen- erated in the factory class.\n";
		sect += "CreateFactoryMethodsVirtual=" + defaults.getProperty("CreateFactoryMethodsVirtual") + "\n";
		sect += "#\n";

		sect += "#If set to yes all state classes are generated into a single cpp/h file.\n";
		sect += "CreateOneCppStateHeaderFileOnly=" + defaults.getProperty("CreateOneCppStateHeaderFileOnly") + "\n";
		sect += "#\n";

		sect += "#If set to 'yes' a destructor for the state machine class is generated. If set to 'virtual' a virtual destructor is generated. If set to 'no' no destructor is generated.\n";
		sect += "StateMachineClassHasDestructor=" + defaults.getProperty("StateMachineClassHasDestructor") + "\n";
		sect += "#\n";

		sect += "#If set to 'yes' separte state classes are used. Otherwise action code is completely inlined into the state machine code\n";
		sect += "SeparateStateClasses=" + defaults.getProperty("SeparateStateClasses") + "\n";
		sect += "#\n";

		sect += "#Activates the scoped and typed definition of the state and event enumerations.\n";
		sect += "UseEnumBaseTypes=" + defaults.getProperty("UseEnumBaseTypes") + "\n";
		sect += "#\n";
		sect += "#Activates the use of several C++ feature introduced in more modern releases of the standard.\n";
		sect += "UseStdLibrary=" + defaults.getProperty("UseStdLibrary") + "\n";
		sect += "#\n";
		sect += "#Do not use redundant void argument (c++11).\n";
		sect += "NotUseRedundantVoidArgument=" + defaults.getProperty("NotUseRedundantVoidArgument") + "\n";
		sect += "#\n";
		sect += "#Enable trailing return type (c++11).\n";
		sect += "EnableTrailingReturnType=" + defaults.getProperty("EnableTrailingReturnType") + "\n";
		sect += "#\n";
		sect += "#Type of event enumeration e.g. std::uint16_t. See also UseEnumBaseTypes.\n";
		sect += "EnumBaseTypeForEvents=" + defaults.getProperty("EnumBaseTypeForEvents") + "\n";
		sect += "#\n";
		sect += "#Type of state enumeration e.g. std::uint16_t. See also UseEnumBaseTypes.\n";
		sect += "EnumBaseTypeForStates=" + defaults.getProperty("EnumBaseTypeForStates") + "\n";
		sect += "#\n";
		sect += "#Defines the type of the evConsumed variable and thereof the return type of the processEvent() method.\n";
		sect += "ReturnAndProcessEventTypeOfStateMachine=" + defaults.getProperty("ReturnAndProcessEventTypeOfStateMachine") + "\n";
		sect += "#\n";

		sect += "#Defines the type of the m_initialized variable.\n";
		sect += "InitializedFlagTypeOfStateMachine=" + defaults.getProperty("InitializedFlagTypeOfStateMachine") + "\n";
		sect += "#\n";

		sect += "#Defines the visibility of the m_initialized.\n";
		sect += "VisibilityInitializedVar=" + defaults.getProperty("VisibilityInitializedVar") + "\n";
		sect += "#\n";

		sect += "#Defines the visibility of the state variables.\n";
		sect += "VisibilityStateVars=" + defaults.getProperty("VisibilityStateVars") + "\n";
		sect += "#\n";

		sect += "#Defines whether the processEvent() method has an event C++ parameter.\n";
		sect += "CppHsmFunctionWithEventParameter=" + defaults.getProperty("CppHsmFunctionWithEventParameter") + "\n";
		sect += "#\n";

		sect += "#Defines whether the state machine initialize method is called within the CTOR or must be called by the user separately.\n";
		sect += "CallInitializeInCtor=" + defaults.getProperty("CallInitializeInCtor") + "\n";
		sect += "#\n";

		sect += "#Avoid using __ to protect the state machine include headers\n";
		sect += "UseUnderlineForIncludeProtection=" + defaults.getProperty("UseUnderlineForIncludeProtection") + "\n";
		sect += "#\n";

		sect += "#Provide own prefix for include header protection.\n";
		sect += "ProtectHeaderPrefixString=" + defaults.getProperty("ProtectHeaderPrefixString") + "\n";
		sect += "#\n";

		sect += "#Includes the namespace in the header protection string.\n";
		sect += "IncludeNamespaceInHeaderProtection=" + defaults.getProperty("IncludeNamespaceInHeaderProtection") + "\n";
		sect += "#\n";

		sect += "#If set a tempate parameter will be added to the event handler method.\n";
		sect += "CppxTemplateUse=" + defaults.getProperty("CppxTemplateUse") + "\n";
		sect += "#\n";

		sect += "#Defines the tempate parameter.\n";
		sect += "CppxTemplateParameter=" + defaults.getProperty("CppxTemplateParameter") + "\n";
		sect += "#\n";

		sect += "#Defines how to access the event variable if embedded in the template parameter.\n";
		sect += "CppxTemplateMsgAccessor=" + defaults.getProperty("CppxTemplateMsgAccessor") + "\n";
		sect += "#\n";

		sect += "#Allows to specify additional include files for the state machine header file.\n";
		sect += "AdditionalMachineInclude=" + defaults.getProperty("AdditionalMachineInclude") + "\n";
		sect += "#\n";

		sect += "#Allows to define additional include code for the generated state classes.\n";
		sect += "AdditionalIncludesStates=" + defaults.getProperty("AdditionalIncludesStates") + "\n";

		return sect;
	}

	/**
	 * Overlaps with buildStateClassSection and buildStateMachineSection in BaseClassStates,
	 * AdditionalLocalMachineVars, InlineChangeToStateCode and SeparateStateClasses.
	 */
	String buildStateSection()
	{
		String sect = "";

		sect += "#\n";
		sect += "#Define an optional base classes for the generated state classes.\n";
		sect += "BaseClassStates=" + defaults.getProperty("BaseClassStates") + "\n";
		sect += "#\n";

		sect += "#Allows to define local variables etc. within the state machine.\n";
		sect += "AdditionalLocalMachineVars=" + defaults.getProperty("AdditionalLocalMachineVars") + "\n";
		sect += "#\n";

		sect += "#If set to 'yes' the code to change the state variables is inlined.\n";
		sect += "InlineChangeToStateCode=" + defaults.getProperty("InlineChangeToStateCode") + "\n";
		sect += "#\n";

		sect += "#If set to 'yes' separte state classes are used. Otherwise action code is completely inlined into the state machine code\n";
		sect += "SeparateStateClasses=" + defaults.getProperty("SeparateStateClasses") + "\n";

		return sect;
	}

	/**
	 * Renders only the machine base class key, framed by separator lines.
	 */
	String buildBaseClassSection()
	{
		String sect = "";

		sect += "#\n";
		sect += "#Allows to define the base class of the state machine.\n";
		sect += "BaseClassMachine=" + defaults.getProperty("BaseClassMachine") + "\n";
		sect += "#\n";

		return sect;
	}

	/**
	 * Renders the Swift handler signature keys together with the local variables and base class
	 * keys.
	 */
	String buildSwiftSection()
	{
		String sect = "";

		sect += "#Allows to define local variables etc. within the state machine.\n";
		sect += "AdditionalLocalMachineVars=" + defaults.getProperty("AdditionalLocalMachineVars") + "\n";
		sect += "#\n";

		sect += "#Allows to define the base class of the state machine.\n";
		sect += "BaseClassMachine=" + defaults.getProperty("BaseClassMachine") + "\n";
		sect += "#\n";

		sect += "#Allows to define the signature of the region functions (if different from Events).\n";
		sect += "SwiftRegionEventHandlerParameters=" + defaults.getProperty("SwiftRegionEventHandlerParameters") + "\n";
		sect += "#\n";

		sect += "#Allows to define the parameters when calling the region handlers (if different from msg).\n";
		sect += "SwiftRegionEventHandlerCallingParameters=" + defaults.getProperty("SwiftRegionEventHandlerCallingParameters") + "\n";
		sect += "#\n";

		sect += "#By default the event handler has only one parameter of type Events. This parameter allows to define an own event handler signature.\n";
		sect += "SwiftEventHandlerParameters=" + defaults.getProperty("SwiftEventHandlerParameters") + "\n";
		sect += "#\n";

		return sect;
	}

	/**
	 * Always returns an empty string, for sections that have no keys to render.
	 */
	String buildEmptySection()
	{
		String sect = "";

		return sect;
	}

	/**
	 * Renders the factory base class and the include keys for states and factory.
	 */
	String buildFactorySection()
	{
		String sect = "";

		sect += "#\n";
		sect += "#Define an optional base classes for the gen- erated factory class. \n";
		sect += "BaseClassFactory=" + defaults.getProperty("BaseClassFactory") + "\n";
		sect += "#\n";

		sect += "#Allows to define additional include code for the generated state classes.\n";
		sect += "AdditionalIncludesStates=" + defaults.getProperty("AdditionalIncludesStates") + "\n";
		sect += "#\n";

		sect += "#Allows to define additional include code for the generated factory class.\n";
		sect += "AdditionalIncludesFactory=" + defaults.getProperty("AdditionalIncludesFactory") + "\n";
		sect += "#\n";

		return sect;
	}

	public SearchStrategy getSearchStrategy()
	{
		 return searchStrategy;
	}

	public void setSearchStrategy(SearchStrategy searchStrategy)
	{
		this.searchStrategy = searchStrategy;
	}

	/**
	 * The text before a transition guard.
	 */
	public String getTransitionGuardFunctionIndication()
	{
		// Returns the raw value, which is null if neither layer holds the key; the action
		// indication and the separator below follow the same rule.
		String s = CodegenConfig.getInstance().getConfig().getProperty("TransitionGuardFunctionIndication");
		return s;
	}

	/**
	 * The text before a transition action.
	 */
	public String getTransitionActionFunctionIndication()
	{
		String s = CodegenConfig.getInstance().getConfig().getProperty("TransitionActionFunctionIndication");
		return s;
	}

	public String getTransitionGuardActionFunctionSeparator()
	{
		String s = CodegenConfig.getInstance().getConfig().getProperty("TransitionGuardActionFunctionSeparator");
		return s;
	}

	public DiagramType getDiagramType()
	{
		return diagramType;
	}

	/**
	 * Only this field changes; no config key is written.
	 */
	public void setDiagramType(DiagramType diagramType)
	{
		this.diagramType = diagramType;
	}
}
