/*
 * Reads one state machine diagram from a project file through the astah* API and builds the
 * generator's StateChart model, plus the transition list inherited from BaseParser. parseFile
 * opens the project and collects every state machine diagram by walking packages, classes and
 * operations. It picks the diagram whose colon-joined owner path matches the configured value and
 * applies settings from the owner's notes. The recursive addVertex then turns each vertex into
 * model states, choices or junctions, and the transitions are read last. Submachines and plain
 * substates join the main chart, while the regions of a state each get a chart of their own inside
 * a SubState.
 */
package statediagram.parser;

import com.change_vision.jude.api.inf.AstahAPI;
import com.change_vision.jude.api.inf.exception.InvalidUsingException;
import com.change_vision.jude.api.inf.exception.LicenseNotFoundException;
import com.change_vision.jude.api.inf.exception.ProjectLockedException;
import com.change_vision.jude.api.inf.exception.ProjectNotFoundException;
import com.change_vision.jude.api.inf.model.IClass;
import com.change_vision.jude.api.inf.model.IComment;
import com.change_vision.jude.api.inf.model.IDiagram;
import com.change_vision.jude.api.inf.model.IElement;
import com.change_vision.jude.api.inf.model.IFinalState;
import com.change_vision.jude.api.inf.model.IModel;
import com.change_vision.jude.api.inf.model.INamedElement;
import com.change_vision.jude.api.inf.model.IOperation;
import com.change_vision.jude.api.inf.model.IPackage;
import com.change_vision.jude.api.inf.model.IPseudostate;
import com.change_vision.jude.api.inf.model.IState;
import com.change_vision.jude.api.inf.model.IStateMachine;
import com.change_vision.jude.api.inf.model.IStateMachineDiagram;
import com.change_vision.jude.api.inf.model.ITransition;
import com.change_vision.jude.api.inf.model.IVertex;
import com.change_vision.jude.api.inf.project.ProjectAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

import codegen.CodegenConfig;
import codegen.CodegenException;
import statediagram.model.BaseVertex;
import statediagram.model.Choice;
import statediagram.model.Shape;
import statediagram.model.StateChart;
import statediagram.model.SubState;
import statediagram.model.Transition;
import text.BodyTextDecoder;

public class AstahStateDiagramParser extends BaseParser
{
	/**
	 * Message of every CodegenException rethrown by parseFile's handlers; the specific cause is
	 * only printed to standard output.
	 */
	private static final String PARSER_ERROR = "Error in astah* statediagram.parser"; 
	
  /**
   * Counts regions for the whole parser instance and is not reset by parseFile, so each region
   * name built in addVertex gets a distinct numeric suffix.
   */
  private int regionCounter = 0;
	/**
	 * Filled by collectDiagrams with the element that owns each state machine diagram found;
	 * parseFile clears it before the search and again in its finally block.
	 */
	private Map<IDiagram, INamedElement> diagramOwners = null;
	/**
	 * Set by parseFile so its finally block can close the project.
	 */
	private ProjectAccessor              projectAccessor = null;
    
  public AstahStateDiagramParser()
	{
	  diagramOwners = new HashMap<IDiagram, INamedElement>(); 
	}
    
  /**
   * Builds a colon-separated path of the element's named owners followed by its own name: a
   * diagram Main in class Motor in package ctrl gives ctrl:Motor:Main. The walk stops at an owner
   * that has no owner itself, so the top-level model element never appears in the path. An owner
   * that is not a named element also ends the walk.
   */
  private String ownerPath(INamedElement namedElement)
	{
    IElement element = namedElement.getOwner();
    StringBuffer result = new StringBuffer();

    while ((element != null) && (element instanceof INamedElement) && (element.getOwner() != null))
    	{
        // Inserted at the front because the walk moves outward from the nearest owner.
        result.insert(0, ((INamedElement) element).getName() + ":");
        element = element.getOwner();
      }
     result.append(namedElement.getName());
    return result.toString();
	}

