package statediagram.conditions;

import java.io.FileWriter;
import java.util.Iterator;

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
import statediagram.parser.Attribute2;

public class RustGenerator extends StateMachineCodeGenerator {

    RustTemplates templates;

    public RustGenerator(DiagramModel model, String initialTarget) {
        super(model, initialTarget);
        templates = new RustTemplates(initialTarget);
    }

    public void generate(String refersTo, FileWriter writer1, String originalFile, DiagramModel model) throws CodegenException {
        this.writer = writer1;
        sourceName = originalFile;
        final int indentLevel = 0;
        String version = CodegenConfig.getInstance().getVersion();

        RouteContext buf = new RouteContext();

        buf.setWriter(writer);

        CodeIndenter.setMachineName(refersTo);

        writeCopyright(buf, templates);

        // write buf file header
        buf.appendLine(templates.getEndMarker() + " This file is generated from " + originalFile + " - do not edit manually " + templates.getIncludeBlock());
        buf.appendLine(templates.getEndMarker() + " Generated on: " + CodegenConfig.getInstance().getFileHeaderDate() + version + templates.getIncludeBlock() + "\n\n");

        // note
        if (model.hasNote()) {
            buf.appendLine(model.getNote());
            buf.appendLine("");
        }

        // states
        buf.appendLine("use std::fmt;");
        buf.appendLine("");
        buf.appendLine("");
        writeStatesEnum(buf, indentLevel, model);
        buf.appendLine("");

        //display core state enum
        buf.appendLine("");
        writeStatesDisplay(buf, indentLevel, model);

        // events
        buf.appendLine("");
        buf.appendLine("");
        writeEventsEnum(buf, indentLevel, model);
        buf.appendLine("");

        //display events
        writeEventsDisplay(buf, indentLevel, model);

        buf.appendLine("");
        buf.appendLine("");

        // state machine macro
        writeMacro(refersTo, originalFile, model, indentLevel, templates, buf, false);

    }

    // write init function
    private void writeInitialize(RouteContext buf, int indentLevel, String tag, DiagramModel model) throws CodegenException {

        buf.appendLine(buf.indent(indentLevel) + "pub fn initialize(&mut self, data:$data_t, timer_service:$timer_service_t){");
        buf.appendLine(buf.indent(indentLevel + 1) + "self.is_init = true;");

        String entryCode = buildEntryCode(model.getRoot().getTopVertex(), model, 0);

        buf.appendLine("\n");
        if (entryCode.length() != 0) {
            buf.appendLine(buf.indentBlock(entryCode, indentLevel + 1, false));
        }
        buf.appendLine(buf.indent(indentLevel) + "}");
    }


