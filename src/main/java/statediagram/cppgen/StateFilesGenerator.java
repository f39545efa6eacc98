package statediagram.cppgen;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;

import text.BodyTextDecoder;
import codegen.CodegenConfig;
import codegen.CodegenException;
import statediagram.generator.CodeTemplate;
import statediagram.generator.RouteContext;
import statediagram.generator.StateMachineCodeGenerator;
import statediagram.model.DiagramModel;
import statediagram.model.Vertex;

public class StateFilesGenerator extends StateMachineCodeGenerator {

	/**
	 * Creates a new state files generator.
	 *
	 * @param model the diagram model to generate code from
	 * @param name type name of State Machine class
	 */
	public StateFilesGenerator(DiagramModel model, String name) {
		super(model, name);
	}

	public void generateFiles(String path, String name, String sourceName, DiagramModel model) throws CodegenException {
		if (CodegenConfig.getInstance().isSeparateStateClasses()) {
			if (CodegenConfig.getInstance().isCreateOneCppStateHeaderFileOnly()) {
				String sourceFileName = path + "State.cpp";
				File cppFile = new File(sourceFileName);
				String file = path + "State.h";
				File headerFile = new File(file);
				FileWriter cppWriter;
				try {
					cppWriter = new FileWriter(cppFile);
					FileWriter headerWriter = new FileWriter(headerFile);
					writeSourceFile(name, cppWriter, sourceName, model);
					writeHeaderFile(name, headerWriter, sourceName, model);
					cppWriter.close();
					headerWriter.close();
				} catch (IOException ex) {
					throw new CodegenException("Error in generating the state class files\n");
				}
			} else {
				try {
					writePerStateFiles(path, name, sourceName, model);
				} catch (IOException ex) {
					throw new CodegenException("Error in generating the state class files\n");
				}
			}
		}

	}

	/**
	 * Generate the header file
	 */
	private void writeHeaderFile(String name, FileWriter headerWriter, String umlName, DiagramModel model) {
		writer = headerWriter;
		int indentCount = 0;
		CodeTemplate templater = new CppSwitchGenerator();
		String tmpVersionString = CodegenConfig.getInstance().getVersion();
		RouteContext indenter = new RouteContext();
		indenter.setWriter(headerWriter);
		NamespaceGuardWriter namespaceGuardWriter = new NamespaceGuardWriter();

		writeCopyright(indenter, templater);
		indenter.writeLine(templater.getEndMarker() + " This file is generated from " + umlName + " - do not edit manually " + templater.getIncludeBlock());
		indenter.writeLine(templater.getEndMarker() + " Generated on: " + CodegenConfig.getInstance().getFileHeaderDate() +
				  tmpVersionString + " */\n\n");
		try {

			boolean useBaseClass = false;
			String baseClassStates = CodegenConfig.getInstance().getBaseClassStates();
			if (!baseClassStates.isEmpty()) {
				useBaseClass = true; // force base class usage
			}

			/* Output headers needed */
			namespaceGuardWriter.writeIncludeGuardStart(indenter, (name.toUpperCase() + namespaceGuardWriter.namespaceGuardSuffix() + "_STATE"));
			indenter.writeLine("");
			if (useBaseClass) {
				indenter.writeLine("#include \"" + baseClassStates + ".h\"");
				indenter.writeLine("");
			}


			NamespaceGuardWriter namehandler2 = new NamespaceGuardWriter();
			indentCount += namehandler2.openNamespace(indenter, indentCount);
			indenter.writeLine("");

			/* Output predeclarations */

			if (CodegenConfig.getInstance().isBackrefToMachineInStateClasses() && CodegenConfig.getInstance().isSeparateStateClasses()) { // class not yet known thus just forward decl
				indenter.writeLine("class " + name + ";");
			}

			indenter.writeLine("");

			/* Output classdeclarations and definitions */
			Iterator<Vertex> iterator = model.getAllNodes(true).iterator();
			while (iterator.hasNext()) {
				Vertex current = iterator.next();

				if (current.getName() != null) {
					if (useBaseClass) {
						indenter.writeLine(indenter.indentation(indentCount) + "class " + current.getName() + "State" + " : public " + baseClassStates);
					} else {
						indenter.writeLine(indenter.indentation(indentCount) + "class " + current.getName() + "State");
					}
					indenter.writeLine(indenter.indentation(indentCount) + "{");
					writeStateDeclaration(name, indentCount + 1, current, indenter);
					indenter.writeLine(indenter.indentation(indentCount) + "};");
					indenter.writeLine("");
					indenter.writeLine("");
				}
				indenter.writeLine("");
			}
			indentCount = namehandler2.closeNamespace(indenter, indentCount);

			indenter.writeLine("\n#endif");

		} catch (Exception exp) {
			System.out.println("Could not create cpp file.");
			exp.printStackTrace();
		}
	}

