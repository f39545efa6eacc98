package statediagram.swift;

import java.io.FileWriter;
import java.util.Iterator;
import java.util.List;

import text.CodeIndenter;
import codegen.CodegenConfig;
import codegen.CodegenException;
import statediagram.generator.CodeTemplate;
import statediagram.generator.RouteContext;
import statediagram.generator.StateMachineCodeGenerator;
import statediagram.generator.TypeMapper;
import statediagram.model.DiagramModel;
import statediagram.model.SubState;
import statediagram.model.Vertex;

public class SwiftMachineWriter extends StateMachineCodeGenerator {

    public SwiftMachineWriter(DiagramModel model, String fileName) {
        super(model, fileName);
    }


    public void generate(String machineName, FileWriter outputWriter, String sourceFile, DiagramModel statemachine) {
        this.writer = outputWriter;
        this.sourceName = sourceFile;
        int indent = 0;
        CodeTemplate format = new SwiftSyntax();
        TypeMapper writer = new SwiftEvConsumedBuilder();
        String version = CodegenConfig.getInstance().getVersion();
        RouteContext formatter = new RouteContext();
        formatter.setWriter(outputWriter);
        CodeIndenter.setPrefix(machineName);
        writeCopyright(formatter, format);
        formatter.writeLine(format.getEndMarker() + " This file is generated from " + sourceFile + " - do not edit manually " + format.getIncludeBlock());
        formatter.writeLine(format.getEndMarker() + " Generated on: " + CodegenConfig.getInstance().getFileHeaderDate() + version + " */\n\n");
        if (statemachine.hasNote()) {
            formatter.writeLine(statemachine.getNote());
        } else {
            formatter.writeLine("/* No includes defined in UML model */");
        }
        formatter.writeLine("");

        //Base class for statemachine
         boolean baseClass = false;
        if (!CodegenConfig.getInstance().getBaseClassMachine().isEmpty()) {
            baseClass = true;
        }

        if (CodegenConfig.getInstance().isPending()) {
            try {
                formatter.writeLine(buildDotGraphComment(statemachine));
            } catch (Exception dotex) {
                formatter.writeLine("/* Error - could not create dot representation of the machine */");
            }
        }
        try {
            formatter.writeLine("");
            if (baseClass) {
                formatter.writeLine(formatter.indentation(indent) + "class " + machineName + " : " + CodegenConfig.getInstance().getBaseClassMachine());
            } else {
                formatter.writeLine(formatter.indentation(indent) + "class " + machineName);

            }
            formatter.writeLine(formatter.indentation(indent) + "{");
            formatter.writeLine("");
            indent++;
            writeStates(formatter,indent,statemachine);
            writeEvents(formatter, indent, statemachine);

            writeStateVarsStruct(formatter,indent,statemachine);

            formatter.writeLine("");
            formatter.writeLine(formatter.indentation(indent) + "// flag if initialized");
            formatter.writeLine(formatter.indentation(indent) + "var initialized : Bool = false");
            formatter.writeLine("");
            formatter.writeLine(formatter.indentation(indent) + "// state vars and copy of state vars");
            formatter.writeLine(formatter.indentation(indent) + "var stateVars : StateVars = StateVars()");
            formatter.writeLine(formatter.indentation(indent) + "var stateVarsCopy : StateVars = StateVars()");

            formatter.writeLine("");
            formatter.writeLine("");
            //write Reset method
            formatter.writeLine(formatter.indentation(indent) + "// Reset method. Allows to reset the machine into init state");
            writeReset(formatter, indent, machineName,statemachine);
            formatter.writeLine("");
            formatter.writeLine(formatter.indentation(indent) + "// State machine event handler");
            formatter.writeLine(formatter.indentation(indent) + "func processEvent( " + CodegenConfig.getInstance().getSwiftEventHandlerParameters() + " ) -> Int {"); // signature and opening paren

            formatter.writeLine("");
            formatter.writeLine(formatter.indentation(indent + 1) + format.getTypedName(null, null));
            formatter.writeLine("");

            //add additional statements
            formatter.writeLine(formatter.indentText(CodegenConfig.getInstance().getConfig().getProperty("AdditionalLocalMachineVars"),1, false));

            formatter.writeLine("");
            //create a working copy of the statevar
            formatter.writeLine(formatter.indentation(indent + 1) + "//Create copy of statevar");
            formatter.writeLine(formatter.indentation(indent + 1) + "stateVarsCopy = stateVars");
            formatter.writeLine("");
            if (statemachine.hasDescription()) {
                formatter.writeLine(formatter.indentation(indent + 1) + "// action code");
                formatter.writeLine(formatter.indentText(statemachine.getDescription(),indent + 1, false));
                formatter.writeLine("");
            }

            super.writeStateFunction(formatter, sourceFile, indent+1, statemachine);

            formatter.writeLine("");

            if (statemachine.hasName()) {
                String postAction= statemachine.getName();
                formatter.writeLine("");
                formatter.writeLine(formatter.indentation(indent + 1) + "// Post Action Code");
                formatter.writeRaw(formatter.indentText(postAction,1, false));
                formatter.writeLine("");
            }

            formatter.writeLine(formatter.indentation(indent + 1) + "// Copy state variables back");
            formatter.writeLine(formatter.indentation(indent + 1) + "stateVars = stateVarsCopy");

            formatter.writeLine("");
            formatter.writeLine(formatter.indentation(indent + 1) + "return evConsumed");
            formatter.writeLine(formatter.indentation(indent) + "} // end processEvent");
            formatter.writeLine("");
            //write the event handler for a region
            writeRegionCode(machineName, sourceFile,statemachine, format,writer,formatter,indent);
            formatter.writeLine("}");
        } catch (Exception e) {
            System.out.println("Internal error creating the swift machine class. Please create a bug report.");
            e.printStackTrace();
        }
    }

