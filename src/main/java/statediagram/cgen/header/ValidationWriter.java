package statediagram.cgen.header;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import codegen.CodegenConfig;
import statediagram.generator.CodeTemplate;
import statediagram.generator.RouteContext;
import statediagram.eventcodes.HammingCode;
import statediagram.model.DiagramModel;
import statediagram.model.Transition;

public class ValidationWriter extends FunctionSignatures {
    ValidationWriter(HeaderGenerator generator) {
        super(generator);
    }

    private final void writeHeaderBody(String baseName, RouteContext routeContext) {
        CodegenConfig config = CodegenConfig.getInstance();
        String type = baseName.toUpperCase() + "_STATES_T";

        if (CodegenConfig.getInstance().isUseUnderlineForIncludeProtection()) {
            routeContext.writeLine("#ifndef __" + baseName.toUpperCase() + "VALIDATE_H__");
            routeContext.writeLine("#define __" + baseName.toUpperCase() + "VALIDATE_H__");
        } else {
            routeContext.writeLine("#ifndef " + baseName.toUpperCase() + "VALIDATE_H");
            routeContext.writeLine("#define " + baseName.toUpperCase() + "VALIDATE_H");
        }
        routeContext.writeLine("");
        routeContext.writeLine("");
        routeContext.writeLine(config.getAdditionalValidateIncludes());
        routeContext.writeLine("#include \"" + baseName + "_ext.h\"");
        routeContext.writeLine("#include \"" + baseName + ".h\"");
        routeContext.writeLine("");
        routeContext.writeLine("/* Prototype of the validation handler.                                         */");
        routeContext.writeLine("/* You have to implement this function yourself and define your own             */");
        routeContext.writeLine("/* reaction if the validation fails.                                            */");
        routeContext.writeLine("void " + baseName + "ValidationHandler(" + type + " from, " + type + " to, " + config.getUint8Type() + " machineId);");
        routeContext.writeLine("");
        routeContext.writeLine("");
        routeContext.writeLine("");
        routeContext.writeLine("/* Prototype of the validate function */");
        routeContext.writeLine("/* To be called by the xxxValidationHandler */");
        routeContext.writeLine(config.getBoolType() + " " + baseName + "Validate(" + config.getUint16Type() + " from, " + config.getUint16Type() + " to);");
        routeContext.writeLine("");
        routeContext.writeLine("#endif");
        routeContext.writeLine("");
    }

    private final void writeSourceBody(String baseName, RouteContext routeContext, DiagramModel diagramModel) {
        CodegenConfig config = CodegenConfig.getInstance();

        List<String> nodes = diagramModel.getAllNodeNames(true);

        HammingCode code = new HammingCode(nodes.size() + 1, config.getHammingDistance());
        int edv = 0;
        try {
            edv = code.getCode(code.size() - 1);
        } catch (Exception e1) {
            System.out.println("Internal error in creating the validation table. Submit a bug report");
            System.exit(1);
        }

        routeContext.writeLine("");
        routeContext.writeLine("#include \"" + baseName + "_validate.h\"");
        routeContext.writeLine("");

        routeContext.writeLine("#define SIZE_TRANSITION_TABLE (" + countTransitions(diagramModel) + "U)");
        if (config.isUseHammingCodesForStates()) {
            routeContext.writeLine("#define TRANSITION(from,to)  (" + config.getUint16Type() + ")(((from) * " + edv + "U) + (to))");
        } else {
            routeContext.writeLine("#define TRANSITION(from,to)  (" + config.getUint16Type() + ")(((from) * " + nodes.size() + "U) + (to))");
        }
        routeContext.writeLine("");
        routeContext.writeLine("/* Hash table of valid transitions */");
        routeContext.writeLine("static const " + config.getUint16Type() + " valid_transitions[] = {");

        List<String> sourceNodeNames = diagramModel.getAllNodeNames(true);
        List<Transition> transitions = diagramModel.resolveTransitions(diagramModel.getTransitions().getTransitions(), DiagramModel.EscapeMode.ESCAPE_QUOTATiON_MARKS, DiagramModel.ResolveMode.RESOLVE_TRANS2_CHOICES, true);
        List<Integer> processedEntries = new ArrayList<Integer>();

        for (Transition transition : transitions) {
            String startNode = transition.getSourceRef();
            String endNode = transition.getTarget();
            if (diagramModel.findAnyNodeByName(startNode).isInitial()) {
                continue;
            }

            String startQualifiedNodeName = diagramModel.findAnyNodeByName(startNode).getQualifiedName();
            String endQualifiedNodeName = diagramModel.findAnyNodeByName(endNode).getQualifiedName();

            int entry = 0;
            try {
                if (config.isUseHammingCodesForStates()) {
                    entry = code.getCode(sourceNodeNames.indexOf(startQualifiedNodeName)) * edv + code.getCode(sourceNodeNames.indexOf(endQualifiedNodeName));
                } else {
                    entry = sourceNodeNames.indexOf(startQualifiedNodeName) * nodes.size() + sourceNodeNames.indexOf(endQualifiedNodeName);
                }
            } catch (Exception e) {
                System.out.println("Internal error in creating the validation table. Submit a bug report");
                System.exit(1);
            }
            if (!processedEntries.contains(entry)) {
                routeContext.writeLineIndented(entry + "U , /* " + startQualifiedNodeName + "->" + endQualifiedNodeName + " */", 1);
                processedEntries.add(entry);
            }
        }
        routeContext.writeLine("};");
        routeContext.writeLine("");
        routeContext.writeLine("");
        routeContext.writeLine(config.getBoolType() + " " + baseName + "Validate(" + config.getUint16Type() + " from, " + config.getUint16Type() + " to){");
        routeContext.writeLine("");
        routeContext.writeLineIndented(config.getUint16Type() + " hash = TRANSITION(from,to);", 1);
        routeContext.writeLineIndented(config.getUint16Type() + " x;", 1);
        routeContext.writeLineIndented(config.getBoolType() + " retVal=" + config.getBoolTrue() + ";", 1);
        routeContext.writeLine("");
        routeContext.writeLineIndented("for(x = 0U; x < SIZE_TRANSITION_TABLE; x ++)", 1);
        routeContext.writeLineIndented("{", 1);
        routeContext.writeLineIndented("if(valid_transitions[x] == hash)", 2);
        routeContext.writeLineIndented("{", 2);
        routeContext.writeLineIndented("retVal = " + config.getBoolFalse() + ";", 3);
        routeContext.writeLineIndented("break;", 3);
        routeContext.writeLineIndented("}", 2);
        routeContext.writeLineIndented("}", 1);
        routeContext.writeLineIndented("/* return result value */", 1);
        routeContext.writeLineIndented("return retVal;", 1);
        routeContext.writeLine("}");
    }

