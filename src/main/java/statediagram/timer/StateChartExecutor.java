/*
 * Simulates a state diagram model by tracking which child is current in each container and which
 * leaf states are active. run binds the model, walks the diagram twice to seed StateVariables and
 * the active-state set, and returns the model's generated code; it must come first, because the
 * model field is null until then. processEvent then descends from the root, regions before
 * children, to the deepest current state with a transition for the event. getEnabledEdges walks
 * that transition's route and appends exit, transition and entry actions to output, while
 * enterState and exitState recurse and update the shared variables and active set.
 */
package statediagram.timer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import codegen.CodegenException;
import statediagram.generator.StateRoute;
import statediagram.model.Choice;
import statediagram.model.DiagramModel;
import statediagram.model.DiagramModel.EscapeMode;
import statediagram.model.DiagramModel.ResolveMode;
import statediagram.model.PathStep;
import statediagram.model.SubState;
import statediagram.model.Transition;
import statediagram.model.TransitionList;
import statediagram.model.Vertex;
import statediagram.traversal.TransitionVisitor;
import statediagram.traversal.TreeWalker;

public class StateChartExecutor {

    /**
     * Maps a container name (a state, a region, or "root") to the child currently selected in it;
     * fireFromState descends only into that child, and exitState uses it to find what to leave.
     */
    private StateVariables variables = null;
    /**
     * Leaf states that are currently active; enterSimpleState adds to it only on the last route
     * step, and both exit helpers remove from it.
     */
    private StateSet activeStates = null;
    private DiagramModel model = null;
    /**
     * Action code collected for the current run or event. It is reset at the start of run and
     * processEvent; the helpers build local strings that their callers append here.
     */
    private String output = "";
    /**
     * Nesting counter raised on each fireFromState call and around each enterState; it is only
     * forwarded to updateVariable.
     */
    private int depth = 0;


    /**
     * Transitions fired by the latest processEvent; cleared there, and getFiredTransitions hands
     * out this live set rather than a copy.
     */
    Set<PendingTransition> firedTransitions = new HashSet<PendingTransition>();

    /**
     * Returns a new StateSet so callers cannot change the executor's set, although the Vertex
     * objects inside are shared.
     */
    public StateSet getActiveStates() {
        return new StateSet(activeStates);
    }

    public StateChartExecutor() {
        variables = new StateVariables();
        activeStates = new StateSet();
    }

    /**
     * Gives an independent copy for trying events: the active set and variables are rebuilt in new
     * containers, the model is shared, and firedTransitions starts empty.
     */
    public StateChartExecutor(StateChartExecutor exe) {
        activeStates = new StateSet(exe.activeStates);
        variables = new StateVariables(exe.variables);
        this.model = exe.model;
        this.output = exe.output;
        this.depth = exe.depth;
    }

    public Set<PendingTransition> getFiredTransitions() {
        return firedTransitions;
    }

    /**
     * The order follows HashSet iteration, so it is unspecified.
     */
    public List<String> getActiveStateNames() {
        List<String> names = new ArrayList<String>();
        for (Vertex state : getActiveStates().getStates()) {
            names.add(state.getName());
        }
        return names;
    }

    /**
     * Resolves every non-initial transition of the top model once, then for each active state and
     * each of its ancestors asks that vertex's owning model which of those transitions belong to
     * it. A transition found twice, for example through two active states in one parallel state,
     * is kept once at its first position, using the list's equals check.
     */
    public List<Transition> collectEnabledEdges(ResolveMode resolveMode) throws CodegenException {

        List<Transition> allTransitions = model.resolveNonInitTransitions(model.getTransitions().getTransitions(),
                EscapeMode.NOT_ESCAPEESCAPE_QUOTATION_MARKS, resolveMode, true);

        List<Transition> out = new ArrayList<Transition>();

        for (Vertex activeState : getAllStates()) {
            // This local shadows the field, because a vertex inside a region is owned by that
            // region's model, not the top one.
            DiagramModel model = this.model.findOwningModel(activeState);

            List<Transition> list = model.collectTransitions(activeState, allTransitions, null);

            for (Transition t : list) {
                if (out.contains(t))
                    continue;
                out.add(t);
            }
        }
        return out;
    }

    /**
     * Active states plus every ancestor found by collectParentStates; the set merges shared
     * ancestors, so two active states in sibling regions yield their common parent once.
     */
    public Set<Vertex> getAllStates() throws CodegenException {

        Set<Vertex> list = new HashSet<Vertex>();
        for (Vertex v : activeStates.getStates()) {
            list.add(v);
            list.addAll(collectParentStates(v));
        }
        return list;
    }