	/**
	 * Converts one vertex into the model and recurses into its children. rootFlag true registers a
	 * state as a root of stateMachine; false registers it in stateMachine and as a child of
	 * rootState. Choice and junction pseudostates are recorded on stateMachine with their
	 * transition ids, and history pseudostates only set flags on rootState, the parent passed in.
	 */
	private void addVertex(BaseVertex rootState, IVertex vertex, boolean rootFlag, int data, StateChart stateMachine) 
	      throws CodegenException
	{
		String name = vertex.getName();
    String id   = vertex.getId();
    BaseVertex vs = null;
    
    if (vertex instanceof IPseudostate)
  	    {
    	 	  // Check all possible pseudo states:
		      if (((IPseudostate) vertex).isInitialPseudostate())
			      {
        		 // Initial pseudostates pass true as the third constructor argument; final states
        		 // and ordinary states pass false.
        		 vs = new BaseVertex(name, id, true);
           }
           else if (((IPseudostate) vertex).isDeepHistoryPseudostate())
   		    {
      		   // A deep history marker makes its containing state both flat and deep, while a
      		   // shallow one below only makes it flat.
      		   rootState.setFlat();
      		   rootState.setDeep();
      	  } 
		      else if (((IPseudostate) vertex).isShallowHistoryPseudostate())
          {
            rootState.setFlat();
          } 
          else if (((IPseudostate) vertex).isChoicePseudostate())
            {
              // The choice is labelled with the vertex id and records the ids of its transitions;
              // readTransition uses the same ids for the Transition objects, so the two can be
              // matched later.
              Choice choicestate = new Choice();
              
              choicestate.setName(vertex.getName());
              choicestate.setLabel(vertex.getId());
              for (ITransition trans : vertex.getIncomings())
            	  {
            	    choicestate.addIncoming(trans.getId());
            	  }
              for (ITransition trans : vertex.getOutgoings())
          	    {
          	      choicestate.addOutgoing(trans.getId());
          	    }

              stateMachine.getChoices().add(choicestate);
            }
          else if (((IPseudostate) vertex).isJunctionPseudostate())
            {
              // Junctions are handled like choices but stored as Shape objects in the junction
              // list.
              Shape junction = new Shape();
              
              junction.setName(vertex.getName());
              junction.setLabel(vertex.getId());
              for (ITransition trans : vertex.getIncomings())
          	  {
          	    junction.addIncoming(trans.getId());
          	  }
              for (ITransition trans : vertex.getOutgoings())
        	    {
        	      junction.addOutgoing(trans.getId());
        	    }

              stateMachine.getJunctions().add(junction);
            }
		      else 
		        {
		    	    // Other pseudostates are only reported; vs stays null for them, as it does for
		    	    // history, choice and junction pseudostates.
		    	    System.out.println("There are unsupported elements in the diagram: " + vertex.getName());
		        }
  	    }
		else if (vertex instanceof IFinalState) 
			  { // Create a new state in the model
    			vs = new BaseVertex(name, id, false);
				
    			vs.markFinal();
          vs.addEntryAction(((IFinalState) vertex).getEntry());
          vs.addExitAction(((IFinalState) vertex).getExit());
          vs.addDoAction(((IFinalState) vertex).getDoActivity());
   		} 
		else if (vertex instanceof IState)
  		  { // Create a new state in the model
    		   // Ordinary states copy their entry, exit and do activities, and their internal
    		   // transitions go into the shared transition list right away.
    		   vs = new BaseVertex(name, id, false);
           vs.addEntryAction(((IState) vertex).getEntry());
           vs.addExitAction(((IState) vertex).getExit());
           vs.addDoAction(((IState) vertex).getDoActivity());
           // For internal transitions within a state declaration...
           readInternalTransitions(vertex);
  	    }
    // Parse the comments and generate actions...
	  for (IComment note : vertex.getComments())
        {
          // Each comment attached to the vertex is parsed as state body text for vs.
          parseStateBody(vs, note.getBody(), false);
        } 
    // Same for all state-like elements...
	  if ((vertex instanceof IState) || (vertex instanceof IFinalState) || ((IPseudostate) vertex).isInitialPseudostate())
		  { // Recurse into children elements
			  // Only states, final states and initial pseudostates get here; choices, junctions
			  // and history markers were already stored or applied above.
			  if (rootFlag == true)
				  {
  				    stateMachine.addRootState(vs);
				  }
        	else
        	  {
        	    // Non-root vertices go both into the chart's state list and under their parent, so
        	    // the list and the tree stay in step.
        	    stateMachine.addState(vs);

        	    rootState.addChild(vs); // add to parent
        	  }

		    // sub-state
        	if (vertex instanceof IState)
        		{
        			// A submachine takes precedence over regions and plain substates: its
        			// transitions are read first, then each of its vertexes is added under vs in
        			// the same chart.
        			IStateMachine subStateMachine = ((IState) vertex).getSubmachine();
        			if (subStateMachine != null)
        				{
        					IVertex[] subVertexes = subStateMachine.getVertexes();
        					// Read the transitions of the sub-state machine
        					readTransitions(subStateMachine);
        					for (IVertex vertexs : subVertexes)
        						{
        							addVertex(vs, vertexs, false, 0, stateMachine);
        						}			  
        				}
        	     else 
        	     	{ // Check for regions or physical sub-vertexes on a more granular level...
        	     	  IState astahState = (IState) vertex;
        	     	  
        	     		// With more than one region, each region becomes a SubState holding its
        	     		// own chart; with zero or one region, the substates are added directly
        	     		// under vs.
        	     		int regionCount = astahState.getRegionSize();
        	     		if (regionCount > 1)
        	     			{ // A simple region, implement as sub-states
        	     				for (int regionIndex = 0; regionIndex < regionCount; regionIndex++)
        	     					{
	        	     					SubState regionState = new SubState(vs,null);
	        	     					
	        	     					// The suffix counts up across the parse, so the first two
	        	     					// regions read give _REGION_0 and _REGION_1, combined with
	        	     					// vs by qualifyName.
	        	     					regionState.setRegionName(qualifyName(vs, "_REGION_" + regionCounter++));
	        	     					try
														{
									        	    IVertex[] subVertexes = ((IState) vertex).getSubvertexes(regionIndex);

															for (IVertex vertexs : subVertexes)
																{
																	// The region id is overwritten for each vertex, so
																	// it ends as the id of the region's last vertex, and
																	// the SubState is handed to vs once per vertex.
																	regionState.setRegionId(vertexs.getId());
                                  vs.addSubState(regionState);
			        	     									// Region vertices become roots of the region's own
			        	     									// chart, with that chart's root as parent, so they
			        	     									// and their children land in the region chart rather
			        	     									// than the outer one.
			        	     									addVertex(regionState.getRoot().getRoot(), vertexs, true, 0, regionState.getRoot());
																}
														} 
	        	     					catch (InvalidUsingException e)
														{
															// The astah* exception for an invalid region access
															// becomes the generator's exception.
															throw new CodegenException("Error in parsing astah model (regions)");
														}
        	     					}
                   }
                  else
        	     			{
        	     	      // Substates of a state with at most one region stay in the main chart as
        	     	      // children of vs.
        	     	      IVertex[] subVertexes = ((IState) vertex).getSubvertexes();
			        	    
        	     	      for (IVertex vertexs : subVertexes)
        	     	      	{
        	     	      		addVertex(vs, vertexs, false, 0, stateMachine);
        	     	      	}
        	     	     }
        	     }
            } 
   }
	
	}

