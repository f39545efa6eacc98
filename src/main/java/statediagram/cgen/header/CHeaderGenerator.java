package statediagram.cgen.header;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import codegen.CodegenConfig;
import codegen.CodegenException;
import statediagram.eventcodes.HammingCode;
import statediagram.generator.CodeTemplate;
import statediagram.generator.RouteContext;
import statediagram.generator.StateMachineCodeGenerator.CopyMode;
import statediagram.model.DiagramModel;
import statediagram.model.SubState;
import statediagram.model.Vertex;
import statediagram.parser.Attribute2;
import statediagram.parser.Operation;

public class CHeaderGenerator extends FunctionSignatures{

	final static String INSTANCE_ID_TYPE_NAME = "_INST_ID_T";
	final static String INSTANCE_ID_FIELD = "inst_id";
	
	public CHeaderGenerator(HeaderGenerator hg) {
		super(hg);
	}

	public void writeHeader(String fileName, FileWriter inwriter, String diagramFile, DiagramModel model) throws CodegenException {
		
		RouteContext writer = new RouteContext();
		writer.setWriter(inwriter);
		CodeContext codeTemplate = new CodeContext();
		
		generator.writeCopyright(writer,codeTemplate);
	
		writer.writeLine("/* This file is generated from " + diagramFile + " - do not edit manually*/");
		writer.writeLine("/* Generated on: " + CodegenConfig.getInstance().getFileHeaderDate() + 
			 CodegenConfig.getInstance().getVersion()+ " */\n\n");

		if(CodegenConfig.getInstance().isUseUnderlineForIncludeProtection()){
			writer.writeLine("#ifndef __" + fileName.toUpperCase() + "_H__");
			writer.writeLine("#define __" + fileName.toUpperCase() + "_H__");
		}else{
			writer.writeLine("#ifndef " + fileName.toUpperCase() + "_H");
			writer.writeLine("#define " + fileName.toUpperCase() + "_H");
		}
		
		CHeaderGenerator fsmFrt = new CHeaderGenerator(generator);
		fsmFrt.writeDeclarations(writer, fileName, codeTemplate, model);
		
		writer.writeLine("\n" + "#endif");
	}

