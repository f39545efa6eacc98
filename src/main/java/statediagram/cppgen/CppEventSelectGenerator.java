/*
 * Produces the lines of a C/C++ if/else-if chain that selects code by event, taking comment
 * markers and the event accessor from the CodeTemplate given to the constructor.
 */
package statediagram.cppgen;

import text.CodeIndenter;
import codegen.CodegenConfig;
import statediagram.generator.CodeTemplate;
import statediagram.generator.LineFormatter;
import statediagram.generator.RouteContext;

/**
 * sepcific generator strategy for specifying event trigger selection code.
 */
public class CppEventSelectGenerator implements LineFormatter {
	/**
	 * Gives the one-level indent of the else body written for the last branch.
	 */
	CodeIndenter indenter = new RouteContext();
	CodeTemplate	m_generator	= null;

	public CppEventSelectGenerator(CodeTemplate generator)
	{
		m_generator = generator;
	}

	/** @see LineFormatter#formatLine(String, int, int, boolean, boolean) */
	@Override
	public String								formatLine(String cnt, int branchNo,
			int maxBranch, boolean hasElse, boolean forceLine)
	{
		if (maxBranch == 0) {
			return "";
		}
		if (branchNo == 0) {
			return "if" + "(" + cnt + "){";
		} else if (branchNo == maxBranch && hasElse) {
			return "}else{\n" + indenter.indentation(1) + m_generator.getEndMarker() +
				" Intentionally left blank" +
				m_generator.getIncludeBlock() + "\n} " +
				m_generator.getEndMarker() + "end of event selection" +
				m_generator.getIncludeBlock();
		} else if (branchNo == maxBranch && !hasElse) {
			return "} " + m_generator.getEndMarker() + "end of event selection" +
				m_generator.getIncludeBlock();
		} else {
			// An empty condition in a middle branch turns it into a plain else.
			if (cnt.length() == 0) {
				return "}else{";
			} else {
				return "}else if" + "(" + cnt + "){";
			}
		}
	}

	/** @see LineFormatter#formatFlagged(String, boolean, String) */
	@Override
	public String								formatFlagged(String state,
			boolean withCond, String nameBase)
	{
		String result;

		if (withCond) {
			result = state;
		} else {
			// With enum base types the event is qualified by the upper-cased name base, so name
			// base door and state OPEN give the accessor followed by "==DOOR_EVENT_T::OPEN".
			if (CodegenConfig.getInstance().isUseEnumBaseTypes()) {
				result = m_generator.getAccessor(nameBase) + "==" + nameBase.toUpperCase() +
					"_EVENT_T" + "::" + state;
			} else {
				result = m_generator.getAccessor(nameBase) + "==" + state;
			}
		}
		return result;
	}

	/** @see LineFormatter#quoteLine(String) */
	@Override
	public String								quoteLine(String cnt)
	{
		return cnt;
	}

	@Override
	public String								indentLine(String cnt)
	{
		return cnt;
	}
}
