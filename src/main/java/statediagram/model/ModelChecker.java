/*
 * Validates a DiagramModel before code generation by running groups of structural checks, chosen
 * by CheckKind, over its states, transitions and choices. runChecks is the usual entry point: it
 * may turn off hierarchy checks for certain target languages, clears the shared output buffer,
 * calls runRobustnessTests and prints either the gathered messages or the failure text, returning
 * an error code. Each check appends lines to output for hints and throws CodegenException for
 * errors that stop the run. runRobustnessTests puts the gathered output ahead of a thrown
 * CodegenException's message. Border rules are checked both by depth comparison in
 * checkTransitions and by a BorderVisitor driven through a TreeWalker.
 */
package statediagram.model;

import codegen.CodegenConfig;
import codegen.CodegenException;
import statediagram.state.index.TransitionMap;
import statediagram.traversal.TransitionVisitor;
import statediagram.traversal.TreeWalker;
import statediagram.transitions.TransitionCollector;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Model checking class to detect obvious UML or model errors in front of
 * generating code.
 * 
 */
public class ModelChecker {

    /**
     * Checked model; runRobustnessTests also removes transitions from it, so running a check can
     * change the model.
     */
    private DiagramModel model;

    /**
     * Message buffer built up by appendLine; runChecks resets it, but a direct call to
     * runRobustnessTests keeps whatever an earlier call on the same checker left.
     */
    private String output = "";

    /**
     * Once set, it stays set for the life of the checker, since no method clears it; it gates the
     * depth rules in checkTransitions and the whole of checkInnerTransitions.
     */
    private boolean hierarchyDisabled = false;

    public ModelChecker(DiagramModel model) {
        this.model = model;
    }

    /**
     * Every call ends the text with a newline, so each message becomes its own line in the printed
     * report.
     */
    private void appendLine(String line) {
        output += line + "\n";
    }

    public void disableHierarchy() {
        hierarchyDisabled = true;
    }

    private void clearOutput() {
        output = "";
    }

    /**
     * Returns 0 when all selected checks pass, the exception's code for a CodegenException, and 1
     * for any other exception; the report is printed in every case.
     */
    public int runChecks(CheckKind what) {
        // The flag is set here before any check runs, so checkTransitions and
        // checkInnerTransitions already see it during this run.
        if (CodegenConfig.getInstance().getLanguage() == CodegenConfig.Language.CX ||
                CodegenConfig.getInstance().getLanguage() == CodegenConfig.Language.CPPX ||
                CodegenConfig.getInstance().getLanguage() == CodegenConfig.Language.JAVA) {
            // Hierarchy checks are skipped for these languages
            disableHierarchy();
        }
        int returnValue = 0;
        String message = "";

        // Prepare dstructure for messaging
        clearOutput();

        try {
            message = runRobustnessTests(what);
        } catch (CodegenException e) {
            // The message of this exception already holds the gathered output, because
            // runRobustnessTests rethrows with it prepended.
            returnValue = e.getCode();
            message = e.getMessage();
        } catch (Exception se) {
            returnValue = 1;
            // Here message is still empty, since runRobustnessTests threw before returning, so
            // only the exception text is printed.
            message += se.getMessage();
        }
        System.out.print(message);
        return returnValue;
    }

    /**
     * Counts only the vertices in the given list that are flagged initial; children of composites
     * are not searched.
     */
    private int countDefaultStates(List<Vertex> list) {
        int result = 0;

        for (Vertex v : list) {
            if (v.isInitial()) {
                result++;
            }
        }
        return result;
    }

