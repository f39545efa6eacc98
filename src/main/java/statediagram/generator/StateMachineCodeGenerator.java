package statediagram.generator;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import text.CodeIndenter;
import codegen.CodegenConfig;
import codegen.CodegenConfig.Language;
import codegen.CodegenException;
import statediagram.cgen.header.CodeContext;
import statediagram.cppgen.CppSwitchGenerator;
import statediagram.cppgen.NamespaceGuardWriter;
import statediagram.drawer.DiagramExporter;
import statediagram.drawer.DiagramExporter.DrawMode;
import statediagram.drawer.DiagramExporter.DrawerType;
import statediagram.file.StringEscaper;
import statediagram.model.Choice;
import statediagram.model.DiagramModel;
import statediagram.model.DiagramModel.EscapeMode;
import statediagram.model.DiagramModel.ResolveMode;
import statediagram.model.PathStep;
import statediagram.model.StateOrderComparator;
import statediagram.model.SubState;
import statediagram.model.Transition;
import statediagram.model.Vertex;
import statediagram.simulator.PathSimulator;
import statediagram.simulator.json.StateWithCoordinates;
import statediagram.timer.StateChartExecutor;

/**
 * Generates statechart implementations which are put inline in the event handling function. I.e. one single function
 * for the complete state machine.
 */
public class StateMachineCodeGenerator {

    protected FileWriter writer;
    TypeMapper conditions;
    GeneratorFactory generatorFactory;
    protected CodeTemplate syntax;
    protected String machineName;
    private PathSimulator simulator;
    public boolean inEntryRegion=false;
    String code="";
    protected String sourceName;
    Map<String,String> pendingStateVars= new TreeMap<String,String>();
    protected static String callLabel="Copy";
    /**
     * Create for each diagram model (for cm also the regions) a separate object. If these use different code templates, two
     * objects are necessary!
     */
    public StateMachineCodeGenerator(DiagramModel model, String name) {
    	this.machineName = name;
        this.generatorFactory = new GeneratorFactory();
        this.syntax = generatorFactory.createCodeTemplate(name);
        conditions=generatorFactory.createTypeMapper();
        
        initSimulator(model);
    }
    
    protected void initSimulator(DiagramModel model) {
    	List<Transition> normalizedTransitions = model.resolveTransitions(model.getTransitions().getTransitions(), EscapeMode.NOT_ESCAPEESCAPE_QUOTATION_MARKS, ResolveMode.RESOLVE_TRANS2_CHOICES, true);
        simulator=new PathSimulator();
        simulator.buildEventMap(normalizedTransitions);
    }

    protected Set<String> collectEventNames( DiagramModel model) {
    	List<Transition> normalizedTransitions = model.getAllTransitions();
        Set<String> eventSet = new HashSet<>();
        for (Transition t : normalizedTransitions) {
			eventSet.add( t.getEvent());
		}
        return eventSet;
    }
    
    protected PathSimulator getSimulator() {
    	return simulator;
    }
	protected String stateEntryName(Vertex state) {
    	return state.getName().toLowerCase()+"Entry";
	}
    
    public int getTraceEventCount() {
        return getSimulator().getEventCount();
    }
    /**
     * Collects all sub states of the given state and generates a state variable for each composite state and region
     */
    public String getStateVariables(String name, Vertex state, DiagramModel model,String openSeperator,String closeSeperator) {
        String result="";
        for (Vertex subNode : model.getRoot().getChildren(state,false)) {
            if(!subNode.getChildren().isEmpty()) {
                result += openSeperator+syntax.getStateVarName() + subNode.getName() + closeSeperator;
                result += getStateVariables(name, subNode, model,openSeperator,closeSeperator);
            }
            else {
                if(subNode.hasRegions()) {
                    for (SubState cm : subNode.getRegions()) {
                    	if(subNode.equals(cm.getRegion()))
                    		result += openSeperator+syntax.getStateVarName() + cm.getRegionName() + closeSeperator;
                    	else {
                    		System.out.println("Fatal Error getStateVariables. Issue a bug report with a simple statediagram.model causing this problem.");
                    		System.exit(1);
                    	}
                    	result += getStateVariables(name, cm.getRoot().getRoot(), cm,openSeperator,closeSeperator);
                    }
                }
                //else nothing to be done
            }
        }
        return result;
    }

    
    public List<Vertex> sortStates(List<Vertex> states, DiagramModel model) {
    	List<Vertex> sorted=new ArrayList<Vertex>();
    	sorted.addAll(states);
    	Collections.sort(sorted, new StateOrderComparator(model));
    	return sorted;
    }
    
    public String buildDotGraphComment(DiagramModel model) throws Exception{
		String result="";
    	List<StateWithCoordinates> extraCode=new ArrayList<StateWithCoordinates>();
		StateChartExecutor snapshotSrv=new StateChartExecutor();
		snapshotSrv.run(model.getRoot().getRoot(),model);
		
		result+="/**";
		result+="Here is the graph that shows the state machine this function implements";
		result+="\\dot\n";
		DiagramExporter drawer=new DiagramExporter(DrawerType.DOT);
		result+="digraph G {\n";
		result+=drawer.exportDot(null,"",model,snapshotSrv,DrawMode.NOTHING,extraCode);
		result+="}\n";
		result+="\\enddot\n";
		result+="*/\n";	
		
		return result;
    }

    public void writeCopyright(CodeIndenter code,CodeTemplate syntax) {
        if (CodegenConfig.getInstance().isReady()) {
        	code.writeRaw(syntax.getEndMarker()+ " (c) Acme Codeworks Inc. - All rights reserved. Reproduction, modification,\n");
        	code.writeRaw(syntax.getStartMarker()+"  use or disclosure to third parties without express\n");
        	code.writeRaw(syntax.getStartMarker()+"  authority is forbidden. Generator running in demo mode!\n");
        	code.writeRaw(syntax.getStartMarker()+"  Please purchase a license if you want to use this software in projects.\n");
        	code.writeRaw(syntax.getIncludeBlock()+ "\n\n");
        }
        else {
        	code.writeRaw(CodegenConfig.getInstance().getConfig().getProperty("Copyright"));
        }
        code.writeLine(syntax.getEndMarker()+" Command line options: "+CodegenConfig.getInstance().getExtraMachineVars()+ " "+syntax.getIncludeBlock());
    }
    
