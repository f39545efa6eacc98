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

        CodeIndenter.setPrefix(refersTo);

        writeCopyright(buf, templates);

        // write buf file header
        buf.writeLine(templates.getEndMarker() + " This file is generated from " + originalFile + " - do not edit manually " + templates.getIncludeBlock());
        buf.writeLine(templates.getEndMarker() + " Generated on: " + CodegenConfig.getInstance().getFileHeaderDate() + version + templates.getIncludeBlock() + "\n\n");

        // note
        if (model.hasNote()) {
            buf.writeLine(model.getNote());
            buf.writeLine("");
        }

        // states
        buf.writeLine("use std::fmt;");
        buf.writeLine("");
        buf.writeLine("");
        writeStatesEnum(buf, indentLevel, model);
        buf.writeLine("");

        //display core state enum
        buf.writeLine("");
        writeStatesDisplay(buf, indentLevel, model);

        // events
        buf.writeLine("");
        buf.writeLine("");
        writeEventsEnum(buf, indentLevel, model);
        buf.writeLine("");

        //display events
        writeEventsDisplay(buf, indentLevel, model);

        buf.writeLine("");
        buf.writeLine("");

        // state machine macro
        writeMacro(refersTo, originalFile, model, indentLevel, templates, buf, false);

    }

    // write init function
    private void writeInitialize(RouteContext buf, int indentLevel, String tag, DiagramModel model) throws CodegenException {

        buf.writeLine(buf.indentation(indentLevel) + "pub fn initialize(&mut self, data:$data_t, timer_service:$timer_service_t){");
        buf.writeLine(buf.indentation(indentLevel + 1) + "self.is_init = true;");

        String entryCode = buildEntryCode(model.getRoot().getRoot(), model, 0);

        buf.writeLine("\n");
        if (entryCode.length() != 0) {
            buf.writeLine(buf.indentText(entryCode, indentLevel + 1, false));
        }
        buf.writeLine(buf.indentation(indentLevel) + "}");
    }


    private void writeMacro(String refersTo, String originalFile, DiagramModel model, int indentLevel, RustTemplates templates, RouteContext buf, boolean addTrace) throws CodegenException {

        // begin of macro definition
        buf.writeLine(buf.indentation(indentLevel) + "#[macro_export]");
        buf.writeLine(buf.indentation(indentLevel) + "macro_rules! def_fsm{");
        buf.writeLine(buf.indentation(indentLevel + 1) + "($data_t:ty , $timer_service_t:ty $(,$element:ident: $ty:ty = $ex:expr)*) => {");
        buf.writeLine("");

        //struct
        writeStruct(buf, indentLevel + 1, model);
        buf.writeLine("");

        //implement default
        writeDefault(buf, indentLevel + 1, model);

        //implement FSM
        buf.writeLine("");
        buf.writeLine(buf.indentation(indentLevel + 1) + "impl " + refersTo + "{");
        buf.writeLine(buf.indentation(indentLevel + 2) + "pub fn handle_event(&mut self, ev: " + refersTo + "Events,");
        buf.writeLine(buf.indentation(indentLevel + 3) + "data:$data_t, timer_service:$timer_service_t");
        buf.writeLine(buf.indentation(indentLevel + 3) + ") -> usize {");
        buf.writeLine("");
        buf.writeLine("");
        buf.writeLine(buf.indentation(indentLevel + 3) + "let ev_consumed : usize;");
        buf.writeLine("");

        //all the code to create a clone of statevar
        buf.writeLine(buf.indentation(indentLevel + 3) + "// Create copy of statevar");
        buf.writeLine(buf.indentation(indentLevel + 3) + "let mut fsm_clone : " + refersTo + " = self.clone();");
        buf.writeLine("");
        buf.writeLine(buf.indentation(indentLevel + 3) + "if self.is_init == false {");
        buf.writeLine(buf.indentation(indentLevel + 4) + "fsm_clone.is_init = true;");
        buf.writeLine(buf.indentation(indentLevel + 4) + "fsm_clone.initialize(data, timer_service);");
        buf.writeLine(buf.indentation(indentLevel + 3) + "}");

        //description if available
        if (model.hasDescription()) {
            buf.writeLine("");
            buf.writeLine(buf.indentation(indentLevel + 3) + "// Action code");
            buf.writeLine(buf.indentText(model.getDescription(), indentLevel + 3, false));
            buf.writeLine("");
        }

        buf.writeLine(buf.indentation(indentLevel + 3) + "ev_consumed = fsm_clone." + lowerFirst(refersTo) + "_main_machine(ev, data, timer_service);");
        buf.writeLine("");
        buf.writeLine(buf.indentation(indentLevel + 3) + "// Copy state variables back");
        buf.writeLine(buf.indentation(indentLevel + 3) + "*self = fsm_clone;");
        buf.writeLine("");
        if (model.hasName()) {
            String condition = model.getName();

            buf.writeLine("");
            buf.writeLine(buf.indentation(indentLevel + 3) + "// Post action code");
            buf.writeRaw(buf.indentText(condition, indentLevel + 1, false));
            buf.writeLine("");
            buf.writeLine("");
        }
        buf.writeLine(buf.indentation(indentLevel + 3) + "return ev_consumed;");
        buf.writeLine(buf.indentation(indentLevel + 2) + "}");

        //all regions
        writeRegions(refersTo, originalFile, model, templates, new EventConsumedWriter(), buf, indentLevel + 2);
        writeInitialize(buf, indentLevel + 2, refersTo, model);


        // Add the top level state machine
        buf.writeLine("");
        buf.writeLine("");
        writeMainMachine(refersTo, originalFile, model, templates, buf, indentLevel + 2);

        buf.writeLine("");
        buf.writeLine("");
        buf.writeLine(buf.indentation(indentLevel + 1) + "}");
        buf.writeLine(buf.indentation(indentLevel) + "};");
        buf.writeLine(buf.indentation(indentLevel) + "}");
        buf.writeLine("");
        buf.writeLine("");
    }


    public void writeMainMachine(String refersTo, String originalFile, DiagramModel model, CodeTemplate templates, RouteContext buf, int indentLevel) throws CodegenException {
        buf.writeLine(buf.indentation(indentLevel) + "fn " + lowerFirst(refersTo) + "_main_machine(&mut self, ev: " + refersTo + "Events,");
        buf.writeLine(buf.indentation(indentLevel + 1) + "data:$data_t, timer_service:$timer_service_t) -> usize {");
        buf.writeLine("");
        buf.writeLine("");
        buf.writeLine(buf.indentation(indentLevel + 1) + "let mut ev_consumed : usize = 0;");
        buf.writeLine("");
        super.writeStateFunction(buf, originalFile, indentLevel + 1, model);
        buf.writeLine(buf.indentation(indentLevel + 1) + "return ev_consumed;");
        buf.writeLine(buf.indentation(indentLevel) + "}");
    }

    public void writeRegions(String refersTo, String originalFile, DiagramModel model, CodeTemplate templates, TypeMapper eventTemplates, RouteContext buf, int indentLevel) throws CodegenException {
        buf.writeLine("");
        buf.writeLine("");
        for (SubState subState : model.getStates()) {
            buf.writeLine("");
            buf.writeLine("");
            buf.writeLine(buf.indentation(indentLevel) + templates.getEndMarker() + " Region code for state " + subState.getRegionName() + templates.getIncludeBlock());
            buf.writeLine("");
            buf.writeLine(buf.indentation(indentLevel) + "fn " + lowerFirst(refersTo) + "_" + lowerFirst(subState.getRegionName()) + "(&mut self, ev: " + refersTo + "Events,");
            buf.writeLine(buf.indentation(indentLevel + 1) + "data:$data_t, timer_service:$timer_service_t) -> usize {");
            buf.writeLine("");
            buf.writeLine(buf.indentation(indentLevel + 1) + "let mut ev_consumed : usize = 0;");

            //generate the region's state function code
            writeRegionFunction(buf, originalFile, indentLevel + 1, subState);

            buf.writeLine("");
            buf.writeLine(buf.indentation(indentLevel + 1) + "return ev_consumed;");
            buf.writeLine(buf.indentation(indentLevel) + templates.getBodySeparator());
            buf.writeLine("");
            buf.writeLine("");
        }
    }

    private void writeEventsEnum(RouteContext buf, int indentLevel, DiagramModel model) {

        boolean hasNoMsg = false;
        Iterator iterator = collectEventNames(model).iterator();
        //write preable
        buf.writeLine(buf.indentation(indentLevel) + "/// Events that can be sent to the state machine\n#[derive(Debug,PartialEq,Copy,Clone)]");
        buf.writeLine(buf.indentation(indentLevel) + "pub enum " + machineName + "Events {");

        while (iterator.hasNext()) {
            String eventName = (String) iterator.next();
            if (eventName.compareTo(machineName + "NoMsg") == 0) {
                hasNoMsg = true;
            }
            buf.writeLine(buf.indentation(indentLevel + 1) + eventName + ",");
        }

        //add NoMsg if not already present
        if (!hasNoMsg) {
            String eventName = machineName + "NoMsg";
            buf.writeLine(buf.indentation(indentLevel + 1) + eventName + ",");
        }

        buf.writeLine(buf.indentation(indentLevel) + "}\n");
    }

    private void writeEventsDisplay(RouteContext buf, int indentLevel, DiagramModel model) {

        boolean hasNoMsg = false;
        Iterator iterator = collectEventNames(model).iterator();
        //write preable
        buf.writeLine(buf.indentation(indentLevel) + "impl fmt::Display for " + machineName + "Events {");
        buf.writeLine(buf.indentation(indentLevel + 1) + "fn fmt(&self, f: &mut fmt::Formatter) -> fmt::Result {");
        buf.writeLine(buf.indentation(indentLevel + 2) + "match *self {");

        while (iterator.hasNext()) {
            String eventName = (String) iterator.next();
            if (eventName.compareTo(machineName + "NoMsg") == 0) {
                hasNoMsg = true;
            }
            buf.writeLine(buf.indentation(indentLevel + 3) + machineName + "Events::" + eventName + " => write!(f, \"" + eventName + "\"),");
        }

        //add NoMsg if not already present
        if (!hasNoMsg) {
            String eventName = machineName + "NoMsg";
            buf.writeLine(buf.indentation(indentLevel + 3) + machineName + "Events::" + eventName + " => write!(f, \"" + eventName + "\"),");
        }

        buf.writeLine(buf.indentation(indentLevel + 2) + "}");
        buf.writeLine(buf.indentation(indentLevel + 1) + "}");
        buf.writeLine(buf.indentation(indentLevel) + "}");
    }

    private void writeStatesDisplay(RouteContext buf, int indentLevel, DiagramModel model) {
        buf.writeLine(buf.indentation(indentLevel) + "impl fmt::Display for " + machineName + "States {");
        buf.writeLine(buf.indentation(indentLevel + 1) + "fn fmt(&self, f: &mut fmt::Formatter) -> fmt::Result {");
        buf.writeLine(buf.indentation(indentLevel + 2) + "match *self {");

        Iterator iterator = model.getAllNodes(true).iterator();
        while (iterator.hasNext()) {
            Vertex state = (Vertex) iterator.next();
            if (state.getName() != null) {
                buf.writeLine(buf.indentation(indentLevel + 3) + machineName + "States::" + state.getName() + " => write!(f, \"" + state.getName() + "\"),");
            }
        }
        buf.writeLine(buf.indentation(indentLevel + 2) + "}");
        buf.writeLine(buf.indentation(indentLevel + 1) + "}");
        buf.writeLine(buf.indentation(indentLevel) + "}");
    }

    private void writeStatesEnum(RouteContext buf, int indentLevel, DiagramModel model) {
        //write preable
        buf.writeLine(buf.indentation(indentLevel) + "/// States in which the state machine can be\n" +
                "#[derive(Debug,PartialEq,Copy,Clone)]");
        buf.writeLine(buf.indentation(indentLevel) + "pub enum " + machineName + "States{");

        //write states
        Iterator iterator = model.getAllNodes(true).iterator();
        while (iterator.hasNext()) {
            Vertex state = (Vertex) iterator.next();

            if (state.getName() != null) {
                buf.writeLine(buf.indentation(indentLevel + 1) + state.getName() + ",");
            }
        }
        buf.writeRaw(buf.indentation(indentLevel) + "}");
    }

    public void writeStruct(RouteContext buf, int indentLevel, DiagramModel model) {

        buf.writeLine(buf.indentText("/* State machine struct\n" +
                " * is_init flag indicates whether the machine event handler was called the first time \n * " +
                templates.getStateVarName() + " is the top level state variable \n" +
                " * StateXXX are the state variables for hierachical or regions \n */", indentLevel, false));
        buf.writeLine(buf.indentation(indentLevel) + "#[derive(Debug,Copy,Clone)]");
        buf.writeLine(buf.indentation(indentLevel) + "pub struct " + machineName + " {");
        buf.writeLine(buf.indentation(indentLevel + 1) + "pub is_init: bool,");
        //top level state variable;
        buf.writeLine(buf.indentation(indentLevel + 1) + "pub " + templates.getStateVarName() + ": " + machineName + "States,");

        //write variables for hierachical substates and regions
        String local_vars = getStateVariables(machineName, model.getRoot().getRoot(), model, "pub ", ": " + machineName + "States,\n");
        if (local_vars.length() != 0) {
            buf.writeRaw(buf.indentText(local_vars, indentLevel + 1, false));
        }
        writeAttributeDecls(buf, indentLevel + 1);
        buf.writeLine(buf.indentation(indentLevel) + "}");
    }

    public void writeAttributeDecls(RouteContext buf, int indentLevel) {
        buf.writeLine(buf.indentation(indentLevel) + "/* Start of user defined attributes */");
        buf.writeLine(buf.indentation(indentLevel) + "$($element: $ty,)*");

        for (Attribute2 member : CodegenConfig.getInstance().getInstanceAttributes()) {
            buf.writeLine(buf.indentation(indentLevel) + "pub " + member.variableName + " : " + member.dataType + ",");
        }
        buf.writeLine(buf.indentation(indentLevel) + "/* End of user defined attributes */");
    }

    public void writeAttributeInits(RouteContext buf, int indentLevel) {
        buf.writeLine(buf.indentation(indentLevel) + "/* Start of user defined attributes */");
        buf.writeLine(buf.indentation(indentLevel) + " $($element: $ex,)*");

        for (Attribute2 member : CodegenConfig.getInstance().getInstanceAttributes()) {
            buf.writeLine(buf.indentation(indentLevel) + member.variableName + " : " + member.defaultValue + ",");
        }
        buf.writeLine(buf.indentation(indentLevel) + "/* End of user defined attributes */");
    }

    public void writeDefault(RouteContext buf, int indentLevelValue, DiagramModel model) throws CodegenException {

        buf.writeLine(buf.indentation(indentLevelValue) + "impl Default for " + machineName + " {");
        buf.writeLine(buf.indentation(indentLevelValue + 1) + "fn default() -> Self{");
        buf.writeLine(buf.indentation(indentLevelValue + 2) + machineName + " {");
        buf.writeLine(buf.indentation(indentLevelValue + 3) + "is_init : false,");
        buf.writeLine(buf.indentation(indentLevelValue + 3) + templates.getStateVarName() + " : "
                + machineName + "States::" + model.resolveChoice(model.getRoot().getRoot()).getName() + ", " +
                "/* Set init for top level state */");
        buf.writeLine(buf.indentText("" + getStateVarInitCode(machineName, model.getRoot().getRoot(), model), indentLevelValue + 3, false));
        writeAttributeInits(buf, indentLevelValue + 3);
        buf.writeLine(buf.indentation(indentLevelValue + 2) + "}");

        buf.writeLine(buf.indentation(indentLevelValue + 1) + "}");
        buf.writeLine(buf.indentation(indentLevelValue) + "}");
    }


    private String getStateVarInitCode(String fsmName, Vertex vertex, DiagramModel model) throws CodegenException {
        String result = "";

        CodeTemplate templates = new RustTemplates(fsmName);
        for (Vertex subState : model.getRoot().getChildren(vertex, false)) {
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
                                reg.resolveChoice(reg.getRoot().getRoot()).getName() + ", " +
                                "/* set init state of " + reg.getRegionName() + " */\n";

                    } else {
                        System.out.println("Fatal Error getStateVarInitCode. Issue a bug report " +
                                "with a simple statediagram.model causing this problem.");
                        System.exit(1);
                    }
                    result += getStateVarInitCode(fsmName, reg.getRoot().getRoot(), reg);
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
