/*
 * Supplies the Lua text fragments that the generic state-machine generator splices into its
 * output: comment delimiters, tests on the current-state field, action bodies, trace calls and
 * calls that route an event into a region's handler. State tests compare a `self.stateVar` field
 * against entries of `self.states`, the table the generated constructor builds. Action bodies come
 * from model vertices, each followed by the line separator of this class's own `RouteContext`.
 * Trace calls appear only when `CodegenConfig` has tracing enabled, and are null otherwise. Many
 * members return a fixed string whatever their arguments.
 */
package statediagram.lua;

import codegen.CodegenConfig;
import codegen.CodegenException;
import statediagram.generator.CodeTemplate;
import statediagram.generator.RouteContext;
import statediagram.generator.StateMachineCodeGenerator.CopyMode;
import statediagram.generator.TypeMapper;
import statediagram.model.DiagramModel;
import statediagram.model.SubState;
import statediagram.model.Transition;
import statediagram.model.Vertex;
import statediagram.simulator.PathSimulator;

public class LuaCodeTemplate implements CodeTemplate {
	
	/**
	 * Used here only for `indentation()` and `lineSeparator()`; this class never sets a writer on
	 * it.
	 */
	RouteContext writer = new RouteContext();
	

	@Override
	public String getStateVarName() {
		// Base name of the generated state field; the transition methods append region or
		// container names to it.
		return "stateVar";
	}

	@Override
	public String escapeIdentifier(String identifier) {
		return "";
	}

	@Override
	public String getFieldName(String NamingIdx) {
		// Ignores its argument and returns one indentation level followed by Lua's `end` keyword.
		return writer.indentation(1)  + "end";
	}
	
	

	@Override
	public String getTransitionLabel(Vertex t, DiagramModel m) {
		// Opens a state-dispatch chain, for example `if self.stateVarR == self.states.<qualified
		// name> then ` for a root-level state of the sub machine owning region R.
		String tmpVar = "self.";
		String varName = this.getStateVarName();

		// top level states of a sub state machine use a variable carrying its region name
		DiagramModel subMachine;
		// If `findOwningModel` throws, the exception is swallowed and no region suffix is added.
		try {
			subMachine = m.findOwningModel(t);
			// An owning model with `getChanged()` true is treated as a `SubState`, and its region
			// name selects that region's own state field.
			if (subMachine.getChanged()) {
				SubState sub = (SubState) subMachine;
				if (t.getContainer().getName().equals("root"))
					varName += sub.getRegionName();

			}
		} catch (CodegenException e1) {
		}

		// A state nested in a non-root container tests that container's field, because the
		// container's qualified name is appended.
		if (!t.getContainer().getName().equals("root"))
			varName += t.getContainer().getQualifiedName();

		return "if " + tmpVar + varName + " == " + getClassHeader() + t.getQualifiedName() + " then ";

	} 

	@Override
	public String getPrivateName(String StringCode) {
		return "";
	}

	@Override
	public String getTransitionCondition(Vertex t, DiagramModel m) {

		// Derives the field exactly as `getTransitionLabel` does but emits `elseif`, so it
		// continues a chain the label opened.
		String tmpVar = "self.";
		String varName = this.getStateVarName();

		// top level states of a sub state machine use a variable carrying its region name
		DiagramModel subMachine;
		try {
			subMachine = m.findOwningModel(t);
			if (subMachine.getChanged()) {
				SubState sub = (SubState) subMachine;
				if (t.getContainer().getName().equals("root"))
					varName += sub.getRegionName();

			}
		} catch (CodegenException e1) {
		}

		if (!t.getContainer().getName().equals("root"))
			varName += t.getContainer().getQualifiedName();

		return "elseif " + tmpVar + varName + " == " + getClassHeader() + t.getQualifiedName() + " then ";

	
	}

	@Override
	public String getEndMarker() {
		// Together with `getIncludeBlock` this forms a Lua block comment; `CodeGenBase` wraps its
		// header lines between the two.
		return "--[[ ";
	}

	@Override
	public String getIncludeBlock() {
		return "]]";
	}

	@Override
	public String getStartMarker() {
		return "    ";
	}

	@Override
	public String formatActionStatement(CopyMode type) {
		// Returns the same field reference for every `CopyMode`; `LuaRouteWriter` appends a region
		// suffix to it.
		return "self." + this.getStateVarName();
	}

	@Override
	public String formatActionCall(CopyMode type) {
		return "";
	}