    /**
     * Writes the exit actions of all sub states of the given node which have exit actions, sub states or regions. It
     * traverses the hierarchy.
     */
    private void writeExitActions(Vertex node, int indent, RouteContext cc, DiagramModel model) throws CodegenException {
    	RouteWriter writer = generatorFactory.createRouteWriter(cc,syntax);
        List<Vertex> states = model.getRoot().getChildren(node,false);
        List<Vertex> withAction=new ArrayList<Vertex>();
        for(Vertex state:states) {
            if(state.hasExitAction() || state.isComposite() || state.hasRegions()){
            	withAction.add(state);
            }
        }
        
        int max = withAction.size();
        boolean wasCalled=false;
        int i=0;
        for(;i<max;i++){
        	Vertex listState = withAction.get(i);
            if(listState.hasExitAction() || listState.isComposite() || listState.hasRegions()) {
            	wasCalled=true;
     	        code += cc.lineSeparator();
     	        code += cc.indentation(indent)+writer.writeRoute(node.getName(),listState.getQualifiedName(),i,node.getChildren().size())+"\n";
                if(listState.isComposite())
                    writeExitActions(listState, indent + 1,cc,model);
                    if(listState.hasRegions()) {
                        for (SubState cm : listState.getRegions()) {
                            writeExitActions(new PathStep(cm,cm.getRoot().getRoot()), indent + 1,cc,cm);
                        }
                    }
               String declaration = syntax.getEntryCode(listState);
               code += cc.indentText(declaration, indent + 1, false);
   		       code += cc.lineSeparator();
               if (!(node.isDeep() || node.getContainer().isFlat()))
               	adjustStateVariable(listState, null, Timing.LATER,model);
            }
        }
        if(wasCalled){
        	code += cc.indentText(writer.writeRoute(node.getName(),"",i,max),indent,false);
        	code += cc.lineSeparator();
        }
    }
    
    private void writeEntryChain(Vertex node, int indent, RouteContext cc, DiagramModel model) throws CodegenException {
    	RouteWriter writer = generatorFactory.createRouteWriter(cc,syntax);
    	LineFormatter format = generatorFactory.createLineFormatter(machineName);
        if(node.isFlat()) {
                String changeToState=adjustStateVariable(node,Direction.DOWNWARDS,Timing.IMMEDIATELY,model);
                cc.writeLineIndented(changeToState+syntax.getEndMarker()+" entry chain "+syntax.getIncludeBlock(), indent);
        	boolean wasCalled=false;
        	List<Vertex> states = model.getRoot().getChildren(node,false);
        	List<Vertex> withAction=new ArrayList<Vertex>();
        	for(Vertex state:states) {
        		if(state.hasEntryAction() || state.isComposite() || state.hasRegions()){
        			withAction.add(state);
        		}
        	}
        	int max = withAction.size();
        	int i=0;
            for(;i<max;i++){
            	Vertex listState=withAction.get(i);

                if(listState.hasEntryAction() || listState.isComposite() || listState.hasRegions()) {
                	wasCalled=true;
       	        	cc.writeLineIndented(writer.writeRoute(node.getName(),listState.getQualifiedName(),i,max),indent);
                    String declaration = syntax.getStateDeclaration(listState);
                    if (declaration!=null)
                    	cc.writeLine(cc.indentText(declaration,indent+1,false));
                    if(listState.isComposite())
                        writeEntryChain(listState, indent + 1,cc,model);
                    else if(listState.hasRegions()){
                        for (SubState cm : listState.getRegions()) {
                            writeEntryChain(new PathStep(cm,cm.getRoot().getRoot()), indent + 1,cc,cm);
                        }
                    }
                }
            }
            if(wasCalled)
            	cc.writeLine(cc.indentText(writer.writeRoute(node.getQualifiedName(),"",i,max),indent,false));
        }
        else {
            Vertex initial = model.findInitialTarget(node);
			if (initial instanceof Choice) {
				// initial transition ends in a choice
				Vertex initNode = model.findInit(node);
				Map<String,ArrayList<Transition>> transitionsByEvent = model.groupTransitionsByEvent(initNode, true);
				LineFormatter choiceFormatter = generatorFactory.createLineFormatter(machineName);

				int size;
				try {
					size = transitionsByEvent.get("").size();
				} catch(Exception e){
					size = transitionsByEvent.get(null).size();
				}
				
				String changeToState = adjustStateVariable(node, Direction.DOWNWARDS, Timing.IMMEDIATELY,model);
				cc.writeLineIndented(changeToState + " " + syntax.getEndMarker() + " Default in entry chain " + syntax.getIncludeBlock(),indent);
				cc.writeLineIndented("",indent);
				cc.writeLineIndented(syntax.getEndMarker() + " Init ends in choice, select default state based on given guards "+ syntax.getIncludeBlock(), indent);

				for (int i = 0; i < size; i++) {
					Transition t;
					try {
						t = transitionsByEvent.get("").get(i);
					} catch(Exception e){
						t = transitionsByEvent.get(null).get(i);
					}
					Vertex choiceTarget = model.getRoot().getState(t.getTargetId());
					String indentifier = null;
					String grd;
					if (!t.getGuard().equals("else")) {
						grd = choiceFormatter.formatLine(t.getGuard(), i, size, false, t.isCondition());
					} else {
						grd = choiceFormatter.formatLine("", i, size, false, t.isCondition());
					}
					cc.writeLineIndented(grd, indent);

					if (t.getAction() != null && t.getAction().length() != 0) {
						cc.writeRaw(cc.indentText(format.quoteLine(t.getAction() + cc.lineSeparator()), indent + 1, false));
					}

					if(choiceTarget.hasEntryAction()){
                       cc.writeRaw(cc.indentText(syntax.getStateDeclaration(choiceTarget),indent + 1,false));
					}
					if (choiceTarget.isComposite()) {
						writeEntryChain(choiceTarget, indent + 1, cc, model);
					} else if (choiceTarget.hasRegions()) {
						for (SubState cm : choiceTarget.getRegions()) {
							writeEntryChain(new PathStep(cm, cm.getRoot().getRoot()), indent + 2, cc, cm);
						}
					} else {
						cc.writeLineIndented(adjustStateVariable(choiceTarget, Direction.DOWNWARDS, Timing.IMMEDIATELY,model) + " " + syntax.getEndMarker() + " Selective default in entry chain " + syntax.getIncludeBlock(), indent + 1);
					}
				}
				cc.writeLineIndented(choiceFormatter.formatLine("", size, size, false, false), indent);
			} else {

				Transition to = model.findParentTransition(initial);
				if (to.getAction() != null && to.getAction().length() != 0) {
					cc.writeLine(cc.indentText(format.quoteLine(to.getAction()), indent, false));
				}
				if(initial.hasEntryAction()){
                  cc.writeRaw(cc.indentText(syntax.getStateDeclaration(initial),indent,false));
				}
				String changeToState = adjustStateVariable(node, Direction.DOWNWARDS, Timing.IMMEDIATELY,model);
				cc.writeLineIndented(changeToState + syntax.getEndMarker() + " Default in entry chain " + syntax.getIncludeBlock(), indent);

				if (initial.isComposite())
					writeEntryChain(initial, indent, cc, model);
				else if (initial.hasRegions()) {
					for (SubState cm : initial.getRegions()) {
						writeEntryChain(new PathStep(cm, cm.getRoot().getRoot()), indent + 1, cc, cm);
					}
				} else {
					cc.writeLineIndented(adjustStateVariable(initial, Direction.DOWNWARDS, Timing.IMMEDIATELY,model)+syntax.getEndMarker()+" Default in entry chain "+syntax.getIncludeBlock() , indent);
				}
			}
        }
    }
    
