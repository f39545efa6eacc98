package statediagram.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import codegen.CodegenException;
import codegen.CodegenConfig;
import text.CodeIndenter;
import statediagram.generator.CodeTemplate;
import statediagram.generator.GeneratorFactory;
import statediagram.generator.LineFormatter;
import statediagram.file.StringEscaper;

/**
 * 
 * A DiagramModel contains a utility object StateChart. 
 * The DiagramModel object provides application-wide methods to 
 * manage the StateChart, its choices, transitions and sub-state models.
 *
 */
public class DiagramModel implements Serializable {
  private static final long serialVersionUID = 3854917503551865146L;
  
  /**
   * Begin: data items relating to serialization of a model
   */
  
  /**
   * Keep track of transitions on this model only
   */
  private TransitionList transitionStore = new TransitionList();

  /**
   * StateChart is the top-level (utility) object of this model
   */
  protected StateChart root;

	protected boolean changed = false;
	
	protected StateList states = new StateList();
	

  /** 'This' object is the state chart root if parent is null or 
   *   a composite state if parent is not null.
   */
  protected DiagramModel parent = null;
  
	protected String description = "";
	
	protected String name = "";
  
  /**
   * The text positioned at the right of the root canvas
   */
  protected String note = "";

  /**
   * The text positioned at the bottom of the root canvas
   */
  protected String footer = "";
  /**
   * Attributes at the diagram level are stored in this String value map.
   */
  protected Map<String, String> properties = new HashMap<String, String>();

  /**
   * End: data items relating to serialization of a statediagram.model
   */

  /**
   * The diagram has been modified since it was loaded
   */
  private boolean modified = false;
  
  /**
   * Getter for this object's attribute properties
   * @return String value map
   */
  public Map<String, String> getProperties() {
    return properties;
  }
  
  /**
   * Test whether this model has been modified
   * @return true if modified
   */
  public boolean isModified() {
    return modified;
  }
  
  /**
   * Set whether this model has been modified
   * @param value
   */
  public void setModified(boolean value) {
    modified = value;
  }

  public DiagramModel getParent() {
    return parent;
  }

  public void setParent(DiagramModel parentModel) {
    this.parent = parentModel;
  }
  
  public SubState findState(String stateName) {
    SubState result = null;
    for (SubState nextState : states) {
      // Names match ignoring case; the first match in list order wins.
      if (nextState.getRegionName().equalsIgnoreCase(stateName)) {
        return nextState;
      }
    }
    return result;
  }
  
  /**
   * Rename a sub-state; null or empty names are ignored
   * @param state
   * @param newName
   */
  public void renameState(final SubState state, final String newName) {
    if (state == null) {
      return;
    }
    if (newName == null) {
      return;
    }
    if (newName.isEmpty()) {
      return;
    }
    state.setRegionName(newName);
  }
  

  /**
   * 
   * @return flag indicating whether model has been changed, and should be saved
   */
  public boolean getChanged() {
    return changed;
  }

  /**
   * @return true if the parent model has sub-states
   */
  public boolean hasSiblingStates() 
  {
    // Valid only on a nested model; on the root model, parent is null and this throws.
    return !(getParent().getStates().isEmpty());
  }

  public DiagramModel(List<Transition> transitions, StateChart stateChart) {
    transitionStore.setTransitions(transitions);
    root = stateChart;
  }

  public DiagramModel() {
  }
  
  /**
   * 
   * @return true if the model has a non-blank name
   */
  public final boolean hasName() {
		
    if (name == null) {
      return false;
    }
		if (name.trim().length() > 0) {
			return true;
		}
		else {
			return false;
		}
	}

  public final String getName() {
    return name;
  }

  public final void setName(final String newName) {
    if (newName == null) {
      name = "";
    }
    else {
      name = newName;
    }
  }
  
  
  /**
   * find owning model of given vertex
   * @param vertex
   * @return
   */
  public DiagramModel findOwningModel(Vertex vertex) throws CodegenException {
    // A vertex is looked up by label in this model first, then one level down in each sub-state;
    // deeper nesting is not searched.
    Vertex v = findNodeByName(vertex.getLabel());
    if (v != null) {
      return this;
    }
    else {
      for (SubState state: getStates()) {
        v = state.findNodeByName(vertex.getLabel());
        if (v != null) {
          return state;
        }
      }

      throw new CodegenException("Model the state belongs to, not found in statediagram.model");
    }
  }
  
  /**
   * Test whether the given vertex has an initial child
   * @param vertex
   * @return true if an initial child exists
   */
  public boolean hasInit(Vertex vertex) {
    boolean result = false;
    
    List<Vertex> vertexList = getRoot().getChildren(vertex, true);
    for (Vertex v : vertexList) {
      if (v.isInitial()) {
        result = true;
        break;
      }
    }
    
    return result;
  }
  
  /**
   * finds the initial child of the given vertex
   * @param vertex
   * @return null if not found
   */
  public Vertex findInit(Vertex vertex) {
    Vertex result = null;
    
    List<Vertex> vertexList = getRoot().getChildren(vertex, true);
    for (Vertex v : vertexList) {
      if (v.isInitial()) {
        result = v;
        break;
      }
    }
    
    return result;
  }
  
  /**
   * Collect all nodes in the model including nodes that belong to sub-states
   * @return node list
   */
  public List<Vertex> getAllNodes(boolean withSubStates) {
    List<Vertex> nodes = new ArrayList<Vertex>();
    nodes.addAll(root.getVisibleStates());
    if (withSubStates) {
      // Recurse over sub models
      List<SubState> subStates = getRoot().getAllRegions(getRoot().getRoot());
      for (SubState s : subStates) {
        nodes.addAll(s.getRoot().getVisibleStates());
      }  
    }
    return nodes;
  }
  
  /** 
   * Collect names of all nodes in the model including sub-states
   * @return list of node names, filtered on no-null description
   */
  // The argument is ignored, sub-states are always included
  public List<String> getAllNodeNames(boolean withSubStates) {
    List<Vertex> nodes = getAllNodes(true);
    List<String> names = new ArrayList<String>();
    for (Vertex node : nodes)
    {
      String qualifiedName = node.getQualifiedName();
      if (qualifiedName != null) {
        names.add(qualifiedName);
      }
    }
    names.sort(String.CASE_INSENSITIVE_ORDER);
    return names;
  }
  
  public final String getDescription() {
    return description;
  }

  public final boolean hasDescription() {
    if (description == null) {
      return false;
    }
    // trim() returns a new string that is discarded, so a description of only whitespace still
    // counts as present.
    description.trim();
    if (description.isEmpty()) {
      return false;
    }
    return true;
  }
  
  public final void setDescription(final String newDescription) {
    if (newDescription == null) {
      description = "";
    }
    else {
      description = newDescription;
    }
  }

  /**
   * @return depth of the state tree below the root
   */
  public int getTreeDepth() {
    // computeDepth counts the root itself as level 1. A root with one chain of two children gives
    // 3, and the result is then 2.
    return computeDepth(root.getRoot()) - 1;
  }

