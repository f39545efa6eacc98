/*
 * Maps a transition to a flag assignment: 1 for event transitions, 16 for condition ones. Because
 * 1 equals True in Python, getDefaultValue's guard passes for False or 16 but not 1.
 */
package statediagram.python;

import statediagram.generator.TypeMapper;
import statediagram.model.Transition;

public class PythonTypeMapper implements TypeMapper {

	public static final String eventConsumedExpr="self.eventConsumed";

	@Override
	public String getTypeNameFor(Transition aTransition) {
		if (!aTransition.isCondition())
		{
			return eventConsumedExpr+"=1";
			
		}
		else
			return eventConsumedExpr+"=16";
	}

	@Override
	public String getTypePrefix() {
		return "";
	}

	@Override
	public String getTypeSuffix() {
		return "";
	}
	
	@Override
	public String getDefaultValue()
	{
		return "if "+eventConsumedExpr+" !=True:";
	}

}