    /**
     * Climbs containers recursively, and the container must not be null. A container named "root"
     * marks the top of a sub-model, so the top model's SubStates are searched for one whose nodes
     * include v, and the climb continues from that SubState's region vertex. Otherwise the
     * container itself is added and the climb continues from it.
     */
    private Set<Vertex> collectParentStates(Vertex v) {

        Vertex c = v.getContainer();
        Set<Vertex> list = new HashSet<Vertex>();
        if (c.getName().equals("root")) {
            for (SubState st : this.model.getStates()) {
                List<Vertex> all = st.getAllNodes(false);
                if (all.contains(v)) {
                    list.add(st.getRegion());
                    list.addAll(collectParentStates(st.getRegion()));
                }
            }
        } else {
            list.add(c);
            list.addAll(collectParentStates(c));
        }

        return list;
    }

    /**
     * The first walk stores the resolved initial child of the root, of each composite and of each
     * PathStep in variables; the second walk fills activeStates. The log call discards its text,
     * so the variables dump has no effect.
     */
    public String run(Vertex diagramModel, DiagramModel model) throws CodegenException {
        this.model = model;

        this.output = "";

        StateVarVisitor stateVRst = new StateVarVisitor();
        TreeWalker stateTW = new TreeWalker(stateVRst);
        stateTW.traverse(diagramModel, model);

        ActiveStateVisitor activeVRst = new ActiveStateVisitor();
        TreeWalker aSTW = new TreeWalker(activeVRst);
        aSTW.traverse(diagramModel, model);

        log(variables.toString());

        return (model.generateCode(model.getRoot().getRoot(), model,0, "@@@"));
    }

    /**
     * Returns only the actions this event produced, or an empty string when no transition fires.
     */
    public String processEvent(String event) throws CodegenException {
        this.output = "";
        this.firedTransitions.clear();

        fireFromState(event, model.getRoot().getRoot());

        return output;
    }

    /*
     * Find possible and enabled events and perform them
     * return true if Event was fired
     * return false otherwise
     */

    private boolean fireFromState(String eventName, Vertex startState) throws CodegenException {
        // handled is ORed across regions and nested calls; once it is true, callers up the chain
        // return without trying their own transitions.
        boolean handled = false;

        depth++;
        // Every region is offered the event, even after one has handled it, because the loop does
        // not stop early; if any region handles it, the parent's own children are not tried, so
        // inner transitions win.
        if (startState.hasRegions()) {
            for (SubState region : startState.getRegions()) {
                handled |= fireFromState(eventName, new PathStep(region, region.getRoot().getRoot()));
            }
        }

        if (handled) {
            return handled;
        }

        String containerName;
        // Among the children, only the one stored as current for this container is considered, and
        // initial pseudo-states are skipped. A container with no variable entry would make
        // getVariable return null and the equals call fail.
        for (Vertex v : startState.getChildren()) {
            if (v.isInitial())
                continue;

            containerName = startState.getName();
            if (!variables.getVariable(containerName).equals(v))
                continue;
            // The do action is emitted whenever the event reaches the current state, before any
            // transition is looked up, even if nothing fires.
            if (v.hasDoAction()) {
                output += v.getDoAction() + "\n";
            }

            // Nested states are tried before this state so that the deepest matching transition
            // wins.
            if (v.hasRegions() || v.isComposite()) {
                handled |= fireFromState(eventName, v);
                if (handled)
                    return true;
            }

            log("At State " + v.getName());

            // findTransition returns non-null only when v itself owns a matching edge; the first
            // transition found ends this call.
            PendingTransition pt = findTransition(eventName, v, model.findOwningModel(v));
            if (pt != null) {
                log("Processing possbile at state " + v + " :" + ((pt != null) ? "yes" : "no"));
                firedTransitions.add(pt);
                getEnabledEdges(pt);
                return true;
            }
        }

        return handled;
    }