	private void writeDeclarations(RouteContext writer, String fileName, CodeTemplate codeTemplate, DiagramModel model) throws CodegenException {
		
		RouteContext w = writer;
		
		w.writeLine("");
		
		//first some states
		w.writeLine("");
		w.writeLine("/* Header to define simple data types */");
		w.writeLine(CodegenConfig.getInstance().getAdditionalMachineInclude());
		w.writeLine("");
		
		w.writeLine("/* State definitions */");
		
		w.writeLine("typedef enum{");
		
		List<String> names = model.getAllNodeNames(true);
		if  (CodegenConfig.getInstance().isUseHammingCodesForStates()){
			try{
				
				HammingCode  hc = new HammingCode(names.size() + 1, CodegenConfig.getInstance().getHammingDistance());
				int index = 0;
				for (String s : names){
					
					w.writeLine(writer.indentation(1) +  s + " = " + hc.getCode(index++) + ",");
				}
				
				w.writeLine(writer.indentation(1) + "__" + fileName.toUpperCase() + 
						"_LAST_STATE__ = " + hc.getCode(index++));
			}catch(Exception e){
				System.out.println("Internal error during creation of the state enum. Submit a bug report");
			}
		}else{
			for (String s : names){
				w.writeLine(writer.indentation(1) +  s + ",");
			}
			w.writeRaw(writer.indentation(1) + "__" + fileName.toUpperCase() + 
					"_LAST_STATE__");
		}
		w.writeLine("}" + " " + fileName.toUpperCase() + "_STATES_T;");
		
		//define the machine's datastructures
		w.writeLine("");
		w.writeLine("");
		w.writeLine("");
		w.writeLine("");
		w.writeLine("");
		w.writeLine("");
		
		w.writeLine("/* Predefined types required by the codegen. You can provide your own  */");
		w.writeLine("/* definitions by setting the following define somewhere in your built env. */");
		
		if(CodegenConfig.getInstance().isUseUnderlineForIncludeProtection()){
			w.writeLine("#ifndef __PROVIDE_OWN_" + fileName.toUpperCase() + "_STATEMACHINE_TYPES__");
		}else{
			w.writeLine("#ifndef PROVIDE_OWN_" + fileName.toUpperCase() + "_STATEMACHINE_TYPES");
		}
		
		w.writeLine(w.indentation(1) + "typedef " + CodegenConfig.getInstance().getUint8Type() + " " + fileName.toUpperCase() + "_ENTRY_FLAG_T;");
		w.writeLine(w.indentation(1) + "typedef " + fileName.toUpperCase() + "_STATES_T " + fileName.toUpperCase() + "_STATEVAR_T;");
		
		w.writeLine(w.indentation(1) + "typedef " + CodegenConfig.getInstance().getUint8Type() + " " + fileName.toUpperCase() + INSTANCE_ID_TYPE_NAME + ";");
		w.writeLine(w.indentation(1) + "typedef " + CodegenConfig.getInstance().getUint8Type() + " " + codeTemplate.getPrefixedName(fileName) + ";");
		
		if (CodegenConfig.getInstance().getConfig().getProperty("EventDeclarationType").compareToIgnoreCase("DEFINE") == 0){
			String type = CodegenConfig.getInstance().getConfig().getProperty("EventTypeInCaseOfDefine");
			w.writeLine(w.indentation(1) + "typedef " + type + " " + fileName.toUpperCase() + "_EVENT_T;");
		}
		w.writeLine("#endif");
		w.writeLine("");
		w.writeLine("");
		w.writeLine("");
		w.writeLine("");
		w.writeLine("/* Instance data definition of state machine */");
		w.writeLine("typedef struct{");

		Vertex real = model.resolveChoice(model.getRoot().getRoot());
		w.writeLine(w.indentation(1) + fileName.toUpperCase() + "_ENTRY_FLAG_T " + 
				entryFunctionName(real) + ";");
		
		w.writeLine(w.indentation(1) + fileName.toUpperCase() + "_STATEVAR_T " + 
				codeTemplate.getStateVarName() + ";");
	
		String state_vars = generator.getStateVariables(fileName, model.getRoot().getRoot(), 
												model, fileName.toUpperCase() + "_STATEVAR_T " , ";\n");
	
		writer.writeRaw(writer.indentText(state_vars, 1, false));
			
		w.writeLine("");
		w.writeLine(w.indentation(1) + "/* Start of user defined attributes */");
		List<Attribute2> attrs = CodegenConfig.getInstance().getInstanceAttributes();
		for (Attribute2 a : attrs){
			if ((a.getCompositeType() == Attribute2.CompositeType.SHARED)){
				w.writeLine(w.indentation(1) + a.dataType + " *" +  a.variableName + ";");
			}else if ( a.getUpperBound() > 1){
				//generate array -> use the upper bound
				int size = a.getUpperBound();
				w.writeLine(w.indentation(1) + a.dataType + " " +  a.variableName + "[" + size + "];");
			}else{
				w.writeLine(w.indentation(1) + a.dataType + " " +  a.variableName + ";");
			}
		}
		w.writeLine(w.indentation(1) + "/* End of user defined attributes */");
		w.writeLine("");
		
		w.writeLine(w.indentation(1) + fileName.toUpperCase() + INSTANCE_ID_TYPE_NAME + " " + INSTANCE_ID_FIELD + ";");
		
		w.writeLine("} " +  fileName.toUpperCase() + "_INSTANCEDATA_T;");
		w.writeLine("");
		
		//init macro 
		w.writeLine("/* Helper to initialize the machine's instance data */");
		w.writeLine("#define " + fileName.toUpperCase() +  "_INSTANCEDATA_INIT {\\");
		w.writeLine(w.indentation(1) + "1,\\");

		Vertex initState = model.resolveChoice(model.getRoot().getRoot());
		String init = "(" + fileName.toUpperCase() + "_STATEVAR_T) " + 
			initState.getQualifiedName() + 
							" /* set init state of top state */,\\\n";
		init += stateVarInitCode( fileName, model.getRoot().getRoot(), model);

		w.writeRaw(w.indentText(init, 1, false));
		
	
		for (Attribute2 a :  attrs){
			if (a.isOrdered() && (a.getCompositeType() == Attribute2.CompositeType.COMPOSITE)){
				w.writeLine(w.indentation(1) + "{0} /* user defined composition " + a.variableName + " */,\\");
			}else if (a.getCompositeType() == Attribute2.CompositeType.SHARED){
				w.writeLine(w.indentation(1) + "NULL /* user defined association " + a.variableName +  " */,\\");
			}else if ( a.getUpperBound() > 0){
				w.writeLine(w.indentation(1) + "{0} /* init for array of user defined attribute " + a.variableName + " */,\\");
			}else if (a.isMultiple()){
				w.writeLine(w.indentation(1) + "{0} /* init for user defined attribute " + a.variableName + " */,\\");
			}else{
				w.writeLine(w.indentation(1) + a.defaultValue + " /* init for user defined attribute " + 
					a.variableName + " */,\\");
			}
		}
				
		w.writeRaw(w.indentation(1) + "0 /* instance id */ ");
		w.writeLine("} ");
		
		w.writeLine("");
		w.writeLine("");
		//now some functions
		if (!CodegenConfig.getInstance().transitions.isEmpty()){
			w.writeLine("/* user defined functions */");
		}
		boolean needToInsertInstance = true;
		
		
		for (Operation  o : CodegenConfig.getInstance().transitions){
			
			w.writeRaw(o.getReturnType() + " " +  o.getName() + "(");
			
			if (needToInsertInstance){
				String dataAtom = 
					instanceParamDecl(fileName, codeTemplate, true, false);

				if (!o.getParameters().isEmpty()){
					w.writeRaw(dataAtom);
					if (!dataAtom.isEmpty()){
						w.writeRaw(", ");
					}
				}else{
					w.writeRaw(dataAtom);
				}
			}
			if (!o.getParameters().isEmpty() || CodegenConfig.getInstance().isUseInstancePointer()){
				//now the parameters -> in case of parameterless functions the instance data pointer id enough to start the machinery
				for (Iterator<Attribute2> iterator = o.getParameters().iterator(); iterator.hasNext();){
					Attribute2 a= iterator.next();
					
					w.writeRaw(a.dataType + " " + a.variableName);
					if (iterator.hasNext()){
						w.writeRaw(", ");
					}
				}
				w.writeLine(");");
				w.writeLine("");
			}else{
				w.writeLine("void);");
				w.writeLine("");
			}
				
		}
		if (!CodegenConfig.getInstance().transitions.isEmpty()){
			w.writeLine("/* end user defined functions */");
		}
		
		if (model.getTreeDepth() > 1){
			w.writeLine("/* Helper(s) to reset history */");
			w.writeRaw(resetHistoryMacros(fileName, model.getRoot().getRoot(), model));
		}
	
		if (!CodegenConfig.getInstance().isInlineChangeToStateCode()){
			w.writeLine("");
			w.writeLine("/*Prototypes for the change state function*/");
			w.writeRaw(changeStateFunction(fileName, "", codeTemplate, false));
			w.writeRaw(changeStatePrototypes(fileName, model.getRoot().getRoot(), model, codeTemplate, false));
		}
		
		w.writeLine("");
		w.writeLine("/*Prototype of the state machine function */");
		w.writeLine(stateMachineDeclaration(codeTemplate, fileName));
		
		w.writeLine("");
		w.writeLine("");
		w.writeLine("/*Prototoye of the reset machine function */");
		w.writeLine("void " + fileName + "ResetMachine(" +  instanceParamDecl(fileName, codeTemplate, true, true)  + ");");
		
		if (model.getRoot().hasChildren()){
			w.writeLine("");
			w.writeLine("/* Helper(s) to reset history */");
			w.writeRaw(resetHistoryPrototypes(writer, 0, fileName, model.getRoot().getRoot(), model, codeTemplate));
		}
		
		w.writeLine("");
		w.writeLine("/* Helper(s) to find out if the machine is in a certain state*/");
		//add prototypes
		w.writeRaw(stateIsInPrototypes(writer, 0, fileName, model, codeTemplate));
			
		//add helper macros to check state. 
		w.writeLine("");
		w.writeLine("");
		w.writeLine("/* Macros to test if the machine is in a certain state. */");
		for (Vertex s : model.getRoot().getVisibleStates()){
	
			if (s.isInitial())
				continue;
			
			List<Vertex > predecessors = new ArrayList<Vertex> ();
			model.getRoot().collectPath(s, predecessors);
			
			String macro = "#define " + fileName.toUpperCase() + 
							"_IS_IN_" + s.getName().toUpperCase() + "(instance)((";
			
			for (int i = 0; i < predecessors.size()-1; i++){
				
				String svar = codeTemplate.getStateVarName();
				
				if (predecessors.get(i).getContainer() != model.getRoot().getRoot()){
					svar += predecessors.get(i).getContainer().getName();
				}
				macro += "((&instance)->" + 
				svar + "==" + predecessors.get(i).getQualifiedName() + ")";
				if (i < predecessors.size()-2)
					macro += "&&";
			}
			w.writeLine(macro +  ") ? (" + CodegenConfig.getInstance().getBoolTrue() + ") : (" + CodegenConfig.getInstance().getBoolFalse() + "))");
		}
	
		//  get inner most active state
		w.writeLine("");
		w.writeLine("");
		w.writeLine("/* Helper returning the innermost active state.*/");
		w.writeLine(fileName.toUpperCase() + 
		  "_STATES_T " + fileName +  "GetInnermostActiveState(" +  instanceParamDecl(fileName, codeTemplate, false, true)  + ");");
	}

