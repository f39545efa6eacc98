package statediagram.codegen.style;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import codegen.CodegenConfig;
import codegen.CodegenException;
import statediagram.generator.RouteContext;
import statediagram.generator.StateMachineCodeGenerator;
import statediagram.model.DiagramModel;
import statediagram.model.SubState;
import statediagram.model.Vertex;
import text.CodeIndenter;

public class CSharpMachineGenerator extends StateMachineCodeGenerator {
	
	CSharpCodeTemplate syntax = new CSharpCodeTemplate();
	
	public CSharpMachineGenerator(DiagramModel root, String sourceName){
		super(root, sourceName);
	}
	
	@Override
	public void generate(String machineName, FileWriter wr, String sourceFile, DiagramModel model) throws CodegenException {
		int indentLevel = 0;
		
		String codegenVersion = CodegenConfig.getInstance().getVersion();
		
		RouteContext writer = new RouteContext();
		this.writer = wr;
		this.sourceName = sourceFile;
		writer.setWriter(wr);
		
		CodeIndenter.setPrefix(machineName);
		
		writeCopyright(writer, this.syntax);
		
		writer.writeLine(syntax.getEndMarker() + " This file is generated from " + sourceFile + " - do not edit manually " + syntax.getIncludeBlock());
		writer.writeLine(syntax.getEndMarker() + " Generated on: " + CodegenConfig.getInstance().getFileHeaderDate() + codegenVersion + " */\n\n");
		if(model.hasNote()){
			writer.writeLine(model.getNote());
		}
		String myNamespace = CodegenConfig.getInstance().getNamespace();
		if (myNamespace.length() != 0) {
			writer.writeLine("namespace " + myNamespace);
			writer.writeLine("{");
			writer.writeLine("");
			++indentLevel;
		}
		
		if(CodegenConfig.getInstance().isSeparateStateClasses()){ // dump state classes
			writeStateClasses(model.getAllNodes(true), model.getFooter(), writer, indentLevel);
			writer.writeLine("");
			writeFactoryClass(model.getAllNodes(true), machineName, writer, indentLevel);
		}
		writer.writeLine("");
		
		writeMachineClass(writer, indentLevel, model);
		writer.writeLine("");
		writer.writeLine("");
		
		String generatedProcEventMethod = "int ";
		
		if(CodegenConfig.getInstance().isUseEventObject()){
			String userdType = CodegenConfig.getInstance().getEventObjectType();
			writer.writeLine(writer.indentation(indentLevel + 1) + "public " + generatedProcEventMethod + "ProcessEvent(" + userdType + " userData){");
		}
		else{
			writer.writeLine(writer.indentation(indentLevel + 1) + "public " + generatedProcEventMethod + "ProcessEvent(Events msg){");
		}
		writer.writeLine("");
		
		writer.writeLine(writer.indentation(indentLevel + 2) + "int evConsumed = 0;"); // start if consumed check section
		writer.writeLine("");														

		
		String localMVars = CodegenConfig.getInstance().getConfig().getProperty("AdditionalLocalMachineVars");
		writer.writeLine(writer.indentText(localMVars, indentLevel + 2, false));
		writer.writeLine("");
		
		if(CodegenConfig.getInstance().isUseEventObject() && localMVars.isBlank()){
			writer.writeLine(writer.indentation(indentLevel + 2) + "// Default code - overwrite 'AdditionalLocalMachineVars' to change.");
			writer.writeLine(writer.indentation(indentLevel + 2) + "Events msg = userData.msg;");
			writer.writeLine("");
		}
		
		writer.writeLine(writer.indentation(indentLevel + 2) + "if(m_initialized==false) return 0;");
		writer.writeLine("");
		
		/* action code defined at the entry to the transition */
		if(model.hasDescription()){
			writer.writeLine(writer.indentation(indentLevel + 2) + "// Action code ");
			writer.writeLine(writer.indentText(model.getDescription(), indentLevel + 2, false));
			writer.writeLine("");
		}
		super.writeStateFunction(writer, sourceFile, indentLevel + 2, model);
		
		if(model.hasName()){
			/* action code defined at the exit of the transition */			
			String postAction = model.getName();
			writer.writeLine("");
			writer.writeLine(writer.indentation(2) + "// Post action code ");
			writer.writeRaw(writer.indentText(postAction, 2, false));
			writer.writeLine("");
		}
		
		writer.writeLine(writer.indentation(2) + "return evConsumed;");
		
		writer.writeLine(writer.indentation(1) + "}");
		
		// in case of hierarchical state machines write region functions
		
		CSharpTypeMapper mapper = new CSharpTypeMapper();
		writeRegionCode(machineName, sourceFile, model, syntax, mapper, writer, indentLevel);
		
		writer.writeLine("}");
		
		if (myNamespace.length() != 0) {
			writer.writeLine("} // End of namespace");
		}
	}