	@Override
	public String getBoolLiteral(boolean val) {
		return "";
	}

	@Override
	public String getLineSeparator() {
		return "";
	}

	@Override
	public String getAccessor(String key) {
		// The key is ignored; `LuaLineFormatter` compares this against `self.events.<name>`.
		return "Event.event";
	}

	@Override
	public String getIndentUnit() {
		// Method-call prefix, used by `getRouteStatement` to call a region handler on the
		// instance.
		return "self:";
	}

	@Override
	public String formatAssignment(String target, String value, String comment) {
		return "-- validation not supported";
	}
	

	@Override
	public String getEntryCode(Vertex source) {
		// Returns the source's exit action plus a line separator, or empty text when `source` is
		// null or has no exit action.
		String succesorCode ="";
		if (source != null) {
			if ( source.hasExitAction() )
				succesorCode += (source.getExitAction() + writer.lineSeparator()  );
		}
		return succesorCode;
	}

	@Override
	public String getStateDeclaration(Vertex source) {
		// Entry action plus separator, empty on null or when absent.
		String succesorCode ="";
		if (source != null) {
			if (source.hasEntryAction())
				succesorCode += (source.getEntryAction() + writer.lineSeparator());
		}
		return succesorCode;
	}

	@Override
	public String getExitCode(Vertex target) {
		// Do action plus separator, empty on null or when absent.
		String successor ="";
		if (target != null) {
			
			if (target.hasDoAction()) {
				
				successor += target.getDoAction() + writer.lineSeparator();
				
			}
		}
		return successor;
	}

	@Override
	public String getTransitionCode(Transition tw,
			String qualifierprefix, PathSimulator ps) {

		// Example with event Go and prefix R1 on a non-condition transition gives
		// `TraceEvent(self.events.Go.."[R1]")`; a condition transition passes the event text as a
		// literal string instead.
		if (CodegenConfig.getInstance().isTraceEnabled()) {
			if (qualifierprefix==null) qualifierprefix = "";
			if (tw.isCondition())
				return "TraceEvent(\"" + tw.getEvent() + "\")";
			else
			{
				if ( qualifierprefix.length()!=0 )
					return "TraceEvent(self.events." + tw.getEvent() +"..\"["+qualifierprefix+"]\")"; 
				else
					return  "TraceEvent(self.events." + tw.getEvent() + ")";
			}
		}
		return null;
	}

	@Override
	public String getIndentation(int width) {
		// Emits the width as an event name in a trace call, or null when tracing is off.
		if (CodegenConfig.getInstance().isTraceEnabled())
			return "TraceEvent(self.events." + width + ");";
		return null;
	}

	@Override
	public String getClassFooter() {
		return "";
	}

	@Override
	public String getClassHeader() {
		// Prefix for state values, matching the `states` table the constructor fills.
		return "self.states.";
	}

	@Override
	public String getEdgeGuard(String eventType, SubState src) {
		return "Event)";
	}

	@Override
	public String getEdgeGuardNegated(String flagName, SubState subState,
			boolean isXmileFsm) {
			return "Event";

	}

	@Override
	public String getPrefixedName(String name) {
		return "function ";
	}

	@Override
	public String getSuffixedName(String name) {
		// For example `getSuffixedName("M")` gives `M:`, the start of a Lua method name.
		return name+":";
	}


	@Override
	public CopyMode resolveActionType(DiagramModel machine, Vertex edge,
			boolean selfRef) {
		return null;
	}

	@Override
	public String getHelperBlock() {
		return null;
	}

	@Override
	public String getQuotedString(String property) {
		return property;
	}

	@Override
	public String getFieldAccessor(String target) {
		return "";
	}

	@Override
	public String getBodySeparator() {
		return "end";
	}

	@Override
	public String getTypedName(String name, TypeMapper mapper) {
		// Same local declaration for any name and mapper.
		return "local evConsumed = 0";
	}

	@Override
	public String getRouteStatement(DiagramModel model, SubState subMachine,
			String topFunctionName) {
		// With `topFunctionName` processEvent and region R1 this yields `evConsumed = evConsumed |
		// self:processEventR1(Event);`, OR-ing in each region's 0/1 result.
		return "evConsumed = evConsumed | " + this.getIndentUnit() + topFunctionName  + subMachine.getRegionName() + "(Event);";
	}


	@Override
	public String getFileFooter() {
		return "";
	}

	@Override
	public String getStateChangeCode(Vertex src, Vertex tgt,
			Transition transition) {
		return null;
	}


}