    private void writeReset(RouteContext formatter, int indent, String machineName,DiagramModel statemachine) throws CodegenException {
        formatter.writeLine(formatter.indentation(indent)  + "func reset(){");
        formatter.writeLine(formatter.indentation(indent+1)  + "//Set copy of vars to default states");
        formatter.writeLine(formatter.indentation(indent+1)  + "stateVarsCopy = StateVars()");
        formatter.writeLine(formatter.indentation(indent+1)  + "// Set state vars to default states");
        formatter.writeLine(formatter.indentation(indent+1)  + "stateVars = StateVars()");
        formatter.writeLine("");
        String addInit = buildEntryCode(statemachine.getRoot().getRoot(),statemachine,0);
        if (addInit.length() !=0) {
            formatter.writeLine(formatter.indentation(indent+1)  + "// Initialize code from default states");
            formatter.writeLine(formatter.indentText(addInit, 2, false));
        }
        formatter.writeLine(formatter.indentation(indent)  +"}" );
    }

    private void writeStateVarsStruct(CodeIndenter formatter, int indent, DiagramModel statemachine) throws CodegenException {
        formatter.writeLine(formatter.indentation(indent) + "// State variables");
        formatter.writeLine(formatter.indentation(indent) + "struct StateVars {");
        writeStateVar(machineName, statemachine, indent, formatter);
        formatter.writeLine(formatter.indentation(indent) + "}");
    }

    private void writeStateVar(String machineWalker, DiagramModel statemachine, int indent, CodeIndenter formatter) throws CodegenException {
        formatter.writeLine(formatter.indentation(indent + 1) + "var " + syntax.getStateVarName() + " : States" + " = ." + statemachine.resolveChoice(statemachine.getRoot().getRoot()).getName() + ";");
        formatter.writeRaw(formatter.indentText(buildStateVarInit(machineWalker, statemachine.getRoot().getRoot(), statemachine,"var ", " : States"), indent + 1, false));
    }

    public String buildStateVarInit(String machineWalker, Vertex initial, DiagramModel statemachine,String prefix,String suffix) throws CodegenException {
        String code = "";
        for (Vertex state : statemachine.getRoot().getChildren(initial, false)) {
            if (!state.getChildren().isEmpty()) {
                Vertex realInitialState = statemachine.resolveChoice(state);
                code = code +prefix + syntax.getStateVarName() + state.getName() + suffix +  " = ." + realInitialState.getName() + "; /* set init state of " + state.getName() + " */ \n";
                code = code + buildStateVarInit(machineWalker, state, statemachine,prefix,suffix);
            } else if (state.hasRegions()) {
                //support multiple regions
                for (SubState region : state.getRegions()) {
                    if (state.equals(region.getRegion())) {
                        code = code + prefix +syntax.getStateVarName() + region.getRegionName() + suffix +  " = ." + region.resolveChoice(region.getRoot().getRoot()).getName() + "; /* set init state of " + region.getRegionName() + "; */\n";
                        code = code + buildStateVarInit(machineWalker, region.getRoot().getRoot(), region,prefix,suffix);
                    } else {
                        System.out.println("Fatal Error getStateVariables. Issue a bug report with a simple statediagram.model causing this problem.");
                        System.exit(1);
                    }
                }
            }
        }
        return code;
    }