	/**
	 * Returns the first diagram whose owner path equals, ignoring case, the value CodegenConfig
	 * returns from getStatusMessage, or null when none matches; parseFile's error for that case
	 * points to the -t command line option.
	 */
	private IStateMachineDiagram findDiagram(IStateMachineDiagram[] diagrams)
  {
    for (int i = 0; i < diagrams.length; i++) 
      {
        String ownerPath = ownerPath(diagrams[i]);
        
        if (ownerPath.equalsIgnoreCase(CodegenConfig.getInstance().getStatusMessage()))
          return diagrams[i];
      }
     return null;
  }
  
	/**
	 * Rebuilds stateMachine from the selected diagram; every failure is printed with a hint and
	 * rethrown as a CodegenException carrying the generic parser message.
	 */
	@Override
  public final void parseFile(String filename) throws CodegenException 
  {
    try 
      {
       	// Kept in the field so the finally block can close the project.
       	projectAccessor = AstahAPI.getAstahAPI().getProjectAccessor();
        if (CodegenConfig.getInstance().isDebugOutput())
          { 
           	System.out.println("Open project: " + filename);
          }
        projectAccessor.open(filename, true, false, true);
        // Drops owners left from an earlier parse with the same instance before collectDiagrams
        // fills the map again.
        diagramOwners.clear();
        //--------------------------------------------------------------------
        stateMachine = new StateChart();
        
        final IModel project = projectAccessor.getProject();
        final IStateMachineDiagram[] diagrams = findStateMachineDiagrams(project);
        IStateMachineDiagram diagram = null;
        diagram = findDiagram(diagrams);
        if (diagram == null)
          {
            throw new CodegenException("\nCould not find state diagram in the input file. Check the path provided by cmd line option -t ...");
          }
        // Main entry and header information parsing...
        IElement statemachine = diagram.getOwner();
        // Notes on the diagram's owner carry header, action and other generator settings;
        // readComments skips those whose first annotated element is the owner itself.
        IComment[] notes = statemachine.getComments();
        
        readComments(notes, statemachine);
		    
	        // Read composite states, substates, initial pseudostates into the RootState
	        for (IVertex vertex : diagram.getStateMachine().getVertexes())
	        	{
	        		// Top-level vertices become roots of the chart; addVertex recurses into their
	        		// children.
	        		addVertex(stateMachine.getRoot(), vertex, true, 0, stateMachine);
	        	}
	        // Read the transitions of the state machine.
	        readTransitions(diagram.getStateMachine());
	        
	        // Deep history is applied to the main root and separately to each region root, because
	        // region charts are separate StateChart objects that the main call does not reach
	        // here.
	        stateMachine.setDeepHistory(stateMachine.getRoot());
	        for (SubState region : stateMachine.getAllRegions(stateMachine.getRoot()))
	        	{
	        		StateChart submachine = region.getRoot();
	        		
	        		stateMachine.setDeepHistory(submachine.getRoot());
	        	}
	        
	        // The tree and every transition are printed when isSilent returns true.
	        if (CodegenConfig.getInstance().isSilent() == true)
	          {
              stateMachine.printTree();
              System.out.println();
    		    	  
    		    	for (Transition node : subStates)
    		    		{
    			    	  node.printDebug();
    			    	  System.out.println("------------------");
    		    		}
	          }
      }
    catch (ClassNotFoundException e) 
      {
    	  // Each specific astah* failure prints its own hint before the generic exception is
    	  // thrown.
    	  System.out.println("Error: astah* jar files not found. Please check your class path. See manual section 'astah*'");
    	  throw new CodegenException(PARSER_ERROR);
      }
    catch (LicenseNotFoundException e) 
      {
    	  System.out.println("Error: astah* licenseNotFoundException");
    	throw new CodegenException(PARSER_ERROR);
      }
    catch (ProjectNotFoundException e) 
      {
    	  System.out.println("Error: astah* projectNotFoundException");
    	  throw new CodegenException(PARSER_ERROR);
      }
    catch (ProjectLockedException e) 
      {
    	System.out.println("Error: astah* projectLockedException");
    	throw new CodegenException(PARSER_ERROR);
      }
    catch (Throwable t) 
      {
    	// This handler also receives the CodegenException raised when no diagram matches, so that
    	// text is printed and replaced by the generic message.
    	System.out.println("Error: astah* throws an exception." + t.getLocalizedMessage());
    	throw new CodegenException(PARSER_ERROR);
      }
    finally 
      {
        // Runs on success and on every failure, emptying the owner map and closing the project
        // accessor when one is set.
        diagramOwners.clear();
        if (projectAccessor != null)
          {
            projectAccessor.close();
          }
      }
   }