    /**
     * The instance argument of a ChangeToState call (C only): the data the inline code would change, i.e. the copy
     * where the machine works on one.
     */
    private String changeToStateArg(DiagramModel model, Vertex node) {
    	CopyMode mode = syntax.resolveActionType(model, node, inEntryRegion);
    	String arg = syntax.getBoolLiteral(true);
    	if (arg.isEmpty() || mode == CopyMode.NONE)
    		return arg;
    	return (mode == CopyMode.AMPERSAND_COPY ? "&" : "") + syntax.getHelperBlock() + "Copy,";
    }

    public enum Direction{DOWNWARDS,UPWARDS};
    public enum Timing{IMMEDIATELY,LATER};
    /**
     * Generates code for state variable changes. If adjusted LATER, the statement is stored in the pending state
     * variables and null is returned. With IMMEDIATELY the statement is returned directly.
     */
    private String adjustStateVariable(Vertex node, Direction dir, Timing time,DiagramModel model) throws CodegenException{
    	// Python, Lua, Swift and Rust write no ChangeToState functions, so they always change the state inline
    	Language lang = CodegenConfig.getInstance().getLanguage();
    	boolean inline = CodegenConfig.getInstance().isInlineChangeToStateCode() || lang == Language.PYTHON || lang == Language.LUA || lang == Language.SWIFT || lang == Language.RUST;
    	if (dir == Direction.UPWARDS) {
			if(!(node.getContainer().isFlat() || node.isDeep())) {
				Vertex target = model.resolveChoice(node.getContainer());
				String grandpa = node.getContainer().getName();
				if (grandpa.equals(model.getRoot().getRoot().getName())) {
					if (model.getChanged())
						grandpa = ((SubState) model).getRegionName();
					else
						grandpa = "";
				}
				String param;
				if(inline)
					param = syntax.formatActionStatement(syntax.resolveActionType(model,node,inEntryRegion))+grandpa+" = "+syntax.getClassHeader()+syntax.getQuotedString(target.getQualifiedName())+";" ;
				else
					param = machineName.toLowerCase()+"ChangeToState" + grandpa + "(" + changeToStateArg(model, node) + syntax.getClassHeader() + syntax.getQuotedString(target.getName())+ ");" ;
				if (time == Timing.LATER) {
					pendingStateVars.put(grandpa, param);
					return null;
				} else {
					pendingStateVars.remove(grandpa);
					return param;
				}
			}
        }
    	else if (dir == Direction.DOWNWARDS) {
    		String grandpa = node.getContainer().getName();
			if (grandpa.equals(model.getRoot().getRoot().getName())) {
				if (model.getChanged())
					grandpa = ((SubState) model).getRegionName();
				else
					grandpa = "";
			}
			String param="";
			if (!(node instanceof PathStep))
			{
				if(inline)
					param = syntax.formatActionStatement(syntax.resolveActionType(model,node,inEntryRegion))+grandpa+" = "+syntax.getClassHeader()+syntax.getQuotedString(node.getQualifiedName())+";" ;
				else
					param = machineName.toLowerCase()+"ChangeToState" + grandpa + "(" + changeToStateArg(model, node) + syntax.getClassHeader() + syntax.getQuotedString(node.getName())+ ");" ;
			}					
			if (time == Timing.LATER) {
				pendingStateVars.put(grandpa, param);
				return null;
			} else {
				pendingStateVars.remove(grandpa);
				return param;
			}

    	}
	return "Error in adjustStateVar()";
    }

    /**
     * Writes the state handling code of the top level state machine
     */
    public void writeStateFunction(RouteContext cc, String name, int indent, DiagramModel model) throws CodegenException {
        cc.writeNewline();
        cc.writeLineIndented(syntax.escapeIdentifier(""),indent);
        writeStateBody(model.getRoot().getRoot(),indent, cc,model);
        cc.writeNewline();
        cc.writeLine(cc.indentText(syntax.getFieldName("stateVar_"+model.getRoot().getRoot().getName()),indent,false));
    }
    