    /**
     * Executes pt. An inner transition emits only its action, with no exit or entry. Otherwise
     * each route step is classed by the route's position flags, in this order: a first step that
     * is composite or has regions gets a deep exit; a last step with regions or sub-states gets
     * its container variable set and a deep entry; a step where both hasReachedTarget and
     * isAtTarget hold emits nothing; and every other step is entered if the target was already
     * reached and exited if not.
     */
    private void getEnabledEdges(PendingTransition pt) throws CodegenException {

        log("Performing state transition from source=" + pt.sourceState.getName() + " to target="
                + pt.targetState.getName());

        if (pt.edge.isInner()) {
            if (pt.edge.hasAction()) {
                output += pt.edge.getAction() + "\n";
            }
        } else {
            for (Vertex step : pt.route) {

                // Captured before the checks below so that every branch sees the same value for
                // this step.
                boolean isAtTarget = pt.route.hasReachedTarget();

                // The transition's action is emitted at the target step, ahead of that step's
                // entry code, even when the step is the model root.
                if (pt.route.isAtTarget() && pt.edge.hasAction()) {
                    output += pt.edge.getAction() + "\n";
                }

                if (pt.model.getRoot().isRoot(step))
                    continue;

                if (pt.route.isAtFirst() && step.isComposite()) {
                    log("- Performing deep exit of state with substate (state = " + step.getName());
                    output += exitState(step, pt);
                } else if (pt.route.isAtFirst() && step.hasRegions()) {
                    // Exit of all regions
                    log("- Performing exit of a region (state containing regions = " + step.getName() + ")");
                    output += exitState(step, pt);
                } else if (pt.route.isAtLast() && step.hasRegions()) {
                    // The container variable points to the new state before enterState runs, so
                    // its recursion sees it.
                    variables.updateVariable(step.getContainer().getName(), step, pt.model, depth);
                    log("- Performing entry into a state with regions (" + step + ")");
                    output += enterState(step, pt);
                } else if (pt.route.isAtLast() && step.isComposite()) {
                    log("- Performing deep entry into a state with sub-states (state = " + step.getName() + ")");
                    variables.updateVariable(step.getContainer().getName(), step, pt.model, depth);
                    output += enterState(step, pt);
                } else if (isAtTarget && pt.route.isAtTarget()) {
                } else { // Enter and leave normal states
                    if (isAtTarget) {
                        log("- Performing entry into a normal state (state = " + step.getName() + ")");
                        output += enterSimpleState(step, pt);
                    } else {
                        log("- Performing exit of a normal state (state = " + step.getName() + ")");
                        output += exitSimpleState(step, pt);
                    }
                }

            }
        }

        log("Executed code is: \n" + output);
    }

    /**
     * Enters step and everything below it, and returns the actions. A flat composite emits its
     * entry action, then re-enters the child already stored under its name in variables. Other
     * composites resolve their initial child through any choice, emit the entry action and then
     * the choice or initial-transition actions, store the child and recurse. A state with regions
     * emits its entry action and enters each region's root through a PathStep. Anything else is
     * entered as a simple state.
     */
    private String enterState(Vertex step, PendingTransition pt) throws CodegenException {
        String output = "";

        depth++;

        if (step.isComposite()) {

            if (step.isFlat()) { // Enter history state
                log("State has substate");

                if (step.hasEntryAction()) {
                    output = step.getEntryAction() + "\n";
                }

                output += enterState(variables.getVariable(step.getName()), pt);
            } else {

                Vertex resolvedStep = pt.model.resolveChoice(step);

                String choiceActions = "";
                // A choice as initial target contributes the actions picked by choiceEntryActions;
                // otherwise the initial transition into resolvedStep must exist, because its
                // action is read without a null check.
                if (pt.model.findInitialTarget(step) instanceof Choice) {
                    choiceActions = choiceEntryActions(step, pt);
                } else {
                    Transition t = pt.model.findParentTransition(resolvedStep);
                    if (t.hasAction()) {
                        choiceActions = t.getAction() + "\n";
                    }
                }

                if (step.hasEntryAction()) {
                    output = output + step.getEntryAction() + "\n";
                }

                output = output + choiceActions;

                variables.updateVariable(step.getName(), resolvedStep, pt.model, depth);
                output = output + enterState(resolvedStep, pt);
            }
        } else {

            if (step.hasRegions()) {
                // Enter all regions
                if (step.hasEntryAction())
                    output += step.getEntryAction() + "\n";

                for (SubState region : step.getRegions()) {
                    log("Performing entry into a region " + region.getRegionName());
                    // Each region gets its own copy with the region as model, so variable updates
                    // inside it use the region name, while the outer pt keeps its model for later
                    // route steps.
                    PendingTransition newPt = new PendingTransition(pt);
                    newPt.setModel(region);
                    output += enterState(new PathStep(region, region.getRoot().getRoot()), newPt);
                }
            } else {
                output += enterSimpleState(step, pt);
            }
        }
        depth--;
        return output;
    }

