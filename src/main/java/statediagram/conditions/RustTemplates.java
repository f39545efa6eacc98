package statediagram.conditions;

import codegen.CodegenConfig;
import statediagram.generator.CodeTemplate;
import statediagram.generator.RouteContext;
import statediagram.generator.StateMachineCodeGenerator;
import statediagram.generator.TypeMapper;
import statediagram.model.DiagramModel;
import statediagram.model.SubState;
import statediagram.model.Transition;
import statediagram.model.Vertex;
import statediagram.simulator.PathSimulator;

public class RustTemplates implements CodeTemplate {

    /**
     * Used only to produce indentation strings and indented blocks for the catch-all arm.
     */
    RouteContext buffer = new RouteContext();
    /**
     * Prefix for the States:: paths built here, set once by the constructor.
     */
    String machineName = "";

    @Override
    public String getStateVarName() {
        return "state_var";
    }

    public RustTemplates(String machineNameValue) {
        machineName = machineNameValue;
    }

    @Override
    public String escapeIdentifier(String outSymbol) {
        // The suffix names a per-composite state field. For outSymbol Pump the header is "match
        // self.state_varPump {", which matches the state_var plus state-name fields that
        // RustGenerator declares in the struct.
        String result = "match ";
        result += formatActionStatement(StateMachineCodeGenerator.CopyMode.NONE);
        result += outSymbol + " {";
        return result;
    }

    @Override
    public String getFieldName(String machineName) {
        // Closes a match with a "_ =>" arm. Its body is the configured text from getMachineName
        // when that is non-null; otherwise the body is an "Intentionally left blank" comment. A
        // closing brace and an end-match comment follow.
        String result = "";

        String template = buffer.indentation(1) + "_ => {\n";
        String nonIc = CodegenConfig.getInstance().getMachineName();
        if (nonIc != null) {
            template += buffer.indentText(nonIc, 2, false) + "\n";
        } else {
            template += buffer.indentation(2) + getEndMarker() + " Intentionally left blank" + getIncludeBlock() + "\n";
        }
        template += buffer.indentation(1) + " }\n ";
        result = template;
        result += "} " + getEndMarker() + " End match " + machineName + getIncludeBlock();
        return result;
    }

    @Override
    public String getTransitionLabel(Vertex vertex, DiagramModel model) {
        // For a state whose qualified name is Idle in machine Pump, the result is
        // "PumpStates::Idle => {". The model argument is not read.
        return machineName + "States::" + vertex.getQualifiedName() + " => {";
    }

    @Override
    public String getPrivateName(String machineName) {
        // Closes the block opened by a match arm or a match header and labels it with an end
        // comment.
        return "} " + getEndMarker() + " end of match " + machineName + " " + getIncludeBlock();
    }

    @Override
    public String getTransitionCondition(Vertex vertex, DiagramModel model) {
        return getTransitionLabel(vertex, null);
    }

    @Override
    public String getEndMarker() {
        return "/*";
    }

    @Override
    public String getIncludeBlock() {
        return " */";
    }

    @Override
    public String getStartMarker() {
        return " ";
    }

    @Override
    public String formatActionStatement(StateMachineCodeGenerator.CopyMode mode) {
        if (mode.equals(StateMachineCodeGenerator.CopyMode.NONE)) {
            return "self." + getStateVarName();
        } else {
            return "self." + getStateVarName();
        }
    }

    @Override
    public String formatActionCall(StateMachineCodeGenerator.CopyMode mode) {
        return "";
    }

    @Override
    public String getBoolLiteral(boolean value) {
        return "// only inline change to state code supported";
    }


    @Override
    public String getLineSeparator() {
        return null;
    }


    @Override
    public String getAccessor(String machineName) {
        // Matches the ev parameter name that RustGenerator writes into handle_event and the region
        // functions.
        return "ev";
    }

    @Override
    public String getIndentUnit() {
        // Receiver prefix that getRouteStatement puts in front of region handler calls.
        return "self.";
    }