    /**
     * For each state other than initial and final ones, builds a TransitionMap of the transitions
     * leaving it, constructed from the parent's map when nested, then judges each event's list by
     * counting unguarded transitions per source depth. Two unguarded ones at the same depth throw
     * E1029. If unguarded ones appear at fewer depths than the list has transitions, an E1028 line
     * is added. Unguarded ones at two or more depths give M1027. Example: event "go" with guards
     * "x>0", "x<0" and none, all at depth 1, gives levels[1]=1 and countLevels=1 < 3, so E1028.
     */
    private void checkEventGuards(List<Vertex> importState, List<Transition> transitions, boolean isTop,
            TransitionMap parent) throws CodegenException {
        for (Vertex s : importState) {
            if (s.isInitial() || s.isFinal()) {
                continue;
            }
            TransitionMap tr = null;
            // Top-level states start from an empty map; that is why the first call may pass a null
            // parent.
            if (isTop) {
                tr = new TransitionMap();
            } else {
                tr = new TransitionMap(parent.getTransitionMap());
            }

            for (Transition t : transitions) {
                if (t.source.equals(s.getLabel())) {
                    tr.addTransition(t);
                }
            }
            for (String e : tr.getKeys()) {
                ArrayList<Transition> list = tr.getTransitionsFor(e);
                // Thirteen slots cover depths 0 to 12, indexed by computeDepth of each unguarded
                // transition's source.
                int[] levels = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
                for (Transition t : list) {
                    if (t.guard == null || t.guard.isEmpty()) {
                        int index = computeDepth(model.findNodeByName(t.getSource()));
                        levels[index]++;
                    }
                }
                int countLevels = 0;
                for (int i = 0; i < levels.length; i++) {
                    if (levels[i] >= 2) {
                        throw new CodegenException(

                                "E1029: Several transitions triggered from event '" + e + "' leave state " + s.getName()
                                        + " but have no guard defined -> check your design!",
                                1029);
                    }
                    if (levels[i] != 0) {
                        countLevels++;
                    }
                }
                if (countLevels >= 1 && countLevels < list.size()) {
                    String msg = "E1028: Transitions triggered from event '" + e + "' leave state " + s.getName()
                            + " but some have no guard defined -> check your design!";
                    appendLine(msg);
                }
                // If the configuration does not allow the same event on several hierarchy levels,
                // the message becomes a thrown error instead of a line in the report.
                if (countLevels >= 2) {
                    String msg = "M1027: Transitions of a child/parent (" + s.getName()
                            + ") are triggered by the same event '" + e
                            + "'. This might not a problem because transitions have higher priority if its source state is a substate of the source of the other transition. Make sure that this is what you want and the definition is unambiguous!";
                    if (!CodegenConfig.getInstance().isSameEventOnMultipleHierarchies()) {
                        throw new CodegenException(msg);
                    }
                    appendLine(msg);
                }
            }
            if (s.isComposite()) {
                // Recursion passes this state's map as parent, so the children's maps are built
                // from transitions gathered at this level.
                checkEventGuards(s.getChildren(), transitions, false, tr);
            }
        }
    }

    /**
     * Reports the source state of every transition that TransitionCollector.findPaths returns as
     * non-connected; only hint lines are added here, nothing is thrown.
     */
    private void checkReachability() throws CodegenException {
        TransitionCollector r = new TransitionCollector(model, true);
        List<Transition> nonConnectedTransitions = r.findPaths();

        for (Transition transition : nonConnectedTransitions) {
            Vertex vertex = model.findAnyNodeByName(transition.getSourceRef());
            appendLine("M1024: State " + vertex.getName() + " is not reachable -> check your design.");
        }
    }

    /**
     * An empty event prefix in the configuration turns this check off; transitions with a null
     * event are never reported.
     */
    private void checkEventNaming(List<Transition> transitions) throws CodegenException {
        CodegenConfig config = CodegenConfig.getInstance();
        for (Transition transition : transitions) {
            String prefix = config.getPrefixEvents();
            if (prefix.length() != 0) {
                if (transition.event != null && !transition.event.startsWith(prefix)) {
                    appendLine("M1035: Event " + transition.event + " violates naming conventions as defined in "
                            + "codegen.cfg");
                }
            }
        }
    }

    /**
     * Composite and simple states are matched against different configured prefixes; initial and
     * final vertices are never checked, and an empty prefix turns its rule off.
     */
    private void checkStateNaming(List<Vertex> states) throws CodegenException {
        CodegenConfig config = CodegenConfig.getInstance();
        for (Vertex v : states) {
            if (v.isFinal() || v.isInitial()) {
                continue;
            }
            if (v.isComposite()) {
                String prefix = config.getPrefixCompositeStates();
                if (prefix.length() != 0 && !v.getName().startsWith(prefix)) {
                    appendLine("M1034: Composite state " + v.getName() + " violates naming conventions as defined in "
                            + "codegen.cfg");
                }
            } else {
                String prefix = config.getPrefixSimpleStates();
                if (prefix.length() != 0 && !v.getName().startsWith(prefix)) {
                    appendLine("M1033: Simple state " + v.getName() + " violates naming conventions as defined in "
                            + "codegen.cfg");
                }

            }
        }
    }

