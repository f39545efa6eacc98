package statediagram.java;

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

public class JavaTemplates implements CodeTemplate {

    /**
     * Used only to produce indentation strings and indented blocks for the default branch.
     */
    RouteContext buffer = new RouteContext();

    @Override
    public String getStateVarName() {
        return "stateVar";
    }

    @Override
    public String escapeIdentifier(String machineName) {
        // For machine name Pump the result is "switch (stateVarPump) {", because
        // formatActionStatement always yields stateVar.
        String template = "switch (";
        template += formatActionStatement(StateMachineCodeGenerator.CopyMode.NONE);
        template += machineName + ") {";
        return template;
    }

    @Override
    public String getFieldName(String machineName) {
        // The default branch holds the configured text from getMachineName when that is non-null;
        // otherwise it holds an "Intentionally left blank" comment. It ends with break, and the
        // switch is closed with an end comment.
        String template = "";
        template += buffer.indentation(1) + "default:\n";
        String customDefaultCase = CodegenConfig.getInstance().getMachineName();
        if (customDefaultCase != null) {
            template += buffer.indentText(customDefaultCase, 2, false) + "\n";
        } else {
            template += buffer.indentation(2) + getEndMarker() + " Intentionally left blank" + getIncludeBlock() + "\n";
        }
        template += buffer.indentation(1) + "break;\n";
        template += "} " + getEndMarker() + " end switch " + machineName + getIncludeBlock();
        return template;
    }

    @Override
    public String getIndentUnit() {
        return "";
    }

    @Override
    public String formatAssignment(String variable, String type, String value) {
        return "";
    }

    @Override
    public String getTransitionLabel(Vertex vertex, DiagramModel model) {
        // For a state whose qualified name is Idle, the result is "case Idle:". The model argument
        // is not read.
        return "case " + vertex.getQualifiedName() + ":";
    }

    @Override
    public String getPrivateName(String machineName) {
        // Ends a case with break and a labelling comment so control does not fall through to the
        // next case.
        return "break; " + getEndMarker() + " end of case " + machineName + " " + getIncludeBlock();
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
        return getStateVarName();
    }

    @Override
    public String formatActionCall(StateMachineCodeGenerator.CopyMode mode) {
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
    public String getAccessor(String configItem) {
        // Only "yes" in any case gives the prefixed "<item>Msg" name; an unset property gives "msg".
        String prefix = CodegenConfig.getInstance().getConfig().getProperty("PrefixMsgWithMachineName");
        if ("yes".equalsIgnoreCase(prefix))
            return configItem + "Msg";
        else
            return "msg";
    }

    @Override
    public String getTransitionCode(Transition transition, String event, PathSimulator pathSimulator) {
        // With tracing on, the argument is the index that the PathSimulator reports for this
        // transition and event, for example "TraceEvent(4);". With tracing off the result is null,
        // so callers must treat null as no trace line.
        if (CodegenConfig.getInstance().isTraceEnabled()) {
            return "TraceEvent(" + pathSimulator.indexOfGuardedEvent(transition, event) + ");";
        } else {
            return null;
        }
    }

    @Override
    public String getClassFooter() {
        String result = "";
        // Gives the type used for state values: the States enum when Java enums are enabled,
        // otherwise "int " with a trailing space so that a name can follow directly.
        String useJavaEnum = CodegenConfig.getInstance().isUseJavaEnums() ? "States" : "int ";
        result = useJavaEnum;
        return result;
    }

    @Override
    public String getClassHeader() {
        String result = "";
        // "States." qualifies enum constants. Otherwise a single space is returned, leaving the
        // constants unqualified.
        String useJavaEnum = CodegenConfig.getInstance().isUseJavaEnums() ? "States." : " ";
        result = useJavaEnum;
        return result;
    }

    @Override
    public String getEntryCode(Vertex vertex) {
        String template = "";
        // Yields an empty string when the vertex is null or has no such action, so the result can
        // always be concatenated.
        if (vertex != null && vertex.hasExitAction()) {
            template += vertex.getExitAction() + "\n";
        }
        return template;
    }

    @Override
    public String getStateDeclaration(Vertex vertex) {
        String template = "";
        if (vertex != null && vertex.hasEntryAction()) {
            template += vertex.getEntryAction() + "\n";
        }
        return template;
    }

    @Override
    public String getExitCode(Vertex vertex) {
        String template = "";
        if (vertex != null && vertex.hasDoAction()) {
            template += vertex.getDoAction() + "\n";
        }
        return template;
    }

    @Override
    public String getEdgeGuard(String condition, SubState region) {
        System.out.println("Missing code in getRegionHandlerSignatureDefinition for Java;");
        System.exit(1);
        return null;
    }

    @Override
    public String getEdgeGuardNegated(String condition, SubState region, boolean flag) {
        System.out.println("Missing code in getRegionHandlerSignatureCaller for Java;");
        System.exit(1);
        return null;
    }

    @Override
    public String getPrefixedName(String machineName) {
        return null;
    }

    @Override
    public String getSuffixedName(String machineName) {
        return null;
    }

    @Override
    public StateMachineCodeGenerator.CopyMode resolveActionType(DiagramModel model, Vertex vertex, boolean container) {
        // Returns NONE for every input, which matches formatActionStatement ignoring the mode.
        return StateMachineCodeGenerator.CopyMode.NONE;
    }

    @Override
    public String getHelperBlock() {
        return "";
    }

    @Override
    public String getQuotedString(String name) {
        return name;
    }

    @Override
    public String getTransitionCondition(Vertex vertex, DiagramModel model) {
        return getTransitionLabel(vertex, null);
    }

    @Override
    public String getIndentation(int count) {
        // The count is written as the argument, for example "TraceEvent(3);". With tracing off the
        // result is null.
        if (CodegenConfig.getInstance().isTraceEnabled()) {
            return "TraceEvent(" + count + ");";
        } else {
            return null;
        }
    }

    @Override
    public String getFieldAccessor(String machineName) {
        return null;
    }

    @Override
    public String getBodySeparator() {
        return null;
    }

    @Override
    public String getTypedName(String routeCall, TypeMapper typeMapper) {
        return null;
    }

    @Override
    public String getRouteStatement(DiagramModel model, SubState region, String machineName) {
        return null;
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