	/**
	 * Generate the sourcefile.
	 */
	private void writeSourceFile(String name, FileWriter cppWriter, String umlName, DiagramModel model) {
		writer = cppWriter;
		int indentCount = 0;
		CppSwitchGenerator templater = new CppSwitchGenerator();
		String tmpVersionString = CodegenConfig.getInstance().getVersion();
		RouteContext indenter = new RouteContext();
		indenter.setWriter(cppWriter);
		writeCopyright(indenter, templater);
		indenter.writeLine("/* This file is generated from " + umlName + " - do not edit manually*/");
		indenter.writeLine("/* Generated on: " + CodegenConfig.getInstance().getFileHeaderDate() + tmpVersionString + " */\n\n");

		indenter.writeLine("");

		/* Output headers needed */
		indenter.writeLine("");
		indenter.writeLine("#include \"" + name + "State.h\"");
		if (CodegenConfig.getInstance().isBackrefToMachineInStateClasses() && CodegenConfig.getInstance().isSeparateStateClasses()) {
			indenter.writeLine("#include \"" + name + ".h\"");
		}

		indenter.writeLine("");
		indenter.writeLine("");

		if (model.getFooter() != null) {
			indenter.writeLine(model.getFooter());
		}
		indenter.writeLine("");

		NamespaceGuardWriter namespaceGuardWriter = new NamespaceGuardWriter();
		indentCount += namespaceGuardWriter.openNamespace(indenter, indentCount);

		/* Output method definitions */
		Iterator<Vertex> iterator = model.getAllNodes(true).iterator();
		while (iterator.hasNext()) {
			Vertex current = iterator.next();

			if (current.getName() != null) {

				writeStateDefinition(name, indentCount, current, indenter);
			}

		}
		indentCount = namespaceGuardWriter.closeNamespace(indenter, indentCount);

	}

