/*
 * Simulates a hierarchical state machine and returns, as generated text, the actions of every step
 * it takes. It records the innermost active state, and per container name the child that is
 * currently active or would be entered next. start fills these records, creates a child Simulator
 * for each region, and must run before processEvent. processEvent first offers an event to the
 * active regions. Otherwise it climbs from the current state to the nearest state with a matching
 * transition and walks a StateRoute, exiting and entering states with the helper methods. Those
 * helpers update the shared records and add exit, entry and transition actions in the order they
 * occur.
 */
package statediagram.simulator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import codegen.CodegenConfig;
import codegen.CodegenException;
import statediagram.generator.StateRoute;
import statediagram.model.DiagramModel;
import statediagram.model.PathStep;
import statediagram.model.StateChart;
import statediagram.model.SubState;
import statediagram.model.Transition;
import statediagram.model.Vertex;

/**
 * The logic of traversing a state machine for simulation is implemented
 * in this class. The main method is processEvent(). It decides based on
 * a route object, which states must be exited, entered, or ignored when
 * a particular transition is taken.
 *
 * The current state order is kept in state variables. The regions of a
 * state are processed by their own Simulator objects, each with its own
 * state variables.
 */
public class Simulator implements Cloneable, Serializable {

    private static final long serialVersionUID = -5340241039445370702L;
    private StateChart                  model        = null;
    private List<Transition>            transitions  = null;
    private Vertex                      rootState    = null;
    private Vertex                      currentState = null;
    private DiagramModel                chart        = null;
    /**
     * Maps a container name (or "root") to its active or default child. The TreeMap keeps keys
     * sorted, so describeStateVars lists them alphabetically.
     */
    private Map<String, Vertex>         stateVars    = new TreeMap<String, Vertex>();
    /**
     * A TreeMap with no comparator, so its SubState keys must be mutually comparable or put will
     * throw ClassCastException.
     */
    private Map<SubState, Simulator>    regionSimulators = new TreeMap<SubState, Simulator>();

    @Override
    public Simulator clone() {
        Simulator simulator = null;
        try {
            // super.clone copies only the field references, so a clone shares stateVars,
            // regionSimulators and transitions with the original, and updates made through one
            // show in the other.
            simulator = (Simulator) super.clone();
        }
        catch (CloneNotSupportedException cex) {
        }
        return simulator;
    }

    public Simulator getRegionSimulator(SubState r) {
        return regionSimulators.get(r);
    }

    protected String findInitialAction(List<Vertex> states, List<Transition> transitions) {
        String initialLabel = new String();
        Transition transition = null;
        String action = null;
        // Takes the label of the first initial vertex. If there is none, initialLabel stays an
        // empty string, not null.
        for (Vertex s : states) {
            if (s.isInitial()) {
                initialLabel = s.getLabel();
                break;
            }
        }
        if (initialLabel == null)
            return null;

        // Stops at the first transition whose source equals the initial label.
        for (Iterator<Transition> it = transitions.iterator(); it.hasNext();) {
            transition = it.next();
            if (transition.getSource().compareTo(initialLabel) == 0)
                break;
        }
        // An action that is null or empty gives a null result.
        if ((transition.getAction() != null) && (transition.getAction().length() != 0)) {
            action = transition.getAction();
        }
        return action;
    }

    public Simulator(StateChart srcModel, DiagramModel chart, boolean flat) {
        model = srcModel;
        // Transitions are resolved with choices resolved, so each one leads to a concrete vertex.
        transitions = chart.resolveTransitions(chart.getTransitions().getTransitions(),
                                               DiagramModel.EscapeMode.NOT_ESCAPEESCAPE_QUOTATION_MARKS,
                                               DiagramModel.ResolveMode.RESOLVE_TRANS2_CHOICES, false);
        // In flat mode the transitions of every region are merged into this one list. The region
        // simulators created in start pass false and see only their own region's transitions.
        if (flat) {
        	for (Iterator<SubState> i = chart.getStates().iterator(); i.hasNext();) {
                SubState region = i.next();
                transitions.addAll(region.resolveTransitions(region.getTransitions().getTransitions(),
                		DiagramModel.EscapeMode.NOT_ESCAPEESCAPE_QUOTATION_MARKS,
                		DiagramModel.ResolveMode.RESOLVE_TRANS2_CHOICES, false));
            }
        }
        this.chart = chart;
    }

