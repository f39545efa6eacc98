/*
 * Supplies the Java fragments for evConsumed: the test for an unconsumed event, the value a
 * transition assigns, a closing brace and the zero value.
 */
package statediagram.java;

import statediagram.generator.TypeMapper;
import statediagram.model.Transition;

public class JavaEventTemplates implements TypeMapper {

    public static final String EV_CONSUMED = "evConsumed";

    @Override
    public String getDefaultValue() {
        return "if(" + EV_CONSUMED + "==0){";
    }

    @Override
    public String getTypeNameFor(Transition transition) {

        // A plain transition stores 1 and a condition transition stores 16.
        if (!transition.isCondition()) {
            return EV_CONSUMED + "=1;";
        }
        return EV_CONSUMED + "=16;";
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
