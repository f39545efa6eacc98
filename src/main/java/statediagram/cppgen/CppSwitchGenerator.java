/*
 * Supplies the C/C++ fragments for a switch-based state machine: a switch over stateVars.stateVar
 * with a case label per state, a default branch and break lines closed by C comment markers,
 * entry, exit and do action code, evConsumed declarations and updates, trace calls and region
 * calls. Most output depends on the CodegenConfig singleton, read on each call. Enum base types
 * add the States:: namespace, separate state classes turn actions into member calls, the
 * standard-library option adds static_cast, and the template option adds a parameter.
 */
package statediagram.cppgen;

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

/**
 * Generator-based implementation of Template for switch- statements.
 */
public class CppSwitchGenerator implements CodeTemplate {
	/**
	 * Shared indenter for the default branch that getFieldName writes.
	 */
	RouteContext				indenter			= new RouteContext();

	@Override
	public String								getStateVarName()
	{
		return "stateVar";
	}

	@Override
	public String								escapeIdentifier(String in)
	{
		// Opens a switch on the live state variable followed by in.
		return "switch (" + formatActionStatement(StateMachineCodeGenerator.CopyMode.NONE) +
			in + ") {";
	}

	@Override
	public String								getFieldName(String in)
	{
		// Builds the tail of the switch: a default label at indent 1, its body at indent 2, a
		// break, and the closing brace with an end-switch comment naming in.
		String result = "" + indenter.indentation(1) + "default:\n";

		// optional code for the default branch
		String logvar = CodegenConfig.getInstance().getMachineName();

		// A configured machine name is pasted as the default body; without one the body is only a
		// comment.
		if (logvar != null) {
			result += indenter.indentText(logvar, 2, false) + "\n";
		} else {
			result += indenter.indentation(2) + getEndMarker() + " Intentionally left blank" +
				getIncludeBlock() + "\n";
		}
		result += indenter.indentation(1) + "break;\n";
		result += "} " + getEndMarker() + " end switch " + in + getIncludeBlock();
		return result;
	}

	@Override
	public String								getIndentUnit()
	{
		return "";
	}

	@Override
	public String								getTransitionLabel(Vertex v,
			DiagramModel m)
	{
		if (CodegenConfig.getInstance().isUseEnumBaseTypes()) {
			// With enum base types the label is qualified, so a state qualified as Idle gives
			// "case States::Idle:".
			return "case States::" + v.getQualifiedName() + ":";
		} else {
			return "case " + v.getQualifiedName() + ":";
		}
	}

	@Override
	public String								getPrivateName(String in)
	{
		// Ends a case with break and a comment naming in.
		return "break; " + getEndMarker() + " end of case " + in + " " + getIncludeBlock();
	}

	@Override
	public String								getEndMarker()
	{
		// getEndMarker and getIncludeBlock form the opening and closing of a C comment around
		// generated remarks.
		return "/*";
	}

	@Override
	public String								getIncludeBlock()
	{
		return " */";
	}

	@Override
	public String								getStartMarker()
	{
		return " ";
	}

	@Override
	public String								formatAssignment(String nLeft,
			String nRight, String value)
	{
		// Produces a validationHandler call with both names namespace-qualified when enum base
		// types are on.
		String result = "validationHandler(" + getClassHeader() + nLeft + ", " +
			getClassHeader() + nRight + ");";

		return result;
	}

	@Override
	public String								formatActionStatement(StateMachineCodeGenerator.CopyMode copyMode)
	{
		String cnt;

		// NONE reads the live stateVars; any other mode reads stateVarsCopy.
		if (copyMode.equals(StateMachineCodeGenerator.CopyMode.NONE)) {
			cnt = "stateVars." + getStateVarName();
		} else {
			cnt = "stateVarsCopy." + getStateVarName();
		}
		return cnt;
	}

	@Override
	public String								formatActionCall(StateMachineCodeGenerator.CopyMode copyMode)
	{
		return "";
	}

	@Override
	public String								getBoolLiteral(boolean bool)
	{
		return "";
	}

	@Override
	public String								getLineSeparator()
	{
		return "";
	}

	@Override
	public String								getClassFooter()
	{
		return "";
	}

	@Override
	public String								getEntryCode(Vertex v)
	{
		String result = "";

		// Emits the state's exit action: a call on its m_ member named after the lower-cased state
		// name with separate state classes, else the action text itself; a null state or one
		// without an exit action gives an empty string.
		if (v != null) {
			if (CodegenConfig.getInstance().isSeparateStateClasses()) {
				if (v.hasExitAction()) {
					result = "m_" + v.getName().toLowerCase() + "->exit();\n";
				}
			} else {
				if (v.hasExitAction()) {
					result = v.getExitAction() + "\n";
				}
			}
		}
		return result;
	}

	@Override
	public String								getStateDeclaration(Vertex v)
	{
		String result = "";

		// Emits the entry action the same way, as a member entry() call or the action text, empty
		// when there is none.
		if (v != null) {
			if (CodegenConfig.getInstance().isSeparateStateClasses()) {
				if (v.hasEntryAction()) {
					result = "m_" + v.getName().toLowerCase() + "->entry();\n";
				}
			} else {
				if (v.hasEntryAction()) {
					result = v.getEntryAction() + "\n";
				}
			}
		}
		return result;
	}

	@Override
	public String								getExitCode(Vertex v)
	{
		String result = "";

		// Emits the do action the same way, as a member action() call or the action text, empty
		// when there is none.
		if (v != null) {
			if (CodegenConfig.getInstance().isSeparateStateClasses()) {
				if (v.hasDoAction()) {
					result = "m_" + v.getName().toLowerCase() + "->action();\n";
				}
			} else {
				if (v.hasDoAction()) {
					result = v.getDoAction() + "\n";
				}
			}
		}
		return result;
	}

