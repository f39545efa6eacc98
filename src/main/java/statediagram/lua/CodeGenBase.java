package statediagram.lua;

import java.io.FileWriter;
import java.util.Iterator;
import java.util.List;

import codegen.CodegenConfig;
import codegen.CodegenException;
import statediagram.generator.RouteContext;
import statediagram.generator.StateMachineCodeGenerator;
import statediagram.model.DiagramModel;
import statediagram.model.SubState;
import statediagram.model.Vertex;

public class CodeGenBase extends StateMachineCodeGenerator {

	LuaCodeTemplate luaSyntax = new LuaCodeTemplate();;

	public CodeGenBase(DiagramModel machine, String sourceName) {
		super(machine, sourceName);
	}

	public void generate(String machineNameArg, FileWriter fw,
			String sourceFileName, DiagramModel machine) throws CodegenException {

		final int baseIt = 0;
		writer = fw;
		sourceName = sourceFileName;

		String version = CodegenConfig.getInstance().getVersion();

		String moduleName = machineNameArg;

		RouteContext writer = new RouteContext();
		writer.setWriter(fw);
		RouteContext.setPrefix(moduleName);

		writeCopyright(writer, luaSyntax);
		writer.writeLine(luaSyntax.getEndMarker() + " This file is generated from " + sourceFileName + " - do not edit manually " + luaSyntax.getIncludeBlock());
		writer.writeLine(luaSyntax.getEndMarker() + " Generated on: " + CodegenConfig.getInstance().getFileHeaderDate() + version + luaSyntax.getIncludeBlock() + "\n\n");
		if (machine.hasNote())
			writer.writeLine(machine.getNote());

		writer.writeLine("");

			writeConstructor(writer, baseIt + 0, machine);

			writer.writeLine("");

			writer.writeLine("");
			writer.writeLine(writer.indentation(baseIt + 0) + "function " + moduleName + ":"  + "processEvent" + "(Event)");
			writer.writeLine("");
			writer.writeLine(writer.indentation(baseIt + 1) + "local evConsumed=0;");
			writer.writeLine("");
			writer.writeLine(writer.indentation(baseIt + 1) + "if self.init==false then");
			writer.writeLine(writer.indentation(baseIt + 2) + "-- call on entry code of default states '''");
			
			writer.writeLine( writer.indentText( buildEntryCode(machine.getRoot().getRoot(),
					machine, 0), baseIt + 2, false ));

			writer.writeLine(writer.indentation(baseIt + 2) + "self.init=true;");
			writer.writeLine(writer.indentation(baseIt + 1) + "end");
			
			writer.writeLine("");
			if (machine.hasDescription()) {
				writer.writeLine(writer.indentation(baseIt + 1) + "-- action code");
				writer.writeLine(writer.indentText(machine.getDescription(), baseIt + 1, false));
				writer.writeLine("");
			}
			
			super.writeStateFunction(writer, sourceFileName, baseIt + 0, machine);
			writer.writeLine("");
			if (machine.hasName()) {
				
				String callbackCode = machine.getName();
				writer.writeLine("");
				writer.writeLine(writer.indentation(2) + "-- Post Action Code ");
				writer.writeRaw( writer.indentText(callbackCode, 2, false));
				writer.writeLine("");
			}
			writer.writeLine("");
			writer.writeLine("");
			writer.writeLine(writer.indentation(baseIt + 1) + "return evConsumed;");
			
			// ProcessEvent end
			
			writer.writeLine("end");
			writer.writeLine("");
		
			LuaTypeMapper mapper = new LuaTypeMapper();
			writeRegionCode(machineNameArg, sourceFileName, machine, luaSyntax, mapper, writer, baseIt + 0);
			writer.writeLine("");
			writer.writeLine("return " + machineNameArg);

	}

	private void writeStates(RouteContext syntax, int indentDepth,
			DiagramModel machine) {
		syntax.writeLine(syntax.indentation(indentDepth + 1) + "-- machine states");
		syntax.writeLine(syntax.indentation(indentDepth + 1) + "new_inst.states = {");
		for (Vertex theState : machine.getAllNodes(true)) {
			if (theState.getName() == null)
				continue;
			syntax.writeLine(syntax.indentation(indentDepth + 2) + theState.getName() + "=\""+ theState.getName() + "\",");
		}
		syntax.writeRaw(syntax.indentation(indentDepth + 2) + "__UNKNOWN_STATE__=\"__UNKNOWN_STATE__\"\n");
		syntax.writeRaw(syntax.indentation(indentDepth + 1) + "}");
	}
	