	/**
	 * Applies generator settings from notes; the first line selects the setting, and the body with
	 * that line cut off becomes its value. For example, a note whose first line is postAction:
	 * stores the rest of its body in id. A null array is ignored.
	 */
	private void readComments(IComment[] notes, IElement statemachine)
	{
		if (notes == null)
			{
				return;
			}
    for (IComment note : notes)
      {
        // Only the first annotated element of each note is compared with the state machine.
        if (note.getAnnotatedElements()[0].getId().equals(statemachine.getId()) == false)
          {
        	  String keyword = BodyTextDecoder.firstLine(note.getBody());
        	 
        	  if (keyword.startsWith("header:"))
        		  {
        		     info.header = note.getBody().substring(keyword.length());
        		  }
        	  else if (keyword.startsWith("stateheader:"))
        	  	{
        		     alias = note.getBody().substring(keyword.length());
        		  }
        	  else if (keyword.startsWith("action:"))
    		  		{
    		     			name = note.getBody().substring(keyword.length());
    		  		}
        	  else if (keyword.startsWith("unknownStateHandler:"))
      		  	{
      		     		setNote(note.getBody().substring(keyword.length()));
      		  	}
        	  else if (keyword.startsWith("AdditionalLocalMachineVars:"))
      		  	{
      		     		CodegenConfig.getInstance().setAdditionalLocalMachineVars(note.getBody().substring(keyword.length()));
      		  	}
        	  else if (keyword.startsWith("postAction:"))
      	  		{
      		     		id = note.getBody().substring(keyword.length());
      	  		}
        	  else if ((keyword.startsWith("compartment:") == true) || (keyword.startsWith("Compartment:") == true))
          		{
                System.out.println("Info: Don't use compartments with Astah because the tool directly supports actions in states");
          		}
        	 }
         }
  }
	
