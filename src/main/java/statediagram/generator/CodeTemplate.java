/*
 * Declares the language-specific text pieces that the state machine code generator stitches
 * together: names, markers, guards, entry and exit code, indentation and line separators.
 * GeneratorFactory returns one implementation per configured language. It also hands one to each
 * line formatter it builds, and passes one with a RouteContext to each route writer.
 */
package statediagram.generator;

import statediagram.model.DiagramModel;
import statediagram.model.SubState;
import statediagram.model.Transition;
import statediagram.model.Vertex;
import statediagram.simulator.PathSimulator;

public interface CodeTemplate {

    /**
     * As interface fields, these two constants are implicitly public static final and hold the
     * same value for every implementation.
     */
    String USER_INSTANCE_VAR = "userInstanceVar";
    String STATE_CLASS = "State";

    String getHelperBlock();
    String getIncludeBlock();
    String getFieldName(String state);
    String getClassHeader();
    String getClassFooter();
    String getFileFooter();
    String getPrivateName(String state);
    String getAccessor(String state);
    String getStartMarker();
    String getEndMarker();
    String getQuotedString(String statechartName);
    String formatAssignment(String left, String right, String suffix);
    String getBodySeparator();
    String getEdgeGuard(String edgeLabel, SubState region);
    String getEdgeGuardNegated(String edgeLabel, SubState region, boolean boolState);
    String getFieldAccessor(String userInstanceVar);
    String escapeIdentifier(String labelIdent);
    String getBoolLiteral(boolean literalVal);
    String getTransitionLabel(Vertex trGuard, DiagramModel model);
    String getTransitionCondition(Vertex trGuard, DiagramModel model);
    String getStateChangeCode(Vertex trSource, Vertex trTarget, Transition trans);
    String getEntryCode(Vertex state);
    String getExitCode(Vertex state);
    String getRouteStatement(DiagramModel model, SubState subState, String op);
    String getTransitionCode(Transition trans, String op, PathSimulator pathSimulator);
    String getStateDeclaration(Vertex state);
    String getPrefixedName(String name);
    String getTypedName(String name, TypeMapper typeMapper);
    String getSuffixedName(String name);
    String getStateVarName();
    String getIndentUnit();
    String getIndentation(int level);
    /**
     * The CopyMode returned here is the value that formatActionCall and formatActionStatement
     * take, so a caller resolves the mode for a vertex before formatting its action.
     */
    StateMachineCodeGenerator.CopyMode resolveActionType(DiagramModel manager, Vertex trGuard, boolean exit);
    String formatActionCall(StateMachineCodeGenerator.CopyMode mode);
    String formatActionStatement(StateMachineCodeGenerator.CopyMode entry);
    String getLineSeparator();
}
