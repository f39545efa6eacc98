/*
 * Writes C/C++ if/else-if chains that compare a state expression against state names, each
 * qualified by the template's class header.
 */
package statediagram.cppgen;

import text.CodeIndenter;
import statediagram.generator.CodeTemplate;
import statediagram.generator.RouteContext;
import statediagram.generator.RouteWriter;
import statediagram.generator.StateMachineCodeGenerator;

/**
 * Generator-based implementation of Template for if-else statements.
 */
public class CppIfElseGenerator implements RouteWriter {
	CodeTemplate generator = null;

	public CppIfElseGenerator(CodeIndenter indent, CodeTemplate generator)
	{
		this.generator = generator;
	}

	@Override
	public String								writeRoute(String nLeft,
			String nRight, int iNo, int nMax)
	{
		// Each call builds its own indenter for the body of the final else.
		CodeIndenter indenter = new RouteContext();
		// Index 0 opens the chain and index nMax closes it with an empty else and "};"; the left
		// side is the template's state-variable expression followed by nLeft, "stateVars.stateVar"
		// with CppSwitchGenerator.
		if (iNo == 0) {
			return "if(" + generator.formatActionStatement(StateMachineCodeGenerator.CopyMode.NONE)
				+
				nLeft + " == " + generator.getClassHeader() + nRight + "){";
		} else if (iNo == nMax) {
			return "}else {\n" + indenter.indentation(1) + "/* Intentionally left blank */\n};\n";
		} else {
			String result;

			result = "}else if(" +
				generator.formatActionStatement(StateMachineCodeGenerator.CopyMode.NONE) +
				nLeft + " == " +
				generator.getClassHeader() + nRight + "){";

			return result;
		}
	}

	@Override
	public String								writePair(String nLeft,
			String nRight)
	{
		// Unlike writeRoute, the pair and named forms compare nLeft directly, without the
		// state-variable prefix.
		return "if(" + nLeft + " == " + generator.getClassHeader() + nRight + "){";
	}

	@Override
	public String								writeNamed(String nLeft,
			String nRight)
	{
		return "}else if(" + nLeft + " == " + generator.getClassHeader() +
			nRight + "){";
	}

	@Override
	public String								getRouteSeparator()
	{
		return "}";
	}

}
