/*
 * Reads a PlantUML state-diagram text file and builds a StateChart of states, choices, initial and
 * final pseudo-states and transitions. parseFile resets the per-file state, checks the @startuml
 * header and hands the reader to parseBlock. parseBlock calls itself once for each "state X {"
 * block, so each vertex is created under the state being parsed at that point. Lines are split on
 * whitespace and handled by token count and shape, and note bodies are read ahead from the same
 * reader. Transitions name their endpoints by label and are collected in subStates; once the whole
 * file is parsed, resolveTransitionEndpoints attaches them to choices.
 */
package statediagram.parser;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

import org.jdom2.Element;

import text.BodyTextDecoder;
import codegen.CodegenConfig;
import codegen.CodegenException;
import statediagram.model.BaseVertex;
import statediagram.model.Choice;
import statediagram.model.StateChart;
import statediagram.model.Transition;
import statediagram.model.Vertex;
import statediagram.model.Vertex.HistoryType;

public class PlantUmlParser extends BaseParser {

	/**
	 * Numeric suffixes for the generated names Init0, Init1… and Final0, Final1…; both are shared
	 * across all nesting levels, so generated names stay unique within one file.
	 */
	int initCounter = 0;
	int finalCounter = 0;
	/**
	 * Advanced only by readLine, including lines consumed inside multi-line notes, so every
	 * message refers to a real file line.
	 */
	int lineNumber = 0;
	
	@Override
	public void parseElement(Element el) throws CodegenException {
		// Only text files are accepted; element-based input is rejected outright.
		throw new CodegenException("Plantuml statediagram.parser does not support this method.");
	}
	
	@Override
	public final void parseFile(String filename) throws CodegenException {
    	if(CodegenConfig.getInstance().isDebugOutput()) System.out.println("Open project: " + filename);

    	// Fresh chart, counters and transition list, so one parser instance can parse another file
    	// without leftover states or generated names.
    	stateMachine = new StateChart();
    	lineNumber = 0;
    	initCounter = 0;
    	finalCounter = 0;
    	subStates.clear();
    	BufferedReader reader = null;
    	try {
    		reader = new BufferedReader(new FileReader(filename));
    		            
			// First line must start with @startuml
    		String line = readLine(reader);
    		
            if(line != null) {
            	// A missing header is only reported on stderr; the chart stays empty and endpoint
            	// resolution still runs.
            	if(isStartLine(line) == false) {
                	System.err.println("File does not start with @startuml");
                } else {
                    // A null parent means top-level vertices go under the root; failure comes back
                    // as a returned string starting with "Error" rather than as an exception.
                    String result = parseBlock(reader, null);
                    System.out.println(result);
                    if(result.startsWith("Error")) {
                    	throw new CodegenException(result);
                    }
                }
            	reader.close();
            }

            // Runs only after every block is read, so a choice declared after its transitions
            // still gets them.
            resolveTransitionEndpoints(stateMachine);
                        
       	}
    	catch(Exception ex) {
    		// Every failure, including the CodegenException thrown just above for an "Error"
    		// result, ends up here and is rethrown with a generic message after its stack trace is
    		// printed.
    		ex.printStackTrace();
    		throw new CodegenException("Exception in PlantUML parser. Send minimual example reproducing the issue.");
    	}
		
    }
	
	/**
	 * All reads in this class go through here so lineNumber stays in step; end of stream returns
	 * null without counting.
	 */
	private String readLine(BufferedReader input) throws IOException {
		String textLine = input.readLine();
    	if(textLine != null) {
    		lineNumber++;
    	}
    	return textLine;
	}
	
