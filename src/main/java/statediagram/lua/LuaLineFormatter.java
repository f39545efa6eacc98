/*
 * Builds single lines of Lua conditional chains from statements that the generic generator
 * supplies. `formatLine` decides from the index whether to emit `if`, `elseif`, `else` or `end`,
 * and `formatFlagged` turns an event name into a comparison against the incoming event.
 */
package statediagram.lua;

import statediagram.generator.CodeTemplate;
import statediagram.generator.LineFormatter;
import statediagram.generator.RouteContext;

public class LuaLineFormatter implements LineFormatter {

	RouteContext writer = new RouteContext();
	CodeTemplate syntax;

	public LuaLineFormatter(CodeTemplate syntax) {
		this.syntax = syntax;
	}

	/**
	 * Formats one line of an if/elseif chain; index 0 opens it, index == total closes it.
	 */
	@Override
	public String formatLine(String statement, int index, int total, boolean isEvent, boolean isGuard) {
		// With total 2 the lines are `if a then`, `elseif b then`, then `end`; an empty statement
		// at a middle index gives a bare `else`, and `isGuard` changes nothing.
		if (total==0) return "";
		if (index == 0) {
			if (!isGuard)
				return "if " + statement + " then";
			return "if " + statement + " then";

		} else if (index == total) {
			// An event chain closes with an `else` branch holding only a comment before `end`.
			if (isEvent) {
				return "else\n" + writer.indentation(1) + "--  Intentionally left blank" + "\n" + writer.indentation(0)
						+ "end" + "\n";
			} else {
				return "end";			}

		} else if (statement.length() == 0) {
			return "else";
		} else {
			if (!isGuard) {
				return "elseif " + statement + " then";
			} else {
				return "elseif " + statement + " then";
			}
		}

	}

	@Override
	public String formatFlagged(String name, boolean isRawStatement, String guardVar) {
		String converted;

		if (isRawStatement == true)
			converted = name;
		else {
			// For example, name Go gives `Event.event==self.events.Go`.
			converted = syntax.getAccessor(guardVar) + "==self.events." + name ;
		}
		return converted;
	}

	@Override
	public String indentLine(String depth) {
		return depth;
	}

	@Override
	public String quoteLine(String condition) {
		return condition;
	}

}