    public List<Transition> getTransitions() {
        return transitions;
    }

    private Vertex resolveTarget(Vertex s, Vertex parent) throws CodegenException {
        Object finalTarget = null;
        // Resolves choices and descends through composites until it reaches a non-composite
        // vertex. For example, root with default A, and A with default A1, yields A1.
        Vertex resolved_s = chart.resolveChoice(s);
        if (resolved_s.isComposite()) {
            resolved_s = resolveTarget(resolved_s, resolved_s);
        }
        return resolved_s;
    }

    void setStateVar(String varName, Vertex state) {
        stateVars.put(varName, state);
    }

    /**
     * Initializes the simulator and the simulators of all regions.
     *
     * @return
     * generated code text
     */
    public String start(String initialExpr) throws CodegenException {
        String general_text = "";

        if (initialExpr != null)
            general_text += initialExpr + "\n";

        // The generated code for the root comes first, before any state is set.
        general_text += chart.generateCode(model.getRoot(), chart, 0, "@@@");
        // The current state starts as the innermost default leaf below the root.
        currentState = resolveTarget(model.getRoot(), (Vertex) null);
        rootState = chart.resolveChoice(model.getRoot());
        // If the root resolves to nothing, only the generated text is returned, and the state
        // variables and region simulators stay empty.
        if (rootState == null)
            return general_text;
        initializeStateVars(model.getRoot());
        for (Iterator<SubState> i = chart.getStates().iterator(); i.hasNext();) {
            SubState region = i.next();
            Simulator regionEngine = new Simulator(region.getRoot(), region, false);
            // The region's own variable is seeded before its simulator starts, so that simulator
            // already has it when its start runs.
            regionEngine.setStateVar(region.getRegionName(), new PathStep(region, region.getRoot().getRoot()));
            String region_code_main = regionEngine.start(""); // "" = initialExpr,
                                                                // otherwise
                                                                // it would be
                                                                // used
                                                                // twice!
            general_text += region_code_main;
            // The region simulator is registered so that processEvent and the region entry and
            // exit paths can delegate to it.
            regionSimulators.put(region, regionEngine);
        }
        return general_text;
    }

    private void initializeStateVars(Vertex container) {
        // The "root" entry is added only when the container passed in is named "root".
        if (container.getName().equals("root")) {
            stateVars.put("root", chart.findTargetOf(model.getRoot()));
            debugLog("::initializeStateVars->add statevar: root");
        }
        List<Vertex> children = model.getChildren(container, false);
        for (Iterator<Vertex> i = children.iterator(); i.hasNext();) {
            Vertex child = i.next();
            // Leaves get no variable; only vertices that have children record a default target.
            // For root holding A{A1,A2} and B, the entries are "root" and "A".
            if (child.getChildren().isEmpty())
                    continue;
            stateVars.put(child.getName(), chart.findTargetOf(child));
            debugLog("::initializeStateVars->add statevar " + child.getName());
            initializeStateVars(child);
        }
    }

    private void updateStateVar(String varName, Vertex state) {
        debugLog("::updateStateVar of " + varName + " to " + state.getName());
        stateVars.remove(varName);
        stateVars.put(varName, state);
    }

    private Vertex getStateVar(String varName) {
        return stateVars.get(varName);
    }

    public String describeStateVars() {
        String result = "";
        // Gives one "name is state" line per variable, in key order.
        for (Iterator<String> i = stateVars.keySet().iterator(); i.hasNext();) {
            String varName = i.next();
            result += varName + " is " + stateVars.get(varName).getName() + "\n";
        }
        return result;
    }

