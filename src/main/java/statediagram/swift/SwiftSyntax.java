/*
 * Supplies the Swift text pieces the state machine generator asks for: switch and case labels,
 * block comments, state variable access, entry, exit and do action code, trace calls and region
 * dispatch. Most methods return fixed strings. A few read CodegenConfig, so their output depends
 * on settings such as tracing, message prefixing and region handler parameters. State reads go
 * through stateVars or its working copy stateVarsCopy, and region calls OR their results into
 * evConsumed.
 */
package statediagram.swift;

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

public class SwiftSyntax implements CodeTemplate {
    /**
     * Used only to indent text in getFieldName.
     */
    RouteContext writer;

    public SwiftSyntax() {
        writer = new RouteContext();
    }

    @Override
    public String getStateVarName() {
        return "stateVar";
    }

    @Override
    public String escapeIdentifier(String label) {
        // Returns a switch header on stateVars.stateVar followed by the label; for example, label
        // Sub gives switch (stateVars.stateVarSub) {.
        return "switch (" + formatActionStatement(StateMachineCodeGenerator.CopyMode.NONE) + label + ") {";
    }

    /**
     * Builds the switch tail. The default branch holds the configured machine name text indented
     * two levels, or a blank-marker comment when that text is null. It is followed by break and a
     * closing brace with an end comment naming functionName.
     */
    @Override

    public String getFieldName(String functionName) {
        String footer = "";
        footer += writer.indentation(1) + "default:\n";
        String add = CodegenConfig.getInstance().getMachineName();
        if (add != null) {
            footer += writer.indentText(add, 2, false) + "\n";
        } else {
            footer += writer.indentation(2) + getEndMarker() + " Intentionally left blank" + getIncludeBlock() + "\n";
        }

        footer += writer.indentation(1) + "break;\n";
        footer += "} " + getEndMarker() + " end switch " + functionName + getIncludeBlock();
        return footer;
    }

    @Override
    public String getTransitionLabel(Vertex label, DiagramModel needs) {
        return "case States." + label.getQualifiedName() + ":";
    }


    @Override
    public String getPrivateName(String functionName) {
        String add = "";
        // Ends a case body with break and a comment naming functionName.
        add += "break; " + getEndMarker() + " end of case " + functionName + " " + getIncludeBlock();
        return add;
    }

