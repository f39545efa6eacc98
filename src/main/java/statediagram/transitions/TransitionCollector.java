/*
 * Explores the chart's reachable configurations depth-first by replaying events on copies of a
 * StateChartExecutor, recording fired transitions and storing each finished branch as a
 * TransitionPath. findPaths clears the shared takenTransitions and excludedTransitions lists and
 * calls exploreStates, which filters and reduces the enabled edges and recurses once per
 * transition not yet covered. Because takenTransitions is shared by every level of the recursion,
 * a transition taken on one branch is skipped on later ones. The returned list comes from
 * comparing the taken transitions with the resolved non-initial transitions.
 */
package statediagram.transitions;

import codegen.CodegenConfig;
import codegen.CodegenException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import statediagram.analysis.PathCoverageExcelWriter;
import statediagram.analysis.PathFinder;
import statediagram.analysis.TransitionPath;
import statediagram.model.DiagramModel;
import statediagram.model.PointBase;
import statediagram.model.Transition;
import statediagram.model.Vertex;
import statediagram.timer.StateChartExecutor;
import statediagram.timer.StateSet;

public class TransitionCollector extends PathFinder {
    /**
     * Step logging and the report file are produced only when this is false.
     */
    private boolean verbose = true;
    /**
     * Running number for logged steps; it is never reset, so numbering continues across findPaths
     * calls.
     */
    private int printCount = 0;
    /**
     * Transitions treated as covered: those that fired, those masked in removeMasked, and
     * processed ones missing from the fired list.
     */
    List<Transition> takenTransitions = new ArrayList<Transition>();
    List<Transition> excludedTransitions = new ArrayList<Transition>();

    /**
     * Creating Observable Transitions Finder without any constraints.
     *
     * @param diagramModel
     */
    public TransitionCollector(DiagramModel diagramModel, boolean verbose) {
        this.verbose = verbose;
        this.model = diagramModel;
    }

    /**
     * Filter out transitions from already taken ones or already
     * taken in copied executor.
     *
     * @param transitions edges to map to the path to be build
     * @return edges that are "free or do not matches pattern"
     */
    private List<Transition> filterCandidates(List<Transition> transitions) {
        // Orders the surviving transitions as self-transitions first, then those whose
        // non-PointBase target lies in a container with the same label as the source's, then the
        // rest; exploreStates follows this order, and removeMasked keeps the first transition per
        // label.
        List<Transition> selftrans = new ArrayList<Transition>();
        List<Transition> linear = new ArrayList<Transition>();
        List<Transition> crossregion = new ArrayList<Transition>();
        for (Transition t : transitions) {
            if (!isCovered(t, takenTransitions) && !isCovered(t, excludedTransitions)) {
                if (t.getTarget().equals(t.getSourceRef())) {
                    selftrans.add(t);
                } else {
                    linear.add(t);
                }
            }
        }
        for (Transition t : linear) {
            Vertex src = this.model.findAnyNodeByName(t.getSource());
            Vertex trg = this.model.findAnyNodeByName(t.getTargetId());
            // A PointBase target always lands in the last group, even when the container labels
            // match.
            if (!(trg instanceof PointBase)
                    && (src.getContainer().getLabel().equals(trg.getContainer().getLabel()))) {
                selftrans.add(t);
            } else {
                crossregion.add(t);
            }
        }
        selftrans.addAll(crossregion);
        return selftrans;
    }

    @Override
    public List<Transition> findPaths() throws CodegenException {
        // The executor is run from the root so that the search begins from the configuration it
        // reaches there.
        StateChartExecutor executor = new StateChartExecutor();
        executor.run(this.model.getRoot().getRoot(), this.model);
        this.takenTransitions.clear();
        this.excludedTransitions.clear();
        TransitionPath path = new TransitionPath(null);
        exploreStates(executor, 0, path);
        List<Transition> considerHistory = this.model.resolveNonInitTransitions(this.model.getTransitions()
                .getTransitions(), DiagramModel.EscapeMode.NOT_ESCAPEESCAPE_QUOTATION_MARKS,
                DiagramModel.ResolveMode.RESOLVE_TRANS2_CHOICES,
                true);
        // This computeCoverage result, not the paths, is what findPaths returns; the paths stay in
        // the inherited paths list.
        List<Transition> missing = computeCoverage(this.takenTransitions, considerHistory, this.verbose);
        if (!this.verbose) {
            PathCoverageExcelWriter writer = new PathCoverageExcelWriter();
            writer.writeRoutes(this.reportFileName, this.paths);
        }
        return missing;
    }