    public String getCurrentStateName() {
        return currentState.getName();
    }
    
    public Vertex getCurrentState() {
    	return currentState;
    }

    private String collectComments(Vertex current) {
        String t = "";
        ArrayList<Vertex> commentedStates = new ArrayList<Vertex>();
        Vertex x = current;
        // Climbs containers up to, but not including, the vertex named "root". Each step inserts
        // at the front, so the outermost state comes first: with A1 inside A, the do action of A
        // comes before that of A1.
        while (x.getName().compareTo("root") != 0) {
            commentedStates.add(0, x);
            x = x.getContainer();
        }
        for (Iterator<Vertex> i = commentedStates.iterator(); i.hasNext();) {
            Vertex declaringState = i.next();
            if (declaringState.getDoAction() != null)
                t += declaringState.getDoAction() + "\n";
        }
        return t;
    }

    private Transition findTransition(Vertex state, String expr) {
        Transition transition = null;
        List<Transition> fromTransitions = chart.getTransitionsFrom(state, transitions);
        if (fromTransitions.isEmpty())
            return null;
        // Guards are ignored, and a later match overwrites an earlier one, so the last transition
        // whose event equals expr is returned.
        for (Iterator<Transition> i = fromTransitions.iterator(); i.hasNext();) {
            Transition candidate = i.next();
            if (candidate.getEvent().compareTo(expr) == 0) {
                transition = candidate;
            }
        }
        return transition;
    }

    /**
     * Process regions first, then advance the own state
     */
    public String processEvent(String expr) throws CodegenException {
        String result = "";
        boolean entryTransitionPresent = false;
        // Every region whose current state, or one of its ancestors, handles the event processes
        // it. If at least one does, this level does not act at all.
        if (currentState.hasRegions()) {
            for (Iterator<SubState> i = currentState.getRegions().iterator(); i.hasNext();) {
                SubState region = i.next();
                Simulator regionEngine = regionSimulators.get(region);
                Vertex regionHandler = regionEngine.findStateHandling(expr, regionEngine.getCurrentState());
                if (regionHandler != null) {
                    entryTransitionPresent = true;
                    result += regionEngine.processEvent(expr);
                }
            }
        }
        if (!entryTransitionPresent) {
            Vertex handlerContainerState = findStateHandling(expr, currentState);
            // The do actions of the current state chain are added even when no state handles the
            // event.
            result += collectComments(currentState);
            if (handlerContainerState != null) {
                // Not null here, because findStateHandling found a transition on this same state.
                Transition transition = findTransition(handlerContainerState, expr);
                debugLog("Target State is " + chart.findAnyNodeByName(transition.getTargetId()).getName());
                // An inner transition only emits its action; no state is exited or entered and the
                // current state does not change.
                if (transition.isInner())
                    {
                    if (transition.hasAction()) {
                        result += transition.getAction() + "\n";
                    }
                } else {
                    StateRoute route = new StateRoute(transition, chart);
                    for (Iterator<Vertex> i = route.iterator(); i.hasNext();) {
                        Vertex state = i.next();
                        // Tells the exits on the way up apart from the entries on the way down.
                        boolean crossingTargetSiblingBorder = route.hasReachedTarget();
                        // The transition action is added when the route stands at the target,
                        // which puts it after the exits emitted so far.
                        if (route.isAtTarget())
                        {
                            if (transition.hasAction())
                            {
                                result += transition.getAction() + "\n";
                            }
                        }
                        if (chart.getRoot().isRoot(state))
                            continue;
                        // The branches are tested in this order, so a first state that is
                        // composite is only exited. That exit recurses through its active
                        // descendants before its own exit action.
                        if (route.isAtFirst() && state.isComposite()) {
                            result += exitStateWithin(state, chart);
                        }
                        else
                        if (route.isAtFirst() && state.hasRegions())
                        {
                            for (SubState subRegion : state.getRegions())
                            	result += regionSimulators.get(subRegion).exitRegion(subRegion);
                        }
                        else
                        if (route.isAtLast() && state.hasRegions()) {
                            currentState = state;
                            updateStateVar(state.getContainer().getName(), state);
                            debugLog("New innermost state is " + state.getName());
                            if (state.getEntryAction() != null)
                                result += state.getEntryAction() + "\n";
                            for (Iterator<SubState> j = state.getRegions().iterator(); j.hasNext();) {
                                SubState subRegion = j.next();
                                result += regionSimulators.get(subRegion).enterRegion(subRegion, state);
                            }
                        }
                        else
                        if (route.isAtLast() && state.isComposite()) {
                            updateStateVar(state.getContainer().getName(), state);
                            result += enterTarget(state, chart);
                        }
                        else
                        if (crossingTargetSiblingBorder && route.isAtTarget()) {
                            // target reached while crossing the border: nothing to do
                        }
                        else
                        if (crossingTargetSiblingBorder) {
                            // Intermediate states passed on the way down are entered one level at
                            // a time.
                            result += enterState(state);
                        }
                        else {
                            // The remaining states are being left on the way up.
                            result += exitToParent(state);
                        }
                    }
                }
            }
        }
        return result;
    }


