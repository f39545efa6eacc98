/*
 * Builds the lines of a C# if / else if chain that selects on the incoming event. formatLine picks
 * the line's shape from its position in the chain, and formatFlagged builds event comparisons such
 * as msg==Events.LINE. The CodeTemplate supplies comment markers and the message variable name,
 * and the RouteContext supplies indentation.
 */
package statediagram.codegen.style;

import codegen.CodegenConfig;
import statediagram.generator.CodeTemplate;
import statediagram.generator.LineFormatter;
import statediagram.generator.RouteContext;
import text.CodeIndenter;

/**
 * Utility methods that generate the C# event selection statements.
 *
 */
public class CSharpLineFormatter implements LineFormatter {

    CodeIndenter writer = new RouteContext(); // default tab writer
    CodeTemplate style;

    public CSharpLineFormatter(CodeTemplate style) {
        this.style = style;
    }

    @Override
    public String indentLine(String line) {
        return line;
    }

    @Override
    public String formatLine(String prefixedState, int index, int targetLineIndex, boolean endElseBlock, boolean isLastRoute) {

        // A target index of 0 means the chain has no lines, so every index yields an empty string.
        if (targetLineIndex == 0) {
            return ""; // return nothing
        }

        if (index == 0) {
            return "if(" + prefixedState + "){";
        }

        if (index == targetLineIndex) {
            if (endElseBlock) {
                return "}" + "else{" + "\n" + writer.indentation(1) + style.getEndMarker() + " Intentionally left blank" + style.getIncludeBlock()
                        + "\n" + "} " + style.getEndMarker() + "end of event selection" + style.getIncludeBlock();
            } else {
                return "}" + " " + style.getEndMarker() + "end of event selection" + style.getIncludeBlock();
            }
        }

        // An empty condition becomes a plain else branch.
        if (prefixedState.length() == 0) {
            return "}" + "else{";
        }

        // else presume it's the }else if
        return "}" + "else if(" + prefixedState + "){";
    }

    @Override
    public String quoteLine(String line) {
        return line;
    }

    @Override
    public String formatFlagged(String expression, boolean isExpression, String toFlag) {
        String format;
        // An expression is used as-is; otherwise the event name is compared with the accessor,
        // prefixed by "Events." when enums are enabled.
        if (isExpression) {
            format = expression;
        } else {
            if (CodegenConfig.getInstance().isUseJavaEnums()) {
                format = style.getAccessor(toFlag) + "==" + "Events." + expression; // msg == LINE
            } else {
                format = style.getAccessor(toFlag) + "==" + expression; // msg == LINE
            }
        }
        return format;
    }
}