	/**
	 * Returns the namespace for state and event identifiers in C/C++ code. The
	 * namespace is added enabled code generation with enum- based base-types
	 * only. The namespace is used during code generation to reference states
	 * and events. If enum base types are not used, the namespace is empty.
	 */
	@Override
	public String								getClassHeader()
	{
		if (CodegenConfig.getInstance().isUseEnumBaseTypes()) {
			return "States::";
		} else {
			return "";
		}
	}

	@Override
	public String								getTypedName(String in,
			TypeMapper generator)
	{
		// getPrefixedName ignores its argument and yields the event type plus a space, so type
		// uint8_t with CppConsumedGenerator gives "uint8_t evConsumed = 0U;".
		return "" + getPrefixedName(in) + "evConsumed = " +
			generator.getTypeSuffix() + ";";
	}

	@Override
	public String								getHelperBlock()
	{
		return "";
	}

	@Override
	public String								getSuffixedName(String in)
	{
		return in + "::";
	}

	@Override
	public String								getFileFooter()
	{
		String result = "";

		// With the template option the footer is a template prefix; otherwise it is empty.
		if (CodegenConfig.getInstance().isCppxTemplateUse()) {
			result = "template <typename T> ";
		}
		return result;
	}

	@Override
	public String getAccessor(String className)
	{
		// Only "yes", in any case, selects the prefixed message name; an absent property does not.
		if ("yes".equalsIgnoreCase(CodegenConfig.getInstance().getConfig().getProperty("PrefixMsgWithMachineName"))) {
			// For example, className door gives doorMsg.
			return className + "Msg";
		} else {
			return "msg";
		}
	}

	@Override
	public String								getTransitionCode(Transition t,
			String className, PathSimulator simulator)
	{
		// Emits a TraceEvent call with the simulator's guarded-event index, cast to uint16_t under
		// the standard-library option; with tracing off the result is null.
		if (CodegenConfig.getInstance().isTraceEnabled()) {
			if (CodegenConfig.getInstance().isUseStdLibrary()) {
				return "TraceEvent(" + "static_cast<uint16_t>(" +
					simulator.indexOfGuardedEvent(t, className) + "U));";
			} else {
				return "TraceEvent(" + simulator.indexOfGuardedEvent(t, className) +
					"U);";
			}
		} else {
			return null;
		}
	}

	@Override
	public String getFieldAccessor(String toEscape)
	{
		return "{";
	}

	@Override
	public String getBodySeparator()
	{
		return "}";
	}

	/**
	 * Determine the type of copy operation to use in state transitions. This
	 * generator always works on a copy of the state variables.
	 */
	@Override
	public StateMachineCodeGenerator.CopyMode	resolveActionType(DiagramModel m,
			Vertex in, boolean hasKey)
	{
		return StateMachineCodeGenerator.CopyMode.COPY;
	}

	@Override
	public String								getPrefixedName(String in)
	{
		return CodegenConfig.getInstance().getReturnAndProcessEventType() + " ";
	}

	@Override
	public String getRouteStatement(DiagramModel model, SubState q, String compositeName)
	{
		String result;

		if (CodegenConfig.getInstance().isCppxTemplateUse()) {
			String param = CodegenConfig.getInstance().getCppxTemplateParameter();
			// The text after the last space of the template parameter is passed on with its
			// leading space, so "T& ctx" gives "(msg,  ctx);"; the parameter must contain a space,
			// since p of -1 makes substring throw.
			int p = param.lastIndexOf(" ");

			result = "evConsumed |= " +
				getIndentUnit() + // Indentation
				compositeName + q.getRegionName() + "(msg, " +
				param.substring(p) + ");";
		} else {
			result = "evConsumed |= " +
				getIndentUnit() + // Indentation
				compositeName + q.getRegionName() + "(msg);";
		}

		return result;
	}

	@Override
	public String getTransitionCondition(Vertex from, DiagramModel m)
	{
		// Case labels serve as the transition condition; getTransitionLabel does not use the
		// model, so null is passed.
		return getTransitionLabel(from, null);
	}

	@Override
	public String getStateChangeCode(Vertex endpoint1, Vertex endpoint2, Transition t)
	{
		return null;
	}

	@Override
	public String getIndentation(int n)
	{
		// Like getTransitionCode, but it traces the given number n directly; with tracing off the
		// result is null.
		if (CodegenConfig.getInstance().isTraceEnabled()) {
			if (CodegenConfig.getInstance().isUseStdLibrary()) {
				return "TraceEvent(" + "static_cast<uint16_t>(" + n + "U));";
			} else {
				return "TraceEvent(" + n + "U);";
			}
		} else {
			return null;
		}
	}

	@Override
	public String getEdgeGuard(String compositeName, SubState q)
	{
		String result;

		if (CodegenConfig.getInstance().isCppxTemplateUse()) {
			String param = CodegenConfig.getInstance().getCppxTemplateParameter();
			// Builds the end of a region function's parameter list, so compositeName door gives
			// "DOOR_EVENT_T msg)", with the full template parameter inserted before the
			// parenthesis when templates are on.
			result = compositeName.toUpperCase() + "_EVENT_T msg, " + param + " )";
		} else {
			result = compositeName.toUpperCase() + "_EVENT_T msg)";
		}
		return result;
	}

	@Override
	public String getEdgeGuardNegated(String compositeName, SubState q, boolean isEnabled)
	{
		// The negated guard is always the message name msg, whatever the arguments.
		return "msg";
	}

	@Override
	public String getQuotedString(String str)
	{
		return str;
	}
}
