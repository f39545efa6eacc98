package emitter;

import activity.model.ActionNode;
import activity.model.Activity;
import activity.model.ActivityModel;
import activity.model.DecisionNode;
import activity.model.Edge;
import activity.model.EventNode;
import activity.model.FinalNode;
import activity.model.InitialNode;
import activity.model.MergeNode;
import activity.model.Node;
import activity.model.StepListNode;

import codegen.CodegenConfig;
import codegen.CodegenException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import statediagram.generator.CodeTemplate;
import statediagram.generator.GeneratorFactory;
import text.CodeIndenter;

/**
 * Contains the code writing methods that are shared by the language specific
 * writers, such as the copyright header and the state machine.
 *
 */

public class StateMachineWriter {
	/**
	 * Supplies the per-language comment template used for markers in the generated code.
	 */
	GeneratorFactory generatorFactory = new GeneratorFactory();

	public StateMachineWriter() {		
	}

	/** Writes a copyright message into the target file.
	 * @param messageOut Shared writer to use for aligned output
	 * @param syntax Defines the language specific syntax elements */
	public void writeCopyright(CodeIndenter messageOut, CodeSyntax syntax) {
		if (CodegenConfig.getInstance().isReady()) {
			messageOut.writeRaw(syntax.commentStart()+" (c) Jane Doe, 2014 - All rights reserved. Reproduction, modification,\n");
			messageOut.writeRaw(syntax.space()+"  use or disclosure to third parties without express\n");
			messageOut.writeRaw(syntax.space()+"  authority is forbidden. Generator running in demo mode!\n");
			messageOut.writeRaw(syntax.space()+"  Please purchase a license if you want to use this software in projects.\n");
			messageOut.writeRaw(syntax.commentEnd()+"\n\n");
		}
		else {
			// Unlike the branch above, no comment signs or trailing blank line are added here.
			messageOut.writeRaw(CodegenConfig.getInstance().getConfig().getProperty("Copyright"));
		}
		
		messageOut.writeLine(syntax.commentStart()+ " Command line options: " + CodegenConfig.getInstance().getExtraMachineVars()+ " " + syntax.commentEnd());
	}
	
    /** Writes the state machine into the programm. It consists of a loop and a
     * "switch" statement with one case for each node and sub-activity of the activity
     * @param out The stream to write the result to
     * @param model The Activity graph to be written
     * @param activity the currently parsed activity
     * @param language the language to use in the comments.
     * @throws CodegenException
     */
    protected void writeStateMachine(CodeIndenter out, ActivityModel model, Activity activity, String language) throws CodegenException {
    	// Level 1 is the while body, 2 the switch, 3 the case labels. Each increment below is
    	// paired with a decrement so the closing braces line up.
    	int level = 1;
    	CodeTemplate comments = generatorFactory.createCodeTemplate(language); 
    	out.writeLineIndented("while(id != __END__) { ", level);
    	level++;
    	out.writeLineIndented("switch(id) {", level);
    	level++;
    	
    	// Create non-merge nodes
    	for (Node node : activity.getNodes()) {
    		// Decision, initial and merge nodes get no case of their own
            if (node instanceof DecisionNode || (node instanceof InitialNode) || (node instanceof MergeNode)) continue;
            
        	// Labels, not raw ids, are used so the case values match the enum written from the
        	// same getLabel calls.
        	String label = model.getLabel( node.getNodeId()); // add label instead of id

        	// For merge node, print list of merged nodes
        	if(node.getDescription().length() != 0) {
        		out.writeLineIndented("/* Merged from nodes: " + node.getDescription()+" */", level); 
        	}
        		
        	out.writeLineIndented("case " + label + ":", level);
            level++;
            // true means no outgoing edge was found; the break and the level decrement are then
            // both skipped for this case.
            if (writeNode(node, model, level, out, comments)) continue; // error reported, no break
            out.writeLineIndented("break;", level);
            level--;
            out.writeLine("");
        }

    	// Create the sub-activity cases
        for (Activity subActivity : activity.getSubActivities()) {
        	out.writeLineIndented("case " + model.getLabel( subActivity.getActivityId()) + ":", level);
            level++;
            out.writeLineIndented(subActivity.getName() + "(" + CodegenConfig.getInstance().getActivitySubfunctionCallingParameter() + ");", level);
            // The return value is ignored here, so sub-activity cases always get their break.
            writeNode(subActivity, model, level, out, comments);
            
        	out.writeLineIndented("break;", level);
            level--;
            out.writeLine("");
        }
        
        // default case
    	out.writeLineIndented("default:", level);
    	// The default case only breaks; the while loop then tests id again.
    	out.writeLineIndented("break;", level+1);
    	out.writeLine("");
    	
    	// End switch
    	level--;
        out.writeLineIndented("}", level);    	
    	
        // End while loop
    	level--;
    	out.writeLineIndented("}", level);
    }
    