  private int computeDepth(Vertex vertex) {
    int depth = 0;
    for (Vertex child : vertex.getChildren()) {
      depth = Math.max(depth, computeDepth(child));
    }
    return depth + 1;
  }

  public int getNestingLevel(Vertex vertex) {
    List<Vertex> path = new ArrayList<Vertex>();
    getRoot().collectPath(vertex, path);
    // The path holds the vertex and its ancestors, so a direct child of the root gives 1.
    return path.size() - 1;
  }

  /**
   * @return position of the vertex in the depth-first state order of this model, -1 if absent
   */
  public int getChildIndex(Vertex vertex) {
    return root.getAllStates().indexOf(vertex);
  }

  /**
   * @return number of non-initial descendants of the vertex
   */
  public int countDescendants(Vertex vertex) {
    // The vertex itself is subtracted; initial markers and everything under them are skipped.
    return countNodes(vertex) - 1;
  }

  private int countNodes(Vertex vertex) {
    int count = 1;
    for (Vertex child : vertex.getChildren()) {
      if (!child.isInitial()) {
        count += countNodes(child);
      }
    }
    return count;
  }

  public boolean hasNote() {
    if (note == null) {
      return false;
    }
    if (note.trim().length() == 0) {
      return false;
    }
    return true;
  }

  public String getNote() {
    return note;
  }

  public void setNote(String newNote) {
    if (newNote == null) {
      note = "";
    }
    else {
      note = newNote;
    }
  }

  public String getFooter() {
    return footer;
  }

  public void setFooter(String newFooter) {
    if (newFooter == null) {
      footer = "";
    }
    else {
      footer = newFooter;
    }
  }
  
  /**
   * Collect and return the names of nodes in this diagram model
   */
  public ArrayList<String> getNodeNames() {
    ArrayList<String> names = new ArrayList<String>();
    Vertex node;
    Iterator<Vertex> nodes = getRoot().getVisibleStates().iterator();
    while (nodes.hasNext()) {
      node = nodes.next();
      if (node.isInitial()) {
        continue;
      }
      names.add(node.getName());
    }
    return names;
  }
  
  /** 
   * Retrieve the choice having wanted label from the model being rooted
   *   in this model (which by the way might be a sub-state model)
   * @param choiceName
   * @return null if no choice found, otherwise choice proxy
   */
  public Choice findChoice(final String choiceName) {
    Choice result = null;   

    for (Choice choice : root.getChoices()) {
      // Labels match exactly and case-sensitively, and only this model's own choices are searched.
      if (choice.getLabel().compareTo(choiceName) == 0) {
        result = choice;
        break;
      }
    }
    return result;
  }

  /**
   * Test whether a child of the target, or any of its descendants, 
   *   has an initial target that is a choice
   * @param target
   * @return
   */
  public boolean hasChoiceDescendant(Vertex target) {

    boolean result = false;

    
    for (Vertex c : target.getChildren()) {
      // Test for childrens' targets being choices
      Vertex t3 = findInitialTarget(c);
      if (t3 instanceof Choice) {
        return true;
      }
      if (c.isComposite()) {
        result = hasChoiceDescendant(c);
        if (result) {
          return result;
        }        
      }
      if (c.hasRegions()) {
        for (SubState s : c.getRegions()) {
          result = s.hasChoiceDescendant(s.getRoot().getRoot()); 
          if (result) {
            return result;
          }
        }        
      }
    }
    
    return false;
  }

  /**
   * List choice names in this diagram model
   */
  public List<String> getChoiceNames() {
    ArrayList<String> names = new ArrayList<String>();
    for (Choice choice : root.getChoices()) {
      names.add(choice.getName());
    }
    return names;
  }

  /**
   * Add a choice at diagram model level (this level equals graph cell model level)
   * @param choice
   * @throws CodegenException
   */
  public void addChoice(Choice choice) throws CodegenException {
    root.getChoices().add(choice);
  }

  /**
   * Remove choices and associated transitions from model
   */
  public void removeAllChoices() {
    for (Choice choice : root.getChoices()) {
      // The events are copied because removeTransition removes ids from this same list during the
      // loop.
      for (String tId : new ArrayList<String>(choice.getOutgoing())) {
        removeTransition(tId);
      }        
    }
    
    // The choices are cleared only after their transitions are removed, since removeTransition
    // finds source choices through this list.
    root.choices.clear();
  }

  /**
   * Return the transitions container
   * @return  Transition list
   */
  public TransitionList getTransitions() { 
    return transitionStore; 
  }
  
  public enum EscapeMode {
    ESCAPE_QUOTATiON_MARKS,
    NOT_ESCAPEESCAPE_QUOTATION_MARKS
  }
  
  public enum ResolveMode {
    RESOLVE_TRANS2_CHOICES,
    KEEP_TRANS2_COICES,
    RESOLVE_TRANS2_CHOICES_AND_REMOVE_INIT_TO_CHOICE
  }

  /**
   * Return a list of executable ('resolved') transitions, i.e. transitions with 
   *   target that is not Choice
   *   
   * @param transList     The transitions to modify
   * @param subStates     Use substates or no sub states
   * @return list of transitions which really is a (simple) copy of the transitions given in arguments
   * or a list of modified transitions
   */
  public List<Transition> resolveTransitions(final List<Transition> transList, 
      final EscapeMode escapeMode, final ResolveMode resolveMode, final boolean subStates) {
    List<Transition> result = resolveModelTransitions(this, transList, escapeMode, resolveMode);
    
    if (subStates) {
      // Recurse over sub models
      List<SubState> subStateList = getRoot().getAllRegions(getRoot().getRoot());
      for (SubState objSubm : subStateList) {
        result.addAll(resolveModelTransitions(objSubm, objSubm.getTransitions().getTransitions(), 
            escapeMode, resolveMode));
      }
    }
    
    return result;
  }
  
  /**
   * Same as resolveTransitions, but without transitions leaving initial markers
   * @param transList
   * @param subStates
   * @return
   */
  public List<Transition> resolveNonInitTransitions(final List<Transition> transList, 
      final EscapeMode escapeMode, final ResolveMode resolveMode, final boolean subStates) {

    List<Transition> initTransitions = new ArrayList<Transition>();
    List<Transition> allResolveTransitions = resolveTransitions(transList, escapeMode, resolveMode, subStates);
    // The source lookup covers sub-state models too; a source that is not found throws here.
    for (Transition t : allResolveTransitions) {
      Vertex source = findAnyNodeByName(t.getSource());
      if (source.isInitial()) {
        initTransitions.add(t);
      }
    }
    // removeAll uses Transition.equals, so any equal transition is removed along with each initial
    // one.
    allResolveTransitions.removeAll(initTransitions);
    
    return allResolveTransitions;
  }

