/*
 * Renders the Swift if/else-if chain that picks among event routes, along with the comparisons
 * placed inside it. formatLine is called once per branch index. Index 0 opens the chain with if.
 * Middle indices chain else if, or a bare else when the route text is empty. The final index
 * closes the chain, first adding an empty else when hasVisitor is set. formatFlagged builds each
 * comparison from the message accessor.
 */
package statediagram.swift;

import text.CodeIndenter;
import codegen.CodegenConfig;
import statediagram.generator.CodeTemplate;
import statediagram.generator.LineFormatter;
import statediagram.generator.RouteContext;

public class SwiftEventBranchBuilder implements LineFormatter {
    CodeIndenter formatter;
    CodeTemplate syntax;

    public SwiftEventBranchBuilder(CodeTemplate composer) {
        formatter = new RouteContext();
        syntax = composer;
    }


    @Override
    public String formatLine(String routeOut, int currentBranch, int finalBranch, boolean hasVisitor, boolean includeValue) {
        String value = "";
        // A finalBranch of 0 means there are no routes, so nothing is written even for index 0.
        if (finalBranch == 0) {//no routes write nothing
            return value;
        }
        // With finalBranch 2 and no visitor, indices 0, 1 and 2 give if(a){, then }else if(b){,
        // then a closing brace with its end-of-selection comment.
        if (currentBranch == 0) {
            value = "if(" + routeOut + "){";
        } else if ((currentBranch == finalBranch) && (hasVisitor)) {
            value = "}else{";
            value += "\n";
            value += formatter.indentation(1) + syntax.getEndMarker() + " Intentionally left blank" + syntax.getIncludeBlock() + "\n";
            value += "} " + syntax.getEndMarker() + "end of event selection" + syntax.getIncludeBlock();
        } else if ((currentBranch == finalBranch) && (!hasVisitor)) {
            value = "} " + syntax.getEndMarker() + "end of event selection" + syntax.getIncludeBlock();
        } else {
            if (routeOut.length() == 0) {
                value = "}else{";
            } else {
                value = "}else if(" + routeOut + "){";
            }
        }
        return value;
    }

    @Override
    public String formatFlagged(String value, boolean b, String moduleName) {
        String result = "";
        // A true flag means value is already a complete condition, so it passes through unchanged.
        if (b) {
            result = value;
        } else {
            if (CodegenConfig.getInstance().isUseJavaEnums()) {
                result = syntax.getAccessor(moduleName) + "==Events." + value;
            } else {
                result = syntax.getAccessor(moduleName) + "==" + value;
            }
        }
        return result;
    }


    @Override
    public String indentLine(String value) {
        return value;
    }


    @Override
    public String quoteLine(String value) {
        return value;
    }


}