    protected void writeRegionFunction(RouteContext cc, String name, int indent, SubState model) throws CodegenException {
        cc.writeLine("");
    	this.inEntryRegion=true;
        cc.writeLineIndented(syntax.escapeIdentifier(model.getRegionName()),indent);
        writeStateBody(model.getRoot().getRoot(),indent, cc,model);
        cc.writeLine("");
        cc.writeLine(cc.indentText(syntax.getFieldName("stateVar_"+model.getRoot().getRoot().getName()),indent,false));
        this.inEntryRegion=false;
    }

    
    /**
     * Collects the states which are exited for an transition. 
     */
    private ArrayList<Vertex> collectExitStates(List<Transition> tl, CodeIndenter code,DiagramModel model) {
    	ArrayList<Vertex> result= new ArrayList<Vertex>();
    	ArrayList<StateRoute> list=new ArrayList<StateRoute>();
    	int commonLength=0;
    	
    	for (Transition t: tl){
    		if (t.isInner()) {
    			// don't optimize if an inner transition is included
    			if (tl.size()>1) {
        			System.out.println("Attention: There is an inner transition and at least one other transition triggered by the same event ("+t.getEvent()+").\n\tExit code optimization can't take place.\n\tI.e. exit code which delives a result evaluated in a guard does not work!");
        			
    			}
				return result;    				
    		}
    	}
    	
    	// find minimal route
    	for (Transition t: tl){
    		 StateRoute route = new StateRoute(t,model);
    		 int size=route.size();
    		 if (commonLength==0)
    			 commonLength=size;
    		 if (size<commonLength){
    			 list.add(0, route);
    		 }
    		 else
    			 list.add(route);
    	}
    	try {
    		// add all states 
        	StateRoute baseRoute=list.get(0);
        	Vertex target=baseRoute.getTarget();
        	int size=baseRoute.size();
        	int i=0;
        	for (;i<size;i++){
        		Vertex state=baseRoute.getStateAt(i);
        		// stop adding when the target state is reached
        		if (state.equals(target))
        			break;
    			boolean allMatched=true;
        		for (StateRoute route:list){
        			allMatched=allMatched && route.getStateAt(i).equals(state) && !state.equals(route.getTarget());
        			if (!allMatched)
        				break;
        		}
        		if (!allMatched)
        			break;
        		result.add(state);
        	}
    	} catch (Exception e) {
			return result;
		}
    	return result;
    }
    
    /**
     * Writes the entry and exit action of states as well as the code while a state is active
     */
    private void writeStateBody(Vertex model, int indent, RouteContext cc,DiagramModel parentState) throws CodegenException {
        boolean foundInitialState=false;
        for (Vertex node : parentState.getRoot().getChildren(model,false)){
			cc.writeLine("");
            if (!foundInitialState) {
                cc.writeLineIndented(syntax.getTransitionLabel(node,parentState),indent+1);
                foundInitialState=true;
            }
            else {
            	cc.writeLineIndented(syntax.getTransitionCondition(node,parentState),indent+1);
            }
            
            // do action
            if (node.hasDoAction()){
            	cc.writeLineIndented(syntax.getEndMarker() + " action code "+  syntax.getIncludeBlock(), indent + 2);
                cc.writeLine(cc.indentText(syntax.getExitCode(node),indent+2,false));
                cc.writeLine("");
            }
            SortedSet<String> eventNameSet=null;
            if (CodegenConfig.getInstance().isReverseStateProcessingOrderLicensed()) {
            	cc.writeLineIndented("//-- RevOr Check for events starting on this state",indent+2);
        		Map<String,ArrayList<Transition>> transitionsByEvent = parentState.groupTransitionsByEvent(node,true);
        		eventNameSet=new TreeSet<String>(transitionsByEvent.keySet());
                if (!eventNameSet.isEmpty()) {
                	writeEventChecks(indent, cc, parentState, transitionsByEvent, eventNameSet);
                	cc.writeLineIndented("//-- RevOr end of Check for events starting on this state",indent+2);
                }
            	
            	if ((node.isComposite() || node.hasRegions()) && !eventNameSet.isEmpty()) {
                	indent++;
                	cc.writeRaw(cc.lineSeparator());
                	cc.writeIndented(syntax.getEndMarker()+" Check if event was already processed "+syntax.getIncludeBlock()+"\n",indent+1 );
                	cc.writeLineIndented(conditions.getDefaultValue(),indent+1);
                	cc.writeRaw(cc.lineSeparator());
                }
            }            
            if (node.isComposite()) {
                cc.writeNewline();
                cc.writeLineIndented(syntax.escapeIdentifier(node.getName()),indent+2);
                writeStateBody(node, indent + generatorFactory.getIndentWidth(), cc, parentState);
                cc.writeNewline();
                cc.writeLine(cc.indentText(syntax.getFieldName(node.getQualifiedName()),indent+2,false));
            } else if (node.hasRegions()) {
            	cc.writeLineIndented(syntax.getEndMarker()+" calling region code"+syntax.getIncludeBlock(),indent+2);
                for(int ci=0;ci<node.getRegions().size();ci++){
                	SubState cm=node.getRegions().get(ci);
                    cc.writeLineIndented(syntax.getRouteStatement(parentState, cm,  machineName),indent +2);
                }
            }
            if (!CodegenConfig.getInstance().isReverseStateProcessingOrderLicensed()) {
        		Map<String,ArrayList<Transition>> transitionsByEvent = parentState.groupTransitionsByEvent(node,true);
        		eventNameSet=new TreeSet<String>(transitionsByEvent.keySet());
                if (!eventNameSet.isEmpty()) {
                	if (node.isComposite() || node.hasRegions()) {
                    	indent++;
                    	cc.writeRaw(cc.lineSeparator());
                    	cc.writeIndented(syntax.getEndMarker()+" Check if event was already processed "+syntax.getIncludeBlock()+"\n",indent+1);
                    	cc.writeLineIndented(conditions.getDefaultValue(),indent+1);
                    	cc.writeRaw(cc.lineSeparator());
                    }
                	writeEventChecks(indent, cc, parentState, transitionsByEvent, eventNameSet);
                	if (node.isComposite() || node.hasRegions()) {
                		cc.writeLineIndented(conditions.getTypePrefix(),indent+1);
                		indent--;
                	}
                }
            }
            if (CodegenConfig.getInstance().isReverseStateProcessingOrderLicensed() && (node.isComposite() || node.hasRegions())) {
            	if (!eventNameSet.isEmpty()) {
            		cc.writeLineIndented("//-- RevOr write closing statement of the check if events were processed in substates",indent+1);
            		cc.writeLineIndented(conditions.getTypePrefix(),indent+1);
            		indent--;
            	}
            }
            cc.writeIndented(syntax.getPrivateName(node.getQualifiedName()),indent+1);
            cc.writeNewline();
        }
    }

