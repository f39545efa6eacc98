/*
 * Builds Rust event-selection code one line per call, turning a sequence of conditions into an if
 * / else if / else chain. The call's index picks the piece: the opening if, a middle branch, or
 * the closing brace with an end comment. formatFlagged renders a flagged event as a comparison
 * against the machine's events enum.
 */
package statediagram.conditions;

import text.CodeIndenter;
import statediagram.generator.CodeTemplate;
import statediagram.generator.LineFormatter;
import statediagram.generator.RouteContext;

public class RustEventSelector implements LineFormatter {
    CodeIndenter buffer = new RouteContext();
    CodeTemplate templates;

    public RustEventSelector(CodeTemplate templates) {
        this.templates = templates;
    }

    @Override
    public String formatLine(String conditionValue, int index, int lineNumber, boolean generateElse, boolean genBlankLine) {
        // The tests run in order. Zero lines yields nothing, even at index 0, and the last index
        // closes the chain before an empty condition is checked. For lineNumber 2 with conditions
        // a and b, index 0 gives "if a {", index 1 gives "} else if b {", and index 2 gives the
        // closing line.
        if (lineNumber == 0) {
            return "";
        } else if (index == 0) {
            return "if " + conditionValue + " {";
        } else if (index == lineNumber && generateElse) {
            return "} else {\n" +
                    buffer.indentation(1) + templates.getEndMarker() + " Intentionally left blank" + templates.getIncludeBlock() + "\n" +
                    "} " + templates.getEndMarker() + " End of event selection" + templates.getIncludeBlock();
        } else if (index == lineNumber && !generateElse) {
            return "} " + templates.getEndMarker() + " End of event selection" + templates.getIncludeBlock();

        } else if (conditionValue.length() == 0) {
            return "} else {";
        } else {
            return "} else if " + conditionValue + " {";
        }
    }

    @Override
    public String formatFlagged(String conditionValue, boolean useIDE, String machineName) {
        return templates.getAccessor(machineName) + " == " + machineName + "Events::" + conditionValue;
    }

    @Override
    public String indentLine(String line) {
        return line;
    }

    @Override
    public String quoteLine(String line) {
        return line;
    }
}