	/**
	 * Generates a separate header and source file for each state.
	 */
	private void writePerStateFiles(String path, String name, String umlName, DiagramModel model) throws IOException {
		CppSwitchGenerator templater = new CppSwitchGenerator();
		int indentCount = 0;
		String tmpVersionString = CodegenConfig.getInstance().getVersion();
		NamespaceGuardWriter namespaceGuardWriter = new NamespaceGuardWriter();

		boolean useBaseClass = false;
		String baseClassStates = CodegenConfig.getInstance().getBaseClassStates();
		if (!baseClassStates.isEmpty()) {
			useBaseClass = true; // force base class usage
		}


		path = BodyTextDecoder.parentPath(path);

		Iterator<Vertex> iterator = model.getAllNodes(true).iterator();
		while (iterator.hasNext()) {
			Vertex current = iterator.next();
			if (current.getName() != null) {

				String headerFileName = path + current.getName() + "State.h";
				String sourceFileName = path + current.getName() + "State.cpp";

				File cppFile = new File(sourceFileName);
				File headerFile = new File(headerFileName);
				FileWriter cppWriter = null;
				FileWriter headerWriter = null;

				cppWriter = new FileWriter(cppFile);
				headerWriter = new FileWriter(headerFile);

				RouteContext cppIndenter = new RouteContext();
				cppIndenter.setWriter(cppWriter);
				RouteContext headerIndenter = new RouteContext();
				headerIndenter.setWriter(headerWriter);

				/* begin header */
				writeCopyright(headerIndenter, templater);
				headerIndenter.writeLine("/* This file is generated from " + umlName + " - do not edit manually*/");
				headerIndenter.writeLine("/* Generated on: " + CodegenConfig.getInstance().getFileHeaderDate() + tmpVersionString + " */\n\n");

				/* Output headers needed */
				namespaceGuardWriter.writeIncludeGuardStart(headerIndenter, (current.getName() + namespaceGuardWriter.namespaceGuardSuffix() + "_STATE"));
				headerIndenter.writeLine("");
				headerIndenter.writeLine("");

				/* Output headers, user supplied */
				if (!CodegenConfig.getInstance().getAdditionalIncludesStates().isEmpty()) {
					headerIndenter.writeRaw(headerIndenter.indentText(CodegenConfig.getInstance().getAdditionalIncludesStates(), indentCount, false));
					headerIndenter.writeLine("");
				}

				if (useBaseClass) {
					headerIndenter.writeLine("#include \"" + baseClassStates + ".h\"");
					indentCount = namespaceGuardWriter.openNamespace(headerIndenter, 0);
					headerIndenter.writeLine("");
					if (CodegenConfig.getInstance().isBackrefToMachineInStateClasses() && CodegenConfig.getInstance().isSeparateStateClasses()) { // class not yet known thus just forward decl
						headerIndenter.writeLine("class " + name + ";");
					}

					headerIndenter.writeLine("");

					/* Output classdeclarations and definitions */

					headerIndenter.writeLine(headerIndenter.indentation(indentCount) + "class " + current.getName() + "State" + " : public " + baseClassStates);

				} else {
					indentCount = namespaceGuardWriter.openNamespace(headerIndenter, 0);

					if (CodegenConfig.getInstance().isBackrefToMachineInStateClasses() && CodegenConfig.getInstance().isSeparateStateClasses()) { // class not yet known thus just forward decl
						headerIndenter.writeLine("class " + name + ";");
					}

					headerIndenter.writeLine(headerIndenter.indentation(indentCount) + "class " + current.getName() + "State");
				}


				headerIndenter.writeLine(headerIndenter.indentation(indentCount) + "{");
				writeStateDeclaration(name, indentCount + 1, current, headerIndenter);
				headerIndenter.writeLine(headerIndenter.indentation(indentCount) + "};");
				headerIndenter.writeLine("");

				indentCount = namespaceGuardWriter.closeNamespace(headerIndenter, indentCount);
				headerIndenter.writeLine("\n#endif");
				/* end of header */

				/* begin cpp */
				writeCopyright(cppIndenter, templater);
				cppIndenter.writeLine("/* This file is generated from " + umlName + " - do not edit manually*/");
				cppIndenter.writeLine("/* Generated on: " + CodegenConfig.getInstance().getFileHeaderDate() + tmpVersionString + " */\n\n");

				cppIndenter.writeLine("#include \"" + current.getName() + "State.h\"");
				if (CodegenConfig.getInstance().isBackrefToMachineInStateClasses() && CodegenConfig.getInstance().isSeparateStateClasses()) {
					cppIndenter.writeLine("#include \"" + name + ".h\"");
				}

				if (model.getFooter() != null) {
					cppIndenter.writeLine(model.getFooter());
				}
				cppIndenter.writeLine("");

				indentCount = namespaceGuardWriter.openNamespace(cppIndenter, indentCount);

				/* Output method definitions */
				writeStateDefinition(name, indentCount, current, cppIndenter);

				indentCount = namespaceGuardWriter.closeNamespace(cppIndenter, indentCount);
				/*end of cpp */

				headerWriter.close();
				cppWriter.close();

			}


		}
	}