    /**
     * Initial vertices are skipped, so several of them may share a name, while any other repeated
     * name, final states included, throws E2005 at the second occurrence.
     */
    private void checkUniqueStateNames(List<Vertex> states) throws CodegenException {
        List<String> names = new ArrayList();
        for (Vertex v : states) {
            if (v.isInitial()) {
                continue;
            }
            String state = v.getName();
            if (names.contains(state)) {
                throw new CodegenException("E2005: State name " + state + " is not unique. Check your statediagram.model!");
            }
            names.add(state);
        }
    }

    /**
     * A state counts as reachable if any transition targets its label, even a self-transition from
     * the state itself; composites are searched recursively so nested states are checked too.
     */
    private void checkReachableStates(List<Vertex> list, List<Transition> transitions) throws CodegenException {
        for (Vertex v : list) {
            if (v.isInitial()) {
                continue;
            }
            int count = 0;
            for (Transition transition : transitions) {
                if (transition.target.equals(v.getLabel())) {
                    count++;
                }
            }
            if (count == 0) {
                appendLine("M1032: State " + v.getName() + " is not reachable -> check your design.");
            }
            if (v.isComposite()) {
                checkReachableStates(v.getChildren(), transitions);
            }
        }
    }

    /**
     * Any transition whose source equals a final state's label throws E1022; the walk descends
     * into composites so nested final states are covered.
     */
    private void checkFinalStates(List<Vertex> states, List<Transition> transitions) throws CodegenException {
        for (Vertex state : states) {
            if (state.isFinal()) {
                // Final state -> must not have any outgoing transitions!
                for (Transition transition : transitions) {
                    if (transition.getSource().compareTo(state.getLabel()) == 0) {
                        throw new CodegenException("E1022: A final state cannot have any outgoing transitions",
                                1022);
                    }

                }
            }
            if (state.isComposite()) {
                checkFinalStates(state.getChildren(), transitions);
            }
        }

    }

    /**
     * An initial vertex must have exactly one outgoing transition and no incoming one: zero
     * outgoing, two outgoing, or any transition targeting it all throw E1003.
     */
    private void checkInitialStates(List<Vertex> states, List<Transition> transitions) throws CodegenException {
        for (Vertex vertex : states) {
            if (vertex.isInitial()) {
                int countOutgoing = 0;
                // Count outgoing transitions
                for (Transition transition : transitions) {
                    if (transition.getSource().compareTo(vertex.getLabel()) == 0) {
                        countOutgoing++;
                    }
                    // Check incoming
                    if (transition.getTargetId().compareTo(vertex.getLabel()) == 0) {
                        throw new CodegenException(
                                "E1003: An initial vertex can have at most one outgoing transition and no incoming transitions",
                                1003);
                    }
                }
                if (countOutgoing != 1) {
                    throw new CodegenException(
                            "E1003: An initial vertex can have at most one outgoing transition and no incoming transitions",
                            1003);
                }
            }
            if (vertex.isComposite()) {
                checkInitialStates(vertex.getChildren(), transitions);
            }
        }

    }

    /**
     * ONLY_TRANSITIONS runs the naming, depth, transition and border checks;
     * OTHER_THAN_TRANSITIONS runs the default, initial, final, choice, child-count and
     * connectivity checks; ALL runs both groups. CONNECTIVITY runs only checkReachability and is
     * not part of ALL.
     */
    public enum CheckKind {
        ONLY_TRANSITIONS, OTHER_THAN_TRANSITIONS, CONNECTIVITY, ALL
    }