  /** 
   * Resolve transitions in given list transList in relation to stateChart
   * @param stateChart
   * @param transList
   * @return
   */
  private List<Transition> resolveModelTransitions(DiagramModel stateChart, final List<Transition> transList,
      final EscapeMode escapeMode, final ResolveMode resolveMode) {
    int newTransitionCount = 0;
    // A copy is worked on, so removing and adding here never changes the model's own transition
    // store.
    ArrayList<Transition> result = stateChart.getTransitions().copyTransitions();
    List<Transition> resolvedTransitions = new ArrayList<Transition>();

    // 1. Handle transitions to choices -
    //
    if (resolveMode == ResolveMode.RESOLVE_TRANS2_CHOICES) {
      for (Choice chaviArray : stateChart.getRoot().getChoices()) {
        for (String tId : chaviArray.getActions()) {
          // Each transition entering the choice (its actions) is paired with each leaving
          // transition (its events). With 2 in and 3 out this yields 6 transitions named
          // RESOLVED_ID0 to RESOLVED_ID5.
          Transition transitionFirst = stateChart.findTransitionById(tId, result);
          // The originals are removed from the working copy, so only the merged pairs stand for
          // this choice.
          result.remove(transitionFirst);
          
          for (String targetTransId : chaviArray.getOutgoing()) {
            // The lookup searches the model's own store, so a leaving transition shared between
            // pairs is still found after its first removal from result.
            Transition transitionNext = stateChart.getTransitions().findTransition(targetTransId);
            result.remove(transitionNext);
            // Compose a new transition from the pairs of transitions
            // Merge actions and events the first having priority, set guard after event...
            Transition transition = new Transition("RESOLVED_ID" + newTransitionCount++);
            transition.setSource(transitionFirst.getSource());
            transition.setTargetId(transitionNext.getTargetId());
            if (transitionFirst.getAction() != null) { transition.setAction(transitionFirst.getAction()); }
            if (transitionNext.getAction() != null) { transition.appendAction(transitionNext.getAction()); }
            if (transitionFirst.getEvent() != null) {
              String temp;
              if (escapeMode == EscapeMode.NOT_ESCAPEESCAPE_QUOTATION_MARKS) {
                temp = transitionFirst.getEvent();
              } else {
                temp = StringEscaper.escape(transitionFirst.getEvent());
              }
              // The next transition's guard is attached to the first transition's event in the
              // form event[guard], and only when the first transition has an event.
              if (transitionNext.getGuard() != null) {
                if (escapeMode == EscapeMode.NOT_ESCAPEESCAPE_QUOTATION_MARKS) {
                  temp += "[" + transitionNext.getGuard() + "]";
                }
                else {
                  temp += "[" + StringEscaper.escape(transitionNext.getGuard()) + "]";
                }
              } 
              transition.setEvent(temp);
            }
            resolvedTransitions.add(transition);
          }
        }
      }
    }

    for (Transition transition : transList) {
      Class<Choice> choiceClass = Choice.class;
      Vertex srcVertex = stateChart.getRoot().getState(transition.getSourceRef());
      Vertex dstVertex = stateChart.getRoot().getState(transition.getTarget());

      // Do not process transitions directly from choices
      // ---------------
      if ((choiceClass.isInstance(srcVertex)) && 
          (resolveMode == ResolveMode.RESOLVE_TRANS2_CHOICES)) {
        continue;
      }
      
      // Do not process transitions to choices
      // 2. Source => Choice
      // --------------------- 
      if (choiceClass.isInstance(dstVertex)) {
        continue;
      }
      
      // 3. if transition has condition   Source => Target
      String conditionActionText;
      // A condition transition is rebuilt with the guard folded into the event as event[guard]; an
      // empty guard leaves the event unchanged.
      if (((transition.getEvent() != null)) && transition.isCondition()) {
        if (escapeMode == EscapeMode.ESCAPE_QUOTATiON_MARKS) {
          conditionActionText = StringEscaper.escape(transition.getEvent());
        } else {
          conditionActionText = transition.getEvent();
        }
        String conditionGuardText = transition.getGuard();

        // Clone transition and append guard to event
        Transition transition2 = new Transition(transition.getId());
        transition2.setEvent(conditionActionText);        
        if ((conditionGuardText != null) && (conditionGuardText.length() != 0)) {
          if (escapeMode == EscapeMode.ESCAPE_QUOTATiON_MARKS) {
            transition2.setEvent(conditionActionText + "[" + StringEscaper.escape(conditionGuardText) + "]");
          } else {
            transition2.setEvent(conditionActionText + "[" + conditionGuardText + "]");
          }
        }
        
        transition2.setSource(transition.getSource());
        transition2.setTargetId(transition.getTargetId());
        if (transition.getAction() != null) {
          transition2.setAction(transition.getAction());
        }
        resolvedTransitions.add(transition2);
        result.remove(transition); // TODO Necessary???
        continue;
      }

      // Source => Target with guard
      //
      String guardText = transition.getGuard();
      if ((guardText != null) && (guardText.length() != 0)) { 
        // Clone transition and move guard to event
        Transition transition2 = new Transition(transition.getId());
        // A guarded transition without an event becomes "[guard]", because a null event is treated
        // as "".
        String temp = transition.getEvent();
        if (temp == null) {
          temp = "";
        }
        
        if (escapeMode == EscapeMode.NOT_ESCAPEESCAPE_QUOTATION_MARKS) {
          transition2.setEvent(temp + "[" + transition.getGuard() + "]");
        } else {
          transition2.setEvent(temp + "[" + StringEscaper.escape(transition.getGuard()) + "]");
        }                
        transition2.setSource(transition.getSource());
        transition2.setTargetId(transition.getTargetId());
        if (transition.getAction() != null) {
          transition2.setAction(transition.getAction());
        }
        resolvedTransitions.add(transition2);
        result.remove(transition); // TODO Necessary???
      }
    }
    
    // Add resolved transitions to model transitions
    result.addAll(resolvedTransitions);
    
    return result;
  }
  
  public void setRoot(StateChart r) {
    this.root = r;
  }
  
  /**
   * Get the set of event labels of all transitions in this model and its sub-states
   * @param omitGuardCondition true to skip guard condition transitions
   * @return set of event labels
   */
  public Set<String> getTransitionLabels(final boolean omitGuardCondition) {
    
    List<Transition> literalTransitions = getAllTransitions();
    Set<String> result = new HashSet<String> ();

    for (Transition t : literalTransitions) {
      // Guard-condition transitions are skipped only on request. Because the result is a set,
      // duplicate event labels collapse into one.
      if (t.isCondition() && omitGuardCondition) {
        continue;
      }
      String e = t.getEvent();
      result.add(e);

    }    
    return result;
  }
  
  public StateChart getRoot() { return root; }
  
  /**
   * Get destination vertex for a source vertex.
   * @param sourceVertex
   * @return vertex if a reachable state, otherwise choice object proxy
   */
  public Vertex findInitialTarget(final Vertex sourceVertex) {
    Vertex result = null;
    
    Vertex initVertex = findInit(sourceVertex);
    if (initVertex != null) {
      // Test outgoing transitions from entry marker
      Transition transition = null;
      List<Transition> transitions = getTransitionsFrom(initVertex, transitionStore.getTransitions());
      if (!transitions.isEmpty()) {
        // Only the first transition leaving the initial marker is used.
        transition = transitions.get(0);
      }
      
      // Test target state 
      if (transition != null) {
        // findNodeByName already tries choices first, so the choice fallback below only repeats
        // that lookup.
        result = findNodeByName(transition.getTarget());  
        if (result == null) {
          result = findChoice(transition.getTarget());
        }
      }
    }
    
    return result;
  }

