/*
 * Builds the Lua `if`/`elseif`/`end` lines that dispatch on the current state. The field and the
 * state prefix come from `LuaCodeTemplate`, so the constructor's template must be a
 * `LuaCodeTemplate` or the cast fails.
 */
package statediagram.lua;

import statediagram.generator.CodeTemplate;
import statediagram.generator.RouteContext;
import statediagram.generator.RouteWriter;
import statediagram.generator.StateMachineCodeGenerator.CopyMode;

public class LuaRouteWriter implements RouteWriter {

	LuaCodeTemplate syntax;

	public LuaRouteWriter(RouteContext writer, CodeTemplate codeStyle) {
		syntax = (LuaCodeTemplate) codeStyle;
	}

	@Override
	public String writeRoute(String joinChar, String label, int index,
			int splitCount) {
		// With join R1 and label Idle, index 0 gives `if self.stateVarR1==self.states.Idle then`,
		// and index `splitCount` gives `end`.
		if (index == 0)
			return "if "
					+ syntax.formatActionStatement(CopyMode.NONE)
					+ joinChar
					+ "=="
					+ syntax.getClassHeader()
					+ label
					+ " then";

		else if (index == splitCount)
			return "end";
		else
			return "elseif "
					+ syntax.formatActionStatement(CopyMode.NONE)
					+ joinChar + "== " + syntax.getClassHeader() + label
					+ " then";
	}

	@Override
	public String writePair(String headTargetName, String labelTail) {
		// The state reference is quoted, so the comparison is against the literal text
		// `self.states.<labelTail>`.
		return "if " + headTargetName + " == \"" + syntax.getClassHeader() + labelTail + "\" then";
	}

	@Override
	public String writeNamed(String headTargetName, String labelTail) {
		return "elseif " + headTargetName + " == \"" + syntax.getClassHeader() + labelTail + "\" then";

	}
	
	@Override
	public String getRouteSeparator() {
		return "end";
	}

}
