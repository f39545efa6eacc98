package statediagram.cppgen;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;

import codegen.CodegenConfig;
import codegen.CodegenException;
import statediagram.generator.CodeTemplate;
import statediagram.generator.RouteContext;
import statediagram.generator.StateMachineCodeGenerator;
import statediagram.model.DiagramModel;
import statediagram.model.Vertex;

public class FactoryFilesGenerator extends StateMachineCodeGenerator {

	/**
	 * Creates a new factory files generator.
	 *
	 * @param model the diagram model to generate code from
	 * @param name type name of State Machine class
	 */
	public FactoryFilesGenerator(DiagramModel model, String name) {
		super(model, name);
	}

	/**
	 * Generates the factory.
	 */
	public void generateFactory(String path, String name, String sourceName, DiagramModel model) throws CodegenException {
		if (CodegenConfig.getInstance().isSeparateStateClasses()) {
			FileWriter factoryHeader;
			FileWriter factorySource;
			try {
				File headerFile = new File(path + "Factory.h");
				factoryHeader = new FileWriter(headerFile);
				File sourceFile = new File(path + "Factory.cpp");
				factorySource = new FileWriter(sourceFile);

				writeFactorySource(name, factorySource, sourceName, model);
				writeFactoryHeader(name, factoryHeader, sourceName, model);

				factoryHeader.close();
				factorySource.close();
			} catch (IOException ex) {
				throw new CodegenException("Error in creating the factory class files\n");
			}
		}
	}

	/**
	 * Generates the source file for the factory.
	 */
	private void writeFactorySource(String name, FileWriter factoryWriter, String umlName, DiagramModel model) {
		writer = factoryWriter;
		int indentCount = 0;
		CodeTemplate templater = new CppSwitchGenerator();
		NamespaceGuardWriter namespaceGuardWriter = new NamespaceGuardWriter();
		String tmpVersionString = CodegenConfig.getInstance().getVersion();
		RouteContext indenter = new RouteContext();
		indenter.setWriter(factoryWriter);
		writeCopyright(indenter, templater);
		indenter.writeLine(templater.getEndMarker() + " This file is generated from " + umlName + " - do not edit manually " + templater.getIncludeBlock());
		indenter.writeLine(templater.getEndMarker() + " Generated on: " + CodegenConfig.getInstance().getFileHeaderDate() + tmpVersionString + " */\n\n");
		indenter.writeLine("");
		indenter.writeLine("#include \"" + name + "Factory.h\"");
		indenter.writeLine("");
		indentCount += namespaceGuardWriter.openNamespace(indenter, indentCount);

		/* Output method definitions */
		Iterator<Vertex> iterator = model.getAllNodes(true).iterator();
		while (iterator.hasNext()) {
			Vertex current = iterator.next();

			if (current.getName() != null) {
				if (CodegenConfig.getInstance().isEnableTrailingReturnType()) {
					// use auto and --> new style C++ 11 syntax
					indenter.writeLine(indenter.indentation(indentCount) + "auto " + name + "Factory::create" + current.getName() + "State() -> " + current.getName() + "State*" + " {");
				} else {
					indenter.writeLine(indenter.indentation(indentCount) + current.getName() + "State* " + name + "Factory::create" + current.getName() + "State(" + namespaceGuardWriter.voidReturnType() + "){");
				}
				indenter.writeLine(indenter.indentation(indentCount + 1) + "return (new " + current.getName() + "State());");
				indenter.writeLine(indenter.indentation(indentCount) + "}");
				indenter.writeLine("");
			}


		}
		indentCount = namespaceGuardWriter.closeNamespace(indenter, indentCount);

	}

	/**
	 * Generates the header file for the factory.
	 */
	private void writeFactoryHeader(String name, FileWriter factoryWriter, String umlName, DiagramModel model) {
		writer = factoryWriter;
		int indentCount = 0;
		CodeTemplate templater = new CppSwitchGenerator();
		NamespaceGuardWriter namespaceGuardWriter = new NamespaceGuardWriter();

		String tmpVersionString = CodegenConfig.getInstance().getVersion();
		RouteContext indenter = new RouteContext();
		indenter.setWriter(factoryWriter);
		writeCopyright(indenter, templater);
		indenter.writeLine(templater.getEndMarker() + " This file is generated from " + umlName + " - do not edit manually " + templater.getIncludeBlock());
		indenter.writeLine(templater.getEndMarker() + " Generated on: " + CodegenConfig.getInstance().getFileHeaderDate() + tmpVersionString + " */\n\n");

		namespaceGuardWriter.writeIncludeGuardStart(indenter, (name.toUpperCase() + namespaceGuardWriter.namespaceGuardSuffix() + "_FACTORY"));
		indenter.writeLine("");

		if (CodegenConfig.getInstance().isCreateOneCppStateHeaderFileOnly()) {
			indenter.writeLine("#include \"" + name + "State.h\"");
		} else {
			/* begin writing header information */
			Iterator<Vertex> iterator = model.getAllNodes(true).iterator();
			while (iterator.hasNext()) {
				Vertex current = iterator.next();
				if (current.getName() != null) {
					indenter.writeLine("#include \"" + current.getName() + "State.h\"");

				}
			}
		}

		indentCount += namespaceGuardWriter.openNamespace(indenter, indentCount);
		indenter.writeLine("");
		indenter.writeLine(indenter.indentation(indentCount) + "class " + name + "Factory");
		indenter.writeLine(indenter.indentation(indentCount) + "{");
		indenter.writeLine("");

		indenter.writeLine(indenter.indentation(indentCount) + "public:");


		Iterator<Vertex> iterator = model.getAllNodes(true).iterator();
		while (iterator.hasNext()) {
			Vertex current = iterator.next();

			if (current.getName() != null) {
				String virtualStr = "";
				if (CodegenConfig.getInstance().isCreateFactoryMethodsVirtual()) {
					virtualStr = "virtual ";
				}
				if (CodegenConfig.getInstance().isEnableTrailingReturnType()) {
					// use auto and --> new style C++ 11 syntax
					indenter.writeLine(indenter.indentation(indentCount + 1) + virtualStr + "auto create" + current.getName() + "State() -> " + current.getName() + "State* ;");
				} else {
					indenter.writeLine(indenter.indentation(indentCount + 1) + virtualStr + current.getName() + "State* create" + current.getName() + "State(" + namespaceGuardWriter.voidReturnType() + ");");
				}
			}


		}

		if (CodegenConfig.getInstance().isCreateFactoryMethodsVirtual()) {
			indenter.writeLine(indenter.indentation(indentCount + 1) + "virtual ~ " + name + "Factory() {} // empty dtor");
		} else {
			indenter.writeLine(indenter.indentation(indentCount + 1) + "~ " + name + "Factory() {} // empty dtor");
		}

		indenter.writeLine(indenter.indentation(indentCount) + "};");

		indentCount = namespaceGuardWriter.closeNamespace(indenter, indentCount);
		indenter.writeLine("");
		indenter.writeLine("#endif //__" + name.toUpperCase() + namespaceGuardWriter.namespaceGuardSuffix() + "_FACTORY_H__");


	}

}