  /**
   * Return deep leaf from given parent via choices, descending into 
   *   composite states
   * @param sourceVertex a source vertex
   * @return deep leaf Vertex, otherwise null
   */
  public Vertex resolveToLeaf(final Vertex sourceVertex) throws CodegenException{
    Vertex destination = resolveChoice(sourceVertex);      
    if (destination != null) {
      // Recurse for special case of most (deep-level) composite being chosen
      if (destination.isComposite()) {
        destination = resolveToLeaf(destination);
      }
    }
    
    return destination;
  }

  /**
   * Get destination vertex for a source vertex via an entry marker. 
   *   If destination is a choice (a pseudo vertex), find and return its associated 
   *   else target
   * @param sourceVertex
   * @return null if the target choice has no events, otherwise target vertex
   * @throws CodegenException 
   */
  public Vertex resolveChoice(final Vertex sourceVertex) throws CodegenException {
    Vertex result = findInitialTarget(sourceVertex);
    
    if (result instanceof Choice) {
      Choice choice = (Choice) result;
      // A choice with no outgoing branches yields null rather than a target.
      if (choice.getOutgoing().isEmpty()) {
        // target choice is not valid
        result = null;
      }
      else {
        // Choose else when multi- or single target arrow enters choice
        result = findElseTarget(sourceVertex);
        
      }
    }

    return result;
  }
  
  /**
   * Get transition target for else part of a choice
   * @param sourceVertex  Vertex defining model, source for initial transition
   * @return else transition target
   * @throws CodegenException 
   */
  public Vertex findElseTarget(final Vertex sourceVertex) throws CodegenException {
    Vertex result = null;

    Map<String, ArrayList<Transition>> groups = groupTransitionsByEvent(findInit(sourceVertex), false);
 
    // Transitions without event may be grouped under "" or under null
    int groupCount;
    String groupKey;
    try {
      // Map.get returns null for a missing key, so calling size() on it throws a
      // NullPointerException; that exception is what moves the lookup over to the null key.
      groupCount = groups.get("").size();
      groupKey = "";
    } catch (Exception e) {
      // If neither the "" key nor the null key is present, this line throws a NullPointerException
      // out of the method.
      groupCount = groups.get(null).size();
      groupKey = null;
    }
    
    for (int c = 0; c < groupCount; c++) {
      Transition transition = groups.get(groupKey).get(c);
      
      // A guard of exactly "else" (case-sensitive) marks the else branch; the first one found
      // wins.
      if (transition.getGuard().equals("else")) {
        result = root.getState(transition.getTargetId());
        break;
      }
    }
    
    return result;
  }

  /**
   * Get the target of the initial transition of the given vertex, 
   *   without resolving choices
   * @param sourceVertex  Vertex defining model, source for initial transition
   * @return
   */
  public Vertex findTargetOf(final Vertex sourceVertex) {
    Vertex result = null;

    Vertex initVertex = findInit(sourceVertex);
    if (initVertex != null) {
      Transition transition = null;
      List<Transition> transitions = getTransitionsFrom(initVertex, transitionStore.getTransitions());
      
      if (!transitions.isEmpty()) {
        transition = transitions.get(0);
      }
      
      // Test target state 
      if (transition != null) {
        result = findNodeByName(transition.getTarget());
      }
    }
    
    return result;
  }

  /**
   * Get the initial transition of the vertex's container
   * @param vertex
   * @return
   */
  public Transition findParentTransition(Vertex vertex) {
    Transition result = null;
    if (vertex == null) {
      return result;
    }
    Vertex parentVertex = vertex.getContainer(); 
    Vertex parentInit = findInit(parentVertex);
    if (parentInit != null) {
      List<Transition> transitions = getTransitionsFrom(parentInit, transitionStore.getTransitions());
      // A parent initial marker with no outgoing transition leaves the result null.
      if (!transitions.isEmpty()) {
        result = transitions.get(0);
      }
    }
    
    return result;
  }

  /**
   * Collects all outgoing transitions of state vertex s and creates a grouped map
   * of event to transitions, with transition events/guards resolved when leading to choices.
   * @param s A building state vertex
   * @return Map of event to transition of all transitions in model
   */
  public Map<String, ArrayList<Transition>> groupTransitionsByEvent(Vertex s, boolean includeEntryAction) {

    Map<String, ArrayList<Transition>> eventMap = new HashMap<String, ArrayList<Transition>>(); // Container for resolved transitions by event
    
    List<Transition> choiceTransitions = new ArrayList<Transition>(); // Resolved transitions to choices
    List<Transition> resolvedTransitions = new ArrayList<Transition>(); // Sorted resolved transitions
  
    List<Transition> transitions = getTransitionsFrom(s, null);
    
    for (Transition choiceTrs: transitions) {
      Transition t;
      Choice choice = findChoice(choiceTrs.getTargetId());
      if (choice != null) {
        for (String tId: choice.orderedEvents(this)) {
          // Compose one transition per choice branch
          t = new Transition(UUID.randomUUID().toString());
          t.setEvent(choiceTrs.getEvent());
          if (includeEntryAction) {
            t.setAction(choiceTrs.getAction());
          }
          t.appendAction(getTransitions().findTransition(tId).getAction());          
          t.setSourceRef(choiceTrs.getSource());
          
          t.setTarget(getTransitions().findTransition(tId).getTarget());
          if (choiceTrs.isCondition()) {
            t.markCondition();
          }
          String guard = getTransitions().findTransition(tId).getGuard();
          if (guard != null) {
            t.setGuard(guard);
          }
          
          choiceTransitions.add(t);
          
        }
      }
      else {
        // Target is no choice pass on
        resolvedTransitions.add(0, choiceTrs);
      }
    }

    // Append choice branches after the direct transitions
    resolvedTransitions.addAll(choiceTransitions);
    


    // Map construction by event name key, only transitions leaving vertex s
    for (Transition orgTrans: resolvedTransitions) {
      // Only transitions whose sourceRef is the label of s are mapped. Because composed branches
      // take the source of their incoming transition, they pass this filter too.
      if (orgTrans.getSourceRef().equals(s.getLabel())) {
        // A null event is a valid HashMap key, so transitions without an event may land under null
        // as well as under "".
        if (eventMap.containsKey(orgTrans.getEvent())) {
          ArrayList<Transition> target = eventMap.get(orgTrans.getEvent());
          target.add(orgTrans);
        }
        else {
          ArrayList<Transition> target = new ArrayList<Transition>();
          target.add(orgTrans);
          eventMap.put(orgTrans.getEvent(), target);
        }
      }
    }
    return eventMap;
  }

