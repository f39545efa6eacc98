package emitter.c;

import activity.model.Activity;
import activity.model.ActivityModel;
import activity.model.DecisionNode;
import activity.model.Node;

import codegen.CodegenConfig;
import codegen.CodegenException;

import emitter.CodeSyntax;
import emitter.StateMachineWriter;

import java.io.FileWriter;
import java.util.Date;
import java.util.Iterator;

import text.CodeIndenter;

/**
 * Writes the C style header and source files of an activity model.
 *
 */
public class CSourceWriter extends StateMachineWriter {
	
	/** Writes the C style header file with the declaration of the main activity function. */
	public void writeHeaderFile(String filename, FileWriter msg, String rootfile, ActivityModel model) throws CodegenException {

		CodeSyntax formatter = new CStyleSyntax();
		CodeIndenter msgOut = new CodeIndenter();
		msgOut.setWriter(msg);
		CodeIndenter.setPrefix(filename);

		//--- start printing out  ---
		super.writeCopyright(msgOut, formatter);
		
		msgOut.writeLine(formatter.commentStart()+" This file is generated from "+rootfile+" - do not edit manually "+formatter.commentEnd());
		msgOut.writeLine(formatter.commentStart()+" Generated on: "+ CodegenConfig.getInstance().getFileHeaderDate() +CodegenConfig.getInstance().getVersion()+" */\n\n");
	
		// Writes include protection block.
		msgOut.writeLine("");
		if(CodegenConfig.getInstance().isUseUnderlineForIncludeProtection()) {
			msgOut.writeLine("#ifndef __" + filename.toUpperCase() +  "_H__");
			msgOut.writeLine("#define __" + filename.toUpperCase() +  "_H__");
		}
		else {
			msgOut.writeLine("#ifndef " + filename.toUpperCase() + "_H");
			msgOut.writeLine("#define " + filename.toUpperCase() + "_H");
		}
		msgOut.writeLine("");
		
		// write function declarations
		for (Activity activity : model.getActivities()) {
			if (model.getMainActivity().equals(activity)) {
				msgOut.writeLine(CodegenConfig.getInstance().getActivityFunctionPrefixHeader() + activity.getName() + "("+ CodegenConfig.getInstance().getActivityFunctionParameterDefinition() + ");");
			}
		}

		// complete file
		msgOut.writeLine("");
		msgOut.writeLine("\n#endif");
	}

	/**
	 * Creates a C style state machine with one function for each activity.
	 * @throws CodegenException If a node has multiple outgoing edges without 
	 * defined guard condition.
	 */
	public void writeSourceFile(String filename, FileWriter msg, String rootfile,
			ActivityModel model) throws CodegenException {
		CodeSyntax formatter = new CStyleSyntax();
		CodeIndenter msgOut = new CodeIndenter();
		msgOut.setWriter(msg);
		CodeIndenter.setPrefix(filename);
		int indent = 0;
		
		//--- start printing out  ---
		super.writeCopyright(msgOut, formatter);
		
		msgOut.writeLine(formatter.commentStart()+" This file is generated from "+rootfile+" - do not edit manually "+formatter.commentEnd());
		msgOut.writeLine(formatter.commentStart()+" Generated on: "+(new Date()).toString()+" / "+CodegenConfig.getInstance().getVersion()+" */\n\n");
		
		// Write user defined header text (may include #includes...)
		msgOut.writeLine("");
		if(model.getName()!=null){
			msgOut.writeLine(formatter.commentStart()+" User defined header text "+formatter.commentEnd());
			msgOut.writeLine(model.getName());
		}
		else {
			msgOut.writeLine("/* Include default headers (no header definition in UML activity provided) */");
			msgOut.writeLine("/* Define a header comment in your activity model to define own includes here. */");
			msgOut.writeLine("");
			
			msgOut.writeLine("#include <stdint.h>");
		}
		
		// function declarations
		if (model.getActivities().size()>1){
			msgOut.writeLine("");
			msgOut.writeLine(formatter.commentStart()+" Submachine function definitions "+formatter.commentEnd());
			for (Activity activity : model.getActivities()) {
				if (model.getMainActivity().equals(activity)) continue; // skip
				msgOut.writeLine("static void "+activity.getName()+"(" + CodegenConfig.getInstance().getActivitySubfunctionParameterDefinition() + ");");
			}
			msgOut.writeLine("");
		}
		
		// Now write enum of all model elements
		msgOut.writeLine(formatter.commentStart()+"Enumeration of all node names"+formatter.commentEnd());
		msgOut.writeLine("typedef enum {");
		
		// Nodes
		for (Node aNode : model.getAllNodes()) {
			msgOut.writeIndented(model.getLabel( aNode.getNodeId()), indent+1);
			msgOut.writeLine(",");
		}
		
		// Activities
		Iterator<Activity> i = model.getActivities().iterator();
		while (i.hasNext()) {
			msgOut.writeIndented(model.getLabel( i.next().getActivityId()), indent+1);
			if (i.hasNext()) msgOut.writeLine(","); else  msgOut.writeLine(",__END__,");
		}
		
		msgOut.writeLine("} BRANCHES;");
		msgOut.writeLine("");
		msgOut.writeLine("");
		
		// write each function
		for (Activity activity : model.getActivities()) {			
			// create main function and subfunction from input parameters			
			if (model.getMainActivity().equals(activity)) {
				msgOut.writeLine(CodegenConfig.getInstance().getActivityFunctionPrefixCFile() + activity.getName() + "(" +  CodegenConfig.getInstance().getActivityFunctionParameterDefinition() + "){");
			}
			else {
				msgOut.writeLine("void " + activity.getName() + "(" +  CodegenConfig.getInstance().getActivitySubfunctionParameterDefinition() + "){");
			}
			
			msgOut.writeLine("");	
			msgOut.writeLineIndented("BRANCHES id;", indent+1);
			msgOut.writeLine("");
			
			// create "first case" variable assignment		
			Node initialCaseConnection = model.getTargetNode(model, activity.getInitialNode());
				
			if(initialCaseConnection instanceof DecisionNode){ // initial->decision->...
				writeTransitions(initialCaseConnection, model, msgOut, indent+1);
			}
			else {
				msgOut.writeLineIndented("id = " + model.getLabel( initialCaseConnection.getNodeId()) + ";", indent+1);
			}
			
			// create state machine
			writeStateMachine(msgOut, model, activity, filename);
			if (model.getMainActivity().equals(activity))
				msgOut.writeLineIndented("return " + CodegenConfig.getInstance().getActivityFunctionReturnCode() + ";", indent+1);
			
			msgOut.writeLine("}");
			msgOut.writeLine("");
			msgOut.writeLine("");
		}
	}
}