	public String stateMachineDeclaration(CodeTemplate codeTemplate, String fileName){
		return(returnTypePrefix(codeTemplate, fileName) + fileName + 
				"(" + handlerParamList(fileName, codeTemplate)  + ");"); 
	}

	private String returnTypePrefix(CodeTemplate codeTemplate, String fileName) {
		
		String retType = "";
		String retFunction = "";
		
		if (CodegenConfig.getInstance().isReturnEventProcessed()){
			retType = codeTemplate.getPrefixedName(fileName);
		}
		
		String prefixHFunction = CodegenConfig.getInstance().getStateMachineFunctionPrefixHeader();
		if (retType.length() != 0 && prefixHFunction.length() != 0){
			System.out.println("Warning: conflicting configuration flags");
			System.out.println("Both flags ReturnEventProcessed and StateMachineFunctionPrefixHeader are set.");
			System.out.println("This might be wanted. But if not set ReturnEventProcessed to 'No' or StateMachineFunctionPrefixHeader to an empty string");
			System.out.println("ReturnEventProcessed has priority"); 
			return(retType);
		}else if (retType.length() != 0){
			return(retType);
		}else{
			return(prefixHFunction + " ");
		}
	}
	
	private String resetHistoryMacros(String fileName, Vertex node, DiagramModel model){
		String result = "";
		
		List<Vertex > covering = model.getRoot().getChildren(node, false);
		
		for (Vertex v : covering){
			
			if (v.getChildren().isEmpty())
				continue;
			
			Vertex target = model.findTargetOf(v);

			String macro = "#define " + fileName.toUpperCase() + "_RESET_HISTORY_" + 
			  			v.getName().toUpperCase() + "(instance) ((&(instance))->stateVar" + 
						v.getName() + "=" + target.getQualifiedName() + ")\n";
			result +=macro;
			result += resetHistoryMacros(fileName, v, model);
		}
		return(result);
	}