	/**
	 * Write the state class declaration.
	 * 
	 * @param name the name of the state machine class
	 * @param indenter the indenter object
	 */
	private void writeStateDeclaration(String name, int indentCount, Vertex current, RouteContext indenter) {
		NamespaceGuardWriter namespaceGuardWriter = new NamespaceGuardWriter();
		indenter.writeLine("");

		indenter.writeLine(indenter.indentation(indentCount) + "protected:");
		if (CodegenConfig.getInstance().isBackrefToMachineInStateClasses() && CodegenConfig.getInstance().isSeparateStateClasses()) {
			indenter.writeLine(indenter.indentation(indentCount + 1) + name + "* machine;");
		}

		indenter.writeLine("");
		indenter.writeLine(indenter.indentation(indentCount) + "public:");
		indenter.writeLine("");

		indenter.writeLine(indenter.indentation(indentCount + 1) + "explicit " + current.getName() + "State(" + namespaceGuardWriter.voidReturnType() + ");");

		if (current.hasEntryAction()) {
			indenter.writeLine(indenter.indentation(indentCount + 1) + "void entry(" + namespaceGuardWriter.voidReturnType() + ");");
		}
		if (current.hasExitAction()) {
			indenter.writeLine(indenter.indentation(indentCount + 1) + "void exit(" + namespaceGuardWriter.voidReturnType() + ");");
		}
		if (current.hasDoAction()) {
			indenter.writeLine(indenter.indentation(indentCount + 1) + "void action(" + namespaceGuardWriter.voidReturnType() + ");");
		}
		indenter.writeLine("");

		if (CodegenConfig.getInstance().isBackrefToMachineInStateClasses() && CodegenConfig.getInstance().isSeparateStateClasses()) {
			indenter.writeLine(indenter.indentation(indentCount + 1) + "void setBackRef(" + name + "* test);");
		}

	}

	/**
	 * Write actual implementation code.
	 * 
	 * @param name the name of the state machine/super class.
	 * @param indenter the indenter object.
	 */
	private void writeStateDefinition(String name, int indentCount, Vertex current, RouteContext indenter) {
		NamespaceGuardWriter namespaceGuardWriter = new NamespaceGuardWriter();

		/* output the constructor */
		indenter.writeLine(indenter.indentation(indentCount) + current.getName() + "State::" + current.getName() + "State(" + namespaceGuardWriter.voidReturnType() + ")");
		indenter.writeLine(indenter.indentation(indentCount) + "{");
		indenter.writeLine(indenter.indentation(indentCount) + "}");

		indenter.writeLine("");

		if (current.hasEntryAction()) {
			indenter.writeLine(indenter.indentation(indentCount) + "void " + current.getName() + "State::entry(" + namespaceGuardWriter.voidReturnType() + ")");
			indenter.writeLine(indenter.indentation(indentCount) + "{");
			indenter.writeLine(indenter.indentText(current.getEntryAction(), indentCount + 1, false));
			indenter.writeLine(indenter.indentation(indentCount) + "}");
			indenter.writeLine("");
		}
		if (current.hasExitAction()) {
			indenter.writeLine(indenter.indentation(indentCount) + "void " + current.getName() + "State::exit(" + namespaceGuardWriter.voidReturnType() + ")");
			indenter.writeLine(indenter.indentation(indentCount) + "{");
			indenter.writeLine(indenter.indentText(current.getExitAction(), indentCount + 1, false));
			indenter.writeLine(indenter.indentation(indentCount) + "}");
			indenter.writeLine("");
		}
		if (current.hasDoAction()) {
			indenter.writeLine(indenter.indentation(indentCount) + "void " + current.getName() + "State::action(" + namespaceGuardWriter.voidReturnType() + ")");
			indenter.writeLine(indenter.indentation(indentCount) + "{");
			indenter.writeLine(indenter.indentText(current.getDoAction(), indentCount + 1, false));
			indenter.writeLine(indenter.indentation(indentCount) + "}");
			indenter.writeLine("");
		}


		if (CodegenConfig.getInstance().isBackrefToMachineInStateClasses() && CodegenConfig.getInstance().isSeparateStateClasses()) {
			indenter.writeLine(indenter.indentation(indentCount) + "void " + current.getName() + "State::setBackRef(" + name + "* _machine)");
			indenter.writeLine(indenter.indentation(indentCount) + "{");

			indenter.writeLine(indenter.indentation(indentCount + 1) + "machine = _machine;");

			indenter.writeLine(indenter.indentation(indentCount) + "}");

			indenter.writeLine("" + indenter.indentation(indentCount));

		}

	}
}
