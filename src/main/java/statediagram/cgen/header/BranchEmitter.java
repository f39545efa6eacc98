/*
 * Builds C conditional fragments as strings. writeRoute emits one link of an if/else-if chain
 * chosen by its position, writePair and writeNamed open or continue an equality test, and
 * getRouteSeparator closes a branch.
 */
package statediagram.cgen.header;

import text.CodeIndenter;
import statediagram.generator.CodeTemplate;
import statediagram.generator.RouteContext;
import statediagram.generator.RouteWriter;
import statediagram.generator.StateMachineCodeGenerator;

/**
 * This class implements the RouteWriter interface, emitting the if/else-if chains of the generated code.
 */
public class BranchEmitter  implements RouteWriter {
    CodeTemplate syntax;

    public BranchEmitter(CodeIndenter indenter, CodeTemplate syntax) {
        this.syntax = syntax;
    }

    @Override
    public String writeRoute(String item, String value, int counter, int nroItems) {
        CodeIndenter routeContext = new RouteContext();

        String YES = value;

        // Position picks the fragment. With nroItems 3, counters 0, 1, 2 and 3 yield if, else if,
        // else if, then the closing else, so callers pass counters up to nroItems inclusive.
        if (counter == 0) {

            return "if("
                    +  syntax.formatActionStatement(StateMachineCodeGenerator.CopyMode.NONE)
                    + item + "==" + YES + "){";

        } else if (counter == nroItems) {
            // Ends the chain with an empty else block, indented one level.
            return "}else {\n"
                    + routeContext.indentation(1) + "/* Intentionally left blank */\n};\n";
        } else {
            return "}else if("
                    +  syntax.formatActionStatement(StateMachineCodeGenerator.CopyMode.NONE)
                    + item + "==" + YES + "){";

        }

    }

    @Override
    public String writePair(String from, String to) {
        return
                "if("
                + from + " == " + to
                + "){";
    }

    @Override
    public String writeNamed(String from, String to) {
        return "}else if(" + from + " == "
                + to + "){";

    }

    @Override
    public String getRouteSeparator() {
        return "}";
    }
}