  /**
   * Generate the entry code for the initial path of a vertex, descending
   *   through choices, composite states and regions
   * @param vertexAll
   * @param modelAll
   * @param indentLevelInt
   * @param templateLang
   * @throws CodegenException 
   */
  public String generateCode(Vertex vertexAll, final DiagramModel modelAll, 
      int indentLevelInt, String templateLang)
          throws CodegenException {
    String result = "";
    
    Vertex vertexInit = modelAll.findInit(vertexAll);
    if (vertexInit == null) {
      return result;
    }
    List<Transition> initTransList = modelAll.getTransitionsFrom(vertexInit, modelAll.getTransitions().getTransitions());
    if (initTransList.isEmpty()) {
      throw new CodegenException("Error: Did not find init transition");
    }
    // get never returns null, so the null test below never fires; an empty list is caught above
    // instead.
    Transition transitionFirst = initTransList.get(0);
    if (transitionFirst == null) {
      return result;
    }
    Vertex target = modelAll.findNodeByName(transitionFirst.getTarget());
    if (target == null) {
      return result;
    }

    if (target instanceof Choice) {
      // Retrieve code generators for target code language
      GeneratorFactory generatorFactory = new GeneratorFactory();
      CodeIndenter codeIndenter = new CodeIndenter();

      LineFormatter formatter;
      formatter = generatorFactory.createLineFormatter(templateLang);      

      CodeTemplate templateCode = generatorFactory.createCodeTemplate(templateLang);
      
      Map<String, ArrayList<Transition>> chaviMap = 
          modelAll.groupTransitionsByEvent(vertexInit, false);

      LineFormatter chaviFormatter = generatorFactory.createLineFormatter(templateLang);
      
      // Transitions without event may be grouped under "" or under null
      int groupCount;
      String eventTag;
      try {
        // Same probe as in findElseTarget: a missing "" group throws a NullPointerException on
        // size(), which switches the lookup to the null key.
        groupCount = chaviMap.get("").size();
        eventTag = "";
      } catch (Exception e) {
        // If neither the "" group nor the null group exists, this throws out of generateCode.
        groupCount = chaviMap.get(null).size();
        eventTag = null;
      }
      
      if (transitionFirst.hasAction()) {
        result += codeIndenter.indentation(indentLevelInt) 
            + transitionFirst.getAction()
            + codeIndenter.lineSeparator();
      }
        
      int indexSortedTransitions;
      for (indexSortedTransitions = 0; indexSortedTransitions < groupCount; indexSortedTransitions++) {
        // The index and the group size are passed to the formatter so it can tell the first,
        // middle and last branch apart.
        Transition transition = chaviMap.get(eventTag).get(indexSortedTransitions); 

        Vertex theVertex = modelAll.getRoot().getState(transition.getTargetId());
       
          String guard;
 
          // An else branch gets an empty guard expression, so the formatter only writes the
          // closing branch keyword for its position.
          if (transition.getGuard().equals("else")) {
            guard = chaviFormatter.formatLine("", 
                indexSortedTransitions, groupCount, false, transition.isCondition());

          } else {
          
            guard = chaviFormatter.formatLine(transition.getGuard(), 
                indexSortedTransitions, groupCount, false, transition.isCondition());

          }
          
                                                        
          result += codeIndenter.indentation(indentLevelInt) + guard + codeIndenter.lineSeparator();

          if ((transition.getAction() != null) && (transition.getAction().length() != 0)) {
            result += codeIndenter.indentText(formatter.quoteLine(transition.getAction()), indentLevelInt + 1, false);
          }
          
          // Entry actions
          //          
          if (theVertex.hasEntryAction()) {
            result += codeIndenter.indentText(templateCode.getStateDeclaration(theVertex), indentLevelInt + 1, false);
          }
          
          // recurse
          if (theVertex.isComposite()) {
            // Recursion follows the initial path down through composite states, one indent level
            // per nesting step.
            result += modelAll.generateCode(theVertex, modelAll, indentLevelInt + 1, templateLang);

          } else if (theVertex.hasRegions()) {
            for (SubState stateModel : theVertex.getRegions()) {
              // Each region is generated against its own sub-state model, because its initial
              // markers and transitions live there.
              result += generateCode(stateModel.getRoot().getRoot(), stateModel, indentLevelInt + 1, templateLang);
            }
          }
      }
      
      // Closes the block opened by the formatted guard lines; the choice branches are indented one
      // level deeper than this brace.
      result += codeIndenter.indentation(indentLevelInt) + "}" + codeIndenter.lineSeparator();
    }
    else {
      // Without a choice, the initial action and the target's entry action are written unindented,
      // and nesting restarts at indent level 0.
      if (transitionFirst.hasAction()) {
        result += transitionFirst.getAction() + "\n";
      }
      if (target.hasEntryAction()) {
        result += target.getEntryAction() + "\n";
      }
      if (!target.getChildren().isEmpty()) {
        result += modelAll.generateCode(target, modelAll, 0, templateLang);
      } else if (target.hasRegions()) {
        for (SubState stateModel : target.getRegions()) {
          result += generateCode(stateModel.getRoot().getRoot(), stateModel, 0, templateLang);
        }
      }
    }
    
    return result;
  }

  
  /**
   * Search for node with wanted name in this state chart, and for as a choice if not found
   * @param name  Name of the node sought
   * @return reference to the wanted node if found, otherwise null value
   */
  public Vertex findNodeByName(final String name) {
    Vertex result = null;
    result = findChoice(name);
    if (result == null) {
      result = root.getState(name);
    }
    return result;
  }
  
  /**
   * Search for node with wanted name in this state chart,
   *   and in every model that might be defined on top of that state chart
   *   Search for it as a choice if not found
   * @param name  Name of the node sought
   * @return reference to the wanted node if found, otherwise null value
   */
  public Vertex findAnyNodeByName(final String name) {
    Vertex result = null;
    result = findChoice(name);
    if (result == null) {
      result = root.getState(name);
      if (result == null) {
        // Recurse over sub models
        List<SubState> states = getRoot().getAllRegions(getRoot().getRoot());
        for (SubState nextState : states) {
          result = nextState.findChoice(name);
          if (result == null) {
            result = nextState.getRoot().getState(name);
            if (result != null) {
              break;
            }
          }
          else {
           break; 
          }
        }        
      }
    }
    return result;
  }
  
  /**
   * Find a node guaranteed to be in wanted SubModel
   * @param name
   * @param subModel
   * @return vertex if found otherwise null
   */
  public Vertex findNodeInModel(final String name, final DiagramModel subModel) {
    Vertex result = null;
    result = findNodeInRoot(name);
    if (result == null) {
      for (SubState nextState : subModel.getStates()) {
        result = nextState.findNodeInRoot(name);
        if (result != null) {
          break;
        }
      }
    }
    
    return result;
  }
  
  /**
   * Find a node of this model or its sub-states by its qualified name, a choice by its name
   * @param qualifiedName
   * @return vertex if found otherwise null
   */
  public Vertex getVertexByQualifiedName(final String qualifiedName) {
    for (Vertex node : getAllNodes(true)) {
      if (qualifiedName.equals(node.getQualifiedName())) {
        return node;
      }
    }
    return findNodeInModel(qualifiedName, this);
  }
  