    @Override
    public String formatAssignment(String variable, String type, String value) {
        return "// validation not supported";
    }


    @Override
    public String getEntryCode(Vertex state) {
        // Yields an empty string when the state is null or has no such action, so callers can
        // concatenate the result without checks.
        String result = "";
        if (state != null && state.hasExitAction()) {
            result = state.getExitAction() + "\n";
        }
        return result;
    }

    @Override
    public String getStateDeclaration(Vertex state) {
        String result = "";
        if (state != null && state.hasEntryAction()) {
            result = state.getEntryAction() + "\n";
        }
        return result;
    }


    @Override
    public String getExitCode(Vertex state) {
        String result = "";
        if (state != null && state.hasDoAction()) {
            result = state.getDoAction() + "\n";
        }
        return result;
    }

    @Override
    public String getTransitionCode(Transition transition, String type, PathSimulator pathSimulator) {
        return null;
    }

    @Override
    public String getIndentation(int indentLevel) {
        return "traceInitMachine";
    }

    @Override
    public String getClassFooter() {
        return "getStateType";
    }

    @Override
    public String getClassHeader() {

        // RustGenerator.getStateVarInitCode uses this to qualify initial states, for example
        // "PumpStates::Idle".
        String result = "";
        result += machineName + "States::";
        return result;
    }

    @Override
    public String getEdgeGuard(String qualifiedName, SubState subState) {
        return "";
    }

    @Override
    public String getEdgeGuardNegated(String qualifiedName, SubState subState, boolean low) {
        return "getRegionHandlerSignatureCaller";
    }

    @Override
    public String getPrefixedName(String machineName) {
        return "";
    }

    @Override
    public String getSuffixedName(String machineName) {
        return "";
    }

    @Override
    public StateMachineCodeGenerator.CopyMode resolveActionType(DiagramModel model, Vertex vertex, boolean push) {
        // Returns COPY for every model, vertex and flag.
        return StateMachineCodeGenerator.CopyMode.COPY;
    }

    @Override
    public String getHelperBlock() {
        return "getInstanceVarName";
    }

    @Override
    public String getQuotedString(String input) {
        return input;
    }

    @Override
    public String getFieldAccessor(String machineName) {
        return "{";
    }

    @Override
    public String getFileFooter() {
        return "pub fn ";
    }

    @Override
    public String getBodySeparator() {
        // RustGenerator.writeRegions writes this after each region function to close its body.
        return "}";
    }

    @Override
    public String getRouteStatement(DiagramModel model, SubState region, String machineName) {
        // For machine Pump and region Fill this gives "ev_consumed |= self.pump_fill(ev, data,
        // timer_service);". The name matches the function that writeRegions emits, and the OR
        // keeps the event marked consumed if any region consumed it. Both names must be non-empty,
        // because lowerFirst takes their first character.
        return "ev_consumed |= " + getIndentUnit() + RustGenerator.lowerFirst(machineName) + "_" + RustGenerator.lowerFirst(region.getRegionName()) + "(ev, data, timer_service);";
    }

    @Override
    public String getTypedName(String input, TypeMapper mapper) {
        // getPrefixedName returns an empty string, so a mapper whose suffix is 0 gives
        // "ev_consumed = 0;".
        return getPrefixedName(input) + "ev_consumed = " + mapper.getTypeSuffix() + ";";
    }


    @Override
    public String getStateChangeCode(Vertex fromState, Vertex toState, Transition transition) {
        // With tracing off no trace line is emitted. With tracing on, a move from Idle to Run on
        // label start gives data.log("Idle".to_string(), "Run".to_string(), "start".to_string());.
        if (CodegenConfig.getInstance().isTraceEnabled()) {
            String fromT = fromState.getQualifiedName();
            String toT = toState.getQualifiedName();
            String event = transition.formatLabel();
            String fromS = machineName + "States::";
            String event2 = machineName + "Events::";
            return "data.log(\"" + fromT + "\".to_string(), " + "\"" + toT + "\".to_string(), \"" + event + "\".to_string());";
        }
        return "";
    }

}
