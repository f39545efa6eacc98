package emitter.c;

import emitter.CodeSyntax;
import text.CodeIndenter;

import codegen.CodegenConfig;

/**
 * CStyle syntax is used for .c and .h
 * 
 */
public class CStyleSyntax implements CodeSyntax {

	/**
	 * Used to create formated outputs, especially for indentation.
	 */
	CodeIndenter indenter = new CodeIndenter();

	@Override
	public String beginSwitch(String parameter) {
		return "switch (" + parameter + ") {";
	}

	@Override
	public String defaultBranch(String switchCondition) {
		String text = "" + indenter.indentation(1) + "default:\n";

		// choose between user defined default case application or own default
		// case creation
		String result = CodegenConfig.getInstance().getMachineName();

		// A configured machine name becomes the default-case body. Without one, a placeholder
		// comment is written.
		if(result != null)
			// print user defined default case application
			text = text + indenter.indentText(result, 2, false) + "\n";
		else
			//print own default case text
			text += indenter.indentation(2) + commentStart() + " Intentionally left blank" + commentEnd() + "\n";
			
		text += indenter.indentation(1) + "break;";
		text += "\n";
		// The closing brace is unindented, while the default lines above use one and two levels.
		text +=  "} "+ commentStart() + " end switch " + switchCondition + commentEnd();  
		
		return text;
	}
	
	@Override
	public String caseLabel(String branchName) {
		return "case " + branchName + ":";
	}

	@Override
	public String breakCase(String nodeName) {
		return "break; "+ commentStart() + " end of case " + nodeName +" "+ commentEnd();
	}

	@Override
	public String commentStart() {
		return "/*";
	}

	@Override
	public String commentEnd() {
		// The leading space lets callers append the end sign directly after text. commentStart has
		// no trailing space, so callers add one.
		return " */";
	}

	@Override
	public String space() {
		return " ";
	}
}