    private void writeMacro(String refersTo, String originalFile, DiagramModel model, int indentLevel, RustTemplates templates, RouteContext buf, boolean addTrace) throws CodegenException {

        // begin of macro definition
        buf.appendLine(buf.indent(indentLevel) + "#[macro_export]");
        buf.appendLine(buf.indent(indentLevel) + "macro_rules! def_fsm{");
        buf.appendLine(buf.indent(indentLevel + 1) + "($data_t:ty , $timer_service_t:ty $(,$element:ident: $ty:ty = $ex:expr)*) => {");
        buf.appendLine("");

        //struct
        writeStruct(buf, indentLevel + 1, model);
        buf.appendLine("");

        //implement default
        writeDefault(buf, indentLevel + 1, model);

        //implement FSM
        buf.appendLine("");
        buf.appendLine(buf.indent(indentLevel + 1) + "impl " + refersTo + "{");
        buf.appendLine(buf.indent(indentLevel + 2) + "pub fn handle_event(&mut self, ev: " + refersTo + "Events,");
        buf.appendLine(buf.indent(indentLevel + 3) + "data:$data_t, timer_service:$timer_service_t");
        buf.appendLine(buf.indent(indentLevel + 3) + ") -> usize {");
        buf.appendLine("");
        buf.appendLine("");
        buf.appendLine(buf.indent(indentLevel + 3) + "let ev_consumed : usize;");
        buf.appendLine("");

        //all the code to create a clone of statevar
        buf.appendLine(buf.indent(indentLevel + 3) + "// Create copy of statevar");
        buf.appendLine(buf.indent(indentLevel + 3) + "let mut fsm_clone : " + refersTo + " = self.clone();");
        buf.appendLine("");
        buf.appendLine(buf.indent(indentLevel + 3) + "if self.is_init == false {");
        buf.appendLine(buf.indent(indentLevel + 4) + "fsm_clone.is_init = true;");
        buf.appendLine(buf.indent(indentLevel + 4) + "fsm_clone.initialize(data, timer_service);");
        buf.appendLine(buf.indent(indentLevel + 3) + "}");

        //description if available
        if (model.hasDescription()) {
            buf.appendLine("");
            buf.appendLine(buf.indent(indentLevel + 3) + "// Action code");
            buf.appendLine(buf.indentBlock(model.getDescription(), indentLevel + 3, false));
            buf.appendLine("");
        }

        buf.appendLine(buf.indent(indentLevel + 3) + "ev_consumed = fsm_clone." + lowerFirst(refersTo) + "_main_machine(ev, data, timer_service);");
        buf.appendLine("");
        buf.appendLine(buf.indent(indentLevel + 3) + "// Copy state variables back");
        buf.appendLine(buf.indent(indentLevel + 3) + "*self = fsm_clone;");
        buf.appendLine("");
        if (model.hasName()) {
            String condition = model.getName();

            buf.appendLine("");
            buf.appendLine(buf.indent(indentLevel + 3) + "// Post action code");
            buf.appendBlock(buf.indentBlock(condition, indentLevel + 1, false));
            buf.appendLine("");
            buf.appendLine("");
        }
        buf.appendLine(buf.indent(indentLevel + 3) + "return ev_consumed;");
        buf.appendLine(buf.indent(indentLevel + 2) + "}");

        //all regions
        writeRegions(refersTo, originalFile, model, templates, new EventConsumedWriter(), buf, indentLevel + 2);
        writeInitialize(buf, indentLevel + 2, refersTo, model);


        // Add the top level state machine
        buf.appendLine("");
        buf.appendLine("");
        writeMainMachine(refersTo, originalFile, model, templates, buf, indentLevel + 2);

        buf.appendLine("");
        buf.appendLine("");
        buf.appendLine(buf.indent(indentLevel + 1) + "}");
        buf.appendLine(buf.indent(indentLevel) + "};");
        buf.appendLine(buf.indent(indentLevel) + "}");
        buf.appendLine("");
        buf.appendLine("");
    }


    public void writeMainMachine(String refersTo, String originalFile, DiagramModel model, CodeTemplate templates, RouteContext buf, int indentLevel) throws CodegenException {
        buf.appendLine(buf.indent(indentLevel) + "fn " + lowerFirst(refersTo) + "_main_machine(&mut self, ev: " + refersTo + "Events,");
        buf.appendLine(buf.indent(indentLevel + 1) + "data:$data_t, timer_service:$timer_service_t) -> usize {");
        buf.appendLine("");
        buf.appendLine("");
        buf.appendLine(buf.indent(indentLevel + 1) + "let mut ev_consumed : usize = 0;");
        buf.appendLine("");
        super.writeStateFunction(buf, originalFile, indentLevel + 1, model);
        buf.appendLine(buf.indent(indentLevel + 1) + "return ev_consumed;");
        buf.appendLine(buf.indent(indentLevel) + "}");
    }

    public void writeRegions(String refersTo, String originalFile, DiagramModel model, CodeTemplate templates, TypeMapper eventTemplates, RouteContext buf, int indentLevel) throws CodegenException {
        buf.appendLine("");
        buf.appendLine("");
        for (SubState subState : model.getStates()) {
            buf.appendLine("");
            buf.appendLine("");
            buf.appendLine(buf.indent(indentLevel) + templates.getEndMarker() + " Region code for state " + subState.getRegionName() + templates.getIncludeBlock());
            buf.appendLine("");
            buf.appendLine(buf.indent(indentLevel) + "fn " + lowerFirst(refersTo) + "_" + lowerFirst(subState.getRegionName()) + "(&mut self, ev: " + refersTo + "Events,");
            buf.appendLine(buf.indent(indentLevel + 1) + "data:$data_t, timer_service:$timer_service_t) -> usize {");
            buf.appendLine("");
            buf.appendLine(buf.indent(indentLevel + 1) + "let mut ev_consumed : usize = 0;");

            //generate the region's state function code
            writeStateFunction(buf, originalFile, indentLevel + 1, subState);

            buf.appendLine("");
            buf.appendLine(buf.indent(indentLevel + 1) + "return ev_consumed;");
            buf.appendLine(buf.indent(indentLevel) + templates.getBodySeparator());
            buf.appendLine("");
            buf.appendLine("");
        }
    }