    /**
     * Run all robustness checks:
     * - transition definitions must be complete (trigger, src, target)
     * - initial states must have exactly one outgoing transition
     * - initial states have no incoming transition
     * - choices must have one incoming and a list of guarded outcoming transitions
     * - if there are more than one transitions leaving a state the order has to be
     * determined by guards!
     * - the nesting depth is limited by the backend
     */
    public String runRobustnessTests(CheckKind what) throws Exception {
        try {
            if (what == CheckKind.ONLY_TRANSITIONS || what == CheckKind.ALL) {
                String verbose = "";
                // A SubState model is a sub-machine, so the header names its region instead of the
                // whole state machine.
                if (model instanceof SubState) {
                    verbose = "Starting robustness tests of sub-machine in region " + ((SubState) model).getRegionName()
                            + " ...";
                    appendLine(verbose);
                } else {
                    verbose = "Starting robustness tests of state machine ...";
                    appendLine(verbose);
                }
                appendLine("State names: .............. ");
                checkUniqueStateNames(model.getRoot().getAllStates());
                checkStateNames();

                appendLine("Machine hierarchy: ........ ");
                int height = checkNestingDepth();
                appendLine("Machine height = " + height);

                appendLine("Transitions: .............. ");
                // Check for transitions which are not connected to any state
                List<String> deleteTransitions = new ArrayList();
                for (Transition transition : model.getTransitions().getTransitions()) {
                    Vertex source = model.findNodeByName(transition.getSource());
                    Vertex target = model.findNodeByName(transition.getTargetId());
                    // Only transitions missing both endpoints are dropped; one with a single
                    // unknown endpoint stays and makes checkTransitionEndpoints throw E2008.
                    if (source == null && target == null) {
                        if (CodegenConfig.getInstance().isDebugOutput()) {
                            System.out.println(
                                    "Deleted a transtion from statediagram.model as it has no source and no target state associated.");
                        }
                        deleteTransitions.add(transition.getId());
                    }
                }
                for (String id : deleteTransitions) {
                    model.removeTransition(id);
                }

                // Endpoints are verified first, so the later transition checks only meet
                // transitions whose source and target both resolve to nodes.
                checkTransitionEndpoints();
                checkTransitions();
                checkChoiceToChoice();
                checkInnerTransitions();
                // The top-level call passes isTop as true, so the null parent map is never read.
                checkEventGuards(model.getRoot().getTopStates(), model.getTransitions().getTransitions(), true, null);
                checkStatechartBorders();
            }
            if (what == CheckKind.ALL || what == CheckKind.OTHER_THAN_TRANSITIONS) {
                appendLine("Default states: ........... ");
                // Default-state checking starts at the root vertex and recurses into every
                // composite below it.
                checkDefaultStates(model.getRoot().getRoot());

                checkInitialStates(model.getRoot().getTopStates(), model.getTransitions().getTransitions());

                appendLine("Final states: ............. ");
                checkFinalStates(model.getRoot().getTopStates(), model.getTransitions().getTransitions());
                appendLine("Choices: .................. ");
                checkChoices();
                appendLine("No. of children in composites: ... ");
                checkSubstateCount();
                appendLine("Connectivity of states: ...");
                checkReachableStates(model.getRoot().getTopStates(), model.getTransitions().getTransitions());
                checkDeadEnds(model.getRoot().getTopStates(), model.getTransitions().getTransitions());
            }
            if (what == CheckKind.CONNECTIVITY) {
                if (!model.hasChoiceDescendant(model.getRoot().getRoot())) {
                    // The reachability check is skipped if the model contains a choice
                    checkReachability();
                }
            }
        } catch (CodegenException e) {
            // The rethrown exception puts everything gathered so far ahead of the failure text; it
            // keeps the original code. Other exception types propagate without the gathered
            // output.
            throw new CodegenException(output + e.getMessage() + "\n", e.getCode());
        }

        return output;
    }

    /**
     * Counts, for each non-initial, non-final, non-composite vertex in the given list, the
     * transitions whose source reference equals its label; zero gives an M1054 hint. Only the list
     * passed in is scanned, with no recursion, and any exception is caught and printed, so this
     * check never stops the run.
     */
    private void checkDeadEnds(List<Vertex> vertexList, List<Transition> transitions) {
        try {
            for (Vertex v : vertexList) {
                if (v.isInitial() || v.isFinal() || v.isComposite()) {
                    continue;
                }
                int countOutgoing = 0;
                // Count outgoing transitions
                ArrayList<Transition> otransitions = new ArrayList();
                model.getTransitionsFrom(v, otransitions);
                for (Transition transition : transitions) {
                    if (transition.getSourceRef().equals(v.getLabel())) {
                        countOutgoing++;
                    }
                }
                if (countOutgoing == 0) {
                    appendLine("M1054: State " + v.getName()
                            + " has no outgoing transitions which indicates a dead end -> check your design.");
                }
            }
        } catch (Exception e) {
            System.out.println("Exception while sanity check for state dead ends.");
        }
    }