	private void writeEvents(RouteContext syntax, int indentDepth, DiagramModel model) {
		Iterator<String> events;
		String event;
		boolean foundNoMsg = false;
		events = collectEventNames(model).iterator();
		syntax.writeLine(syntax.indentation(indentDepth) + "-- machine events");
		syntax.writeLine(syntax.indentation(indentDepth) + "new_inst.events = {");
		while (events.hasNext()) {
			event = events.next();
			if (event.compareTo(machineName.toUpperCase() + "_NO_MSG") == 0)
				foundNoMsg = true;
			syntax.writeLine(syntax.indentation(indentDepth + 1) + event + "=\""+ event + "\",");
		}

		if (foundNoMsg == false) {
			event = machineName.toUpperCase() + "_NO_MSG";
			syntax.writeLine(syntax.indentation(indentDepth + 1) + event + "=\""+ event + "\"");
		}

		 syntax.writeLine(syntax.indentation(indentDepth) + "}\n");
	}
	
	public String buildInitStates(String prefix, Vertex state, DiagramModel machine) throws CodegenException {
		List<Vertex> initStates;
		String result = "";
		initStates = machine.getRoot().getChildren( state,false );
		for (Vertex initState : initStates) {
			if (!initState.getChildren().isEmpty()) {
				Vertex resolvedTarget = machine.resolveChoice(initState);
				result += "new_inst." + luaSyntax.getStateVarName() + initState.getName() + " = new_inst.states." + resolvedTarget.getName() + " -- set init state of " +  initState.getName() + " \n";
				result += buildInitStates(prefix, initState, machine);
			} else {
				if ( initState.hasRegions() ) {
					for (SubState subState : initState.getRegions()) {
						if (initState.equals(subState.getRegion())) {
							result += "new_inst."
									+ luaSyntax.getStateVarName()
									+ subState.getRegionName()
									+ " = new_inst.states."
									+ subState.resolveChoice(subState.getRoot().getRoot()).getName() + " -- set init state of "
									+ subState.getRegionName() + "\n";
					
						} else {
							System.out.println("Fatal Error getStateVariables. Issue a bug report with a simple statediagram.model causing this problem.");
							System.exit(1);
						}
						result += buildInitStates(prefix, subState.getRoot().getRoot(), subState);
					}
				}
			}
		}
		return result;
	}
	
	private void writeConstructor(RouteContext syntax, int indentDepth, DiagramModel model) throws CodegenException {

		syntax.writeLine("");
		syntax.writeLine(syntax.indentation(indentDepth + 0) + machineName + " = {}");
		syntax.writeLine(syntax.indentation(indentDepth + 0) + machineName + ".__index = " + machineName);
		syntax.writeLine("");
		syntax.writeLine("");
		syntax.writeLine(syntax.indentation(indentDepth + 0) + "function " + machineName + ":new()");
		syntax.writeLine(syntax.indentation(indentDepth + 1) + "local new_inst = {}");
		syntax.writeLine(syntax.indentation(indentDepth + 1) + "setmetatable( new_inst, " + machineName + ")");
		syntax.writeLine("");

		this.writeStates(syntax, indentDepth, model);
		syntax.writeLine("");
		syntax.writeLine("");
		this.writeEvents(syntax, indentDepth + 1, model);


		syntax.writeLine(syntax.indentation(indentDepth + 1) + "-- Set state vars to default states");

		syntax.writeLine(syntax.indentation(indentDepth + 1) + "new_inst." + luaSyntax.getStateVarName() + " = new_inst.states." + model.resolveChoice(model.getRoot().getRoot()).getName());
		syntax.writeRaw( syntax.indentText( 
				buildInitStates(machineName, model.getRoot().getRoot(),model), indentDepth + 1, false));
		syntax.writeLine("");
		syntax.writeLine(syntax.indentation( indentDepth + 1) + "new_inst.init=false");
		syntax.writeLine(syntax.indentation(indentDepth + 1) + "return new_inst");
		syntax.writeLine(syntax.indentation(indentDepth) + "end");
		

	}


	
	
}