    private void writeEventsEnum(RouteContext buf, int indentLevel, DiagramModel model) {

        boolean hasNoMsg = false;
        Iterator iterator = collectEventNames(model).iterator();
        //write preable
        buf.appendLine(buf.indent(indentLevel) + "/// Events that can be sent to the state machine\n#[derive(Debug,PartialEq,Copy,Clone)]");
        buf.appendLine(buf.indent(indentLevel) + "pub enum " + machineName + "Events {");

        while (iterator.hasNext()) {
            String eventName = (String) iterator.next();
            if (eventName.compareTo(machineName + "NoMsg") == 0) {
                hasNoMsg = true;
            }
            buf.appendLine(buf.indent(indentLevel + 1) + eventName + ",");
        }

        //add NoMsg if not already present
        if (!hasNoMsg) {
            String eventName = machineName + "NoMsg";
            buf.appendLine(buf.indent(indentLevel + 1) + eventName + ",");
        }

        buf.appendLine(buf.indent(indentLevel) + "}\n");
    }

    private void writeEventsDisplay(RouteContext buf, int indentLevel, DiagramModel model) {

        boolean hasNoMsg = false;
        Iterator iterator = collectEventNames(model).iterator();
        //write preable
        buf.appendLine(buf.indent(indentLevel) + "impl fmt::Display for " + machineName + "Events {");
        buf.appendLine(buf.indent(indentLevel + 1) + "fn fmt(&self, f: &mut fmt::Formatter) -> fmt::Result {");
        buf.appendLine(buf.indent(indentLevel + 2) + "match *self {");

        while (iterator.hasNext()) {
            String eventName = (String) iterator.next();
            if (eventName.compareTo(machineName + "NoMsg") == 0) {
                hasNoMsg = true;
            }
            buf.appendLine(buf.indent(indentLevel + 3) + machineName + "Events::" + eventName + " => write!(f, \"" + eventName + "\"),");
        }

        //add NoMsg if not already present
        if (!hasNoMsg) {
            String eventName = machineName + "NoMsg";
            buf.appendLine(buf.indent(indentLevel + 3) + machineName + "Events::" + eventName + " => write!(f, \"" + eventName + "\"),");
        }

        buf.appendLine(buf.indent(indentLevel + 2) + "}");
        buf.appendLine(buf.indent(indentLevel + 1) + "}");
        buf.appendLine(buf.indent(indentLevel) + "}");
    }

    private void writeStatesDisplay(RouteContext buf, int indentLevel, DiagramModel model) {
        buf.appendLine(buf.indent(indentLevel) + "impl fmt::Display for " + machineName + "States {");
        buf.appendLine(buf.indent(indentLevel + 1) + "fn fmt(&self, f: &mut fmt::Formatter) -> fmt::Result {");
        buf.appendLine(buf.indent(indentLevel + 2) + "match *self {");

        Iterator iterator = model.getAllNodes(true).iterator();
        while (iterator.hasNext()) {
            Vertex state = (Vertex) iterator.next();
            if (state.getName() != null) {
                buf.appendLine(buf.indent(indentLevel + 3) + machineName + "States::" + state.getName() + " => write!(f, \"" + state.getName() + "\"),");
            }
        }
        buf.appendLine(buf.indent(indentLevel + 2) + "}");
        buf.appendLine(buf.indent(indentLevel + 1) + "}");
        buf.appendLine(buf.indent(indentLevel) + "}");
    }

    private void writeStatesEnum(RouteContext buf, int indentLevel, DiagramModel model) {
        //write preable
        buf.appendLine(buf.indent(indentLevel) + "/// States in which the state machine can be\n" +
                "#[derive(Debug,PartialEq,Copy,Clone)]");
        buf.appendLine(buf.indent(indentLevel) + "pub enum " + machineName + "States{");

        //write states
        Iterator iterator = model.getAllNodes(true).iterator();
        while (iterator.hasNext()) {
            Vertex state = (Vertex) iterator.next();

            if (state.getName() != null) {
                buf.appendLine(buf.indent(indentLevel + 1) + state.getName() + ",");
            }
        }
        buf.appendBlock(buf.indent(indentLevel) + "}");
    }

    public void writeStruct(RouteContext buf, int indentLevel, DiagramModel model) {

        buf.appendLine(buf.indentBlock("/* State machine struct\n" +
                " * is_init flag indicates whether the machine event handler was called the first time \n * " +
                templates.getStateVarName() + " is the top level state variable \n" +
                " * StateXXX are the state variables for hierachical or regions \n */", indentLevel, false));
        buf.appendLine(buf.indent(indentLevel) + "#[derive(Debug,Copy,Clone)]");
        buf.appendLine(buf.indent(indentLevel) + "pub struct " + machineName + " {");
        buf.appendLine(buf.indent(indentLevel + 1) + "pub is_init: bool,");
        //top level state variable;
        buf.appendLine(buf.indent(indentLevel + 1) + "pub " + templates.getStateVarName() + ": " + machineName + "States,");

        //write variables for hierachical substates and regions
        String local_vars = getStateVariables(machineName, model.getRoot().getTopVertex(), model, "pub ", ": " + machineName + "States,\n");
        if (local_vars.length() != 0) {
            buf.appendBlock(buf.indentBlock(local_vars, indentLevel + 1, false));
        }
        writeAttributeDecls(buf, indentLevel + 1);
        buf.appendLine(buf.indent(indentLevel) + "}");
    }