    private int countTransitions(DiagramModel diagramModel) {
        List<Transition> trans = diagramModel.resolveTransitions(diagramModel.getTransitions().getTransitions(), DiagramModel.EscapeMode.ESCAPE_QUOTATiON_MARKS, DiagramModel.ResolveMode.RESOLVE_TRANS2_CHOICES, true);

        List<String> tstr = new ArrayList<String>();

        for (Transition t : trans) {
            String start = t.getSourceRef();
            String end = t.getTarget();
            if (diagramModel.findAnyNodeByName(start).isInitial()) continue;
            start = diagramModel.findAnyNodeByName(start).getQualifiedName();
            end = diagramModel.findAnyNodeByName(end).getQualifiedName();

            if (tstr.contains(start + "->" + end)) continue;

            tstr.add(start + "->" + end);
        }
        return tstr.size();
    }

    public final void writeValidateSourceFile(String baseName, FileWriter writer, String fileName, DiagramModel diagramModel2) {
        CodegenConfig config = CodegenConfig.getInstance();
        String version = config.getVersion();
        CodeTemplate codeContext = new CodeContext();

        RouteContext routeContext = new RouteContext();
        routeContext.setWriter(writer);

        generator.writeCopyright(routeContext, codeContext);
        routeContext.writeLine(codeContext.getEndMarker() + " This file is generated from "
                + fileName + " - do not edit manually " + codeContext.getIncludeBlock());
        routeContext.writeLine(codeContext.getEndMarker()
                + " Generated on: " + config.getFileHeaderDate()
                + version + " */\n\n");
        writeSourceBody(baseName, routeContext, diagramModel2);
    }

    public final void writeValidateHeaderFile(String baseName, FileWriter writer,
                                              String fileName) {
        String version = CodegenConfig.getInstance().getVersion();
        CodeTemplate codeContext = new CodeContext();
        RouteContext routeContext = new RouteContext();
        routeContext.setWriter(writer);

        generator.writeCopyright(routeContext, codeContext);
        routeContext.writeLine(codeContext.getEndMarker() + " This file is generated from "
                + fileName + " - do not edit manually " + codeContext.getIncludeBlock());
        routeContext.writeLine(codeContext.getEndMarker()
                + " Generated on: " + CodegenConfig.getInstance().getFileHeaderDate()
                + version + " */\n\n");
        writeHeaderBody(baseName, routeContext);
        routeContext.writeLine("");
    }
}