  /**
   * Search for node with wanted name in this state chart
   * @param name  Name of the node sought
   * @return reference to the wanted node if found, otherwise null value
   */
  public Vertex findNodeInRoot(final String name) {
    for (Vertex nextState: root.getVisibleStates()) {
      // Visible states are searched before choices, so a state shadows a choice of the same name.
      if (name.equals(nextState.getName())) {
        return nextState;
      }
    }
    for (Choice choice : root.getChoices()) {
      if (choice.getName().equals(name)) {
        return choice;
      }
    }    

    return null;
  }

  /**
   * Search for wanted transition in a given transition list, return value null 
   *   if transition could not be found
   * @param id  Transition id
   * @param alternate transitions searched
   * @return reference to wanted transition object or null
   */
  private Transition findTransitionById(final String id, ArrayList<Transition> alternate) {
    Transition result = null;
    for (Transition transition : alternate) {
      if (transition.getId().compareTo(id) == 0) {
        result = transition;
        break;
      }
    }
    return result;
  }

  /**
   * Collect all transitions from this StateChart and its sub-states
   * @return list with references to all transitions that have a non-empty 
   *   event and are not condition transitions
   */
  public List<Transition> getAllTransitions() {

    List<Transition> tl = new ArrayList<Transition>(); 
    // Only direct sub-states are included, not sub-states nested further down.
    tl.addAll(transitionStore.getTransitions());
    // Recurse over sub models
    for (SubState nextState : this.states) {
      tl.addAll(nextState.getTransitions().getTransitions());
    }
    Iterator<Transition> ii = tl.iterator();
    
    List<Transition> result = new ArrayList<Transition>();
    while(ii.hasNext()) {
      Transition t = ii.next();
      
      String string = t.getEvent();
      if (string != null) {
        // Transitions with a null or empty event, and condition transitions, are left out.
        if (string.compareTo("") != 0) {
          if (!t.isCondition()) {
            result.add(t);
          }
        }
      }
    }

    return result;
  }

  /**
   * Reassign source for edge being moved in cell-model of diagram 
   *   so that it is reflected in corresponding transition
   * @param newId Edge identity for transition
   * @param newSource new source of transition
   */
  public void reassignSource(String newId, Vertex newSource) {
    Transition transition = transitionStore.findTransition(newId);
    Vertex oldSource = findNodeByName(transition.getSource());
    // An edge leaving a choice is one of that choice's events. It is dropped from the old choice,
    // or registered on the new one, but never both in one call.
    if (oldSource instanceof Choice) {    
      ((Choice) oldSource).getOutgoing().remove(newId);
    }
    else {
      if (newSource instanceof Choice) {
        ((Choice) newSource).addOutgoing(newId);
      }
    }
    // The source is updated last, because the old source is looked up from the transition's
    // current source.
    transition.setSourceRef(newSource.getLabel());
  }

  /**
   * Reassign target for edge being moved in cell-model of diagram 
   *   so that it is reflected in corresponding transition
   * @param newId Edge identity for transition
   * @param newTargetId Identity for new target of transition
   */
  public void reassignTarget(String newId, String newTargetId) {
    Transition transition = transitionStore.findTransition(newId);
    Vertex oldTarget = findNodeByName(transition.getTargetId());
    Vertex newTarget = findNodeByName(newTargetId);
    // Precondition: newTargetId names a node; a null newTarget throws here when oldTarget exists.
    // An unchanged target leaves the choice bookkeeping as it is.
    if (oldTarget != null && oldTarget.getLabel().equals(newTarget.getLabel())) {
      return;
    }
    
    // An edge entering a choice is recorded among that choice's actions, mirroring how events
    // track outgoing edges.
    if (oldTarget instanceof Choice) {    
      ((Choice) oldTarget).getActions().remove(newId);
    }
    else {
      if (newTarget instanceof Choice) {
        ((Choice) newTarget).addIncoming(newId);
      }
    }
    transition.setTarget(newTargetId);
  }

  
  /**
   *  Remove transition from model, also from source and target choices
   * @param removedId removed transition id
   */
  public void removeTransition(String removedId) {
  
    if (removedId == null) {
      return;
    }
    
    // Remove transition id occurrences from both source choice and target choice if existing
    Transition transition = transitionStore.findTransition(removedId);
    Vertex source = findNodeByName(transition.getSource());
    Vertex target = findNodeByName(transition.getTargetId());
    if (source instanceof Choice) {
      ((Choice) source).getOutgoing().remove(transition.getId());
    }
    if (target instanceof Choice) {
      ((Choice) target).getActions().remove(transition.getId());
    }
    transitionStore.removeTransition(transition);
  }

  /**
   * Rename a node of the state chart
   * @param vertex
   * @param newName
   */
  public void renameNode(Vertex vertex, final String newName) {

    root.renameState(vertex, newName);
  }
  
  /**
   * Drops node and its children and connected transitions from model
   * @param vertex
   */

  public void removeNode(Vertex vertex, boolean dotSeparator) {
    
    ArrayList<Vertex>       vertexList = new ArrayList<Vertex>();
    ArrayList<Transition>   transitionList = new ArrayList<Transition>();
    ArrayList<DiagramModel> modelList = new ArrayList<DiagramModel>();
      
    // Removals are collected before anything is detached, because collection walks the children
    // that detaching or clearChildren would drop.
    collectRemovals(vertex, vertexList, transitionList, modelList, dotSeparator);
    
    // Remove node and/or its children with associated vertices and transitions
    if (dotSeparator) {
      if (vertex.getContainer() != null) {
        vertex.getContainer().removeChild(vertex);
      }
    }
    else {
      vertex.clearChildren();
    }
   
    for (Vertex deleteVertex : vertexList) {
      root.removeState(deleteVertex);
    }
    
    for (Transition deleteTransition : transitionList) {
      transitionStore.removeTransition(deleteTransition);
    }

    for (DiagramModel deleteStateModel : modelList) {
      states.remove(deleteStateModel);      
      // Region models are dropped from this model and from the parent; parent must not be null
      // when region models were collected.
      parent.states.remove(deleteStateModel);      
    }
  }
  

  void debugPrintNode(Vertex node, String prefix) {

    // The same check appears twice, so it reduces to a single isSilent test.
    if (CodegenConfig.getInstance().isSilent() && CodegenConfig.getInstance().isSilent()) {
      try {
        System.out.println(prefix + "ObjID: " + node.hashCode() 
            + " Name: " + node.getName()
            + " Id: " + node.getLabel()
            + " Parent name:" + node.getContainer().getName()
            + " ParentID:" + node.getContainer().getLabel());
      }
      catch (Exception e) {
        System.out.println(prefix + "ObjID: " + node.hashCode() 
            + " Name: " + node.getName()
            + " Id: " + node.getLabel()
            + " Parent name: is top level");
      }
    }
  }
  