    public void writeAttributeDecls(RouteContext buf, int indentLevel) {
        buf.appendLine(buf.indent(indentLevel) + "/* Start of user defined attributes */");
        buf.appendLine(buf.indent(indentLevel) + "$($element: $ty),*");

        for (Attribute2 member : CodegenConfig.getInstance().getInstanceAttributes()) {
            buf.appendLine(buf.indent(indentLevel) + "pub " + member.variableName + " : " + member.dataType + ",");
        }
        buf.appendLine(buf.indent(indentLevel) + "/* End of user defined attributes */");
    }

    public void writeAttributeInits(RouteContext buf, int indentLevel) {
        buf.appendLine(buf.indent(indentLevel) + "/* Start of user defined attributes */");
        buf.appendLine(buf.indent(indentLevel) + " $($element: $ex),*");

        for (Attribute2 member : CodegenConfig.getInstance().getInstanceAttributes()) {
            buf.appendLine(buf.indent(indentLevel) + member.variableName + " : " + member.defaultValue + ",");
        }
        buf.appendLine(buf.indent(indentLevel) + "/* End of user defined attributes */");
    }

    public void writeDefault(RouteContext buf, int indentLevelValue, DiagramModel model) throws CodegenException {

        buf.appendLine(buf.indent(indentLevelValue) + "impl Default for " + machineName + " {");
        buf.appendLine(buf.indent(indentLevelValue + 1) + "fn default() -> Self{");
        buf.appendLine(buf.indent(indentLevelValue + 2) + machineName + " {");
        buf.appendLine(buf.indent(indentLevelValue + 3) + "is_init : false,");
        buf.appendLine(buf.indent(indentLevelValue + 3) + templates.getStateVarName() + " : "
                + machineName + "States::" + model.resolveChoice(model.getRoot().getTopVertex()).getName() + ", " +
                "/* Set init for top level state */");
        buf.appendLine(buf.indentBlock("" + getStateVarInitCode(machineName, model.getRoot().getTopVertex(), model), indentLevelValue + 3, false));
        writeAttributeInits(buf, indentLevelValue + 3);
        buf.appendLine(buf.indent(indentLevelValue + 2) + "}");

        buf.appendLine(buf.indent(indentLevelValue + 1) + "}");
        buf.appendLine(buf.indent(indentLevelValue) + "}");
    }


    private String getStateVarInitCode(String fsmName, Vertex vertex, DiagramModel model) throws CodegenException {
        String result = "";

        CodeTemplate templates = new RustTemplates(fsmName);
        for (Vertex subState : model.getRoot().getChildStates(vertex, false)) {
            //if composite state
            if (!subState.getChildren().isEmpty()) {

                Vertex initialState = model.resolveChoice(subState);

                result += templates.getStateVarName() + subState.getName() + " : " + templates.getClassHeader() +
                        initialState.getName() + ", " + "/* set init state of " + subState.getName() + " */\n";
                result += getStateVarInitCode(fsmName, subState, model);
            } else if (subState.hasRegions()) {
                for (SubState reg : subState.getRegions()) {
                    if (subState.equals(reg.getRegion())) {
                        result += templates.getStateVarName() + reg.getRegionName() + " : " + templates.getClassHeader() +
                                reg.resolveChoice(reg.getRoot().getTopVertex()).getName() + ", " +
                                "/* set init state of " + reg.getRegionName() + " */\n";

                    } else {
                        System.out.println("Fatal Error getStateVarInitCode. Issue a bug report " +
                                "with a simple statediagram.model causing this problem.");
                        System.exit(1);
                    }
                    result += getStateVarInitCode(fsmName, reg.getRoot().getTopVertex(), reg);
                }
            }
        }
        return result;
    }

    public static String lowerFirst(String in) {
        return in.substring(0, 1).toLowerCase() + in.substring(1);
    }

    public static String upperFirst(String in) {
        return in.substring(0, 1).toUpperCase() + in.substring(1);
    }

}