    private void writeEventChecks(int indent, RouteContext cc, DiagramModel parentState, Map<String, ArrayList<Transition>> transitionsByEvent,
			SortedSet<String> eventNameSet) throws CodegenException {
		int ind=0;
        LineFormatter format = generatorFactory.createLineFormatter(machineName);

		for (String eventName:eventNameSet) {
			List<Transition> tl = transitionsByEvent.get(eventName);
			List<Vertex> exitStates=collectExitStates(tl,cc,parentState);
			Transition t0=tl.get(0);
			cc.writeLineIndented(format.formatLine(format.formatFlagged(eventName,t0.isCondition(),machineName),ind,eventNameSet.size(),true,t0.isCondition()),indent+2);
			if (CodegenConfig.getInstance().isOptimizeExitCode()){
				boolean top=true;
				for (Vertex exitState:exitStates){
					if (top) {
						top=false;
						if(exitState.isComposite() || exitState.hasRegions()){
							// can't deal with a superstate at this point!
							exitStates.clear();
							break;
						}
					}					
					if (!parentState.getRoot().isRoot(exitState))
						writeStateExit(indent, cc, parentState, 2, exitState);
				}
			}
            writeTransitions(indent + 2, tl,cc, parentState,exitStates);

			ind++;
		}
        cc.writeRaw(cc.indentText(format.formatLine("",ind,eventNameSet.size(),true,false), indent+2,false)+"\n");
	}

    private void writeTransitions(int indent, List<Transition> tl,RouteContext cc, DiagramModel parentState,List<Vertex> exitStates) throws CodegenException {
        LineFormatter format = generatorFactory.createLineFormatter(machineName);
    	int index=0;

    	boolean guarded=false;
        boolean cond=false;
        int shift = 0;
        boolean active=true;
        for (Transition t : tl) {
        	pendingStateVars.clear();
            guarded = t.hasGuard();
            cond=t.isCondition();
            String grd;

            if (guarded) {
                String guard=t.getGuard();
                shift=1;

                if (!guard.equals("else")) {
                    grd = format.formatLine(format.indentLine(guard),index,tl.size(),active,cond);
                } else {
                    active=false;
                    grd = format.formatLine("",index,tl.size(),active,cond);
                }
                cc.writeLineIndented(grd,indent+shift);

            }
            if(t.isInner()){
            	if (CodegenConfig.getInstance().isReturnEventProcessed() || parentState.getRoot().hasChildren() || parentState.getChanged())
            		cc.writeLineIndented(conditions.getTypeNameFor(t),indent+shift+1);

                if (t.hasAction()) {
                	String action = format.quoteLine(t.getAction()) ;
                	cc.writeLineIndented(syntax.getEndMarker() + " Action code for inner transition " + syntax.getIncludeBlock(), indent + shift + 1);
                    cc.writeLine( cc.indentText(action, indent + shift + 1,false));
                    cc.writeRaw(cc.lineSeparator());
            	}
            }
            else {
            	StateRoute sr = new StateRoute(t,parentState);

            	cc.writeIndented(syntax.getEndMarker()+" Transition from "+sr.getFirstState().getName()+" to "+ sr.getLastState().getName()+ syntax.getIncludeBlock()+"\n", indent + 1+shift);
            	if (CodegenConfig.getInstance().isValidationCall())
            	{
            		String target = parentState.findNodeByName(t.getSource()).getQualifiedName();
            		String transition_target = parentState.findNodeByName(t.getTargetId()).getQualifiedName();
            	cc.writeLineIndented(syntax.formatAssignment(target,transition_target,machineName),indent+1+shift);
            	}
            	
            	if (CodegenConfig.getInstance().isReturnEventProcessed() || parentState.getRoot().hasChildren() || parentState.getChanged())
            			cc.writeLineIndented(conditions.getTypeNameFor(t),indent+shift+1);

            	writeTransitionActions(indent,cc,parentState,format,shift,t,sr,exitStates);
            }
            
            index++;
            if (!t.isInner()) {
            	Set<String> keys=pendingStateVars.keySet();
            	if (!keys.isEmpty()){
            		cc.writeLineIndented(syntax.getEndMarker()+" adjust state variables "+syntax.getIncludeBlock(), indent + shift + 1);
            	}
                // write out the state variable adjustments
            	for (String s : keys) {
            		cc.writeLine(cc.indentText(pendingStateVars.get(s),indent + 1+shift,false));
            	}
            }
            if (CodegenConfig.getInstance().getLanguage() == Language.RUST)
            	cc.writeLineIndented(syntax.getStateChangeCode(parentState.findNodeByName(t.getSource()),parentState.findNodeByName(t.getTargetId()),t),  indent + 1+shift);
            
			// and check if we have code for the path+guard...
            String finalStep=syntax.getTransitionCode(t,t.getGuard(),getSimulator());
            if (finalStep!=null) {
            	String postFix="";
            	if (parentState.getChanged())
            		postFix=parentState.toString();
            	cc.writeLineIndented(syntax.getIndentUnit()+machineName+postFix+finalStep,  indent + 1+shift);
            }
        }

        if (guarded) {
        	// add the last else statement
            cc.writeLine(cc.indentText(format.formatLine("",index,tl.size(),active,cond),indent+shift,false));
        }
    }

    
    public void writeTransitionActions(int indent, RouteContext cc,DiagramModel parentState, LineFormatter format,
			int shift, Transition t, StateRoute sr,List<Vertex> exitStates) throws CodegenException {
		for (Vertex state:sr) {
        	boolean isolate=sr.hasReachedTarget();
        	if (sr.isAtTarget() && t.hasAction()) {
        		// place transition action between exit and entry code!
        		String action = format.quoteLine(t.getAction());
            	cc.writeLineIndented(syntax.getEndMarker() + " Action code for transition " + syntax.getIncludeBlock(), indent + shift + 1);
                cc.writeLine( cc.indentText(action, indent + shift + 1,false));
                cc.writeRaw(cc.lineSeparator());
        	}
        	
    		if (!parentState.getRoot().isRoot(state)) {
				if (sr.isAtFirst() && state.isComposite() || sr.isAtFirst() && state.hasRegions()) {
					code = "";
					if (state.isComposite()) {
						writeExitActions(state, indent + shift + 1, cc, parentState);
					} else if (state.hasRegions()) {
						cc.writeLine("");
						cc.writeIndented(syntax.getEndMarker() + " Exit code for regions in state " + state.getName() + syntax.getIncludeBlock(), indent + shift + 1);
						for (SubState ss : state.getRegions()) {
							writeExitActions(new PathStep(ss, ss.getRoot().getRoot()), indent + shift + 1, cc, ss);
						}
						cc.writeLine("");
					}
					cc.writeLineIndented(code, indent + 1);
					
					if (state.hasExitAction())
					{
						cc.writeRaw(cc.indentText(syntax.getEntryCode(state),indent+shift+1,false));
						cc.writeRaw(cc.lineSeparator());
					}

					continue;
				} else if (sr.isAtLast() && state.isComposite() || sr.isAtLast() && state.hasRegions()) {
					if (state.hasEntryAction()) {
						cc.writeLineIndented(syntax.getEndMarker() + " OnEntry code of state " + state.getName() + syntax.getIncludeBlock(), indent + shift + 1);
                        cc.writeRaw(cc.indentText(syntax.getStateDeclaration(state),indent + shift + 1,false));
                        
					}
					
					if (state.isComposite()) {
						writeEntryChain(state, indent + shift + 1, cc, parentState);
					} else if (state.hasRegions()) {
						cc.writeLine("");
						cc.writeLineIndented(syntax.getEndMarker() + " Entry code for regions in state " + state.getName() + syntax.getIncludeBlock(), indent + shift + 1);
						for (SubState ss : state.getRegions()) {
							adjustStateVariable(state,Direction.DOWNWARDS,Timing.LATER,parentState);
							writeEntryChain(new PathStep(ss, ss.getRoot().getRoot()), indent + shift + 1, cc, ss);
						}
						cc.writeLine("");
					}

					cc.writeRaw(cc.lineSeparator());

					continue;
				} else if (isolate && sr.isAtTarget()) {
					continue;
				} else if (isolate) {
					if (state.hasEntryAction())
					{	
						cc.writeLineIndented(syntax.getEndMarker()+" OnEntry code of state "+state.getName()+syntax.getIncludeBlock(),indent+shift+1);
                        cc.writeRaw(cc.indentText(syntax.getStateDeclaration(state),indent+1+shift,false));
                        
					}
					adjustStateVariable(state,Direction.DOWNWARDS,Timing.LATER,parentState);
					cc.writeRaw(cc.lineSeparator());
					continue;
				}
				if (CodegenConfig.getInstance().isOptimizeExitCode()) {
	    			if (!exitStates.contains(state)) 
	    				writeStateExit(indent, cc, parentState, shift, state);
				}
				
				else
					writeStateExit(indent, cc, parentState, shift, state);
			}
        }
    }

    
    public void writeStateExit(int indent, RouteContext cc, DiagramModel parentState, int shift, Vertex state)
			throws CodegenException {
		if (state.hasExitAction()) {
			cc.writeLineIndented(syntax.getEndMarker() + " OnExit code of state " + state.getName() + syntax.getIncludeBlock(),indent + shift + 1);
			cc.writeRaw( cc.indentText(syntax.getEntryCode(state),indent + shift + 1,false));
		}
		adjustStateVariable(state, Direction.UPWARDS, Timing.LATER, parentState);
		cc.writeRaw(cc.lineSeparator());
	}
    