	private String parseBlock(BufferedReader input, Vertex currentState) throws Exception{
		if(CodegenConfig.getInstance().isDebugOutput()) System.out.println("On state hierarchy = " + currentState);

    	String line = "";
		
    	Vertex state;
    	while(((line = readLine(input)) != null) && (!isEndLine(line))) {            			
    		
    		// Leading whitespace is removed so that the prefix checks for "note", "scale" and "}"
    		// also work on indented lines.
    		line = line.strip();

	    	// Ignore empty lines
	    	if(isBlankLine(line)) {
	    		continue;
    		}

	    	// Ignore 'scale' lines
	    	if(line.startsWith("scale")) {
	    		continue;
    		}

	    	// Split line
	    	List<String> tokens = tokenize(line);
	    	
	    	// Parse notes
	    	String note = readNote(input, line);
	    	if(!note.isEmpty()) {
	    		// Token 3 is the target of "note left of Idle : text", whose tokens are note,
	    		// left, of, Idle.
	    		state = findOrAddState(tokens.get(3), currentState);
	    		if(state != null) {
	    			state.setComment(note);
	    		}
	    		if(CodegenConfig.getInstance().isDebugOutput()) System.out.print("\nNote one line " + lineNumber + ": " + note + "\n\n");
	    		
	    		String noteItem;
	    		// Each pass removes the note's first line. When that line starts with a known
	    		// keyword, the text remaining after it becomes the value. Only "header:" stops the
	    		// scan.
	    		while(note.length() != 0) { 
	    			noteItem = BodyTextDecoder.firstLine(note);
	    			note = note.substring(noteItem.length());
	    			
	    			if(noteItem.startsWith("header:")) {
	    				info.header = note;
	    				break;
	    			}
	    			else if(noteItem.startsWith("unknownStateHandler:")) {
	    				setNote(note);
					}
	    			else if(noteItem.startsWith("AdditionalLocalMachineVars:")) {
	        			CodegenConfig.getInstance().setAdditionalLocalMachineVars(note);
					}
					else if(noteItem.startsWith("action:")) {
						name = note;
					}
					else if(noteItem.startsWith("postAction:")) {
						id = note;
					}
					else if(noteItem.startsWith("Compartment:") || noteItem.startsWith("compartment:")) {
	    				System.err.println("Compartment: not supported for this parser. Use the normal way to specifiy entry/exit/action code or internal events.");
	    			}
	    		}
				// A note line is never also treated as a state or transition.
				continue;
	    	}
	    	    	
	    	// Add labelled states
	    	if(isLabelledLine(tokens)) {
	    		// Handles "Name : body". For "Idle : entry / init()" it creates or finds Idle and
	    		// passes "entry / init()" to parseStateBody. A three-token form such as "A : x"
	    		// also reaches the checks below, but none of them match a colon in the middle.
	    		state = findOrAddState(tokens.get(0), currentState);
	    		 
	    		String text = "";
	    		int index = line.indexOf(":");
	    		if(line.length() > index) {
		    		this.parseStateBody(state, line.substring(index+1).strip(), false);
	    		}
	    	}
	    	    	
	    	// Statements with three tokens
	    	if(tokens.size() == 3) {
	        	
	    		// Add choice state
		    	if(isChoiceDeclaration(tokens)) {
		    		// For "state C <<choice>>" the second token serves as both name and label; the
		    		// choice is kept only in the chart's choice list.
		    		Choice choice = new Choice();
		        	choice.setName(tokens.get(1));
		        	choice.setLabel(tokens.get(1));
		    		stateMachine.getChoices().add(choice);
		
		    		if(CodegenConfig.getInstance().isDebugOutput()) System.out.println("Line " + lineNumber + ": Add choice state " + choice.getName());
		    		continue;
		    	}
		    	
		    	// Add end state
		    	if(isEndState(tokens)) {
		    		// "state Done <<end>>" declares a final state by name within the current
		    		// scope.
		    		@SuppressWarnings("unused")
					Vertex finalState = findOrAddFinalState(tokens.get(1), currentState);
		    		continue;
		    	}
		    	
		    	// Add nested state
		    	if(isNestedStateStart(tokens)) {
		    		// The nested state is created in the current scope before its body is parsed;
		    		// the recursive call must end on the closing brace.
		    		String result = parseBlock(input, findOrAddState(tokens.get(1), currentState));
		    		if(!result.contains("}")) {
		    			return "Error on line " + lineNumber + ": could not find closing braces of nested state";
		    		}
		    	}
		    	// Add transition
		    	else if(isArrowTransition(tokens)) {
	    			Transition transition;
		    		// "[*] --> A" starts from the current scope's initial pseudo-state, which is
		    		// reused if it already exists.
		    		if(tokens.get(0).equalsIgnoreCase("[*]")) {
		    			transition = addTransition(findOrAddInitState(tokens.get(0), currentState), findOrAddState(tokens.get(2), currentState), "");
		    			if(CodegenConfig.getInstance().isDebugOutput()) System.out.println("Line " + lineNumber + ": Transition from init state to " + tokens.get(2));
		    		}
		    		else if(tokens.get(2).equalsIgnoreCase("[*]")) {
		    			// A null name makes the first final state already in this scope the
		    			// target, so repeated "X --> [*]" lines share one final state.
		    			transition = addTransition(findOrAddState(tokens.get(0), currentState), findOrAddFinalState(null, currentState), "");
		    			if(CodegenConfig.getInstance().isDebugOutput()) System.out.println("Line " + lineNumber + ": Transition from state " + tokens.get(0) + "final state");
		    		}
		    		else {
		    			transition = addTransition(findOrAddState(tokens.get(0), currentState), findOrAddState(tokens.get(2), currentState), "");
		    			if(CodegenConfig.getInstance().isDebugOutput()) System.out.println("Line " + lineNumber + ": Transition from state " + tokens.get(0) + " to state " + tokens.get(2));
		    		}
		    	}
	    	}
	    	else if(tokens.size() == 2) {
	    		// Two-token lines have no effect apart from debug output.
	    		if(CodegenConfig.getInstance().isDebugOutput()) System.out.println("Line " + line  + " contains 2 tokens\n");
	    	}
	    	else if(tokens.size() == 1) {
	    		// Ends this nesting level; the caller checks for this exact "}" return value.
	    		if(line.strip().startsWith("}")) {
	    			if(CodegenConfig.getInstance().isDebugOutput()) System.out.println("Line " + line  + ": Parsing state " + currentState + " finished");
	    			return "}";	    			
	    		}
	    		
	    		if(CodegenConfig.getInstance().isDebugOutput()) System.out.println("Line " + line  + ": contains 1 token\n");
	    	}
	    	// Transition lines are statements with length >= 5
	    	else if (tokens.size() >= 5){
	    		// Add transition
		    	if(isTransitionLine(tokens)) {
		    		Transition transitionToAdd;
		    		
		    		String label = "";
		    		// The label is everything after the first colon and is not stripped; the
		    		// example gives " ev [g] / act()".
		    		if(tokens.size() >= 5) {
		    			int index = line.indexOf(":");
		    			if(line.length() > index) {
				    		label = line.substring(index+1);
		    			}
		    		}
			    	
		    		Vertex sourceVertex;
		    		if(tokens.get(0).equals("[*]")) {
		    			sourceVertex = findOrAddInitState(tokens.get(0), currentState);
		    		} else {
		    			sourceVertex = findOrAddState(tokens.get(0), currentState); 
		    		}
		    		Vertex targetVertex = null; 
		    		
		    		if(tokens.get(2).equalsIgnoreCase("[*]")) {
		    			targetVertex = findOrAddFinalState(null, currentState);
		    		} else {
		    			targetVertex = findOrAddState(tokens.get(2), currentState);
		    		}
		    			    			
		    		// The pseudo-state choice for each end mirrors the three-token arrow case, but
		    		// here the label is passed on.
		    		transitionToAdd = addTransition(sourceVertex, targetVertex, label);
		    		
	    			if(CodegenConfig.getInstance().isDebugOutput()) System.out.println("Line " + lineNumber + ": Transition from state " + tokens.get(0) + " to state " + tokens.get(2) + "  " + label);
		    	}
	    		else {
	    			if(CodegenConfig.getInstance().isDebugOutput()) System.out.println("Error - Line " + lineNumber  + ": contains 5 token\n");
	    		}
	    	}
    	}
    	    	    	
    	return "PlantUML File successfully parsed";
	}
	