    /**
     * Looks only at top-level states, and adds the M1004 hint when a state has exactly two
     * children.
     */
    private void checkSubstateCount() {
        List<Vertex> list = model.getRoot().getTopStates();
        for (Vertex s : list) {
            if (!s.getChildren().isEmpty()) {
                if (s.getChildren().size() == 2) {
                    appendLine("M1004: Hint: State " + s.getName()
                            + " has only one substate. This does not make much sense. Reconsider your design!");
                }
            }
        }
    }

    /**
     * Check if choice has exactly one incoming transition and guarded
     * outgoing transitions with exactly one 'else' guard
     * 
     * @throws Exception in case of design / logic errors
     */
    private void checkChoices() throws CodegenException, Exception {
        for (Choice co : model.getRoot().getChoices()) {
            // The ids returned by getActions are treated as the choice's incoming transition ids.
            List<String> in = co.getActions();
            List<String> out = co.getOutgoing();
            String cs = "";
            if (co.getName() != null) {
                cs = co.getName();
            }
            // When multiple incoming transitions are allowed, the count is not checked here, but
            // at least one is still required below.
            if (!CodegenConfig.getInstance().isMultipleIncomingChoiceTransitions()) {
                if (in.size() != 1) {
                    throw new CodegenException("E1005: Not exactly one (0 or >1) incoming transition for a choice " + cs
                            + " state were found. Only one incoming transition is supported!",
                            1005);
                }
            }
            String incomingId;
            try {
                // On an empty list get(0) throws, which is turned into E1040 here; only this first
                // incoming transition's guard is examined.
                incomingId = in.get(0);
            } catch (Exception e) {
                throw new CodegenException(
                        "E1040: A choice " + cs + " must have at least one incoming transition. Error!",
                        1040);
            }
            Transition t = model.getTransitions().findTransition(incomingId);
            if (t == null) {
                throw new CodegenException(
                        "E1040: A choice " + cs + " must have at least one incoming transition. Error!",
                        1040);
            }
            String guard = t.getGuard();
            if (guard != null && guard.length() != 0) {
                String tmp = "M1036: Guards of transitions entering a choice are ignored.\n Place guards on the outgoing transitions. Check your design!";
                appendLine(tmp);
            }

            // Check for number of outgoings
            if (out.size() == 1) {
                String tmp = "M1006: There is a choice " + cs + " with just one outgoing transition. Check your design!";
                appendLine(tmp);
            } else if (out.size() == 0) {
                throw new CodegenException(
                        "E1007: There is a choice " + cs + " with no outgoing transition. This is not allowed.",
                        1007);
            }

            // Exactly one outgoing guard must equal "else", ignoring case: guards "x>0" and "Else"
            // pass, while two "else" guards or none throw E1009.
            int countElse = 0;

            // Iterate over all outgoings and check their guards
            for (String id : out) {
                t = model.getTransitions().findTransition(id);

                if (t.getGuard() != null) {
                    if (t.getGuard().length() == 0) {
                        throw new CodegenException(
                                "E1008: There is a transition leaving a choice without a guard. This is not allowed.",
                                1008);
                    } else if (t.getGuard().equalsIgnoreCase("else")) {
                        countElse++;
                    }
                } else {
                    throw new CodegenException(
                            "E1008: There is a transition leaving a choice without a guard. This is not allowed.",
                            1008);
                }
            }
            if (countElse != 1) {
                throw new CodegenException(
                        "E1009: A choice must have exactly one outgoing transition with an 'else' guard. Check your design!",
                        1009);
            }
        }
        // Naming hints for choices are added in a second pass, so they appear only after every
        // choice has passed the structural checks.
        CodegenConfig config = CodegenConfig.getInstance();
        for (Choice c : model.getRoot().getChoices()) {
            String prefix = config.getPrefixChoice();
            if (c.getName() == null) {
                if (prefix.length() != 0) {
                    appendLine("M1030: Choice state violates naming conventions as defined in " + "codegen.cfg"
                            + " -> no name defined");
                }
            } else if (prefix.length() != 0 && !c.getName().startsWith(prefix)) {
                appendLine("M1031: Choice state " + c.getName() + " violates naming conventions as defined in "
                        + "codegen.cfg");
            }
        }
    }