	/**
	 * The caller passes only IState vertices; each internal transition is appended to subStates
	 * with the internal flag.
	 */
	private void readInternalTransitions(IVertex vertex) 
	{
		ITransition[] internalTrans = ((IState) vertex).getInternalTransitions();

		for (int i = 0; i < internalTrans.length; i++)
			{
  			Transition newTrans = readTransition(internalTrans[i], true);
  			subStates.add(newTrans);
			}
	}

	/**
	 * Appends every transition of the given machine to subStates; called for the top machine and
	 * for each submachine met in addVertex.
	 */
	private void readTransitions(IStateMachine stateMachine)
	{
		ITransition[] trans = stateMachine.getTransitions();

		for (int i = 0; i < trans.length; i++)
			{
  			Transition newTrans = readTransition(trans[i], false);
  			subStates.add(newTrans);
			}
	}

	/**
	 * Read the transition properties: action, event, guard
	 * and the internal flag, or the event definition of an
	 * attached 'transition:' comment.
	 *  
	 * @param transition The transition to be read from the model.
	 * @param internal   True for an internal transition of a state.
	 * 
	 * @return The newly created internal Transition object. 
	 */
	private Transition readTransition(ITransition transition, boolean internal)
	{
		// The model id becomes the Transition id, matching the ids recorded on choices and
		// junctions.
		String transitionName = transition.getId();
		Transition newTrans = new Transition(transitionName);
		IComment[] note = transition.getComments();
		
		// Only the first comment is examined. If it starts with transition:, the text after that
		// 11-character keyword goes to parseActionLabel instead of using the model's action,
		// event, guard and internal flag.
		if ((note.length != 0) && note[0].getBody().startsWith("transition:"))
			{  
				// Read the line with the notes.
				String event = note[0].getBody(); 
				
				if (event.startsWith("transition:"))
					{
						System.out.println("Info: You have attached a comment to a transition. Only event definitions from this comments are used!");
						parseActionLabel(event.substring(11), newTrans);
					}
			}
		else
			{
				newTrans.setAction(transition.getAction());
				applyEvent(newTrans, transition.getEvent());
        newTrans.setGuard(transition.getGuard());
        newTrans.setInner(internal);
			}
		// Source and target are set by model id in both branches.
		String sourceId = transition.getSource().getId();
		String targetId = transition.getTarget().getId();
		
		newTrans.setSourceRef(sourceId);
		newTrans.setTarget(targetId);
		return newTrans;
	}