    public void setName(String name){
        this.machineName =name;
    }

    /**
     * Writes the complete state machine file; overridden by the language back-ends.
     */
    public void generate(String name, FileWriter writer, String generatedName, DiagramModel model) throws CodegenException {
    }

    /**
     * Writes the header file; overridden by the back-ends with a separate header.
     */
    public void writeHeader(String name, FileWriter writer, String generatedName, DiagramModel model) throws CodegenException {
    }

    /**
     * Writes the source file; overridden by the back-ends with a separate source file.
     */
    public void writeSource(String name, FileWriter writer, String generatedName, DiagramModel model) throws CodegenException {
    }

    /**
     * Writes the event declarations file; overridden by the back-ends which write one.
     */
    public void writeEventHeader(String name, FileWriter writer, String generatedName, DiagramModel model) {
    }

    public void writeTraceHeader(String name,String generatedName,FileWriter writer,String layout,DiagramModel model){
        RouteContext cc = new  RouteContext();
        cc.setWriter(writer);
        CodeTemplate syntax = new CodeContext();

        PathSimulator simulator = getSimulator();
    	writeCopyright(cc, syntax);
            cc.writeLine(syntax.getEndMarker()+ " This file is generated from "+generatedName+" - do not edit manually " + syntax.getIncludeBlock());
            cc.writeLine(syntax.getEndMarker()+ " Generated on: " + CodegenConfig.getInstance().getVersion() + syntax.getIncludeBlock()+" \n\n");
            cc.writeLine("");

            cc.writeLine("const char* const "+name+"TraceEvents[] = {");
            if (simulator.getEventCount()>0) {
                for (String ev : simulator.getEventNames())
                    cc.writeLine(cc.indentation(1)+"\""+StringEscaper.escape(ev) + "\",");
                cc.writeLine(cc.indentation(1) + "\"__INIT__\"");
            }
            cc.writeLine("};");
    }