    private void writeStates(RouteContext formatter, int indent, DiagramModel statemachine) {

        List<Vertex> states = statemachine.getAllNodes(true);
        formatter.writeLine(formatter.indentation(indent) + "enum States : Int {");
        boolean first = true;
        for (Vertex vertex : states) {
            if (vertex.getName() != null) {
                if (first) {
                    first = false;
                    formatter.writeRaw(formatter.indentation(indent + 1) + "case " + vertex.getName() + ", ");
                } else {
                    formatter.writeRaw(vertex.getName() + ", ");
                }
            }
        }
        formatter.writeLine("__" + machineName.toUpperCase() +  "_LAST_STATE__");
        formatter.writeLine("");
        formatter.writeLine(formatter.indentation(indent + 1) + "func getNameFromState() -> String {");
        formatter.writeLine(formatter.indentation(indent + 2) + "switch self {");
        for (Vertex vertex : states) {
            if (vertex.getName() != null) {
                formatter.writeLine(formatter.indentation(indent + 3) + "case ." + vertex.getName() + ":");
                formatter.writeLine(formatter.indentation(indent + 4) + "return \"" + vertex.getName() + "\"");
            }
        }
        formatter.writeLine(formatter.indentation(indent + 3) + "default:");
        formatter.writeLine(formatter.indentation(indent + 4)  + "return \"__" + machineName.toUpperCase()  + "_LAST_STATE__\"");
        formatter.writeLine(formatter.indentation(indent + 2) + "}");
        formatter.writeLine(formatter.indentation(indent + 1) + "}");
        formatter.writeLine(formatter.indentation(indent) + "}");
        formatter.writeLine("");

    }

    private void writeEvents(RouteContext formatter, int indent, DiagramModel statemachine) {
        boolean hasFoundHTMLBC=false;
        Iterator<String> eventNameIterator = collectEventNames(statemachine).iterator();

        formatter.writeLine(formatter.indentation(indent) + "enum Events : Int {");
        boolean first = true;
        while (eventNameIterator.hasNext()) {
            String event = eventNameIterator.next();
            if (event.compareTo(machineName.toUpperCase() + "_NO_MSG") == 0) {
                hasFoundHTMLBC = true;
            }
            if (first) {
                first = false;
                formatter.writeRaw(formatter.indentation(indent + 1) + "case " + event);
            } else {
                formatter.writeRaw(", " + event);
            }

        }
        if (!hasFoundHTMLBC) {
            formatter.writeLine((first ? formatter.indentation(indent + 1) + "case " : ", ") + machineName.toUpperCase() + "_NO_MSG");
        }
        formatter.writeLine("");
        //get the function which returns the event as a string
        Iterator<String> eventName = collectEventNames(statemachine).iterator();
        formatter.writeLine(formatter.indentation(indent + 1) + "func getNameFromEvent() -> String {");
        formatter.writeLine(formatter.indentation(indent + 2) + "switch self {");
        while (eventName.hasNext()) {
            String event = eventName.next();
            formatter.writeLine(formatter.indentation(indent + 3) + "case ." + event + ":");
            formatter.writeLine(formatter.indentation(indent + 4) + "return \"" + event + "\"");

        }
        formatter.writeLine(formatter.indentation(indent + 3) + "default:");
        formatter.writeLine(formatter.indentation(indent + 4)  + "return \"" + machineName.toUpperCase()  + "_NO_MSG\"");
        formatter.writeLine(formatter.indentation(indent + 2) + "}");
        formatter.writeLine(formatter.indentation(indent + 1) + "}");
        formatter.writeLine(formatter.indentation(indent) + "}\n");

    }

    @Override
    protected String regionSignature(String id, CodeTemplate tool, SubState selectedSubstate, boolean needsFinalModifier){
        return "func "+id + selectedSubstate.getRegionName() + "(" + tool.getEdgeGuard(id, selectedSubstate) + ") -> Int ";

    }


}