    /**
     * Collects the actions of the choice's path: first the transition named by the choice's first
     * action entry, then every outgoing transition whose guard is exactly "else". Returns empty
     * when there is no choice or it has no actions; each looked-up name must match a transition,
     * because the result is used without a null check.
     */
    private String choiceEntryActions(Vertex step, PendingTransition pt) {
        String output = "";

        Choice choice = (Choice) pt.model.findInitialTarget(step);
        if (choice == null)
            return output;

        if (choice.getActions().isEmpty())
            return output;

        String first = choice.getActions().get(0);
        List<String> events = choice.getOutgoing();

        TransitionList tl = pt.model.getTransitions();
        Transition t = tl.findTransition(first);
        if (t.hasAction()) {
            output += t.getAction() + "\n";
        }

        for (String event : events) {
            t = tl.findTransition(event);
            if (t.hasGuard()) {
                if (t.getGuard().equals("else")) {
                    if (t.hasAction()) {
                        output += t.getAction() + "\n";
                    }
                }
            }
        }
        return output;
    }

    /**
     * Marks step as its container's current child; through pt.model, StateVariables stores a child
     * of "root" under the region name when pt.model is a region. Only the final route step joins
     * activeStates, so passing through a state leaves the set unchanged.
     */
    private String enterSimpleState(Vertex step, PendingTransition pt) {
        String output = "";

        log("performEntry");

        variables.updateVariable(step.getContainer().getName(), step, pt.model, depth);

        log("New innermost state is " + step.getName());
        if (pt.route.isAtLast()) {
            activeStates.addState(step);
        }

        if (step.hasEntryAction())
            output += step.getEntryAction() + "\n";

        return output;
    }


    /**
     * Leaves a simple state: drops it from activeStates and, unless it is flat, resets its
     * container's variable to findTargetOf(container); a flat state leaves the variable pointing
     * at it. Its exit action, if not null, is the only output.
     */
    private String exitSimpleState(Vertex step, PendingTransition pt) {
        String output = "";

        activeStates.removeState(step);

        if (step.isFlat()) {
            log("::performExit from " + step.getName() + " which is a Histroy State");
            
        } else {
            Vertex newState = pt.model.findTargetOf(step.getContainer());
            
            variables.updateVariable(step.getContainer().getName(), newState, pt.model, depth);
        }

        if (step.getExitAction() != null) {
            output = step.getExitAction() + "\n";
        }

        return output;
    }

    /**
     * Deep exit: for a composite it first exits the child stored as current under its name, so
     * inner exit actions come before its own, then resets that variable unless the state is flat.
     * For a state with regions it exits each region's root with a region-bound copy of pt. Its own
     * exit action always comes last.
     */
    private String exitState(Vertex step, PendingTransition pt) {
        String output = "";

        activeStates.removeState(step);

        if (step.isComposite()) {

            output += exitState(variables.getVariable(step.getName()), pt);

            if (step.isFlat()) {
                log(":::performExit from " + step.getName() + " which is a Histroy State");
            } else {
                Vertex newState = pt.model.findTargetOf(step);
                variables.updateVariable(step.getName(), newState, pt.model, depth);
            }
        } else if (step.hasRegions()) {
            for (SubState region : step.getRegions()) {
                PendingTransition newPt = new PendingTransition(pt);
                newPt.setModel(region);
                output += exitState(new PathStep(region, region.getRoot().getRoot()), newPt);
            }
        }

        if (step.hasExitAction()) {
            output += step.getExitAction() + "\n";
        }
        return output;
    }

    /**
     * If no source owns the event, the search is retried with "[else]" appended, so event "go"
     * becomes "go[else]". A PendingTransition is built only when the owning vertex is v itself; a
     * match on an ancestor yields null here and is handled when fireFromState reaches that
     * ancestor.
     */
    private PendingTransition findTransition(String event, Vertex v, DiagramModel model) {
        PendingTransition oPt = null;
        Transition edge;
        Vertex sourceState = null;
        StateRoute route;
        String name = new String(event);

        sourceState = resolveSourceState(name, v, model);
        if (sourceState == null) {
            name += "[else]";
            sourceState = resolveSourceState(name, v, model);
        }

        if (sourceState != null && sourceState.equals(v)) {
            edge = findEdge(model, sourceState, name);
            route = new StateRoute(edge, model);
            log("Route to target: " + route);
            oPt = new PendingTransition(sourceState, model.findAnyNodeByName(edge.getTarget()), route, edge, model);
        }

        return oPt;
    }

    /**
     * Walks from v up through its containers until a vertex has an edge with this event name, and
     * returns that vertex. The walk stops and returns null at a vertex whose container is named
     * "root" or is a PathStep, so it never leaves the current region or sub-model.
     */
    private Vertex resolveSourceState(String name, Vertex v, DiagramModel model) {
        boolean bContinue = true;
        Vertex sourceState = null;

        do {
            if (findEdge(model, v, name) != null) {
                sourceState = v;
                bContinue = false;
            } else {
                if (v.getContainer().getName().compareTo("root") == 0 ||
                        v.getContainer() instanceof PathStep) {
                    bContinue = false;
                } else {
                    v = v.getContainer();
                }
            }
        } while (bContinue);
        return sourceState;
    }