  /**
   * Sets the event from a one-character prefix: #ready gives event ready marked as a condition,
   * !go gives event go activated, and any other text is stored unchanged. A null transition, or a
   * null or empty event, leaves everything untouched; the same object is returned.
   */
  private Transition applyEvent(Transition transition, String event)
  {
	  if (transition == null)
	  	{
	  		return transition;
	  	}
	  if (event == null)
    	{
	  	  return transition;
    	}
	  if (event.length() == 0)
    	{
	  	  return transition;
    	}
	  if (event.charAt(0) == '#') // '#' prefix marks a condition event
		  {
			  transition.setEvent(event.substring(1));
			  transition.markCondition(); 
		  }
	  else if (event.charAt(0) == '!') // '!' prefix activates the event
		  {
			  transition.setEvent(event.substring(1));
			  transition.activate(); 
		  }
	  else
		  {
			  transition.setEvent(event);
		  }
	  return transition;
  }

	/**
	 * Get all state machine diagrams of the project.
	 * 
	 * @param project An instance of an IModel.
	 * @return An array of state machine diagrams.
	 */
	private IStateMachineDiagram[] findStateMachineDiagrams(IModel project) 
	{
    // Starts the recursive walk at the project root with an empty list.
    List<IDiagram> diagrams = collectDiagrams(project, new ArrayList<IDiagram>());
    
    // The typed array copy succeeds because collectDiagrams adds only IStateMachineDiagram
    // instances.
    return diagrams.toArray(new IStateMachineDiagram[diagrams.size()]);
	}

  /**
   * Depth-first walk that adds the state machine diagrams owned directly by ie, then descends into
   * a package's owned elements and a class's operations, so diagrams under operations are found
   * too. Each diagram's owner is recorded in diagramOwners, and the same list is passed down and
   * returned.
   */
  private List<IDiagram> collectDiagrams(INamedElement ie, List<IDiagram> list) 
  {
    IDiagram[] diags = ie.getDiagrams();
    for (int i = 0; i < diags.length; i++) 
      {
       if (diags[i] instanceof IStateMachineDiagram)
         {
           list.add(diags[i]);
           diagramOwners.put(diags[i], ie);
         }
      }
    if (ie instanceof IPackage) 
      {
        INamedElement[] elements = ((IPackage) ie).getOwnedElements();
        for (int i = 0; i < elements.length; i++) 
          {
           list = collectDiagrams(elements[i], list);
          }
      }
    if (ie instanceof IClass) 
      {
        IOperation[] elements = ((IClass) ie).getOperations();
        for (int i = 0; i < elements.length; i++) 
          {
           list = collectDiagrams(elements[i], list);
          }
      }
    return list;
  }

  /**
   * This parser reads only project files through parseFile, so parsing an XML element always
   * fails.
   */
  @Override
  public void parseElement(Element element) throws CodegenException
  {
	  throw new CodegenException("Astah statediagram.parser does not support this method.");
  }
}
