/*
 * Produces text fragments for a chained conditional that compares a condition expression with
 * route keys, each key prefixed by the template's class header; the template is the only state
 * kept.
 */
package statediagram.conditions;

import text.CodeIndenter;
import statediagram.generator.CodeTemplate;
import statediagram.generator.RouteContext;
import statediagram.generator.RouteWriter;
import statediagram.generator.StateMachineCodeGenerator;

public class ConditionBranchEmitter implements RouteWriter {

	CodeTemplate formatter;

	public ConditionBranchEmitter(CodeIndenter indenter,
			CodeTemplate templater) {
		this.formatter = templater;
	}

	@Override
	public String writeRoute(String conditionTail, String routeKey, int index, int total) {
		// Used only to indent, by one level, the placeholder inside the default else block.
		CodeIndenter layout = new RouteContext();

		// Position picks the form: with total 3, index 0 opens with if, 1 and 2 give else if, and
		// 3 closes the chain with an empty else block ending in "};".
		if (index == 0) {
			// First branch opens the conditional block
			return "if(" + formatter.formatActionStatement(StateMachineCodeGenerator.CopyMode.NONE) + conditionTail + " == " + formatter.getClassHeader() + routeKey + "){";
		} else if (index == total) {
			// Last branch is the default / else
			return "}" + "else " + "{" + "\n" + layout.indentation(1) + "/* Intentionally left blank */" + "\n" + "};" + "\n";
		} else {
			// Middle branches are else if
			return "}" + "else if(" + formatter.formatActionStatement(StateMachineCodeGenerator.CopyMode.NONE) + conditionTail + " == "
					+ formatter.getClassHeader() + routeKey + "){";
		}
	}

	@Override
	public String writePair(String conditionTail, String routeKey) {
		// Unlike writeRoute, no action-statement prefix from the template goes before the
		// condition.
		return "if(" + conditionTail + " == " + formatter.getClassHeader() + routeKey + "){";
	}

	@Override
	public String writeNamed(String conditionTail, String routeKey) {
		return "}" + "else if(" + conditionTail + " == " + formatter.getClassHeader() + routeKey + "){";
	}

	@Override
	public String getRouteSeparator() {
		return "}";
	}

}