    private Vertex findStateHandling(String expr, Vertex node) {
        boolean moreStates = true;
        Vertex currentState = node;
        Vertex handlerContainerState = null;
        do {
            Transition trans = findTransition(currentState, expr);
            if (trans != null) {
                handlerContainerState = currentState;
                moreStates = false;
            }
            else {
                // The vertex named "root" is never checked. For A1 inside A inside root, the
                // search checks A1, then A, then stops and returns null if neither matches.
                if (currentState.getContainer().getName().compareTo("root") != 0) {
                    currentState = currentState.getContainer();
                }
                else
                    moreStates = false;
            }
        } while (moreStates);
        return handlerContainerState;
    }

    public List<Transition> getTransitionsFrom(Vertex state) {
        List<Transition> list = new ArrayList<Transition>();
        for (Iterator<Transition> i = transitions.iterator(); i.hasNext();) {
            Transition transition = i.next();
            // A transition is matched by comparing its source reference with the state's label.
            if (transition.getSourceRef().compareTo(state.getLabel())== 0)
                list.add(transition);
        }
        return list;
    }


  public String enterState(Vertex s) {
      String text = "";
      // The entered state becomes the innermost state and is recorded as its container's active
      // child.
      currentState = s;
      updateStateVar(s.getContainer().getName(), currentState);
      debugLog("New innermost state is " + currentState.getName());
      if (currentState.getEntryAction() != null)
          text += currentState.getEntryAction() + "\n";
      return text;
  }

  /** Enters the given region of a state.
   *
   * @param region : region to enter
   * @param state : state that owns the region
   * @return generated text
   */
  public String enterRegion(SubState region,Vertex state) throws CodegenException {
       String text = "";

       Vertex rootInitialTarget;
       // A flat (history) region resumes the vertex stored under "root". Any other region enters
       // the root's default via choice resolution.
       if (region.getRoot().getRoot().isFlat())
           rootInitialTarget = getStateVar("root");
       else {
           rootInitialTarget = region.resolveChoice(region.getRoot().getRoot());
       }
       Transition transition = region.findParentTransition(rootInitialTarget);
       // The action of the transition that leads into the target is emitted before the entry
       // actions.
       if (transition.getAction() != null){
          text += transition.getAction() + "\n";
       }
       updateStateVar("root", rootInitialTarget); // see processEvent ()
       text += enterTarget(rootInitialTarget, region);
       return text;
  }