	private String buildChangeStateMethods(String machineName, Vertex node, RouteContext writer, DiagramModel root) {
		String ret = "";
		
		if(!CodegenConfig.getInstance().isInlineChangeToStateCode()) {
			List<Vertex> children = root.getRoot().getChildren(node, false);
			for(Iterator<Vertex> i = children.iterator(); i.hasNext();) {
				Vertex child = i.next();
				if(!child.getChildren().isEmpty()) {
					ret += "protected void " + machineName.toLowerCase() +"ChangeToState" + 
							child.getName() + "(" + syntax.getClassFooter() + " state){\n";
					ret += writer.indentation(1) + "stateVar" + child.getName() + " = state;\n";
					ret += "}\n\n";
					ret += buildChangeStateMethods(machineName, child, writer, root);
				}
				if(child.hasRegions()) {
					for(SubState region : child.getRegions()) {
						ret += "protected void " + machineName.toLowerCase() +"ChangeToState" + 
								region.getRegionName() + "(" + syntax.getClassFooter() + " state){\n";
						ret += writer.indentation(1) + "stateVar" + region.getRegionName() + " = state;\n";
						ret += "}\n\n";
						ret += buildChangeStateMethods(machineName, region.getRoot().getRoot(), writer, region);
					}
				}
			}
		}
		
		return ret;
	}
	