    /**
     * Cross check if all transitions start and end in known states
     * 
     * @throws CodegenException if a transition starts or ends in an unknown state
     */
    private void checkTransitionEndpoints() throws CodegenException {
        for (Transition t : model.getTransitions().getTransitions()) {
            Vertex src = model.findAnyNodeByName(t.getSource());
            Vertex trg = model.findAnyNodeByName(t.getTargetId());

            // The label only makes the message readable: event "go" with guard "x>0" gives
            // "go[x>0]".
            String label = "";
            if (t.hasEvent()) {
                label += t.getEvent();
            }
            if (t.hasGuard()) {
                label += "[" + t.getGuard() + "]";
            }
            if (src == null) {
                throw new CodegenException("E2008: A transition with id=" + t.getId() + "(" + label +
                        ") starts in an unknown state. Possible cause: Maybe you started a transition in a history state?");
            }
            if (trg == null) {
                throw new CodegenException("E2008: A transition with id=" + t.getId() + "(" + label
                        + ") ends in an unknown state. Possible cause: Maybe a transition ends in a history state?");
            }
        }
    }

    /**
     * Check transitions if they have a defined event and entry/exit states (except
     * from initial states emanating from composites)
     * 
     * @throws Exception in case of design errors
     */
    public void checkTransitions() throws CodegenException, Exception {
        List<Transition> transitions = model.getTransitions().getTransitions();

        for (Transition t : transitions) {
            // An eventless transition is accepted from an initial vertex; from a choice it needs a
            // non-null guard (an empty guard passes here, but checkChoices rejects it later); into
            // a choice it throws E1012; in all other cases E1013.
            if (t.event == null || t.event.compareTo("") == 0) {
                Vertex source = model.findAnyNodeByName(t.getSource());
                if (source == null) {
                    throw new CodegenException("E1010: Found a transition starting from unknown state: " + t.getId()
                            + ", target is " + t.getTargetId(), 1010);
                }
                if (source.isInitial()) {
                    // Nothing
                } else if (model.findChoice(t.getSource()) != null) {
                    if (t.getGuard() == null) {
                        throw new CodegenException(
                                "E1011: Outgoing transition from a choice requires a guard definition!", 1011);
                    }
                } else if (model.findChoice(t.getTargetId()) != null) {
                    throw new CodegenException("E1012: Transition ending in a choice misses the event definition!",
                            1012);
                } else {
                    throw new CodegenException(
                            "E1013: At least one transition (leaving state " + source.getName()
                                    + ") has no event definition\n       or the code generator cannot find the event definition at class level.\n         Transition id="
                                    + t.getId() + "\n",
                            1013);
                }
            } else {
                if (t.source == null || t.target == null) {
                    throw new CodegenException("E1019: Transition " + t.event + " is not connected to two states.",
                            1019);
                }
                // Condition transitions are exempt from the space rule.
                if (!t.isCondition()) {
                    // For all but decision nodes we do not allow spaces in event names!
                    if (t.event.trim().contains(" ")) {
                        throw new CodegenException(
                                "E1014: " + t.event + ": name contains one or more spaces",
                                1014);
                    }
                }
                Vertex source = model.findAnyNodeByName(t.getSource());
                Vertex target = model.findAnyNodeByName(t.getTargetId());

                String sourceName = "";

                if (source == null) {
                    sourceName = (target != null) ? target.getName() : "unknown state";
                    throw new CodegenException(
                            "E1010: Found a transition starting from unknown state triggered from event " + t.getEvent()
                                    + " ending in target " + sourceName,
                            1010);
                }

                if (target == null) {
                    if (source != null)
                        sourceName = source.getName();
                    throw new CodegenException(
                            "E1010: Found a transition ending in an unknown state. Transition triggered from event "
                                    + t.getEvent() + ", source state is " + sourceName,
                            1010);
                }

                Class cls = Choice.class;
                // Depth rules apply only when one endpoint sits at depth 3. A choice entered from
                // depth 3 must lead only to depth-3 targets, else E1025. A choice at depth 3
                // entered from another depth throws E1015. Otherwise unequal depths throw E1026,
                // so a source at depth 3 and a target at depth 2 fail. Two endpoints at depth 2
                // are not compared at all.
                if (!hierarchyDisabled) {
                    if (source != null && target != null) {
                        if (computeDepth(source) == 3 || computeDepth(target) == 3) {
                            if (cls.isInstance(target)) {
                                // target is a choice
                                if (computeDepth(source) == 3) {
                                    Choice choice = (Choice) target;
                                    List<String> out = choice.getOutgoing();
                                    // Check all outgoing transitions
                                    for (String id : out) {
                                        Transition outgoing = model.getTransitions().findTransition(id);
                                        if (computeDepth(model.findNodeByName(outgoing.target)) == 3) {
                                            continue; // ok
                                        }
                                        throw new CodegenException("E1025: Transition (" + t.event + " with guard: "
                                                + outgoing.guard + ") must not cross state borders!", 1025);
                                    }
                                } else {
                                    throw new CodegenException(
                                            "E1015: Transition (" + t.event + ") must not cross state borders!", 1015);
                                }
                            } else if (computeDepth(source) != computeDepth(target)) {
                                throw new CodegenException(
                                        "E1026: Transition (" + t.event + ") must not cross state borders!", 1026);
                            }
                        }
                    }
                }
            }
        }
        // Event naming hints are added only after every transition has passed the structural
        // checks above.
        checkEventNaming(transitions);
    }