  /**
   * Debug method for printing state chart hierarchy to standard output
   * @param treeName List name
   */
  void debugPrintTree(String treeName) {
    if (CodegenConfig.getInstance().isSilent()) {
      System.out.println(treeName);

      StateChart stateChart = getRoot();

      System.out.println("Root nodes:");
      Iterator<Vertex> topStateIterator = stateChart.getTopStates().iterator();
      
      while (topStateIterator.hasNext()) {
        Vertex node = topStateIterator.next();  
        debugPrintNode(node, "");

        Iterator<Vertex> nodeChildIter = node.getChildren().iterator();
        while (nodeChildIter.hasNext()) {
          Vertex nodeChild = nodeChildIter.next();
          debugPrintNode(nodeChild, "   ");              
        }
      }
    }
  }
  
  /**
   * Move selected vertex under the root or under the given composite state
   * @param vertexName
   * @param compositeName
   */
  public void moveNode(String vertexName, String compositeName) throws CodegenException {
      
    Vertex vertex = findNodeByName(vertexName);
    Vertex compositeState = findNodeByName(compositeName);

    if (CodegenConfig.getInstance().isSilent()) {
      System.out.println("Input:");
    }
    debugPrintNode(vertex, "");


    debugPrintNode(compositeState, "");
    
    debugPrintTree("Start");
    
    // Detach from parent
    vertex.getContainer().removeChild(vertex);

    debugPrintTree("Step1");

    root.removeState(vertex);

    debugPrintTree("Step2");

    root.removeRootState(vertex);

    debugPrintTree("Step3");


    // Add under root, or as child of the composite state otherwise
    if (compositeState.getName().equals("root")) {
      if (CodegenConfig.getInstance().isSilent()) {
        System.out.println("add under root");
      }
      
      root.addRootState(vertex);
    }
    else {  
      if (CodegenConfig.getInstance().isSilent()) {
        System.out.println("add under state");
      }
            
      compositeState.addChild(vertex);
      // Non-root placement also registers the vertex again in the state registry that removeState
      // cleared above.
      root.addState(vertex);
    }
    debugPrintTree("End");
  }


  /**
   * Remove given choice and its associated events from model
   * @param choice 
   */
  public void removeChoice(final Choice choice) {
    if (choice == null) {
      return;
    }
    // Copy the event transition references, as removal modifies the choice
    ArrayList<String> eventsBuf = new ArrayList<String>(choice.getOutgoing()); 
    Iterator<String> it = eventsBuf.iterator();
    while (it.hasNext()) {
      String event = it.next();
      removeTransition(event);
    }
    // The choice is removed last so that removeTransition can still find it as the source of each
    // event.
    root.getChoices().remove(choice);
  }
  
  /**
   * Collect vertices, transitions and region models related to removal of vertex
   * @param vertex start node
   * @param vertexList collection of vertices to remove
   * @param transitionList collection of transitions to remove
   * @param modelList collection of region models to remove
   */
  private void collectRemovals(Vertex vertex, ArrayList<Vertex> vertexList, ArrayList<Transition> transitionList, ArrayList<DiagramModel> modelList, boolean dotSeparator) {
    
    // The start vertex is included only when it is being removed itself.
    if (dotSeparator) {
      transitionList.addAll(getTransitionsFrom(vertex, transitionStore.getTransitions()));
      vertexList.add(vertex);
    }

    if (vertex.hasRegions()) {
      // Regions are searched in their own models so that their transitions come from their own
      // stores.
      for (DiagramModel objModel :  ((BaseVertex) vertex).getRegions()) {
        modelList.add(objModel);
        // Continue with root vertex of associated region
        Vertex associateVertex = objModel.getRoot().getRoot();
        objModel.collectRemovals(associateVertex, vertexList, transitionList, modelList, dotSeparator);
      }
    }
    else
      if (vertex.isComposite()) {
        for (Vertex childVertex : vertex.getChildren()) {
          // Children of a composite are always collected, whatever dotSeparator is.
          vertexList.add(childVertex);

          transitionList.addAll(getTransitionsFrom(childVertex, transitionStore.getTransitions()));
          
          if (childVertex.isComposite()) {
            collectRemovals(childVertex, vertexList, transitionList, modelList, dotSeparator);
          } else {
            // Get associated models of child vertex
            if (((BaseVertex) childVertex).hasRegions()) {
              for (DiagramModel objModel :  ((BaseVertex) childVertex).getRegions()) {
                modelList.add(objModel);
                // Continue with root vertex of associated region
                Vertex associateVertex = objModel.getRoot().getRoot();
                objModel.collectRemovals(associateVertex, vertexList, transitionList, modelList, dotSeparator);
               }
            }
          }
        }
      }
  }

  public boolean containsTransition(Transition transition, List<Transition> list) {
    if (list == null) {
      return false;
    }
    
    boolean result = false;
    Iterator<Transition> iter = list.iterator();
    while (iter.hasNext()) {
      Transition t = iter.next();
      if (t.getId().compareTo(transition.getId()) == 0) {
        result = true;
        break;
      }
    }
    
    return result;
  }

  public boolean hasValidTarget(Transition transition) {
    boolean result = true;

    Vertex target = findNodeByName(transition.getTarget());
    if (target == null) {
      result = false;
    }
    
    return result;
  }

  /**
   * Returns transitions of given vertex from given list of transitions.
   * @param source Vertex defining the requested source of searched transitions
   * @param transList The list of transitions searched, model transitions if null
   * @return list of matched transitions.
   */
  public List<Transition> getTransitionsFrom(Vertex source, List<Transition> transList) {
    if (transList == null) {
      transList = transitionStore.getTransitions();
    }
    List<Transition> list = new ArrayList<Transition>();

    // The "root" node has no outgoing transitions
    if (source.getName() != null) {
      if (source.getName().compareTo("root") != 0) {
        Iterator<Transition> iterTL = transList.iterator();
        while (iterTL.hasNext()) {
          Transition trans = iterTL.next();
          if (trans.getSourceRef().compareTo(source.getLabel()) == 0) {
            list.add(trans);
          }
        }
      }
    } else {
    	Iterator<Transition> iterTL = transList.iterator();
    	while (iterTL.hasNext()) {
    		Transition trans = iterTL.next();
    		if (trans.getSourceRef().compareTo(source.getLabel()) == 0) {
    			list.add(trans);
    		}
    	}
    }

    return list;
  }

  /**
   * Returns choices that are targets of transitions leaving the wanted vertex
   * @param vertex
   * @return
   */
  public List<Choice> getChoicesTargeted(Vertex vertex) {
    
    List<Choice> result = new ArrayList<Choice>();
    if (vertex != null) {
      
      List<Transition> sources = getTransitionsFrom(vertex, null);
      for (Transition objTrans : sources) {
        String objTargetID = objTrans.getTarget();
        for (Choice objChoice : root.getChoices()) {
          if (objChoice.getLabel().equals(objTargetID)) {
            result.add(objChoice);
          }
        }
      }
    }
    return result;
  }
  