    /**
     * Together with getIncludeBlock, this wraps generated remarks as Swift block comments.
     */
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
        // NONE reads the committed stateVars; every other mode reads the working copy
        // stateVarsCopy.
        if (mode.equals(StateMachineCodeGenerator.CopyMode.NONE)) {
            return "stateVars." + getStateVarName();
        } else {
            return "stateVarsCopy." + getStateVarName();
        }
    }

    @Override
    public String formatActionCall(StateMachineCodeGenerator.CopyMode mode) {
        return "";
    }

    @Override
    public String getIndentUnit() {
        return "";
    }

    @Override
    public String getBoolLiteral(boolean value) {
        return "";
    }

    @Override
    public String getLineSeparator() {
        return "";
    }


    @Override
    public String getAccessor(String namespace) {
        // When PrefixMsgWithMachineName is not set in the config, the plain "msg" name is used.
        if ("yes".equalsIgnoreCase(CodegenConfig.getInstance().getConfig().getProperty("PrefixMsgWithMachineName"))) {
            // For namespace door this gives doorMsg.
            return namespace + "Msg";
        } else {
            return "msg";
        }


    }

    @Override
    public String formatAssignment(String condition, String state, String action) {
        return "";
    }

    @Override
    public String getEntryCode(Vertex extra) {
        String add = "";
        // Returns the vertex's exit action plus a newline, or an empty string when the vertex is
        // null or has no exit action.
        if (extra != null) {
            //there is a exit action
            if (extra.hasExitAction()) {
                add += extra.getExitAction() + "\n";
            }
        }
        return add;
    }

    @Override
    public String getStateDeclaration(Vertex extra) {
        String add = "";
        // Returns the entry action plus a newline, or an empty string when there is none or the
        // vertex is null.
        if (extra != null) {
            //there is an entry action
            if (extra.hasEntryAction()) {
                add += extra.getEntryAction() + "\n";
            }
        }
        return add;
    }

    @Override
    public String getExitCode(Vertex extra) {
        String add = "";
        if (extra != null) {
            // Returns the do action in the same form.
            if (extra.hasDoAction()) {
                add += extra.getDoAction() + "\n";
            }
        }
        return add;
    }

    @Override
    public String getTransitionCode(Transition transition, String moduleName, PathSimulator path) {
        // With tracing on, emits a TraceEvent call carrying the index the simulator gives the
        // transition; otherwise returns null, not an empty string.
        if (CodegenConfig.getInstance().isTraceEnabled()) {
            return "TraceEvent(" + path.indexOfGuardedEvent(transition, moduleName) + ");";
        } else {
            return null;
        }
    }

    @Override
    public String getClassFooter() {
        return "States";
    }

    @Override
    public String getClassHeader() {
        return "States.";
    }


    @Override
    public String getEdgeGuard(String statemachinename, SubState region) {
        // Region handlers take the region-specific parameter list, falling back to the main
        // processEvent parameters when it is null or empty.
        String edgeGuard = CodegenConfig.getInstance().getSwiftRegionEventHandlerParameters();
        if (edgeGuard == null || edgeGuard.isEmpty()) {
            edgeGuard = CodegenConfig.getInstance().getSwiftEventHandlerParameters();
        }
        return edgeGuard;
    }

    @Override
    public String getEdgeGuardNegated(String statemachinename, SubState region, boolean isTopmostStateMachine) {
        String edgeGuardNegated = CodegenConfig.getInstance().getSwiftRegionEventHandlerCallingParameters();
        if (edgeGuardNegated == null || edgeGuardNegated.isEmpty()) {
            // The default argument forwards the caller's msg unchanged.
            edgeGuardNegated = " msg : msg ";
        }
        return edgeGuardNegated;
    }

    @Override
    public String getPrefixedName(String keyword) {
        return "Int ";
    }

    @Override
    public String getSuffixedName(String keyword) {
        return "";
    }


    @Override
    public StateMachineCodeGenerator.CopyMode resolveActionType(DiagramModel regions, Vertex xstate, boolean ignoreHistoryState) {
        // Always COPY, which formatActionStatement maps to stateVarsCopy.
        return StateMachineCodeGenerator.CopyMode.COPY;
    }

    @Override
    public String getHelperBlock() {
        return "";
    }

    @Override
    public String getQuotedString(String label) {
        return label;
    }

    @Override
    public String getTransitionCondition(Vertex currentState, DiagramModel needs) {
        // Ignores needs and emits the same case label as getTransitionLabel.
        return getTransitionLabel(currentState, null);
    }

    @Override
    public String getIndentation(int b) {
        // Follows the same trace rule as getTransitionCode, using b directly as the event index.
        if (CodegenConfig.getInstance().isTraceEnabled()) {
            return "TraceEvent(" + b + ");";
        } else {
            return null;
        }
    }

    @Override
    public String getFieldAccessor(String s) {
        return "{";
    }

    @Override
    public String getBodySeparator() {
        return "}";
    }

    @Override
    public String getTypedName(String value, TypeMapper writer) {
        // Declares the evConsumed accumulator; value and writer are ignored.
        return "var evConsumed : Int = 0;";
    }

    @Override
    public String getRouteStatement(DiagramModel path, SubState current, String id) {
        // For id Door, region Sub and no configured calling parameters, this yields evConsumed |=
        // DoorSub( msg : msg );. Because getIndentUnit is empty, nothing is inserted before the
        // name.
        return "evConsumed |= " + getIndentUnit() + id + current.getRegionName() + "(" + getEdgeGuardNegated(id, current, path instanceof SubState) + ");";
    }

    @Override
    public String getFileFooter() {
        return "";
    }

    @Override
    public String getStateChangeCode(Vertex fromState, Vertex toState, Transition transition) {
        return null;
    }

}
