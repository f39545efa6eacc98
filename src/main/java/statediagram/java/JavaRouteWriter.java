/*
 * Builds Java if / else if lines comparing a state variable with class-qualified state names. The
 * prefix and variable base name come from the JavaTemplates instance. writeRoute picks the line
 * shape by position, while writePair and writeNamed start and continue a chain on a caller-named
 * variable.
 */
package statediagram.java;

import statediagram.generator.CodeTemplate;
import statediagram.generator.RouteWriter;
import statediagram.generator.StateMachineCodeGenerator.CopyMode;
import text.CodeIndenter;

/**
 * Utility methods that generate the Java if/else statements selecting on state variables.
 * 
 *
 */
public class JavaRouteWriter implements RouteWriter{

    JavaTemplates style;
    
    public JavaRouteWriter(CodeIndenter writer,CodeTemplate style){
    	// Casts the template, so anything other than JavaTemplates throws ClassCastException; the
    	// writer argument is discarded.
    	this.style=(JavaTemplates)style;
    }

	@Override
	public String writeRoute(String localFlagName,String prefixedState,int index,int indexLast) {
		
		String line;
		
		// Index 0 opens the chain, indexLast only closes it, and every other index closes the
		// previous branch and opens an else if.
		if (index == 0) {
			line = "if("
					+ style.formatActionStatement(CopyMode.NONE) + localFlagName
					+ "== " + style.getClassHeader() +prefixedState
					+ "){";
		} else if (index == indexLast) {
			line = "}";
		} else {
			line = "}" + "else if("
					+ style.formatActionStatement(CopyMode.NONE) + localFlagName
					+ "== " + style.getClassHeader()+prefixedState
					+ "){";
		}
		return line;
	}


	@Override
	// sub_machine and action_string do not contain the class prefix...
	public String writePair(String sub_machine, String action_string)  {
		
		// The class header prefix is added here, e.g. "if(top == " + header + "st1){".
		String action_to_invoke =  "if(" +sub_machine + " == " + this.style.getClassHeader() + action_string+"){";
		return action_to_invoke;
	}

	@Override
	public String writeNamed(String sub_machine, String action_string)  {
		// generate: }else if( subMachineLine == st3 ) { 

		String generatedCode = "}" + "else if("+sub_machine+" == "+this.style.getClassHeader()+action_string+"){";
		
		return generatedCode;
	}

	@Override
	public String getRouteSeparator() {
		return "}";
	}

}
