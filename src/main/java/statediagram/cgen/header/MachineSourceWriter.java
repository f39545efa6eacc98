package statediagram.cgen.header;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import codegen.CodegenConfig;
import codegen.CodegenException;
import text.CodeIndenter;
import statediagram.generator.CodeTemplate;
import statediagram.generator.LineFormatter;
import statediagram.generator.RouteContext;
import statediagram.generator.StateMachineCodeGenerator;
import statediagram.generator.TypeMapper;
import statediagram.model.DiagramModel;
import statediagram.model.SubState;
import statediagram.model.Vertex;
import statediagram.parser.Attribute2;
import statediagram.parser.Operation;

public class MachineSourceWriter extends FunctionSignatures {

	public MachineSourceWriter(HeaderGenerator generator) {
		super(generator);
	}

	private String returnTypePrefix(boolean isGlobal, CodeTemplate codeContext, String baseName) {
		CodegenConfig config = CodegenConfig.getInstance();
		String eventConsumedFunctionPrefix = "";
		if (CodegenConfig.getInstance().isReturnEventProcessed() || isGlobal) {
			eventConsumedFunctionPrefix = codeContext.getPrefixedName(baseName);
		}

		String explicitFunctionPrefix = config.getStateMachineFunctionPrefixCFile();

		// both prefixes configured: warn and let ReturnEventProcessed win
		if (eventConsumedFunctionPrefix.length() != 0 && explicitFunctionPrefix.length() != 0 && !isGlobal) {
			System.out.println("Warning: conflicting configuration flags");
			System.out.println("Both flags ReturnEventProcessed and StateMachineFunctionPrefixCFile are set.");
			System.out.println("This might be wanted. But if not set ReturnEventProcessed to 'No' or StateMachineFunctionPrefixCFile to an empty string");
			System.out.println("ReturnEventProcessed has priority");
			return eventConsumedFunctionPrefix;
		}

		// use ReturnEventProcessed as prefix if set
		if (eventConsumedFunctionPrefix.length() != 0) {
			return eventConsumedFunctionPrefix;
		}

		return explicitFunctionPrefix + " ";
	}

	private String resetHistoryFunctions(
			RouteContext routeContext,
			int indent,
			String baseName,
			Vertex startStateChart,
			DiagramModel diagramModel) throws CodegenException {

		CodeTemplate cg = new CodeContext();

		String retVal = "";
		String prefixString = cg.formatActionCall(StateMachineCodeGenerator.CopyMode.NONE);


		for (Vertex child : diagramModel.getRoot().getChildren(startStateChart, false)) {
			// creates the reset function for definite history on that layer
			if (!child.getChildren().isEmpty()) {


				Vertex initial = diagramModel.resolveChoice(child);

				retVal += routeContext.indentation(indent) + "void " + baseName + "ResetHistory"
						+ child.getName() + "(" + instanceParamDecl(baseName, cg, true, true) + "){\n";

				retVal += routeContext.indentation(indent + 1) + prefixString +
						cg.getStateVarName() +

						child.getName() + "=" + initial.getQualifiedName() + ";\n";
				retVal += routeContext.indentation(indent) + "}\n";
				retVal += "\n";
				retVal += resetHistoryFunctions(routeContext, indent, baseName, child, diagramModel);
			}
		}

		return retVal;
	}