    /** Writes a if/ else if structure for a given node
     * @param node The (decision) node to be written
     * @param model The complete activity model
     * @param out Where to write the code.
     * @param level The indentation level 
     * @param comments The comment format used for the selected language */
    protected void writeConditional(StepListNode node, ActivityModel model, CodeIndenter out, int level, CodeTemplate comments) throws CodegenException {
    	// An empty step list writes nothing, not even a closing brace. Later steps with an empty
    	// description become "else", all others "else if".
    	boolean firstLine = true;
		if (node.getSteps().size()==0) return;
    		 
		for(StepListNode.Step step : node.getSteps()){	        	
			if(firstLine) {
				firstLine=false;
				out.writeLineIndented("if(" + step.description + "){", level); // condition
				out.writeLineIndented( out.indentText( step.label, level+1, true), level+1); // body
				continue;
			}

			if(step.description.length()==0) { // else?
				out.writeLineIndented("}else{", level);
				out.writeLineIndented( out.indentText( step.label, level+1, true), level+1);
				continue;
			}              				

			// else if
			out.writeLineIndented("}else if(" + step.description + "){", level);
			out.writeLineIndented( out.indentText( step.label, level+1, true), level+1);
		 }
		 // end left-aligned branches
		 out.writeLineIndented("}", level);
	}
	
    /** Writes the loop of an event node, with its optional setup code before the loop
     * and its optional body code inside the loop.
     * @param node The event node that handles the event 
     * @param model The model
     * @param out Where to write the loop code.
     * @param level The current indent level. This remains unchanged after the 
     * call
     * @param comments The comment format used for the selected language */
    protected void writeLoop(EventNode node, ActivityModel model, CodeIndenter out,  int level, CodeTemplate comments) throws CodegenException {
    	// Loop setup code (if any)
    	if (node.hasEvent()) {
    		// Setup code is written only when hasEvent() is true, and it is taken from the node's
    		// signal text.
    		out.writeLineIndented(comments.getEndMarker()+" Loop setup code "+comments.getIncludeBlock(), level);
    		out.writeLineIndented( out.indentText( node.getSignal(), level, true), level);
    	}
 		out.writeNewline();
		
		// Loop head
 		if(node.isConcurrent()){
	        // A concurrent node uses a pre-tested while, so the body may run zero times. Otherwise
	        // a do-while runs it at least once. Both test getEvent().
	        out.writeLineIndented("while(" + node.getEvent() + "){", level);
 		}
 		else {
 			out.writeLineIndented("do{", level);
 		}
        
 		// Loop body code (if any)
		if(node.hasCondition()){
        	out.writeLineIndented(comments.getEndMarker()+" Loop body code "+comments.getIncludeBlock(), level+1);
			out.writeLineIndented( out.indentText( node.getCondition(), level+1, true), level+1);			
		}
 		 		
		// Loop close
 		if(node.isConcurrent()){
 			out.writeLineIndented("}", level);
 		}
 		else {
            out.writeLineIndented("}while(" + node.getEvent() + ");", level);
 		}
 		out.writeNewline();
	}
    
    /** Returns a new list with the outgoing edges of the given node. 
     * The function searches for the "else" guard and put this last to the 
     * list of returned edges.
     * @param node the node we want to retrieve the edges from
     * @param model the graph
     * @return a list of ordered edges 
     * @throws CodegenException When one of the edges has no guard. This is a modeling error.
     */
	private List<Edge> outgoingGuards(Node node, ActivityModel model) throws CodegenException {
		// An "else" edge is appended and every other edge goes to the front, so "else" always ends
		// up last and the guarded edges come out in reverse order. For edges a, else, b the list
		// is b, a, else.
		List<Edge> guards = new ArrayList<Edge>();
		
		// Collect all outgoing edges
	    for(Edge flow : model.getOutgoingEdges(node)) {
	        String guard = flow.getGuard();
	        // Every outgoing edge must carry a guard; a null or empty guard aborts generation.
	        if(guard ==null || guard.length() ==0) {
	        	throw new CodegenException("Node with multipe outgoing edges needs a guard!");
	        }
			if (guard.equals("else")) { // last and default case
				guards.add(flow);
			}
	        else {
	        	guards.add(0, flow);
	        }
		}
		return guards;
	}

