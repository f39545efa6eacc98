/*
 * Produces the C# text fragments that the state machine generator stitches together. These include
 * case labels, switch heads and default branches, state-variable names and types, event-consumed
 * bookkeeping, entry, exit and do action calls, trace calls and comment wrappers. Many methods
 * build their output by calling others: getClassHeader supplies the "States." prefix, and
 * getEndMarker with getIncludeBlock wrap comment text. Output of several methods depends on flags
 * read from the CodegenConfig singleton on every call (separate state classes, enums, tracing).
 */
package statediagram.codegen.style;

import codegen.CodegenConfig;
import statediagram.generator.CodeTemplate;
import statediagram.generator.RouteContext;
import statediagram.generator.StateMachineCodeGenerator.CopyMode;
import statediagram.generator.TypeMapper;
import statediagram.model.DiagramModel;
import statediagram.model.SubState;
import statediagram.model.Transition;
import statediagram.model.Vertex;
import statediagram.simulator.PathSimulator;

/**
 * 
 * A CodeTemplate class encapsulates C# specific logic and syntax.
 * 
 */
public class CSharpCodeTemplate implements CodeTemplate {

    /**
     * Used only by getFieldName to indent the lines of the default branch.
     */
    RouteContext writer = new RouteContext(); // default tab writer

    // code related string util methods
    @Override
    public String getStateVarName() {
        // Base name only: escapeIdentifier appends a machine name to it, so "SUB" gives
        // stateVarSUB.
        return "stateVar";
    }

    @Override
    public String getHelperBlock() {
        return "";
    }

    @Override
    public String getQuotedString(String str) {
        return str; // just return the str
    }

    @Override
    public String formatActionStatement(CopyMode action_to_template) {
        // Ignores the CopyMode and returns the state variable base name, so route writers can
        // append a flag name to it.
        return this.getStateVarName();
    }

    @Override
    public String formatActionCall(CopyMode action_to_template) {
        return "";
    }

    @Override
    public String getTransitionLabel(Vertex state, DiagramModel model) {
        // prefix complete name with States.
        return "case States." + state.getQualifiedName() + ":";
    }

    @Override
    public String getTransitionCondition(Vertex state, DiagramModel model) {
        // Passing null for the model is harmless because getTransitionLabel never reads it, so the
        // same case label results.
        return this.getTransitionLabel(state, null);
    }

    @Override
    public String getEdgeGuard(String eventName, SubState subState) {
        return "Events msg)";
    }

    @Override
    public String getEdgeGuardNegated(String eventName, SubState subState, boolean isLastRoute) {
        return "msg";
    }

    @Override
    public String getFileFooter() {
        return "protected ";
    }

    @Override
    public String getBodySeparator() {
        return "}";
    }

    @Override
    public String getClassHeader() {
        // states.STATE1
        return "States" + ".";
    }

    @Override
    public String getClassFooter() {
        // type of the state variables
        if (CodegenConfig.getInstance().isUseJavaEnums()) {
            return "States";
        } else {
            return "int ";
        }
    }
 
    @Override
    public String getEndMarker() {
        return "/*";
    }

    @Override
    public String getStartMarker() {
        return " ";
    }

    @Override
    public String getIncludeBlock() {
        return " */";
    }

    @Override
    public String getFieldAccessor(String fieldname) {
        return "{";
    }

    @Override
    public String getStateChangeCode(Vertex src, Vertex target, Transition transition) {
        return null;
    }

    @Override
    public String getEntryCode(Vertex target) {
        // state exit actions
        String entryCode = "";
        // A null target gives an empty string rather than an exception.
        if (target != null) {
            // With separate state classes the exit action is a call on a member named m_ plus the
            // lower-cased state name, e.g. Cooling gives "m_cooling.Exit();"; otherwise the action
            // text itself is inlined. Both paths give "" when the state has no exit action.
            if (CodegenConfig.getInstance().isSeparateStateClasses()) {
                if (target.hasExitAction()) {
                    entryCode = "m_" + target.getName().toLowerCase() + ".Exit();\n";
                }
            } else {
                if (target.hasExitAction()) {
                    entryCode = target.getExitAction() + "\n";
                }
            }
        }
        return entryCode;
    }

    @Override
    public String getExitCode(Vertex src) {
        // state internal actions
        String exitCodeStr = "";
        if (src != null) {
            // Same scheme as getEntryCode, but for the do action: "m_<lowercased name>.Action();"
            // or the inlined do-action text.
            if (CodegenConfig.getInstance().isSeparateStateClasses()) {
                if (src.hasDoAction()) {
                    exitCodeStr = "m_" + src.getName().toLowerCase() + ".Action();\n";
                }
            } else {
                if (src.hasDoAction()) {
                    exitCodeStr = src.getDoAction() + "\n";
                }
            }
        }
        return exitCodeStr;
    }