	private String isInFunctions(
			RouteContext writer,
			int indent,
			String baseName,
			DiagramModel diagram,
			String subState
	) {
		CodeTemplate cg = new CodeContext();
		CodegenConfig config = CodegenConfig.getInstance();
		String retVal = "";
		String prefixString = cg.formatActionCall(StateMachineCodeGenerator.CopyMode.NONE);

		for (Vertex vertex : diagram.getRoot().getVisibleStates()) {
			if (vertex.isInitial()) {
				continue;
			}


			List<Vertex> ancestors = new ArrayList<Vertex>();
			diagram.getRoot().collectPath(vertex, ancestors);


			String header =
					writer.indentation(indent) + config.getBoolType() + " " + baseName + "IsIn" + vertex.getName() + "("
							+ instanceParamDecl(baseName, cg, false, true) + "){\n";

			header += writer.indentation(indent + 1) + "return((";
			for (int y = 0; y < ancestors.size() - 1; y++) {
				String stateVar = cg.getStateVarName();
				if (ancestors.get(y).getContainer() != diagram.getRoot().getRoot()) {
					stateVar += ancestors.get(y).getContainer().getName();
				} else if (diagram instanceof SubState) {
					stateVar += ((SubState) diagram).getRegionName();
				}

				header += "(" + prefixString
						+ stateVar
						+ "== "
						+ ancestors.get(y).getQualifiedName()
						+ ")";
				if (y < ancestors.size() - 2) {
					header += "&&";
				}
			}

			if (subState.length() > 0) {
				header += " && (" + baseName + "IsIn" + subState + "(" + cg.getBoolLiteral(false) + "))";
			}
			header += ") ? (" + config.getBoolTrue() + ") : (" + config.getBoolFalse() + "))";
			header += ";";
			header += "\n}\n\n";

			retVal += header;

			if (vertex.hasRegions()) {
				for (SubState subStates : vertex.getRegions()) {

					retVal += isInFunctions(writer, indent, baseName, subStates, subStates.getRegion().getName());
				}
			}
		}

		return retVal;
	}

	private String innermostStateFunction(RouteContext writer, int indent, String baseName, DiagramModel diagram, CodeTemplate ctxt) {
		StringBuffer retVal = new StringBuffer();

		List<Vertex> states = diagram.getRoot().getLeafStates();

		List<Vertex> innerStates = generator.sortStates(states, diagram);

		//generate the c-code

		String ip = "";

		if (CodegenConfig.getInstance().isUseInstancePointer()) ip = ctxt.getHelperBlock();

		retVal.append(writer.indentation(indent) + baseName.toUpperCase() + "_STATES_T "
				+ baseName + "GetInnermostActiveState(" + instanceParamDecl(baseName, ctxt, false, true) + "){\n");

		boolean first = true;
		boolean signalElse = false;

		int counter = innerStates.size() - 1;
		int nstates = innerStates.size();

		while (nstates > 0) {
			if (first == false && counter >= 0) signalElse = true;
			String stateName = innerStates.get(counter).getName();
			String stateQualifiedName = innerStates.get(counter).getQualifiedName();

			if (first) {
				retVal.append(writer.indentation(indent + 1) + baseName.toUpperCase() + "_STATES_T innermost;\n\n");
				retVal.append(writer.indentation(indent + 1) + "if(" + baseName + "IsIn" + stateName + "(" + ip + ")){\n");
				retVal.append(writer.indentation(indent + 2) + "innermost =" + stateQualifiedName + ";\n");
			} else if (signalElse) {
				retVal.append(writer.indentation(indent + 1) + "}else if(" + baseName + "IsIn" + stateName + "(" + ip + ")){\n");
				retVal.append(writer.indentation(indent + 2) + "innermost = " + stateQualifiedName + ";\n");
			}
			first = false;

			nstates--;
			counter--;
		}
		retVal.append(writer.indentation(indent + 1) + "}else{\n");
		retVal.append(writer.indentation(indent + 2) + "innermost = __" + baseName.toUpperCase() + "_LAST_STATE__;\n");
		retVal.append(writer.indentation(indent + 1) + "}\n");


		retVal.append(writer.indentation(indent + 1) + "return innermost;");
		retVal.append(writer.indentation(indent) + "}");

		return retVal.toString();
	}

	private String resetHistoryAssignments(CodeTemplate ctxt, Vertex startStateChart, DiagramModel ds) throws CodegenException {
		String retVal = "";

		for (Vertex child : ds.getRoot().getChildren(startStateChart, false)) {
			// writes the prefixed states = initial state
			if (!child.getChildren().isEmpty()) {

				Vertex initial = ds.resolveChoice(child);

				retVal += ctxt.formatActionCall(StateMachineCodeGenerator.CopyMode.NONE)
						+ ctxt.getStateVarName() + child.getName() + " = " + initial.getQualifiedName() + ";\n";

				// and its descendants
				retVal += resetHistoryAssignments(ctxt, child, ds);
			}
		}
		return retVal;
	}

	public String functionHeader(CodeTemplate codeContext, String baseName) {
		return (returnTypePrefix(false, codeContext, baseName))
				+ baseName + "(" + handlerParamList(baseName, codeContext) + ")";
	}