	// machine class - holds events, states info. Generated code is inserted into that class (ctor, initialization ...)
	private void writeMachineClass(RouteContext writer, int indentLevel, DiagramModel root){
		List<Vertex> states = root.getRoot().getVisibleStates(); 
		
		boolean customBaseClass = false;		
		if(CodegenConfig.getInstance().getBaseClassMachine().isEmpty() == false){
			customBaseClass = true; // user defined base class for state machine	
		}
		
		try{
		
			writer.writeLine("");
			
			if(customBaseClass){
				writer.writeLine(writer.indentation(indentLevel) + "public class " + machineName + " : " + CodegenConfig.getInstance().getBaseClassMachine());
			}
			else{
				if (CodegenConfig.getInstance().isPartialClass()) {
					writer.writeLine(writer.indentation(indentLevel) + "public partial class " + machineName);
				}
				else {
					writer.writeLine(writer.indentation(indentLevel) + "public class " + machineName);
				}
			}
			writer.writeLine(writer.indentation(indentLevel) + "{");
			
			writer.writeLine("");
						
			++indentLevel;	
			
			writeStatesEnum(writer, indentLevel, root.getAllNodes(true));
			
			writeEventsEnum(writer, indentLevel, root);							
			
			writer.writeLine("");	
			
			writer.writeLine(writer.indentation(indentLevel) + "// flag if initialized");
			writer.writeLine(writer.indentation(indentLevel) + "protected bool " + "m_initialized=false;");
			writer.writeLine("");
			
			if(CodegenConfig.getInstance().isSeparateStateClasses()){
				writer.writeLine("#pragma warning disable 414");
				writer.writeLine(writer.indentation(indentLevel) + "//states");
				
				for (Iterator<Vertex> i = root.getAllNodes(true).iterator(); i.hasNext();){
					
					Vertex nodeI = i.next();
						
					if(nodeI.getName() != null){
						writer.writeLine(writer.indentation(indentLevel) + nodeI.getName() + " " + "m_" + nodeI.getName().toLowerCase() + ";");
					}
				}
				writer.writeLine("");
				
				writer.writeLine(writer.indentation(indentLevel) + "//factory to create states");
				writer.writeLine(writer.indentation(indentLevel) + "private " + machineName + "Factory m_factory;");
			
				writer.writeLine("");
			}
			
			writer.writeLine("");
			
			writer.writeLine(writer.indentation(indentLevel) + "//state variables");	
			writer.writeLine(writer.indentation(indentLevel) + syntax.getClassFooter() + " " + syntax.getStateVarName() + ";");
			
			String lines = getStateVariables(machineName, root.getRoot().getRoot(), root, "States ", ";\n");
			
			if(lines.length() != 0){
				writer.writeRaw(writer.indentText(lines, indentLevel, false));
			}
			
			writer.writeLine("");
			
			writer.writeLine(writer.indentation(indentLevel) + "// State handler class default ctor");
			String line = "public " + machineName + "()";
			writer.writeLine(writer.indentation(indentLevel) + line);
			writer.writeLine(writer.indentation(indentLevel) + "{");
			writer.writeLine(writer.indentation(indentLevel + 1) + "m_initialized=false;");
			
			if(CodegenConfig.getInstance().isSeparateStateClasses()){
				writer.writeLine(writer.indentation(indentLevel + 1) + "m_factory=null;");	
			} // factory
			writer.writeLine(writer.indentation(indentLevel) + "}");
			
			writer.writeLine("");
			
			Map<String,String> properties = root.getProperties();
			
			if(!properties.isEmpty()){		
				
				String prefixA = CodegenConfig.getInstance().getPrefixActivityMethodsTypeA();
				String prefixB = CodegenConfig.getInstance().getPrefixActivityMethodsTypeB();
				String prefixC = CodegenConfig.getInstance().getPrefixActivityMethodsTypeC();
				
				
				writer.writeLine(writer.indentation(indentLevel) + "// User defined state entry/do/exit method declarations");
				
				for(String key : properties.keySet()) {
					String value = properties.get(key);
					
					switch(value) {
					case "A":
						writer.writeLine(writer.indentation(indentLevel) + prefixA + key + " {}");
						break;
					case "B":
						writer.writeLine(writer.indentation(indentLevel) + prefixB + key + " {}");
						break;
					case "C":
						writer.writeLine(writer.indentation(indentLevel) + prefixC + key + " {}");
						break;
					}
				}
				
				writer.writeLine("");				
				writer.writeLine("");
			}
			
			if(CodegenConfig.getInstance().isSeparateStateClasses()){
				writer.writeLine(writer.indentation(indentLevel) + "// State handler class ctor with factory");
				String line2 = "public " + machineName + "(" + machineName + "Factory factory)";
				writer.writeLine(writer.indentation(indentLevel) + line2);
				writer.writeLine(writer.indentation(indentLevel) + "{");		
				writer.writeLine(writer.indentation(indentLevel + 1) + "m_initialized=false;");
				writer.writeLine(writer.indentation(indentLevel + 1) + "if((object)factory!=null){");
				writer.writeLine(writer.indentation(indentLevel + 2) + "m_factory = factory;");
				writer.writeLine(writer.indentation(indentLevel + 1) + "}else{");
				writer.writeLine(writer.indentation(indentLevel + 2) + "m_factory=null;");
				writer.writeLine(writer.indentation(indentLevel + 1) + "}");
				writer.writeLine(writer.indentation(indentLevel) + "}");
			
				writer.writeLine("");	
			} // factory
			
			writer.writeLine(writer.indentation(indentLevel) + "/* Helper(s) to reset history */");
			
			writer.writeRaw(writer.indentText(buildResetHistoryMethods(machineName, root.getRoot().getRoot(), root), indentLevel, false));	
			
			writer.writeLine("");
			
			writer.writeLine(writer.indentation(indentLevel) + "/* Helper to get innermost active state id */");
			writer.writeLine(writer.indentText(buildInnermostActiveState(machineName, indentLevel, writer, root), indentLevel, false));
			
			writer.writeLine("");
		
			if(CodegenConfig.getInstance().isValidationCall()){
				writer.writeLine(writer.indentation(indentLevel) + "// Prototype of the validation handler.");
				writer.writeLine(writer.indentation(indentLevel) + "// You have to implement this function yourself and define your own");			
				writer.writeLine(writer.indentation(indentLevel) + "// reaction if the validation fails.");
				writer.writeLine(writer.indentation(indentLevel) + "protected virtual void validationHandler(States from, States to){");
				writer.writeLine(writer.indentation(indentLevel + 1) + "Console.WriteLine(\"Change state from: \" + Enum.GetName(typeof(States), from) + \" to \" + Enum.GetName(typeof(States), to));");
				writer.writeLine(writer.indentation(indentLevel) + "}");
			}
			
			writer.writeLine(""); writer.writeLine("");
			
			writer.writeLine(writer.indentation(indentLevel) + "// Helper(s) to find out if the machine is in a certain state");
			
			for (Vertex node: root.getRoot().getVisibleStates()) {
				if (node.isInitial()) /* explicitly skip initial state node */
					continue;
								
				List<Vertex> nodesPath = new ArrayList<Vertex>();
				
				root.getRoot().collectPath(node, nodesPath);
				
				String code = "public bool IsIn" + node.getName() + "()";
				code = code + "{return ((";
				
				for(int j = 0; j < nodesPath.size() - 1; ++j){
					String stateVar = syntax.getStateVarName();					
					if(nodesPath.get(j).getContainer() != root.getRoot().getRoot()){
						stateVar += nodesPath.get(j).getContainer().getName();
					}		
					
					code = code + "(" + stateVar + "== " + syntax.getClassHeader() + nodesPath.get(j).getName() + ")";									
					if(j < nodesPath.size() - 2){
						code = code + "&&";
					}
				}
				
				code += ") ? (true) : (false));}";
				
				writer.writeLine(writer.indentation(indentLevel) + code);
			}
			
			writer.writeLine("");
			writer.writeLine("");
			
			// debug method activated?
			if(CodegenConfig.getInstance().isTraceEnabled()) {
				writer.writeLine(writer.indentation(indentLevel) + "// overwrite method to add own trace code");
				writer.writeLine(writer.indentation(indentLevel) + "protected virtual void " + machineName + "TraceEvent(int evt){");
				writer.writeLine(writer.indentation(indentLevel + 1) + " Console.WriteLine(\"Trace Event: \" + traceEvents[evt]);");
				writer.writeLine(writer.indentation(indentLevel) + "}");
				
				writer.writeLine("");		
				List<SubState> regions = root.getStates();
				for(SubState region: regions){
					writer.writeLine(writer.indentation(indentLevel) + "protected virtual void " + machineName + region.toString() + "TraceEvent(int evt){");
					writer.writeLine(writer.indentation(indentLevel + 1) + " Console.WriteLine(\"Trace Event: \" + traceEvents[evt]);");
					writer.writeLine(writer.indentation(indentLevel) + "}");
					writer.writeLine("");
				}
				List<String> traceEvents = getSimulator().getEventNames();
				writer.writeLine(writer.indentation(indentLevel) + "public String[] traceEvents={"); // Array with all trace events
				if(traceEvents.size() > 0) {
					for(int i = 0; i <= traceEvents.size() - 2; ++i) {
						writer.writeLine(writer.indentation(indentLevel + 1) + "\"" + traceEvents.get(i) + "\",");
					}
					writer.writeLine(writer.indentation(indentLevel + 1) + "\"" + traceEvents.get(traceEvents.size()-1) + "\"");
				}
				writer.writeLine(writer.indentation(indentLevel) + "};");
				writer.writeLine("");
				writer.writeLine("");
			}
			
			writer.writeLine("");
			writer.writeLine("");
			writer.writeLine(writer.indentation(indentLevel) + "public void Initialize(){");
			writer.writeLine("");		
			writer.writeLine(writer.indentation(indentLevel + 1) + "if(m_initialized==false){");	
			writer.writeLine("");	
			writer.writeLine(writer.indentation(indentLevel + 2) + "m_initialized=true;");
			writer.writeLine("");		
			if(CodegenConfig.getInstance().isSeparateStateClasses()){ // initialize states
				writer.writeLine(writer.indentation(indentLevel + 2) + "if((object)m_factory!=null){");
				writer.writeLine(writer.indentation(indentLevel + 3) + "// use factory");			
		
				for (Iterator<Vertex> i = root.getAllNodes(true).iterator(); i.hasNext();){
					Vertex nodeI = i.next();		
				
					if(nodeI.getName() != null){				
						writer.writeLine(writer.indentation(indentLevel + 3) + "m_" + nodeI.getName().toLowerCase() + " = m_factory.Create" 
								+ nodeI.getName() + "();");				
					}
				}
			
				writer.writeLine("");		
				writer.writeLine(writer.indentation(indentLevel + 2) + "}else{");
			
				for (Iterator<Vertex> i = root.getAllNodes(true).iterator(); i.hasNext();){
					Vertex nodeI = i.next();
				
					if(nodeI.getName() != null){
						writer.writeLine(writer.indentation(indentLevel + 3) + "m_" + nodeI.getName().toLowerCase() 
								+ " = " + "new " + nodeI.getName() + "();");
					}
				}
				writer.writeLine(writer.indentation(indentLevel + 2) + "}"); 
				writer.writeLine("");
			}
		
			writer.writeLine("");
			writer.writeLine(writer.indentation(indentLevel + 2) + "// Set state vars to default states");
			
			String text = syntax.getStateVarName() + " = " + syntax.getClassHeader() + 
					root.resolveChoice(root.getRoot().getRoot()).getName() + "; /* set init state of top state */\n";
			text = text + buildStateVarInitCode(machineName, root.getRoot().getRoot(), root);
		
			writer.writeLine(writer.indentText(text, indentLevel + 2, false));
		
			writer.writeLine("");
		
			writer.writeLine(writer.indentation(indentLevel + 2) + "//call on entry code of default states");
			String text2 = buildEntryCode(root.getRoot().getRoot(), root, 0);
			writer.writeLine(writer.indentText(text2, indentLevel + 2, false));
		
			writer.writeLine("");
		
			writer.writeLine(writer.indentation(indentLevel + 1) + "}");
			writer.writeLine("");
			writer.writeLine(writer.indentation(indentLevel) + "}");
			writer.writeLine("");
		
			writer.writeLine(writer.indentation(indentLevel) + "protected void " + 
					machineName.toLowerCase() +"ChangeToState(" + syntax.getClassFooter() + " state){");
			writer.writeLine(writer.indentation(indentLevel + 1) + "stateVar=state;");
			writer.writeLine(writer.indentation(indentLevel) + "}");		
			
			writer.writeLine("");
			
			writer.writeRaw(writer.indentText(buildChangeStateMethods(machineName, root.getRoot().getRoot(), writer, root), indentLevel, false));
			
			writer.writeLine("");
		
		} // try
		catch(Exception ex){
			System.out.println("Internal error creating the machine class. Please create a bug report.");
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}
	
	// helper like: if(IsInSTATE2) return STATE2; ...
	private String buildInnermostActiveState(String machineName, int indentLevel, RouteContext writer, DiagramModel root){
		StringBuffer text = new StringBuffer();	
	
		List<Vertex> stateList = sortStates(root.getRoot().getLeafStates(), root);
	
		if(CodegenConfig.getInstance().isUseJavaEnums()){
			text.append("public States GetInnermostActiveState() {\n");  
		}
		else{
			text.append("public int GetInnermostActiveState() {\n");
		}
		
		/* if(IsInSTATE2) return STATE2; ... walking the list from the end */		
		for(int i = stateList.size()-1, j = 1, k = 0, m = stateList.size(); m > 0; --i, --m, j = 0){
			if(j == 0) k = 1; // else-if not for first statement
			
			String stateName = stateList.get(i).getName();
			if(j != 0){
				text.append(writer.indentation(indentLevel) + "if(IsIn" + stateName + "()){\n");
				
				if(CodegenConfig.getInstance().isUseJavaEnums()){
					text.append(writer.indentation(indentLevel + 1) + "return States." + stateName + ";\n"); 	
				}
				else{
					text.append(writer.indentation(indentLevel + 1) + "return " + stateName + ";\n");
				}
				
			}else{
				if(k != 0){
					text.append(writer.indentation(indentLevel) + "}else if(IsIn" + stateName + "()){\n");
					
					if(CodegenConfig.getInstance().isUseJavaEnums()){
						text.append(writer.indentation(indentLevel + 1) + "return States." + stateName + ";\n"); 	
					}
					else{
						text.append(writer.indentation(indentLevel + 1) + "return " + stateName + ";\n");
					}
				}
			}
		}
	
		text.append(writer.indentation(indentLevel) + "}else{\n");
		
		if(CodegenConfig.getInstance().isUseJavaEnums()){
			text.append(writer.indentation(indentLevel + 1) + "return States.__UNKNOWN_STATE__;\n"); 
		}
		else{
			text.append(writer.indentation(indentLevel + 1) + "return __UNKNOWN_STATE__;\n");
		}	
		
		text.append(writer.indentation(indentLevel) + "}\n");
	
		text.append("}");
	
		return text.toString();
	}
	
	// add events enum representing messages to the state machine
	private void writeEventsEnum(RouteContext writer, int indentLevel, DiagramModel root){
		boolean containsNOMSG = false;
			
		String eventEnumName = "Events";
	
		Set<String> eventNames = collectEventNames(root);
		Iterator<String> i = eventNames.iterator();
	
		writer.writeLine(writer.indentation(indentLevel) + "public enum " + eventEnumName + " : int {");
		// put msg enums
		while(i.hasNext()){
			String eventName = i.next();
		
			if(eventName.compareTo(machineName.toUpperCase() + "_NO_MSG") == 0) containsNOMSG = true;
		
			writer.writeLine(writer.indentation(indentLevel + 1) + eventName + ",");
		}
		if(containsNOMSG == false){
			writer.writeLine(writer.indentation(indentLevel + 1) + machineName.toUpperCase() + "_NO_MSG"); // always defined! no comma
		}
		writer.writeLine(writer.indentation(indentLevel) + "}\n");
	}
	
	// add states enum to the state machine
	private void writeStatesEnum(RouteContext writer, int indentLevel, List<Vertex> states){
		writer.writeLine(writer.indentation(indentLevel) + "public enum States : int{");
		
		for(Iterator<Vertex> i = states.iterator(); i.hasNext();){
			Vertex node = i.next();
			
			if(node.getName() != null){
				writer.writeLine(writer.indentation(indentLevel + 1) + node.getName() + ",");
			}
		}
		writer.writeLine(writer.indentation(indentLevel + 1) + "__UNKNOWN_STATE__"); // default state
		writer.writeLine(writer.indentation(indentLevel) + "}");
		writer.writeLine("");
	}
	
	// returns code to reset history upon calling
	private String buildResetHistoryMethods(String machineName, Vertex node, DiagramModel root) throws CodegenException {
		String text = "";
		
		List<Vertex> children = root.getRoot().getChildren(node, false /* no regions */);
		
		for (Iterator<Vertex> i = children.iterator(); i.hasNext();) {
			Vertex child = i.next();		
			
			if (child.getChildren().isEmpty() != true) {
				Vertex resolved = root.resolveChoice(child);				
				text += "public void ResetHistory" + child.getName() + "()" + "{" + syntax.getStateVarName() + child.getName() + "=" 
					+ syntax.getClassHeader() + resolved.getQualifiedName() + ";}" + "\n";
				
				text += buildResetHistoryMethods(machineName, child, root); // recurse
			}
		}
		
		return text;
	}
	
	// recurse thru nodes to find last super state which will be assigned default value
	private String buildStateVarInitCode(String machineName, Vertex node, DiagramModel root) throws CodegenException{
		List<Vertex> children = root.getRoot().getChildren(node, false); // no regions	
		
		String text = "";
		
		for (Iterator<Vertex> i = children.iterator(); i.hasNext();) {
			Vertex child = i.next();		
			
			if (child.getChildren().isEmpty() != true) {	
				Vertex resolved = root.resolveChoice(child);				
				text += "" + syntax.getStateVarName() + child.getName() + " = " + syntax.getClassHeader() + 
						resolved.getName() + "; /* set init state of " + child.getName() + " */\n";			
				
				text += buildStateVarInitCode(machineName, child, root); // recurse
			}
			else{
				// no children - if there is a region we do want to initialize that too after the super state
				if(child.hasRegions()){
					List<SubState> regions = child.getRegions();
					for(SubState region: regions){
						if(child.equals(region.getRegion())){
							text += "" + syntax.getStateVarName() + region.getRegionName() + " = " + syntax.getClassHeader() + 
								region.resolveChoice(region.getRoot().getRoot()).getName() + "; /* set init state of " 
								+ region.getRegionName() + " */\n";
						}else{
							 System.out.println("Fatal Error getStateVarInitCode. Issue a bug report with a simple statediagram.model causing this problem.");
							 System.exit(1);
						 }
						
						text += buildStateVarInitCode(machineName, region.getRoot().getRoot(), region);
					}
				}
			}
		}
		
		return text;
	}
	
	// write state classes for deep state machines 
	private void writeStateClasses(List<Vertex> nodeList, String declarations, RouteContext writer, int indentLevel){
		try{
		
			boolean customBaseClass = false;		
			String baseClass = CodegenConfig.getInstance().getBaseClassStates();
			if(baseClass.isEmpty() == false){
				customBaseClass = true; // user defined base class for states	
			}
		
			// copy to output if available
			if(declarations != null){
				writer.writeRaw(declarations);
			}
		
			for(int i = 0; i < nodeList.size(); ++i){
				Vertex node = nodeList.get(i);
		
				if(node.getName() != null){
					// need to test for custom base class
					if(customBaseClass){
						writer.writeRaw("");
						writer.writeLine(writer.indentation(indentLevel) + "public class " + node.getName() + " : " + 
								baseClass + "{");
					}
					else{
						writer.writeLine(writer.indentation(indentLevel) + "public class " + node.getName() + "{");
					}
					
					writer.writeRaw("");
					
					writer.writeLine(writer.indentation(indentLevel + 1) + "public " + node.getName() + "()"); // ctor
					writer.writeLine(writer.indentation(indentLevel + 1) + "{");
					writer.writeLine(writer.indentation(indentLevel + 1) + "}");
					writer.writeRaw("");
					
					if(node.hasEntryAction()){
						writer.writeLine(writer.indentation(indentLevel + 1) + "public virtual void Entry()");
						writer.writeLine(writer.indentation(indentLevel + 1) + "{");
						writer.writeLine(writer.indentation(indentLevel + 2) + node.getEntryAction());
						writer.writeLine(writer.indentation(indentLevel + 1) + "}");
						writer.writeRaw("");
					} // entry action
					
					if(node.hasExitAction()){
						writer.writeLine(writer.indentation(indentLevel + 1) + "public virtual void Exit()");
						writer.writeLine(writer.indentation(indentLevel + 1) + "{");
						writer.writeLine(writer.indentation(indentLevel + 2) + node.getExitAction());
						writer.writeLine(writer.indentation(indentLevel + 1) + "}");
						writer.writeRaw("");
					} // exit action
					
					if(node.hasDoAction()){
						writer.writeLine(writer.indentation(indentLevel + 1) + "public virtual void Action()");
						writer.writeLine(writer.indentation(indentLevel + 1) + "{");
						writer.writeLine(writer.indentation(indentLevel + 2) + node.getDoAction());
						writer.writeLine(writer.indentation(indentLevel + 1) + "}");
						writer.writeLine("");
					} // do action
					
					writer.writeLine(writer.indentation(indentLevel) + "}");
					writer.writeLine("");
				} // no null 
			}
		
		} // try
		catch(Exception ex){
			System.out.println("Internal problem generating c# state classes. Please report a bug!");
			ex.printStackTrace();
		}
	}
	
	// writes state factory to create instances of states used for deep state machines
	private void writeFactoryClass(List<Vertex> nodeList, String machineName, RouteContext writer, int indentLevel){
		try{
			writer.writeLine("");
		
			writer.writeLine(writer.indentation(indentLevel) + "public class " + machineName + "Factory");
			writer.writeLine(writer.indentation(indentLevel) + "{");
			writer.writeLine("");
		
			writer.writeLine(writer.indentation(indentLevel + 1) + "~ " + machineName + "Factory() {} // empty dtor");
			writer.writeLine("");
		
			for(int i = 0; i < nodeList.size(); ++i){
				Vertex node = nodeList.get(i);
			
				if(node.getName() != null){			
					String classPrefix = "";
			
					writer.writeLine(writer.indentation(indentLevel + 1) + "public " + "virtual " + node.getName() + " Create" + node.getName() + "() {"); 
					writer.writeLine(writer.indentation(indentLevel + 2) + "return new " + classPrefix + node.getName() + "();");
					writer.writeLine(writer.indentation(indentLevel + 1) + "}");
					writer.writeLine("");
				}		
			}
		
			writer.writeLine(writer.indentation(indentLevel) + "} // end factory class");
		} // try
		catch(Exception ex){
			System.out.println("Could not create c# factory class. Please report a bug.");
			ex.printStackTrace();
		}
	}

}
