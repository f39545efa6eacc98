/*
 * Supplies Swift fragments built around the evConsumed variable: a guard block that opens only
 * while it is 0, an assignment for each transition, a closing brace, and the literal 0.
 */
package statediagram.swift;

import statediagram.generator.TypeMapper;
import statediagram.model.Transition;

public class SwiftEvConsumedBuilder implements TypeMapper {

    public static final String EVENT_CONSUMED_VAR = "evConsumed";

    @Override
    public String getDefaultValue(){
        return "if("+EVENT_CONSUMED_VAR+"==0){";
    }

    @Override
    public String getTypeNameFor(Transition transition) {
        // Condition transitions store 16 and all other transitions store 1.
        if (!transition.isCondition()) {

            return EVENT_CONSUMED_VAR+"=1;";
        } else {
            return EVENT_CONSUMED_VAR+"=16;";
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