  /**
   * Collect transitions whose source lies on the path of the given vertex,
   *   ordered: transitions to the vertex, transitions to its parent or 
   *   grand-parent, and the others
   * @param vertex
   * @param transitionList transitions searched, model transitions if null
   * @param ignoreList transitions to skip
   * @return
   */
  public List<Transition> collectTransitions(Vertex vertex, 
      List<Transition> transitionList, List<Transition> ignoreList) {

    List<Transition> result = new ArrayList<Transition>();
    
    List<Transition> others = new ArrayList<Transition>();
    List<Transition> parentExits = new ArrayList<Transition>();
    List<Transition> transitions = new ArrayList<Transition>();
    List<Vertex> sourceVertexList = new ArrayList<Vertex>();

    if (transitionList == null) {
      transitionList = transitionStore.getTransitions();
    }

     
    if (vertex != null) {
      // The path runs from the vertex up its containers, so transitions from any enclosing state
      // are included.
      getRoot().collectPath(vertex, sourceVertexList);

      for (Transition t : transitionList) {
        Vertex source = findNodeByName(t.getSource());
        if (sourceVertexList.contains(source)) {
          if (!containsTransition(t, ignoreList)) {
            transitions.add(t);
          }
        }
      }

      // The order is: transitions to the vertex itself, then to its parent or grandparent, then
      // all others.
      for (Transition t : transitions) {
        if (t.getTarget().equalsIgnoreCase(vertex.getLabel())) {
          result.add(t);
          continue;
        }
        if (isParentTarget(t, vertex)) {
          parentExits.add(t);
          continue;
        }
        others.add(t);
      }
      
      result.addAll(parentExits);
      result.addAll(others);
    }

    return result;
  }

  /**
   * Collect transitions entering the path of the given vertex, skipping 
   *   transitions from initial markers
   * @param vertex
   * @param transitionList transitions searched, model transitions if null
   * @return
   */
  public List<Transition> collectIncomingTransitions(Vertex vertex, List<Transition> transitionList) {
    List<Vertex> pathList = new ArrayList<Vertex>();
    List<Transition> result = new ArrayList<Transition>();
    List<Transition> transitions;
    if (transitionList != null) {
      transitions = transitionList;
    }
    else {
      transitions = transitionStore.getTransitions();
    }
    if (vertex != null) {
      getRoot().collectPath(vertex, pathList);
      for (Transition t : transitions) {
        // Precondition: every source reference resolves to a node, otherwise isInitial throws.
        if (findNodeByName(t.getSourceRef()).isInitial()) {
          continue;
        }
        for (int index = 0; index < pathList.size(); index++) {
          Vertex pathVertex = pathList.get(index);
          if (t.getTargetId().equals(pathVertex.getLabel())) {
            // Index 0 is the vertex itself. An ancestor counts only when its initial transition
            // leads to the path member just below it, so entering that ancestor actually reaches
            // the vertex.
            if (index == 0) {
              result.add(t);
              break;
            }
            if (findTargetOf(pathVertex).equals(pathList.get(index - 1))) {
              result.add(t);
            }
            break;
          }
        }
      }
    }
    return result;
  }

  /**
   * Return true if target of transition is the parent or grand-parent of the vertex,
   *   not counting the "root" node
   * @param trans
   * @param vertex
   * @return
   */
  private boolean isParentTarget(Transition trans, Vertex vertex) {
    boolean result = false;
    String parentId = null;
    String grandParentId = null;
    // Precondition: vertex has a container. A container named "root" is never counted as the
    // parent target.
    if (vertex.getContainer().getName().compareTo("root") != 0) {
      parentId = vertex.getContainer().getLabel();
    }
    if (vertex.getContainer().getContainer() != null
        && vertex.getContainer().getContainer().getName().compareTo("root") != 0) {
      grandParentId = vertex.getContainer().getContainer().getLabel();
    }
    if (parentId != null && parentId.compareTo(trans.getTargetId()) == 0) {
      result = true;
    }
    if (grandParentId != null && grandParentId.compareTo(trans.getTargetId()) == 0) {
      result = true;
    }
    return result;
  }
  
  /**
   * Test if any sub-state has sub-states of its own
   * @return true if such a sub-state exists otherwise false
   */
  public boolean hasStateTransitions() {
    boolean result = false;
    
    // result is reset on every pass but the loop stops at the first hit, so the answer is true
    // whenever any sub-state has sub-states.
    for (SubState state : getStates() ) {
      if (!state.getStates().isEmpty()) {
        result = true;
        break;
      }
      result = false;
    }
    
    return result;
  }
  
  public StateList getStates() {
		return states;
	}
  
  public List<String> getStateNames() {
    ArrayList<String> names = new ArrayList<String>();
    Iterator<SubState> stateIter = states.iterator();
    while (stateIter.hasNext()) {
      names.add(stateIter.next().getRegionName());
    }
    return names;
  }
  
  public void addState(SubState state) {
    states.add(state);
  }
  
  
  /**
   * Move a sub-state into a composite vertex, removing it from this model
   *   and from the parent model
   */
  public boolean addStateToComposite(BaseVertex composite, SubState state) {
    
    composite.registerSubState(state);
    // The state is taken out of both this model and the parent; only the parent's removal result
    // is returned, and parent must not be null.
    states.removeState(state);

    return parent.states.removeState(state);
  }

	public boolean isStateNamedIn(final String name3, final String labelTarget) {
	  boolean result = false;
	  
	  try {
  	  Vertex target = findAnyNodeByName(labelTarget);
  	  if (target == null) {
  	    return false;
  	  }
      DiagramModel model = findOwningModel(target);
      if (model instanceof SubState) {
        SubState subModel = (SubState) model;
        // The name counts as a match when it equals the owning sub-state's exit action, ignoring
        // case; an unknown label gives false.
        result = subModel.getRegionId().equalsIgnoreCase(name3);     
      }
  	} catch (CodegenException e) {
  	  result = false;
  	}
	  
    return result;
  }

  /**
   * Test whether two vertexes belong to same model
   * @param source
   * @param target
   * @return true if in same diagram model
   */
  public boolean inSameModel(Vertex source, Vertex target) {
    boolean result = false;
      try {
        // A vertex that is not found in this model or its direct sub-states makes the result
        // false.
        if (findOwningModel(source).equals(findOwningModel(target))) {
                result = true; 
        }
      } catch (CodegenException e) {
              result = false;
      }

    return result;
  }

  
  public static class IntPairOrdering {
    /**
     * Static and shared across all instances; it stays null until the first instance is
     * constructed, and compare unboxes it.
     */
    static Integer first = null;
    static Integer second;
    Comparator<BaseVertex> comparator = new Comparator<BaseVertex>() {

      @Override
      public int compare(BaseVertex m1, BaseVertex m2) {
          // Both operands are static fields shared by every IntPairOrdering instance, so the
          // result ignores m1 and m2 and depends only on the values passed to the most recently
          // constructed instance.
          return IntPairOrdering.first.compareTo(IntPairOrdering.second);
      }
     };
     
    /**
     * Each construction overwrites the static pair, which changes the ordering of every comparator
     * created earlier as well.
     */
    IntPairOrdering(int i, int j) {
      first = i;
      second = j;
    }

  }
}
