/*
 * Formats the Python branch header for one entry of a route chain and the condition that compares
 * the incoming event with a named event. formatLine is called with indexes from 0 up to the last
 * index: index 0 opens with if, middle entries use elif or a bare else when the route is empty,
 * and the last entry either closes with an else holding pass or adds nothing.
 */
package statediagram.python;

import statediagram.generator.CodeTemplate;
import statediagram.generator.LineFormatter;
import statediagram.generator.RouteContext;
import text.CodeIndenter;

public class PythonLineFormatter implements LineFormatter {

	CodeIndenter idtr = new RouteContext();
	CodeTemplate codeGen;

	
	public PythonLineFormatter(CodeTemplate cdg)
	{
		codeGen = cdg;
	}
	
	@Override
	public String formatLine(String aRoute, int aIndex, int aLastIndex, boolean additionalElse, boolean addBrace) {
		String ln = "";
		// A last index of zero yields an empty string even for index 0, so a one-entry chain gets
		// no header.
		if (aLastIndex ==0)
		{
			return "";
		}
		
		if (aIndex == 0)
		{
			if (!addBrace)
			{
				ln = "if "+aRoute+":"; 
			}
			else
			{
				ln = "if "+aRoute+":";
			}
		}
		else
		{
			if ((aIndex == aLastIndex) && additionalElse)
			{
				// The pass line keeps the else branch non-empty, which Python requires.
				ln = "else:\n"+idtr.indentation(1)+"pass  #Intentionally left blank\n";
							
			}
			else
			{
				if ((aIndex == aLastIndex) && !additionalElse)
				{
					ln = "";
				}
				else
				{
					if (aRoute.length() == 0)
					{
						ln = "else:";
					}
					else
					{
						if (!addBrace)
						{
							ln = "elif "+aRoute+":";
						}
						else
						{
							ln = "elif "+aRoute+":";
						}
					}
				}
			}
		}
		return ln;
	}

	@Override
	public String formatFlagged(String aFlag, boolean formatAsLiteral, String generM) {
		String flag = "";
		if (formatAsLiteral)
		{
			flag = aFlag;
		}
		else
		{
			// Example: flag EV becomes event=="EV", with the accessor text taken from the
			// template.
			flag = codeGen.getAccessor(generM)+"==\""+aFlag+"\"";
		}
		
		return flag;
	}

	@Override
	public String indentLine(String aLn) {

		return aLn;
	}

	@Override
	public String quoteLine(String aLn) {

		return aLn;
	}


}