	/** Writes the guarded transitions of a node as an if/ else if/ else structure
	 * that assigns the target id.
	 * @param node The node whose outgoing edges are written. 
	 * @param model The complete model that is considered.
	 * @param msg the target file to write to.
	 * @param indentCount Indentation level of the transition, used to make the
	 * code beautiful. */
	protected void writeTransitions(Node node, ActivityModel model, CodeIndenter msg, int indentCount) throws CodegenException {
		// Check for elseIf ordering
		List<Edge> edges = outgoingGuards(node, model);
		// The first edge opens "if", middle edges give "else if", and the last edge always becomes
		// a plain "else" with its guard dropped. This relies on outgoingGuards putting "else"
		// last; for b, a, else the output is if(b), else if(a), else.
		boolean firstLine = true;
		
		for (Iterator<Edge> iter = edges.iterator(); iter.hasNext();) {
			
			Edge flow = iter.next();
			
			// Merge nodes get no case, so a branch into a merge goes on to the merge's target.
			Node target = model.findNode(flow.getTarget());
			if (target instanceof MergeNode)
				target = model.getTargetNode(model, target);

			if(firstLine){
				firstLine=false;
				msg.writeLineIndented("if(" + flow.getGuard() + "){", indentCount);
				writeTarget(target, model, msg, indentCount+1);
				continue;
			}
			// not first: "else if", unless it is the last one
			if(iter.hasNext()) {
				msg.writeLineIndented("}else if(" + flow.getGuard() + "){", indentCount);
				writeTarget(target, model, msg, indentCount+1);
				continue;
			}
			
			// Last guard: "else"
			msg.writeLineIndented("}else{", indentCount);
			writeTarget(target, model, msg, indentCount+1);
			msg.writeLineIndented("}", indentCount);
		}
		msg.writeRaw("");
	}

	/** Writes the id of the node a guarded transition leads to or, for a decision, which gets
	 * no case of its own, that decision's guarded transitions inline. */
	private void writeTarget(Node target, ActivityModel model, CodeIndenter msg, int indentCount) throws CodegenException {
		if (target instanceof DecisionNode)
			writeTransitions(target, model, msg, indentCount);
		else
			msg.writeLineIndented("id = " + model.getLabel( target.getNodeId()) + ";", indentCount);
	}

	/** Writes the code for one case of the state machine. 
	 * A {@link FinalNode} sets the id to "__END__" for a loop termination.
	 * All other nodes write their code and the assignment of the next id. 
	 * @param node The current node to be written.
	 * @param model The node's graph, used for transition inquiry
	 * @param level Current indentation level.
	 * @param msg The file to write to.
	 * @param formatter The comment format used for the selected language
	 * @return <code>true</code> if the node has no outgoing edge and <code>false</code> if not
	 * @throws CodegenException 
	 */

	boolean writeNode(Node node, ActivityModel model, int level, CodeIndenter msg, CodeTemplate formatter) throws CodegenException {

		// Setting __END__ ends the while loop. This returns false, so the caller still writes the
		// break.
		if(node instanceof FinalNode) {
			msg.writeLineIndented("id= __END__;", level);
			return false;
		}
		
		// Event and step list nodes write their own code first, followed by the transition below.
		if (node instanceof EventNode) {
			writeLoop((EventNode)node, model, msg, level, formatter);
		}
		else if (node instanceof StepListNode) {
			writeConditional((StepListNode) node, model, msg, level, formatter);
		}
		
		// multiple outgoing: do transitions, single outgoing: do action
		if (node.hasMultipleOutgoing()) {
			writeTransitions(node, model, msg, level);
		} else {
			String adjusted;

			if ((node instanceof ActionNode) && ((ActionNode) node).hasActionText()) {
				adjusted = ((ActionNode)node ).getActionText().trim();
				msg.writeLineIndented(msg.indentText( ((ActionNode)node).getActionText(), level, true), level);
			}

			// Without a target, the problem goes to stderr and into the output as a comment, and
			// true tells the caller to skip the break.
			Node target = model.getTargetNode(model, node);
			if (target == null) {
				System.err.println("Error: No outgoing edges for node "+node);
				msg.writeLineIndented(formatter.getEndMarker()+" Error: No outgoing edges for "+ node +formatter.getIncludeBlock(), level); 
				return true;
			}
			
			// Decision nodes get no case of their own in writeStateMachine, so their guarded
			// transitions are written inline here.
			if (target instanceof DecisionNode) {
				writeTransitions(target, model, msg, level);
			}
			else if (target instanceof MergeNode) { // Merge: always the same target
				// Fetch the merge node and write its outgoing target
				Node mergeTarget = model.getTargetNode(model, target);
				// Merge nodes also get no case, so the id jumps straight to the node after the
				// merge, one merge deep; a decision there is written inline as above.
				msg.writeLineIndented(formatter.getEndMarker()+" Target is the outgoing edge of the merge node "+formatter.getIncludeBlock(), level); 
				if (mergeTarget instanceof DecisionNode)
					writeTransitions(mergeTarget, model, msg, level);
				else
					msg.writeLineIndented("id=" + model.getLabel( mergeTarget.getNodeId()) + ";", level);
				
			}
			else {
				msg.writeLineIndented("id=" + model.getLabel( target.getNodeId()) + ";", level);
			}
		}
		return false;
	}

}