    public void checkChoiceToChoice() throws CodegenException {
        for (Transition t : model.getTransitions().getTransitions()) {
            Vertex src = model.findAnyNodeByName(t.getSource());
            Vertex trg = model.findAnyNodeByName(t.getTargetId());
            if (src instanceof Choice) {
                if (trg instanceof Choice) {
                    String label = t.toString();
                    throw new CodegenException(
                            "E1047: Transition '" + label + "' starts and ends in a choice. This is not possible.", 1047);
                }
            }
        }
    }

    /**
     * Visible states other than initial ones must have a non-empty name without inner spaces;
     * prefix rules are then applied to all states, not just the visible ones.
     */
    private void checkStateNames() throws CodegenException {
        for (Vertex state : model.getRoot().getVisibleStates()) {
            if (state.isInitial()) {
                continue;
            }
            if (state.getName() == null || state.getName().compareTo("") == 0) {
                throw new CodegenException("E1016: Statename is empty - check state names",
                        1016);
            }
            if (state.getName().trim().contains(" ")) {
                throw new CodegenException(
                        "E1017: " + state.getName() + ": name contains one or more spaces", 1017);
            }
        }
        checkStateNaming(model.getRoot().getAllStates());
    }

    /**
     * A transition marked inner whose source is a composite state throws with code 1018; the whole
     * check is skipped when hierarchy checks are disabled.
     */
    private void checkInnerTransitions() throws CodegenException {
        if (!hierarchyDisabled) {
            for (Vertex state : model.getRoot().getVisibleStates()) {
                for (Transition t : model.getTransitions().getTransitions()) {
                    if (t.getSourceRef().compareTo(state.getLabel()) == 0) {
                        if (t.inner) {
                            if (state.isComposite()) {
                                throw new CodegenException(
                                        "M1018: Inner transitions are presently not possible if state has children ("
                                                + state.getName() + ")",
                                        1018);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Find the initial target of the given vertex and of its composite children
     * and check it.
     * 
     * @param start vertex whose default state is checked
     * @throws CodegenException if a default state is missing or ambiguous
     */
    private void checkDefaultStates(Vertex start) throws CodegenException {
        Vertex init = model.findInitialTarget(start);
        // When the initial vertex leads to a choice, the default is the target of that choice's
        // else path, so a choice without one leaves init null and throws E1001.
        if (init instanceof Choice) {
            init = model.findElseTarget(start);
        }
        if (init == null) {
            throw new CodegenException("E1001: A default state is missing. "
                    + "In case of an init state connected to a choice the 'else' path is probably missing.",
                    1001);
        }
        // The count always covers the root's top-level states, whichever vertex this call started
        // from, so it is repeated on every recursive call.
        int count = countDefaultStates(model.getRoot().getTopStates());
        if (count > 1) {
            throw new CodegenException("E1000: More than one default state on root level",
                    1000);
        }
        for (Vertex child : start.getChildren()) {
            if (child.isComposite()) {
                checkDefaultStates(child);
            }
        }
    }

    /**
     * Check the height of the statemodel against the maximum depth of the
     * backend.
     * 
     * @throws CodegenException if the height exceeds the maximum depth
     */
    private int checkNestingDepth() throws CodegenException {
        // The tree depth is returned so runRobustnessTests can report it; exceeding the configured
        // maximum throws with code 1021.
        int height = model.getTreeDepth();
        if (height > CodegenConfig.getInstance().getMaxDepth()) {
            CodegenException e = new CodegenException(
                    "M1021: Nesting for this backend must not be > than 3.");
            e.setCode(1021);
            throw e;
        }
        return height;
    }

    /**
     * Counts how many containers lie above v before one with a null container: a vertex without a
     * container gives 0, and its direct child gives 1. v must not be null.
     */
    private int computeDepth(Vertex v) {
        int level = 0;
        boolean isNested = true;
        Vertex iteratorVertex = v;

        do {
            if (iteratorVertex.getContainer() != null) {
                level++;
                iteratorVertex = iteratorVertex.getContainer();
            } else {
                isNested = false;
            }
        } while (isNested);

        return level;
    }

    /**
     * TreeWalker walks the tree from the root vertex and hands vertices to BorderVisitor, whose
     * exceptions end the walk and reach runRobustnessTests.
     */
    private void checkStatechartBorders() throws CodegenException {
        TransitionVisitor visitor = new BorderVisitor();
        TreeWalker walker = new TreeWalker(visitor);
        walker.traverse(model.getRoot().getRoot(), model);
    }

    /**
     * Checks that each default-state entry stays inside its own region. At the vertex named
     * "root", the resolved default state must have root as its container. For other composites and
     * for PathStep vertices, the state from resolveChoice and the one from findInit must share a
     * container. The method always returns true; failures are only reported by throwing.
     */
    private class BorderVisitor implements TransitionVisitor {

        @Override
        public boolean visitTransition(Vertex v, DiagramModel model) throws CodegenException {
            boolean result = true;
            boolean step = (v instanceof PathStep);

            if (v.getName().equals("root")) {
                Vertex init = model.resolveChoice(v);
                if (init == null) {
                    throw new CodegenException("E2021: Error, can't determine the default state (parent = " + v.getName() + ")");
                }
                if (!init.getContainer().equals(v)) {
                    throw new CodegenException("M2010: Error, transition to init state in state " + v.getName() + " crosses state borders!");
                }
                return result;
            }
            // A PathStep is handled in its own branch, even when its delegate is composite, so its
            // error names the region.
            if (v.isComposite() && !step) {
                Vertex init = model.resolveChoice(v);
                Vertex isub = model.findInit(v);
                if (init == null || isub == null) {
                    throw new CodegenException("E2021: Error, can't determine the default state (parent = " + v.getName() + ")");
                }
                if (!init.getContainer().equals(isub.getContainer())) {
                    throw new CodegenException("M2010: Error, transition to init state in state " + v.getName() + " crosses state borders!");
                }
            } else if (step) {
                // Check if transition from a path step crosses sub-statemachine borders!
                Vertex init = model.resolveChoice(v);
                Vertex isub = model.findInit(v);

                if (init == null || isub == null) {
                    throw new CodegenException("E2021: Error, can't determine the default state (parent = " + v.getContainer().getName() + " / " + v.getName() + ")");
                }
                if (!init.getContainer().equals(isub.getContainer())) {
                    throw new CodegenException("E2010: Error, transition to init state in region " + v.getName() + " crosses state borders!");
                }
            }
            return result;
        }
    };
}
