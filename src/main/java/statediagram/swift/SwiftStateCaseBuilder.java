/*
 * Produces Swift if/else-if headers that compare a value against an enum case written with a
 * leading dot. writeRoute chooses the form by index. Index 0 opens the chain with the value
 * prefixed by stateVars.stateVar, an index equal to total closes it, and other indices chain else
 * if with the same prefix. writePair and writeNamed give the opening and chaining forms without
 * that prefix.
 */
package statediagram.swift;

import text.CodeIndenter;
import statediagram.generator.CodeTemplate;
import statediagram.generator.RouteWriter;
import statediagram.generator.StateMachineCodeGenerator;

public class SwiftStateCaseBuilder implements RouteWriter {

    SwiftSyntax syntax;

    public SwiftStateCaseBuilder(CodeIndenter formatter, CodeTemplate composer) {
        syntax = ((SwiftSyntax) composer);
    }

    @Override
    public String writeRoute(String value, String accessorName, int index, int total){
        if (index==0){
            return "if(" + syntax.formatActionStatement(StateMachineCodeGenerator.CopyMode.NONE) + value +" == ." +accessorName + "){";
        }
        else if (index==total){
            return "}";
        }
        return "}else if(" +syntax.formatActionStatement(StateMachineCodeGenerator.CopyMode.NONE)  +value +" == ." +accessorName  + "){";
    }


    @Override
    public String writePair(String value, String accessorName){
        return "if(" + value+" == ." + accessorName  +"){";
    }

    @Override
    public String writeNamed(String value, String accessorName) {
        return  "}else if(" + value+" == ." + accessorName  +"){";
    }

    @Override
    public String getRouteSeparator() {
        return "}";
    }



}