    /**
     * Resolves the model's transitions afresh on each call, keeps those leaving v, and returns the
     * one whose event equals name exactly. If several match, the last in list order wins; null
     * means none matched.
     */
    private Transition findEdge(DiagramModel model, Vertex v, String name) {
        Transition edge = null;

        List<Transition> allTransitions = model.resolveNonInitTransitions(model.getTransitions().getTransitions(),
                EscapeMode.NOT_ESCAPEESCAPE_QUOTATION_MARKS, ResolveMode.RESOLVE_TRANS2_CHOICES, false);
        assert (allTransitions != null);

        List<Transition> list = model.getTransitionsFrom(v, allTransitions);
        if (list.isEmpty())
            return null;

        for (Transition t : list) {
            if ((t.getEvent().compareTo(name) == 0))
                edge = t;
        }
        return edge;
    }

    /**
     * Seeds variables during run: "root" gets the model root's resolved initial child, and each
     * composite or PathStep gets its own resolved initial child under its name. It returns true
     * for every vertex.
     */
    private class StateVarVisitor implements TransitionVisitor {

        @Override
        public boolean visitTransition(Vertex step, DiagramModel model) throws CodegenException {

            boolean isStep = step instanceof PathStep;

            if (step.getName().equals("root")) {
                StateChartExecutor.this.variables.setVariable("root", model.resolveChoice(model.getRoot().getRoot()));
            } else if (step.isComposite() || isStep) {
                StateChartExecutor.this.variables.setVariable(step.getName(), model.resolveChoice(step));
            }

            return true;
        }

    }

    /**
     * Seeds activeStates during run and returns whether the vertex counts as initially active.
     * Root and PathSteps always count, and a PathStep adds its resolved vertex unless that vertex
     * has regions. Composite and normal states count only when they are their container's resolved
     * initial child, and a composite adds its resolved child rather than itself. A state with
     * regions is checked against its container's owning model and is never added itself.
     */
    public class ActiveStateVisitor implements TransitionVisitor {

        @Override
        public boolean visitTransition(Vertex step, DiagramModel model) throws CodegenException {

            boolean isStep = step instanceof PathStep;
            boolean flag = false;

            if (step.getName().equals("root")) {
                flag = true;
            } else if (step.isComposite() && !isStep) {
                if (model.resolveChoice(step.getContainer()).equals(step)) {
                    activeStates.addState(model.resolveChoice(step));
                    flag = true;
                } else {
                    flag = false;
                }
            } else if (isStep) {
                flag = true;

                Vertex rStep = model.resolveChoice(step);

                if (rStep.hasRegions() == false)
                    activeStates.addState(rStep);
            } else if (step.hasRegions() == false) // Normal state
            {
                if (model.resolveChoice(step.getContainer()).equals(step)) {
                    activeStates.addState(step);
                    flag = true;
                } else {
                    flag = false;
                }
            } else if (step.hasRegions()) {

                DiagramModel subModel = StateChartExecutor.this.model.findOwningModel(step.getContainer());

                if (subModel.resolveChoice(step.getContainer()).equals(step)) {
                    flag = true;
                } else {
                    flag = false;
                }
            }

            return flag;
        }
    }

    /**
     * Bundles what getEnabledEdges needs for one fired transition; model is where steps are
     * resolved and variables updated. The copy constructor shares every reference, including the
     * route, and is used with setModel to rebind a copy to a region.
     */
    public class PendingTransition {

        public Vertex sourceState;
        public Vertex targetState;
        public Transition edge;
        public StateRoute route;
        public DiagramModel model;

        PendingTransition(Vertex sourceState, Vertex targetState, StateRoute route, Transition edge, DiagramModel model) {
            this.sourceState = sourceState;
            this.targetState = targetState;
            this.route = route;
            this.edge = edge;
            this.model = model;
        }

        PendingTransition(PendingTransition pt) {
            this.sourceState = pt.sourceState;
            this.targetState = pt.targetState;
            this.route = pt.route;
            this.edge = pt.edge;
            this.model = pt.model;
        }

        void setModel(DiagramModel model) {
            this.model = model;
        }
    }

    /**
     * Discards its message, so every log call in this class has no effect.
     */
    void log(String msg) {
    }

}