    public void writeTraceSource(String name,String generatedName,FileWriter writer,String layout,DiagramModel model) {
        RouteContext cc = new  RouteContext();
        cc.setWriter(writer);
        CodeTemplate syntax = new CppSwitchGenerator();

        NamespaceGuardWriter guard=new NamespaceGuardWriter();

        int baseLevel= 0;

        PathSimulator simulator = getSimulator();
    	writeCopyright(cc, syntax);
        cc.writeLine(syntax.getEndMarker()+ " This file is generated from "+generatedName+" - do not edit manually " + syntax.getIncludeBlock());
            cc.writeLine(syntax.getEndMarker()+ " Generated on: " + CodegenConfig.getInstance().getVersion() + syntax.getIncludeBlock()+" \n\n");
            if (CodegenConfig.getInstance().isUseStdLibrary()){
	            cc.writeLine("");
	            cc.writeLine("#include <string>");
	            cc.writeLine("");
            }
            baseLevel=guard.openNamespace(cc, 0);
            cc.writeLine("");
            if (CodegenConfig.getInstance().isUseStdLibrary())
            	cc.writeLine(cc.indentation(baseLevel)+"std::string "+name+"TraceEvents[] = {");
            else
            	cc.writeLine(cc.indentation(baseLevel)+"const char* "+name+"TraceEvents[] = {");

            if (simulator.getEventCount()>0) {
                for (String ev : simulator.getEventNames())
                    cc.writeLine(cc.indentation(baseLevel)+"\""+StringEscaper.escape(ev) + "\",");
                cc.writeLine(cc.indentation(baseLevel)+"\"__INIT__\"");
            }
            cc.writeLine(cc.indentation(baseLevel)+"};");
            cc.writeLine("");
            guard.closeNamespace(cc, 0);
        cc.writeLine("");
    }

    public void writeEventHeader(String name, String generatedName, FileWriter writer, String layout, boolean sim_interface, DiagramModel model) {
        RouteContext cc = new RouteContext();
        cc.setWriter(writer);
        CodeTemplate syntax = new CodeContext();
        int baseLine= 0;

        PathSimulator simulator = getSimulator();
    	writeCopyright(cc, syntax);
        cc.writeLine(syntax.getEndMarker()+ " This file is generated from "+generatedName+" - do not edit manually " + syntax.getIncludeBlock());
        cc.writeLine(syntax.getEndMarker()+ " Generated on: " + CodegenConfig.getInstance().getVersion() + syntax.getIncludeBlock()+" \n\n");

		NamespaceGuardWriter guard=new NamespaceGuardWriter();
    	if (!sim_interface) {
    		guard.writeIncludeGuardStart(cc, generatedName.toUpperCase()+guard.namespaceGuardSuffix());
            if (CodegenConfig.getInstance().isUseStdLibrary()) {
                cc.writeLine("");
                cc.writeLine("#include <cstdint>");
                cc.writeLine("#include <string>");
                cc.writeLine("#include <array>");
            }
            else {
                cc.writeLine("");
                cc.writeLine(CodegenConfig.getInstance().getAdditionalTraceInclude());
            }
            baseLine=guard.openNamespace(cc, 0);
    		cc.writeLine("");
    		cc.writeLine(cc.indentation(baseLine)+syntax.getEndMarker()+"Simulation strings which can be sent to the state-machine statediagram.simulator via UDP"+ syntax.getIncludeBlock());
    		cc.writeLine(cc.indentation(baseLine)+syntax.getEndMarker()+"or to print which event triggered a state change in trace code. "+ syntax.getIncludeBlock());
    		
    		String txt=name+"_TRACE_EVENT_LEN" + " (";
    		cc.writeLine(cc.indentation(baseLine)+"#define "+txt.toUpperCase() + (simulator.getEventCount() + 1) + "U)");
    		cc.writeLine("");
            if (CodegenConfig.getInstance().isUseStdLibrary()) {
				cc.writeLine(cc.indentation(baseLine)+"void "+name+"TraceEvent(const "+CodegenConfig.getInstance().getEnumBaseTypeForEvents()+" evt);");
    			cc.writeLine("");
				cc.writeLine(cc.indentation(baseLine)+"std::array<std::string const,"+(simulator.getEventCount() + 1) + "U> const "+name+"TraceEvents {");
	            if (simulator.getEventCount()>0) {
	                for (String ev : simulator.getEventNames())
	                    cc.writeLine(cc.indentation(baseLine+1)+"\""+StringEscaper.escape(ev) + "\",");
	                cc.writeLine(cc.indentation(baseLine+1)+"\"__INIT__\"");
	            }
	            cc.writeLine(cc.indentation(baseLine)+"};");
    			cc.writeLine("");
            }
            else if (CodegenConfig.getInstance().getLanguage() == Language.CX) {
				cc.writeLine(cc.indentation(baseLine)+"void "+name+"TraceEvent(" + CodegenConfig.getInstance().getUint16Type() + " inst_id, " + CodegenConfig.getInstance().getUint16Type() + " evt);");
            }
            else
				cc.writeLine(cc.indentation(baseLine)+"void "+name+"TraceEvent(" + CodegenConfig.getInstance().getUint16Type() + " evt);");
    		
			for (SubState sub:model.getStates()){
	            if (CodegenConfig.getInstance().getLanguage() == Language.CX) {
					cc.writeLine(cc.indentation(baseLine)+"void "+name+sub.toString()+"TraceEvent(" + CodegenConfig.getInstance().getUint16Type() + " inst_id, " + CodegenConfig.getInstance().getUint16Type() + " evt);");
	            }
	            else
					cc.writeLine(cc.indentation(baseLine)+"void "+name+sub.toString()+"TraceEvent(" + CodegenConfig.getInstance().getUint16Type() + " evt);");
			}
    		cc.writeLine("");
            guard.closeNamespace(cc, baseLine);
            cc.writeLine("\n#endif");
    	}
    	else {
            cc.writeLine("\n/* Simulation events which can be sent to the state-machine statediagram.simulator */");
            cc.writeLine("class "+name+"{");
            cc.writeLine(cc.indentation(1) + "public String[] simulationEvents={");
            for (String ev : simulator.getEventNames())
                cc.writeLine(cc.indentation(1)+"\""+StringEscaper.escape(ev) + "\",");
            cc.writeLine(cc.indentation(1)+"\"__INIT__\"");
            cc.writeLine(cc.indentation(1) + "};");
            cc.writeLine("\n");
            cc.writeLine(cc.indentation(1) + "String getEventFromRef(int ref){");
            cc.writeLine(cc.indentation(2) + "return simulationEvents[ref];");
            cc.writeLine(cc.indentation(1) + "}");
            cc.writeLine("}");
    	}
    }