	/** The change state prototypes (or, with body, their definitions) of the composites and regions below v. */
	String changeStatePrototypes(String fileName, Vertex  v, DiagramModel model, CodeTemplate codeTemplate, boolean body){
	
		String result = "";
		List<Vertex > covering = model.getRoot().getChildren(v, false);
		for (Vertex c : covering){
			if (c.hasRegions()){
				for (SubState s : c.getRegions()){
					result += changeStateFunction(fileName, s.getRegionName(), codeTemplate, body)
							+ changeStatePrototypes(fileName, s.getRoot().getRoot(), s, codeTemplate, body);
				}
			}
			if (c.getChildren().isEmpty())
				continue;
			String macro = result  + changeStateFunction(fileName, c.getName(), codeTemplate, body);
			result = macro + changeStatePrototypes(fileName, c, model, codeTemplate, body);
		}
		return(result);
	}

	/** <machine>ChangeToState<name>(...) setting stateVar<name>: the prototype, or with body the definition. */
	String changeStateFunction(String fileName, String name, CodeTemplate codeTemplate, boolean body){
		String head = changeStatePrefix() + fileName.toLowerCase() + "ChangeToState" + name + "(" +
				instanceDataParam(fileName, true, codeTemplate) + fileName.toUpperCase() + "_STATES_T state)";
		if (!body)
			return(head + ";\n");
		return(head + "{\n" + new RouteContext().indentation(1) + codeTemplate.formatActionStatement(CopyMode.NONE) +
				name + " = state;\n}\n\n");
	}