    @Override
    public String getTypedName(String name, TypeMapper typeMapper) {
        // "int evConsumed = 0;" in method processEvent()
        return "int " + CSharpTypeMapper.EVENT_CONSUMED_VAR + " = 0;";
    }

    @Override
    public String getRouteStatement(DiagramModel model, SubState sub, String eventName) {
        // e.g. evConsumed |= method_call(msg);
        String eb = getIndentUnit();
        // getIndentUnit is empty, so eventName "handle" with region "Main" yields "evConsumed |=
        // handleMain(msg);". The OR keeps any bit already set by an earlier route.
        String routeStmt = CSharpTypeMapper.EVENT_CONSUMED_VAR + " |= " + eb + eventName + sub.getRegionName() + "(msg);";
        return routeStmt;
    }

    @Override
    public String getPrefixedName(String string) {
        return "int ";
    }

    @Override
    public String getSuffixedName(String string) {
        return "";
    }

    @Override
    public String getIndentUnit() {
        return "";
    }

    @Override
    public String getIndentation(int indentStates) {

        // When tracing is off this returns null, not an empty string, so callers must test for
        // null.
        if (CodegenConfig.getInstance().isTraceEnabled()) {
            String line = "TraceEvent(" + indentStates + ");";
            return line;
        } else {
            return null;
        }
    }

    @Override
    public CopyMode resolveActionType(DiagramModel model, Vertex src, boolean isEntering) {
       return CopyMode.NONE;
    }

    @Override
    public String formatAssignment(String topState, String subState, String indentation) {
        // generated code e.g.: validationHandler(States.MyStateMachine, States.IDLE)
        return "validationHandler(" + getClassHeader() + topState + ", " + getClassHeader() + subState + ");";
    }

    @Override
    public String getTransitionCode(Transition transition, String subState, PathSimulator simulator) {
        if (CodegenConfig.getInstance().isTraceEnabled()) {
            // The trace number is the simulator's index for this transition within the given
            // substate; null when tracing is off.
            String line = "TraceEvent(" + simulator.indexOfGuardedEvent(transition, subState) + ");";
            return line;
        } else {
            return null;
        }
    }

    @Override
    public String escapeIdentifier(String action_string) {
        // e.g. switch (stateVarSUB_MACHINE) {
        return "switch (" + formatActionStatement(CopyMode.NONE) + action_string + ") {";
    }

    @Override
    public String getPrivateName(String substate_name) {
        return "break; " + getEndMarker() + " end of case " + substate_name + " " + getIncludeBlock();
    }

    @Override
    public String getFieldName(String machineNamePrefixed) {
        String str = "";

        // Builds the closing of a switch: an indented default label, a body, a break, then the
        // closing brace with an end-switch comment.
        str += writer.indentation(1) + "default:" + "\n";

        String machineState = CodegenConfig.getInstance().getMachineName();
        // The body is the configured machine name text indented two levels; with none configured a
        // blank-intent comment is written instead.
        if (machineState != null) {
            machineState = writer.indentText(machineState, 2, false);
            str += machineState + "\n";
        } else {
            str += writer.indentation(2) + getEndMarker() + " Intentionally left blank" + getIncludeBlock() + "\n";
        }

        str += writer.indentation(1) + "break;" + "\n";
        str += "}" + " " + getEndMarker() + " end switch " + machineNamePrefixed + getIncludeBlock();

        return str;
    }

    @Override
    public String getAccessor(String raw_state) {
        // A missing property makes equalsIgnoreCase(null) false, so "msg" is returned; with "yes"
        // (any case), e.g. "Oven" gives "OvenMsg".
        if ("yes".equalsIgnoreCase(CodegenConfig.getInstance().getConfig().getProperty("PrefixMsgWithMachineName"))) {
            return raw_state + "Msg";
        }

        return "msg";
    }

    @Override
    public String getBoolLiteral(boolean test) {
        return "";
    }


    @Override
    public String getStateDeclaration(Vertex target) {
        // state entry actions
        String entryCode = "";
        // Mirrors getEntryCode but for entry actions: "m_<lowercased name>.Entry();" or the
        // inlined entry-action text, "" when absent or target is null.
        if (target != null) {
            if (CodegenConfig.getInstance().isSeparateStateClasses()) {
                if (target.hasEntryAction()) {
                    entryCode = "m_" + target.getName().toLowerCase() + ".Entry();\n";
                }
            } else {
                if (target.hasEntryAction()) {
                    entryCode = target.getEntryAction() + "\n";
                }
            }
        }
        return entryCode;
    }

    @Override
    public String getLineSeparator() {
        return "";
    }

}
