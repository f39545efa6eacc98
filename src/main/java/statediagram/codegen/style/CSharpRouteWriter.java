/*
 * Builds C# if / else if lines that compare a state variable with States-qualified state names,
 * taking the variable base name and prefix from CSharpCodeTemplate. writeRoute chooses the line
 * shape by position, while writePair and writeNamed compare a caller-given variable verbatim.
 */
package statediagram.codegen.style;

import statediagram.generator.CodeTemplate;
import statediagram.generator.RouteWriter;
import statediagram.generator.StateMachineCodeGenerator.CopyMode;
import text.CodeIndenter;

/**
 * Utility methods that generate the C# if/else statements selecting on state variables.
 * 
 *
 */
public class CSharpRouteWriter implements RouteWriter {

    CSharpCodeTemplate switchStyle;

    public CSharpRouteWriter(CodeIndenter writer, CodeTemplate style) {
        // Casts the template, so any other CodeTemplate throws ClassCastException here; the writer
        // argument is not kept.
        switchStyle = (CSharpCodeTemplate) style;
    }

    // generates if(stateVarX== States.STATE1){...} else if(stateVarX== States.STATE2) {...}
    @Override
    public String writeRoute(String localFlagName, String prefixedState, int index, int indexLast) {

        String line;

        // Index 0 opens the chain, e.g. flag "Sub" and state "A" give "if(stateVarSub==
        // States.A){".
        if (index == 0) {
            line = "if(" + switchStyle.formatActionStatement(CopyMode.NONE) + localFlagName + "== " + switchStyle.getClassHeader()
                    + prefixedState + "){";
        } else if (index == indexLast) {
            // The index equal to indexLast only closes the chain, so the state passed with it is
            // not compared.
            line = "}";
        } else {
            line = "}" + "else if(" + switchStyle.formatActionStatement(CopyMode.NONE) + localFlagName + "== " + switchStyle.getClassHeader()
                    + prefixedState + "){";
        }
        return line;
    }

    @Override
    public String writePair(String sub_machine, String action_string) {
        // e.g. if (topMachineState == st1) { ... }
        String action_to_invoke = "if(" + sub_machine + " == " + switchStyle.getClassHeader() + action_string + "){";
        return action_to_invoke;
    }

    @Override
    public String writeNamed(String sub_machine, String action_string) {
        // generate: }else if( subMachineLine == st3 ) {

        String action_to_invoke = "}" + "else if(" + sub_machine + " == " + switchStyle.getClassHeader() + action_string + "){";
        return action_to_invoke;
    }

    @Override
    public String getRouteSeparator() {
        return "}";
    }
}