	private boolean isStartLine(String line) {
		if(line.trim().startsWith("@startuml")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Each transition gets a random UUID as its id. Its endpoints are stored as vertex labels, not
	 * references. Only a non-empty label is passed to parseActionLabel. The transition is kept in
	 * subStates for resolveTransitionEndpoints.
	 */
	private Transition addTransition(Vertex source, Vertex target, String label) {
		Transition t = new Transition(UUID.randomUUID().toString());
		t.setSourceRef(source.getLabel());
		t.setTarget(target.getLabel());
		if(label.isEmpty() == false) {
			this.parseActionLabel(label, t);
		}
		this.subStates.add(t);
		return t;
	}
	
	/**
	 * "[H]" or "[H*]" on its own marks the enclosing state's history and returns that state, so it
	 * needs a non-null parent. Otherwise the suffixes [H], _H, [H*] and _HH are stripped before
	 * the lookup, e.g. "Busy[H*]" becomes "Busy". History is set only for the bracket forms and
	 * only when the state is created here.
	 */
	private Vertex findOrAddState(String name, Vertex parentState) throws CodegenException {
		
		if(name.strip().equalsIgnoreCase("[H]")) {
			if(parentState == null) {
				throw new CodegenException("Line " + lineNumber + ": Exxxx: History should be set in an undefined state");
			}
			parentState.setHistory(HistoryType.FLAT);
			return parentState;
		} else if(name.strip().equalsIgnoreCase("[H*]")) {
			if(parentState == null) {
				throw new CodegenException("Line " + lineNumber + ": Exxxx: Deep History should be set in an undefined state");
			}
			parentState.setHistory(HistoryType.DEEP);
			return parentState;
		}
		
		String realName = "";
		if(name.endsWith("[H]")) {
			realName = name.substring(0, name.length()-3);
		} else if(name.endsWith("_H")) {
			realName = name.substring(0, name.length()-2);
		} else if(name.endsWith("[H*]")) {
			realName = name.substring(0, name.length()-4);
		} else if(name.endsWith("_HH")) {
			realName = name.substring(0, name.length()-3);
		} else {
			realName = name;
		}
		
		// The lookup searches the whole chart by name. A name already used in another block
		// returns that existing state and does not move it under parentState.
		Vertex state = stateMachine.getState(realName);
		if(state == null) {
			state = new BaseVertex(realName, realName, false);
			if(parentState != null) {
				parentState.addChild(state);
				stateMachine.addState(state);
				System.out.println("Line " + lineNumber + ": Add state " + state.getName() + " in parent " + parentState.getName());
			}
			else {
				stateMachine.getRoot().addChild(state);
				stateMachine.addState(state);
				System.out.println("Line " + lineNumber + ": Add state " + state.getName() + " to root");
			}
			
			if(name.endsWith("[H]")) {
				state.setHistory(HistoryType.FLAT);
			} else if(name.endsWith("[H*]")) {
				state.setHistory(HistoryType.DEEP);
			}
		}
		return state;
	}
	
	private Vertex findOrAddInitState(String name, Vertex parentState) throws CodegenException {
		// Each scope has at most one initial pseudo-state; the name argument is not used.
		Vertex init = findInitState(parentState);
		if(init == null) {

			String stateName = "Init" + initCounter++;
			init = new BaseVertex(stateName, stateName, true); 
			if(parentState != null) {
				parentState.addChild(init);
				if(CodegenConfig.getInstance().isDebugOutput()) System.out.println("Line " + lineNumber + ": Add init state " + init.getName() + " to parent state " + parentState.getName());
			} else {
				if(CodegenConfig.getInstance().isDebugOutput()) System.out.println("Line " + lineNumber + ": Add init state " + init.getName());
				stateMachine.addRootState(init);
			}
		}
		return init;
	}

	/**
	 * Scans top-level states or the parent's children. If more than one is initial, the last one
	 * in the list wins.
	 */
	private Vertex findInitState(Vertex parent) {
		List<Vertex> candidates;
		Vertex initState = null;
		
		if(parent == null) {
			candidates = stateMachine.getTopStates();
			for(Vertex candidate: candidates) {
				if(candidate.isInitial()) {
					initState = candidate;
				}
			}
		} else {
			candidates = stateMachine.getChildren(parent, true);
			for(Vertex candidate: candidates) {
				if(candidate.isInitial()) {
					initState = candidate;
				}
			}
		}
		return initState;
	}
	
	// Only the first final state is considered; with a name it must match that name
	private Vertex findNamedFinalState(String name, Vertex parent) {
		List<Vertex> candidates;
		Vertex finalState = null;
		
		if(parent == null) {
			candidates = stateMachine.getTopStates();
			// Only a final state that appears first in the scope can match a name. With top-level
			// finals Final0 and Done, the name "Done" stops at Final0 and returns null.
			for(Vertex candidate: candidates) {
				if(candidate.isFinal() && name != null) {
					if(candidate.getName().equals(name)) {
						finalState = candidate; 
					}
					break;
				} else if(candidate.isFinal()) {
					finalState = candidate; 
					break;
				}
			}
		} else {
			// Nested scopes are searched only among the parent's direct children.
			candidates = parent.getChildren();
			for(Vertex candidate: candidates) {
				if(candidate.isFinal() && name != null) {
					if(candidate.getName().equals(name)) {
						finalState = candidate; 
					}
					break;
				} else if(candidate.isFinal()) {
					finalState = candidate; 
					break;
				}
			}
		}
		return finalState;
	}
	
	private String readNote(BufferedReader input, String line) throws IOException {
		String text = "";

		if(line.startsWith("note left of") && line.endsWith("note")) {
			text = line.substring("note left of".length(), line.length() - "note".length());
    	}
    	else if(line.startsWith("note right of") && line.endsWith("note")) {
    		text = line.substring("note right of".length(), line.length() - "note".length());      		
    	}
		else if(line.startsWith("note") && line.contains(":")) {
			text = line.substring(line.indexOf(":") + 1).strip();
		}
		else if(line.startsWith("note") && line.endsWith("note") == false) {
			String noteLine;
			while(((noteLine = readLine(input)) != null) && !(isEndLine(noteLine) || noteLine.strip().startsWith("end note"))) {
				text += noteLine + "\n";
			}
		}
				
		return text;
	}	
	
	private Vertex findOrAddFinalState(String name, Vertex parentState) throws CodegenException {
		// A null name falls back to the first final state already in the scope.
		BaseVertex finalState = (BaseVertex)findNamedFinalState(name, parentState);
		if(finalState == null) {
			String realName = null;
			if(name != null) {
				realName = name;
			}
			else {
				// Only unnamed final states get generated names; declared ones such as "state Done
				// <<end>>" keep their own name.
				realName = "Final" + finalCounter++;
			}
			finalState = new BaseVertex(realName, realName, false);
			finalState.markFinal();
			if(parentState != null) {
				parentState.addChild(finalState);
			} else {
				stateMachine.addRootState(finalState);
			}
		}
		
		if(finalState != null) {
			if(CodegenConfig.getInstance().isDebugOutput()) System.out.println("Line " + lineNumber + ": Add final state " + finalState.getName());
		}
		
		return finalState;
	}
	
	/**
	 * Splits on whitespace only, so "A-->B" is a single token and matches none of the statement
	 * forms.
	 */
	private List<String> tokenize(String line) {		
		StringTokenizer st = new StringTokenizer(line);
		List<String> tokens = new ArrayList<String>();
		while(st.hasMoreElements()) {
			tokens.add(st.nextToken());
		}
		return tokens;
	}
	
	private boolean isTransitionLine(List<String> tokens) {
		// Reading token 3 is within range here because this is called only for lines with at least
		// five tokens; "->" additionally requires the colon in that position.
		if(tokens.get(1).equalsIgnoreCase("-->") || (tokens.get(1).equalsIgnoreCase("->") && tokens.get(3).equalsIgnoreCase(":"))) {
			return true;
		}

		return false;
	}
	
	private boolean isArrowTransition(List<String> tokens) {
		if(tokens.size() == 3  && (tokens.get(1).equalsIgnoreCase("-->") || tokens.get(1).equalsIgnoreCase("->"))) {
			return true;
		}

		return false;
	}
	
	private boolean isNestedStateStart(List<String> tokens) {
		// The brace must be its own token: "state X{" yields two tokens and is ignored.
		if(tokens.size() == 3 && tokens.get(0).equalsIgnoreCase("state") && tokens.get(2).equalsIgnoreCase("{")) {
			return true;
		}
		
		return false;
	}
	
	private boolean isChoiceDeclaration(List<String> tokens) {
		if(tokens.size() == 3 && tokens.get(0).equalsIgnoreCase("state") && tokens.get(2).equalsIgnoreCase("<<choice>>")) {
			return true;
		}
		return false;
	}
	
	private boolean isLabelledLine(List<String> tokens) {
		// State : comment
		if(tokens.size() >= 3) { 
			if(tokens.get(1).equals(":")) {
				return true;
			}
			return false;
		}
		return false;
	}
	
	private boolean isEndState(List<String> tokens) {
		if(tokens.size() == 3 && tokens.get(0).equalsIgnoreCase("state") && tokens.get(2).equalsIgnoreCase("<<end>>")) {
			return true;
		}
		return false;
	}
	
	private boolean isEndLine(String line) {
		if(line.trim().startsWith("@enduml")) {
			return true;
		}
		return false;
	}

	private boolean isBlankLine(String line) {
		if(line.trim().isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Runs after all blocks are parsed, because transitions to or from a choice can appear before
	 * or after its declaration; every transition touching a choice is recorded.
	 */
	private void resolveTransitionEndpoints(StateChart statechart) throws CodegenException {
		// Matching is by label text, so a transition counts for a choice only when its endpoint
		// label equals the choice's label; one transition can be recorded as both incoming and
		// outgoing.
		List<Choice> choices = statechart.getChoices();
		for(Choice choice: choices) {
			for(Transition t: subStates) {
				if(t.getTarget().equals(choice.getLabel())) {
					choice.addIncoming(t.getId());
				}
				if(t.getSourceRef().equals(choice.getLabel())) {
					choice.addOutgoing(t.getId());
				}
			}
		}
	}
		
}