	public void writeSource(String baseName, FileWriter writer, String fileName, DiagramModel diagramModel)
			throws CodegenException {

		CodeTemplate codeContext = new CodeContext();

		LineFormatter codeFormatter = new CodeFormatter(new CodeContext());
		TypeMapper typeMapper = new EventConsumedCode();

		RouteContext routeContext = new RouteContext();
		routeContext.setWriter(writer);

		CodeIndenter.setPrefix(baseName);
		generator.writeCopyright(routeContext, codeContext);
		routeContext.writeLine(codeContext.getEndMarker() + " This file is generated from "
				+ fileName + " - do not edit manually " + codeContext.getIncludeBlock());
		routeContext.writeLine(codeContext.getEndMarker()
				+ " Generated on: " + CodegenConfig.getInstance().getFileHeaderDate()
				+ CodegenConfig.getInstance().getVersion()
				+ " */\n\n");

		if (diagramModel.hasNote()) {
			routeContext.writeLine(diagramModel.getNote());
		} else {
			routeContext.writeLine("/* Inlcude default headers (no header definition in UML state-chart provided) */");
			routeContext.writeLine("/* Define a header comment in your statediagram.model to define own includes here. */");
			routeContext.writeLine("#include \"" + baseName + "_ext.h\"");
			routeContext.writeLine("#include \"" + baseName + ".h\"");
			if (CodegenConfig.getInstance().isValidationCall()) {
				routeContext.writeLine("#include \"" + baseName + "_validate.h\"");
			}

			if (CodegenConfig.getInstance().isTraceEnabled()) {
				routeContext.writeLine("#include \"" + baseName + "_trace.h\"");
			}

			routeContext.writeLine("");
			routeContext.writeLine("/* Refers to external var (no header definition in UML state-chart provided) */");
			routeContext.writeLine("/* Define a header comment in your statediagram.model to define own definitions here. */");
			if (this.hasInstanceDataOnly()) {
				if (CodegenConfig.getInstance().getHsmUserDefinedParameter().length() == 0) {
					routeContext.writeLine("extern " + baseName.toUpperCase() + "_EVENT_T " + codeContext.getAccessor(baseName) + ";");

				}
			} else if (this.hasUserDataOnly()) {

				routeContext.writeLine("extern " + baseName.toUpperCase() + "_INSTANCEDATA_T *" + codeContext.getHelperBlock() + ";");
			} else if (this.hasBothDataParams()) {
				// nothing to do here
			}
		}
		routeContext.writeLine("");
		if (CodegenConfig.getInstance().isPending()) {
			try {
				routeContext.writeLine(generator.buildDotGraphComment(diagramModel));
			} catch (Exception e) {
				routeContext.writeLine("/* Error - could not create dot representation of the machine */");
			}
		}
		routeContext.writeLine(""); // in any case write a newline


		if (!CodegenConfig.getInstance().transitions.isEmpty()) {
			routeContext.writeLine("/* user defined functions */");
		}
		for (Operation op : CodegenConfig.getInstance().transitions) {
			if (op.hasBody()) {
				routeContext.writeRaw(op.getReturnType() + " " + op.getName() + "(");
				if (op.getParameters().isEmpty() && !CodegenConfig.getInstance().isUseInstancePointer()) {
					routeContext.writeRaw("void");
				} else if (op.getParameters().isEmpty() && CodegenConfig.getInstance().isUseInstancePointer()) {
					routeContext.writeRaw(instanceParamDecl(baseName, codeContext, true, false));
				} else {
					if (CodegenConfig.getInstance().isUseInstancePointer()) {
						routeContext.writeRaw(instanceParamDecl(baseName, codeContext, true, false) + ", ");
					}
					for (Iterator<Attribute2> aiter = op.getParameters().iterator(); aiter.hasNext(); ) {
						Attribute2 arg = aiter.next();
						routeContext.writeRaw(arg.dataType + " " + arg.variableName);
						if (aiter.hasNext()) {
							routeContext.writeRaw(", ");
						}
					}
				}
				if (op.hasBody()) {
					routeContext.writeLine("){");
					routeContext.writeLine(routeContext.indentText(op.getBody(), 1, false));
					routeContext.writeLine("}");
					routeContext.writeLine("");
				} else {
					routeContext.writeLine(");");
					routeContext.writeLine("");
				}
			}
		}
		if (!CodegenConfig.getInstance().transitions.isEmpty()) {
			routeContext.writeLine("/* end user defined functions */");
		}

		routeContext.writeLine("");

		generator.writeRegionPrototypes(baseName, diagramModel, CodegenConfig.getInstance(), routeContext, codeContext, 0);
		routeContext.writeLine("");

		routeContext.writeLine(functionHeader(codeContext, baseName) + "{");

		// if this is the case for the diagram, we have to initialize evConsumed
		if (CodegenConfig.getInstance().isReturnEventProcessed() || diagramModel.getRoot().hasChildren() || diagramModel.hasSiblingStates()) {
			routeContext.writeLine("");
			routeContext.writeLine(routeContext.indentation(1) + codeContext.getPrefixedName(baseName)
					+ "evConsumed = " + typeMapper.getTypeSuffix() + ";");
			routeContext.writeLine("");
		}

		if (CodegenConfig.getInstance().getHsmUserDefinedParameter().length() != 0) {
			if (CodegenConfig.getInstance().isHsmFunctionWithInstanceParameters()) {

				routeContext.writeLine(routeContext.indentation(1) +  baseName.toUpperCase()  + "_INSTANCEDATA_T *"
				+ codeContext.getHelperBlock() + "; /* ptr to instance data */");
				routeContext.writeLine("");
				routeContext.writeLine(routeContext.indentation(1) + "/* Set instance var once */");
				routeContext.writeLine(routeContext.indentation(1) + codeContext.getHelperBlock() + "=&(userInstanceVar->" + codeContext.getHelperBlock() + ");");
				routeContext.writeLine("");
			}
		}

		if (diagramModel.hasSiblingStates()) {
			routeContext.writeLine("");

			routeContext.writeLine(routeContext.indentation(1) + "/* Create a copy of the instance data.");
			routeContext.writeLine(routeContext.indentation(1) + "   Changes during the machine execution are done on the copy ");
			routeContext.writeLine(routeContext.indentation(1) + "   while tests (e.g. isIn) must use the unmodified instance data */");

			if (CodegenConfig.getInstance().isUseInstancePointer()) {
				// we have a pointer we have to deref the object to copy in the stack
				routeContext.writeLine(routeContext.indentation(1) + baseName.toUpperCase() + "_INSTANCEDATA_T " + codeContext.getHelperBlock() + "Copy = " +  "*" + codeContext.getHelperBlock() + ";");
			} else {
				routeContext.writeLine(routeContext.indentation(1) + baseName.toUpperCase() + "_INSTANCEDATA_T " + codeContext.getHelperBlock() + "Copy = "
						+   codeContext.getHelperBlock() + ";");

			}
		}

		routeContext.writeLine(routeContext.indentText(CodegenConfig.getInstance().getConfig().getProperty("AdditionalLocalMachineVars"), 1, false));

		String entryCode = generator.buildEntryCode(diagramModel.getRoot().getRoot(), diagramModel, 0);
		entryCode = codeFormatter.quoteLine(entryCode);

		if (!entryCode.equals("") || CodegenConfig.getInstance().isTraceEnabled()) {
			Vertex initial = diagramModel.resolveChoice(diagramModel.getRoot().getRoot());

			// we have to do entry code execution only once
			routeContext.writeLine(routeContext.indentation(1)
					+ "/*execute entry code of default state once to init machine */");
			routeContext.writeLine(routeContext.indentation(1) + "if("
					+ codeContext.formatActionCall(codeContext.resolveActionType(diagramModel, diagramModel.getRoot().getRoot(),
					generator.isDebugEnabled())) + entryFunctionName(initial)
					+ "==1U){");

			if (CodegenConfig.getInstance().isTraceEnabled()) {
				String pref = codeContext.getIndentUnit() + baseName;
				routeContext.writeLine(routeContext.indentation(2)
								+ pref
								+ codeContext.getIndentation(generator.getTraceEventCount())
				);
			}

			routeContext.writeLine(routeContext.indentText(entryCode, 2, false));

			routeContext.writeLine(routeContext.indentation(2)
							+ codeContext.formatActionCall(codeContext.resolveActionType(diagramModel, diagramModel.getRoot().getRoot(),
							generator.isDebugEnabled()))
							+ entryFunctionName(initial)
							+ "=0U;"
			);

			routeContext.writeLine(routeContext.indentation(1) + "}");
			routeContext.writeLine("");
		}

		if (diagramModel.hasDescription()) {
			routeContext.writeLine(routeContext.indentation(1) + "/* action code */");
			routeContext.writeLine(routeContext.indentText(diagramModel.getDescription(), 1, false));
			routeContext.writeLine("");
		}

		generator.writeStateFunction(routeContext, fileName, 1, diagramModel);

		if (diagramModel.hasName()) {
			String initActions = diagramModel.getName();

			routeContext.writeLine("");
			routeContext.writeLine(routeContext.indentation(1) + "/* Post Action Code */");
			routeContext.writeRaw(routeContext.indentText(initActions, 1, false));
			routeContext.writeLine("");
		}
		if (diagramModel.hasSiblingStates()) {
			routeContext.writeLine("");
			routeContext.writeLine(routeContext.indentation(1) + "/* Save the modified instance data */");
			if (CodegenConfig.getInstance().isUseInstancePointer()) {
				routeContext.writeLine(routeContext.indentation(1)
						+ "*" +  codeContext.getHelperBlock()
						+ " = " + codeContext.getHelperBlock() + "Copy;");
			} else {
				routeContext.writeLine(routeContext.indentation(1)
						+ codeContext.getHelperBlock() + " = "  + codeContext.getHelperBlock() + "Copy;");
			}
		}
		if (CodegenConfig.getInstance().isReturnEventProcessed()) {
			routeContext.writeLine("");
			routeContext.writeLine(routeContext.indentation(1) + "/* Return flag if an event was processed */");
			routeContext.writeLine(routeContext.indentation(1) + "return evConsumed;");
		}
		routeContext.writeLine("}");
		routeContext.writeLine("");


		/* write reset functions */
		routeContext.writeLine("/* Implementation of the reset machine function */");
		routeContext.writeLine("void " + baseName + "ResetMachine(" + instanceParamDecl(baseName, codeContext, true, true) + "){");
		{
			Vertex initial = diagramModel.resolveChoice(diagramModel.getRoot().getRoot());

			routeContext.writeLine(routeContext.indentation(1) +
					codeContext.formatActionCall(StateMachineCodeGenerator.CopyMode.NONE)
					+ entryFunctionName(initial)
							+ " = 1U;"
			);

			routeContext.writeLine(routeContext.indentation(1) +
					codeContext.formatActionCall(StateMachineCodeGenerator.CopyMode.NONE) +
					codeContext.getStateVarName() +
					" = " + initial.getQualifiedName() + ";"
			);
			routeContext.writeLine(routeContext.indentText(
					resetHistoryAssignments(codeContext, diagramModel.getRoot().getRoot(), diagramModel), 1, false));
		}
		routeContext.writeLine("}");

		//history reset

		if (diagramModel.getRoot().hasChildren()) {
			routeContext.writeLine("/* Helper(s) to reset history */");
			routeContext.writeRaw(resetHistoryFunctions(routeContext, 0, baseName, diagramModel.getRoot().getRoot(), diagramModel));
		}

		if (!CodegenConfig.getInstance().isInlineChangeToStateCode()) {
			CHeaderGenerator changeState = new CHeaderGenerator(generator);
			routeContext.writeLine("");
			routeContext.writeLine("/* Implementation of the change state functions */");
			routeContext.writeRaw(changeState.changeStateFunction(baseName, "", codeContext, true)
					+ changeState.changeStatePrototypes(baseName, diagramModel.getRoot().getRoot(), diagramModel, codeContext, true));
		}

		//isIn function
		routeContext.writeLine("");
		routeContext.writeLine("/* Helper(s) to find out if the machine is in a certain state */\n");
		routeContext.writeRaw(isInFunctions(routeContext, 0, baseName, diagramModel, ""));

		//inner state function

		routeContext.writeLine("");
		routeContext.writeLine("/* Helper to get id of innermost active state */");
		routeContext.writeRaw(innermostStateFunction(routeContext, 0, baseName, diagramModel, codeContext));

		generator.writeRegionCode(baseName, fileName, diagramModel, codeContext, typeMapper, routeContext, 0);
	}
}