  public String enterTarget(Vertex s, DiagramModel diagram) throws CodegenException {
         String text = "";
          if (s.isComposite()) {
              // A flat (history) composite resumes the child remembered under its own name. Its
              // entry action comes before the child's text.
              if (s.isFlat()) {
                  Vertex illie = getStateVar(s.getName());
                  String targetText = enterTarget(illie, diagram);
                  if (s.getEntryAction() != null) {
                      text = s.getEntryAction() + "\n" + targetText + "\n";
                  } else {
                      text = targetText + "\n";
                  }
              } else {
                  // The default child is resolved and its initial transition's action emitted,
                  // then the child is recorded and entered. Entering A with default A1 gives
                  // "init\nentryA\nentryA1\n".
                  Vertex illie = diagram.resolveChoice(s);
                  Transition sfx = diagram.findParentTransition(illie);
                  String sfxText = sfx.getAction();
                  if (sfxText != null)
                      text += sfxText + "\n";
                  updateStateVar(s.getName(), illie);
                  String targetText = enterTarget(illie, diagram);
                  if (s.getEntryAction() != null) {
                      text += s.getEntryAction() + "\n" + targetText;
                  } else {
                      text += targetText + "\n";
                  }
              }
          } else {
              // A leaf becomes the innermost state and its container's active child.
              currentState = s;
              updateStateVar(s.getContainer().getName(), currentState);
              debugLog("New innermost state is " + currentState.getName());
              if (currentState.getEntryAction() != null)
                   text += currentState.getEntryAction() + "\n";
          }
          return text;
    }

  public String exitRegion(SubState region) {
      String text = "";
      // Exits the whole active chain recorded under "root", deepest state first.
      text += exitStateWithin(getStateVar("root"), region);
      // A history region keeps its "root" entry so that re-entry resumes it; any other region
      // resets it to the default.
      if(region.getRoot().getRoot().isFlat())
          debugLog("::performExit from " + region.getRegionName() + " which is a Histroy State");
      else
          updateStateVar("root", chart.findTargetOf(region.getRoot().getRoot()));
      return text;
  }

  public String exitStateWithin(Vertex state, DiagramModel chart) {
      String text = "";
      if (state.isComposite()) {
          // Recursing into the active child before adding this state's exit action makes exits run
          // deepest first. With A active at A1 the text is "exitA1\nexitA\n".
          String targetText = exitStateWithin(getStateVar(state.getName()), chart);
          text += targetText;
          if (state.isFlat())
              debugLog("::performExit from " + state.getName() + " which is a Histroy State");
          else {
              // Resetting the variable to the default target means a non-history composite starts
              // from its default on its next entry.
              Vertex s_target = chart.findTargetOf(state);
              updateStateVar(state.getName(), s_target);
          }
      }
      if (state.getExitAction() != null) {
          text += state.getExitAction() + "\n";
      }
      return text;
  }

  /**
   * exiting a simple state
   * @param state
   * @return generated text
   */
  public String exitToParent(Vertex state) {
      String text = "";
      // A history container keeps its recorded child; any other container is reset to its default
      // target.
      if (state.getContainer().isFlat()) {
          debugLog("::performExit from " + state.getName() + " which is a Histroy State");
      }
      else {
          Vertex s_target = chart.findTargetOf(state.getContainer());
          updateStateVar(state.getContainer().getName(), s_target);
      }
      if (state.getExitAction() != null)
          text += state.getExitAction() + "\n";

      return text;
  }

    private boolean containsStateNamed(Vertex state, Vertex handler) {
        // Compares labels of the children of the state's container, with getChildren asked for
        // true.
        List<Vertex> children = model.getChildren(state.getContainer(), true);
        for (Iterator<Vertex> i = children.iterator(); i.hasNext();) {
            Vertex child = i.next();
            if (child.getLabel().compareTo(handler.getLabel())== 0)
                return true;
        }
        return false;
    }
    private void debugLog(String msg) {
        CodegenConfig config = CodegenConfig.getInstance();
        // Prints only when isSilent() returns true.
        if (config.isSilent())
            System.out.println(msg);
    }
}
