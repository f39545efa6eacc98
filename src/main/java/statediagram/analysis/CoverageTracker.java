package statediagram.analysis;

import java.util.ArrayList;
import java.util.List;

import statediagram.model.DiagramModel;
import statediagram.model.Transition;
import statediagram.simulator.PathSimulator;
import statediagram.timer.StateChartExecutor;

/**
 * Tracks which trigger events and transitions of a state machine
 * have been covered.
 *
 */
public class CoverageTracker {

    private List<String> uncoveredNames = new ArrayList<String>();
    private List<String> knownNames = new ArrayList<String>();
    private List<String> coveredNames = new ArrayList<String>();
    PathSimulator simulator;
    private List<Transition> uncoveredTransitions = new ArrayList<Transition>();

    /**
     * Constructor
     * @param mdl the diagram model
     * @param executor the state chart executor
     */
    public CoverageTracker(DiagramModel mdl, StateChartExecutor executor) {
        assert mdl != null;
        assert executor != null;
        this.simulator = new PathSimulator();
        // Choice vertices are kept rather than rewritten, so the tracked transitions match the
        // simulator's view of the diagram.
        final DiagramModel.ResolveMode mode = DiagramModel.ResolveMode.KEEP_TRANS2_COICES;
        final boolean includeElseTrans = true;
        final List<Transition> allTransitions = mdl.getTransitions().getTransitions();
        final List<Transition> transitions = mdl.resolveTransitions(allTransitions, DiagramModel.EscapeMode.ESCAPE_QUOTATiON_MARKS, mode, includeElseTrans);
        this.simulator.buildEventMap(transitions);
        this.uncoveredNames.addAll(this.simulator.getEventNames());
        this.knownNames.addAll(this.simulator.getEventNames());
        this.uncoveredTransitions.addAll(this.simulator.getTransitions());
        assert this.simulator.getTransitionCount() != 0;
    }

    /**
     * Return the coverage level 0-100 procent
     * @return coverage in percent
     */
    public final int getCoveragePercent() {
        // Covered event names are divided by the number of known event names. For example,
        // 3 names out of 4 gives 75. Integer division truncates toward zero.
        return this.coveredNames.size() * 100 / Math.max(1, this.knownNames.size());
    }

    /**
     * Mark the trigger name as covered in this coverage tracker
     * @param triggerName the trigger name
     */
    public final void markCovered(final String triggerName) {
        if (triggerName == null) {
            return;
        }
        if (triggerName.isEmpty()) {
            return;
        }
        if (!this.isKnown(triggerName)) {
            return;
        }
        // The name list and uncoveredNames stay in step. A known name is removed from
        // uncoveredNames exactly once, so the index found here is never -1.
        if (!this.coveredNames.contains(triggerName)) {
            this.coveredNames.add(triggerName);
            final int i = this.uncoveredNames.indexOf(triggerName);
            this.uncoveredNames.remove(i);

            // Every matching transition is removed. The list is walked backwards by index, so
            // removing an element does not disturb the elements still to be visited.
            for (int j = this.uncoveredTransitions.size() - 1; j >= 0; j--) {
                if (this.uncoveredTransitions.get(j).matchesLabel(triggerName)) {
                    this.uncoveredTransitions.remove(j);
                }
            }
        }
    }

    /**
     * Test if the trigger event is known
     * @param triggerName the trigger name
     */
    private boolean isKnown(final String triggerName) {
        boolean known = false;
        for (final String s : this.knownNames) {
            // Names must match exactly, including case.
            if (s.compareTo(triggerName) == 0) {
                known = true;
                break;
            }
        }
        return known;
    }

    /**
     * Get a list with labels not covered.
     * @return the uncovered labels
     */
    public final List<String> getUncovered() {
        // The live list is returned, so changes by callers alter this tracker's state.
        return this.uncoveredNames;
    }

    public final List<Transition> getUncoveredTransitions() {
        return this.uncoveredTransitions;
    }

} //end coverage
