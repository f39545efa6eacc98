/*
 * Emits fragments around an event-consumed flag: a guard testing it against 0, and an assignment
 * chosen per transition.
 */
package statediagram.conditions;

import statediagram.generator.TypeMapper;
import statediagram.model.Transition;

public class EventConsumedWriter implements TypeMapper {

	public static final String EVENT_CONSUMED_VAR = "ev_consumed";

	@Override
	public String getDefaultValue() {
		return "if " + EVENT_CONSUMED_VAR + "==" + "0{";
	}

	@Override
	public String getTypeNameFor(Transition transition) {
		// Ordinary transitions set the flag to 1, condition transitions to 16.
		if (transition.isCondition() == false) {
			return EVENT_CONSUMED_VAR + "=1;";
		} else {
			return EVENT_CONSUMED_VAR + "=16;";
		}
	}

	@Override
	public String getTypePrefix() {
		return "}";
	}

	@Override
	public String getTypeSuffix() {
		return "0";
	}

}
