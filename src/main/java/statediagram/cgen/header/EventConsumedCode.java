package statediagram.cgen.header;

import statediagram.generator.TypeMapper;
import statediagram.model.Transition;

public class EventConsumedCode implements TypeMapper {

    /* Code snippets that track in the generated C code, through the evConsumed flag,
     * whether an event was handled.
     */

    private static final String CONSUMED_VAR = "evConsumed";

    @Override
    public final String getDefaultValue() {
        return "if(" + CONSUMED_VAR + "==0U){";
    }

    @Override
    public final String getTypeNameFor(Transition t) {
        String retVal;

        // A transition without a condition marks the event as consumed with 1U; a conditional one
        // stores 16U instead, so both values differ from the 0U start value.
        if (!t.isCondition()) {
            retVal = CONSUMED_VAR + "=1U;";
        } else {
            retVal = CONSUMED_VAR + "=16U;";
        }
        return retVal;
    }


    @Override
    public final String getTypePrefix() {
        return "}";
    }


    @Override
    public String getTypeSuffix() {
        // writeSource emits this as the start value of evConsumed.
        return "0U";
    }

}
