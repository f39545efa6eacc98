/*
 * Writes Python if/elif lines that compare a state variable with a quoted state name, using
 * "self.stateVar" from PythonCodeTemplate as the variable prefix. The constructor casts its
 * template, so it accepts only a PythonCodeTemplate, and the indenter argument is not kept.
 */
package statediagram.python;

import statediagram.generator.CodeTemplate;
import statediagram.generator.RouteWriter;
import statediagram.generator.StateMachineCodeGenerator.CopyMode;
import text.CodeIndenter;

public class PythonRouteWriter implements RouteWriter{

	PythonCodeTemplate pythonSyntax;

	public PythonRouteWriter(CodeIndenter aIdtr, CodeTemplate template)
	{
		this.pythonSyntax=(PythonCodeTemplate)template;

	}
	@Override
	public String writeRoute(String aDest, String aClassName, int aIndex, int aLastIndex) {
		if (aIndex ==0)
		{
			// Example: destination Main and class Idle yield if self.stateVarMain== "Idle":
			// because the class header adds nothing.
			return "if "+this.pythonSyntax.formatActionStatement(CopyMode.NONE)+aDest+"== \""+this.pythonSyntax.getClassHeader()+aClassName+"\":";
	
		}
		else if (aIndex == aLastIndex)
		{
			// At the last index a ### comment line is emitted instead of a test.
			return "###";
		}
		else
			return "elif "+this.pythonSyntax.formatActionStatement(CopyMode.NONE)+aDest+"== \""+this.pythonSyntax.getClassHeader()+aClassName+"\":";			
	}

	@Override
	public String getRouteSeparator() {

		return "";
	
	}

	@Override
	public String writePair(String aState, String aAction) {

		return "if "+aState+" == \""+this.pythonSyntax.getClassHeader()+aAction+"\":";
	}

	@Override
	public String writeNamed(String aState, String aName) {

		return "elif "+aState+" == \""+this.pythonSyntax.getClassHeader()+aName+"\":";
	}

}