    public void writeRegionPrototypes(String name, DiagramModel model, CodegenConfig config, RouteContext cc, CodeTemplate syntax, int baseLevel) {
        if (model.getStates().size()!=0){
        	cc.writeLine(cc.indentation(baseLevel)+syntax.getEndMarker()+" Region handler prototypes "+syntax.getIncludeBlock());
        	
        	for (SubState sub:model.getStates()){
	            String handlerLine = regionSignature(name,syntax,sub,true);
	            cc.writeLine(cc.indentation(baseLevel)+handlerLine+";");
        	}
        }
    }
    
    protected String regionSignature(String name, CodeTemplate syntax, SubState sub, boolean noBody) {
        String fileFooter="";
        String templateSuffix = "";
        if (!noBody&&!CodegenConfig.getInstance().isCppxTemplateUse())
        	templateSuffix = syntax.getSuffixedName(name);
        
		String handlerLine = fileFooter+syntax.getFileFooter()+syntax.getPrefixedName(name) + templateSuffix + name + sub.getRegionName() + "(";


		handlerLine += syntax.getEdgeGuard(name, sub);
		return handlerLine;
	}
    

    public void writeRegionCode(String name,String className, DiagramModel model, CodeTemplate syntax, TypeMapper conditions, RouteContext cc, int baseLevel) throws CodegenException {
    	cc.writeLine("");
    	cc.writeLine("");
    	for (SubState sub:model.getStates()){

	    	cc.writeLine("");
	    	cc.writeLine("");
	       	cc.writeLine(cc.indentation(baseLevel)+syntax.getEndMarker()+" Region code for state " +sub.getRegionName()+ syntax.getIncludeBlock());
	    	cc.writeLine("");
	    	String handlerLine = regionSignature(name, syntax, sub,false);
            cc.writeLine(cc.indentation(baseLevel)+handlerLine+syntax.getFieldAccessor(name));
		    cc.writeLine("");
            cc.writeLine(cc.indentation(baseLevel+1)+syntax.getTypedName(name,this.conditions));
            writeRegionFunction(cc,className,baseLevel+1,sub);

		    cc.writeLine("");
            cc.writeLine(cc.indentation(baseLevel+1)+"return evConsumed;");

            cc.writeLine(cc.indentation(baseLevel)+syntax.getBodySeparator());
	    	cc.writeLine("");
	    	cc.writeLine("");
    	}
    }
    
    
    /**
     * Generates the entry code for a simple state or a composite.
     * @param state The state for which the entry code is generated, in case of a choice, this is the source.
     */
	public String buildEntryCode(Vertex state, DiagramModel model, int indent) throws CodegenException {
		int i = 0;
		String result = "";
		Vertex init = model.findInit(state);
		if (init == null)
			return result;
		List<Transition> trnsList = model.getTransitionsFrom(init, model.getTransitions().getTransitions());
		if (trnsList.isEmpty())
			throw new CodegenException("Error: Did not find init transition");
		Transition t = trnsList.get(i);
		if (t==null)
			return result;
		Vertex target = model.findNodeByName(t.getTarget());
		if (target==null)
			return result;
		if (target instanceof Choice) {
			GeneratorFactory generatorFactory = new GeneratorFactory();
			CodeIndenter cc = new CodeIndenter();
			LineFormatter format = generatorFactory.createLineFormatter(machineName);
			CodeTemplate syntax = generatorFactory.createCodeTemplate(machineName);
			
			Map<String,ArrayList<Transition>> entryTransitions = model.groupTransitionsByEvent(init, false);
			LineFormatter choiceFormatter = generatorFactory.createLineFormatter(machineName);

			String result2 = "";
			int size;
			String indentifier = null;
			try {
				size = entryTransitions.get("").size();
				indentifier = "";
			} catch(Exception e){
				size = entryTransitions.get(null).size();
				indentifier = null;
			}
			
			if (t.hasAction())
				result2 += cc.indentation(indent) + t.getAction() + cc.lineSeparator();
			
			for (i = 0; i < size; i++) {
				Transition it = entryTransitions.get(indentifier).get(i);
				Vertex intermediateTarget = model.getRoot().getState(it.getTargetId());
				String indentifier2 = null;
				String grd;
				if (it.getGuard().equals("else")) {
					grd = choiceFormatter.formatLine("", i, size, false, it.isCondition());
				} else {
					grd = choiceFormatter.formatLine(it.getGuard(), i, size, false, it.isCondition());
				}
    			result2 += cc.indentation(indent)+grd+cc.lineSeparator();
				
				if (it.getAction() != null && it.getAction().length() != 0) {
					result2 += cc.indentText(format.quoteLine(it.getAction()) + cc.lineSeparator(), indent + 1, false);
				}
				if(intermediateTarget.hasEntryAction()){
					result2 += cc.indentText(syntax.getStateDeclaration(intermediateTarget)+ cc.lineSeparator(),indent + 1,false);
				}
				String changeToState = adjustStateVariable(intermediateTarget, Direction.DOWNWARDS, Timing.IMMEDIATELY,model);
				result2 += cc.indentation(indent + 1) + changeToState+cc.lineSeparator();
				if (intermediateTarget.isComposite())
					result2 += buildEntryCode(intermediateTarget, model, indent + 1);
				else if (intermediateTarget.hasRegions()) {
					for (SubState cm : intermediateTarget.getRegions()) {
						result2 += buildEntryCode(cm.getRoot().getRoot(), cm, indent + 1);
					}
				}
			}
			result += result2 +cc.indentation(indent) + choiceFormatter.formatLine("", size, size, false, false)+cc.lineSeparator();
		} else {
			if (t.hasAction())
				result += t.getAction() + "\n";
			if (target.hasEntryAction())
				result += syntax.getStateDeclaration(target) + "\n";
			if (!target.getChildren().isEmpty()) {
				result += buildEntryCode(target, model, 0);
			} else {
				if (target.hasRegions()) {
					for (SubState cm : target.getRegions()) {
						result += buildEntryCode(cm.getRoot().getRoot(), cm, 0);
					}
				}
			}
		}
		return result;
	}
	public enum CopyMode{NONE,AMPERSAND_COPY,COPY}
}