	private String stateVarInitCode(String fileName, Vertex  v, DiagramModel model)throws CodegenException{
		
		String code = "";
			
		List<Vertex > covering = model.getRoot().getChildren(v, false);
		for (Vertex c : covering){
			if (c.getChildren().isEmpty()){
				if (c.hasRegions()){
					for (SubState s : c.getRegions()){

						if (c.equals(s.getRegion())){
							Vertex target = s.resolveChoice(s.getRoot().getRoot());
							code += "(" + fileName.toUpperCase() + "_STATEVAR_T) " + 
								target.getQualifiedName() + 
								" /* set init state of " + s.getRegionName() + 
									" */,\\\n";
						}else{
							System.out.println("Fatal Error getStateVarInitCode. Issue a bug report with a simple statediagram.model causing this problem.");
							System.exit(1);
						}
						code += stateVarInitCode(fileName, s.getRoot().getRoot(), s);
					}
				}
				continue;
			}
				
			Vertex real = model.resolveChoice(c);
			
			code += "(" + fileName.toUpperCase() + "_STATEVAR_T) " + 
								real.getQualifiedName() + 
										" /* set init state of " + c.getQualifiedName() + 
													" */,\\\n";
			code += stateVarInitCode(fileName, c, model);
		}
		return(code);
	}

	private String stateIsInPrototypes(RouteContext writer, int indent, String fileName, DiagramModel model, CodeTemplate codeTemplate){
		String result = "";
		CodegenConfig config = CodegenConfig.getInstance();
		for (Vertex s : model.getRoot().getVisibleStates()){
			
			String helper = "";
			if (s.isInitial())
				continue;
			
			helper = writer.indentation(indent) + config.getBoolType() + " " + fileName + 
			"IsIn" + s.getName() + "(" + instanceParamDecl(fileName, codeTemplate, false, true) + ");\n";
		
			result = result + helper;
			if (s.hasRegions()){
				for (SubState nextS : s.getRegions()){
					result = result + stateIsInPrototypes(writer, indent, fileName, nextS, codeTemplate);
				}
			}
		}
		return(result);
	}
	
	private String changeStatePrefix(){
		
		return( CodegenConfig.getInstance().getConfig().getProperty("ChangeStateFunctionPrefixHeader") + " ");
		
	}
	
	private String resetHistoryPrototypes(RouteContext writer, int indent, String fileName, Vertex node, DiagramModel model, CodeTemplate codeTemplate){
		
		String result = "";
		List<Vertex > covering = model.getRoot().getChildren(node, false);
		for (Vertex v : covering){
			
			if (v.getChildren().isEmpty())
				continue;
			
			String helper =  result + writer.indentation(indent) + "void " + fileName + "ResetHistory" + v.getName() + "(" +
			instanceParamDecl(fileName, codeTemplate, true, true)  + ");\n";
			result = helper + resetHistoryPrototypes(writer, indent, fileName, v, model, codeTemplate);
		}
		return(result);
	}
	
	private String instanceDataParam(String fileName, boolean comma, CodeTemplate codeTemplate){

		if (CodegenConfig.getInstance().isUseInstancePointer()){
			String result = fileName.toUpperCase() + "_INSTANCEDATA_T *" + codeTemplate.getHelperBlock();
			if (comma){
				result += ", ";
			}				
			return(result);
		}else{
			return("");
		}
	}
	
}
