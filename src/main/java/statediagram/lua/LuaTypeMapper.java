/*
 * Fixed fragments that guard code on the `evConsumed` flag: `if evConsumed == 0 then` opens the
 * guard, `evConsumed=1` marks the event handled, and `end` closes it.
 */
package statediagram.lua;

import statediagram.generator.TypeMapper;
import statediagram.model.Transition;

public class LuaTypeMapper implements TypeMapper {
	
	public static final String CONSUMED_VAR = "evConsumed";
	
	@Override
	public String getDefaultValue() {
		return "if evConsumed == 0 then";
	}
	
	@Override
	public String getTypePrefix() {
		return "end";
	}

	@Override
	public String getTypeNameFor(Transition trans) {
		return "evConsumed=1";
	}

	@Override
	public String getTypeSuffix() {
		return "";
	}
	
}