    /**
     * In fact a depth first search.
     *
     * @param executor utilized to find enabled transitions and as context for execution of transition
     * @param depth used for indentation of the log output
     * @param prefix path leading to the present state
     * @throws CodegenException
     */
    private void exploreStates(StateChartExecutor executor, int depth, TransitionPath prefix)
            throws CodegenException {
        List<Transition> enabledTransitions = executor.collectEnabledEdges(DiagramModel.ResolveMode.RESOLVE_TRANS2_CHOICES);
        // sanitize set of transitions
        enabledTransitions = filterCandidates(enabledTransitions);
        // Runs after filterCandidates, so among transitions with the same label, the one that
        // comes first in that order is the one explored.
        enabledTransitions = removeMasked(enabledTransitions);
        // stopping condition is leaf
        if (enabledTransitions.isEmpty()) {
            addStateNode(prefix);
            return;
        }
        for (Transition transition : enabledTransitions) {
            TransitionPath subpath = new TransitionPath(prefix);
            // Rechecked for each transition because exploring an earlier sibling may already have
            // taken this one.
            if (!isCovered(transition, this.takenTransitions)) {
                // executor jumps in state given in previous context object 
                // exploring mutates it ...
                StateChartExecutor contextForJump = new StateChartExecutor(executor);
                List<String> priorActives = new ArrayList<String>();
                List<String> succeedingActives = new ArrayList<String>();
                StateSet origActive=null;
                StateSet destActive=null;                
                priorActives = contextForJump.getActiveStateNames();
                origActive = contextForJump.getActiveStates();
                // The executor is driven by the label text, so the fired list below, not this
                // transition, shows what actually ran.
                contextForJump.processEvent(transition.formatLabel());
                succeedingActives = contextForJump.getActiveStateNames();
                destActive=contextForJump.getActiveStates();
                subpath.addStep(transition.getEvent(),origActive,destActive);
                for (StateChartExecutor.PendingTransition transOfInterest : contextForJump.getFiredTransitions()) {
                	Transition afterInit=transOfInterest.edge;
                	this.takenTransitions.add(afterInit);
                }
                // check whether the processed transition itself was fired
                boolean verifyGeneratedEvent=false;
                // Matching is by id, not by object identity.
                for(Transition t:this.takenTransitions) {
                	if (t.getId().equals(transition.getId())) {
                		verifyGeneratedEvent=true;
                	}
                }
                if (!verifyGeneratedEvent) {
                	if (CodegenConfig.getInstance().isDebugOutput()) {
                		System.out.println("From simulation engine: transition "+transition+" was added to list of taken transition.");
                		System.out.println("Because it is hidden by a lower level also transtion triggered by the same event.");
                	}
                	// This way the transition counts as taken for the rest of the search.
                	takenTransitions.add(transition);
                }
                if (!this.verbose) {
                    logStep(priorActives, succeedingActives, transition, depth, contextForJump);
                }
                // now look whether new option arises 
                exploreStates(contextForJump, depth + 1, subpath);
            }
        }
    }

    /**
     * Keeps the first transition for each label. Later transitions with the
     * same label are masked and put into the list of taken transitions.
     *
     * @param enabled
     */
    private List<Transition> removeMasked(List<Transition> enabled) {
        // A LinkedHashMap keeps the first transition per formatted label in encounter order; for
        // example, enabled [a:"e1", b:"e1", c:"e2"] returns [a, c], and b goes into
        // takenTransitions.
        Map<String, Transition> unmasked = new LinkedHashMap<String, Transition>();
        for (Transition t : enabled) {
            if (unmasked.containsKey(t.formatLabel())) {
                this.takenTransitions.add(t);
                if (CodegenConfig.getInstance().isDebugOutput()) {
                    System.out.println("Put transition " + t.toString()
                            + " into list of taken transitions because it is masked by another transtion deeper in hierarchy with same trigger (and guard )");
                }
                continue;
            }
            unmasked.put(t.formatLabel(), t);
        }
        List<Transition> list = new ArrayList<Transition>();
        list.addAll(unmasked.values());
        return list;
    }

    private void logStep(List<String> priorActive, List<String> succeedingActive, Transition transition,
                         int depth, StateChartExecutor context) {
        // With depth 2 the line starts like "5:\t | |", and printCount rises by one per logged
        // step.
        System.out.print((this.printCount++) + ":\t");
        for (; depth != 0; depth--) {
            System.out.print(" |");
        }
        System.out.println("From presently active state(s): " + priorActive + " taking event " + transition.formatLabel()
                + " ending in " + succeedingActive);
    }

    private void addStateNode(TransitionPath subpath) {
        // The prefix is wrapped in a new TransitionPath before it joins the inherited paths list,
        // which findPaths may write to the report.
        TransitionPath singlePath = new TransitionPath(subpath);
        this.paths.add(singlePath);
    }
}
